/*
 * Shows a list of games from the CocosPlay SDK and lets the user run a game, clear one game's
 * cache or clear all cached games. onActivityCreated shows a progress bar and starts SDK
 * preparation. onSuccess marks the fragment prepared, initialises the SDK, requests the game list
 * and registers the SDK listeners; onSuccessOfRequestGameInfoList then fills the ListView. The
 * preparation and list-request failure callbacks each show a non-cancellable retry dialog. Cache
 * clearing runs on a worker thread guarded by mProgressDialog, and its result comes back as a
 * what-0 message handled in handleMessage.
 */
package com.belnovio.android.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.chukong.cocosplay.tiny.CocosPlayGameInfo;
import com.chukong.cocosplay.tiny.CocosPlayGameModeEnum;
import com.chukong.cocosplay.tiny.CocosPlayTiny;
import com.chukong.cocosplay.tiny.callback.CocosPlayAnalyseDownloadListener;
import com.chukong.cocosplay.tiny.callback.CocosPlayDemoGameEndedListener;
import com.chukong.cocosplay.tiny.callback.CocosPlayDownloadCancelListener;
import com.chukong.cocosplay.tiny.callback.CocosPlayDownloadInMobileNetworkListener;
import com.chukong.cocosplay.tiny.callback.CocosPlayGameExitListener;
import com.chukong.cocosplay.tiny.callback.CocosPlayIncompatibleListener;
import com.chukong.cocosplay.tiny.callback.CocosPlayLoadingGameFailedListener;
import com.chukong.cocosplay.tiny.callback.CocosPlayRequestGameInfoListListener;
import com.chukong.cocosplay.tiny.callback.OnCocosPlaySDKDownloadListener;
import com.belnovio.android.adapter.GameListAdapter;
import com.belnovio.android.util.AnalyticsHelper;
import com.belnovio.android.widget.MyDialog;
import com.molivideo.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the preference, game-list and SDK-download callback interfaces, so this fragment is
 * passed directly as the listener to prepareCocosPlaySDK and requestGameInfoList.
 */
