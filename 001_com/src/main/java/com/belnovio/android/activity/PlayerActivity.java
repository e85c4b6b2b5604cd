/*
 * Hosts media playback for one PlayItem or a PlayList passed in the launching intent: it builds a
 * BasePlayer for the current item and relays the player's callbacks and observer notifications to
 * the PlayerController view. onCreate parses the extras into mStartItem. onStart calls
 * startPlayer, which on first run hands off to setPlayItem. setPlayItem saves and closes the
 * previous item, optionally resolves a page URL, and onCurrentPlayItemReady picks a subtitle
 * before playPlayItem creates the player. The player reports back through onCreateSurfaceView and
 * onPlayerError, which post messages so that play, restartSWPlayer or the open-error dialog run on
 * the MessageListener handler. mPlayer, mCurrentItem, _paused, _isMediaOpened and _isInBackground
 * are shared by all these paths, and every path that creates a player first resets _isMediaOpened.
 */
package com.belnovio.android.activity;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.belnovio.android.player.Anchor3JNILib;
import com.belnovio.android.player.BasePlayer;
import com.belnovio.android.player.NativePlayer;
import com.belnovio.android.player.OnPlayerEventListener;
import com.belnovio.android.player.SystemPlayer;
import com.belnovio.android.util.AnalyticsHelper;
import com.belnovio.android.util.MRObserver;
import com.belnovio.android.util.ObserverManager;
import com.belnovio.android.util.Utility;
import com.belnovio.android.util.VideoUrlParserJob;
import com.belnovio.android.view.DownloadListView;
import com.belnovio.android.view.player.AudioManagerController;
import com.belnovio.android.view.player.BrightnessManagerController;
import com.belnovio.android.view.player.PlayBroadcastReceiver;
import com.belnovio.android.view.player.PlayerController;
import com.belnovio.android.widget.MyDialog;
import com.belnovio.model.Downloading;
import com.belnovio.model.FileItem;
import com.belnovio.model.PlayItem;
import com.belnovio.model.PlayList;
import com.belnovio.model.PlayListProvider;
import com.belnovio.util.DatabaseHelper;
import com.belnovio.util.MRUtility;
import com.belnovio.util.Setting;
import com.belnovio.util.VideoData;
import com.molivideo.android.R;

import java.io.Serializable;
import java.util.Date;

/**
 * Receives "notify_playevent" and brightness notifications as an MRObserver, and callbacks from
 * the players it creates as an OnPlayerEventListener.
 */
public class PlayerActivity extends MRBaseActivity implements MRObserver, OnPlayerEventListener {
	
	
	public static final String kLogTag = PlayerActivity.class.getSimpleName();
	
	/**
	 * Codes carried in Message.arg1 and dispatched by MessageListener or forwarded to the
	 * controller by notify.
	 */
	public static final int EVENT_PLAYERVOLUMECHANGED = 0;
	public static final int EVENT_PLAYERBRIGHTNESSCHANGED = 1;
	public static final int EVENT_PLAYERLOCKED = 2;
	public static final int EVENT_PLAYERMSGCLICKED = 3;
	/**
	 * For this code, arg2 holds EVENT_MEDIA_PLAY or EVENT_MEDIA_PAUSE, and MessageListener mirrors
	 * it into _paused.
	 */
	public static final int EVENT_PLAYERSTATECHANGED = 803;
	public static final int EVENT_BRIGHTNESSCHANGED = 900;
	public static final int EVENT_PLAYPREVIOUS = 801;
	public static final int EVENT_PLAYNEXT = 802;
	
	/**
	 * Posted by onPlayerError and handled by restartSWPlayer.
	 */
	public static final int EVENT_RESTART_SWPLAYER = 804;//从硬件解码错误，重新播放
	public static final int EVENT_CONVERSION_DECODING = 805;
	public static final int EVENT_BATTERY_CHANGED = 502;
	public static final int EVENT_HANDLEERROR = 920;
	
	/**
	 * EVENT_MEDIA_PLAY and EVENT_MEDIA_PAUSE also serve as arg2 values of
	 * EVENT_PLAYERSTATECHANGED.
	 */
	public static final int EVENT_MEDIA_PLAY = 300;
	public static final int EVENT_MEDIA_STOP = 301;
	public static final int EVENT_MEDIA_PAUSE = 302;
	
	public static final int EVENT_MEDIA_POSCHANGE = 303;
	public static final int EVENT_MEDIA_END = 304;			// Just read to the end of the file
	public static final int EVENT_MEDIA_ERROR = 305;
	public static final int EVENT_MEDIA_BUFFERINGCHANGED = 308;
	public static final int EVENT_MEDIA_CACHECHANGE = 311;
	public static final int EVENT_MEDIA_SUBTITLE = 307;
	public static final int EVENT_MEDIA_SEEKCHANGE = 310;
	/**
	 * Posted by onCreateSurfaceView, with arg2 set to 1 when a surface view exists and 0 when it
	 * is null.
	 */
	public static final int EVENT_MEDIAOPEN_COMPLETED = 10;
	
	/**
	 * Values of the type argument of getPlayNextOrPrevSubtitleExt: 1 selects the next item and 2
	 * the previous one.
	 */
	public static final int PLAY_NEXT = 1;
	public static final int PLAY_PREV = 2;
	public static final int REQUESTORIENTATION_LANDSCAPE = 6;
	
    /**
     * Same action string as Intent.ACTION_SCREEN_OFF, which _screenOffReceiver compares against.
     */
    public static final String SCREENOFFURI = "android.intent.action.SCREEN_OFF";
    
    public static final int TASK_NEWSMS = 0;
    
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null once the activity is
     * destroyed; the open-error dialog listener checks for that case.
     */
    private static PlayerActivity _instance;
    
	/**
	 * Only one player is held at a time; the paths that replace it close the old instance first,
	 * either directly or through savePlayPosition inside setPlayItem.
	 */
	private BasePlayer mPlayer = null;

