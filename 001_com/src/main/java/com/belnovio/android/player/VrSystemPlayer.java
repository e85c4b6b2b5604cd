/*
 * Plays a video with Android's MediaPlayer into the texture of a VrSurfaceView, and passes player
 * events on to native code and to a player event listener. startVrPlay records the start position
 * and builds a surface view. On the UI thread it then creates a MediaPlayer and loads the URL with
 * cookies and headers; onPrepared seeks, starts playback and notifies native code. Play, Pause and
 * Close move the state between IDLE, PREPARING, STARTED and PAUSED, and while playing a
 * ProgressTask loop reports progress every 300 ms. The MediaPlayer and its surface view are
 * released later on a background task.
 */
package com.belnovio.android.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.view.Surface;
import android.webkit.CookieManager;

import com.belnovio.android.util.Utility;

import java.util.HashMap;
import java.util.Map;

public class VrSystemPlayer extends BasePlayer implements MediaPlayer.OnSeekCompleteListener,
		MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnInfoListener, MediaPlayer.OnBufferingUpdateListener {
	/**
	 * The current player; callbacks coming from any other MediaPlayer fail the identity check
	 * against this field and are ignored.
	 */
	MediaPlayer _mediaplayer = null;
	/**
	 * Start position in milliseconds, converted by startVrPlay from seconds.
	 */
	int _startpos = 0;
	/**
	 * Set in onPrepared in milliseconds; it stays 0 for live streams.
	 */
	int _duration = 0;
	VrSurfaceView _surfaceView = null;
	private int _mediaPlayerState = 0;
	/**
	 * Set by PlayOnReady after preparation; until then Play only records the request.
	 */
	private boolean _readytoplay = false;
    boolean _seekonstart = true;
    /**
     * When true as Play starts playback, Play pauses at once and reports the pause to the
     * listener.
     */
    private boolean _paused = false;
    private boolean _media_paused = false;
    private boolean _requesttoplay = false;
    /**
     * True from prepareAsync until onPrepared or onError. Pause leaves the MediaPlayer alone while
     * it holds, and a release started during it stops the surface stream first.
     */
    private boolean _bIsPreparing = true;  
    Map _httpHeader = null;
    /**
     * Native player handle; while it is 0, onMediaEvent forwards nothing.
     */
    private int _mJNIPlayer = 0; 
    private String _videofile;
    /**
     * The latest progress loop; an older ProgressTask stops once it sees it has been replaced.
     */
    private ProgressTask _progressTask = null;
	final static int MEDIA_PLAYER_IDLE = 0;
	final static int MEDIA_PLAYER_PREPARING = 1;
	final static int MEDIA_PLAYER_STARTED = 2;
	final static int MEDIA_PLAYER_PAUSED = 3;

	public VrSystemPlayer(Context context, BasePlaySource source, OnPlayerEventListener listener) {
		super(context, source, listener);
		_paused = false;
		// The URL and the header map are read from the source once, here.
		_videofile = source == null ? null : source.url;
		_httpHeader = source != null ? source.getHttpHeader() : null;
	}

	public VrSystemPlayer(Context context, BasePlaySource source, OnPlayerEventListener listener, PlayerViewHolder viewHolder) {
		super(context, source, listener);
		_paused = false;
		_videofile = source == null ? null : source.url;
		_httpHeader = source != null ? source.getHttpHeader() : null;
	}
	
	/**
	 * Needs _mediaplayer and _surfaceView to be set. Given headers override a Cookie entry with
	 * the same key. Any header requires API 14; below that the method returns without preparing.
	 * Exceptions are logged and reported through onError.
	 */
	final void loadUri(Map httpHeaders) {
		if (_mediaplayer != null) {
			try {
				// Without a surface the data source is still set and prepared.
				if(_surfaceView.surface != null) {
					_mediaplayer.setSurface(_surfaceView.surface);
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
				
				// If cookies cannot be read, including when the native WebView library fails to
				// link, the request is sent without them.
				String cookies = null;
				try {
					cookies = CookieManager.getInstance().getCookie(
							_videofile);
				} catch (UnsatisfiedLinkError e) {
					cookies = null;
				} catch (Exception e) {
					cookies = null;
				}
				Uri uri = Uri.parse(_videofile);
				Map<String, String> headers = new HashMap();
				if (cookies != null && cookies.length() > 0 && Build.VERSION.SDK_INT >= 14)
					headers.put("Cookie", cookies);
				if(httpHeaders != null && httpHeaders.size() > 0)
					headers.putAll(httpHeaders);
				// With no headers, the plain path overload is used, which needs neither a Context
				// nor the API check.
				if (headers.size() > 0) {					
					if (Build.VERSION.SDK_INT >= 14) {
						_mediaplayer.setDataSource(Utility.getContext(), uri, headers);
					}
					else
						return;
				}else {
					_mediaplayer.setDataSource(_videofile);
				}
				// Marked as preparing before prepareAsync, so a release during preparation stops
				// the surface stream first.
				_bIsPreparing = true;
				_mediaplayer.prepareAsync();
			} catch (Exception e) {
				Utility.LogD("VrSystemPlayer", e.getMessage());
				// Reported as a MediaPlayer error on the current player, so native code receives
				// onError.
				onError(_mediaplayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			}
		}
	}
	
	/**
	 * Events reach native code only after setJNIPlayer has given a non-zero handle; when
	 * Utility.DEBUG is set they are also logged.
	 */
	private void onMediaEvent(String event, int what, int extra) {
	    if(_mJNIPlayer != 0) {
	        if(Utility.DEBUG) {
			    sendEvent("notify_playerlog", null, "SystemPlayer Event" + event + "what(" + what + "), extra(" + extra + ")");
		    }
		    MediaPlayerEvent(_mJNIPlayer, event, what, extra);
		}
	}

	private void PlayOnReady(){
		Utility.LogD("Trace", "VrSystemPlayer PlayOnReady");
		if(Utility.DEBUG) {
			sendEvent("notify_playerlog", null, "VrSystemPlayer PlayOnReady");
		}
		_readytoplay = true;
		// The request is forced on, so preparation always leads to Play whether or not Play was
		// called earlier.
		_requesttoplay = true;
		if(_requesttoplay)
			Play();		
	}
	
	@Override
	public void Close() {
		super.Close();
		Utility.LogD("Trace", "VrSystemPlayer Close");
		if(Utility.DEBUG) {
			sendEvent("notify_playerlog", null, "VrSystemPlayer Close");
		}
		// Each Close sends a notify_playevent with arg1 301 before any teardown, even for a player
		// that never started.
		Message msg = new Message();
		msg.arg1 = 301;
		sendEvent("notify_playevent", null, msg);
		// States entered through Play or Pause, or an existing MediaPlayer, lead to teardown. A
		// player that never had Play called keeps its state IDLE.
		if(_mediaPlayerState != MEDIA_PLAYER_IDLE || _mediaplayer != null) {
			if(_mediaplayer != null) {
				releaseSystemPlayer();
			}
			_mediaPlayerState = MEDIA_PLAYER_IDLE;
			releaseSurfaceView();
		}
	}

	@Override
	public int GetPlayerState() {
		return 0;
	}
	
	@Override
	public int GetPlayerType() {
		return 0;
	}

	@Override
	public int GetDuration() {
		return _duration;
	}
	
	@Override
	public int GetPos() {
		// Returns 0 when there is no MediaPlayer or its position cannot be read in its current
		// state.
		int curr_pos = 0;
		try{
			curr_pos = _mediaplayer.getCurrentPosition();
		}catch(Exception e) {
		}
		return curr_pos;
	}

    @Override
	public void Pause() {
		super.Pause();
		Utility.LogD("Trace", "VrSystemPlayer Pause");
		if(Utility.DEBUG) {
			sendEvent("notify_playerlog", null, "VrSystemPlayer Pause");
		}
		// Only a STARTED player is paused; in any other state only super.Pause runs.
		if(_mediaPlayerState == MEDIA_PLAYER_STARTED) {
			// While the player is still preparing, only the flags and the state change.
			if (_mediaplayer != null && !_bIsPreparing) {
				try {
					_mediaplayer.pause();
				} catch (Exception e) {
					// An IllegalStateException returns early and leaves the state at STARTED; any
					// other exception still marks it PAUSED.
					if(e instanceof IllegalStateException) {
						return;
					}
				}
			}
			_media_paused = true;
			_mediaPlayerState = MEDIA_PLAYER_PAUSED;
		}
	}   

	@Override
	public void Play() {
        Utility.LogD("Trace", "VrSystemPlayer Play");
        if (Utility.DEBUG) {
            sendEvent("notify_playerlog", null, "VrSystemPlayer Play");
        }
        // Before preparation finishes, Play only records the request and marks PREPARING;
        // PlayOnReady calls Play again later.
        if (_readytoplay) {
            if (_mediaPlayerState != MEDIA_PLAYER_STARTED) {
                if (_mediaplayer != null) {
                    // The base Play runs only once the video size is known; otherwise
                    // onVideoSizeChanged reports playback when the size arrives.
                    if(_videoWidth > 0 && _videoHeight > 0){
                        super.Play();
                    }
                    _mediaplayer.start();
                    // Each start makes a new ProgressTask that replaces _progressTask, so any
                    // earlier loop ends on its next run; the first report comes 300 ms later.
                    _progressTask = new ProgressTask(this);
                    Utility.postInUIThread(_progressTask, 300);
                }

                // The state becomes STARTED even when there is no MediaPlayer.
                _mediaPlayerState = MEDIA_PLAYER_STARTED;
                // A pending pause is applied right after starting: Pause stops the player, the
                // listener is told, and the request is cleared.
                if (_paused) {
                    Pause();
                    if(_playerEventListener != null)
                        _playerEventListener.onPlayerPause();
                    _paused = false;
                    _media_paused = true;
                } else {
                    if(_media_paused) {
                        _media_paused = false;
                    }
                }
            }
        } else {
            _requesttoplay = true;
            _mediaPlayerState = MEDIA_PLAYER_PREPARING;
        }
	}

	@Override
	public void Seek(int pos) {
		if (_mediaplayer != null) {
			try{
				_mediaplayer.seekTo(pos);
			}catch(Exception e) {}
		}
	}
	
	/**
	 * Static, so it is shared by all players: set when any release is handed off and cleared when
	 * a ReleasePlayerTask finishes.
	 */
	static boolean _bIsStopping = false;
	public void releaseSystemPlayer() {
		Utility.LogD("Trace", "VrSystemPlayer releaseSystemPlayer");
		if(Utility.DEBUG) {
	    	sendEvent("notify_playerlog", null, "VrSystemPlayer releaseSystemPlayer");
	    }

		if (_mediaplayer != null) {
			// The preparing flag and the player are captured first, because the release runs later
			// on another thread.
			boolean preparing = _bIsPreparing;
			final MediaPlayer mediaplayer = _mediaplayer;

			_bIsStopping = true;
			// The task's constructor reads _surfaceView, so it has to be built before that field
			// is cleared.
			Utility.runInBackgroundAsync(new ReleasePlayerTask(this, preparing, mediaplayer));
			// The surface view goes with the player to ReleasePlayerTask.
			_surfaceView = null;
		}
		// Cleared at once, so callbacks from the old player no longer match the current one and
		// are ignored.
		_mediaplayer = null;
	}
	
	public void SeekOff(int off) {
		if (_mediaplayer != null) {
			int curr_pos;
			try {
				curr_pos = _mediaplayer.getCurrentPosition();
			} catch (Exception e1) {
				curr_pos = 0;
			}

			// only seek when the target stays 5 away from the start or the end
			if (off < 0 && curr_pos >= 5 || off > 0
					&& curr_pos <= _duration - 5) {
				try {
					// The target is in milliseconds; for example, at position 10000 an offset of
					// -3000 seeks to 7000. An offset of zero never seeks.
					_mediaplayer.seekTo(curr_pos + off);	
				} catch (Exception e) {					
				}
			}
		}
	}
	
	@Override
	public boolean isMusic(){
		return false;
	}

	public void setVolume(double vol) {

	}
	
	public double getVolume() {
		return 0.0;
	}

	@Override
	public String getMInfo() {
		return null;
	}

	@Override
	public String getMState() {
		return null;
	}
	
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {		
	}
	@Override
	public void onCompletion(MediaPlayer mp) {
		Utility.LogD("Trace", "VrSystemPlayer onCompletion");
		if(Utility.DEBUG) {
			sendEvent("notify_playerlog", null, "VrSystemPlayer onCompletion");
		}
		// Only the current player's completion is reported, with arg2 carrying its duration in ms
		// or 0 when the duration cannot be read.
		if(mp == _mediaplayer) {
			float dur = 0;
			try{
				dur = mp.getDuration();
			}catch(Exception e) {}
			Message msg = new Message();
			msg.arg1 = 304;
			msg.arg2 = (int)dur;
			sendEvent("notify_playevent", null, msg);
			onMediaEvent("onCompletion", 0, 0);
		}
	}
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Utility.LogD("Trace", "VrSystemPlayer onError");
		Utility.LogD("VrSystemPlayer", "onError called, error happend what: "
				+ what + " extra:" + extra);
		if(Utility.DEBUG) {
			sendEvent("notify_playerlog", null, "VrSystemPlayer onError " + " what: "
				+ what + " extra:" + extra);
		}
		if(mp == _mediaplayer) {
			// Preparation is over either way; the surface view is released, but the MediaPlayer is
			// kept until Close or a new startVrPlay.
			_bIsPreparing = false;
			releaseSurfaceView();
			onMediaEvent("onError", what, extra);
		}
		return true;
	}
	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		// Only buffering start, buffering end and info code 704 are forwarded; returning false
		// leaves every info event unhandled.
		if(what == MediaPlayer.MEDIA_INFO_BUFFERING_START
		|| what == MediaPlayer.MEDIA_INFO_BUFFERING_END
		|| what == 704) {
			onMediaEvent("onInfo", what, extra);
		}
		return false;
	}
	
	@Override
	public void onPrepared(MediaPlayer mp) {
		Utility.LogD("Trace", "VrSystemPlayer onPrepared");
		if(Utility.DEBUG) {
			sendEvent("notify_playerlog", null, "VrSystemPlayer onPrepared");
		}
		if(mp == _mediaplayer) {
		    if(_mediaplayer == null)
		        return;
			_bIsPreparing = false;
			try{
			    int videoWidth = _mediaplayer.getVideoWidth();
			    int videoHeight = _mediaplayer.getVideoHeight();
			    // Live streams keep their existing _duration.
			    if (!_isLiveStream) {
    			    _duration = _mediaplayer.getDuration();
			    }
			}catch(Exception e) {
				int videoWidth = _mediaplayer.getVideoWidth();
                int videoHeight = _mediaplayer.getVideoHeight();
                _duration = _mediaplayer.getDuration();
			}
			// Playback starts at the position startVrPlay was given, before native code is told
			// of onPrepared.
			if (_startpos > 0)
				Seek(_startpos);
			PlayOnReady();
			onMediaEvent("onPrepared", 0, 0);
		}
	}
	
	@Override
	public void onSeekComplete(MediaPlayer mp) {
		onMediaEvent("onSeekComplete", 0, 0);
	}
	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		Utility.LogD("Trace", "VrSystemPlayer onVideoSizeChanged");
		if(Utility.DEBUG) {
			sendEvent("notify_playerlog", null, "VrSystemPlayer onVideoSizeChanged");
		}
		if(mp == _mediaplayer) {
			_videoWidth = width;
			_videoHeight = height;
			// The aspect and play notifications need both dimensions non-zero; a 0x0 report is
			// still forwarded to native code.
			if(_videoWidth > 0 && _videoHeight > 0 && _playerEventListener != null){
			    if (_playerEventListener != null) {
		            _playerEventListener.onSetVideoAspect(this);
			    }
                // onPlayerPlay goes out here only when Play has already reached STARTED, which
                // covers a start made before the size was known.
                if (_playerEventListener != null
                        && _self != null
                        && _playSource != null
                        && _mediaPlayerState == MEDIA_PLAYER_STARTED)
                    _playerEventListener.onPlayerPlay(_self,
                            _playSource.url);
			}
			onMediaEvent("onVideoSizeChanged", width, height);
		}
	}
    /**
     * Runs releaseSystemPlayer of the enclosing player on the UI thread.
     */
    private class CloseVrTask implements Runnable {
        private VrSystemPlayer vsp;
        public CloseVrTask(VrSystemPlayer vrp) {
            vsp = vrp;
        }

        @Override
        public void run() {
            releaseSystemPlayer();
        }
    };

    /**
     * Runs on the UI thread: releases any player still present, creates a new one, wraps the
     * surface view's SurfaceTexture in a Surface, then loads the URI with the stored headers.
     */
    private class StartVrTask implements Runnable {
        private VrSystemPlayer vsp;
        public StartVrTask(VrSystemPlayer vrp) {
            vsp = vrp;
        }

        @Override
        public void run() {
            try{
                if(_mediaplayer != null) {
                    vsp.releaseSystemPlayer();
                }
                {
                    VrSystemPlayer.this._mediaplayer = Utility.CreateMediaPlayer();
                }
                if (_mediaplayer != null) {
                    // The Surface is made only when a player exists and the texture is ready;
                    // loadUri then attaches it.
                    if (_surfaceView != null && _surfaceView.mSurfaceTexture != null)
                        _surfaceView.surface = new Surface(_surfaceView.mSurfaceTexture);
                }
                loadUri(_httpHeader);
            }catch (Exception e) {
                if(Utility.DEBUG) {
                    sendEvent("notify_playerlog", null, "VrSystemPlayer startVrPlay " + e.getMessage() + "\r\n" + Utility.getCallStackInfo(e));
                }
                Utility.LogUnhandledException(e);
            }catch (Error e) {
                Utility.LogUnhandledException(e);
            }
        }

    }

	/**
	 * start_pos is in seconds; for example, 1.5 gives _startpos 1500, and the int cast drops any
	 * part below 1 ms.
	 */
	public void startVrPlay(double start_pos) {
		if(_mediaplayer != null) {
			releaseSystemPlayer();
		}
		// The surface view is created and initialised on the calling thread before StartVrTask
		// runs and wraps its texture.
		_surfaceView = new VrSurfaceView();
		_surfaceView.init();
		_startpos = (int)(start_pos * 1000);
		Utility.runInUIThread(new StartVrTask(this));
	}
	
	/**
	 * These direct MediaPlayer calls leave _mediaPlayerState and the pause flags unchanged.
	 */
	public void stopVrPlay() {
		if(_mediaplayer != null)
			_mediaplayer.stop();
	}
	
	public void pauseVrPlay() {
		if(_mediaplayer != null)
			_mediaplayer.pause();
	}
	
	public void playVrPlay() {
		if(_mediaplayer != null)
			_mediaplayer.start();
	}
	
	public void closeVrPlay() {
	    // The surface view is released on the calling thread first, so the release task that
	    // follows finds no surface view to free.
	    releaseSurfaceView();
		Utility.runInUIThread(new CloseVrTask(this));
	}
	
	public void releaseSurfaceView() {
	    if(_surfaceView != null) {
	        _surfaceView.release();
	    }
	    _surfaceView = null;
	}

    /**
     * Works on the captured player. If it was still preparing, the surface stream is stopped
     * first. The player is detached and reset, then released. After that, _bIsStopping is cleared
     * and the surface view captured with the player is released.
     */
    private class ReleasePlayerTask implements Runnable {
        boolean preparing;
        MediaPlayer mediaplayer;
        VrSystemPlayer vsp;
        VrSurfaceView surfaceView;

        public ReleasePlayerTask(VrSystemPlayer vrp, boolean pr, MediaPlayer mp) {
            vsp = vrp;
            surfaceView = vrp._surfaceView;
            preparing = pr;
            mediaplayer = mp;
        }

        @Override
        public void run() {
            if (preparing) {
                if (Build.VERSION.SDK_INT >= 14 && surfaceView != null) {
                    surfaceView.StopStm();
                }
            }
            if (Build.VERSION.SDK_INT >= 8 && mediaplayer != null) {
                mediaplayer.setSurface(null);
                mediaplayer.reset();
            }
            if (mediaplayer != null)
                mediaplayer.release();
            mediaplayer = null;
            _bIsStopping = false;

            if (surfaceView != null) {
                surfaceView.release();
            }
            surfaceView = null;
        }
    }
	
	/**
	 * Returns 0 when there is no surface view, as after a release.
	 */
	public int getVrPlayTexId() {
		if(_surfaceView != null) {
			return _surfaceView.getTextureId();
		}
		return 0;
	}
	
	public void drawVrPlay() {
		if(_surfaceView != null) {
			_surfaceView.draw();
		}
	}

	/**
	 * A non-zero handle turns on forwarding in onMediaEvent.
	 */
	public void setJNIPlayer(int player) {
		_mJNIPlayer = player;
	}
	
	/**
	 * Both sizes come from the current player's last onVideoSizeChanged.
	 */
	public int getVrWidth() {
		return _videoWidth;
	}
	
	public int getVrHeight() {
		return _videoHeight;
	}
	
	public native void MediaPlayerEvent(int jniplayer, String event, int arg1, int arg2);

    /**
     * Reports progress every 300 ms and reposts itself while playing, with no MediaPlayer, or when
     * the state is not STARTED. It stops once a started player is not playing, or when the
     * listener or _self is missing, after Close, or once a later Play starts another loop.
     */
    private class ProgressTask implements Runnable {

        VrSystemPlayer player;

        private ProgressTask(com.belnovio.android.player.BasePlayer s) {
            player = null;
            player = (VrSystemPlayer) s;
        }
        @Override
        public void run() {
            if (player == null || player._progressTask != this)
                return;
            if (_playerEventListener != null && _self != null) {
                // For example, in the PAUSED state the loop keeps reporting, while in STARTED with
                // the player not playing it stops.
                if ((player._mediaplayer != null && player._mediaplayer
                            .isPlaying())
                        || player._mediaplayer == null
                        || _mediaPlayerState != MEDIA_PLAYER_STARTED) {
                    _playerEventListener.onSetProgress(player);
                    Utility.postInUIThread(this, 300);
                }
            }
        }
    };
	
}
