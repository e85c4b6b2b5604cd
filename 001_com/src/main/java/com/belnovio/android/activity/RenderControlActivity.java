/*
 * Remote control screen for a video playing on a UPnP renderer: it shows the player panel and
 * sends play, pause, seek and volume commands through upnpHelper. It implements Controller so
 * PlayerPanelView and PlayerGesture can drive it like a local player. As a
 * TransportStateChangedListener, it forwards renderer state changes to mRenderHandler, which ends
 * the screen when a stop state arrives. Leaving through the stop or switch dialogs saves the play
 * position on a background thread, stops the renderer and posts ObserverManager notifications for
 * other screens. A static instance pointer is set in onCreate and cleared in onDestroy.
 */
package com.belnovio.android.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.belnovio.android.net.share.UpnpManager;
import com.belnovio.android.upnpHelper;
import com.belnovio.android.util.AnalyticsHelper;
import com.belnovio.android.util.ObserverManager;
import com.belnovio.android.util.Utility;
import com.belnovio.android.view.player.Controller;
import com.belnovio.android.view.player.PlayerGesture;
import com.belnovio.android.view.player.PlayerPanelView;
import com.belnovio.android.view.player.PlayerProgressView;
import com.belnovio.android.widget.MyDialog;
import com.belnovio.model.Downloading;
import com.belnovio.model.PlayItem;
import com.belnovio.model.PlayList;
import com.belnovio.util.DatabaseHelper;
import com.belnovio.util.Setting;
import com.molivideo.android.R;

import java.io.Serializable;
import java.util.Date;

public class RenderControlActivity extends MRBaseActivity implements UpnpManager.TransportStateChangedListener, Controller {
	public static final String kLogTag=RenderControlActivity.class.getSimpleName();
	
	/**
	 * Set to the current renderer title when rendering is stopped from this screen. Cleared to
	 * null when the user confirms switching back to local playback.
	 */
	public static String DefaultRender=null;
	/**
	 * These state codes are compared with msg.what in mRenderHandler, and state 0 is handled the
	 * same way as RENDERINGSTATESTOPPED.
	 */
	public final static int RENDERINGSTATEPLAYING = 1;
	public final static int RENDERINGSTATEPAUSED = 3;
	public final static int RENDERINGSTATESTOPPED = 7;

	/**
	 * Holds the last transport state received by mRenderHandler.
	 */
	public int _currentState;
	private final int TAG_FASTBACK = 103;
	private final int TAG_FASTFORWARD = 104;
	public static final int REQUESTORIENTATION_LANDSCAPE=6;
	/**
	 * Assigned in onCreate and cleared in onDestroy, so getInstance returns null while no such
	 * activity is alive.
	 */
	private static RenderControlActivity mInstance=null;
	
	private PlayerPanelView _panelView;
	private PlayerGesture _gesture;
	private PlayList _playList;
	private PlayItem _playItem;
	/**
	 * Path of the current item. It is the key for saving local play positions and is copied into
	 * the PlayItem built when switching back.
	 */
	private String mVideoFile = "";
	private String mVideoTitle = "";
	private boolean mDecode = false;
	private Dialog _quitDialog = null;
	/**
	 * When positive, getDuration uses this value (in ms) instead of asking the renderer. Zero
	 * falls back to the renderer's duration.
	 */
	private int mDuration = 0;
	private boolean _inBackground=false;
	private boolean _isPlaying;
	
	public static RenderControlActivity getInstance()
	{
		return mInstance;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		try {
			if(Build.VERSION.SDK_INT > 8)
				setRequestedOrientation(REQUESTORIENTATION_LANDSCAPE);//ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
		} catch (Exception e) {
		}
		mInstance=this;
		setContentView(R.layout.render_control_activity);
		Bundle bundle = getIntent().getExtras();
		// Without extras, _playItem stays null and the panel is told the player is ready with a
		// null item.
		if(bundle!=null){
			_playList=(PlayList)bundle.getSerializable("playlist");
			_playItem=_playList.getCurrentItem();
			mVideoFile=_playItem.videoPath;
			mDuration=bundle.getInt("duration");
		}
		_panelView = (PlayerPanelView)findViewById(R.id.PanelView);
		// The panel must be attached to this controller before onPlayerReady, so it can call back
		// into it.
		_panelView.onAttachedToController(this);
		_panelView.onPlayerReady(_playItem);
		TextView text = (TextView) findViewById(R.id.RenderServerTextView);
		if (text != null)
		   text.setText(String.format(getString(R.string.render_to_text), upnpHelper.getInstance().getCurrentRendererTitle()));
		Button closeButton = (Button)findViewById(R.id.SwitchButton);
		if (closeButton != null) {
			closeButton.setOnClickListener(new ClickSwitchButton());
		}
		
        _gesture=new PlayerGesture(this,this);
        
        // The renderer is assumed to be playing when this screen opens, so isPlaying starts as
        // true.
        _isPlaying=true;
        
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch goes to the gesture detector with a null view and is consumed.
		if (_gesture!=null) {
			_gesture.onTouchEvent(null,event);
			return true;
		} else
			return super.onTouchEvent(event);
	}
	