	/**
	 * True when playback should stay paused; it is passed to BasePlayer.Create as the start-paused
	 * argument and is set by onPause, focus loss, network loss and state-change events.
	 */
	public boolean _paused;
	private PlayerController _playerController; 	
    private KeyguardManager _keyguardManager = null;
    /**
     * Set by handleError; savePlayPosition consumes it once and skips persisting the position.
     */
    private boolean _isError = false;
    /**
     * Set on end of media; savePlayPosition then stores -1 as the position and clears the flag.
     */
    private boolean _isEnd = false;
    /**
     * Makes startPlayer register _screenOffReceiver only once, and makes stopPlayer unregister it
     * only while it is registered.
     */
    private boolean _haveRegisterReceiver = false;
    
    /**
     * Only checked for null: onKeyDown swallows every key while it is null, and a locked
     * controller blocks Back only while it is non-null.
     */
    private Anchor3JNILib mMyLib;

    /**
     * API level; below 14, a SystemPlayer is closed and recreated on start or return to the front
     * instead of being reused.
     */
    private int osVersion;
    
    /**
     * Choice made in the subtitle dialog; reset to 0 before each dialog is shown.
     */
    int _subtitleIndex = 0;
    
    private PlayBroadcastReceiver _playBroadcastReceiver;
    /**
     * Set when end of media advances automatically to the next item; play() clears it.
     */
    boolean _isautoplayerNext = false;
    
    /**
     * False from each player creation until EVENT_MEDIAOPEN_COMPLETED arrives; focus regain
     * resumes only after that, and the flag keeps the open-error dialog from showing twice.
     */
    private boolean _isMediaOpened = false;
    
    /**
     * Both fields are set only when the intent carries a PlayList and then refer to the same
     * object; for a single PlayItem they stay null, so playAtPosition and next/previous return
     * false.
     */
    private PlayListProvider mPlayListProvider = null;
    private PlayList mPlayList = null;
    public PlayList getPlaylist() {
    	return mPlayList;
    }
    
    /**
     * mStartItem is the item taken from the intent; mCurrentItem is the item now loaded and stays
     * null until startPlayer passes mStartItem to setPlayItem.
     */
    private PlayItem mCurrentItem = null;
    private PlayItem mStartItem = null;
	
	public void onCreate(Bundle savedInstanceState) {
		Utility.LogW("Trace","onCreate");
		// Assigned before super.onCreate, so getInstance already returns this activity during
		// base-class setup.
		_instance = this;
		super.onCreate(savedInstanceState);
		osVersion = Build.VERSION.SDK_INT;
		
		ObserverManager.getInstance().addObserver("notify_playevent", this);
		ObserverManager.getInstance().addObserver("notify_player_brightness_changed", this);
		
		
		// While the keyguard restricts input, no layout is set and no item is parsed; onStart
		// applies the same check, so nothing plays in that case.
		if (getKeyLocked() == false) {
			setContentView(R.layout.player_activity);
			_playerController = (PlayerController) findViewById(R.id.PlayerController);
			// arg1 80 is also posted to the controller by setPlayItem and forwarded to it by
			// notify.
			Message msg = new Message();
			msg.arg1 = 80;
			_playerController.sendMessageDelayed(msg, 100);
		    // Runs after findViewById because parserParamters configures _playerController.
		    parserParamters();
	        if (mStartItem == null) {
	        	finish();
	        } else {
	        	// On recreation, resumes from the position stored by onSaveInstanceState and
	        	// starts paused.
	        	if (savedInstanceState != null && mStartItem != null) {
		        	mStartItem.position = savedInstanceState.getInt("position");
		        	_paused = true;
	        	} 
	            
	        	BrightnessManagerController.getInstance().initBrightness(this);
	        	
	        	ObserverManager.getInstance().notify("notify_suspendrefreshmediainfothread", null, null);
	        	
	    		// Listens for the Play and Next actions; onDestroy unregisters the receiver.
	    		if (_playBroadcastReceiver == null) {
	    			_playBroadcastReceiver = new PlayBroadcastReceiver();
	    		    IntentFilter playBroadcastReceiverFilter = new IntentFilter();
	    		    playBroadcastReceiverFilter.addAction("com.belnovio.android.action.Play");
	    		    playBroadcastReceiverFilter.addAction("com.belnovio.android.action.Next");
	    		    registerReceiver(_playBroadcastReceiver, playBroadcastReceiverFilter);    
	    		}
	    		
	    		ObserverManager.getInstance().notify("notify_activityend_fromouter", null, null);
	        }
		}
	}
	    
	public PlayerController getController() {
		return _playerController;
	}
	
	/**
	 * A PlayItem extra becomes the start item; a PlayList extra supplies its start item and also
	 * becomes the provider and list; any other extra leaves mStartItem null, and onCreate then
	 * finishes.
	 */
	@SuppressLint("DefaultLocale")
	private void parserParamters() {	    
	    Bundle bundle = getIntent().getExtras();
	    if (bundle != null) {
	    	Serializable obj = bundle.getSerializable("PlayItem");
	    	if (obj instanceof PlayItem) {
	    		PlayItem playItem = (PlayItem)obj;
	    		mStartItem = playItem;
	    	} else if (obj instanceof PlayList){
	    		PlayList playList = (PlayList)obj;
	    		PlayItem playItem = playList.getStartItem();
	    		mStartItem = playItem;
	    		mPlayListProvider = playList;
	    		mPlayList = playList;
	    	}
	    	if (mStartItem != null && mStartItem.isURL() && _playerController != null) {
    			_playerController.setChannels(1);
    		}
	    	if(_playerController != null && mStartItem != null){
	   	     	_playerController.setIsFirstError(mStartItem.isFirtError);
		    	_playerController.onPlayItemaChanged(mStartItem);
	    	}
	    }
	}
	
