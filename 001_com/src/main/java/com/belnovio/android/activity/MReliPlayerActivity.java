/*
 * Acts as the launcher screen of the player: it turns incoming view intents and "type" extras into
 * play, download, detail or search actions, builds the sliding-menu content by swapping fragments,
 * and starts background startup work. One UI-thread Handler, messageListener, is the hub: worker
 * threads such as getReady, the folder scan and the version check post TASK_* codes through the
 * SendMessage overloads, and the handler acts on them on the main thread. Live instances sit in a
 * static map keyed by creation time, so static code can reach the current one. Two worker tasks
 * sync the video database with the folders on storage and then fill in duration, thumbnail and XML
 * info through native calls, with timeouts and cooperative suspension.
 */
package com.belnovio.android.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.belnovio.android.CommonService;
import com.belnovio.android.CrashHandler;
import com.belnovio.android.LibraryManager;
import com.belnovio.android.MiDownload;
import com.belnovio.android.MoliContentProvider;
import com.belnovio.android.PlayerLoader;
import com.belnovio.android.common.BaseContentProvider;
import com.belnovio.android.common.BaseSetting;
import com.belnovio.android.fragment.AboutFragment;
import com.belnovio.android.fragment.DownloadFragment;
import com.belnovio.android.fragment.FavoriteFragment;
import com.belnovio.android.fragment.GameFragment;
import com.belnovio.android.fragment.IndexFragment;
import com.belnovio.android.fragment.LocalFragment;
import com.belnovio.android.fragment.MRBaseFragment;
import com.belnovio.android.fragment.MRLeftMenu;
import com.belnovio.android.fragment.SettingFragment;
import com.belnovio.android.fragment.WebVideoFragment;
import com.belnovio.android.net.remote.RemoteKeyInjector;
import com.belnovio.android.net.remote.ServerManager;
import com.belnovio.android.net.util.HttpRequest;
import com.belnovio.android.net.util.Reachability;
import com.belnovio.android.player.Anchor3JNILib;
import com.belnovio.android.player.MediaInfo;
import com.belnovio.android.plugin.IPlugin;
import com.belnovio.android.plugin.PluginFactory;
import com.belnovio.android.upnpHelper;
import com.belnovio.android.util.AccessTokenKeeper;
import com.belnovio.android.util.AnalyticsHelper;
import com.belnovio.android.util.MRImageLoader;
import com.belnovio.android.util.MRObserver;
import com.belnovio.android.util.ObserverManager;
import com.belnovio.android.util.Utility;
import com.belnovio.android.util.VideoUrlParserJob;
import com.belnovio.android.view.MainDownloadView;
import com.belnovio.android.view.MenuView;
import com.belnovio.android.widget.MyDialog;
import com.belnovio.model.Bookmark;
import com.belnovio.model.Downloading;
import com.belnovio.model.FileItem;
import com.belnovio.model.PlayItem;
import com.belnovio.model.PlayList;
import com.belnovio.model.WebVideo;
import com.belnovio.share.ShakeHandler;
import com.belnovio.share.ShareHelper;
import com.belnovio.util.DBHelper;
import com.belnovio.util.DatabaseHelper;
import com.belnovio.util.DownloadHelper;
import com.belnovio.util.MRUtility;
import com.belnovio.util.Setting;
import com.belnovio.util.VideoData;
import com.molivideo.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements MRObserver so ObserverManager can deliver named notifications to notify(); onCreate
 * registers several names and onDestroy removes this observer again.
 */
public class MReliPlayerActivity extends MRSlidingBaseActivity implements MRObserver {
	/**
	 * Message codes for messageListener. Codes 15 to 18 have no case of their own, and the default
	 * branch forwards them to VideoListActivity's handler. Codes 19 and 21 go only to the share
	 * handler thread.
	 */
	public final static int TASK_LOOP_COMPLETE = 0;
	public final static int TASK_CHECKSDCARD_COMPLETE = 1;
	public final static int TASK_SHOWFILELIST = 2;
	public final static int TASK_REFRESHMEDIAINFOTHREAD = 3;
	public final static int TASK_PLAYERBEGIN = 4;
	public final static int TASK_PLAYEREND = 5;
	public final static int TASK_CLOSEPROGRESSBAR = 6;
	public final static int TASK_SHOWMESSAGE = 7;
	public final static int TASK_SHOWHEADERVIEW = 8;
	public final static int TASK_SHOWFOOTERVIEW = 9;
	public final static int TASK_HIDDENHEADERVIEW = 10;
	public final static int TASK_HIDDENFOOTERVIEW = 11;
	public final static int TASK_SHOWUPGRADE = 12;
	public final static int TASK_SEARCHVIDEO = 13;
	public final static int TASK_SAMPLEVIEW = 14;
	public final static int TASK_REMOTESERVICE_CHANGED = 15;
	public final static int TASK_REMOTE_SAMPLEVIEW = 16;
	public final static int TASK_SAMPLE_END = 17;
	public final static int TASK_PROGRESS_CHANGED = 18;
	private final static int TASK_SHAREHELP_START =19;
	private final static int TASK_CHECKWIFI_STATUE =20;
	private final static int TASK_SHAREHELP_STOP=21;
	public final static int TASK_KEEPSCREENON = 22;
	public final static int TASK_KEEPSCREENOFF = 23;
	public final static int TASK_SHOWDIALOG = 24;
	public final static int TASK_READY = 25;
	public final static int TASK_REFRESH_DOWNLOAD = 26;
	public final static int TASK_REFRESH_FAVORITE = 27;
	public final static int TASK_REFRESH_LOCAL = 28;
	public final static int TASK_REFRESH_LOCAL_RECENT = 29;
	public final static int TASK_NOWIFISHOWDIALIOG = 30;
	/**
	 * The scan task object is reused between scans; only its thread is replaced once the old one
	 * has ended, see startScanVideoFoldersTask.
	 */
	private ScanVideoFoldersTask _scanVideoFoldersTask;
	private Thread _scanVideoFoldersThread;
	/**
	 * Static, so one media-info worker serves every instance. SuspendRefreshMediaInfoThread drops
	 * the thread reference after a timed-out stop, so the next start creates a fresh thread.
	 */
	private static RefreshMediaInfoTask _refreshMediaInfoTask;
	private static Thread _refreshMediaInfo;
	/**
	 * Key of the most recently created instance. onDestroy moves it to another remaining key when
	 * the current instance goes away.
	 */
	private static Long _currentInstanceKey = null;
	/**
	 * Creation time in milliseconds, used as this instance's key in _instances and for the startup
	 * duration log.
	 */
	private Long _instanceKey;
	/**
	 * Non-null while the loading popup exists. showProgressBar returns early while it is set, and
	 * isBusy reports true.
	 */
	private PopupWindow _progressDialog;
	/**
	 * One-shot toast suppression: when false, the delayed runnable in showMessage skips one toast
	 * and sets it back to true.
	 */
	private boolean _showToast;
	private Toast _toast;
	/**
	 * Set when an ACTION_VIEW file, http or content URI launched the activity. Playback end then
	 * does not restart the media-info refresh, and the "notify_activityend_fromouter" notification
	 * finishes the activity.
	 */
	private boolean _isFromOuter;
	private boolean _isPlaying;
	private int _subtitleIndex;
	private ConnectionChangeReceiver _connectionChangeReceiver = null;
	private RelativeLayout _starterLayout;
	/**
	 * All live instances by creation key. Entries are added at the start of onCreate and removed
	 * near the end of onDestroy.
	 */
	private static HashMap<Long, MReliPlayerActivity> _instances = new HashMap<Long, MReliPlayerActivity>();
	/**
	 * Created by the first instance that finds it null, and disposed only when the last instance
	 * is destroyed.
	 */
	public static ShakeHandler _shakeHandler;
	/**
	 * Background looper thread for share start and stop. shareHandler restarts it when it is null
	 * or has died, and the last destroyed instance quits it.
	 */
	private static HandlerThread _shareHandlerThread = null;
	
	/**
	 * Returns null when no live instance has this key.
	 */
	public static MReliPlayerActivity getInstance(Long key){
		if (_instances.containsKey(key))
			return _instances.get(key);
		return null;
	}

	/**
	 * Prefers the current key. If that instance is gone, it falls back to whichever value the
	 * HashMap yields first, and that order is not defined.
	 */
	public static MReliPlayerActivity getCurrentInstance(){
		if (_instances.containsKey(_currentInstanceKey))
			return _instances.get(_currentInstanceKey);
		else if (!_instances.isEmpty())
			return _instances.values().toArray(new MReliPlayerActivity[0])[0];
		return null;
	}
	
	private MRBaseFragment _mainFragment;
	
	public MRBaseFragment getMainFragment(){
		return _mainFragment;
	}
	/**
	 * Passes the app name string id as the title resource to the sliding base activity.
	 */
	public MReliPlayerActivity() {
		super(R.string.app_name);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A window feature has to be requested before setContentView below; Android throws if
		// content has already been set.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		getSupportActionBar().hide();


		// Registers the instance before anything else, so static lookups such as
		// getCurrentInstance made during the rest of onCreate already see this activity.
		_instanceKey = System.currentTimeMillis();
		
		_instances.put(_instanceKey, this);
		
		_currentInstanceKey = _instanceKey;
		
		// The shared content provider is created lazily by the first instance; check runs for
		// every instance.
		if (BaseContentProvider.Default == null)
			BaseContentProvider.Default = new MoliContentProvider();
		((MoliContentProvider)BaseContentProvider.Default).check(this);

		// Utility keeps a list of contexts for getCurrentContext; onDestroy removes this one
		// again.
		Utility.addContext(this);
		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);
		// Loads the native libraries before the player, media-info and upnp code that call into
		// them.
		LibraryManager.loadLib("ffmpeg");
		LibraryManager.loadLib("anchor3jni");
		//封装异常处理器
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(getApplicationContext());

		Intent intent = getIntent();
		String action = intent.getAction();

		ObserverManager.getInstance().addObserver("notify_playactivity_end", this);

