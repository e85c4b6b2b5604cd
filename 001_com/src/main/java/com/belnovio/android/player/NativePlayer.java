/*
 * Wraps a native media library, reached through the Anchor3JNILib singleton, as a BasePlayer that
 * holds one native handle; each control method checks that handle before forwarding to the
 * library. The constructor starts a background thread that either hands the URL to a P2P plugin,
 * which later calls back with the real URL, or closes and opens directly through loadUri. loadUri
 * opens the media either as a stream, with cookie and header text, or through the content
 * provider's cache manager, then builds the video surface on the UI thread. Five seconds after an
 * open, a timer measures received bytes and may switch to a video track whose bitrate fits.
 * Opening and closing use separate locks, so close can run while an open is still in its native
 * call.
 */
package com.belnovio.android.player;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.webkit.CookieManager;

import com.belnovio.android.common.BaseContentProvider;
import com.belnovio.android.plugin.IP2PPlayerReadyCallback;
import com.belnovio.android.plugin.P2PPlayerPluginManager;
import com.belnovio.android.plugin.PluginFactory;
import com.belnovio.android.util.ObserverManager;
import com.belnovio.android.util.Utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class NativePlayer extends BasePlayer implements IP2PPlayerReadyCallback{
	/**
	 * Upper bound for the native buffer; setBufferingThreshhold passes a percentage of it, capped
	 * at MAXBUFFERSCALEPERCENT, so at most 2097152 bytes.
	 */
	static final int MAXBUFFERSIZE = 10*1024*1024;
	static final int MAXBUFFERSCALEPERCENT = 20;
	/**
	 * Native handle of the open media, where 0 means nothing is open; loadUri sets it, close
	 * resets it, and nearly every public method is a no-op or returns a default while it is 0.
	 */
	private int media_handle = 0;
	/**
	 * Handle stored by SetPreloadingHandle; close polls for it while an open is still in progress
	 * and aborts it in streaming mode.
	 */
	private int pre_laoding_handle = 0;
	/**
	 * Returned by GetPlayerState; Play sets it to 2, Pause to 3 and Close to 0.
	 */
	private int _mediaPlayerState = 0;//0,idle;3,paused;2,started
	
	private boolean _paused= false;
	/**
	 * Set by Pause; the next Play clears it and issues the native play call a second time.
	 */
	private boolean _media_paused = false;
	
	/**
	 * Chooses the pl* family of native calls (cache-manager mode) over the Media* calls; rate,
	 * track, step and info methods do nothing while it is true.
	 */
	private boolean  _isDownloading = false;
	/**
	 * True only while loadUri is inside its native open call; close uses it to decide whether to
	 * wait for pre_laoding_handle instead of closing media_handle.
	 */
	private boolean _isPreloading = false;
	
    private Timer _mLoadTimer = null;
    private TimerTask _mLoadTask = null;
	private int _mLoadCount = 0;
	
	private Context _mContext = null;
	private String _videofile = null;
	private String _tempPath = null;
	private String _subfile = null;
	private String _media_open_options = null;
	/**
	 * close runs under this lock and loadUri under _lockOpenObj, so a teardown from another thread
	 * can overlap an open that is still running.
	 */
	private Object _lockCloseObj = new Object();
	private Object _lockOpenObj = new Object();
	
	private Anchor3JNILib mMyLib;
	/**
	 * Decides whether Play, Pause and close drive the library's shared mAudioTrack; only the exact
	 * audio-disable options string sets it false.
	 */
	private boolean _using_audioTrack = false;
	
	public NativePlayer(final Context context,
			final String videofile, final String subfile, final int iStartPos, boolean paused,
			boolean isDownloading, final String tempPath, boolean isLiveStream, String open_options,
			OnPlayerEventListener eventListener) {
		super(context, videofile, eventListener);
		Utility.LogD("Trace", "NativePlayer create");
		if (Utility.DEBUG)
			ObserverManager.getInstance().notify("notify_playerlog", null, "NativePlayer create");
		
		long time = System.currentTimeMillis();
		mMyLib = Anchor3JNILib.getInstance();

		_isDownloading = isDownloading;
		_isLiveStream = isLiveStream;
		_mContext = context;
		_videofile = videofile;
		_subfile = subfile;
		_tempPath = tempPath;
		_media_open_options = open_options;
		// Opening runs on a new thread so the constructor returns immediately; iStartPos is in
		// milliseconds.
		Thread thead = new Thread(new Runnable() {
			
			@Override
			public void run() {
				P2PPlayerPluginManager p2pPlugin = PluginFactory.single().getP2PPlugin();
				// For a P2P URL this object is registered as the ready callback and the real open
				// happens later in P2PPlayerReadyCallback or P2PPlayerReadyCallbackWithHttpHeader;
				// an event with arg1 509 is posted meanwhile.
				if(p2pPlugin != null && p2pPlugin.isP2P(_videofile)){
					p2pPlugin.setPreparedCallback(NativePlayer.this);
					p2pPlugin.prepareP2PPlayer();
					Message msg = new Message();
					msg.arg1 = 509;
					ObserverManager.getInstance().notify("notify_playevent", null, msg);
				}else {
					// close comes first because loadUri returns early while media_handle is
					// nonzero.
					close();
					loadUri(context, videofile, subfile, iStartPos, tempPath, null);
				}
			}
		});
		thead.start();
		Utility.LogD("Debug", "mediaopen = "+(System.currentTimeMillis()-time));
	}
	
	/**
	 * Called once the P2P player is prepared; the given URL replaces
	 * the original one and is opened for playback.
	 */
	@Override
	public void P2PPlayerReadyCallback(String realURL) {
		if (Utility.DEBUG)
			ObserverManager.getInstance().notify("notify_playerlog", null, "NativePlayer P2PPlayerReadyCallback url="+Utility.checkNullString(realURL));
		_videofile = realURL;
		// A null URL leaves _videofile null and opens nothing; a P2P stream always starts at
		// position 0, not at the constructor's iStartPos.
		if(_videofile != null){
			close();
			loadUri(_mContext, _videofile, _subfile, 0, _tempPath, null);
		}
	}
	
    @Override
	public void P2PPlayerReadyCallbackWithHttpHeader(String realURL,
			Map<String, String> header) {
    	if (Utility.DEBUG)
			ObserverManager.getInstance().notify("notify_playerlog", null, "NativePlayer P2PPlayerReadyCallbackWithHttpHeader url="+Utility.checkNullString(realURL));
    	if(realURL != null && realURL.length() > 0 && !realURL.startsWith("error://")){
    		_videofile = realURL;
    		if(_videofile != null){
    			close();
    			if (header != null && header.size() >0)
    				loadUri(_mContext, _videofile, _subfile, 0, _tempPath, header);
    			else
    				loadUri(_mContext, _videofile, _subfile, 0, _tempPath, null);
    		}
    	}else {
    		Message msg = new Message();
	    	msg.arg1 = 305;
	    	msg.arg2 = 2;
	    	ObserverManager.getInstance().notify("notify_playevent", null, msg);
			Utility.LogD("Trace", "NativePlayer MoliP2PPlayer error URL "+realURL);
		}
	}
	
	/**
	 * Cancels and drops the load timer and task; either may already be null.
	 */
	private void stopLoadTimer()
	{
		Utility.LogD("Trace", "NativePlayer stopLoadTimer");
		if (Utility.DEBUG)
			ObserverManager.getInstance().notify("notify_playerlog", null, "NativePlayer stopLoadTimer");
		
        if(_mLoadTimer!=null)
        {
        	_mLoadTimer.purge();
        	_mLoadTimer.cancel();//停止
        }
        _mLoadTimer = null;
        
        if(_mLoadTask!=null)
            _mLoadTask.cancel();
        _mLoadTask = null;
	}
	
	/**
	 * Opens videofile under _lockOpenObj and returns early if Close has cleared _mContext, a
	 * handle is already open, an open is in progress with a preload handle, the URL is null or
	 * there is no library. In streaming mode it builds request-header text with the WebView cookie
	 * for http, https and rtmp URLs first, then each header entry as "key: value\r\n"; for
	 * example, cookie a=1 and header Referer: x give "Cookie: a=1\r\nReferer: x\r\n".
	 */
	private void loadUri(final Context context, final String videofile, String subfile, int iStartPos, String tempPath, Map<String, String> header)
	{
		Utility.LogD("Trace", "NativePlayer loadUri");
		if (Utility.DEBUG)
			ObserverManager.getInstance().notify("notify_playerlog", null, "NativePlayer loadUri");
		
		synchronized(_lockOpenObj){
			if (_mContext == null || media_handle!=0 || (_isPreloading && pre_laoding_handle!=0) || videofile==null || mMyLib==null)
				return;
			// Stays true until the native open returns, which tells a concurrent close to wait for
			// pre_laoding_handle.
			_isPreloading = true;//设为true，并不代表真的在预加载
			if(!_isDownloading)
			{
				String cookie = "";
				String msg = "";
	
				// The scheme check is case-insensitive; other schemes get no cookie line.
				if(videofile!=null && (videofile.toLowerCase().startsWith("http://") || videofile.toLowerCase().startsWith("https://") || videofile.toLowerCase().startsWith("rtmp://"))) {
					String cookieStr = null;
					try{
						cookieStr = CookieManager.getInstance().getCookie(videofile);
					}catch(Exception e){
					}
					if(cookieStr != null && cookieStr.length() > 0){
						cookie += "Cookie: "+cookieStr+"\r\n";
					}
				}
				if(subfile==null)
					subfile = "";
				if(tempPath==null)
					tempPath = "";
				if (cookie == null)
					cookie = "";
				if(header!=null && header.size() > 0){
					for (Map.Entry<String, String> entry : header.entrySet()) {
						String key = entry.getKey();
						String value = entry.getValue();
						msg += String.format("%s: %s\r\n", key, value);						
					}
				}
				
				msg = cookie + msg;
				
				// Records the URL actually opened, which may be the P2P plugin's URL rather than
				// the one given to the constructor.
				_real_videofile = videofile;
				
				try
				{
					// Non-empty options go to MediaOpen3. The start position is converted from
					// milliseconds to seconds, so 1500 becomes 1.5.
					if(_media_open_options != null && _media_open_options.length() > 0){
						String disableStr = "{\"audio_enable\":\"disable\"}";
						if(_media_open_options.equals(disableStr)){
							_using_audioTrack = false;
						}else {
							_using_audioTrack = true;
						}
						media_handle = mMyLib.MediaOpen3(videofile, iStartPos / 1000.0, subfile, tempPath, msg, 1, mMyLib.SDKVersion, _media_open_options);
					}else {
						_using_audioTrack = true;
						media_handle = mMyLib.MediaOpen2(videofile, iStartPos / 1000.0, subfile, tempPath, msg, 1, mMyLib.SDKVersion);
					}
				}catch (Throwable t) {
					if(t instanceof UnsatisfiedLinkError && BaseContentProvider.Default!=null){
						BaseContentProvider.Default.loadPlayerLibrary();
						media_handle = mMyLib.MediaOpen2(videofile, iStartPos / 1000.0, subfile, tempPath, msg, 1, mMyLib.SDKVersion);
					}
				}
			}
			else
			{
				// Cache-manager mode opens through the content provider's cache manager, with
				// write_only 1 when Utility.checkNetwork() is false; without a provider the handle
				// stays 0.
				if(BaseContentProvider.Default!=null){
					int c_manager = BaseContentProvider.Default.getCacheManager();
					int write_only = Utility.checkNetwork() ? 0 : 1;
					media_handle = mMyLib.plOpen(c_manager, videofile, iStartPos / 1000.0, write_only, mMyLib.SDKVersion);
				}
			}
			_isPreloading=false;	
			// On success this starts the bandwidth check, reads size and aspect from the native
			// side, and creates a VoutSurfaceView of that fixed size on the UI thread for the
			// listener. On failure it destroys any old surface and reports null to the listener.
			if(media_handle!=0)
			{
				checkIfNeedAdjustVideoClarity();	
				if(!_isDownloading){
					_videoWidth = mMyLib.MediaGetVideoWidth(media_handle);
					_videoHeight = mMyLib.MediaGetVideoHeight(media_handle);
					_videoSAR = mMyLib.MediaGetVideoSAR(media_handle);						
				}else{
					_videoWidth = mMyLib.plGetVideoWidth(media_handle);
					_videoHeight = mMyLib.plGetVideoHeight(media_handle);
					_videoSAR = mMyLib.plGetSampleAspect(media_handle);
				}
	
				Utility.runInUIThread(new Runnable() {
					public void run() {
						_videosurface = new VoutSurfaceView(context, NativePlayer.this);
						_videosurface.holder.setFixedSize(_videoWidth, _videoHeight);
						if(_playerEventListener!=null)
						{
							_playerEventListener.onCreateSurfaceView(_videosurface);
							_playerEventListener.onSetVideoAspect(NativePlayer.this);
						}
					}
				});
			}else {
				Utility.runInUIThread(new Runnable() {
					public void run() {
						if(_videosurface != null) {
							_videosurface.destory();
							_videosurface = null;
						}
						if(_playerEventListener!=null)
						{
							_playerEventListener.onCreateSurfaceView(_videosurface);
						}
					}
				});
			}
		}
	}
	
	private Timer _mAdjustVideoClarityTimer = null;
    private TimerTask _mAdjustVideoClarityTask = null;
	
    /**
     * Needs API 9 or later. It records the total received kilobytes now; after 5000 ms the task
     * takes the difference divided by 5 as the average KB/s, so 4000 KB received in between gives
     * 800. The count comes from TrafficStats.getTotalRxBytes, so it covers all of the device's
     * received traffic.
     */
    private void startAdjustVideoClarityTimer()
    {
    	if(Build.VERSION.SDK_INT >= 9)
    	{
			if(_mAdjustVideoClarityTimer == null)
				_mAdjustVideoClarityTimer = new Timer();
			
			final double dNetSpeed = (double)TrafficStats.getTotalRxBytes()/1024;
			if(_mAdjustVideoClarityTask == null) {
				_mAdjustVideoClarityTask = new TimerTask(){
		    		public void run()
					{			
						double dNetSpeed2 = (double)TrafficStats.getTotalRxBytes()/1024;
						int iAvgNetSpeed = (int) ((dNetSpeed2-dNetSpeed)/5);
						
						adjustVideoClarity(iAvgNetSpeed);
					}
		    	};
			}
	    	
	    	
	    	if(_mAdjustVideoClarityTimer!=null && _mAdjustVideoClarityTask!=null){
	    		_mAdjustVideoClarityTimer.schedule(_mAdjustVideoClarityTask, 5000);//5秒后计算平均带宽
	    	}
    	}
    }
    
    /**
     * Also cancels pending surface-size polls. The timer is nulled after cancel so the next start
     * builds a new one, because a cancelled java.util.Timer cannot schedule again.
     */
    private void stopAdjustVideoClarityTimer()
    {	
	     if(mHandlerSwitchBitrateSurfaceSize!=null){
	    	 mHandlerSwitchBitrateSurfaceSize.removeCallbacks(mRunnableSwitchBitrateSurfaceSize);
	     }
        if(_mAdjustVideoClarityTimer!=null)
        {
        	_mAdjustVideoClarityTimer.purge();
        	_mAdjustVideoClarityTimer.cancel();
        }
        _mAdjustVideoClarityTimer = null;
        if(_mAdjustVideoClarityTask!=null)
        	_mAdjustVideoClarityTask.cancel();
        _mAdjustVideoClarityTask = null;
    }
    
    private void checkIfNeedAdjustVideoClarity()
    {
    	stopAdjustVideoClarityTimer();//先停止，有可能在其它线程调stop后又在这里start
    	startAdjustVideoClarityTimer();
    }
    
    /**
     * Returns the library's bitrate description for adjustVideoClarity to parse as JSON, or null
     * when nothing is open.
     */
    private byte[] GetVideoSourcesBitrate() {
    	if(mMyLib!=null && media_handle!=0)
    		return mMyLib.GetVideoSourcesBitrate(media_handle);
    	return null;
    }
    
    private void SetVideoTrack(int index)
    {
    	if(mMyLib!=null && media_handle!=0)
    		mMyLib.SetVideoTrack(media_handle, index);
    }
    
    /**
     * One entry of the "videoinfos" array; values arrive as strings and fields missing from the
     * entry stay 0.
     */
    private class bitrateInfo{
    	int iIndex;
    	int iBitRate;
    	int iMediaHeight;
    	int iMediaWidth;
    }
    
	/**
	 * Size of the track chosen by adjustVideoClarity, applied to the surface by
	 * mRunnableSwitchBitrateSurfaceSize once the native side reports a new size.
	 */
	private int _updatedVideoWidth = 0;
	private int _updatedVideoHeight = 0;
	
    private final Handler mHandlerSwitchBitrateSurfaceSize = new Handler();
    /**
     * Polls every 100 ms until the library reports a size that differs from the current one in
     * both width and height. Then, on the UI thread, it applies the chosen track's size to the
     * surface if that size also differs in both dimensions, and notifies the listener. The polling
     * stops only there or when stopAdjustVideoClarityTimer removes it.
     */
    private final Runnable mRunnableSwitchBitrateSurfaceSize = new Runnable() {
        public void run() { 
    		if(mMyLib!=null)
    		{
    			int w = mMyLib.MediaGetVideoWidth(media_handle);
    			int h = mMyLib.MediaGetVideoHeight(media_handle);
    			Utility.LogD("NativePlayerbr", "current Width: "+w+" "+"Height: "+h);
    			Utility.LogD("NativePlayerbr", "update Width: "+_updatedVideoWidth+" "+"Height: "+_updatedVideoHeight);
        		if( w >0 && h > 0 
        		&& _videoWidth != w  
        		&& h != _videoHeight) 
        		{
        			Utility.runInUIThread(new Runnable(){
        				public void run()
        				{
		        			if (   _updatedVideoWidth > 0 && _updatedVideoHeight > 0
		        				&& _updatedVideoWidth != _videoWidth 
		        				&& _updatedVideoHeight != _videoHeight
		        				&& _videosurface != null)        				
		        			{
		        				 _videoWidth = _updatedVideoWidth;
		        				 _videoHeight = _updatedVideoHeight;
		           				_videosurface.holder.setFixedSize(_videoWidth, _videoHeight);
		        				if(_playerEventListener!=null) {
		        					_playerEventListener.onSetVideoAspect(NativePlayer.this);
		        				}
		        			}
		        			mHandlerSwitchBitrateSurfaceSize.removeCallbacks(mRunnableSwitchBitrateSurfaceSize);  
        				}
	           		});
        		}
        		else
        		{
        			mHandlerSwitchBitrateSurfaceSize.postDelayed(mRunnableSwitchBitrateSurfaceSize, 100);  
        		}
    		}        	
        }
    };  
    
    /**
     * Runs on the timer thread with netSpeed in KB/s. Entries are keyed by index, so a repeated
     * index keeps the last one, and any exception while parsing keeps whatever was added before
     * it. With two or more entries, it sorts by bitrate from highest to lowest and takes the first
     * entry where netSpeed > bitrate/8/1024*1.5.
     */
    private void adjustVideoClarity(int netSpeed)
    {
    	String bitrate_info = null;
    	byte[] b = GetVideoSourcesBitrate();
    	if(b != null)
			try{
				bitrate_info = new String(b, 0, b.length);
			} catch (OutOfMemoryError e) {
				System.gc();
			}
    	
		HashMap<Integer, bitrateInfo> brMap = new HashMap<Integer, bitrateInfo>();
		try {
			JSONObject json = (JSONObject) Utility.parseJSONObject(bitrate_info);
			if(json.has("videoinfos")) {
				JSONArray brArray = json.getJSONArray("videoinfos");
				final int brLength = brArray.length();
				JSONObject aBR;
				bitrateInfo bi;
				for(int i=0;i<brLength;i++)
				{
					bi = new bitrateInfo();
					aBR = (JSONObject) brArray.get(i);
					if(aBR.has("index")) {
						bi.iIndex = Integer.valueOf(aBR.getString("index"));
					}
					if(aBR.has("bitrate")) {
						bi.iBitRate = Integer.valueOf(aBR.getString("bitrate"));
					}
					if(aBR.has("h")) {
						bi.iMediaHeight = Integer.valueOf(aBR.getString("h"));
					}
					if(aBR.has("w")) {
						bi.iMediaWidth = Integer.valueOf(aBR.getString("w"));
					}
					brMap.put(bi.iIndex,bi);
				}
			}
		} catch (Exception ex) {
			
		}

		if (brMap.size() == 1) {
			// 单码率什么都不做
			return;
		}
		
		//按码率从高到低排序
		List<Map.Entry<Integer,bitrateInfo>> infoIds = new ArrayList<Map.Entry<Integer,bitrateInfo>>(brMap.entrySet()); 
        Collections.sort(infoIds, new Comparator<Map.Entry<Integer, bitrateInfo>>() { 
            public int compare(Map.Entry<Integer, bitrateInfo> o1, Map.Entry<Integer, bitrateInfo> o2) { 
            	bitrateInfo b1 = o1.getValue();
            	bitrateInfo b2 = o2.getValue();
               return b2.iBitRate - b1.iBitRate; 
            } 
        }); 
		    	
    	int currentNetSpeed = (int) netSpeed;
    	int bestIndex = -1;

        for(int i=0;i<infoIds.size();i++)
        {
        	bitrateInfo ibr = infoIds.get(i).getValue();
        	// For example, 2000000 bps needs more than 244.1*1.5 = 366.2 KB/s, so a speed of 400
        	// picks it and 300 falls through to lower bitrates; if no entry qualifies, bestIndex
        	// stays -1 and nothing changes.
        	if(currentNetSpeed > ibr.iBitRate/8/1024.0*1.5)
        	{
        		bestIndex = infoIds.get(i).getKey();
        		_updatedVideoWidth = ibr.iMediaWidth;
        		_updatedVideoHeight = ibr.iMediaHeight;
        		break;
        	}
        }
        
        if(bestIndex >= 0)
        {
    		SetVideoTrack(bestIndex);
    		Utility.LogD("NativePlayerbr", "adjustVideoClarity SetVideoTrack index :"+bestIndex);
    		// Any earlier poll is removed before a new one is posted, so only one poll is pending
    		// at a time.
    		mHandlerSwitchBitrateSurfaceSize.removeCallbacks(mRunnableSwitchBitrateSurfaceSize);  
    		mHandlerSwitchBitrateSurfaceSize.postDelayed(mRunnableSwitchBitrateSurfaceSize, 100);
        }
    }
    
	/**
	 * Step mode is turned off before playing because Pause turns it on in streaming mode. An
	 * IllegalStateException from the AudioTrack is ignored, and the state becomes 2 even when no
	 * media is open.
	 */
	@Override
	public void Play() {
		super.Play();
		Utility.LogD("Trace", "NativePlayer Play");
		if (Utility.DEBUG)
			ObserverManager.getInstance().notify("notify_playerlog", null, "NativePlayer Play");
		
		if(mMyLib!=null)
		{
			Utility.LogD("NativePlayer", "--- player play");
			if(media_handle!=0)
			{
				if(!_isDownloading){				
					mMyLib.MediaSetStepMode(media_handle, 0);
					mMyLib.MediaPlay(media_handle);
				}else
					mMyLib.plPlay(media_handle);
			}
			if(mMyLib.mAudioTrack!=null && _using_audioTrack)
			{
				try{
					mMyLib.mAudioTrack.play();
				}catch (IllegalStateException e){
					
				}
			}
			if(_paused == true){
				Pause();
				if(_playerEventListener!=null){
					_playerEventListener.onPlayerPause();
				}
				_paused = false;
				_media_paused = true;
			}else if(_media_paused == true){
				_media_paused = false;
				if(media_handle != 0 && mMyLib != null){
					if(!_isDownloading){				
						mMyLib.MediaSetStepMode(media_handle, 0);
						mMyLib.MediaPlay(media_handle);
					}else
						mMyLib.plPlay(media_handle);
				}
			}
		}
		_mediaPlayerState = 2;
	}

	/**
	 * In streaming mode this pauses and then enables step mode. _media_paused and state 3 are set
	 * even when nothing is open.
	 */
	@Override
	public void Pause() {
		super.Pause();
		Utility.LogD("Trace", "NativePlayer Pause");
		if (Utility.DEBUG)
			ObserverManager.getInstance().notify("notify_playerlog", null, "NativePlayer Pause");
		
		if(mMyLib!=null)
		{
			if(media_handle!=0)
			{
				if(!_isDownloading){
					mMyLib.MediaPause(media_handle);
					mMyLib.MediaSetStepMode(media_handle, 1);
				}else
					mMyLib.plPause(media_handle);
			}

			if(mMyLib.mAudioTrack!=null && _using_audioTrack)
			{
				try{		
					mMyLib.mAudioTrack.pause();
				}catch (Exception e){
					
				}
			}
		}
		_media_paused = true;
		_mediaPlayerState = 3;
	}

	@Override
	public void SetPreloadingHandle(int handle) {
		pre_laoding_handle = handle;
		Utility.LogD("NativePlayer", "--- set preHandle");
	}
	
	/**
	 * Internal teardown used before each reopen and by Close. An open handle is closed through
	 * MediaClose or plClose and zeroed. While an open is in progress, it polls up to 100 times at
	 * 10 ms (about one second) for pre_laoding_handle and aborts that handle in streaming mode. In
	 * both cases the library's shared AudioTrack is stopped, flushed, released and set to null.
	 */
	private void close()
	{
		Utility.LogD("Trace", "NativePlayer close");
		if (Utility.DEBUG)
			ObserverManager.getInstance().notify("notify_playerlog", null, "NativePlayer close");
		
		synchronized(_lockCloseObj){
			stopAdjustVideoClarityTimer();
			if(mMyLib!=null)
			{
				if(media_handle!=0)
				{
					if(!_isDownloading){
						mMyLib.MediaClose(media_handle);
					}else {
						Utility.LogD("Debug", "plClose start");
						mMyLib.plClose(media_handle);
						Utility.LogD("Debug", "plClose end");
					}
					media_handle = 0;
					Utility.LogD("NativePlayer", "--- player close");
				}else if(_isPreloading){
					int i_count = 0;
					while (pre_laoding_handle == 0){
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if(++i_count>=100){
							break;
						}
					}
					if(pre_laoding_handle != 0){
						Utility.LogD("NativePlayer", "--- close with preHandle");
						if(!_isDownloading){
							mMyLib.MediaAbort(pre_laoding_handle);
						}
						pre_laoding_handle = 0;
					}
					Utility.LogD("NativePlayer", "--- player close");
				}
				if(mMyLib.mAudioTrack!=null && _using_audioTrack)
				{
					Utility.LogD("NativePlayer", "--- player close AudioTrack");
					try{		
						mMyLib.mAudioTrack.stop();
						mMyLib.mAudioTrack.flush();
						mMyLib.mAudioTrack.release();
					}catch (IllegalStateException e){
						
					}
					mMyLib.mAudioTrack = null;
				}
			}
		}
	}

	@Override
	public void Close() {
		super.Close();
		Utility.LogD("Trace", "NativePlayer Close");
		if (Utility.DEBUG)
			ObserverManager.getInstance().notify("notify_playerlog", null, "NativePlayer Close");
				
		Message msg = new Message();
    	msg.arg1 = 301;
    	ObserverManager.getInstance().notify("notify_playevent", null, msg);
    	
    	close();
    	synchronized(_lockOpenObj){
    		_mediaPlayerState = 0;
   		
    		if(_videosurface!=null)
    		{
    			_videosurface.destory();
    			_videosurface = null;
    		}
    		_mContext = null;
    	}

    	Utility.LogD("Trace", "NativePlayer Close Over");
	}

	@Override
	public int GetPos() {
		if(mMyLib!=null && media_handle!=0) {
			if(!_isDownloading){
				return (int) (mMyLib.MediaGetPos(media_handle)*1000);
			}else
				return (int) (mMyLib.plGetPos(media_handle)*1000);
		}
		return 0;
	}

	@Override
	public int GetDuration() {
		if(mMyLib!=null && media_handle!=0) {
			if(!_isDownloading){
				return (int) (mMyLib.MediaGetDuration(media_handle)*1000);
			}else
				return (int) (mMyLib.plGetDuration(media_handle)*1000);
		}			
		return 0;
	}

	@Override
	public void Seek(int iTime) {
		if(mMyLib!=null && media_handle != 0) {
			if(!_isDownloading){
				if(!_isLiveStream)
				{
					int duration = (int) (mMyLib.MediaGetDuration(media_handle)*1000);
					int currposition = (int) (mMyLib.MediaGetPos(media_handle)*1000);
					if(duration>0 && currposition>5 && iTime>currposition && iTime>duration-5){
						iTime = duration-10000;
					}
				}
				mMyLib.MediaSeek(media_handle, iTime / 1000.0);
			}else
				mMyLib.plSeek(media_handle, iTime / 1000.0);
		}
	}

	@Override
	public int GetPlayerType()
	{
		return 2; 
	}

	@Override
	public void OnSurfaceChange(SurfaceHolder surfaceHolder, int width,
			int height) {
		Utility.LogD("Trace", "NativePlayer OnSurfaceChange");
		if (Utility.DEBUG)
			ObserverManager.getInstance().notify("notify_playerlog", null, "NativePlayer OnSurfaceChange");
		
		if(mMyLib!=null && media_handle!=0)
		{
			if(!_isDownloading){
				if(surfaceHolder!=null) {
					mMyLib.SetSurface(media_handle, surfaceHolder.getSurface(), width, height);
				}else {
					mMyLib.SetSurface(media_handle, null, 0, 0);
				}		
			}else {
				if(surfaceHolder!=null) {
					mMyLib.plSetSurface(media_handle, surfaceHolder.getSurface());						
				}else {
					mMyLib.plSetSurface(media_handle, null);
				}		
			}
		}
	}

	@Override
	public int Capture()
	{
		if(mMyLib!=null && media_handle!=0)
		{
			if(!_isDownloading)
			{
				return mMyLib.MediaCapture(media_handle);
			}
			else
			{
				return mMyLib.plCapture(media_handle);
			}
		}
		
		return 0;		
	}
	
	@Override
	public byte[] CaptureBits(int iCaptureHandle)
	{
		if (mMyLib != null && iCaptureHandle>0)
			return  mMyLib.CaptureBits(iCaptureHandle);
		
		return null;
	}

	@Override
	public int CaptureWidth(int iCaptureHandle)
	{
		if (mMyLib != null && iCaptureHandle>0)
			return mMyLib.CaptureWidth(iCaptureHandle);
		
		return 0;
	}

	@Override
	public int CaptureHeight(int iCaptureHandle)
	{
		if (mMyLib != null && iCaptureHandle>0)
			return mMyLib.CaptureHeight(iCaptureHandle);
		
		return 0;
	}

	@Override
	public double CaptureSAR(int iCaptureHandle)
	{
		if (mMyLib != null && iCaptureHandle>0)
			return mMyLib.CaptureSAR(iCaptureHandle);
		
		return 1.0;
	}
	
	@Override
	public void CaptureClose(int iCaptureHandle)
	{
		if (mMyLib == null || iCaptureHandle<=0)
			return;
		if(!_isDownloading)
		{
			mMyLib.CaptureClose(iCaptureHandle);
		}
		else
		{
			mMyLib.CaptureClose(iCaptureHandle);
		}
	}
	
	@Override
	public int GetPlayerState() {
		return _mediaPlayerState;
	}
	
	@Override
	public float GetRate()
	{
		if(mMyLib!=null && media_handle!=0 && !_isDownloading)
		{
			return mMyLib.MediaGetRate(media_handle);
		}
		
		return 1.0f;		
	}
	
	@Override
	public void SetRate(float rate)
	{
		if(mMyLib!=null && media_handle!=0 && !_isDownloading)
		{
			mMyLib.MediaSetRate(media_handle,rate);
		}
	}
	@Override
	public int GetAudioTrack()
	{
		if(mMyLib!=null && media_handle!=0 && !_isDownloading) {
			return mMyLib.GetAudioTrack(media_handle);
		}
		
		return 0;
	}
	@Override
	public byte[] GetAudioTracks()
	{
		if(mMyLib!=null && media_handle!=0 && !_isDownloading)
		{
			return mMyLib.GetAudioTracks(media_handle);
		}
		
		return null;		
	}
	
	@Override
	public void SetAudioTrack(int index)
	{
		if(mMyLib!=null && media_handle!=0 && !_isDownloading)
		{
			mMyLib.SetAudioTrack(media_handle,index);
		}
	}
	@Override
	public boolean IsSupportMethod(String methodName)
	{
		boolean b_ret =false;
		if(methodName.equals("GetAudioStereo"))
			b_ret = true;
		else if(methodName.equals("SetAudioStereo"))
			b_ret = true;
		return b_ret;
	}
	@Override
	public int GetAudioStereo()
	{
		if(mMyLib!=null && media_handle!=0 && !_isDownloading)
		{
			try{
				return mMyLib.GetAudioStereo(media_handle);
			}catch(Throwable e){
				return 0;
			}
		}
		
		return 0;		
	}
	@Override
	public void SetAudioStereo(int index)
	{
		if(mMyLib!=null && media_handle!=0 && !_isDownloading)
		{
			try{
				mMyLib.SetAudioStereo(media_handle,index);
			}catch(Throwable e){
				
			}
		}
	}
	@Override
	public byte[] GetSubtitleTracks()
	{
		if(mMyLib!=null && media_handle!=0 && !_isDownloading)
		{

				return mMyLib.GetSubtitleTracks(media_handle);	

		}
		
		return null;		
	}
	@Override
	public int GetSubtitleTrack()
	{
		if(mMyLib!=null && media_handle!=0 && !_isDownloading)
		{

				return mMyLib.GetSubtitleTrack(media_handle);
			
		}
		
		return 0;		
	}
	@Override
	public void SetSubtitleTrack(int index)
	{
		if(mMyLib!=null && media_handle!=0 && !_isDownloading)
		{
			mMyLib.SetSubtitleTrack(media_handle, index);
		}
	}

	@Override
	public void setNetwork(boolean ok) {
		if(mMyLib != null && media_handle != 0 && _isDownloading){
			mMyLib.plSetNetworkRestrict(media_handle, ok?0:1);
		}
	}

	@Override
	public void setSeekMode(boolean ok) {
		if(mMyLib!=null && media_handle!=0 && !_isDownloading)
		{
			Utility.LogD("Debug", "setStepMode: "+ String.valueOf(ok));
			mMyLib.MediaSetSeekMode(media_handle, ok?1:0);
		}
	}
	
	@Override
	public void SeekPreview(boolean backward,int pos) {
		if(mMyLib!=null && media_handle!=0 && !_isDownloading)
		{
			Utility.LogD("Debug", "SeekPreview: "+ String.valueOf(backward));
			mMyLib.MediaSeekPreview(media_handle,backward?1:0,pos / 1000.0);
		}
	}

	@Override
	public void setStepMode(boolean ok) {
		if(mMyLib!=null && media_handle!=0 && !_isDownloading)
		{
			Utility.LogD("Debug", "setStepMode: "+ String.valueOf(ok));
			mMyLib.MediaSetStepMode(media_handle, ok?1:0);
		}
	}

	@Override
	public void Step(boolean backward) {
		if(mMyLib!=null && media_handle!=0 && !_isDownloading)
		{
			Utility.LogD("Debug", "Step: "+ String.valueOf(backward));
			mMyLib.MediaStep(media_handle, backward?1:0);
		}
	}

	@Override
	public boolean isMusic() {
		return mMyLib!=null
			&& media_handle!=0 
			&& !_isDownloading 
			&& (mMyLib.MediaHasVideo(media_handle)==0);
	}

	@Override
	public String getMInfo() {
		if(mMyLib!=null && media_handle!=0 && !_isDownloading)
		{
			byte[] ret = mMyLib.getMInfo(media_handle);
			return Utility.bytesToString(ret);
		}else {
			return null;
		}	
	}
	
	@Override
	public String getMState() {
		if(mMyLib!=null && media_handle!=0 && !_isDownloading)
		{
			byte[] ret = mMyLib.getMState(media_handle);
			return Utility.bytesToString(ret);
		}else {
			return null;
		}	
	}
	
	@Override
	public void setBufferingThreshhold(int percent) {
		if(percent <= 0 || percent >100){
			return;
		}else if(percent > MAXBUFFERSCALEPERCENT) {
			percent = MAXBUFFERSCALEPERCENT;
		}
		
		if(mMyLib!=null && media_handle!=0)
		{
			mMyLib.setBufferSize(media_handle, MAXBUFFERSIZE * percent / 100);	
		}	
	}
	
	@Override
	public String getMFormat() {
		if(mMyLib!=null && media_handle!=0 && !_isDownloading)
		{
			byte[] ret = mMyLib.getMFormat(media_handle);
			return Utility.bytesToString(ret);
		}else {
			return null;
		}
	}

	@Override
	public void newReconnectLiveSource() {
		Utility.LogD("Trace", "NativePlayer newReconnectLiveSource");
		if (Utility.DEBUG)
			ObserverManager.getInstance().notify("notify_playerlog", null, "NativePlayer newReconnectLiveSource");
		
		if(mMyLib!=null)
		{
	    	Thread thead = new Thread(new Runnable() {
				public void run() {
					int pos = GetPos();
					close();
					loadUri(_mContext, _videofile, _subfile, pos>0?pos:0, _tempPath, null);
				}
	    	});
	    	thead.start();    
		}		
	}

	@Override
	public int getMediaHandle() {
		return media_handle;
	}
}