	public void onWindowFocusChanged (boolean hasFocus) {
    	Utility.LogW("Trace","onWindowFocusChanged");
    	// Nothing happens when the controller is in shorts or background mode, so playback
    	// continues while another window holds focus.
    	if (mPlayer != null && _playerController != null && (_playerController.isShorts() || _playerController.isSupportBackground())) {
    	} else {
	   	 	if (!hasFocus) {
	    		_paused = true;
	        	if (mPlayer != null && _playerController != null && _playerController.isCannotShorts()) {
	        		_playerController.pause();
	        	}
	         } else {
	        	// On regaining focus, playback resumes only once the media has opened; an item
	        	// marked paused is held paused instead.
	        	if (hasFocus == true && (mPlayer == null || _playerController == null || _playerController.isCannotShorts() == false)){
	        		if (mPlayer == null) {
	        		}
	        		if (mPlayer != null && _isMediaOpened) {
	        			if (!_paused) {
	        				play();
	        			}
	        			 if (_paused) {
	        				 // wait up to about a second for the player to reach state 2
	        				 int count = 10;
	    	             	// count runs from 10 down to 0, so the player state is polled at most
	    	             	// eleven times, 100 ms apart, on the calling thread.
	    	             	while (count >= 0) {
	    	             		int playerState =  mPlayer.GetPlayerState();
	    	             		if (playerState  == 2) {
	    	             			break;
	    	             		}
		    					try {
		    						Thread.sleep(100);
		    					} catch (InterruptedException e) {
		    						e.printStackTrace();
		    					}
	    	             		count--;
		    				}
	    	             	// The player and controller are paused only if the player reached
	    	             	// state 2 within the wait; otherwise they are left as they are.
	    	             	if (mPlayer.GetPlayerState() == 2) {
	    	             		if (_playerController != null) {
	    	             			_playerController.pause();
	    	             		}
	    		            	mPlayer.Pause();
	    	             	}
	        			}
	        		}
	        	}
	         }
    	}
    }
    
	public boolean onTouchEvent(MotionEvent event) {
		Utility.LogD("", "");
		return super.onTouchEvent(event);
	}
    
    /**
     * Ignored while the controller is locked; otherwise the volume moves one step and is clamped
     * to the range 0..max. For example, at 7 of 15 a minus step gives addRelVolume(-1), at 0 a
     * minus step gives -1, which is clamped to 0 for a change of 0, and at 15 of 15 a plus step
     * also gives 0.
     */
    private void volumeKeyClick(boolean isMinus) {
    	if (_playerController != null && !_playerController.isLocked()) {
			int dstVolume,sysVolume,srcVolume; 
			sysVolume = srcVolume = AudioManagerController.getInstance().getCurrentVolume();
			// The two values differ after a single step, so this loop body runs exactly once.
			do {
				if(isMinus) sysVolume--;
				else sysVolume++;
			} while(srcVolume == sysVolume);
			int v = AudioManagerController.getInstance().getMaxVolume();
			if(sysVolume > v){
				sysVolume = v;
			} else if(sysVolume < 0) {
				sysVolume = 0;
			}
			dstVolume = sysVolume;
    	
			AudioManagerController.getInstance().addRelVolume(dstVolume - srcVolume);
    	}
    }
	
    /**
     * Handled keys return true; keys not matched below go to the superclass.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	Utility.LogW("Trace", "onKeyDown");
    	// Every key, and Search in all cases, is swallowed until a play path has set mMyLib.
    	if (mMyLib == null || keyCode == KeyEvent.KEYCODE_SEARCH) {
    		return true;
    	}
    	if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
    		volumeKeyClick(false);
    	}
		else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			volumeKeyClick(true);
		} else if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
			if (_playerController != null) {
				if(_playerController.isPlaying())
					_playerController.onOperationClickListener(1001, null);
				else 
					_playerController.onOperationClickListener(1000, null);	
			}
		} else if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) {
			if (_playerController != null) {
				_playerController.onOperationClickListener(1005, null);
			}	
		} else if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
			if (_playerController != null) {
				_playerController.onOperationClickListener(1004, null);	
			}
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The activity finishes only when the controller does not consume Back; with no
			// controller, Back is swallowed.
			if (_playerController != null && _playerController.onBackPressed() == false) {
				this.finish();
			}
		} else if (keyCode == KeyEvent.KEYCODE_MENU && _playerController != null) {
			// In shorts mode the capture view is dismissed before the menu operation is sent.
			if (_playerController.isShorts()) {
					_playerController.dismissCaptureView();
			}
			_playerController.onOperationClickListener(1008, null);
		} else {
			return super.onKeyDown(keyCode, event);
		}
	    return true;
	}
    public static PlayerActivity getInstance() {
    	return _instance;
    }
    
    public boolean is_paused() {
    	return _paused;
    }
    
    public void onConfigurationChanged(Configuration newConfig) {
	      super.onConfigurationChanged(newConfig);
    }
        
	@Override
	protected void onDestroy()
	{
		// Teardown order: stop observing, drop the receiver and notification, then stopPlayer
		// saves the position and closes the player before the end notifications go out.
		ObserverManager.getInstance().removeObserver(this);
		if (_playBroadcastReceiver != null) {
			unregisterReceiver(_playBroadcastReceiver);
			_playBroadcastReceiver = null;
		}
		if (_playerController != null)
		{
			_playerController.cancelNotification();
		}
		stopPlayer();
	    Utility.LogW("Trace", "onDestroy");
	    ObserverManager.getInstance().notify("notify_playactivity_end", null, null);
	    ObserverManager.getInstance().notify("notify_activityend_fromouter", null, null);
	    // Queued messages are dropped and the handler is nulled; onPlayerError and
	    // onCreateSurfaceView check for null, so late player callbacks post nothing.
	    if (MessageListener != null) {
	    	MessageListener.removeCallbacksAndMessages(null);
	    	MessageListener = null;
	    }
	    _instance = null;
		super.onDestroy();
	}
	
	public void finish() {
		super.finish();
	}
	
	protected void onStop() {
		super.onStop();
	    Utility.LogW("Trace", "onStop");
	    if (getKeyLocked() == true)
	    {
	    }
	}

	protected void onPause() {
		super.onPause();
	    Utility.LogW("Trace", "onPause");
	    // A background-capable controller keeps playing with a notification unless the activity is
	    // finishing; otherwise playback is paused and marked paused, so focus regain and
	    // startPlayer do not resume it.
	    if (_playerController != null && _playerController.isSupportBackground() && !isFinishing()) {
	    	onBackground();
	    } else {
			if (mPlayer != null) {
				mPlayer.Pause();
				if (_playerController != null) {
					_playerController.pause();
				}
				_paused = true;
			}
			
		}
	    
	}
	
	protected void onResume() {
		super.onResume();
	    Utility.LogW("Trace", "onResume");
	    if (getKeyLocked() == true) {
	    }
	}
	
	protected void onStart() {
		super.onStart();
	    Utility.LogW("Trace", "onStart");
	    if (getKeyLocked() == false) {
	    	// Background-capable playback returns through onFront; every other start goes through
	    	// startPlayer.
	    	if (mPlayer != null && _playerController != null && _playerController.isSupportBackground()) {
	    		onFront();
	    	} else {
	    		startPlayer();
	    	}
	    }
	}

	protected void onRestart() {
	    Utility.LogW("Trace", "onRestart");
	    super.onRestart();
	}

	// Saves the current play position.
	public void onSaveInstanceState(Bundle savedInstanceState) {
	    Utility.LogW("Trace", "onSaveInstanceState");		
	    // Nothing is stored without a player, and onCreate then reads the default of getInt for
	    // "position".
	    if (mPlayer != null) {
	    	savedInstanceState.putInt("position", mPlayer.GetPos());
	    }
	    super.onSaveInstanceState(savedInstanceState);
	}
	
	/**
	 * Sets the flag that is also passed to later BasePlayer.Create calls, lets a SystemPlayer
	 * switch into background mode, and shows the playback notification.
	 */
	public void onBackground() {
		if (_playerController == null || mPlayer == null) {
			return;
		}
		_isInBackground = true;
		if (mPlayer instanceof SystemPlayer) {
			((SystemPlayer)mPlayer).onBackground();
		}
		_playerController.showNotification();
	}
	