		if (Intent.ACTION_VIEW.equals(action)) {
			String videoFile = Utility.checkNullString(intent.getDataString());
			Uri uri = null;
			try
			{
				uri = Uri.parse(videoFile);
				if (uri != null) {
					String scheme = Utility.checkNullString(uri.getScheme());
					String host = Utility.checkNullString(uri.getHost());
					String path = Utility.checkNullString(uri.getPath());
					if (scheme.equals("moli") || (scheme.equals("http") && host.equals("m.jalronor.cn")))
						scheme = String.format("%s://%s%s", scheme, host, path);
					final String finalLabel = scheme;
					// The analytics event is posted one second later on the UI thread; a parse
					// failure in this block is swallowed, and uri then stays null.
					Utility.postInUIThread(new Runnable() {
						@Override
						public void run() {
							AnalyticsHelper.onEvent(Utility.getCurrentContext(), "Scheme_V", finalLabel);	
						}
					}, 1000);
				}
			}
			catch(Exception ex)
			{
				
			}
			
			// Both path forms are accepted because the http links carry a /scheme prefix: "/play"
			// and "/scheme/play" lead to the same handler. Unknown paths do nothing.
			if (uri != null && (videoFile.startsWith("moli://") || videoFile.startsWith("http://m.jalronor.cn/scheme/"))) {
				if ("/play".equalsIgnoreCase(uri.getPath()) || "/scheme/play".equalsIgnoreCase(uri.getPath())) {
					String url = uri.getQueryParameter("url");
					String page = uri.getQueryParameter("page");
					String title = uri.getQueryParameter("title");
					// pos is the start position handed on to MRUtility.handleMediaUrl. The
					// download branch below passes 0 instead.
					int pos = Utility.parseInt(uri.getQueryParameter("pos"));
					handlePlayOrDownload(url, page, title, pos);					
				}
				else if ("/view".equalsIgnoreCase(uri.getPath()) || "/scheme/view".equalsIgnoreCase(uri.getPath())) {
					int vid = Utility.parseInt(uri.getQueryParameter("vid"));
					handleView(vid);
				}
				else if ("/search".equalsIgnoreCase(uri.getPath()) || "/scheme/search".equalsIgnoreCase(uri.getPath())) {
					String key = uri.getQueryParameter("key");
					handleSearch(key);
				}
				else if ("/download".equalsIgnoreCase(uri.getPath()) || "/scheme/download".equalsIgnoreCase(uri.getPath())) {
					String url = uri.getQueryParameter("url");
					String page = uri.getQueryParameter("page");
					String title = uri.getQueryParameter("title");
					handlePlayOrDownload(url, page, title, 0);
				}
			}
			else if (videoFile.startsWith("file://")) {
				_showToast = false;
				_isFromOuter = true;
				ObserverManager.getInstance().addObserver("notify_activityend_fromouter", this);
				videoFile = Uri.decode(videoFile);
				videoFile = videoFile.substring("file://".length());
				File videoReadFile = new File(videoFile);
				if (!videoReadFile.exists()) {
					finish();
				}
				else
				{
					PlayList list = MRUtility.getPlayList(videoFile);
					if (list == null) {
						finish();
					}
					else
						SendMessage(TASK_PLAYERBEGIN, list);
				}
			}
			else if (videoFile.startsWith("http://")) {
				_showToast = false;
				_isFromOuter = true;
				ObserverManager.getInstance().addObserver("notify_activityend_fromouter", this);
				SendMessage(TASK_PLAYERBEGIN, new PlayItem(videoFile, null, 0, 1));
			}
			else if (uri != null && videoFile.startsWith("content://")) {
				_showToast = false;
				_isFromOuter = true;
				ObserverManager.getInstance().addObserver("notify_activityend_fromouter", this);
				String[] proj = { MediaStore.Images.Media.DATA };
				Cursor actualVideoCursor = null;
				try
				{
					actualVideoCursor = getContentResolver().query(uri, proj, null, null, null);
				}
				catch(SecurityException e)
				{
					Utility.LogE("exception", e.toString());
				}
				String video_path = "";
				if(actualVideoCursor != null)
				{
					int actual_video_column_index = actualVideoCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					// Only the first row is read, and the cursor is closed whether or not a row
					// was found.
					if (actualVideoCursor.moveToFirst())
						video_path = actualVideoCursor.getString(actual_video_column_index);
					actualVideoCursor.close();
				}
				File videoReadFile = new File(video_path);
				if (!videoReadFile.exists()) {
					finish();
				}
				else
				{
					PlayList list = MRUtility.getPlayList(video_path);
					if (list == null)
					{
						finish();
					}
					else
						SendMessage(TASK_PLAYERBEGIN, list);
				}
			}
		}

		// The "file" extra is handled apart from ACTION_VIEW and can add a second
		// TASK_PLAYERBEGIN. It plays the path as a local item with the current decode setting.
		String extraFile = intent.getStringExtra("file");
		extraFile = Uri.decode(extraFile);
		if(!Utility.stringIsEmpty(extraFile))
		{
			File videoReadFile = new File(extraFile);
			if (!videoReadFile.exists()) 
			{
				// When the file is missing, the activity finishes only while a PlayerActivity
				// instance exists and is not finishing; otherwise it stays open.
				if (PlayerActivity.getInstance() != null && !PlayerActivity.getInstance().isFinishing())
					finish();
			}
			else
			{
				int decode = Setting.getPlayDecodeIndex();
				_showToast=false;
				PlayItem item = new PlayItem();
				item.setDecodeType(decode);
				item.playItemType=PlayItem.PlayItemType.Local;
				item.videoPath=extraFile;
				SendMessage(TASK_PLAYERBEGIN, item);
			}
		}
		// The "type" extra mirrors the URI paths: 1 plays with a position, 2 downloads, 3 opens a
		// detail page by vid, 4 searches by key. Other values, including the default 0, do
		// nothing.
		switch (intent.getIntExtra("type", 0))
		{
			case 1:
				{
					String url = intent.getStringExtra("url");
					String page = intent.getStringExtra("page");
					String title = intent.getStringExtra("title");
					int pos = intent.getIntExtra("pos", 0);
					handlePlayOrDownload(url, page, title, pos);					
				}
				break;
			case 2:
				{
					String url = intent.getStringExtra("url");
					String page = intent.getStringExtra("page");
					String title = intent.getStringExtra("title");
					handlePlayOrDownload(url, page, title, 0);
				};
				break;
			case 3:
				{
					// Unlike the URI path, vid comes here as a string extra and is parsed to int.
					int vid = Utility.parseInt(intent.getStringExtra("vid"));
					handleView(vid);
				}
				break;
			case 4:
				{
					String key = intent.getStringExtra("key");
					handleSearch(key);
				}
				break;
		}
		StartTime = System.currentTimeMillis();

		_starterLayout = (RelativeLayout)findViewById(R.id.StarterLayout);

		// The splash layout is shown only on a fresh start, and only when the SD card is usable.
		// The spinner animation is started on every fresh start.
		if (savedInstanceState == null)
		{
			if (Setting.isSDCardOK())
				_starterLayout.setVisibility(View.VISIBLE);

			Animation anim = AnimationUtils.loadAnimation(this, R.animator.popup_loading);
			LinearInterpolator lir = new LinearInterpolator();
			anim.setInterpolator(lir);
			anim.setRepeatCount(Animation.INFINITE);
			View loadingIcon = findViewById(R.id.StarterLoading);
			loadingIcon.startAnimation(anim);
		}

		// Re-enables toasts after the intent handling above has set the flag.
		_showToast = true;

		
		getSlidingMenu().setMode(SlidingMenu.LEFT);
		getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

		// getReady runs off the UI thread because it does database, file and network setup. It
		// ends by posting TASK_READY, which builds the first screen on the main thread.
		Thread getReadyThread = new Thread(new Runnable() {
			@Override
			public void run() {
				getReady();
			}
		});
		getReadyThread.start();

		//Check Local Video list changed
		ObserverManager.getInstance().addObserver("notify_localvideolist_changed", this);
		ObserverManager.getInstance().addObserver("notify_playactivity_begin", this);
		ObserverManager.getInstance().addObserver("notify_suspendrefreshmediainfothread", this);
		ObserverManager.getInstance().addObserver("notify_start_upnp", this);
		// The shake handler is static and shared, so later instances reuse the first one.
		if (_shakeHandler == null)
			_shakeHandler = new ShakeHandler(this);
		