public class GameFragment extends MRBaseFragment implements SharedPreferences.OnSharedPreferenceChangeListener,
        CocosPlayRequestGameInfoListListener, OnCocosPlaySDKDownloadListener {
    public static final String TAG = "GameHallActivity";
    private ProgressDialog mProgressDialog;
    private SharedPreferences mSettings;
    /**
     * Together with isFullGame, selects the mode filter in onSuccessOfRequestGameInfoList; with
     * both false, the SDK's list is used unchanged.
     */
    private boolean isDemoGame = false;
    private boolean isFullGame = false;

    private ListView mListView = null;
    /**
     * Backs the adapter and is indexed by the row positions stored in view tags; it stays null
     * until the first successful list request.
     */
    private List<CocosPlayGameInfo> mGameInfoList = null;
    /**
     * Set only in onSuccess. It gates destroy, pause, resume and the clear-all dialog, so no such
     * SDK call is made before preparation has succeeded.
     */
    private boolean mPrepared = false;

    /**
     * One listener instance is handed to every adapter built in onSuccessOfRequestGameInfoList and
     * forwards each click to onProcessBtnClick.
     */
    private View.OnClickListener mProcessBtnClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            onProcessBtnClick(v);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.homepage, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Init top bar;
        initTopBar();

        AnalyticsHelper.onEvent(getActivity(), "GameCenter_View_V");

        // Registered here and unregistered in onDestroy, so preference changes reach the SDK only
        // while the fragment exists.
        mSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mSettings.registerOnSharedPreferenceChangeListener(this);

        mListView = (ListView) findViewById(R.id.game_list_view);
        // The progress bar stays up until a preparation or list-request callback closes it.
        showProgressBar();
        CocosPlayTiny.prepareCocosPlaySDK(this);
    }

    @Override
    public void onDestroy() {
        // The SDK is torn down only if preparation completed, mirroring the guards in onPause and
        // onResume.
        if(mPrepared)
            CocosPlayTiny.destroy();
        if (mSettings != null) {
            mSettings.unregisterOnSharedPreferenceChangeListener(this);
        }
        // A clear-cache dialog may still be open if the worker thread has not reported back yet,
        // so it is dismissed before the fragment goes away.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        closeProgressBar();
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    public void handleMessage(Message msg) {
        // What 0 is the message both cache-clear threads send; obj is the text to show, or null
        // when clearing returned false or threw, in which case only the dialog is closed. Nulling
        // mProgressDialog reopens the guard that lets another clear start.
        if (msg.what == 0) {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            // The message can arrive after the fragment has been detached, so the toast is skipped
            // when there is no activity.
            if (msg.obj != null && getActivity() != null) {
                Toast.makeText(getActivity().getApplicationContext(), (String) msg.obj, 0).show();
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        // The fallback values of true match those used when initListener first applies these
        // preferences.
        if (key.equals("shortcut")) {
            CocosPlayTiny.setAutoAddShortcutEnabled(sp.getBoolean("shortcut", true));
        } else if (key.equals("mobile_net_prompt")) {
            CocosPlayTiny.setNetworkStatusPromptEnabled(sp.getBoolean("mobile_net_prompt", true));
        } else if (key.equals("channel_id") || key.equals("rootpath")) {
            CocosPlayTiny.initCocosPlaySDK(getActivity());
            CocosPlayTiny.requestGameInfoList(0, Integer.MAX_VALUE, this);
        }
    }

    @Override
    public void onFailureOfRequestGameInfoList() {
        // The callback can arrive after detachment; without an activity no dialog can be built and
        // the progress bar is left as is.
        if (getActivity() == null) {
            return;
        }
        closeProgressBar();
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.loading_failed))
                .setMessage(getString(R.string.loading_failed_dlg_content))
                .setPositiveButton(getString(R.string.retry),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Retry repeats only the list request, because SDK preparation has
                                // already succeeded by the time this callback can fire; the
                                // negative button just closes the dialog.
                                CocosPlayTiny.requestGameInfoList(0,
                                        Integer.MAX_VALUE, GameFragment.this);
                            }
                        }).setNegativeButton(R.string.link_exit, null).setCancelable(false).show();
    }

    @Override
    public void onSuccessOfRequestGameInfoList(List<CocosPlayGameInfo> gameInfoList) {
        if (getActivity() == null) {
            return;
        }
        mGameInfoList = gameInfoList;
        // keep only demo and/or full games when such a filter is set
        if (isDemoGame || isFullGame) {
            mGameInfoList = new ArrayList<CocosPlayGameInfo>();
            for (int i = 0; i < gameInfoList.size(); i++) {
                CocosPlayGameInfo gameInfo = gameInfoList.get(i);
                if (gameInfo.mGameMode == CocosPlayGameModeEnum.TRY_FOR_2X && isDemoGame) {
                    mGameInfoList.add(gameInfo);
                }
                if (gameInfo.mGameMode == CocosPlayGameModeEnum.FULL_FOR_2X
                        && isFullGame) {
                    mGameInfoList.add(gameInfo);
                }
            }
        }
        closeProgressBar();
        // The list is made visible only once there is data to show.
        mListView.setVisibility(View.VISIBLE);

        if (getActivity() != null) {
            // A new adapter is built on every successful request, replacing any earlier one along
            // with its rows.
            GameListAdapter adapter = new GameListAdapter(getActivity(), mGameInfoList, mListView);
            adapter.setProcessLis(mProcessBtnClick);
            mListView.setAdapter(adapter);
        }
    }

    public void executeDownloadAction(int pos) {
        // Positions come from view tags, so a tag beyond the current list, for example after a
        // reload shrank it, is ignored instead of throwing.
        if (mGameInfoList == null || pos >= mGameInfoList.size())
            return;
        AnalyticsHelper.onEvent(getActivity(),
                "Game_Click_V",
                mGameInfoList.get(pos).mGameName);
        int index = pos;
        // An mOrientation of 0 picks the landscape background; any other value keeps the portrait
        // one.
        int bgId = R.drawable.bg_default_portrait;
        if (mGameInfoList.get(index).mOrientation == 0) {
            bgId = R.drawable.bg_default_landscape;
        }

        // The loading music and background settings are applied per game key from preferences,
        // defaulting to true. This relies on mSettings having been set in onActivityCreated.
        CocosPlayTiny.setLoadingMusicPlayEnabled(mGameInfoList.get(index).mGameKey,
                mSettings.getBoolean("loading_music", true), null);
        CocosPlayTiny.setLoadingBgShowEnabled(mGameInfoList.get(index).mGameKey,
                mSettings.getBoolean("loading_bg", true));
        // Shortcut adding is switched on before every launch.
        CocosPlayTiny.setAutoAddShortcutEnabled(true);

        Drawable bg = getResources().getDrawable(bgId);
        CocosPlayTiny.runGame(getActivity(), mGameInfoList.get(index).mGameKey, bg);
    }

    public void onProcessBtnClick(View v) {

        // The row's clear-cache button clears that game's cache; every other button routed here
        // runs the game. Both read the row position from the view's Integer tag.
        if ((v.getId() == R.id.apk_clear_cache_btn)) {
            // A tap while a clear is already running is ignored, because mProgressDialog stays
            // non-null until handleMessage handles the what-0 message.
            if (mProgressDialog == null) {
                // The dialog is indeterminate and not cancellable, so it can only be closed by the
                // what-0 message.
                mProgressDialog = ProgressDialog.show(getActivity(),
                        getString(R.string.cache_clearing), getString(R.string.cache_clear_wait), true, false);
                final int pos = (Integer) v.getTag();
                Thread t = new Thread() {
                    public void run() {
                        String msg = null;
                        // Catching Throwable ensures a message is always posted and the dialog
                        // always closes. On success with a game named Chess, msg is the name in
                        // double quotes followed by clear_cache_ok; a false result or an exception
                        // leaves msg null, so no toast is shown.
                        try {
                            if (CocosPlayTiny.clearGameCache(mGameInfoList.get(pos).mGameKey)) {
                                msg = "\""
                                        + mGameInfoList.get(pos).mGameName
                                        + "\""
                                        + getResources()
                                        .getString(R.string.clear_cache_ok);
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                            msg = null;
                        }
                        MainHandler.obtainMessage(0, msg).sendToTarget();
                    }
                };
                t.start();
            }
        } else {
            int pos = (Integer) v.getTag();
            executeDownloadAction(pos);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resume and pause are passed to the SDK only after preparation has set mPrepared.
        if(mPrepared)
            CocosPlayTiny.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mPrepared)
            CocosPlayTiny.pause();
    }

    public void initTopBar() {
        setCustomActionBar(R.layout.topbarview_game);

        setTitle(getString(R.string.menu_game));

        // init click listener
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfirmDialog();
            }
        };

        // The custom action bar's right button opens the clear-all confirmation; that dialog does
        // nothing until the SDK is prepared.
        getCustomActionBar().changeRightBtnBehavior(0, listener);

    }

    /**
     * Called from onSuccess after initCocosPlaySDK. It reads mSettings, so it needs
     * onActivityCreated to have run first.
     */
    private void initListener() {
        CocosPlayTiny.setAnalyseDownloadListener(new CocosPlayAnalyseDownloadListener() {
            @Override
            public void onRetry() {
            }

            @Override
            public void onProgress(Long downloadedSize, Long totalSize) {
            }

            @Override
            public void onDownloadSuccess(String fileFullPath) {
            }

            @Override
            public void onDownloadStart(String pkgName) {
            }

            @Override
            public void onDownloadFailed(String msg) {
            }

            @Override
            public void onDownloadCancel() {
            }

        });

        CocosPlayTiny.setDemoGameEndedListener(
                new CocosPlayDemoGameEndedListener() {
                    @Override
                    public void onNextStep(String gamekey, String fullGameDownloadUrl) {
                        String string;
                        // Example: with an empty button text the toast is demoend_next_empty; with
                        // button text Buy it is demoend_next followed by Buy. A non-empty download
                        // URL is appended after two spaces.
                        if (TextUtils.isEmpty(CocosPlayTiny.getDemoEndedDialogBtnText())) {
                            string = getResources().getString(R.string.demoend_next_empty);
                        }
                        else {
                            string = getResources().getString(R.string.demoend_next)
                                    + CocosPlayTiny.getDemoEndedDialogBtnText();
                        }
                        if (!TextUtils.isEmpty(fullGameDownloadUrl)) {
                            string += "  " + fullGameDownloadUrl;
                        }
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), string, 0).show();
                        }

                    }

                    @Override
                    public String getDialogContent(String gamekey) {
                        // The dialog text comes from a preference, with the demoend resource as
                        // the fallback; the game key is not used.
                        return mSettings
                                .getString(
                                        "demo_end_dlg_content",
                                        getResources().getString(R.string.demoend));
                    }

                    @Override
                    public String getDialogBtnText(String gamekey) {
                        return mSettings.getString("demo_end_dlg_btntext", getResources()
                                .getString(R.string.check));
                    }

                    @Override
                    public void onGameExit(String gamekey) {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), R.string.demoend_game_exit, 0).show();
                        }
                    }
                });

        CocosPlayTiny.setOnGameExitListener(new CocosPlayGameExitListener() {
            @Override
            public void onGameExit(String gamekey) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.game_exit, 0).show();
                }
            }
        });

        CocosPlayTiny.setOnDownloadCancelListener(new CocosPlayDownloadCancelListener() {
            @Override
            public void onCancel(String gamekey) {
            }
        });

        CocosPlayTiny.setOnDownloadInMobileNetworkListener(new CocosPlayDownloadInMobileNetworkListener() {
            @Override
            public void onReject() {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.reject_mobile_download, 0).show();
                }
            }

            @Override
            public void onAccept() {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.accept_mobile_download, 0).show();
                }
            }
        });

        CocosPlayTiny.setOnIncompatibleListener(new
                CocosPlayIncompatibleListener() {

                    @Override
                    public void onNextStep(String gamekey) {
                        // Uses the same pattern as the demo-ended handler: the button text is
                        // appended to incompatible_next, or incompatible_next_empty is used when
                        // the button text is empty.
                        String s = TextUtils
                                .isEmpty(CocosPlayTiny.getIncompatibleDialogBtnText()) ?
                                getResources().getString(R.string.incompatible_next_empty)
                                :
                                getResources().getString(R.string.incompatible_next)
                                        + CocosPlayTiny.getIncompatibleDialogBtnText();
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), s, 0).show();
                        }

                    }

                    @Override
                    public void onGameExit(String gamekey) {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), R.string.incompatible_game_exit, 0)
                                    .show();
                        }
                    }

                    @Override
                    public String getDialogContent(String gamekey) {
                        // The content and button text come from preferences, with string resources
                        // as fallbacks, independent of the game key.
                        return mSettings.getString("incompatible_dlg_content",
                                getResources().getString(R.string.incompatible));
                    }

                    @Override
                    public String getDialogBtnText(String gamekey) {
                        return mSettings.getString("incompatible_dlg_btntext",
                                getResources().getString(R.string.check));
                    }
                });

        CocosPlayTiny.setOnLoadingGameFailedListener(new CocosPlayLoadingGameFailedListener() {

            @Override
            public void onFailed(String gamekey) {

            }
        });

        // Applies the current preference values once at registration; later changes arrive through
        // onSharedPreferenceChanged.
        CocosPlayTiny.setAutoAddShortcutEnabled(mSettings.getBoolean("shortcut", true));
        CocosPlayTiny.setNetworkStatusPromptEnabled(mSettings.getBoolean("mobile_net_prompt", true));
    }

    @Override
    public void onCancel() {
    }

    /**
     * SDK preparation failed, so Retry shows the progress bar again and restarts preparation from
     * the beginning, not just the list request.
     */
    @Override
    public void onFailed(String error) {
        if (getActivity() == null) {
            return;
        }
        closeProgressBar();
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.loading_failed))
                .setMessage(getString(R.string.loading_failed_dlg_content))
                .setPositiveButton(getString(R.string.retry),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                showProgressBar();
                                CocosPlayTiny.prepareCocosPlaySDK(GameFragment.this);
                            }
                        }).setNegativeButton(R.string.link_exit, null).setCancelable(false).show();
    }

    @Override
    public void onProgress(int current, int total) {
    }

    @Override
    public void onStart(String name) {
    }

    @Override
    public void onSuccess(String result) {
        if (getActivity() == null) {
            return;
        }
        // The order matters: mPrepared is set first so lifecycle calls reach the SDK, and the SDK
        // is initialised before the list is requested and the listeners are registered.
        mPrepared = true;

        CocosPlayTiny.initCocosPlaySDK(getActivity());
        CocosPlayTiny.requestGameInfoList(0, Integer.MAX_VALUE, this);
        initListener();

    }

    private void showConfirmDialog() {
        // Clearing everything needs a prepared SDK and an attached activity; otherwise the button
        // does nothing.
        if (!mPrepared || getActivity() == null)
            return;
        MyDialog confirmDialog = new MyDialog(getActivity())
                .setTitle(R.string.quitcloud_ok)
                .setMessage(R.string.confirm_clear_cache);
        Dialog confirmdialog = confirmDialog.create(null);
        confirmDialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This is the same single-clear guard as the per-game button, so only one clear
                // thread runs at a time.
                if (mProgressDialog == null) {
                    mProgressDialog = ProgressDialog.show(getActivity(),
                            getString(R.string.cache_clearing), getString(R.string.cache_clear_wait),
                            true, false);
                    Thread t = new Thread() {
                        public void run() {
                            if (MainHandler != null) {
                                String msg = null;

                                try {
                                    // msg stays null when cleanAllGameCache returns false or
                                    // throws, so handleMessage only closes the dialog without a
                                    // toast.
                                    if (CocosPlayTiny.cleanAllGameCache()) {
                                        msg = getResources().getText(R.string.clear_all_cache_ok).toString();
                                    }
                                } catch (Throwable e) {
                                    if (e != null) {
                                        e.printStackTrace();
                                    }
                                }
                                if (MainHandler != null) {
                                    MainHandler.obtainMessage(0, msg).sendToTarget();
                                }
                            }
                        }
                    };
                    t.start();
                }
            }
        })
                .setNegativeButton(R.string.back, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                });
        confirmdialog.show();
    }


}
