/*
 * Turns touches on on-screen remote-control buttons into key events sent through ClientManager to
 * one selected RemoteServer, and keeps a pull-to-refresh list of servers found on the network. On
 * creation it either starts a scan through onRefresh or, if ClientManager already has a current
 * server, reuses it and hides the list. A scan arms a 10 s timeout, resets the activity's shared
 * remoteServers list and calls ClientManager.Instance.Scan(); servers reported through
 * onFindServer cancel the timeout and are appended to that list. Tapping a listed server
 * disconnects the current one and connects on a background thread, then updates the UI on the UI
 * thread. State shared between these paths: _currentRemoteServer, the held-key repeat _runnable
 * and the _isDisconnectFromSelf flag that onDisconnected checks.
 */
package com.belnovio.android.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import com.belnovio.android.activity.RemoteControllerActivity;
import com.belnovio.android.adapter.ConnectionDeviceListAdapter;
import com.belnovio.android.net.remote.ClientListener;
import com.belnovio.android.net.remote.ClientManager;
import com.belnovio.android.net.remote.RemoteContent;
import com.belnovio.android.net.remote.RemoteMessage;
import com.belnovio.android.net.remote.RemoteServer;
import com.belnovio.android.util.Utility;
import com.belnovio.android.view.ConnectionDeviceListItemView;
import com.belnovio.android.widget.MRRefreshList;
import com.belnovio.util.Setting;
import com.molivideo.android.R;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * The fragment is the touch listener for every remote button, the refresh listener of the server
 * list and a ClientListener whose discovery and disconnect callbacks update the list and the
 * selected server.
 */
public class RemoteControllerFragment extends Fragment implements View.OnTouchListener, MRRefreshList.OnRefreshListener, ClientListener {

    private ImageView _ctrlHome = null;
    private ImageView _ctrlVolumeUp = null;
    private ImageView _ctrlVolumeDown = null;
    private ImageView _ctrlKeyBack = null;
    private ImageView _ctrlKeyMenu = null;
    private ImageView _ctrlKeyUp = null;
    private ImageView _ctrlKeyDown = null;
    private ImageView _ctrlKeyLeft = null;
    private ImageView _ctrlKeyRight = null;
    private ImageView _ctrlKeyCenter = null;
    private ImageView _remoteControllerCircle = null;

    private MRRefreshList _connectionListView = null;
    private ConnectionDeviceListAdapter _devicesAdapter = null;
    /**
     * Bound to the main looper, so anything posted here runs on the UI thread no matter which
     * thread posts it. The delayed scan timeout, the key repeat and UI updates from the background
     * connect all go through it.
     */
    private Handler _handler = new Handler(Looper.getMainLooper());
    /**
     * The single key-repeat task for the key currently held down. Each repeating key's ACTION_DOWN
     * replaces it, so only one repeat can be pending at a time.
     */
    private Runnable _runnable = null;
    /**
     * The server that key events go to; while it is null, sendKeyEvent sends nothing. It is set
     * from ClientManager in onCreateView or after a successful connect, and cleared when a connect
     * fails or the server drops the link.
     */
    private RemoteServer _currentRemoteServer = null;

