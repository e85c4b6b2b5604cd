/*
 * Base for the media players: it stores the source, the listener and the screen size, chooses
 * between SystemPlayer and NativePlayer in Create, and supplies default feature methods that
 * subclasses override. Play notifies the listener once, and only if setPlayer has already set
 * _self. Close stops any P2P player, calls onPlayerClose and clears the listener and _self. Frame
 * capture runs through the overridable Capture hooks, whose defaults return 0 or null, so
 * getCaptureBitmap yields null unless a subclass supplies them.
 */
package com.belnovio.android.player;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.Display;
import android.view.SurfaceHolder;
import android.widget.LinearLayout;

import com.belnovio.android.plugin.P2PPlayerPluginManager;
import com.belnovio.android.plugin.PluginFactory;
import com.belnovio.android.util.ObserverManager;
import com.belnovio.android.util.Utility;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public abstract class BasePlayer {
    private static final int PLAY_COUNT = 1;
    public static final int TYPE_SYSTEM_PLAYER = 1;
    public static final int TYPE_SOFTWARE_PLAYER = 2;
    protected OnPlayerEventListener _playerEventListener = null;
    protected BasePlayer _self = null;
    public  VoutSurfaceView _videosurface = null;
    public int _windowWidth = 0;
    public int _windowHeight = 0;
    public int _videoWidth = 0;
    public double _videoSAR = 1;
    public int _videoHeight = 0;
    private int _playCount = 1;
    protected String _vidoeFile = null;
    public boolean _isLiveStream = false;
    protected boolean _isClosed = false;
    protected String _real_videofile = null;
    
    public abstract int GetDuration();
    public abstract int GetPos();
    public abstract boolean isMusic();
    public abstract int GetPlayerType();
    public abstract int GetPlayerState();
    public abstract void Seek(int msec);

	public abstract String getMState();
	public abstract String getMInfo();

    public static String iconPath;
    
    /**
     * Sends onSetVideoAspect and onPlayerPlay on the first call only, then later calls do nothing.
     * A first call made while the listener or _self is null still bumps _playCount, so that notice
     * is never sent.
     */
    public void Play() {
    	if(_playCount == PLAY_COUNT) {
    		if(_playerEventListener!= null && _self != null) {
				_playerEventListener.onSetVideoAspect(_self);
				_playerEventListener.onPlayerPlay(_self, _vidoeFile);
			}
    		_playCount++;
    	}
	}

	public void Pause() {}
	
    public BasePlayer(Context context, String fileStr, OnPlayerEventListener playerEventListener) {
    	_vidoeFile = fileStr;
    	_playerEventListener = playerEventListener;
		// The larger display side is taken as width and the smaller as height, so the values are
		// landscape whatever the current orientation. The context must be an Activity or the cast
		// throws ClassCastException.
		Display dpy = ((Activity)context).getWindowManager().getDefaultDisplay();											//查找窗口属性  
		_windowWidth = Math.max(dpy.getWidth(), dpy.getHeight());		
		_windowHeight = Math.min(dpy.getWidth(), dpy.getHeight());
		
	}
    
    protected BasePlaySource _playSource = null;

    public BasePlayer(Context context, BasePlaySource source, OnPlayerEventListener playerEventListener) {
    	// A null source gives a null file path; the source object itself is kept for subclasses.
    	this(context, source == null ? null : source.url, playerEventListener);
    	_playSource = source;
    }

    protected void sendEvent(String name, Object sender, Object data) {
    	ObserverManager.getInstance().notify(name, sender, data);
    }
    
    /**
     * Returns SystemPlayer when sw is false and NativePlayer otherwise. Only the position reset
     * depends on isLivestream, and it forces live streams to start at 0.
     */
    public static BasePlayer Create(Context context, String videofile, String subtitlefile, int position, boolean paused, boolean sw, OnPlayerEventListener user_events,boolean inBackground, int isVideo, boolean isDownloading, String tempPath, boolean isLivestream, String openFlag) {
    	Utility.LogD("SystemPlayer", "Url:"+videofile);
    	BasePlayer player = null;
    	if(isLivestream) 
			position = 0;
    		if (sw == false)
    			player = new SystemPlayer(context, videofile, subtitlefile, position, paused, inBackground, isVideo, tempPath, isLivestream, openFlag, user_events);
    		else
    			player = new NativePlayer(context, videofile, subtitlefile, position, paused, isDownloading, tempPath, isLivestream, openFlag, user_events);
		return player;
	}
	
	public boolean hasBufferingEvent(){
    	return true;
    }

    public void setPlayer(BasePlayer player)
    {
    	_self = player;
    }

    
    public void SetPreloadingHandle(int preloadingfile) {
		
	}
    
    /**
     * After this the listener and _self are null, so Play sends no more notices. The P2P player is
     * stopped only when the plugin exists and a file path was set.
     */
    public void Close() {
    	_isClosed = true;
    	P2PPlayerPluginManager p2pplugin = PluginFactory.single().getP2PPlugin();
   		if(p2pplugin != null && _vidoeFile != null) {
   			p2pplugin.stopP2PPlayer();
   		}
    	if(_playerEventListener != null)
    		_playerEventListener.onPlayerClose();
		_playerEventListener = null;
		_self = null;
    }

    /**
     * Fits the surface to the display while keeping the video's shown aspect. For a 1920x1080
     * window and a 640x480 video with SAR 1, 1.78 exceeds 1.33, so the surface becomes 1440x1080.
     * A wider video fills the width, with height equal to width divided by its aspect. Nothing
     * changes while the video height is 0.
     */
    public void SetVideoAspect() {
		if (_videoHeight > 0) {
			double dpyaspect = (double) _windowWidth / _windowHeight;
			double vidaspect = 0;
			if (_videoHeight > 0) {
				vidaspect = _videoWidth * _videoSAR / _videoHeight;
			}
			LinearLayout.LayoutParams localLayoutParams;
			if (dpyaspect > vidaspect) {
				localLayoutParams = new LinearLayout.LayoutParams(
						(int) (_windowHeight * vidaspect), _windowHeight);
			} else {
				localLayoutParams = new LinearLayout.LayoutParams(_windowWidth,
						(int) (_windowWidth / vidaspect));
			}

			if (_videosurface != null) {
				_videosurface.setLayoutParams(localLayoutParams);
			}
    	}
	}
	public void OnSurfaceChange(SurfaceHolder holder, int width, int height){}

	/**
	 * The capture handle is closed before the bitmap is built, since only the copied bytes are
	 * needed. Bytes are read as RGB_565 at two bytes per pixel. A short buffer or a bad size
	 * throws inside the try, the partial bitmap is recycled and null is returned. A SAR other than
	 * 1 rescales the width, so 720x576 with SAR 1.0667 becomes 768x576.
	 */
	public Bitmap getCaptureBitmap()
	{
		Bitmap Icon = null;
		int mcHandle = Capture();
		int w = CaptureWidth(mcHandle);
		int h = CaptureHeight(mcHandle);
		double sar = CaptureSAR(mcHandle);
		byte[] data = CaptureBits(mcHandle);
		CaptureClose(mcHandle);

		if (data != null) {
			try {
				Icon = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
				Icon.copyPixelsFromBuffer(ByteBuffer.wrap(data));
				if (sar != 1) {
					Icon = Utility.resizeBitmap(Icon, (int) (w * sar), h);
				}
			} catch (Exception ex) {
				if (Icon != null) {
					Icon.recycle();
					Icon = null;
				}
			}
		}	
		return Icon;
	}
	
    /**
     * Same capture path, but the caller's size is applied only when SAR is not 1; with square
     * pixels the frame keeps its captured size.
     */
    public Bitmap getCaptureBitmap(int bitmapWidth, int bitmapHeight) {
		Bitmap Icon = null;
		int mcHandle = Capture();
		int w = CaptureWidth(mcHandle);
		int h = CaptureHeight(mcHandle);
		double sar = CaptureSAR(mcHandle);
		byte[] data = CaptureBits(mcHandle);
		CaptureClose(mcHandle);

		if (data != null) {
			try {
				Icon = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
				Icon.copyPixelsFromBuffer(ByteBuffer.wrap(data));
				if (sar != 1) {
					Icon = Utility.resizeBitmap(Icon, bitmapWidth, bitmapHeight);
				}
			} catch (Exception ex) {
				if (Icon != null) {
					Icon.recycle();
					Icon = null;
				}
			}
		}	
		return Icon;
	}

	/**
	 * Saves a captured frame as a PNG inside thumbnailPath, named with the current milliseconds,
	 * and creates only the last directory level if it is missing. iconPath is set before saving,
	 * so it names the file even when saving fails. The bitmap is recycled in every outcome, and
	 * false is returned on failure or IOException.
	 */
	public boolean OnMediaCapture(String thumbnailPath) {
		Bitmap Icon = getCaptureBitmap();

		if (Icon == null)
			return false;

		if (Icon == null)
			return false;

		File fileDir = new File(thumbnailPath);
		if (!fileDir.exists())
			fileDir.mkdir();
		String tempThumbnailPath = thumbnailPath + "/moli-"
				+ String.valueOf(System.currentTimeMillis()) + ".png";
		iconPath = tempThumbnailPath;
		boolean result = false;
		try {
			result = Utility.saveBitmap(Icon, tempThumbnailPath);
			if (result) {
				Icon.recycle();
			} else {
				Icon.recycle();
			}
		} catch (IOException exx) {
			Icon.recycle();
		}
		return result;
	}

	/**
	 * Capture hooks; with these defaults getCaptureBitmap returns null until a subclass overrides
	 * them.
	 */
	public int Capture() { return 0;}
	
	public byte[] CaptureBits(int mediaCapture) { return null;}
	
	public int CaptureWidth(int mediaCapture) { return 0;}
	
	public int CaptureHeight(int mediaCapture) { return 0;}
	
	public double CaptureSAR(int mediaCapture) { return 1;}
	
	public void CaptureClose(int mediaCapture) {}
	
	/**
	 * Defaults for optional features return neutral values, such as rate 1, track 0 and null
	 * lists, and the setters do nothing.
	 */
	public float GetRate(){return 1;}
	
	public void SetRate(float fRate) {}

	public byte [] GetAudioTracks(){return null;}
	
	public boolean IsSupportMethod(String name) { return false;}

	public int GetAudioStereo() { return 0; }

	public void SetAudioStereo(int stereo) {}

	public String getRealFilename() {
		return _real_videofile;
	}
	
	public int GetAudioTrack() { return 0;}
	
	public void SetAudioTrack(int idx) {}
	
	public byte [] GetSubtitleTracks() {return null;}		
	
	public int GetSubtitleTrack() {return 0;}
	
	public void SetSubtitleTrack(int idx) {}

	public void setNetwork(boolean available) {}
	
	public void setSeekMode(boolean on){}
	
	public void SeekPreview(boolean seek, int value){}

	public void setStepMode(boolean on){}

	public void Step(boolean forward){}
	
	public void setBufferingThreshhold(int duration) {
	}
	
	public String getMFormat() {
		return null;
	}
	
	public int getMediaHandle() {
		return 0;
	}
	
	public void newReconnectLiveSource(){}
}