	public void onFront() {
		
		// Cleared before the null check, so the flag resets even when there is no player.
		_isInBackground = false;
		if (_playerController == null || mPlayer == null) {
			return;
		}
		// For a non-music item with a SystemPlayer below API 14, the player is recreated at the
		// position it had reached.
		if (mCurrentItem != null && !mCurrentItem.isMusic() && osVersion < 14 && mPlayer != null && mPlayer instanceof SystemPlayer) {
			mCurrentItem.position = mPlayer.GetPos();
			mPlayer.Close();
			mPlayer = null;
			_isMediaOpened = false;
			mPlayer = BasePlayer.Create(this, 
					mCurrentItem.videoPath,
					mCurrentItem.getSubTitleFullPath(),
					mCurrentItem.position, 
					_paused, 
					mCurrentItem.isSoftDecode(),
					this,
					_isInBackground, getIsVideo(), mCurrentItem.isDownloading(), Setting.getTempPath(), mCurrentItem.isLive(), null);
			// A null player for a soft-decode item is reported as an error, which also makes the
			// next savePlayPosition skip saving.
			if (mPlayer == null && mCurrentItem.isSoftDecode()) {			
				handleError();
			}
		} else if (mPlayer != null) {
		}
		_playerController.cancelNotification();
	}
	
	private boolean _isInBackground;
	public boolean isInBackground() {
		return _isInBackground;
	}
	
	/**
	 * Returns 0 only for local files that VideoData treats as audio; everything else, including
	 * URLs, gives 1, which is passed as the video argument to BasePlayer.Create.
	 */
	public int getIsVideo(){
		if(mCurrentItem != null && mCurrentItem.isLocal()) {		
			return VideoData.isAudio(mCurrentItem.videoPath) ? 0 : 1;
		}
		return 1;
	}
	/**
	 * True only when the current player is a NativePlayer.
	 */
	public boolean isSWDecode() {
		return mPlayer != null && mPlayer instanceof NativePlayer;
	}
	