    private View _rcHelpLayout = null;
    private ImageView _rcHelpLayoutImg = null;
    /**
     * Set to true just before a disconnect that this fragment starts itself, so the resulting
     * onDisconnected callback skips its reset. It is set back to false after a successful connect
     * or at the end of an external-disconnect reset.
     */
    private boolean _isDisconnectFromSelf = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.remote_controller_activity, container, false);

        // initView must run before setListener, which registers listeners on the fields that
        // initView fills in.
        initView(view);
        setListener();

        // Without a network only a toast is shown: no scan starts and the list is left as the
        // layout first shows it.
        if (!Utility.checkNetwork()) {
            Toast.makeText(Utility.getContext(), R.string.remote_controller_nowifi, Toast.LENGTH_SHORT).show();
        } else {
            // No current server means nothing is selected yet, so a scan starts. Otherwise the
            // existing connection is reused, and the list is hidden with zero duration so the
            // control pad shows at once.
            if (ClientManager.Instance.getCurrentServer() == null) {
                onRefresh();
            } else {
                _currentRemoteServer = ClientManager.Instance.getCurrentServer();
                showDevicesListView(false, false);
                if (getActivity() != null) {
                    ((RemoteControllerActivity)getActivity()).setTopBarTitle(ClientManager.Instance.getCurrentServer().model);
                }
            }
        }
        return view;
    }

    /**
     * The help overlay is looked up through the activity's views rather than the fragment's own
     * view, so this runs once the activity has been created.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        _rcHelpLayout = (View) getActivity().findViewById(R.id.remotecontroller_help_layout);
        _rcHelpLayoutImg = (ImageView) getActivity().findViewById(R.id.remotecontroller_help_layout_img);

        if (_rcHelpLayout != null) {
            // A stored value of 0, which is also the default when the key is unset, means the help
            // is still to be shown. Dismissing the overlay stores "1", which hides it on every
            // later creation.
            boolean show = Setting.getConfigInt("config_remotecontroller_help", 0) == 0;
            // 0 is View.VISIBLE, so the overlay stays visible unless the help has already been
            // dismissed.
            int vis = 0;
            if (!show) { //dont show help anymore
                vis = android.view.View.GONE;
            }
            _rcHelpLayout.setVisibility(vis);
            
            if (show && _rcHelpLayoutImg != null) {
                // The listener returns true for every event, so the overlay swallows all touches
                // and the buttons underneath cannot be pressed until it is dismissed.
                _rcHelpLayout.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Any animation running on the image is cleared on every touch event,
                        // before the action is checked.
                        _rcHelpLayoutImg.clearAnimation();
                        if(event.getAction() == MotionEvent.ACTION_UP) {
                            if(_rcHelpLayoutImg.getVisibility() == View.VISIBLE) {
                                // Moves the image horizontally from 0 to -1 of its own width, a
                                // slide fully off to the left; the Y values are both 0, so it does
                                // not move vertically.
                                TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
                                animation.setDuration(200);
                                animation.setAnimationListener(new Animation.AnimationListener() {

                                    @Override
                                    public void onAnimationStart(Animation animation) {}

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        // Hiding the overlay and saving the flag only when the
                                        // slide has finished keeps the overlay in place while the
                                        // image moves out.
                                        _rcHelpLayout.setVisibility(View.GONE);
                                        Setting.setConfig("config_remotecontroller_help", "1");
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {}
                                    
                                });
                                _rcHelpLayoutImg.startAnimation(animation);
                            }    
                        }
                        return true;
                    }
                }); 
            }
        }  
    }

    /**
     * Called both by pull-to-refresh and by onCreateView. The work is posted rather than run at
     * once, so the timeout and the list reset always happen on the UI thread and after the current
     * callback returns.
     */
    @Override
    public void onRefresh() {
        _handler.post(new Runnable() {

            @Override
            public void run() {
                // Handler.removeCallbacks removes every pending post of this same Runnable object.
                // So if refresh is pulled twice, one later cancel stops both timeouts.
                _handler.postDelayed(_waitDeviceRunnable, 10000); // waitting max 10s for finding device
                _handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // With no network, after 300 ms the timeout is cancelled and the refresh
                        // spinner is stopped. This happens only while the fragment is still
                        // attached and the list view exists.
                        if (!Utility.checkNetwork() && _handler != null) {
                            _handler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    if (getActivity() != null && _connectionListView != null) {
                                        _handler.removeCallbacks(_waitDeviceRunnable);
                                        _connectionListView.onRefreshComplete();
                                        Toast.makeText(Utility.getContext(), R.string.remote_controller_nowifi, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }, 300);
                        } else {
                            // The shared list is cleared, but the connected server is put back in,
                            // so it stays listed while the others are found again. The adapter is
                            // notified so the list redraws with the reduced contents.
                            if (getActivity() != null) {
                                if (getActivity() instanceof RemoteControllerActivity) {
                                    ((RemoteControllerActivity)getActivity()).remoteServers.clear();

                                    if (_currentRemoteServer != null) {
                                        ((RemoteControllerActivity)getActivity()).remoteServers.add(_currentRemoteServer);
                                    }
                                    _devicesAdapter.notifyDataSetChanged();
                                }
                            }
                            // Scan is started even if the activity is gone. Each server it finds
                            // is handled in onFindServer.
                            ClientManager.Instance.Scan();
                        }
                    }
                });
            }
        });
    }

    /**
     * Action 0 is KeyEvent.ACTION_DOWN, which is how every caller sends a key press. The message
     * is addressed by the current server's sessionId. If building the content throws
     * JSONException, the exception is swallowed and that key event is simply not sent.
     */
    public void sendKeyEvent(int keycode, int action) {
        try {
            RemoteContent remoteContent = RemoteContent.createKeyEventRemoteContent(keycode, action);
            if (_currentRemoteServer != null) {
                RemoteMessage remoteMessage = new RemoteMessage("", _currentRemoteServer.sessionId, remoteContent);
                ClientManager.Instance.sendMessage(remoteMessage);
            }
        } catch (JSONException e) {
        }
    }

    /**
     * A key goes out only if ClientManager has a current server and _currentRemoteServer is also
     * non-null, the second being checked inside sendKeyEvent. The method returns false in every
     * case, so the event is always passed on to the view's own handling.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (ClientManager.Instance.getCurrentServer() != null) {
            switch(v.getId()) {
            // Home, center, back and menu send one key-down on ACTION_DOWN and one key-up on
            // ACTION_UP, with no repeat.
            case R.id.control_home:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    sendKeyEvent(KeyEvent.KEYCODE_HOME, 0);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    sendKeyEvent(KeyEvent.KEYCODE_HOME, KeyEvent.ACTION_UP);
                }
                break;
            case R.id.control_volumeup:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // The first key-down goes out immediately and the repeats follow 100 ms apart.
                    // Example: holding for 350 ms sends key-downs at 0, 100, 200 and 300 ms; the
                    // ACTION_UP at 350 ms removes the repeat due at 400 ms and then sends the
                    // key-up.
                    sendKeyEvent(KeyEvent.KEYCODE_VOLUME_UP, 0);
                    // While the button is held, this runnable resends the key-down every 100 ms by
                    // reposting itself. Only removeCallbacks on ACTION_UP or ACTION_CANCEL, on the
                    // next repeat key's down or in onDestroyView stops it. That call removes by
                    // reference, so it cancels only the runnable _runnable holds at that moment.
                    _handler.removeCallbacks(_runnable);
                    _runnable = new Runnable() {
                        @Override
                        public void run() {
                            sendKeyEvent(KeyEvent.KEYCODE_VOLUME_UP, 0);
                            // The repost reads the field rather than using this. Since the field
                            // is replaced only after removeCallbacks has run, the repost always
                            // targets the task that is currently live.
                            _handler.postDelayed(_runnable, 100);
                        }
                    };
                    _handler.postDelayed(_runnable, 100);

                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
                    // The repeat is removed before the key-up is sent, so no queued key-down can
                    // reach the server after the key-up.
                    _handler.removeCallbacks(_runnable);
                    sendKeyEvent(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.ACTION_UP);
                }
                break;
            case R.id.control_volumedown:
                // Same press, repeat and release sequence as volume up, but with
                // KEYCODE_VOLUME_DOWN.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    sendKeyEvent(KeyEvent.KEYCODE_VOLUME_DOWN, 0);
                    _handler.removeCallbacks(_runnable);
                    _runnable = new Runnable() {
                        @Override
                        public void run() {
                            sendKeyEvent(KeyEvent.KEYCODE_VOLUME_DOWN, 0);
                            _handler.postDelayed(_runnable, 100);
                        }
                    };
                    _handler.postDelayed(_runnable, 100);

                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
                    _handler.removeCallbacks(_runnable);
                    sendKeyEvent(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.ACTION_UP);
                }
                break;
            case R.id.control_keyup:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Besides the repeating key event, the D-pad keys swap the ring image and the
                    // key image to their pressed artwork. ACTION_UP or ACTION_CANCEL sets both
                    // back to the defaults.
                    _remoteControllerCircle.setImageResource(R.drawable.remote_controller_circleup);
                    _ctrlKeyUp.setImageResource(R.drawable.remote_controller_keyup_press);
                    sendKeyEvent(KeyEvent.KEYCODE_DPAD_UP, 0);
                    _handler.removeCallbacks(_runnable);
                    _runnable = new Runnable() {
                        @Override
                        public void run() {
                            sendKeyEvent(KeyEvent.KEYCODE_DPAD_UP, 0);
                            _handler.postDelayed(_runnable, 100);
                        }
                    };
                    _handler.postDelayed(_runnable, 100);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
                    _remoteControllerCircle.setImageResource(R.drawable.remote_controller_circle);
                    _ctrlKeyUp.setImageResource(R.drawable.remote_controller_keyup_default);
                    _handler.removeCallbacks(_runnable);
                    sendKeyEvent(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.ACTION_UP);
                }
                break;
            case R.id.control_keydown:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    _remoteControllerCircle.setImageResource(R.drawable.remote_controller_circledown);
                    _ctrlKeyDown.setImageResource(R.drawable.remote_controller_keydown_press);
                    _remoteControllerCircle.invalidate();
                    sendKeyEvent(KeyEvent.KEYCODE_DPAD_DOWN, 0);
                    _handler.removeCallbacks(_runnable);
                    _runnable = new Runnable() {
                        @Override
                        public void run() {
                            sendKeyEvent(KeyEvent.KEYCODE_DPAD_DOWN, 0);
                            _handler.postDelayed(_runnable, 100);
                        }
                    };
                    _handler.postDelayed(_runnable, 100);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
                    _remoteControllerCircle.setImageResource(R.drawable.remote_controller_circle);
                    _ctrlKeyDown.setImageResource(R.drawable.remote_controller_keydown_default);
                    _handler.removeCallbacks(_runnable);
                    sendKeyEvent(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.ACTION_UP);
                }
                break;
            case R.id.control_keyleft:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    _remoteControllerCircle.setImageResource(R.drawable.remote_controller_circleleft);
                    _ctrlKeyLeft.setImageResource(R.drawable.remote_controller_keyleft_press);
                    sendKeyEvent(KeyEvent.KEYCODE_DPAD_LEFT, 0);
                    _handler.removeCallbacks(_runnable);
                    _runnable = new Runnable() {
                        @Override
                        public void run() {
                            sendKeyEvent(KeyEvent.KEYCODE_DPAD_LEFT, 0);
                            _handler.postDelayed(_runnable, 100);
                        }
                    };
                    _handler.postDelayed(_runnable, 100);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
                    _remoteControllerCircle.setImageResource(R.drawable.remote_controller_circle);
                    _ctrlKeyLeft.setImageResource(R.drawable.remote_controller_keyleft_default);
                    _handler.removeCallbacks(_runnable);
                    sendKeyEvent(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.ACTION_UP);
                }
                break;
            case R.id.control_keyright:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    _remoteControllerCircle.setImageResource(R.drawable.remote_controller_circleright);
                    _ctrlKeyRight.setImageResource(R.drawable.remote_controller_keyright_press);
                    sendKeyEvent(KeyEvent.KEYCODE_DPAD_RIGHT, 0);
                    _handler.removeCallbacks(_runnable);
                    _runnable = new Runnable() {
                        @Override
                        public void run() {
                            sendKeyEvent(KeyEvent.KEYCODE_DPAD_RIGHT, 0);
                            _handler.postDelayed(_runnable, 100);
                        }
                    };
                    _handler.postDelayed(_runnable, 100);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
                    _remoteControllerCircle.setImageResource(R.drawable.remote_controller_circle);
                    _ctrlKeyRight.setImageResource(R.drawable.remote_controller_keyright_default);
                    _handler.removeCallbacks(_runnable);
                    sendKeyEvent(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.ACTION_UP);
                }
                break;
            case R.id.control_keycenter:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // The center key also switches artwork, but it sends a single down and up with
                    // no repeat.
                    _remoteControllerCircle.setImageResource(R.drawable.remote_controller_circlecenter);
                    _ctrlKeyCenter.setImageResource(R.drawable.remote_controller_keycenter_press);
                    sendKeyEvent(KeyEvent.KEYCODE_DPAD_CENTER, 0);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    _remoteControllerCircle.setImageResource(R.drawable.remote_controller_circle);
                    _ctrlKeyCenter.setImageResource(R.drawable.remote_controller_keycenter_default);
                    sendKeyEvent(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_UP);
                }
                break;
            case R.id.control_keyback:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    sendKeyEvent(KeyEvent.KEYCODE_BACK, 0);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    sendKeyEvent(KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_UP);
                }
                break;
            case R.id.control_keymenu:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    sendKeyEvent(KeyEvent.KEYCODE_MENU, 0);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    sendKeyEvent(KeyEvent.KEYCODE_MENU, KeyEvent.ACTION_UP);
                }
                break;
            default:
                break;
            }
        }
        return false;
    }

    /**
     * Looks up all button views and the server list inside the fragment's own inflated view.
     * setListener relies on these fields being non-null.
     */
    private void initView(View view) {
        _ctrlHome = (ImageView)view.findViewById(R.id.control_home);
        _ctrlVolumeUp = (ImageView)view.findViewById(R.id.control_volumeup);
        _ctrlVolumeDown = (ImageView)view.findViewById(R.id.control_volumedown);
        _ctrlKeyUp = (ImageView)view.findViewById(R.id.control_keyup);
        _ctrlKeyDown = (ImageView)view.findViewById(R.id.control_keydown);
        _ctrlKeyLeft = (ImageView)view.findViewById(R.id.control_keyleft);
        _ctrlKeyRight = (ImageView)view.findViewById(R.id.control_keyright);
        _ctrlKeyBack = (ImageView)view.findViewById(R.id.control_keyback);
        _ctrlKeyMenu = (ImageView)view.findViewById(R.id.control_keymenu);
        _ctrlKeyCenter = (ImageView)view.findViewById(R.id.control_keycenter);
        _remoteControllerCircle = (ImageView)view.findViewById(R.id.remote_controller_circle);

        _connectionListView = (MRRefreshList) view.findViewById(R.id.connection_list);
        if (_connectionListView != null) {
            // A tap on a row either just hides the list, when the row is the current server, or
            // switches the connection to the tapped server.
            _connectionListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

                @Override
                public void onItemClick(AdapterView<?> parent, View itemViewArg,
                        int position, long id) {
                    // Only rows that are ConnectionDeviceListItemView are handled; taps on any
                    // other child view do nothing.
                    if (itemViewArg instanceof ConnectionDeviceListItemView) {
                        final ConnectionDeviceListItemView itemView = (ConnectionDeviceListItemView) itemViewArg;

                        final RemoteServer remoteServer = (RemoteServer)_connectionListView.getItemAtPosition(position);

                        // Identity comparison: tapping the server that is already connected only
                        // closes the list and does not reconnect.
                        if (remoteServer == _currentRemoteServer) {
                            showDevicesListView(false, true);
                        } else {
                            // Clears the selection mark on the rows that currently exist as child
                            // views. The tapped row gets its mark back only if the connect
                            // succeeds.
                            for (int i = 0; i < _connectionListView.getChildCount(); i++) {
                                if (_connectionListView.getChildAt(i) != null 
                                        && _connectionListView.getChildAt(i) instanceof ConnectionDeviceListItemView) {
                                    ConnectionDeviceListItemView tempItemView = (ConnectionDeviceListItemView) _connectionListView.getChildAt(i);
                                    tempItemView.showSelectedIndicator(false);
                                }
                            }
                            // connect returns its result synchronously, so the disconnect and
                            // connect run off the UI thread. Every UI change is posted back to the
                            // UI thread.
                            Utility.runInBackground(new Runnable() {
                                @Override
                                public void run() {
                                    if (_currentRemoteServer != null) { // disconnect current
                                        // Set before the disconnect, so the onDisconnected
                                        // callback this triggers does not treat it as the server
                                        // dropping the link.
                                        _isDisconnectFromSelf = true;
                                        ClientManager.Instance.disconnect();
                                    }

                                    if (remoteServer != null) {  
                                        if (_handler != null) {
                                            // A progress bar is shown through the main-thread
                                            // handler, because this code is running on the
                                            // background thread.
                                            _handler.post(new Runnable(){
                                                @Override
                                                public void run() {
                                                    if (getActivity() != null) {
                                                        ((RemoteControllerActivity)getActivity()).showProgressBar();
                                                    }
                                                }
                                            });
                                        }
                                        if (ClientManager.Instance.connect(remoteServer)) { // connect to new selected
                                            Utility.runInUIThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // itemView and remoteServer are the values captured
                                                    // when the row was tapped. On success the current
                                                    // server, the row's selection mark and the title all
                                                    // switch to them, and the list is hidden with
                                                    // animation.
                                                    itemView.showSelectedIndicator(true);
                                                    _currentRemoteServer = remoteServer;
                                                    showDevicesListView(false, true);

                                                    if (getActivity() != null) {
                                                        ((RemoteControllerActivity)getActivity()).setTopBarTitle(itemView.getDeviceItemName());
                                                        ((RemoteControllerActivity)getActivity()).closeProgressBar();
                                                    }
                                                    Toast.makeText(Utility.getContext(), R.string.remote_controller_connected_success, Toast.LENGTH_SHORT).show();
                                                    // Cleared after the reset that the self-started
                                                    // disconnect would otherwise have triggered, so a
                                                    // later drop by the server is handled by
                                                    // onDisconnected again.
                                                    _isDisconnectFromSelf = false;
                                                }
                                            });
                                        } else {
                                            // On failure the title goes back to the connecting
                                            // text and no server is selected, because the previous
                                            // one has already been disconnected.
                                            Utility.runInUIThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (getActivity() != null) {
                                                        ((RemoteControllerActivity)getActivity()).setTopBarTitle(getActivity().getString(R.string.remote_controller_connecting));
                                                        ((RemoteControllerActivity)getActivity()).closeProgressBar();
                                                    }
                                                    Toast.makeText(Utility.getContext(), R.string.remote_controller_connected_fail, Toast.LENGTH_SHORT).show();
                                                    _currentRemoteServer = null; // the old one was disconnected above
                                                }
                                            });
                                        }
                                    }
                                }
                            });
                        }
                    }
                }

            });
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The scan timeout and a held key's repeat are cancelled here. Otherwise the timeout's toast
        // and onRefreshComplete would still run up to 10 s after the view is gone, and the repeat
        // would go on sending keys.
        _handler.removeCallbacks(_waitDeviceRunnable);
        _handler.removeCallbacks(_runnable);
    }

    /**
     * Registers this fragment as the touch listener for every remote button and as the list's
     * refresh listener. The adapter is created only while an activity is attached.
     */
    private void setListener() {
        _ctrlHome.setOnTouchListener(this);
        _ctrlVolumeUp.setOnTouchListener(this);
        _ctrlVolumeDown.setOnTouchListener(this);
        _ctrlKeyBack.setOnTouchListener(this);
        _ctrlKeyMenu.setOnTouchListener(this);
        _ctrlKeyUp.setOnTouchListener(this);
        _ctrlKeyDown.setOnTouchListener(this);
        _ctrlKeyLeft.setOnTouchListener(this);
        _ctrlKeyRight.setOnTouchListener(this);
        _ctrlKeyCenter.setOnTouchListener(this);
        _ctrlKeyUp.setOnTouchListener(this);
        _ctrlKeyDown.setOnTouchListener(this);
        _ctrlKeyLeft.setOnTouchListener(this);
        _ctrlKeyRight.setOnTouchListener(this);
        _ctrlKeyCenter.setOnTouchListener(this);
        _connectionListView.setOnRefreshListener(this);
        if (getActivity() != null) {
            _devicesAdapter = new ConnectionDeviceListAdapter(getActivity());
            _connectionListView.setAdapter(_devicesAdapter);
            // The adapter is given the activity's remoteServers list, which onRefresh clears and
            // onFindServer appends to; both call notifyDataSetChanged after changing it.
            _devicesAdapter.setData(((RemoteControllerActivity)getActivity()).remoteServers);          
        }
    }

    /**
     * visible chooses between the show and hide animation resources. When animation is false the
     * duration is set to 0, so the change happens at once but still goes through the same
     * listener. The loaded resource is cast to AnimationSet.
     */
    public void showDevicesListView(boolean visible, boolean animation) {
        if (!visible) {
            if (getActivity() != null && _connectionListView != null) {
                AnimationSet set = (AnimationSet)(AnimationUtils.loadAnimation(getActivity(), R.anim.remote_controller_listview_hide));
                if (!animation) {
                    set.setDuration(0);
                }
                set.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        // The top-bar arrow points right while the list is hidden and down while
                        // it is shown. The image is switched as soon as the animation starts.
                        if (getActivity() instanceof RemoteControllerActivity)
                            ((RemoteControllerActivity)getActivity()).changeTopBarImage(R.drawable.btn_arrow_right);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // GONE is applied only when the hide animation ends, so the list stays
                        // visible while it animates out.
                        _connectionListView.setVisibility(View.GONE);
                    }
                });
                _connectionListView.startAnimation(set);
            }
        } else {
            if (getActivity() != null && _connectionListView != null) {
                AnimationSet set = (AnimationSet)(AnimationUtils.loadAnimation(getActivity(), R.anim.remote_controller_listview_show));
                if (!animation) {
                    set.setDuration(0);
                }
                set.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        if (getActivity() instanceof RemoteControllerActivity 
                                && getActivity() != null) {
                            ((RemoteControllerActivity)getActivity()).changeTopBarImage(R.drawable.btn_arrow_down);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // VISIBLE is applied when the show animation ends.
                        _connectionListView.setVisibility(View.VISIBLE);
                    }
                });
                _connectionListView.startAnimation(set);
            }
        } 
    }

    /**
     * Scan timeout: it shows a long "no devices" toast and stops the refresh spinner. It is
     * cancelled by onFindServer (300 ms after a server is found), by the no-network path in
     * onRefresh and by onDestroyView.
     */
    private Runnable _waitDeviceRunnable = new Runnable() {
        @Override
        public void run() {
            Toast.makeText(Utility.getContext(), R.string.remote_controller_nodevices, Toast.LENGTH_LONG).show();
            if (_connectionListView != null) {
                _connectionListView.onRefreshComplete();
            }
        }
    };

    /**
     * Incoming remote messages are not processed here; null is returned for every message.
     */
    @Override
    public RemoteMessage handleMessage(RemoteMessage msg) {
        return null;
    }

    /**
     * Discovery callbacks are moved to the UI thread, because they change the shared list and the
     * adapter.
     */
    @Override
    public void onFindServer(final RemoteServer remoteServer) {
        Utility.runInUIThread(new Runnable() {

            @Override
            public void run() {
                // The timeout is cancelled and the spinner stopped 300 ms later, so finding any
                // one server ends the refresh even if the scan keeps reporting more.
                _handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if(_handler != null) {
                            _handler.removeCallbacks(_waitDeviceRunnable);
                        }
                        if (_connectionListView != null) {
                            _connectionListView.onRefreshComplete();
                        }
                    }
                }, 300);
                // Servers are appended in the order they are found. The duplicate check below
                // returns from the whole runnable, so a repeated host also skips the adapter
                // notify and the scroll.
                if (getActivity() != null &&  getActivity() instanceof RemoteControllerActivity) {
                    ArrayList<RemoteServer> remoteServers = ((RemoteControllerActivity)getActivity()).remoteServers;

                    // a server already listed with the same host is not added again
                    for (RemoteServer oldServer : remoteServers) {
                        if (oldServer != null && remoteServer != null && oldServer.host.equals(remoteServer.host)) {
                            return;
                        }
                    }
                    remoteServers.add(remoteServer);
                }
                if (_devicesAdapter != null) {
                    _devicesAdapter.notifyDataSetChanged();
                }
                if (_connectionListView != null) {
                    // Scrolls back to the first row after each server is added.
                    _connectionListView.setSelection(0);
                }
            }
        });
    }

    /**
     * Reacts only to disconnects the fragment did not start. It shows a toast, reopens the list,
     * resets the title to the connecting text, drops the lost server from the list and clears the
     * selection. A self-started disconnect is skipped and leaves the flag set.
     */
    @Override
    public void onDisconnected() {

        Utility.runInUIThread(new Runnable() {

            @Override
            public void run() {
                if (getActivity() != null && getActivity() instanceof RemoteControllerActivity) {
                    if (!_isDisconnectFromSelf) {
                        RemoteControllerActivity remoteActivity = (RemoteControllerActivity) getActivity();
                        if (remoteActivity != null) {
                            Toast.makeText(Utility.getContext(), R.string.remote_controller_disconnected, Toast.LENGTH_SHORT).show();
                            showDevicesListView(true, true);
                            remoteActivity.setTopBarTitle(remoteActivity.getString(R.string.remote_controller_connecting));
                            if (remoteActivity.remoteServers != null) {
                                // The lost server is removed by object equality with
                                // _currentRemoteServer, so a rescan does not keep it at the top of
                                // the list.
                                remoteActivity.remoteServers.remove(_currentRemoteServer);
                            }

                            if (_devicesAdapter != null) {
                                _devicesAdapter.notifyDataSetChanged();
                            }

                            _currentRemoteServer = null;
                            _isDisconnectFromSelf = false;
                        }
                    }

                }   
            }
        });
    }
}