	@SuppressLint("HandlerLeak")
	public Handler mRenderHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			_currentState = msg.what;
			switch (_currentState) {
			case RENDERINGSTATEPLAYING: {
				break;
			}
			case 0:
			case RENDERINGSTATESTOPPED: {
				// The mIsRenderStop guard prevents stopping a second time once the helper has
				// already flagged the renderer as stopped.
				if (!upnpHelper.getInstance().mIsRenderStop) {
					DefaultRender=upnpHelper.getInstance().getCurrentRendererTitle();
					// For state 7, is_end is true, so -1 is saved as the position. For state 0,
					// the current renderer position is saved instead.
					stopRender(_currentState == RENDERINGSTATESTOPPED);
				}
				break;
			}
			default:
				break;

			}

		}
	};

	@Override
	public void updateVolume(int volume) {
		// Only the sign of volume matters. For example, 37 becomes 1 and sends +10, while -5 sends
		// -10; zero sends nothing.
		if (volume < 0)
			volume = -1;
		else if (volume > 0)
			volume = 1;
		if (upnpHelper.getInstance()!=null && volume != 0)
			upnpHelper.getInstance().RenderVolumeRel(volume * 10);
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		Utility.LogW("Trace", "onKeyDown");
    	boolean ret=true;
		int oldVolume = 0;
		int currentVolume = 0;
		switch (keyCode) {
		case KeyEvent.KEYCODE_SEARCH:
			
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			// Integer division traced: oldVolume is 0*9/15 = 0. At 1 the value is 9/15 = 0, and at
			// 2 it is 18/15 = 1, so the loop stops at 2 and sends +20.
			currentVolume = 0;
			oldVolume = Math.round(currentVolume * 9 / 15);
			do {
				currentVolume++;
			} while (oldVolume == Math.round(currentVolume * 9 / 15));
			upnpHelper.getInstance().RenderVolumeRel(currentVolume * 10);
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			// oldVolume is 2*9/15 = 1, and at 1 the value is 9/15 = 0, so the loop stops at 1 and
			// sends -10.
			currentVolume = 2;
			oldVolume = Math.round(currentVolume * 9 / 15);
			do {
				currentVolume--;
			} while (oldVolume == Math.round(currentVolume * 9 / 15));
			upnpHelper.getInstance().RenderVolumeRel(-currentVolume * 10);
			break;
		case KeyEvent.KEYCODE_BACK:
			// Back never finishes the activity directly. It opens the stop dialog unless a dialog
			// is already showing, and returns true in both cases.
			if (_quitDialog != null && _quitDialog.isShowing()) {
				
			}
			else {
				showEndDialog();
			}
			break;
		default:
			ret=super.onKeyDown(keyCode, event);
		}
		return ret;
    }
	
	@Override
	protected void onDestroy() {
		// The listener is detached first, so UpnpManager stops calling onTransportStateChanged,
		// which uses mRenderHandler after it is cleared below.
		UpnpManager.getInstance().setTransportStateChangedListener(null);
		ObserverManager.getInstance().notify("notify_activityend_fromouter",null,null);
		if (_gesture!=null) {
			_gesture.cannelThread();
			_gesture=null;
		}
		mRenderHandler = null;
		mInstance=null;
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		
		super.onStop();
	}

	@Override
	protected void onPause() {
		
		super.onPause();
		AnalyticsHelper.onPause(this);
		_inBackground=true;
	}

	@Override
	protected void onResume() {
		
		super.onResume();
		AnalyticsHelper.onResume(this);
		_inBackground=false;
	}

	@Override
	protected void onStart() {
		
		super.onStart();
		_inBackground=false;
	}

	@Override
	protected void onRestart() {
		
		super.onRestart();
		Utility.LogW("Trace", "onRestart");
	}
	
	/**
	 * Masks the int's bits into a long, so they read as an unsigned 32-bit value. For example, -1
	 * becomes 4294967295.
	 */
	static public long getUnsignedInt(int x) {
        return x & 0x00000000ffffffffL;
	}

	/**
	 * Asks before returning to local playback. Cancel clears _quitDialog, so the back key can show
	 * a dialog again.
	 */
	private void showSwitchDialog() {
		OnClickListener linstener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				DefaultRender=null;
				switchPlayView();
				
			}

		};
		_quitDialog = new MyDialog(this)
				.setIcon(R.drawable.dialog_info)
				.setTitle(R.string.quitcloud_title)
				.setMessage(R.string.quitcloud_player_message)
				.setPositiveButton(R.string.ok, linstener)
				.setNegativeButton(R.string.cancel, new OnClickListener() {

					@Override
					public void onClick(View v) {
						_quitDialog = null;
					}

				}).create(null);
		_quitDialog.show();

	}
	
	/**
	 * Confirming records the renderer title and stops rendering with is_end false, so the current
	 * position is saved rather than -1.
	 */
	private void showEndDialog() {
		OnClickListener linstener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				DefaultRender=upnpHelper.getInstance().getCurrentRendererTitle();
				stopRender(false);
			}

		};
		_quitDialog = new MyDialog(this)
				.setIcon(R.drawable.dialog_info)
				.setTitle(R.string.stoprender_title)
				.setMessage(R.string.stoprender_message)
				.setPositiveButton(R.string.ok, linstener)
				.setNegativeButton(R.string.cancel, new OnClickListener() {

					@Override
					public void onClick(View v) {
						_quitDialog = null;
					}

				}).create(null);
		_quitDialog.show();

	}
	
	private void switchPlayView() {
		savePlayPosition(false);
		// The position is read in ms before RenderStop below, so local playback resumes where the
		// renderer was.
		int pos = upnpHelper.getInstance().GetPos()*1000;
		PlayItem item=new PlayItem(mVideoFile, mVideoTitle, pos, mDecode?1:0);
		PlayerActivity activity=PlayerActivity.getInstance();
		if (activity!=null) {
			activity.finish();
		}
		upnpHelper.getInstance().RenderStop();
		// The intent's extras must be present here. A PlayList restarts from its start item at
		// pos, and a missing list restarts with the single item.
		Serializable ser=getIntent().getExtras().getSerializable("playlist");
		if (ser==null) {
			ObserverManager.getInstance().notify("notify_playactivity_begin",null,item);
		}
		else if (ser instanceof PlayList) {
			PlayList list=(PlayList)ser;
			list.getStartItem().position=pos;
			ObserverManager.getInstance().notify("notify_playactivity_begin",null,list);
		}
		finish();
	}
	
	/**
	 * Saves the position (or -1 when is_end is true), stops the renderer, announces the end and
	 * closes this screen.
	 */
	private void stopRender(boolean is_end) {
		savePlayPosition(is_end);
		upnpHelper.getInstance().RenderStop();
		ObserverManager.getInstance().notify("notify_playactivity_end",null,null);
		finish();
	}
	
	class ClickSwitchButton implements OnClickListener {

		public void onClick(View v) {
			showSwitchDialog();
		}

	}
	
	/**
	 * Dispatches on the view's Integer tag, 104 for forward and 103 for back. A missing or other
	 * tag does nothing.
	 */
	class ClickFastButton implements OnClickListener {

		public void onClick(View v) {
			Object tag=v.getTag();
			if (tag!=null) {
			  if (((Integer)tag)==TAG_FASTFORWARD) {
				  fastForward();
			  } else if (((Integer)tag)==TAG_FASTBACK) {
				  fastback();
			  }
			}
		}

	}
	
	/**
	 * Positions are in ms (GetPos() seconds × 1000). Percent mode: scale 0 means 5%, otherwise
	 * scale% of getDuration(), e.g. scale 10 on 600000 ms jumps 60000 ms. Seconds mode: scale 0 means
	 * 5000 ms, otherwise scale × 1000.
	 */
	public void fastForward() {
		int curpos = upnpHelper.getInstance().GetPos()*1000;
		int duration = getDuration();
		// An index past the end of the chosen array is clamped to its last entry. fastback also
		// handles negative indexes and empty arrays, but this method does not.
		int index = Setting.getPlayInterval();
		int index_playInterval=index;
		int index_playInterval_seconds=index;
		// When the setting is absent, it defaults to true, which selects percent mode.
		Boolean intervalBypercent_checked=Setting.getConfigBoolean("FastByChoice", true);
		if(intervalBypercent_checked){
			String []playInterval = getResources().getStringArray(R.array.setting_interval);
			if(playInterval.length<=index_playInterval)
				index_playInterval=playInterval.length-1;
			
			double fastscaleByPercent = 0.05;
			// The compound assignment narrows the double sum back to int. For example, curpos
			// 10000 plus 3 percent of 123457 (3703.71) gives 13703.
			int scale=Integer.parseInt(playInterval[index_playInterval]);
				if(scale==0)
					curpos+=duration*fastscaleByPercent;
				else
				curpos+=scale*duration/100.0;
		}
		else{
			String []playInterval_seconds = getResources().getStringArray(R.array.setting_interval_seconds);
			if(playInterval_seconds.length<=index_playInterval_seconds)
				index_playInterval_seconds=playInterval_seconds.length-1;
			
			int scale=Integer.parseInt(playInterval_seconds[index_playInterval_seconds]);
			if(scale==0)
				curpos+=5000;
			else
				curpos+=scale*1000;
		}
		
		// The target is clamped to [0, getDuration()] and sent in whole seconds, so 61999 ms seeks to
		// 61 s.
		if (curpos < 0) {
			curpos = 0;
		}
		if(curpos>duration){
			curpos=duration;
		}
		// The seek bar moves at once instead of waiting for the renderer to report the new
		// position.
		PlayerProgressView seekbar = _panelView == null ? null : _panelView
				.getPlayerProgressView();
		if (seekbar != null)
			seekbar.setProgress(curpos);
		upnpHelper.getInstance().RenderSeekTo(curpos/1000);
	}
	
	public void fastback() {
		int curpos = upnpHelper.getInstance().GetPos()*1000;
		int duration = getDuration();
		int index = Setting.getPlayInterval();
		Boolean intervalBypercent_checked=Setting.getConfigBoolean("FastByChoice", true);
		if(intervalBypercent_checked){
			
			String []playInterval = getResources().getStringArray(R.array.setting_interval);
			// An empty interval array skips the seek entirely.
			if(playInterval.length==0)
				return;
			// A negative index falls back to entry 2, which is then clamped. For example, with
			// three entries it stays at 2, and with two it becomes 1.
			if(index<0)
				index=2;
			if(index>=playInterval.length)
				index=playInterval.length-1; 
			
			double fastscaleByPercent = 0.05;
			int scale=Integer.parseInt(playInterval[index]);
				// The result may go negative before clamping. For example, curpos 10000 with
				// duration 600000 and scale 0 gives -20000, which seeks to 0.
				if(scale==0)
					curpos-=duration*fastscaleByPercent;
				else
				curpos-=scale*duration/100.0;
		}
		else{
			String []playInterval_seconds = getResources().getStringArray(R.array.setting_interval_seconds);
			if(playInterval_seconds.length==0)
				return;
			if(index<0)
				index=2;
			if(index>=playInterval_seconds.length)
				index=playInterval_seconds.length-1; 
			
			int scale=Integer.parseInt(playInterval_seconds[index]);
			if(scale==0)
				curpos-=5000;
			else
				curpos-=scale*1000;
		}
		
		if (curpos < 0) {
			curpos = 0;
		}
		if(curpos>duration){
			curpos=duration;
		}
		PlayerProgressView seekbar = _panelView == null ? null : _panelView
				.getPlayerProgressView();
		if (seekbar != null)
			seekbar.setProgress(curpos);
		upnpHelper.getInstance().RenderSeekTo(curpos/1000);
	}
	
	private void savePlayPosition(boolean is_end) {
		// The position is read on a background task, and a second thread then does the record
		// update and notifications.
		Utility.runInBackground(new Runnable() {

			@Override
			public void run() {
				try {
					// A position of 0 (not ending, renderer at 0 s) saves nothing. Ending always
					// writes -1.
					int position = is_end ? -1 : (upnpHelper.getInstance().GetPos() * 1000);
					if (position == 0)
						return;
					final int pos = position;
					int downloadId = _playItem == null ? 0: _playItem.downloadId;
					Thread thread = new Thread(new Runnable() {

						@Override
						public void run() {
							// A positive downloadId updates that download's position and play
							// time. Otherwise, only a non-HTTP file path is saved through
							// DatabaseHelper.
							if (downloadId > 0) {
								Downloading downloading = Downloading
										.getDownloadingById(downloadId);
								if (downloading != null) {
									downloading.playPosition = pos;
									downloading.playTime = new Date();
									Downloading.update(downloading);
									ObserverManager
											.getInstance()
											.notify(
													"notify_downloading_position_changed",
													downloadId, pos);
								}
							} else if (mVideoFile != null
									&& !Utility.isHttpUrl(mVideoFile)) {
								DatabaseHelper dbHelper = DatabaseHelper
										.getInstance();
								if (dbHelper != null) {
									dbHelper.close();
									dbHelper.updateVideoPlayPosition(mVideoFile,
											pos);
									// Bit 0 of the privacy mask controls whether the file is also
									// added to the recent list.
									if ((Setting.getPrivacyMask() & 1) == 1)
										dbHelper.insertRecentVideoFile(mVideoFile,
												null, 1);
									ObserverManager
											.getInstance()
											.notify(
													"notify_localvideo_position_changed",
													mVideoFile, pos);
								}
							}
						}
					});
					thread.start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	@Override
	public void onTransportStateChanged(String r_udn, int state) {
		// The state is posted to the handler, so handleMessage runs on the handler's looper rather
		// than on UpnpManager's calling thread.
		mRenderHandler.sendEmptyMessage(state);
	}

	@Override
	public void onOperationClickListener(int operation, Object obj) {
		if (_panelView==null)
			return;
		// Any panel operation restarts the panel's dismiss timer. Codes other than those listed
		// only do that.
		_panelView.resetDismiss();
		switch (operation) {
		case 1000: // play
			_isPlaying=true;
			if (upnpHelper.getInstance()!=null)
			   upnpHelper.getInstance().RenderPlay();
			// Other screens learn the new play state through the boolean sent with this
			// notification.
			ObserverManager.getInstance().notify("notify_playstate_changed", null,true);
			break;
		case 1001: // pause
			_isPlaying=false;
			if (upnpHelper.getInstance()!=null)
			   upnpHelper.getInstance().RenderPause();
			ObserverManager.getInstance().notify("notify_playstate_changed", null,false);
			break;
		case 1002: // rewind
			fastback();
			break;
		case 1003: // fast forward
			fastForward();
			break;
		case 1014: // finish
			showEndDialog();
			break;
		
		default:
			break;
		}
	}

	@Override
	public int getVideoaspect() {
		return 0;
	}

	@Override
	public int getPos() {
		// The renderer reports whole seconds, converted here to ms. For example, 75 s becomes
		// 75000, and 0 is returned when there is no helper.
		return upnpHelper.getInstance()==null?0:(upnpHelper.getInstance().GetPos()*1000);
	}

	@Override
	public int getDuration() {
		// Prefers the intent's duration. For example, mDuration 0 with a renderer duration of 90 s
		// returns 90000.
		return mDuration>0?mDuration:(upnpHelper.getInstance()==null?0:(upnpHelper.getInstance().GetDuration()*1000));
	}

	@Override
	public void seek(int pos) {
		// The ms position is truncated to whole seconds, so 1500 seeks to 1 s.
		if (upnpHelper.getInstance()!=null)
		   upnpHelper.getInstance().RenderSeekTo(pos/1000);
	}

	@Override
	public void handleTouchEvent() {
		if (_panelView!=null)
		   _panelView.handleTouchEvent();
	}

	@Override
	public boolean isLocked() {
		return false;
	}

	@Override
	public boolean isRender() {
		// Reports this controller as rendering to a remote device rather than playing locally.
		return true;
	}

	@Override
	public void updateBright(int bright) {
		
	}

	@Override
	public boolean isPlaying() {
		return _isPlaying;
	}

	@Override
	public void sendMessage(Message msg) {
		
	}

	@Override
	public boolean hasBufferingEvent() {
		return false;
	}
	@Override
	public boolean isInBackground() {
		return false;
	}

	@Override
	public boolean isZooming() {
		return false;
	}

	@Override
	public PlayItem getCurrentPlayItem() {
		return _playItem;
	}

	@Override
	public boolean isPlayerBuffering() {
		return false;
	}
}