	/**
	 * The first start plays mStartItem through setPlayItem; later starts reuse the existing
	 * player, resuming it when neither the activity nor the controller is paused, or create one if
	 * it was closed.
	 */
	private void startPlayer()
	{
	    if (mStartItem == null || _playerController == null) {
	    	Utility.LogE(kLogTag, "no playitem input, player activity should not start");
	    	return;
	    }
	    if (mCurrentItem == null || Utility.stringIsEmpty(mCurrentItem.videoPath)) {
	    	if (mStartItem != null) {
	    		setPlayItem(mStartItem);
	    	}
	    } else {
		    // Creates a new player for the current item
		    mMyLib = Anchor3JNILib.getInstance();
		    // On APIs below 14, a SystemPlayer is closed here so that it is rebuilt rather than
		    // resumed.
		    if (mPlayer != null && mPlayer instanceof SystemPlayer && osVersion < 14) {
		    	mPlayer.Close();
		    	mPlayer = null;
			}
		    if (mPlayer == null) {
		    	_isMediaOpened = false;
		    	mPlayer = BasePlayer.Create(this, 
				    							mCurrentItem.videoPath, 
				    							mCurrentItem.getSubTitleFullPath(),
				    							mCurrentItem.position, 
				    							_paused, 
				    							mCurrentItem.isSoftDecode(),  
				    							this,
				    							_isInBackground,
				    							getIsVideo(), mCurrentItem.isDownloading(), Setting.getTempPath(), mCurrentItem.isLive(), null);
		    	// Counts the play as a hardware or software decode according to the item's decode
		    	// setting.
		    	AnalyticsHelper.onEvent(this, "Play", !mCurrentItem.isSoftDecode() ? "Play_HW" :"Play_SW");
		    }
		    else if ((!_paused && !_playerController.isPaused())) {
    			mPlayer.Play();
    		}
		    
		    // Creation can return null; for a soft-decode item this is reported by handleError.
		    if ((mPlayer == null) && (mCurrentItem.isSoftDecode())) {			
				handleError();
			}
		    
	    }
	    if (_haveRegisterReceiver == false) {
	        registerReceiver(_screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
	        _haveRegisterReceiver = true;
		}
	}
	
	/**
	 * Reached from onPlayerError through EVENT_RESTART_SWPLAYER. The player is always closed, but
	 * a new one is created only when the decode type was 0; the type is then set to 1 and the item
	 * restarts from getPostion().
	 */
	private void restartSWPlayer() {
		
		if (mCurrentItem == null || Utility.stringIsEmpty(mCurrentItem.videoPath)) {
			Utility.LogE(kLogTag, "no playitem input, player activity should not start");
			return;
		}
    	if (mPlayer != null) {
        	mPlayer.Close();
    	    mPlayer = null;
    	}
		if (mCurrentItem.getDecodeType() == 0) {
			_isMediaOpened = false;
			mCurrentItem.setDecodeType(1);//总是从硬件解码切到软件解码
			mPlayer = BasePlayer.Create(this,
					mCurrentItem.videoPath,
					mCurrentItem.getSubTitleFullPath(),
					mCurrentItem.getPostion(),
					_paused, 
					mCurrentItem.isSoftDecode(),  
					this,
					_isInBackground,
					getIsVideo(), mCurrentItem.isDownloading(), Setting.getTempPath(), mCurrentItem.isLive(), null);
			AnalyticsHelper.onEvent(this, "Play", "Play_SW");			
		}
		
		if (mCurrentItem.isLocal()) {
			DatabaseHelper helper = DatabaseHelper.getInstance();
	    	if (helper != null) {
	    		// Bit 0 of the privacy mask enables recent-file records: a mask of 3 gives 3 & 1 =
	    		// 1, so the record is written, while a mask of 2 gives 0, so it is not.
	    		boolean enableRecords = (Setting.getPrivacyMask() & 1) == 1;
	    		if (enableRecords) {
	    			helper.insertRecentVideoFile(mCurrentItem.videoPath, mCurrentItem.subTitle, mCurrentItem.getDecodeType());
	    		}
	    		helper.close();
	    	}
		}
	}
	
	private void handleError() {
		_isError = true;
		Toast.makeText(this, R.string.dialog_play_error_title, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Play failures of network URLs, other than Upnp and Samba sources, are reported before the
	 * dialog appears. The same listener is given to the OK button and to create, and it re-fetches
	 * the live instance because the dialog may outlast the activity.
	 */
	private void handleOpenError() {
		if (mCurrentItem != null && mCurrentItem.isURL() && mCurrentItem.playItemSubType != PlayItem.PlayItemSubType.Upnp && mCurrentItem.playItemSubType != PlayItem.PlayItemSubType.Samba) {
			AnalyticsHelper.onPlayFailed(mCurrentItem.videoPath, mCurrentItem.pageUrl, 0, mCurrentItem.parserDuration);
		}
		View.OnClickListener listener = new View.OnClickListener() {
			public void onClick(View v) {
				PlayerActivity activity = getInstance();
				if (activity == null || activity.isFinishing()) {
					return;
				}
				try {
					activity.onBackPressed();
				} catch (Exception e) {
				}
			}
		};
		new MyDialog(this).setIcon(R.drawable.dialog_err).setTitle(R.string.dialog_play_error_title).setMessage(R.string.player_open_failed).setNegativeButton(R.string.ok, listener).create(listener).show();
	}
	
	/**
	 * Switches the current item between decode types. A soft-decode item is set to type 0 and any
	 * other to 1, and the player is recreated at the position it had reached. Items still
	 * downloading are refused with a toast, and nothing happens without a player.
	 */
	public void conversionDecodingPlayer(){
		DatabaseHelper helper = DatabaseHelper.getInstance();
		if (helper == null) {
			return;
		}
		if (mCurrentItem == null || Utility.stringIsEmpty(mCurrentItem.videoPath)) {
			Utility.LogE(kLogTag, "no playitem input, player activity should not start");
			return;
		}
		
		if (mPlayer != null) {
			if (mCurrentItem.isDownloading()) {
				if (_playerController != null) {
					_playerController.showToast(R.string.mreliplayer_ultrasnow_prompt);
				}
				return;
			}
			// The position is read before Close so that the new player resumes from the same
			// point.
			mCurrentItem.position = mPlayer.GetPos();
			if (mPlayer != null) {			
				mPlayer.Close();
				mPlayer = null;
			}
			if (mCurrentItem.isSoftDecode()) {
				mCurrentItem.setDecodeType(0);
				mPlayer = BasePlayer.Create(this,
						mCurrentItem.videoPath, 
						mCurrentItem.getSubTitleFullPath(), 
						mCurrentItem.position,
						_paused, 
						mCurrentItem.isSoftDecode(),
						this, 
						_isInBackground,
						getIsVideo(), mCurrentItem.isDownloading(), Setting.getTempPath(), mCurrentItem.isLive(), null);
			} else {
				mCurrentItem.setDecodeType(1);
				mPlayer = BasePlayer.Create(this, 
						mCurrentItem.videoPath, 
						mCurrentItem.getSubTitleFullPath(),
						mCurrentItem.position,
						_paused,
						mCurrentItem.isSoftDecode(),
						this, 
						_isInBackground,
						getIsVideo(), mCurrentItem.isDownloading(), Setting.getTempPath(), mCurrentItem.isLive(), null);
			}
			
			AnalyticsHelper.onEvent(this, "Play", !mCurrentItem.isSoftDecode() ? "Play_HW" :"Play_SW");
			boolean enableRecords = (Setting.getPrivacyMask() & 1) == 1;
			if (enableRecords) {
				helper.insertRecentVideoFile(mCurrentItem.videoPath, mCurrentItem.subTitle, mCurrentItem.getDecodeType());
			}
			helper.close();
		}
		
	}
	
	private void stopPlayer() {

		// Also closes the player; see savePlayPosition.
		savePlayPosition(500);
		 
		if (_haveRegisterReceiver) {
			try {
				if (_screenOffReceiver != null) {
					unregisterReceiver(_screenOffReceiver);
				}
	        } catch (IllegalArgumentException e) {
				
			}
			_haveRegisterReceiver = false;
		}	    
	}
    
    public void setIsEnd() {
    	_isEnd = true;
    }
    
    /**
     *  Saves the current play position to the database
     */    
	@SuppressLint("DefaultLocale")
	private void savePlayPosition(long timeout) {
	    int duration = 0;
		
	    if (mPlayer != null) {
	    	if (mCurrentItem != null) {
	    		mCurrentItem.position = mPlayer.GetPos();
	    		duration = mPlayer.GetDuration();
	    		/*	
	    		 * 上报播放信息
	    		 */
	    		if (mCurrentItem.isURL() && mCurrentItem.playItemSubType != PlayItem.PlayItemSubType.Upnp && mCurrentItem.playItemSubType != PlayItem.PlayItemSubType.Samba) {
	    			AnalyticsHelper.uploadPlayInfo(mCurrentItem.videoPath, mCurrentItem.pageUrl,mCurrentItem.position, 0, mCurrentItem.parserDuration, mPlayer.getMInfo(), mPlayer.getMState());
	    		}
	    	}
	    	mPlayer.Close();
		    mPlayer = null;
		    // Checked only when a player existed, so end of media marks the item as finished by
		    // storing -1, which the nonzero test below still lets through.
		    if (_isEnd)  {
		    	if (mCurrentItem != null) {
		    		mCurrentItem.position = -1;
		    	}
		    	_isEnd = false;
		    }
	    }
	    if (_isError) {
	    	_isError = false;
	    	return;
	    }
	    
	   	if (mCurrentItem != null) {
			// A position of 0 is never written.
			if (	mCurrentItem.position != 0 &&
					(
							mCurrentItem.isLocal() || mCurrentItem.isDownloading())) {
			    // Values are copied into finals because setPlayItem reassigns mCurrentItem right
			    // after this call, while the thread runs later.
			    final String videoPath = mCurrentItem.videoPath;				    				    
			    final int pos = mCurrentItem.position;
			    final int downloadId = mCurrentItem.downloadId;
			    final int dur = duration;
				Thread t = new Thread(new Runnable() {
					public void run() {
						// A positive downloadId updates that Downloading record and the download
						// list; other items update the video table in the database.
						if (downloadId > 0) {
							Downloading download = Downloading.getDownloadingById(downloadId);
							if (download != null) {
								download.playPosition = pos;
								// A recorded duration is kept; it is filled in only when unknown.
								// For example, a stored 0 with a player duration of 120000 becomes
								// 120000.
								if (download.duration <= 0 && dur > 0) {
									download.duration = dur;
								}
								download.playTime = new Date();
								Downloading.update(download);
								DownloadListView instance = DownloadListView.getInstance();
								if (instance != null) {
									instance.downloadPlayPositionChanged(download.id,pos);
								}
							}
						}
						else {
							DatabaseHelper helper = DatabaseHelper.getInstance();
					    	if (helper != null) {
					    		helper.close();
					    		helper.updateVideoPlayPosition(videoPath, pos);
					    		MReliPlayerActivity activity = MReliPlayerActivity.getCurrentInstance();
								if (activity != null) {
									activity.SendMessage(29);
								}
								ObserverManager.getInstance().notify("notify_localvideo_position_changed", videoPath, pos);
							}
						}
											
					}
				});
				
				t.start();
			}
	   	}	  
	}
	
	/**
	 * Registered for ACTION_SCREEN_OFF by startPlayer and unregistered by stopPlayer.
	 */
	private BroadcastReceiver _screenOffReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent i) {
			if (i.getAction().equals(SCREENOFFURI) == true) {

			}
			
		}
		
	};
	/**
	 * Recreates the player for the current item at the position it had reached, un-paused. Returns
	 * false, leaving no player, when there is no item or no path.
	 */
	public boolean resetPlayItem(){
		if(mCurrentItem != null && mPlayer != null){
			mCurrentItem.position = mPlayer.GetPos();
		}
		if(mPlayer != null){
			mPlayer.Close();
    	    mPlayer = null;
		}
    	if (mCurrentItem == null || Utility.stringIsEmpty(mCurrentItem.videoPath)) {
    		return false;
    	}   
    	
    	_paused = false;
		_isMediaOpened = false;
		mPlayer = BasePlayer.Create(this, 
				mCurrentItem.videoPath, 
				mCurrentItem.getSubTitleFullPath(),
				mCurrentItem.position,
				_paused,
				mCurrentItem.isSoftDecode(),
				this, 
				_isInBackground,
				getIsVideo(), mCurrentItem.isDownloading(), Setting.getTempPath(), mCurrentItem.isLive(), null);
		
		mMyLib = Anchor3JNILib.getInstance();
    	return true;
	}
    /**
     * Writes the recent-file record when enabled, then creates an un-paused player from
     * getPostion(). It does not close an existing player; on the setPlayItem path,
     * savePlayPosition has already closed it. Returns false when the database helper or the path
     * is missing.
     */
    public boolean playPlayItem(){		
		DatabaseHelper helper = DatabaseHelper.getInstance();
		if (helper == null) {
			return false;
		}
		if (mCurrentItem == null || Utility.stringIsEmpty(mCurrentItem.videoPath)) {
			return false;
		}
		if (mCurrentItem.isLocal() && (Setting.getPrivacyMask() & 1) == 1) {
		    helper.insertRecentVideoFile(mCurrentItem.videoPath, mCurrentItem.subTitle, mCurrentItem.getDecodeType());
		}
		
		_paused = false;
		_isMediaOpened = false;
		mPlayer = BasePlayer.Create(this, 
				mCurrentItem.videoPath, 
				mCurrentItem.getSubTitleFullPath(), 
				mCurrentItem.getPostion(),
				_paused,
				mCurrentItem.isSoftDecode(),
				this, 
				_isInBackground,
				getIsVideo(), mCurrentItem.isDownloading(), Setting.getTempPath(), mCurrentItem.isLive(), null);
		AnalyticsHelper.onEvent(this, "Play", !mCurrentItem.isSoftDecode() ? "Play_HW" :"Play_SW");
		mMyLib = Anchor3JNILib.getInstance();	
		return true;
	}

	/**
	 * mPlayer must be non-null; callers check this before calling.
	 */
	private void play() {
		if (_isautoplayerNext) {
			if (_playerController != null) {
			}
		}
		mPlayer.setPlayer(mPlayer);
		mPlayer.Play();
		_isautoplayerNext = false;
	}
	
	/**
	 * Returns true only when a network URL is paused because the network was lost. For downloading
	 * items the network state is forwarded to the player, and restoring the network never resumes
	 * playback here.
	 */
	public boolean setNetworkOK(boolean isOK) {
		
		if (mPlayer == null || mCurrentItem == null) {
			return false;
		}
		if (mCurrentItem.isDownloading()) {
			mPlayer.setNetwork(isOK);
			return false;
		}
		if (!isOK && mCurrentItem.isURL()) {
            mPlayer.Pause();
            if (_playerController != null) {
            	_playerController.pause();
            }
            _paused = true;
            return true;
		}
    		
		return false;
	}
	
	public void onPlayerPlay(BasePlayer player, String name) {
		if (_playerController != null) {
			_playerController.onPlayerReady(player, mCurrentItem);
		}
	}
	
	/**
	 * The restart is posted instead of run here, so restartSWPlayer runs later on the handler
	 * rather than inside the player callback.
	 */
	public void onPlayerError(int code) {
		if (_playerController != null) {
			_playerController.onPlayerError();
		}
		if (MessageListener != null) {
			Message msg = MessageListener.obtainMessage();
			msg.arg1 = EVENT_RESTART_SWPLAYER;
			MessageListener.sendMessage(msg);
		}
	}
	
	/**
	 * A null view still posts the open-complete event, with arg2 0, which leads to the open-error
	 * dialog if the media has not opened.
	 */
	public void onCreateSurfaceView(SurfaceView view) {
		if (_playerController != null && MessageListener != null) {
			_playerController.addSurfaceView(view);
			Message message = new Message();
			message.arg1 = EVENT_MEDIAOPEN_COMPLETED;
			if (view == null) {
				message.arg2 = 0;
			}
			else {
				message.arg2 = 1;
			}
			MessageListener.sendMessage(message);
		}
	}
	public void onPlayerClose(){
		if (_playerController != null) {
			_playerController.onPlayerClosed();
		}
	}
	public void onPlayerPause() {
		if (_playerController != null) {
			_playerController.pause();
		}
	}
	
	public void onSetVideoAspect(BasePlayer player) {
		if (_playerController != null) {
			_playerController.setVideoAspect(player);
		}
	}

	/**
	 * Selects a playlist entry by index and records the index in the provider before loading the
	 * item; returns false without a playlist or an item at that index.
	 */
	public boolean playAtPosition(int pos) {
		if (mPlayListProvider == null) {
			return false;
		}
		PlayItem item = mPlayListProvider.getItem(pos);
		if (item == null) {
			return false;
		}
		else {
			mPlayListProvider.setCurrentPos(pos);
			setPlayItem(item);
			return true;
		}		
	}
	/**
	 * Saves and closes the previous item before anything else, so a null item or a missing network
	 * still ends the old playback. When the network is down for a URL, mCurrentItem keeps the old
	 * item.
	 */
	private void setPlayItem(PlayItem item) {
		mMyLib = Anchor3JNILib.getInstance();
		
		if (mCurrentItem != null) {
			ObserverManager.getInstance().notify("notify_player_playlistpos_changed", null, null);
			savePlayPosition(5000);
		}
		if (item == null) {
			return;
		}
		if (!Utility.checkNetwork() && item.isURL()) {
			MRUtility.showNetworkInfo();
			return;
		}
		
		if (mCurrentItem != null) {
			AnalyticsHelper.onEvent(this, "Play", "Play_Next");
		}
		mCurrentItem = item;
		if (_playerController != null && mCurrentItem != null) {
			_playerController.onPlayItemaChanged(mCurrentItem);
			Message msg = new Message();
			msg.arg1 = 80;
			_playerController.sendMessageDelayed(msg, 10);
		}
		// mCurrentItem is non-null from here on, because a null item returned above.
		Utility.LogD("Debug", "playItemType: " + mCurrentItem.playItemType.name() + "_" + mCurrentItem.playItemSubType.name());
		AnalyticsHelper.onEvent(this, "PlaySourceType", mCurrentItem.playItemType.name() + "_" + mCurrentItem.playItemSubType.name());
		if (mCurrentItem != null && _playerController != null) {    	
	     	_playerController.setIsFirstError(mCurrentItem.isFirtError);
	    }
		
		// Page URLs are resolved asynchronously first; the callback returns if the activity is
		// finishing or destroyed, and keeps the old path or title when the parser gives an empty
		// one.
		if (mCurrentItem.isHttpForParser()) {
			new VideoUrlParserJob(this, mCurrentItem.pageUrl, new VideoUrlParserJob.VideoUrlParserCallback() {			
				@Override
				public void OnCompleted(String webUrl, String title, String videoSrc, String duration) {				
					if (mCurrentItem == null || isFinishing() || isDestoryed()) {
						return;
					}
					if(!Utility.stringIsEmpty(videoSrc)) {
						mCurrentItem.videoPath = videoSrc;
					}					
					if(!Utility.stringIsEmpty(title)) {
						mCurrentItem.title = title;
					}	
					mCurrentItem.parserDuration = duration;
					// The ready or invalid handling runs on the UI thread, because it may show
					// dialogs and create the player.
					Utility.runInUIThread(new Runnable() {
						@Override
						public void run() {
							if (mCurrentItem == null || isFinishing()) {
								return;
							}
							if (!Utility.stringIsEmpty(mCurrentItem.videoPath)) {							
								onCurrentPlayItemReady();
							}
							else {
								onCurrentPlayItemInvalid();
							}
						}
					});
				}
			}).run(true);
		} else {
			onCurrentPlayItemReady();
		}
		
	}
	/**
	 * Chooses a subtitle before playing: an item that already has one plays at once. URLs take
	 * candidates from the playlist by their decoded path; local files use a subtitle stored in the
	 * database, or else scan the file system. A missing database helper returns without playing.
	 */
	public void onCurrentPlayItemReady() {
		if (Utility.stringIsEmpty(mCurrentItem.videoPath)) {
			return;
		}
		FileItem subItem = null;
		if (!Utility.stringIsEmpty(mCurrentItem.subTitle)) {
			playPlayItem();
		} else {	
			String[] subPaths = null;
			if (mCurrentItem.isURL()) {
				subPaths = mPlayList == null ? null : mPlayList.getSubTitles(Utility.decode(mCurrentItem.videoPath));
			} else if (mCurrentItem.isLocal()) {
				DatabaseHelper helper = DatabaseHelper.getInstance();
				if (helper == null) {
					return;
				}
				subItem = helper.getVideoFileBySub(mCurrentItem.videoPath);
				helper.close();
				if (subItem == null) {
					// The "no subtitle" label is passed to the scan, and it can appear among the
					// candidates.
					subPaths = Utility.getSubTitles(mCurrentItem.videoPath, getString(R.string.setting_subtitle_title));
				}
				else {
					mCurrentItem.isSubTitleReady = true;
				}
			}
			
			// A single candidate plays without applying it; two or more open a chooser that starts
			// on index 0.
			if ((subPaths != null && subPaths.length > 0 && !mCurrentItem.isSubTitleReady)) {
				_subtitleIndex = 0;
				final String[] subtitles = subPaths;
				if (subtitles.length >= 2) {
					new MyDialog(this).setIcon(R.drawable.dialog_info).setTitle(R.string.dialog_play_title)
						.setSingleChoiceItems(subtitles, 0, 
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										_subtitleIndex = which;		
									}
								})
						.setPositiveButton(R.string.ok, new View.OnClickListener() {
							public void onClick(View arg0) {
				
								String subext = subtitles[_subtitleIndex];
								// Choosing the "no subtitle" label stores an empty subtitle; for
								// example, picking index 2 of three candidates stores subtitles[2]
								// unless that entry is the label.
								if (subext.equals(getResources().getString(R.string.setting_subtitle_title))) {
									subext = "";
								}
								mCurrentItem.subTitle = subext;
								mCurrentItem.isSubTitleReady = true;
								playPlayItem();
							}
						})
					.create(null).show();
				}
				else {
					playPlayItem();
				}
			} else {
				if (subItem != null) {
					mCurrentItem.subTitle = subItem.subtitle;
					mCurrentItem.isSubTitleReady = true;
				}
				playPlayItem();
			}
		}
	}
	
	/**
	 * Posts arg1 81 to the controller and shows the parser-failure message; no player is created.
	 */
	public void onCurrentPlayItemInvalid() {
		if (_playerController != null ) {
			Message msg = new Message();
			msg.arg1 = 81;
			_playerController.sendMessage(msg);
		}

		new MyDialog(this).setMessage(R.string.weibovideourlparser_failed).setNegativeButton(R.string.ok, null).create(null).show();
	}
	
	/**
	 * type 1 moves to the next item and 2 to the previous one through getPreview; other values, no
	 * provider, or the end of the list return false.
	 */
	public boolean getPlayNextOrPrevSubtitleExt(int type) {
		PlayItem item = null;	
		if (mPlayListProvider != null) {
			if (type == 1) {
				item = mPlayListProvider.getNext();
			}
			else if (type == 2) {
				item = mPlayListProvider.getPreview();
			}
		}
		
		if (item == null) {
			return false;
		} else {
			setPlayItem(item);
		}
		return true;
	}
	
	public void onBackPressed() {
		// While the controller is locked, Back is ignored once mMyLib is set.
		if (_playerController != null && _playerController.isLocked()) {
			if (mMyLib != null) {
				return;
			}
			else{
				super.onBackPressed();
			}
		}
		else {
			super.onBackPressed();
		}
	}
	
	public boolean getKeyLocked()
	{
		// The service lookup is cached on first use; the result is true while the keyguard
		// restricts input.
		if (_keyguardManager == null) {
			_keyguardManager = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
		}
		return _keyguardManager.inKeyguardRestrictedInputMode();
	}
	
    @SuppressLint("HandlerLeak")
	public Handler MessageListener = new Handler()
    {
    	public void handleMessage(Message msg){
    		switch (msg.arg1) {
    		case EVENT_MEDIAOPEN_COMPLETED:
    			// Plays once the media has opened with a surface; the first failure opens the
    			// error dialog, and any later report only keeps the flag set.
    			if (mPlayer != null && msg.arg2 == 1) {
    				_isMediaOpened = true;
    				play();
    			} else {
    				if (!_isMediaOpened) {
    					_isMediaOpened = true;
    					handleOpenError();
    				} else {
    					_isMediaOpened = true;
    				}
    			}
    			break;
    		case EVENT_PLAYERSTATECHANGED:
    			if (msg.arg2 == EVENT_MEDIA_PLAY) {
    				_paused = false;
    			} else if (msg.arg2 == EVENT_MEDIA_PAUSE) {
    				_paused = true;
    			}
    			break;
    		case EVENT_BRIGHTNESSCHANGED:
    			// arg2 carries the brightness level.
    			BrightnessManagerController.getInstance().setBrightness(false, true, msg.arg2);
    			break;
    		case EVENT_MEDIA_END: {
    			// If no next item exists in the configured list style, or there is no playlist,
    			// the activity finishes.
    			setIsEnd();//防止播放结束后再退出时将播放放置放错
				PlayList.PlayListStyle style = Setting.getPlayListStyle();
				final PlayItem item = mPlayList == null ? null : mPlayList.getNext(style);
				if (item != null) {
					_isautoplayerNext = true;
					setPlayItem(item);
				} else {
					finish();
				}
			}
				break;
    		case EVENT_RESTART_SWPLAYER:
    			restartSWPlayer();
    			break;
    		case EVENT_CONVERSION_DECODING:
    			conversionDecodingPlayer();
    			break;
    		case EVENT_HANDLEERROR:
    			handleError();
    			break;
    		case EVENT_PLAYERMSGCLICKED: {
    			Intent smsIntent = new Intent(Intent.ACTION_VIEW);
				smsIntent.setType("vnd.android-dir/mms-sms");    
				// Opens the SMS conversation whose thread id is carried in arg2.
				smsIntent.setData(Uri.parse("content://mms-sms/conversations/" + msg.arg2));
				PlayerActivity.this.startActivity(smsIntent);
    		}
  			break;
    		}
    	}
    };

	public void notify(String notificationName, Object sender, Object data) {
		if (notificationName.equals("notify_playevent")) {
			if (data == null || !(data instanceof Message)) {
				return;
			}
			Message msg = (Message) data;
			// Buffering, cache, play and the other listed codes go straight to the controller; all
			// remaining play events are queued on MessageListener with a 1 ms delay.
			if (msg.arg1 == 306 || msg.arg1 == EVENT_MEDIA_BUFFERINGCHANGED || msg.arg1 == EVENT_MEDIA_CACHECHANGE ||
					msg.arg1 == 80 || msg.arg1 == 81 || msg.arg1 == 316 || msg.arg1 == EVENT_MEDIA_PLAY) {
				if (_playerController != null) {
					_playerController.sendMessage(msg);
				}
				return;
			}
			
			if (MessageListener != null) {
				MessageListener.sendMessageDelayed(msg, 1);
			}
		} else if(notificationName.equals("notify_player_brightness_changed")) {
			WindowManager.LayoutParams lp = getWindow().getAttributes();     
			int v = (Integer)sender;
			// sender must be an Integer. The level is divided by 10, and 0 is raised to 0.1 first:
			// 5 gives 0.5, 10 gives 1.0, and 0 gives 0.01 rather than 0.
			lp.screenBrightness = (float)(v == 0 ? 0.1 : v)/10; 
			getWindow().setAttributes(lp);
		}
	}

}