		// Wakes CommonService with action "wakeup", first after 5 seconds and then about every 900
		// * 1000 ms = 15 minutes, inexactly. The same request code and FLAG_UPDATE_CURRENT give
		// every launch a matching PendingIntent, so the alarm is replaced rather than added again.
		Intent intent2 = new Intent(getApplicationContext(), CommonService.class);
		intent2.setAction("wakeup");
		PendingIntent pi = PendingIntent.getService(getApplicationContext(), 0, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
		SystemClock.elapsedRealtime() + 5000, 900 * 1000, pi);
		// Logs how long onCreate took, measured from the creation key.
		Utility.LogD("Debug", "duration="+(System.currentTimeMillis() - _instanceKey));
	}
	
	private void handleSearch(String key) {
		Intent searchIntent = new Intent(this, SearchActivity.class);
		searchIntent.putExtra("key", key);
		startActivity(searchIntent);		
	}
	
	/**
	 * Ids of zero or below are ignored, so a missing or unparsable vid opens nothing as long as
	 * parseInt yields a non-positive value for it.
	 */
	private void handleView(int vid)
	{
		if (vid > 0)
		{
			Intent webVideoInfo = new Intent(this, WebVideoInfoActivity.class);
			webVideoInfo.putExtra("vid", vid);
			startActivity(webVideoInfo);
		}
		
	}

	/**
	 * Opens BrowserActivity with the key_page text as its only extra.
	 */
	private void handleViewOrSearch(String key_page) {
		Intent searchIntent = new Intent(this, BrowserActivity.class);
		searchIntent.putExtra("key_page", key_page);
		startActivity(searchIntent);		
	}

	/**
	 * Set near the end of onCreate, after the intent handling.
	 */
	public long StartTime;

	/**
	 * Shows the progress popup and hands the URL to MRUtility.handleMediaUrl. Of the three
	 * callbacks only closeProgress does work, closing the popup after the usual 300 ms delay.
	 */
	private void handlePlayOrDownload(String url, String page, String title, int pos)
	{					
			showProgressBar();
			MRUtility.handleMediaUrl(pos, page, url, title, new MRUtility.CloseProgressCallback() {
				@Override
				public void finishActivity() {
				}

				@Override
				public void closeProgress() {
					closeProgressBar();

				}

				@Override
				public void resetCapture() {
				}
			}, this);			

	}
	/**
	 * Runs on the background thread started in onCreate. The order matters: the database check
	 * runs before the version migrations that use it, the services start before the scans, and
	 * TASK_READY comes last so the UI is built after setup.
	 */
	public void getReady()
	{

		// Removing by name before adding keeps this listener from being registered once for each
		// instance that runs getReady.
		ObserverManager.getInstance().removeObserver("notify_context_empty");
		ObserverManager.getInstance().addObserver("notify_context_empty", new MRObserver() {

			@Override
			public void notify(String name, Object sender, Object data) {
				if (name.equals("notify_context_empty"))
				{
					// When the last context is gone, the player loader is torn down and the URL
					// parser cache is cleared on a background thread.
					Utility.runInBackground(new Runnable() {
						@Override
						public void run() {
							PlayerLoader.getInstance().destory();
							VideoUrlParserJob.clearCache();
						}
					});
				}				
			}
		});

		AccessTokenKeeper.keepAccessToken(getApplicationContext(), "shared_molivideo", "key_umeng_resumed", MRUtility.getTodayString());
		DBHelper.checkDatabase();
		handleAppUpgrade();
		
		// The capture path is chosen again when it is unset, empty, missing or not writable;
		// checkCapturePath may leave it unchanged.
		String path = Setting.getVideoCapturePath();
		if (path == null) 
			path = "";
		File file = new File(path);
		if (Utility.stringIsEmpty(path) || (file == null) || 
				((file != null) && (!file.exists() || !file.canWrite()))) 
			checkCapturePath();
		startUpnp();
		restartRemoteServer();
		registerReceiver();		
		checkWebIndex();
		startSync();
		startClean();
		StartRefreshMediaInfoThread();
		startScanVideoFoldersTask(false);
		startCheckVersion();
		// With an int delay, the (int, long) overload is chosen, so TASK_READY arrives about 100
		// ms later on the main thread.
		SendMessage(TASK_READY, 100);

        LibraryManager.sync();

	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	if (_mainFragment != null)
    		_mainFragment.onCreateOptionsMenu(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	boolean result = false;
    	if (_mainFragment != null)
    		result = _mainFragment.onOptionsItemSelected(item);
    	if (!result)
    		result = super.onOptionsItemSelected(item);
    	return result;
    }

    /**
     * Menu ids 5 and 8 open RemoteControllerActivity with different titles and keep the current
     * fragment. Any other id hides the current fragment at once, then builds the new one after the
     * sliding menu has closed, or right away if the menu is not showing.
     */
    public void initMainView(final int menuId, final Bundle param) {
    	if (menuId == 5) {
        		Intent intent = new Intent(this, RemoteControllerActivity.class);
        		intent.putExtra("titleId", R.string.menu_scanner);
        		try {
    				startActivity(intent);
    			}
    			catch(Exception ex) {
    			}						
    	}
    	else if(menuId == 8){
    		Intent intent = new Intent(this, RemoteControllerActivity.class);
    		intent.putExtra("titleId", R.string.remote_controller_connecting);
    		try {
				startActivity(intent);
			}
			catch(Exception ex) {
			}
    		
    	}
    	else {
			// The close listener holds only a weak reference, so a menu that closes after the
			// activity is gone does not keep it alive or build into it.
			final WeakReference<MReliPlayerActivity> _weakSelf = new WeakReference<MReliPlayerActivity>(this);
			final SlidingMenu leftMenu = getSlidingMenu();
			setTitle(MRLeftMenu.getMenuString(menuId, param));
			if (_mainFragment !=null)
			{
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				ft.hide(_mainFragment);
				ft.commitAllowingStateLoss();
				// Running pending transactions makes the hide take effect before the menu's close
				// animation, instead of on a later frame.
				getSupportFragmentManager().executePendingTransactions();
			}
			// Posting defers the menu check until the current message has finished.
			messageListener.post(new Runnable() {
				
				@Override
				public void run() {
		            if (leftMenu.isMenuShowing()) {
		            	leftMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
							
							@Override
							public void onClosed() {
								MReliPlayerActivity self = _weakSelf.get();
								if (self != null) {
									self.initMainViewInternal(menuId, param);
									// The listener removes itself after one use, so later menu
									// closes do not rebuild the content.
									leftMenu.setOnClosedListener(null);
								}
							}
						});
		                leftMenu.showContent(true);
		            } else {
		            	initMainViewInternal(menuId, param);
		            }
				}
			});				
    	}
	}
    
    /**
     * Skipped while LibraryManager reports the wrong native library, since upnp depends on it.
     */
    private void startUpnp() {
    	if (LibraryManager.isUsingWrongLib())
    		return;
    	upnpHelper.getInstance().start(getApplicationContext());
    }
    
    /**
     * Stops the server first, so repeated calls (startup and every network change) leave at most
     * one running. It is started again only on TV devices.
     */
    private void restartRemoteServer() {
    	ServerManager.Instance.stop();
    	if (Utility.isTV())
    		ServerManager.Instance.start(new RemoteKeyInjector());
    }

    private void stopUpnp() {
    	if (LibraryManager.isUsingWrongLib())
    		return;
    	upnpHelper.getInstance().stop();    	
    }

   /**
    * Builds the fragment for a menu id. Returns early while finishing so no transaction is
    * committed on a dying activity. Unknown ids leave fragment null and change nothing.
    */
   private void initMainViewInternal(final int menuId, final Bundle param) {    	
 
    	if (isFinishing())
    		return;
 	    MRBaseFragment fragment = null;
	    switch(menuId) {
	    case 0:
	    	fragment = new IndexFragment();
	    	break;
	    case 1:
	    	fragment = new WebVideoFragment();
	    	fragment.setArguments(param);
	    	break;
	    case 2:
	    	fragment = new FavoriteFragment();
	    	break;
	    case 3:
	    	fragment = new DownloadFragment();
	    	break;
	    case 4:
	    	fragment = new LocalFragment();
	    	break;
	    case 5:
	    		Intent intent = new Intent(this, RemoteControllerActivity.class);
	    		intent.putExtra("titleId", R.string.menu_scanner);
				try {
					startActivity(intent);
				}
				catch(Exception ex) {
				}
	    	return;
	    case 6:
	    	fragment = new SettingFragment();
	    	break;
	    case 7:
	    	fragment = new AboutFragment();
            break;

	    // Case 10 opens MiDownload only when the main.db helper can be obtained, closing the
	    // database first; without it nothing changes.
	    case 10:
	    	DBHelper database = DBHelper.getInstance("main.db");
	    	if(database!=null){
	    		String sql = String.format("select * from MacAdresse");
	    		ArrayList<HashMap<String, Object>> result = database.query(sql);
	    		if(result.size()>0){
	    			String adresse = (String)result.get(0).get("adresse");
	    		}
	    		database.close();
	    		fragment = new MiDownload();
	    		break;
	    	}
	    	else
	    		return;
	    case 9:
	    	fragment = new GameFragment();
	    	break;
	    }
		if (fragment != null)
		{
			try
			{
				if (param != null)
					fragment.setArguments(param);
			
				// The fragment is tagged with the same menu string used as the title.
				// _mainFragment is updated before the commit, so menu and dialog delegation move
				// to the new fragment at once.
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.replace(R.id.ContentLayout, fragment, MRLeftMenu.getMenuString(menuId, param));
				
				_mainFragment = fragment;
				
				// commitAllowingStateLoss avoids the exception that a plain commit throws after
				// onSaveInstanceState.
				ft.commitAllowingStateLoss();
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}

		}
   }
   
   
   /**
    * Confirmation dialog; OK runs clearBingding and Cancel only closes the dialog.
    */
   public void showDeleteOneDialog() {
	   Dialog dialog = new MyDialog(this).setIcon(R.drawable.dialog_info)
               .setTitle(R.string.delete_bingding_title).setMessage(R.string.delete_bingding_msg)
               .setPositiveButton(R.string.ok,new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					clearBingding();
				}
			}).setNegativeButton(R.string.cancel,new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {	
				}
			})
               .create(null);
           dialog.show();		   
   }
   /**
    * Deletes every row of the MacAdresse table in main.db. When no helper is available, nothing
    * happens.
    */
   public static void clearBingding() {
	   DBHelper database = DBHelper.getInstance("main.db");
       if(database!=null){
       	String sql = "delete from MacAdresse";
       	database.executeNonQuery(sql);
       	database.close();
       }
   }
   public Long getInstanceKey(){
	   return _instanceKey;
   }

   public View getStartLayout(){
	   return _starterLayout;
   }


	/**
	 * Created during field initialisation on the thread that builds the activity, the main thread,
	 * so every case below runs on the UI thread, whichever thread sent the message.
	 */
	public Handler messageListener = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
			case TASK_PLAYERBEGIN:
				// msg.obj is whatever the sender supplied: a PlayList from local files, or a
				// PlayItem from URLs and the "file" extra.
				PlayerLoader.getInstance().playBegin(msg.obj);
				break;
			case TASK_PLAYEREND:
				_isPlaying = false;
				break;
			case TASK_REFRESHMEDIAINFOTHREAD:
				StartRefreshMediaInfoThread();
				break;
			case TASK_CLOSEPROGRESSBAR:
				closeProgressBar();
				break;
			// Sent by a manual folder scan; it has no handling here.
			case TASK_SHOWFILELIST:
				break;
			case TASK_SHOWMESSAGE:
			{
				Bundle bundle = msg.getData();
				String arg1 = bundle.getString("arg1");
				// The message text arrives in the Bundle under "arg1", as stored by
				// SendMessage(int, String, String).
				if (arg1 != null && arg1 != "")
				{
					showMessage(arg1, Gravity.CENTER, null);
				}
			}
				break;
			case TASK_CHECKWIFI_STATUE:
				networkStatusChanged();
				break;
			// Buttons are added only for non-empty URLs. A failed market launch goes to
			// MRUtility.handleActivityNotFoundError. The shown time is stored so
			// overflowUpgradeInterval can throttle the next prompt.
			case TASK_SHOWUPGRADE:
				{
					Bundle bundle = msg.getData();
					final String marketUrl = bundle.getString("arg1");
					final String officialUrl = bundle.getString("arg2");
					
	        		MyDialog myDialog = new MyDialog(MReliPlayerActivity.this).setIcon(R.drawable.dialog_info)
                            .setTitle(R.string.update_dialog_title).setMessage(R.string.update_dialog_message);
	        		if (!Utility.stringIsEmpty(marketUrl))
	        			myDialog.setPositiveButton(R.string.need_package_btn_market,new View.OnClickListener() {
						
		        			@Override
		        			public void onClick(View view) {
		        				Uri uri = Uri.parse(marketUrl);
		        				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		        				try {
		        					startActivity(intent);
		        				} catch (ActivityNotFoundException ex) {
		        					MRUtility.handleActivityNotFoundError(uri);
		        				}
		        			}
		        		});
	        		
	        		if (!Utility.stringIsEmpty(officialUrl))
	    				myDialog.setNegativeButton(R.string.need_package_btn_official,new View.OnClickListener() {
			
	    					@Override
	    					public void onClick(View view) {
	    						Uri uri = Uri.parse(officialUrl);
	    						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	    						try {
	    							startActivity(intent);
	    						} catch (ActivityNotFoundException ex) {
	    							MRUtility.handleActivityNotFoundError(uri);
	    						}
	    					}
	    				});
	        		myDialog.create(null).show();
	        		
					Setting.setLastUpgradeTime(System.currentTimeMillis());
				}
				break;
			case TASK_KEEPSCREENON:
				// arg1 == 1 keeps the screen on; any other value turns that off.
				ShareHelper.keepScreenOn(msg.arg1== 1 ? true:false);
				break;
			case TASK_KEEPSCREENOFF:
				ShareHelper.keepScreenOn(false);
				break;
			// The dialog is attached to the current foreground context from Utility, not to this
			// activity; nothing is shown when that context is null.
			case TASK_SHOWDIALOG:
			{
				Bundle bundle = msg.getData();
				String title = bundle.getString("arg1");
				String message = bundle.getString("arg2");
				Context currentContext = Utility.getCurrentContext();
	    		if (currentContext != null)
					new MyDialog(currentContext).setIcon(R.drawable.dialog_info)
                        .setTitle(title).setMessage(message)
                        .setPositiveButton(R.string.ok, null).create(null).show();
			}
				break;
			// First screen after startup: open the menu, load menu id 0 (IndexFragment), hide the
			// splash and show the action bar. The rating prompt and recommend check run only on
			// WiFi.
			case TASK_READY:
				SlidingMenu slidingMenu = getSlidingMenu();
				if (!slidingMenu.isMenuShowing())
					slidingMenu.showMenu();
				initMainViewInternal(0, null);
				MRUtility.showNetworkInfo();

				if(Reachability.getInstance().isWiFiConnected()){
					MRUtility.rate();
					AccessTokenKeeper.judgeFileTime(MReliPlayerActivity.this,"recommend");
				}
				_starterLayout.setVisibility(View.GONE);
				getSupportActionBar().show();
				break;
			// The refresh cases act only when the matching fragment is the current one; otherwise
			// the message is dropped.
			case TASK_REFRESH_DOWNLOAD:
				if (_mainFragment != null && _mainFragment instanceof DownloadFragment){
					DownloadFragment fragment = (DownloadFragment)_mainFragment;
					fragment.showData(false);
				}
				break;
			case TASK_REFRESH_FAVORITE:
				if (_mainFragment != null && _mainFragment instanceof FavoriteFragment){
					FavoriteFragment fragment = (FavoriteFragment)_mainFragment;
					fragment.showData(false);
				}
				break;
			case TASK_REFRESH_LOCAL:
				if (_mainFragment != null && _mainFragment instanceof LocalFragment)
				{
					LocalFragment fragment = (LocalFragment)_mainFragment;
					fragment.initView(false);
				}
				break;
			case TASK_REFRESH_LOCAL_RECENT:
				if (_mainFragment != null && _mainFragment instanceof LocalFragment)
				{
					LocalFragment fragment = (LocalFragment)_mainFragment;
					fragment.refreshRecent();
				}
				break;
			// Like TASK_SHOWDIALOG, plus a button that stores "1" under nowifi_show_remind.
			case TASK_NOWIFISHOWDIALIOG:
			{
				Bundle bundle = msg.getData();
				String title = bundle.getString("arg1");
				String message = bundle.getString("arg2");
				Context currentContext = Utility.getCurrentContext();
	    		if (currentContext != null)
					new MyDialog(currentContext).setIcon(R.drawable.dialog_info)
                        .setTitle(title).setMessage(message)
                .setNegativeButton(R.string.setting_download_nowifi_show_remind_no,new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        Setting.setConfig("nowifi_show_remind",String.valueOf(1));
                    }
                }).setPositiveButton(R.string.ok, null).create(null).show();
			}
				break;
			default:
				// The looper recycles the incoming Message after handleMessage returns, so its
				// fields are copied into a new one before forwarding. Only codes 15 to 18 are
				// forwarded, and only while a VideoListActivity exists; other codes are dropped.
				Message m = new Message();
				m.what = msg.what;
				m.obj = msg.obj;
				m.arg1 = msg.arg1;
				m.arg2 = msg.arg2;
				if (msg.what >= TASK_REMOTESERVICE_CHANGED && msg.what <= TASK_PROGRESS_CHANGED && VideoListActivity.getInstance() != null)
					VideoListActivity.getInstance().messageListener.sendMessage(m);
				break;

			}
		}
	};
	
	/**
	 * Settings sync and the next queued download run only when Utility reports a real network
	 * connection.
	 */
	private void startSync(){
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				if (!Utility.checkRealNetwork())
					return ;
				Setting.sync();
				DownloadHelper.getInstance().downloadNext();
			}
		});
		thread.start();
	}
	
	private void startClean() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				MRUtility.clean();
			}
		});
		thread.start();
	}
	
	
	/**
	 * Compares the stored config_appversion (default "0") with the installed version code. On an
	 * upgrade it runs every in-between migration in order; for example, going from 45 to 70 runs
	 * case 49 and then 69 but not 41, while a fresh install (0) runs all three. The new version is
	 * stored at the end, so this runs once per upgrade.
	 */
	private void handleAppUpgrade() {
		int lastVersion = Utility.parseInt(Setting.getConfig("config_appversion", "0"));
		int currentVersion = Setting.getVersionCode();
		if (lastVersion < currentVersion) {
			// On every upgrade, including a first install, the help screens open and first-time
			// use is set, which also suppresses showMessage toasts.
			Intent intent =  new Intent(this, ShareHelpActivitys.class);			
			startActivity(intent);
			Setting.setFristTimeUse(true);
			
			for (int i=lastVersion + 1; i <= currentVersion; i++) {
				switch (i) { 
				case 41:
					{
						//remove old ico folder
						String iconFolder = Utility.combinePath(Setting.getLocalFolder(), "VideoIcon");
						Utility.deleteFile(new File(iconFolder));
						
						WebVideo.clearWebVideo();
						Bookmark.handleOldMyFavorite();
					}
					break;
				case 49:
					Setting.setConfig("ServerDomain", "");
					WebVideo.clearPlayAttributes();
					//remove old ico folder
					String iconFolder = Utility.combinePath(Setting.getLocalFolder(), "VideoIcon");
					Utility.deleteFile(new File(iconFolder));
					
					Bookmark.clearOldMyFavorite();
					Downloading.handleWebVideoDownloadingToWebPageDownloading();
					WebVideo.clearWebVideo();
					Setting.cleanExpiredCacheFiles(new File(Setting.getCacheFolder()), false);
					break;
				case 69:
					// Turns the old AutoPlayNext boolean into the newer playlist style: true gives
					// Sequence, false gives Single.
					boolean autoPlayNext = Setting.getConfigBoolean("AutoPlayNext");	
					Setting.setPlayListStyle(autoPlayNext ? PlayList.PlayListStyle.Sequence : PlayList.PlayListStyle.Single);
					break;
					default:
					break;
				}
			}
			
			
			// Deletes the parser jar in the app data folder after any upgrade.
			Utility.deleteFile(new File(Utility.combinePath(BaseSetting.getAppDataPath(), "DefaultVideoParser.jar")));
			Setting.setConfig("config_appversion", String.valueOf(currentVersion));
		}	
	}

	/**
	 * The flag is raised before posting and cleared by the share thread once start has run, so
	 * callers can tell a start is pending.
	 */
	public static void startShare(){
		_startShareHandlerFlag = true;
		shareHandler().sendEmptyMessage(TASK_SHAREHELP_START);
	}

	/**
	 * Restarts the looper thread if it is null or has died. A new Handler is built on each call,
	 * but all of them share one looper, so start and stop messages run one at a time in posting
	 * order.
	 */
	private static Handler shareHandler(){
		if (_shareHandlerThread == null || !_shareHandlerThread.isAlive()) {
			_shareHandlerThread = new HandlerThread("ShareHandlerThread");
			_shareHandlerThread.start();
		}
		return new MyShareStartHander(_shareHandlerThread.getLooper());
	}

	public static boolean _startShareHandlerFlag = false;

	/**
	 * Static nested class, so it holds no reference to an activity; it reaches one only through
	 * getCurrentInstance at the moment it handles a message.
	 */
	static class MyShareStartHander extends Handler{

		public MyShareStartHander(Looper looper){
			super(looper);
		}
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what)
			{
			case TASK_SHAREHELP_START:
			{
				ShareHelper shareHelper = ShareHelper.getInstance();
				if(shareHelper!=null)
					shareHelper.start(MReliPlayerActivity.getCurrentInstance());
				_startShareHandlerFlag = false;
			}
				break;
			case TASK_SHAREHELP_STOP:
			{
				ShareHelper shareHelper = ShareHelper.getInstance();
				// Disconnects only when a remote service exists and reports connected, then stops
				// the helper in any case where it exists.
				if(shareHelper!=null&&shareHelper.getRemoteService()!=null&&shareHelper.getRemoteService().getConnected()){
					shareHelper.disconnect();
				}
				if(shareHelper!=null)
					shareHelper.stop();
				MReliPlayerActivity._stopShareHandlerFlag = false;
			}
				break;
			}
		}
	}

	public static boolean _stopShareHandlerFlag = false;
	public static void stopShare(){
		_stopShareHandlerFlag = true;
		shareHandler().sendEmptyMessage(TASK_SHAREHELP_STOP);
	}

	/**
	 * Takes the first writable folder among four camera folders under external storage, trying
	 * both letter cases of each name. When none qualifies, or the card is not writable, the
	 * setting stays as it was.
	 */
	private void checkCapturePath() {
        if(Setting.isSDCardCanWrite()){
	    	String sdroot = Environment.getExternalStorageDirectory().getAbsolutePath();
	    	File file = new File(sdroot + "/DCIM/Camera"); 
		    if (file.exists() && file.canWrite())
		    {
		    	Setting.setVideoCapturePath(sdroot + "/DCIM/Camera");
		    }
		    else
		    {
		    	file = new File(sdroot + "/DCIM/camera"); 
		    	if (file.exists() && file.canWrite())
			    {
			    	Setting.setVideoCapturePath(sdroot + "/DCIM/camera");
			    }
			    else
			    {
			    	file = new File(sdroot + "/DCIM/100MEDIA"); 
			    	if (file.exists() && file.canWrite())
				    {
				    	Setting.setVideoCapturePath(sdroot + "/DCIM/100MEDIA");
				    }
				    else
				    {
				    	file = new File(sdroot + "/DCIM/100media"); 
				    	if (file.exists() && file.canWrite())
					    {
					    	Setting.setVideoCapturePath(sdroot + "/DCIM/100media");
					    }				    	
				    }
			    }
		    	
	        }
        }
	}
		
	/**
	 * Returns "" when the package lookup fails or the version name is null or empty.
	 */
	public String getMainAppVersionName(Context context) {  
		String versionName="";  
		try {  
			PackageManager pm = context.getPackageManager();  
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);  
			versionName = pi.versionName;
			if (versionName == null || versionName.length() <= 0) { 
				return "";  
			}  	            
		} catch(Exception e) {  
		}  
		return versionName;  
	} 
	

    /**
     * OK asks the system to uninstall the package named in the URI. Cancel, and the listener
     * passed to create, finish the activity.
     */
    private void showInstallErrorDialog() {
    	String error_need_notify = getString(R.string.package_install_error);
		Dialog dialog = new MyDialog(this).setIcon(R.drawable.dialog_info)
                .setTitle(R.string.package_reinstall_title).setMessage(error_need_notify)
                .setPositiveButton(R.string.ok,new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Uri packageURI = Uri.parse("package:com.belnovio.android");
						Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
						startActivity(uninstallIntent);
					}
				}).setNegativeButton(R.string.cancel, new View.OnClickListener() {
					public void onClick(View view) {
						finish();
					}
				}).create(new View.OnClickListener() {
					public void onClick(View view) {
						finish();
					}
				});
		dialog.show();
    }
    

	@Override
	public void onConfigurationChanged(Configuration conf) {
		super.onConfigurationChanged(conf);
		if (_progressDialog != null && _progressDialog.isShowing())
		{
			_progressDialog.dismiss();
			_progressDialog = null;

			showProgressBar();
		}

	}
	/**
	 * A crash recorded in settings during an earlier run is sent to the server on resume;
	 * onDestroy clears the flag.
	 */
	@Override
	protected void onResume() {
	    MainDownloadView downloadView=(MainDownloadView)MainDownloadView.getInstance();
	    if (downloadView!=null)
		downloadView.showTabDownloadVideo();
	    MRImageLoader.getImageLoader().start();

		if (Setting.getIsHasException())
		{
			CrashHandler instance = CrashHandler.getInstance();
			if (instance != null)
				instance.sendMessageToServer(Setting.getExceptionString(), this);
		}
		
		super.onResume();
	}
	
	@Override
	protected void onStop() {
		// Closing the popup here (posted with a 300 ms delay) keeps a loading popup from lasting
		// over another activity.
		closeProgressBar();
		super.onStop();
	}

	
	/**
	 * Teardown order matters: shared services are stopped while this instance is still counted in
	 * _instances, the instance is removed after that, and then the current key is moved.
	 */
	@Override
	protected void onDestroy(){
		ObserverManager.getInstance().removeObserver(this);
		stopUpnp();

		MRImageLoader.destoryInstance();
		Utility.removeContext(this);
		if (DownloadHelper.isRunning())
			DownloadHelper.getInstance().destory();
		
		unregisterReceiver();
		
		if (Setting.getIsHasException()) {
			Setting.setIsHasException(false);
			Setting.setExceptionString("");
		}
		
		// With the exit-clear option set, recent videos, play traces and recent downloads are
		// cleared, and the cached file list is reloaded.
		if (Setting.getExitClearRecent()) {
			MRUtility.clearRecentVideo();
			MRUtility.clearPlayVideoTrace();
			VideoData.RefreshAllVideoFiles();
			Downloading.clearRecent(0);
		}
		// The size is checked before this instance is removed, so a count of 1 means this is the
		// last live instance and the shared share, shake, server and media-info workers are
		// stopped.
		if (_instances.size() <= 1) 
		{
			ShareHelper shareHelper = ShareHelper.getInstance();
			if (shareHelper != null)
			{
				shareHelper.stop();
				shareHelper.dispose();
			}
			if (_shareHandlerThread != null)
				_shareHandlerThread.quit();
			_shareHandlerThread = null;
			if (_shakeHandler != null)
				_shakeHandler.dispose();
			_shakeHandler = null;
			ServerManager.Instance.stop();
			SuspendRefreshMediaInfoThread();
		}
		_instances.remove(_instanceKey);
		if (_currentInstanceKey == _instanceKey && !_instances.isEmpty())
			_currentInstanceKey = _instances.keySet().toArray(new Long[0])[0];
		// Ends the whole process when LibraryManager reports that a restart is needed.
		if (LibraryManager.needRestart()) {
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		super.onDestroy();
	}
	
	public boolean IsFromOuter() {
		return _isFromOuter;
	}
	
    /**
     * The market button opens the store URI made from need_package_market plus pkg. If no app
     * handles it, the official download URI is tried, and a toast is shown if that fails too. Both
     * buttons finish the activity in a finally block, whatever the launch result.
     */
    private void showUpgradeDialog(final String pkg) { 
		String package_need_notify = Utility.getStringFromFormat(getString(R.string.need_package_text), pkg);		
		Dialog dialog = new MyDialog(this).setIcon(R.drawable.dialog_info)
                .setTitle(R.string.need_package_title).setMessage(package_need_notify)
                .setPositiveButton(R.string.need_package_btn_market,new View.OnClickListener() {
					public void onClick(View view) {
						
						Uri uri = Uri.parse(getString(R.string.need_package_market) + pkg);
        				Intent it = new Intent(Intent.ACTION_VIEW, uri);
        				try
        				{
	        				try
	        				{
	        					startActivity(it);
	        				}
	        				catch(ActivityNotFoundException ex)
	        				{
	        					Toast.makeText(MReliPlayerActivity.this, getResources().getString(R.string.mreliplayer_callbackupdate_error), Toast.LENGTH_SHORT).show();
	        					Intent intent = new Intent(Intent.ACTION_VIEW, getCallbackUpdateUri(pkg));
	        					try
	        					{
		        					startActivity(intent);
	        					}
	        					catch(ActivityNotFoundException ex1)
	        					{
	        						Toast.makeText(MReliPlayerActivity.this, getResources().getString(R.string.mreliplayer_network_bad), Toast.LENGTH_SHORT).show();
	        					}
	        				}
        				}
        				finally
        				{
        					finish();
        				}
					}
				}).setNegativeButton(R.string.need_package_btn_official,new View.OnClickListener() {
					public void onClick(View view) {
						Intent intent = new Intent(Intent.ACTION_VIEW, getCallbackUpdateUri(pkg));
						try
						{
    						try
    						{
    							startActivity(intent);
    						}
    						catch(ActivityNotFoundException ex)
    						{
    							Toast.makeText(MReliPlayerActivity.this, getResources().getString(R.string.mreliplayer_network_bad), Toast.LENGTH_SHORT).show();
    						}
						}
						finally
						{
							finish();
						}
					}
				}).create(new View.OnClickListener() {
					public void onClick(View view) {
						finish();
					}
				});
		dialog.show();
    }
    
    /**
     * Base URL is need_package_official_url plus the MinPackageVersion metadata (or "") plus "/".
     * The longer names are tested first because the shorter ones are substrings of them:
     * "libv6vfp" contains "libv6", so with the order swapped it would get the v6 file. Anything
     * unmatched gets the v7 file.
     */
    private Uri getCallbackUpdateUri(String pkg) {
		String mainVersion = Utility.getAppMetedata(this, "MinPackageVersion");
		if (mainVersion == null)
			mainVersion = "";
		String official_url = getString(R.string.need_package_official_url) + mainVersion + "/";
		Uri uri;
		if (pkg.toLowerCase().contains("libv5tevfp"))
			uri = Uri.parse(official_url + getString(R.string.need_package_official_v5tevfp));
		else if (pkg.toLowerCase().contains("libv5te"))
			uri = Uri.parse(official_url + getString(R.string.need_package_official_v5));
		else if (pkg.toLowerCase().contains("libv6vfp"))
			uri = Uri.parse(official_url + getString(R.string.need_package_official_v6vfp));
		else if (pkg.toLowerCase().contains("libv6"))
			uri = Uri.parse(official_url + getString(R.string.need_package_official_v6));
		else
			uri = Uri.parse(official_url + getString(R.string.need_package_official_v7));
		return uri;
    }
    
	@Override
	public void onBackPressed() {
		confirmQuit();
	}

    /**
     * Yes, and the listener passed to create, run the base class back handling; No does nothing.
     */
    private void confirmQuit() {
    	View.OnClickListener linstener = new View.OnClickListener() {
		  public void onClick(View view) 
		  {
		      MReliPlayerActivity.super.onBackPressed();
		  }
	  	};
	  	
		Dialog confirmDialog = new MyDialog(this).setIcon(R.drawable.dialog_info)
                .setTitle(R.string.main_exit_title).setMessage(R.string.main_exit_message)
                .setPositiveButton(R.string.yes, linstener)
                .setNegativeButton(R.string.no, new View.OnClickListener() {
					public void onClick(View view) {	
					}
				}).create(linstener);
		confirmDialog.show();
    }
	 
	/**
	 * Creates the thumbnail folder and any missing parents when it does not exist.
	 */
	public void checkIconFolder() {
		String iconFolder = Setting.getIconFolder();
		File destDir = new File(iconFolder);
        if(!destDir.exists()){
        	destDir.mkdirs();
        }
	}

	/**
	 * Filled on the version-check thread just before checkVersion reads it through getUpgradeUrl.
	 */
	private String _uuid;
	public void startCheckVersion() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				_uuid = Setting.getMyUUID();
				checkVersion();
			}
		});
		thread.start();
	}
	
	/**
	 * Runs on a background thread. The upgrade dialog is requested only when the server version is
	 * higher than the installed one, at least one URL is given and the prompt interval has passed.
	 * Each plugin entry needs version, name and url, and it is synced only when the app version
	 * lies inside its inclusive range: with app 70, min 60 and max 69, the entry is skipped. A
	 * JSONException is logged and ends the processing of the remaining entries.
	 */
	private boolean checkVersion(){
		int versionCode = 0;
		int newVersionCode = 0;
		JSONObject json;
		boolean update = false;
		try {
			versionCode = Utility.getVersionCode();
			json = HttpRequest.httpRequestJSONObject(getUpgradeUrl());
			if (json != null) {
				if (json.has("version")) {
					newVersionCode = Utility.parseInt(json.get("version"));
					String marketUrl = null;
					String officialUrl = null;
					if(json.has("market"))
						marketUrl = json.getString("market");	
					if(json.has("official"))
						officialUrl = json.getString("official");		
					Utility.LogW("debug","old = "+String.valueOf(versionCode)+" new = "+String.valueOf(newVersionCode));
					if(newVersionCode>versionCode){	
						if (!Utility.stringIsEmpty(marketUrl) || !Utility.stringIsEmpty(officialUrl)) {
							if (overflowUpgradeInterval()) {
								update = true;
								SendMessage(TASK_SHOWUPGRADE, marketUrl, officialUrl);
							}
						}
					}								
				}
				if(json.has("plugin")){
					JSONArray jsonArray = json.getJSONArray("plugin");
					if (jsonArray != null && jsonArray.length() > 0)
					{
						for (int i = 0;i < jsonArray.length();i++)
						{
							JSONObject jsonObjectPlu = jsonArray.getJSONObject(i);
							if (jsonObjectPlu.has("version") && jsonObjectPlu.has("name") && jsonObjectPlu.has("url"))
							{
								int version = Utility.parseInt(jsonObjectPlu.get("version"));
								int minAppVersion = 0;
								int maxAppVersion = Integer.MAX_VALUE;
								if (jsonObjectPlu.has("minAppVersion")) {
									minAppVersion = Utility.parseInt(jsonObjectPlu.get("minAppVersion"));
								}
								if (jsonObjectPlu.has("maxAppVersion")) {
									maxAppVersion = Utility.parseInt(jsonObjectPlu.get("maxAppVersion"));
								}
								if (versionCode < minAppVersion || versionCode > maxAppVersion)
									continue;
								
								String pluginName = jsonObjectPlu.getString("name");
								String pluginUrl = jsonObjectPlu.getString("url");
								IPlugin plugin = PluginFactory.single().create(pluginName);
								if (plugin != null)
									plugin.sync(version, pluginUrl);
							}
						}
					}
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return update;
	}
	
	/**
	 * Builds the query with u, v, o, l and p. The locale display name and device model are
	 * URL-encoded with the single-argument URLEncoder.encode, which uses the platform default
	 * charset.
	 */
	private String getUpgradeUrl(){
		String url = getString(R.string.update_version_url);
		url = url + String.format("?u=%s&v=%s&o=%s&l=%s&p=%s", _uuid, Utility.getVersionName(), Build.VERSION.RELEASE, URLEncoder.encode(Locale.getDefault().getDisplayName()), URLEncoder.encode(Build.MODEL));
		
		Utility.LogD("event", url);
		
		return url;
	}
	
	/**
	 * Works in whole hours, truncated: with a 24-hour interval, 30 hours since the last prompt
	 * gives 30 >= 24, true, while 23.9 hours gives 23, false. A stored time in the future counts
	 * as 0, so the check passes. A negative interval setting turns prompts off.
	 */
	private boolean overflowUpgradeInterval() {
		boolean checked = false;
		long lastTime = Setting.getLastUpgradeTime();
		long currentTime = System.currentTimeMillis();
		int upgradeInterval = Setting.getUpgradeInterval(Setting.getUpgradeIntervalIndex());
		if (lastTime > currentTime)
			lastTime = 0;
		int interval = (int) ((currentTime - lastTime) / 3600000);
		if (upgradeInterval >= 0 && interval >= upgradeInterval)
			checked = true;
		return checked;
	}
	
	 @Override 
	 public boolean onContextItemSelected(android.view.MenuItem item) {
		
		 item.getItemId();
		 AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		 return super.onContextItemSelected(item); 
	}
	
	/**
	 * Legacy dialog callbacks go to the current fragment; with no fragment there is no dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		if (_mainFragment != null)
			return _mainFragment.onCreateDialog(id);
		return null;
	}

	@Override
	 protected void onPrepareDialog(int id,Dialog dialog){
		 if (_mainFragment != null)
			 _mainFragment.onPrepareDialog(id, dialog);
	 }
		
	/**
	 * Busy while the loading popup exists or the share helper shows its closable dialog.
	 */
	public boolean isBusy() {
		if (_progressDialog != null)
			return true;
		ShareHelper shareHelper = ShareHelper.getInstance();
		if (shareHelper != null && shareHelper._closableDialog != null && shareHelper._closableDialog.isShowing())
			return true;
		return false;
	}
	
	public MenuView getMenuView()
	{
		MenuView view = null;
		view = null;
		return view;
	}
	
	public void showProgressBar() {
		// Does nothing when a popup already exists or no instance is registered.
		if (_progressDialog != null)
			return;
		MReliPlayerActivity currentInstance = getCurrentInstance();
		if (currentInstance == null)
			return ;

		View showView = null;
		
		if (showView != null) {
			LayoutInflater layoutInflater = LayoutInflater.from(this);
			View contentView = layoutInflater.inflate(R.layout.refresh_popup, null, false);
			Display d = getWindowManager().getDefaultDisplay();
			_progressDialog = new PopupWindow(showView, d.getWidth(), d.getHeight());
			_progressDialog.setContentView(contentView);
			try {
			_progressDialog.showAtLocation(showView, Gravity.CENTER, 0, 0);
			}
			catch(Throwable e) {
				return;
			}
			Animation anim = AnimationUtils.loadAnimation(this, R.animator.popup_loading);
			LinearInterpolator lir = new LinearInterpolator();
			anim.setInterpolator(lir);
			anim.setRepeatCount(Animation.INFINITE);
			View loadingIcon = contentView.findViewById(R.id.PopupLoading);
			loadingIcon.startAnimation(anim);
		}
	}
	
	/**
	 * Posted to the UI thread after 300 ms, so worker callbacks can call it. Clearing the field
	 * lets a later showProgressBar create a new popup.
	 */
	public void closeProgressBar() {
		Utility.postInUIThread(new Runnable() {
			@Override
			public void run() {
				try
				{
					if (_progressDialog != null)
					{
						_progressDialog.dismiss();
						_progressDialog = null;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}, 300);
	}

	/**
	 * Saves the list of video files as JSON under "video" in the private "moliwidget" preferences.
	 * commit writes it synchronously.
	 */
	public void saveSharePreferences(){

		ArrayList<FileItem> files = VideoData.getAllVideoFiles();
		String data = toJSONArray(files);
		SharedPreferences shared = getSharedPreferences("moliwidget",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = shared.edit();
		editor.putString("video", data);
		editor.commit();
	}
	
	/**
	 * Null entries are skipped. If one put fails, the error is logged and the object is still
	 * added with the fields set so far.
	 */
	private String toJSONArray(ArrayList<FileItem> files){

		JSONArray jsonArray = new JSONArray();

		for (FileItem file : files) {
			JSONObject object = new JSONObject();
			if(file!=null){
				try {
					object.put("name", file.getFileName());
					object.put("path", file.FilePath);
					object.put("sample", file.Sample);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				jsonArray.put(object);
			}
		}
		return jsonArray.toString();
		
	}

	/**
	 * Syncs the video table with storage: finds database entries that are gone or changed, removes
	 * them, lists the video files in the top-level scan folders, inserts the new ones, and then
	 * starts the media-info refresh or the unused thumbnail cleanup.
	 */
	public class ScanVideoFoldersTask implements Runnable {
		public boolean IsManual = false;

		@Override
		public void run() {
			// Without a usable SD card the scan stops after closing the progress popup and showing
			// the no-SD message.
			if (!Setting.isSDCardOK()) {
				SendMessage(TASK_CLOSEPROGRESSBAR);
				SendMessage(TASK_SHOWMESSAGE, getString(R.string.nosd_msg), null);
				return;
			}
			ArrayList<FileItem> files = VideoData.getAllVideoFilesIncludeHiddenFiles();
			ArrayList<FileItem> folders = VideoData.getVideoFolder();
			// 过滤存在子文件夹的路径
			ArrayList<FileItem> pfolders = new ArrayList<FileItem>();
			// A folder is kept only when isSubFolder returns false against every other folder. The
			// check is pairwise, so n folders need up to n(n-1) calls; for example, 3 folders need
			// 6.
			for(int i =0; i < folders.size();i++){
				boolean isSub=false;
				for(int j = 0; j < folders.size(); j++){
					if(i==j)
						continue;
					boolean isSubFolder = FileItem.isSubFolder(folders.get(j).FilePath, folders.get(i).FilePath);
					if(isSubFolder){
						isSub=true;
						break;
					}

				}
				if(!isSub){
					pfolders.add(folders.get(i));
				}
			}

			ArrayList<String> existsFileNames = new ArrayList<String>();
			ArrayList<String> deletedFiles = new ArrayList<String>();
			ArrayList<String> addedFiles = new ArrayList<String>();
			
			// 遍历获取被删除的文件
			for (int i = 0; i < files.size(); i++) {
				if(files.get(i)==null)
					continue;
				
				if (!Utility.isFileExists(files.get(i).FilePath)) {
					deletedFiles.add(files.get(i).FilePath);
				} else {
					FileItem file = FileItem.getFileItem(files.get(i).FilePath);
					
					if(file!=null){
						// A size change counts as a deletion. Since the path then stays out of
						// existsFileNames, the folder listing below adds it again as a new file
						// with fresh info.
						if (file.FileSize != files.get(i).FileSize) {
							deletedFiles.add(files.get(i).FilePath);
						} else {
							existsFileNames.add(files.get(i).FilePath);
						}
					}			
				}
			}
			// 从数据库中删除被删除的文件
			DatabaseHelper helper = DatabaseHelper.getInstance();
			// Without a database helper the scan stops here, with no refresh and no cleanup.
			if (helper == null)
				return;
			
			for (int i = 0; i < deletedFiles.size(); i++) {
				helper.deleteVideoFile(deletedFiles.get(i));
				//同时删除最近播放记录
				helper.deleteRecentVideoFile(deletedFiles.get(i));
			}
			// 获取新增文件
			ArrayList<String> fileNames = new ArrayList<String>();
			for (int i = 0; i < pfolders.size(); i++) {
				fileNames.addAll(FileItem.getVideoFileNames(pfolders.get(i).FilePath) );
			}
			// A path listed under more than one folder is added once; both membership checks are
			// linear list searches.
			for (int i = 0; i < fileNames.size(); i++) {
				if (!existsFileNames.contains(fileNames.get(i)) && !addedFiles.contains(fileNames.get(i))) {
					addedFiles.add(fileNames.get(i));
				}
			}
			// 将新增文件添加到数据库中
			ArrayList<FileItem> addedFileItems = new ArrayList<FileItem>();
			for (int i = 0; i < addedFiles.size(); i++) {
				FileItem item = FileItem.getFileItem(addedFiles.get(i));
				if (item != null) {
					addedFileItems.add(item);
				}
			}
			if (addedFileItems.size() > 0) {
				helper.insertVideoFile(addedFileItems);
			}
			helper.close();

			// 如有删除或新增文件则刷新本地首页视频夹
			if (deletedFiles.size() > 0 || addedFileItems.size() > 0) {
				VideoData.RefreshAllVideoFiles();
				VideoData.updateVideoFolder();
			}

			// 如果有新增文件则启动截图及文件基本信息获取进程
			
			if (addedFileItems.size() > 0 || Setting.getMediaInfoStartId() == 0) {
				SendMessage(TASK_REFRESHMEDIAINFOTHREAD);
			}
			// 扫描结束后如果是手动执行则发送TASK_SHOWFILELIST，否则清理无用的截图
			if (IsManual) {
				SendMessage(TASK_SHOWFILELIST);
			} else {

				DeleteUnusedSamplesTask task = new DeleteUnusedSamplesTask();
				new Thread(task).start();
			}
		}
	}
	
	/**
	 * Deletes .png files in the thumbnail folder that no database row references and whose name,
	 * minus ".png", parses as a number below the current time in milliseconds. For example,
	 * "12345.png" with no row is deleted. A name that does not parse throws, the error is logged,
	 * and that file is kept.
	 */
	public class DeleteUnusedSamplesTask implements Runnable {

		@Override
		public void run() {
			DatabaseHelper helper = DatabaseHelper.getInstance();
			if (helper != null) {
				ArrayList<String> samples = helper.getAllSamples();
				helper.close();

				long current = System.currentTimeMillis();
				File folder = new File(Setting.getIconFolder());
				if (folder.exists() && folder.canRead() && folder.canWrite()) {
					File[] childFiles = folder.listFiles(new FilenameFilter() {
				        @Override
				        public boolean accept(File dir, String filename) {
				        	String ext = Utility.getExtension(filename);
				        	// The extension is lower-cased before comparing, so ".PNG" files are
				        	// included too.
				        	return (ext != null && ext != "" && ext.toLowerCase().equals("png"));
				        }
				      });
					
					for (File file : childFiles) {
						try {
							if (!samples.contains(file.getAbsolutePath())) {
								String fileName = file.getName();
								if (Long.valueOf(fileName.substring(0, fileName.length() - 4)) < current)
									file.delete();
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			}
		}
		
	}
	
	/**
	 * A new thread is made only when none is running. If a scan is already running, only its
	 * IsManual flag changes, which decides what that scan does when it ends.
	 */
	public void startScanVideoFoldersTask(boolean isManual){
		
		if (_scanVideoFoldersTask == null)
			_scanVideoFoldersTask = new ScanVideoFoldersTask();
		
		_scanVideoFoldersTask.IsManual = isManual;
		if (_scanVideoFoldersThread == null || (_scanVideoFoldersThread != null && !_scanVideoFoldersThread.isAlive()))
			_scanVideoFoldersThread = new Thread(_scanVideoFoldersTask);
		if(!_scanVideoFoldersThread.isAlive())
			_scanVideoFoldersThread.start();
	}
	
	public void SendMessage(int what)
	{
		messageListener.sendEmptyMessage(what);
	}
	
	/**
	 * A call with an int second argument also lands here, since widening to long is preferred over
	 * boxing to Object; SendMessage(TASK_READY, 100) therefore delays 100 ms.
	 */
	public void SendMessage(int what, long delayMillis)
	{
		messageListener.sendEmptyMessageDelayed(what, delayMillis);
	}
	
	/**
	 * Null arguments are left out of the Bundle, so the receiver's getString returns null for
	 * them.
	 */
	public void SendMessage(int what, String arg1, String arg2)
	{
		Message msg = new Message();
		msg.what =what;
		Bundle data = new Bundle();
		if(arg1!=null)
			data.putString("arg1", arg1);
		if(arg2!=null)
			data.putString("arg2", arg2);
		msg.setData(data);
		messageListener.sendMessage(msg);
	}
	
	public void SendMessage(int what, int arg1, int arg2)
	{
		Message msg = new Message();
		msg.what =what;
		msg.arg1 = arg1;
		msg.arg2 = arg2;
		messageListener.sendMessage(msg);
	}
	public void SendMessage(int what,Bundle data)
	{
		Message msg = new Message();
		msg.what =what;
		msg.setData(data);
		messageListener.sendMessage(msg);
	}
	public void SendMessage(int what, Object data)
	{
		Message msg = new Message();
		msg.what = what;
		msg.obj = data;
		messageListener.sendMessage(msg);
	}
	
	/**
	 * No toast while the settings screen, file list or player is open, during first-time use, or
	 * when this is not the current instance.
	 */
	public void showMessage(final String msg, final int gravity, final View view) {
		if (SettingFragment.getInstance() != null || FileListActivity.getInstance()!=null||PlayerActivity.getInstance()!=null)
			return ;
		if (Setting.getFristTimeUse() || _instanceKey != _currentInstanceKey)
			return ;
		
		// The Handler binds to the calling thread's looper, so callers need one; messageListener
		// calls this on the main thread.
		Handler handler=new Handler();
		handler.postDelayed(new Runnable(){
			public void run(){
				if (!_showToast) {
					_showToast = true;
					return ;
				}
				
				Context currentContext = Utility.getCurrentContext();				
				if (currentContext != null) {
					// Cancels the previous toast so quick messages replace each other instead of
					// queuing.
					if (_toast != null)
						_toast.cancel();
					_toast = Toast.makeText(currentContext, "", Toast.LENGTH_SHORT);					
					_toast.setText(msg);
					if (gravity == Gravity.BOTTOM) {
						// The bottom offset puts the toast above the view: a display height of
						// 800, view bottom 700 and view height 40 give 800 - 700 - 30 = 70. A
						// result of 0, or no view, falls back to 80.
						int y = 0;
						if (view == null)
							y = 0;
						else
							y = (((Activity)currentContext).getWindowManager().getDefaultDisplay().getHeight() - view.getBottom() - view.getHeight() * 3 / 4);
						if (y == 0)
							y = 80;
						_toast.setGravity(Gravity.BOTTOM, 0, y);
					} else {
						_toast.setGravity(Gravity.CENTER, 0, 0);
					}
					_toast.show();
				}
			}
		}, 200);		
	}

	/**
	 * CONNECTIVITY_ACTION is sticky, so registering delivers the current state at once. The first
	 * broadcast is skipped, and each later one posts TASK_CHECKWIFI_STATUE to the UI handler.
	 */
	public class ConnectionChangeReceiver extends BroadcastReceiver
	{
		private boolean _ignoreFirstNotify = false;
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			
			if(_ignoreFirstNotify&&messageListener!=null)
				messageListener.sendEmptyMessage(TASK_CHECKWIFI_STATUE);
			_ignoreFirstNotify = true;
		}
	}

	
	/**
	 * Clears the suspend flag before starting, so a worker that is still running goes on, and a
	 * new thread is started only when none is alive.
	 */
	public void StartRefreshMediaInfoThread() {
		if (LibraryManager.isUsingWrongLib())
			return;
		if (_refreshMediaInfoTask == null)
			_refreshMediaInfoTask = new RefreshMediaInfoTask();

		if (_refreshMediaInfo == null || (_refreshMediaInfo != null && !_refreshMediaInfo.isAlive()))
			_refreshMediaInfo = new Thread(_refreshMediaInfoTask);
		
		_refreshMediaInfoTask.SetSuspend = false;
		if(!_refreshMediaInfo.isAlive())
			_refreshMediaInfo.start();
	}
	
	/**
	 * Blocks its caller, often the main thread, for up to 50 × 100 ms, about 5 seconds. If the
	 * worker is still alive by then, its position is saved, the current file is marked failed so
	 * it is not retried forever, the native thread is cancelled by handle, and StartId is reset to
	 * -1 so the next run reloads the saved position.
	 */
	public void SuspendRefreshMediaInfoThread() {
		if (LibraryManager.isUsingWrongLib())
			return;
		
		if (_refreshMediaInfo != null && _refreshMediaInfo.isAlive()) {
			_refreshMediaInfoTask.SetSuspend = true;
			int count = 50;
			while (_refreshMediaInfo.isAlive()) {
				if (count-- <= 0)
					break;
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (count <= 0) {
				int fileId = _refreshMediaInfoTask.StartId;
				Setting.setMediaInfoStartId(fileId);
				DatabaseHelper database = DatabaseHelper.getInstance();
				if (database != null) {
					database.updateVideoMediaInfoFailed(fileId);
					database.close();
				}
				int tid = _refreshMediaInfoTask.thread_handle;
				if (tid > 0)
					Anchor3JNILib.getInstance().nativeCancelThread(tid);
				_refreshMediaInfo = null;
				_refreshMediaInfoTask.StartId = -1;
			}
		}
	}

	/**
	 * Walks the video table from StartId, probing each file on a helper thread with a 5 second
	 * limit and storing the result. The position is saved after each file so a later run resumes
	 * there. Then it fills media info for finished downloads that lack it.
	 */
	public class RefreshMediaInfoTask implements Runnable {
		public int StartId = -1;
		/**
		 * Volatile because other threads set it to request a stop; the loops check it between
		 * files and during throttling sleeps.
		 */
		public volatile boolean SetSuspend = false;

		private boolean _updated = false;
		/**
		 * Native handle of the worker thread, read by SuspendRefreshMediaInfoThread to cancel it
		 * after a timeout.
		 */
		public int thread_handle = 0;

		/**
		 * Each probe runs on its own thread so the loop can give up after 5 seconds; completed is
		 * volatile because the loop polls it from another thread.
		 */
		private class MediaInfoRunnable implements Runnable {
			public String mediaFilePath;
			public MediaInfo mediaInfo;
			public volatile boolean completed;
			public int thread_handle = 0;

			@Override
			public void run() {
				completed = false;
				// The handle is taken before the native work starts, so a timeout can cancel this
				// very thread.
				thread_handle = Anchor3JNILib.getInstance().nativeGetCurrentThreadHandle();
				Anchor3JNILib.getInstance().nativeEnableThreadCancel();
				MediaInfo info = new MediaInfo(mediaFilePath, Setting.getIconFolder());
				info.execMediaInfo();
				mediaInfo = info;
				completed = true;
			}			
		}
		
		@Override
		public void run() {
			thread_handle = Anchor3JNILib.getInstance().nativeGetCurrentThreadHandle();
			Anchor3JNILib.getInstance().nativeEnableThreadCancel();

			DatabaseHelper helper = DatabaseHelper.getInstance();
			if (helper != null) {
				// A negative StartId, at first start or after a forced stop, reloads the position
				// saved in settings.
				if (StartId < 0)
					StartId = Setting.getMediaInfoStartId();

				while (true) {
					long tNow = System.currentTimeMillis();
					if (SetSuspend)
						break;
					FileItem file = helper.getVideoFileByStartId(StartId);
					if (file == null)
						break;
					if (file.Id > 0)
						StartId = file.Id;
					
					MediaInfoRunnable mediaInfoRunable = new MediaInfoRunnable();
					mediaInfoRunable.mediaFilePath = file.FilePath;

					Thread mediaInfoThread = new Thread(mediaInfoRunable);
					mediaInfoThread.start();
					int count = 50;
					// Polls up to 50 × 100 ms. On timeout the native thread is cancelled and the
					// file is marked failed; a late result is not used.
					while (count-- > 0 && !mediaInfoRunable.completed) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					if (!mediaInfoRunable.completed) {
						int tid = mediaInfoRunable.thread_handle;
						Anchor3JNILib.getInstance().nativeCancelThread(tid);
						helper.updateVideoMediaInfoFailed(StartId);
					}

					if (SetSuspend)
						break;
					MediaInfo info = mediaInfoRunable.mediaInfo;

					// A result is stored only if it has at least one of an icon path, XML info or
					// a positive duration.
					if (info != null && (info.IconPath != null || info.XmlInfo != null || info.Duration > 0)) {
						_updated = true;
						helper.updateVideoMediaInfo(info.FilePath, info.Duration, info.IconPath, info.XmlInfo);
					}
					
					if (file.Id > 0)
						Setting.setMediaInfoStartId(StartId);

					long tDuration = System.currentTimeMillis() - tNow;

					Utility.LogD("media info thread:", "get thumbnail time length: " + tDuration);

					// Sleeps about as long as the file took, rounded up to 100 ms steps: 250 ms of
					// work gives (250 + 99) / 100 = 3 sleeps, 300 ms. This keeps the scan from
					// holding the CPU, and a suspend request cuts the pause short.
					for (long iCount = (tDuration + 99) / 100; !SetSuspend && iCount > 0; iCount--) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				helper.close();

				// The folder view is refreshed once at the end, only if something changed and the
				// pass was not suspended.
				if (_updated && !SetSuspend) {
					VideoData.updateVideoFolder();
					_updated = false;
				}
				
				ArrayList<Downloading> downloadings = Downloading.getDownloadedWithoutMediainfo();
				if (downloadings != null && downloadings.size() > 0)
					for (int i = 0; i < downloadings.size(); i++)		
					{
						long tNow = System.currentTimeMillis();
						if (SetSuspend)
							break;
						Downloading d = downloadings.get(i);
						if (d == null || !Utility.stringIsEmpty(d.mediaInfo))
							return;
						MediaInfoRunnable mediaInfoRunable = new MediaInfoRunnable();
						// Downloads are probed through their m3u8 path with the same 5 second
						// limit. On a timeout or an empty result, "<root></root>" is stored, so a
						// failed probe still writes a value.
						mediaInfoRunable.mediaFilePath = Downloading.getM3u8FilePath(d.id);
						Thread mediaInfoThread = new Thread(mediaInfoRunable);
						mediaInfoThread.start();
						int count = 50;
						while (count-- > 0 && !mediaInfoRunable.completed) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						String xmlInfo = "<root></root>";
						if (!mediaInfoRunable.completed) {
							int tid = mediaInfoRunable.thread_handle;
							Anchor3JNILib.getInstance().nativeCancelThread(tid);
						}
						if (SetSuspend)
							break;
						MediaInfo info = mediaInfoRunable.mediaInfo;
						if (info != null && !Utility.stringIsEmpty(info.XmlInfo)){
							xmlInfo = info.XmlInfo;
						}
						d.mediaInfo = xmlInfo;
						Utility.LogD("Debug", "d mediainfo: "+xmlInfo);
						Downloading.update(d);
						long tDuration = System.currentTimeMillis() - tNow;

						Utility.LogD("media info thread:", "get thumbnail time length: "
								+ tDuration);

						for (long iCount = (tDuration + 99) / 100; !SetSuspend
								&& iCount > 0; iCount--) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
			}
		}
		
		public boolean isBreak() {
			return SetSuspend;
		}
	}
	
	@Override
	public void notify(String name, Object sender, Object data) {
		// Notifications are ignored while the activity is finishing.
		if (!isFinishing())
		{
			if (name.equals("notify_refreshmediainfothread"))
				SendMessage(TASK_REFRESHMEDIAINFOTHREAD);
			else if (name.equals("notify_localvideolist_changed"))
				SendMessage(TASK_REFRESHMEDIAINFOTHREAD);
			else if (name.equals("notify_playactivity_end"))
			{	
				// The player loader is told that playback ended; the media-info refresh restarts
				// only when the app was not opened for an external file.
				PlayerLoader.getInstance().playEnd();
				if(!_isFromOuter)
					SendMessage(TASK_REFRESHMEDIAINFOTHREAD);
			}
			else if (name.equals("notify_activityend_fromouter"))
			{
				finish();
			}
			else if (name.equals("notify_playactivity_begin"))
			{
				// Playback start is routed to the current instance, which may differ from the one
				// that received the notification.
				MReliPlayerActivity instance = getCurrentInstance();
				if (instance != null && data != null)
					instance.SendMessage(TASK_PLAYERBEGIN, data);
			}
			else if (name.equals("notify_suspendrefreshmediainfothread"))
			{
				SuspendRefreshMediaInfoThread();
			}
			else if(name.equals("notify_start_upnp")){
				startUpnp();
			}
		}
	}

	/**
	 * Registers for connectivity changes; unregisterReceiver in onDestroy removes it again.
	 */
	private void registerReceiver(){
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		_connectionChangeReceiver = new ConnectionChangeReceiver();
		registerReceiver(_connectionChangeReceiver, mFilter);
	}

	private void unregisterReceiver(){
		if(_connectionChangeReceiver!=null)
			unregisterReceiver(_connectionChangeReceiver);		
	}
	
	/**
	 * When a network is up but the wrong native library is in use and its data check fails, the
	 * libraries sync on a background thread. The upnp network check runs only with the right
	 * library, and the remote server is restarted on every change.
	 */
	public void networkStatusChanged(){
		MRUtility.showNetworkInfo();
		if (Utility.checkNetwork() && LibraryManager.isUsingWrongLib() && !LibraryManager.checkLibdatas()) {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
			        LibraryManager.sync();
				}
			});
			thread.start();
		}
		if (!LibraryManager.isUsingWrongLib())
			upnpHelper.getInstance().checkNetwork();
		restartRemoteServer();


	}
	/**
	 * Makes sure the local web folder exists, and copies the bundled "webindex" assets into it
	 * only when guide.html is missing. The "img" entry is copied one level deep; an IOException on
	 * one file is logged and the rest are still copied.
	 */
	public void checkWebIndex(){
		String path = Setting.getWebFolder();
		
        File file = new File(path);
		if(!file.exists()){
			file.mkdirs();
		}
        File index_file = new File(Utility.combinePath(path, "guide.html"));
        
		if (!index_file.exists()) {
			AssetManager assets = this.getAssets();
			String[] l;
			try {
				l = assets.list("webindex");
				for (String f : l) {
					try {
						if (f.equalsIgnoreCase("img")) {
							String imgPath = Utility.combinePath(path, "img");
							File imgFolder = new File(imgPath);
							if (!imgFolder.exists())
								imgFolder.mkdirs();
							String[] imgs = assets.list("webindex/img");
							for (String img : imgs) {
								Utility.copyAssets(this, "webindex/img/" + img, Utility.combinePath(imgPath, img), true);
							}
						} else {
							Utility.copyAssets(this, "webindex/" + f, Utility.combinePath(path, f), true);
						}
					} catch (IOException e) {
						Utility.LogE("exception", e.toString());
					}

				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

			
		}
		
	}
