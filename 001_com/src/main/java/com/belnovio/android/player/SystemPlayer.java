/*
 * Plays a media URL through the platform MediaPlayer, drawing onto a surface view that it creates
 * and hands to the listener. Setup is surface-driven: surfaceCreated builds the MediaPlayer and
 * either asks a P2P plugin for a playable URL or loads the file directly. loadUri then configures
 * the player and calls prepareAsync, and onPrepared leads to PlayOnReady, which honours any Play
 * call that came in earlier. Progress and state are posted as numeric "notify_playevent" messages
 * to ObserverManager. Static fields make a new instance wait while an earlier instance's player is
 * still being released on a background thread.
 */
package com.belnovio.android.player;

import android.content.Context;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import android.webkit.CookieManager;

import com.belnovio.android.common.BaseSetting;
import com.belnovio.android.plugin.IP2PPlayerReadyCallback;
import com.belnovio.android.plugin.P2PPlayerPluginManager;
import com.belnovio.android.plugin.PluginFactory;
import com.belnovio.android.util.ObserverManager;
import com.belnovio.android.util.Utility;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class SystemPlayer extends BasePlayer
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnInfoListener,
		MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener,
		SurfaceHolder.Callback, MediaPlayer.OnBufferingUpdateListener, IP2PPlayerReadyCallback {
	/**
	 * Set in surfaceCreated and cleared by releaseSystemPlayer; each MediaPlayer callback compares
	 * its argument with this field, so events from an older player that is still being released
	 * are ignored.
	 */
	private MediaPlayer _mediaplayer = null;
	/**
	 * Start offset in milliseconds; it is passed to Seek at most once, guarded by _seekonstart,
	 * and only after a positive duration is known.
	 */
	private int _startpos = 0;
	private int _duration = 0;
	/**
	 * Becomes true in PlayOnReady; until then Play only records the request in _requesttoplay.
	 */
	private boolean _readytoplay = false;
	private boolean _requesttoplay = false;
	private boolean _seekonstart = true;
	/**
	 * Set by onSeekComplete and cleared by GetPos, so the subtitle clock is reset exactly once
	 * after each seek.
	 */
	private boolean _seekcomplete = false;
	/**
	 * Constructor flag that makes the first real Play call pause straight away; it is then
	 * cleared.
	 */
	private boolean _paused = false;
    private boolean _media_paused = false;
    private boolean _media_buffering = false;
    /**
     * Compared with the extra code in onError; on a match it is passed on as the error reason
     * instead of 0 or 1.
     */
    private int LIVESOURCEEOSERROR = -1004;

	private boolean _bIsFirstFrame = true;
	/**
	 * True while prepareAsync is pending; Pause skips MediaPlayer.pause and releaseSystemPlayer
	 * skips stop during this window.
	 */
	private boolean _bIsPreparing = true;
	private int _mediaPlayerState = 0; // 0: standby, 1: play requested, 2: playing, 3: paused
	private boolean _is_buffering_event = false;
	/**
	 * Handle of the subtitle stream opened through the native library; 0 means no subtitle is
	 * open, and every native call checks for it.
	 */
	private int media_handle = 0;
	String _subfilename = "";
	
	private int _hasVideoStream = 1; // 1 have video, 0 have not video
	private boolean _isMusic = false;
	private Timer _mTimer = null;
	private TimerTask _mTimerTask = null;
	private int _timeCount = 0;
	/**
	 * Replaced on each starTimer call by a value derived from the loading-timeout setting.
	 */
	private int _timeMaxCount = 30;
	private Timer _mLoadTimer = null;
	private TimerTask _mLoadTask = null;
	private int _mLoadCount = 0;

	private SurfaceHolder _mSurfaceHoler = null;
	private Anchor3JNILib mMyLib;
	private boolean _isInBackground = false;
	private int _bufferPercent = 0;
	/**
	 * Stays true until onPrepared runs, so an error raised before preparation reports reason 1.
	 */
	private boolean _bOpenError = true;
	
    private int mBufferThreshhold = 0;
    private String _videofile;
    private Map<String, String> _httpHeader;
    
	/**
	 * The surface is created here, but the MediaPlayer is created only once surfaceCreated runs,
	 * either from the holder callback or directly when started in background.
	 */
	public SystemPlayer(Context context, String videoFile, String subfilename,
			int position, boolean paused, boolean isBackground, int isVideo, String tempPath, boolean isLiveStream, String open_options, OnPlayerEventListener playerEventListener) {
		super(context, videoFile, playerEventListener);
		Utility.LogD("Trace", "SystemPlayer created");
		Utility.LogD("poweroff", "system position:" + position);
		if (Utility.DEBUG) ObserverManager.getInstance().notify("notify_playerlog", null, "SystemPlayer created");
		mMyLib = Anchor3JNILib.getInstance();
		_videoSAR = 1.0;
		_paused = paused;
		_subfilename = subfilename;
		_videofile = videoFile;
		_httpHeader = null;
		_startpos = position;
		_hasVideoStream = isVideo;
		// isVideo of 0 marks the source as audio-only; any other value counts as video.
		_isMusic = isVideo != 0 ? false : true;
		_tempPath = tempPath;
		_isLiveStream = isLiveStream;
		_isInBackground = isBackground;
		mWaitTimes = 0;
		_videosurface = new VoutSurfaceView(context, this);
		if (_videosurface != null && _videosurface.holder != null) {
			_videosurface.holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			_videosurface.holder.addCallback(this);
			WindowManager localWindowManager = (WindowManager) Utility.getContext().getSystemService("window");
			Display localDisplay = localWindowManager.getDefaultDisplay();
			DisplayMetrics localDisplayMetrics = new DisplayMetrics();
			localDisplay.getMetrics(localDisplayMetrics);
			int w = localDisplayMetrics.widthPixels;
			int h = localDisplayMetrics.heightPixels;
			// Only screens of at least 1920x1080 on API 14 or later get the RGBX_8888 surface
			// format; other devices keep the holder's default.
			if(w >= 1920 && h >= 1080 && android.os.Build.VERSION.SDK_INT >= 14) {
				_videosurface.holder.setFormat(PixelFormat.RGBX_8888);
			}
		}
		if (_playerEventListener != null)
			_playerEventListener.onCreateSurfaceView(_videosurface);
		// No surface will arrive in background mode, so creation is triggered by hand with a null
		// holder; the load then proceeds because _isInBackground is true.
		if (isBackground)
			surfaceCreated(null);
		_appCode = guessAppProductCode();
		// These model codes get the buffering-event flag from the start; on other models onInfo
		// sets it the first time buffering begins.
		if(_appCode == appProductCode.appMiBOX_mini || _appCode == appProductCode.appXiaoMiBoxSeries || _appCode == appProductCode.appXiaoMiTV2 || _appCode == appProductCode.appXiaoMiTV) {
			_is_buffering_event = true;
		}
		_bOpenError = true;
	}
	
	private static boolean _bIsStopping = false;
	/**
	 * Static and shared by all instances: it counts 100 ms retries in surfaceCreated while an
	 * earlier player is still stopping.
	 */
	private static int mWaitTimes = 0;
	/**
	 * Goes true once more than 10 retries (about 1.1 s) have passed and the background release is
	 * still running.
	 */
	public static boolean isStoppingTimeout() { return (_bIsStopping && mWaitTimes > 10);}
	@Override
	public void Play() {
		Utility.LogD("Trace", "SystemPlayer Play");
		if (Utility.DEBUG) ObserverManager.getInstance().notify("notify_playerlog", null, "SystemPlayer Play");
		// 如果没有准备好就直接标识需要播放
		if (!_readytoplay) {
			_requesttoplay = true;
			_mediaPlayerState = 1;
			return;
		}
		// 如果正在播放啥也不干
		if (_mediaPlayerState == 2) {
			return;
		}
		// 其他情况，比如暂停或者停止，状态为播放中
		if (_mediaplayer != null) {			
			// The base-class Play runs only once the video size is known, or for audio-only
			// sources; onVideoSizeChanged notifies the listener later if the size arrives after
			// playback starts.
			if ((_videoWidth > 0 && _videoHeight > 0)
					|| _hasVideoStream <= 0) {
				super.Play(); 
			}
			_mediaplayer.start();
			// 延迟执行起始位置的seek
			Utility.postInUIThread(new Runnable() {
				@Override
				public void run() {
					// Duration must be positive because live streams leave _duration at 0, so a
					// start offset is never applied to them.
					if (_seekonstart && _startpos > 0 && _duration > 0) {
						_seekonstart = false;
						Seek(_startpos);
					}
				}
			}, 300);
		}
		// The state becomes 2 even when _mediaplayer is null, so a second Play call returns early
		// at the check above.
		_mediaPlayerState = 2;
		// When the player was created paused, Play starts it and then pauses it at once, which
		// leaves it prepared and at the first frame; the subtitle stream is marked paused too.
		if (_paused) {
			Pause();
			if (_playerEventListener != null)
				_playerEventListener.onPlayerPause();
			_paused = false;
			_media_paused = true;
        } else if(_media_paused) {
            _media_paused = false;
            if(media_handle != 0 && mMyLib != null) {
                mMyLib.MediaPlay(media_handle);
            }
		}
	}

	@Override
	public void Pause() {
		super.Pause();
		Utility.LogD("Trace", "SystemPlayer Pause");
		if (Utility.DEBUG) ObserverManager.getInstance().notify("notify_playerlog", null, "SystemPlayer Pause");
		// Only a playing player (state 2) is paused; calls in any other state change nothing apart
		// from the base-class call.
		if (_mediaPlayerState == 2) {
			// 播放器在准备中时直接调用暂停会出现异常
			if (_mediaplayer != null && _bIsPreparing == false) {
				try
				{
					_mediaplayer.pause();
				}
				catch (Exception e)
				{
					// On IllegalStateException the method returns before the subtitle pause and
					// before the state moves to 3, so the player is still recorded as playing.
					if (e instanceof IllegalStateException) {
						return;
					}
				}
			}
			if(media_handle != 0 && mMyLib != null){
                mMyLib.MediaPause(media_handle);
            }
            _media_paused = true;
            _mediaPlayerState = 3;
		}
	}

	@Override
	public void Close() {
		super.Close();
		Utility.LogD("Trace", "SystemPlayer Close");
		if (Utility.DEBUG) ObserverManager.getInstance().notify("notify_playerlog", null, "SystemPlayer Close");
		Message msg = new Message();
		msg.arg1 = 301;
		// Event code 301 is sent before the standby check below, so listeners always receive it.
		ObserverManager.getInstance().notify("notify_playevent", null, msg);
		
		// The close event above is sent even from standby, but nothing is released while state is
		// still 0 and no player has been created.
		if (_mediaPlayerState == 0 && _mediaplayer == null && media_handle == 0)
			return;
		// Teardown order: native subtitles are closed, pending buffer-percent polls are removed,
		// and the display is detached before the player is handed to the background release.
		stopLoadTimer();
		if(media_handle != 0 && mMyLib != null){
			mMyLib.MediaClose(media_handle);
			media_handle = 0;
		}
		if (mHandler != null)
			mHandler.removeCallbacksAndMessages(null);
		if (_mediaplayer != null) {
			try {
				_mediaplayer.setDisplay(null);
			} catch (Exception ex) {

			}
			releaseSystemPlayer();
		}
		// State is reset before the surface is destroyed; surfaceDestroyed may then run but only
		// clears the activity flag.
		_mediaPlayerState = 0;
		stopTimer();
		if (_videosurface != null) {
			_videosurface.destory();
			_videosurface = null;
		}
		_mSurfaceHoler = null;
	}

	
	/**
	 * The player and its preparing flag are copied into locals so the background task works on the
	 * old instance while _mediaplayer is cleared at once for new callers.
	 */
	public void releaseSystemPlayer() {
		Utility.LogD("Trace", "SystemPlayer releaseSystemPlayer");
		if (Utility.DEBUG) ObserverManager.getInstance().notify("notify_playerlog", null, "SystemPlayer releaseSystemPlayer");
		if (_mediaplayer != null) {
			final boolean isPreparing = _bIsPreparing;
			final MediaPlayer mp = _mediaplayer;
			// While this static flag is true, surfaceCreated in any instance waits instead of
			// creating a new MediaPlayer.
			_bIsStopping = true;
			Utility.runInBackgroundAsync(new Runnable() {
				@Override
				public void run() {
					try {
						// stop is skipped for a player that never finished preparing; reset and
						// release still run.
						if(!isPreparing) {
							mp.stop();
						}
					} catch (IllegalStateException ex) {
						ex.printStackTrace();
					}
					try {
						mp.reset();
						mp.release();
					} catch (IllegalArgumentException ex) {
					} catch (IllegalStateException ex) {
					} catch (Exception ex) {
					}
					// Clearing the flag and the shared retry counter allows a waiting
					// surfaceCreated to go ahead on its next 100 ms retry.
					_bIsStopping = false;
					mWaitTimes = 0;
				}
			});
		}
		_mediaplayer = null;
	}


	@Override
	public int GetPos() {
		int pos = 0;
		try {			
			pos = _mediaplayer.getCurrentPosition();
			
			if(media_handle != 0 && mMyLib != null) { 
				boolean b_reset = false;
				if(_seekcomplete == true) {
					b_reset = true;
					_seekcomplete = false;
				} 
				// b_reset is true only on the first position read after a seek completes, so the
				// subtitle timeline jumps with the video.
				mMyLib.SetSubtitleClock(media_handle, pos / 1000.0, b_reset);
			}
			
		} catch (Exception ex) {

		}
		return pos;
	}

	@Override
	public int GetDuration() {
		return _duration;
	}

	@Override
	public void Seek(int pos) {
		if (_mediaplayer != null) {
			try {
				// Errors from seekTo are swallowed; a completed seek is reported through
				// onSeekComplete.
				_mediaplayer.seekTo(pos);
			} catch (Exception ex) {

			}
		}
	}

	@Override
	public int GetPlayerType() {
		// Type code 1 identifies this player; the caller decides what each code means.
		return 1;
	}

	private appProductCode _appCode;
	
	public enum appProductCode {
		appXiaoMiBoxSeries, appXiaoMiTV, appXiaoMiTV2, appMiBOX_mini, appMoliSeries
	}
	@Override
	public boolean hasBufferingEvent() {
		// True for the model codes chosen in the constructor, or after onInfo sees a buffering
		// start on API 9 or later.
		return _is_buffering_event;
	}
		
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	/**
	 * Detaches the video output but leaves the player running, so audio can keep playing with no
	 * surface.
	 */
	public void onBackground() {
		if (_mediaplayer != null && _videosurface != null) {
			try {
				_mediaplayer.setDisplay(null);
			} catch (Exception e) {
				
			}
		}
	}

	String _tempPath;

	/**
	 * The screen size is read only for logging; the holder is attached unchanged, and a null
	 * holder is ignored.
	 */
	private void setDisplay(SurfaceHolder holder) {
		Utility.LogD("Trace", "SystemPlayer setDisplay");
		if (holder != null) {
			WindowManager localWindowManager = (WindowManager) Utility.getContext().getSystemService("window");
			Display localDisplay = localWindowManager.getDefaultDisplay();
			DisplayMetrics localDisplayMetrics = new DisplayMetrics();
			localDisplay.getMetrics(localDisplayMetrics);
			int w = localDisplayMetrics.widthPixels;
			int h = localDisplayMetrics.heightPixels;
			Utility.LogD("SystemPlayer", "Display w:" + w + " h:" + h + " SDK_INT:" + Build.VERSION.SDK_INT);
			_mediaplayer.setDisplay(holder);
		}
	}

	/**
	 * Wires every listener before setting the data source, because callbacks can fire as soon as
	 * prepareAsync starts. Any exception from the setup ends in systemPlayError(0).
	 */
	private void loadUri(SurfaceHolder holder, Map<String, String> httpHeader) {
		Utility.LogD("Trace", "SystemPlayer loadUri");
		if (Utility.DEBUG) ObserverManager.getInstance().notify("notify_playerlog", null, "SystemPlayer loadUri");
		if (_mediaplayer != null) {
			try {				
				if (holder != null) {
					setDisplay(holder);
				}
				_mediaplayer.setScreenOnWhilePlaying(true);
				_mediaplayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				_mediaplayer.setOnErrorListener(this);
				_mediaplayer.setOnCompletionListener(this);
				_mediaplayer.setOnVideoSizeChangedListener(this);
				_mediaplayer.setOnPreparedListener(this);
				_mediaplayer.setOnSeekCompleteListener(this);
				_mediaplayer.setOnInfoListener(this);
				_mediaplayer.setOnBufferingUpdateListener(this);
				
                // The threshold is applied before the data source is set; the call has an effect
                // only on the single model code handled in mediaPlayerSetBufferThreshhold.
                setBufferingThreshhold(BaseSetting.getConfigInt("config_systemplayer_buffer",10));
                
				String cookies = null;
				try {
					CookieManager cm = CookieManager.getInstance();
					// Looks up WebView cookies for the media URL; a missing native WebView library
					// raises UnsatisfiedLinkError, and that is treated as having no cookies.
					cookies = cm.getCookie(_videofile);
				} catch (UnsatisfiedLinkError e1) {
				} catch (Exception e) {
				}
				_real_videofile = _videofile;
				// The first branch covers every model outside the named list, and also those
				// models on API below 14; it sends headers only when cookies or caller headers
				// exist.
				if ((!Build.MODEL.startsWith("MiTV") && !Build.MODEL.equals("mibox_icntv")) || Build.VERSION.SDK_INT < 14) {
					Uri uri = Uri.parse(_videofile);
					Map<String, String> header = new HashMap<String, String>();
					// Cookies are added only on API 14 and later, so on older devices the header
					// map is non-empty only when the caller supplied headers.
					if(cookies != null && cookies.length() > 0 && Build.VERSION.SDK_INT >= 14) {
						header.put("Cookie", cookies);
					}
					// Caller headers are added after the cookie, so a caller "Cookie" entry
					// replaces the one read from CookieManager.
					if (httpHeader != null && httpHeader.size() > 0)
						header.putAll(httpHeader);
					if (header.size() > 0) {
						if (Build.VERSION.SDK_INT < 14) {
				        	//旧版本不支持自定义Cookie，直接走SW解码
				        	systemPlayError(0);
	                        return;
					    }
						Context context = Utility.getContext();
						_mediaplayer.setDataSource(context, uri, header);
					} else {
						_mediaplayer.setDataSource(_videofile);
					}
				} else {
					// Listed models on API 14 and later always get a header map: the caller's
					// headers, or else a fixed User-Agent and session id, with any cookie written
					// last.
					Uri uri = Uri.parse(_videofile);
					Map<String, String> header = new HashMap<String, String>();
					if (httpHeader != null && httpHeader.size() > 0)
						header.putAll(httpHeader);
					else {
						header.put("User-Agent", "AppleCoreMedia/1.0.0.9A405 (iPad; U; CPU OS 5_0_1 like Mac OS X; zh_cn)");
						header.put("X-Playback-Session-Id", "E4499E08-FCC-680C-2C9A-EA882A44B43E");
					}
					if(cookies != null && cookies.length() > 0) {
						header.put("Cookie", cookies);
					}
					Context context = Utility.getContext();
					_mediaplayer.setDataSource(context, uri, header);
				}
				// Marks the preparing window before prepareAsync, so Pause and release during this
				// window avoid calls the player would reject.
				_bIsPreparing = true;
				Message msg = new Message();
				msg.arg1 = 315;
				msg.arg2 = 0;
				ObserverManager.getInstance().notify("notify_playevent", null, msg);
				_mediaplayer.prepareAsync();
			} catch (Exception e) {
				Utility.LogD("SystemPlayer", e.getMessage());
				Utility.LogD("SystemPlayer", "set video source error, try sw decoder.");
				systemPlayError(0);
			}
		}
	}

	/**
	 * Cancels and drops the load timer and its task; both are left null, so calling this again is
	 * harmless.
	 */
	private void stopLoadTimer() {
		Utility.LogD("Trace", "SystemPlayer stopLoadTimer");
		if (_mLoadTimer != null) {
			_mLoadTimer.purge();
			_mLoadTimer.cancel();
		}
		_mLoadTimer = null;
		if (_mLoadTask != null)
			_mLoadTask.cancel();
		_mLoadTask = null;
	}

        /**
         * True while the view's surface exists; surfaceCreated reattaches the display to a live
         * player only when it is set.
         */
        private boolean _isSurfaceViewActivied;   
        private int _lastBufferPercent;

	@Override
	public void surfaceCreated(final SurfaceHolder holder) {
		Utility.LogD("Trace", "SystemPlayer surfaceCreated");
		if (Utility.DEBUG) ObserverManager.getInstance().notify("notify_playerlog", null, "SystemPlayer surfaceCreated");
    	// Once the base class reports the player closed, a late surface callback or retry does
    	// nothing.
    	if (_isClosed) return;
		// 上一个播放器还在释放中，稍后重试，等待过久则报错
		if (_bIsStopping) {
			// After more than 10 retries (about 1.1 s) the error is reported and retrying stops;
			// the same holder is passed on each retry.
			if(mWaitTimes > 10) {
				if (_playerEventListener != null)
					_playerEventListener.onPlayerError(0);
			} else {
				Utility.postInUIThread(new Runnable() {
					@Override
					public void run() {
						mWaitTimes ++;
						surfaceCreated(holder);
					}
				}, 100);
			}
		} else {
			// A non-null holder comes from the view's callback; the null holder from background
			// start leaves the flag unchanged.
			mWaitTimes = 0;
			if (holder != null) {                            
	            _isSurfaceViewActivied = true;
			}
	    	// Only the first call creates the player; later calls with the view's own holder just
	    	// reattach the display, as happens when the surface is recreated.
	    	if (_mediaplayer == null) {
	    		_mediaplayer = new MediaPlayer();
	    		_mSurfaceHoler = holder;
	    		P2PPlayerPluginManager p2pManager = PluginFactory.single().getP2PPlugin();
	    		// For P2P URLs loading waits for the plugin callback, which supplies the real URL;
	    		// event 509 is posted to report the wait.
	    		if(p2pManager != null && p2pManager.isP2P(_videofile)) { 
	    			p2pManager.setPreparedCallback(this);
	    			p2pManager.prepareP2PPlayer();
	    			Message msg = new Message();
	    			msg.arg1 = 509;
	    			ObserverManager.getInstance().notify("notify_playevent", null, msg);
                
	            } else {
	            	// loadUri runs off the UI thread; it reads the saved holder, so a null holder
	            	// is still loaded when the player was started in background.
	            	Utility.runInBackground(new Runnable() {
						@Override
						public void run() {
	            			if (_videofile != null &&(_mSurfaceHoler != null || _isInBackground)) {						
	            				loadUri(_mSurfaceHoler, _httpHeader);		            			
							}								
						}
				    });               
		        }
			} else if (holder != null && _videosurface != null && _videosurface.holder != null
					&& holder == _videosurface.holder && _isSurfaceViewActivied) {
				try {
					setDisplay(holder);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	
	}

	@Override
	public void P2PPlayerReadyCallback(final String url) {
		Utility.LogD("Trace", "SystemPlayer P2PPlayerReadyCallback");
		if (Utility.DEBUG) ObserverManager.getInstance().notify("notify_playerlog", null, "SystemPlayer P2PPlayerReadyCallback");
		_videofile = url;
		if (_videofile != null && _mSurfaceHoler != null) {
			loadUri(_mSurfaceHoler, null);
        }
	}
	
	@Override
	public void P2PPlayerReadyCallbackWithHttpHeader(final String url, final Map<String, String> headers) {
		if (Utility.DEBUG) ObserverManager.getInstance().notify("notify_playerlog", null, "SystemPlayer P2PPlayerReadyCallbackWithHttpHeader");
    	if(url == null || url.isEmpty() || url.startsWith("error://")) {
    		Message msg = new Message();
		    msg.arg1 = 305;
		    msg.arg2 = 2;
	        ObserverManager.getInstance().notify("notify_playevent", null, msg);
	        Utility.LogD("Trace", "SystemPlayer MoliP2PPlayer error URL " + url);
    	}else {
    		_videofile = url;
    		_httpHeader = headers;
    		if (_videofile != null && _mSurfaceHoler != null) {
    			// An empty header map is treated like null, so loadUri takes its no-header path.
    			if  (headers != null && headers.size() > 0) {
    				loadUri(_mSurfaceHoler, headers);
    			} else {
    				loadUri(_mSurfaceHoler, null);
                }
    		}
    	}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
            Utility.LogD("Trace", "SystemPlayer surfaceDestroyed");
            if (Utility.DEBUG) ObserverManager.getInstance().notify("notify_playerlog", null, "SystemPlayer surfaceDestroyed");
            // Only the flag is cleared; the player keeps its display until onBackground, Close or
            // an error detaches it.
            _isSurfaceViewActivied = false;
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		Utility.LogD("Trace", "SystemPlayer onVideoSizeChanged");
		if (Utility.DEBUG) ObserverManager.getInstance().notify("notify_playerlog", null, "SystemPlayer onVideoSizeChanged");
		// Zero sizes are stored but trigger nothing; positive sizes fix the surface buffer size,
		// refresh the aspect and, when already playing, report playback to the listener.
		if (mp == _mediaplayer) {
			_videoWidth = width;
			_videoHeight = height;
			if (_videoWidth > 0 && _videoHeight > 0) {
				if (_playerEventListener != null) {
					if (_videosurface != null) {
						if (_videosurface.holder != null) {
							_videosurface.holder.setFixedSize(_videoWidth,
									_videoHeight);
						}
					}
					if (_playerEventListener != null)
						_playerEventListener.onSetVideoAspect(this);
					if (_playerEventListener != null)
						if (_self != null && _vidoeFile != null && _mediaPlayerState == 2)
							_playerEventListener.onPlayerPlay(_self,
									_vidoeFile);
				}
			}
		}
	}

	/**
	 * Polls the player every 500 ms until width, height and (for non-live sources) duration are
	 * known, or until a timeout. With the default setting of 15 the timeout is 10 s, which is
	 * 10000 / 500 = 20 ticks; a setting of 5 or less gives 5 s, or 10 ticks.
	 */
	private void starTimer() {
		Utility.LogD("Trace", "SystemPlayer starTimer");
		if (Utility.DEBUG) ObserverManager.getInstance().notify("notify_playerlog", null, "SystemPlayer starTimer");
		_timeCount = 0;
		int n_loading_timeout = BaseSetting.getConfigInt("config_loading_timeout", 15) - 5;
		if(n_loading_timeout <= 0) {
			n_loading_timeout = 5;
		}
		_timeMaxCount = n_loading_timeout * 1000 / 500; 
		if (_mTimer == null)
			_mTimer = new Timer();
		if (_mTimerTask == null) {
			_mTimerTask = new TimerTask() {
				
				@Override
				public void run() {
					// The task keeps running after the player is released, but does nothing until
					// stopTimer cancels it.
					if(_mediaplayer == null)
						return;
					// Ticks 0 through _timeMaxCount are checked; the counter keeps rising after
					// that, so later ticks return at once.
					if (_timeCount < _timeMaxCount + 1) {
						int width = 0, height = 0;					
						try {
							if(_mediaplayer != null ) {
								width = _mediaplayer.getVideoWidth();
								height = _mediaplayer.getVideoHeight();
								if (!_isLiveStream) _duration = _mediaplayer.getDuration();
							}
						}catch(Exception e) {
							//使用_mediaplayer时出现空指针异常会崩溃
							_duration = 0;
							return;
						}
						// A stream counts as having video when either dimension is positive.
						int i_hasVideo = (width > 0 || height > 0) ? 1 : 0;
						// 视频信息不全时，等到超时才启动播放
						boolean waiting = _hasVideoStream >= 1
								&& (i_hasVideo < 1 || (!_isLiveStream && _duration <= 0));
						
						// The start-up work runs either as soon as the information is complete or
						// once, on the final tick, with whatever was found.
						if (!waiting || _timeCount == _timeMaxCount) {
							
							// This overwrites the constructor's guess with what the player
							// reports.
							_isMusic = i_hasVideo != 0 ? false : true;
							if(waiting) {
								Utility.LogD("SystemPlayer", "get video duration error, try hw decoder.");
							}
							
							// 只有视频流大于1时才有可能不能播放，纯音频直接返回ＯＫ
							Utility.runInUIThread(new Runnable() {
								@Override
								public void run() {
									// Runs on the UI thread, which cancels this timer; the
									// first-frame event 317 is posted only if onPrepared has not
									// already posted it.
									stopTimer();
									if (_bIsFirstFrame) {
										Message msg = new Message();
										msg.arg1 = 317;
										msg.arg2 = 0;
										ObserverManager.getInstance().notify("notify_playevent", null, msg);
										_bIsFirstFrame = false;
									}
									if (_playerEventListener != null) {
										if(_self != null)
										_playerEventListener.onPlayerPlay(_self,
												_vidoeFile);
									}
									if (_seekonstart && _startpos > 0
											&& _duration > 0) {
										_seekonstart = false;
										Seek(_startpos);
									}
								}
							});
							// Setting the count to 101 moves it past the tick limit under the
							// default setting, so later ticks do no work before the cancel takes
							// effect.
							if(!waiting) {
								_timeCount = 101;
							}
						}
					}
					_timeCount++;
				}
			};
		}
		if (_mTimer != null && _mTimerTask != null) {
			try {
				// A Timer that was cancelled cannot take new tasks, which is why stopTimer drops
				// both objects and this method rebuilds them.
				_mTimer.schedule(_mTimerTask, 500, 500);
			} catch (Exception ex) {

			}
		}
	}

	/**
	 * Cancels and nulls both the timer and its task so that a later starTimer builds fresh ones;
	 * safe to call when nothing is running.
	 */
	private void stopTimer() {
		Utility.LogD("Trace", "SystemPlayer stopTimer");
		if (Utility.DEBUG) ObserverManager.getInstance().notify("notify_playerlog", null, "SystemPlayer stopTimer");
		_timeCount = 0;
		if (_mTimer != null) {
			_mTimer.purge();
			_mTimer.cancel();
		}
		_mTimer = null;
		if (_mTimerTask != null)
			_mTimerTask.cancel();
		_mTimerTask = null;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		Utility.LogD("Trace", "SystemPlayer onPrepared");
		if (Utility.DEBUG) ObserverManager.getInstance().notify("notify_playerlog", null, "SystemPlayer onPrepared");
		// Clearing _bOpenError here means any later error reports reason 0 instead of 1.
		if (mp == _mediaplayer) {
			_bIsPreparing = false;
			if (_mediaplayer != null) {
				int width, height;
				_bOpenError = false;
				try {			
					width = _mediaplayer.getVideoWidth();
					height = _mediaplayer.getVideoHeight();
					if (!_isLiveStream) _duration = _mediaplayer.getDuration();
				} catch(Exception e) {
						width = _mediaplayer.getVideoWidth();
						height = _mediaplayer.getVideoHeight();
						_duration = _mediaplayer.getDuration();
				}
                int i_hasVideo = (width > 0 || height > 0) ? 1 : 0;

					// With video expected and either no size or no duration on a non-live source,
					// reporting is left to the poll timer; otherwise the first-frame event is sent
					// here, once per player.
					if (_hasVideoStream >= 1
							&& (i_hasVideo < 1 || (!_isLiveStream && _duration <= 0))) {
					    starTimer();
					} else if (_bIsFirstFrame) {
	                        Message msg = new Message();
	                        msg.arg1 = 317;
	                        msg.arg2 = 0;
	                        ObserverManager.getInstance().notify("notify_playevent", null, msg);
	                        _bIsFirstFrame = false;
			    	}
				    // PlayOnReady runs in both cases, so a pending Play starts playback even while
				    // the timer is still waiting for the stream information.
				    PlayOnReady();
			}
		}
	}

	/**
	 * Marks the player ready, runs any Play call that was deferred, and opens the subtitle file
	 * once; the start position is passed so the subtitle stream opens at the same offset.
	 */
	private void PlayOnReady() {
		Utility.LogD("Trace", "SystemPlayer PlayOnReady");
		if (Utility.DEBUG) ObserverManager.getInstance().notify("notify_playerlog", null, "SystemPlayer PlayOnReady");
		_readytoplay = true;
		if (_requesttoplay)
			Play();
		
		// The handle check means a second prepare, such as after a live reconnect, does not open
		// the subtitle again.
		if(media_handle == 0 && mMyLib!=null && _subfilename != null && _subfilename.length() > 0)
			media_handle = mMyLib.MediaOpenSubtitle(_subfilename, _tempPath,_startpos, mMyLib.SDKVersion);
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		Utility.LogD("Trace", "SystemPlayer onCompletion");
		if (Utility.DEBUG) ObserverManager.getInstance().notify("notify_playerlog", null, "SystemPlayer onCompletion");
		// Posts event 304 with the duration in milliseconds in arg2; if the duration cannot be
		// read, arg2 is 0.
		if (mp == _mediaplayer) {
			float duration = 0;
			try {
				duration = (float) mp.getDuration();
			} catch (Exception e) {

			}
			Message msg = new Message();
			msg.arg1 = 304;
		    msg.arg2 = (int)duration;
	        ObserverManager.getInstance().notify("notify_playevent", null, msg);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		
		Utility.LogD("Trace", "SystemPlayer onError");

		Utility.LogD("SystemPlayer", "onError called, error happend what: "
				+ what + " extra:" + extra);
		if (Utility.DEBUG) ObserverManager.getInstance().notify("notify_playerlog", null, "SystemPlayer onError  what: " + what + " extra:" + extra);
		if (mp == _mediaplayer) {
			_bIsPreparing = false;
			int errorReason = 0;
			// Reason is 0 after a successful prepare and 1 before it; an extra code equal to
			// LIVESOURCEEOSERROR overrides both.
			if(_bOpenError) errorReason = 1;
			if(extra == LIVESOURCEEOSERROR)
                errorReason = LIVESOURCEEOSERROR ; 
			systemPlayError(errorReason);
		}
		// Returning true tells MediaPlayer the error was handled, so it does not also call
		// onCompletion.
		return true;
	}

	/**
	 * Prepares synchronously on the calling thread, so it blocks until the source opens or fails;
	 * it passes only when height and duration are both positive, and the player is always
	 * released.
	 */
	public static boolean CanPlay(String videoFile) {
		MediaPlayer mp = new MediaPlayer();
		boolean ret = false;
		try {
			mp.setDataSource(videoFile);
			mp.prepare();
			if (mp.getVideoHeight() > 0 && mp.getDuration() > 0) {
				ret = true;
			}

		} catch (Exception e) {

		}
		mp.release();
		return ret;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
	    if(mp == _mediaplayer) {
	        if( _media_buffering == true){
	            
	        }
	    }
		
	}

	@Override
	public boolean onInfo(MediaPlayer arg0, int arg1, int arg2) {
		Utility.LogD("Trace", "SystemPlayer onInfo");
		if (Utility.DEBUG) ObserverManager.getInstance().notify("notify_playerlog", null, "SystemPlayer onInfo what(" + arg1 + "), extra(" + arg2 + ")");
		// Buffering start and end drive the percent polling; code 704 on some model codes carries
		// a buffer percent in the extra value.
		if (arg0 == _mediaplayer) {
			Log.v("Systemplayer", "######## onInfo called, what(" + arg1 + "), extra(" + arg2 + ")");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && arg1 == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
				// Setting the flag here lets hasBufferingEvent report true on models that were not
				// flagged in the constructor.
				_is_buffering_event = true;
				_media_buffering = true;
				handleStartBuffering();				
			}
			else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && arg1 == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
				_media_buffering = false; 
				handleEndBuffering();
			} 
			else if(arg1 == 704 && (_appCode == appProductCode.appXiaoMiTV2 || _appCode == appProductCode.appMiBOX_mini
                    || _appCode == appProductCode.appXiaoMiBoxSeries || _appCode == appProductCode.appXiaoMiTV)) {
				_bufferPercent = arg2;
			}
		}
		return true;
	}
	
	/**
	 * Created when the object is built, so it posts to the constructing thread's looper; Close and
	 * systemPlayError clear everything queued on it.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * Runs every 100 ms during buffering and posts event 308 only when the percent rises. If the
	 * last value sent was 20 and a poll reads 35, one message with 35 goes out, and a repeated 35
	 * sends nothing.
	 */
	private final Runnable mRunnableUpdatePercent = new Runnable() {
		@Override
		public void run() {							
			// Two model codes read the percent by reflection and ignore non-positive readings;
			// other codes rely on the value stored by onInfo.
			switch(_appCode) {
			case appXiaoMiBoxSeries:
			case appXiaoMiTV:
				int percent = getBufferedPercent();
				if(percent > 0)
					_bufferPercent = percent;													
				break;
			case appMoliSeries:
				// 无法获取缓冲进度，只通知一次且不再轮询
				Message msg = new Message();
				msg.arg1 = 308;
				msg.arg2 = -1;
				ObserverManager.getInstance().notify("notify_playevent", null, msg);
				return;
			default:
				break;
			}
		    	if(_lastBufferPercent < _bufferPercent) {
		    	    _lastBufferPercent = _bufferPercent;
		            Message msg = new Message();
		            msg.arg1 = 308;
		            msg.arg2 = _lastBufferPercent;
		            Utility.LogD("SystemPlayer", "buffer percent: " + _bufferPercent);
		            ObserverManager.getInstance().notify("notify_playevent", null, msg);
		    	}
		 mHandler.postDelayed(mRunnableUpdatePercent, 100);  			
		}
	};
	private void handleStartBuffering() {
		Utility.LogD("Systemplayer", "handleStartBuffering()");
		if (Utility.DEBUG) ObserverManager.getInstance().notify("notify_playerlog", null, "SystemPlayer handleStartBuffering");
		// Resetting both values before polling makes the first positive reading count as a rise;
		// arg2 of -1 goes out first.
		_lastBufferPercent = 0;
		_bufferPercent = 0;
		Message msg = new Message();
		msg.arg1 = 308;
		msg.arg2 = -1;
		ObserverManager.getInstance().notify("notify_playevent", null, msg);
		mHandler.removeCallbacks(mRunnableUpdatePercent);
		mHandler.post(mRunnableUpdatePercent);			
	}

	private void handleEndBuffering() {
		Utility.LogD("Systemplayer", "handleEndBuffering()");
		if (Utility.DEBUG) ObserverManager.getInstance().notify("notify_playerlog", null, "SystemPlayer handleEndBuffering");
		// Sends 100 as the final percent whatever the last value read, then stops the polling.
		Message msg = new Message();
		msg.arg1 = 308;
		msg.arg2 = 100;
		Utility.LogD("SystemPlayer", "handleEndBuffering buffer percent: " +  _bufferPercent);
		ObserverManager.getInstance().notify("notify_playevent", null, msg);
		mHandler.removeCallbacks(mRunnableUpdatePercent);			
	}

	/**
	 * Matches the lowercased device model by prefix; a model matching neither prefix falls to the
	 * last enum code. On the "mitv" prefix, a name of exactly four characters and a longer name
	 * map to different codes.
	 */
	public appProductCode guessAppProductCode() {
		appProductCode val = appProductCode.appMoliSeries;
		String plat = Build.MODEL.toLowerCase();
		if (plat.startsWith("mibox")) {
			if (plat.startsWith("mibox_mini"))
				val = appProductCode.appMiBOX_mini;
			else
				val = appProductCode.appXiaoMiBoxSeries;
		}
		else if (plat.startsWith("mitv")) {			
			if (plat.length() > 4)
				val = appProductCode.appXiaoMiTV2;
			else
				val = appProductCode.appXiaoMiTV;
		}
		return val;
	}

	/**
	 * Reads a model-specific constant from the player class by reflection and passes it to
	 * getIntParameter; if the field or the method is missing the result is null and 0 is returned,
	 * which the poller ignores.
	 */
	private int getBufferedPercent() {
		int i = 0;
		if (_mediaplayer != null) {
			String fieldName = null;
			switch (_appCode) {
			case appXiaoMiBoxSeries:
				fieldName = "KEY_PARAMETER_AML_PLAYER_GET_BUFFERINGED_PERCENT";
				break;
			case appXiaoMiTV:
				fieldName = "KEY_PARAMETER_PLAYER_GET_BUFFERINGED_PERCENT";
				break;
			case appXiaoMiTV2:
			case appMiBOX_mini:
			case appMoliSeries:
				return i;
			}
			Object value = getMediaPlayerFieldValue(fieldName);
			Object[] paramObjs = new Object[] { value };
			Object result = invokeMediaPlayerMethod("getIntParameter",paramObjs, null);
			if (result != null)
				i = (Integer) result;
		}
		return i;
	}

	/**
	 * Only one model code goes past the switch; it sets the threshold through a reflected
	 * setParameter(int, int), with the key taken from a constant on the player class.
	 */
	private void mediaPlayerSetBufferThreshhold(final int percent) {
		if (_mediaplayer != null) {
			String fieldName = null;
			switch (_appCode) {
			case appXiaoMiBoxSeries:
			case appXiaoMiTV2:
			case appMiBOX_mini:
			case appMoliSeries:
				return;
			case appXiaoMiTV:
				fieldName = "KEY_PARAMETER_PLAYER_GETSET_VIDEOBUFFERING_THRESHOLD_MIDDLE";
				break;
			}

			Object value = getMediaPlayerFieldValue(fieldName);
			Object[] paramObjs = new Object[] { value, percent };
		    Class [] paramTypes = new Class[2];
		    paramTypes[0] = int.class;
		    paramTypes[1] = int.class;

			invokeMediaPlayerMethod("setParameter", paramObjs, paramTypes);
		}

	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		if (mp == _mediaplayer) {
			// The flag is consumed by the next GetPos, which resets the subtitle clock; event 310
			// is posted as well.
			_seekcomplete = true;
			Message msg = new Message();
			msg.arg1 = 310;
			msg.arg2 = 0;
			ObserverManager.getInstance().notify("notify_playevent", null, msg);
		}
	}

	@Override
	public int GetPlayerState() {
        return _mediaPlayerState;
    }

    @Override
    public void newReconnectLiveSource() {
        Utility.LogD("Trace", "SystemPlayer newReconnectLiveSource");
        if (Utility.DEBUG) ObserverManager.getInstance().notify("notify_playerlog", null, "SystemPlayer newReconnectLiveSource");
        if(_isLiveStream) {
            String s = _videofile;
            try {       
                if(s != null) {
                    _mediaplayer.reset();
                    if (_mediaPlayerState == 2) {
                        _mediaPlayerState = 1;
                        _requesttoplay = true;
                    }
                    // The device test mirrors loadUri's second branch, but the fixed headers are
                    // always used here and no cookies or caller headers are added.
                    if ((Build.MODEL.startsWith("MiTV") || Build.MODEL.equals("mibox_icntv")) && Build.VERSION.SDK_INT >= 14) {
                    	Uri uri = Uri.parse(_videofile);
						Map<String, String> header = new HashMap<String, String>();
						header.put("User-Agent", "AppleCoreMedia/1.0.0.9A405 (iPad; U; CPU OS 5_0_1 like Mac OS X; zh_cn)");
						header.put("X-Playback-Session-Id", "E4499E08-FCC-680C-2C9A-EA882A44B43E");
						Context context = Utility.getContext();
						_mediaplayer.setDataSource(context, uri, header);
					}
					else {
						_mediaplayer.setDataSource(_videofile);
					}
                    _mediaplayer.prepareAsync(); 
                }
            } catch (Exception ex) {
                systemPlayError(0);
            }
        }
    }
	
	/**
	 * Removes pending handler work, releases the player, and calls the listener's onPlayerError
	 * only if a player existed, so a second call after release does not report again. The timer
	 * and surface are torn down either way.
	 */
	private void systemPlayError(int errorReason) {
		Utility.LogD("Trace", "SystemPlayer systemPlayError " + String.valueOf(errorReason));
		if (Utility.DEBUG) ObserverManager.getInstance().notify("notify_playerlog", null, "SystemPlayer systemPlayError reason=" + String.valueOf(errorReason));
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        if (_mediaplayer != null) {
            try {
                _mediaplayer.setDisplay(null);
            } catch (Exception ex) {
            }
            releaseSystemPlayer();
            if (_playerEventListener != null)
                _playerEventListener.onPlayerError(errorReason);
        }
        stopTimer();
        if (_videosurface != null) {
            _videosurface.destory();
            _videosurface = null;
        }
	}
	
	@Override
	public boolean isMusic() {     
     return false;
	}
	@Override
	public String getMInfo() {		
		return null;
	}
	@Override
	public String getMFormat() {
		return null;
	}
	@Override
	public String getMState() {
		return null;
	}
	
	@Override
	public void setBufferingThreshhold(final int percent) {
        mediaPlayerSetBufferThreshhold(percent);
        Utility.LogD("SystemPlayer", "TV buffer threshhold:" + percent);
	}
	/**
	 * With explicit parameter types the method is looked up directly; otherwise the types come
	 * from getParamTypes. Any reflection failure is logged and null is returned.
	 */
	private Object invokeMediaPlayerMethod(String MethodName,Object[] params,Class[] paramsType){
	    Object retObject = null;
	    try {
            Class cls = _mediaplayer.getClass();
            Method meth;
            if(paramsType != null) {
            	meth = cls.getMethod(MethodName, paramsType);
            }else {
    	    	Class[] paramTypes = getParamTypes(cls, MethodName);
    	        meth = cls.getMethod(MethodName, paramTypes); 
            }
            meth.setAccessible(true);
        
            retObject = meth.invoke(_mediaplayer,params); 
        } catch (Exception e) {
            Utility.LogD("SystemPlayer", e.toString());
        }
        return retObject;
	}
	/**
	 * Reads a public field, usually a constant key, from the player's runtime class; if the field
	 * is missing or cannot be read, it logs and returns null.
	 */
	private Object getMediaPlayerFieldValue(String fieldName){
	    Object value = null;
	    Class cls = _mediaplayer.getClass();
	    try {
	           Field f = cls.getField(fieldName);
	          f.setAccessible(true);
	          value = f.get(_mediaplayer);
        } catch (NoSuchFieldException e) {
           Utility.LogD("SystemPlayer", e.toString());
        } catch (Exception e) {
           Utility.LogD("SystemPlayer", e.toString());
        } 
	    return value;
	   
	}
	/**
	 * Scans only methods declared on the runtime class, not inherited ones; when several share the
	 * name, the last one in the array wins, and null is returned if none match.
	 */
	private Class[] getParamTypes(Class cls, String mName) {
	    	Class[] cs = null;
	    	Method[] mtd = cls.getDeclaredMethods();
	    	for (int i = 0; i < mtd.length; i++) {
	    		if(mtd[i].getName().equals(mName)) {
	    			cs = mtd[i].getParameterTypes();
	    		}
	    	}
	      	return cs;
	
	}
	
	/**
	 * Logs one line per declared method of the runtime player class, in the form "modifiers
	 * returnType name(paramType, paramType)".
	 */
	public void get_MediaPlayer_Methods(){
	    Class temp = _mediaplayer.getClass();
	    temp.getName();
        Method[] methods = temp.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
         String meth = "";
         /* 取得方法的修饰符 */
     int mod = methods[i].getModifiers();
      meth = meth + Modifier.toString(mod) + " ";
         /* 取得方法的返回变量型别 */
     meth = meth + methods[i].getReturnType().getName();
     meth = meth + " " + methods[i].getName() + "(";
      Class parameterTypes[] = methods[i].getParameterTypes();
         for (int j = 0; j < parameterTypes.length; j++) {
            meth = meth + parameterTypes[j].getName();
             if (parameterTypes.length > j + 1)
        meth = meth + ", ";
           }
       meth = meth + ")";
           Utility.LogD("SystemPlayer", meth);
      }
	}
}
