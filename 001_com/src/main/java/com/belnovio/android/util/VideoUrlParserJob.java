/*
 * Turns a web page address into a video address by loading the page in an off-screen WebView with
 * JavaScript on. The web client and JavaScript bridge report the page's title and video source
 * through the delegate methods, and a parser plugin can optionally run alongside. Every report
 * goes through checkCompleted, which waits for a running plugin and then finishes once both title
 * and source are known or the page has stayed finished for five seconds; a timeout posted by run
 * forces completion. completed tears everything down, calls VideoUrlParserCallback once and caches
 * non-empty results in a static map keyed by page address.
 */
package com.belnovio.android.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.belnovio.android.common.BaseSetting;
import com.belnovio.android.common.BrowserLocaljsObject;
import com.belnovio.android.common.BrowserWebClient;
import com.belnovio.android.model.VideoDefinition;
import com.belnovio.android.plugin.IParseResult;
import com.belnovio.android.plugin.IParseSource;
import com.belnovio.android.plugin.IVideoParserCallback;
import com.belnovio.android.plugin.ParserException;
import com.belnovio.android.plugin.PluginFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoUrlParserJob implements BrowserWebClient.BrowserWebClientDelegate,
		BrowserLocaljsObject.BrowserLocaljsObjectDelegate {
	public interface VideoUrlParserCallback{
		public void OnCompleted(String webUrl, String title, String videoUrl, String duration);
	}
	/**
	 * Delay in milliseconds for postDelayed, so 300000 is five minutes; run(int) also falls back
	 * to it for zero or negative values.
	 */
	public final static int TIMEOUT_DEFAULT = 300000;
	
	private Context _context;
	private WebView _webView;
	private String _currentWebUrl;
	private String _videoSrc;
	private String _title;
	private VideoUrlParserCallback _callback;
	private Handler _handler;
	private Runnable _destoryCallback;
	private Runnable _timeoutCallback;
	private int _timeout;
	private boolean _isCompleted = false;
	/**
	 * Shared by every job in the process; each entry holds "title", "url" and "duration" for one
	 * page address and stays until clearCache.
	 */
	private static Map<String, Map<String, String>> _cache = new HashMap<String, Map<String, String>>();
	private long _startTime = 0;
	private final String TAG_LOG = "VideoUrlParser";
	
	/**
	 * Starts true so checkCompleted is not held back when no plugin runs; run(boolean, int) sets
	 * it false while the plugin works.
	 */
	private boolean _isPluginCompleted = true;
	private String _videoSrcFromPlugin = null;
	private boolean _isWebViewCompleted = false;

	public VideoUrlParserJob(Context context, final String webUrl, VideoUrlParserCallback callback) {
		_context = context;
		_currentWebUrl = webUrl;
		_callback = callback;
		_handler = Utility.getMainHandler();
		// Posted five seconds after each page finish and cancelled by the next page start, so a
		// redirect restarts the quiet period before the page counts as settled.
		_destoryCallback = new Runnable() {
			@Override
			public void run() {
				_isWebViewCompleted = true;
				checkCompleted();
			}
		};
		// The timeout calls completed directly, so it finishes with whatever title and source have
		// arrived even while the plugin is still working.
		_timeoutCallback = new Runnable(){

			@Override
			public void run() {
				completed();
			}
		};		
	}
	
	public static void clearCache(){
		_cache.clear();
	}
	
	public void run() {
		run(TIMEOUT_DEFAULT);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	public void run(int timeout) {
		_startTime = System.currentTimeMillis();
		Utility.LogD(TAG_LOG, "cache:" + _cache.size());
		// On a cache hit the callback gets the stored values, including the stored duration, and
		// no WebView, timeout or analytics event is created.
		if (_cache.containsKey(_currentWebUrl)) {
			destory();
			Map<String, String> tempMap = _cache.get(_currentWebUrl);
			if (_callback != null) {
				_callback.OnCompleted(_currentWebUrl, tempMap.get("title"),
						tempMap.get("url"), tempMap.get("duration"));
			}
			_isCompleted = true;
			return;
		}
		this._timeout = timeout;
		if(this._timeout <= 0)
			this._timeout = TIMEOUT_DEFAULT;
		// Clearing both runnables first keeps a repeated run on this job from leaving an earlier
		// timeout or settle callback queued.
		_handler.removeCallbacks(_destoryCallback);
		_handler.removeCallbacks(_timeoutCallback);
		_handler.postDelayed(_timeoutCallback, _timeout);
		_webView = new WebView(_context);
		_webView.getSettings().setJavaScriptEnabled(true);
		BrowserWebClient webClient = new BrowserWebClient(this);
		BrowserLocaljsObject jsObj = new BrowserLocaljsObject(this);
		// Below API 17 a page could reach any public method of the bridge through reflection.
		if (Build.VERSION.SDK_INT >= 17)
			_webView.addJavascriptInterface(jsObj, "local_obj");
		_webView.setWebViewClient(webClient);
		String mobileUserAgent = BaseSetting.getUserAgent();
		_webView.getSettings().setUserAgentString(mobileUserAgent);
		_webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
		_webView.getSettings().setSupportZoom(true);
		_webView.getSettings().setBuiltInZoomControls(true);
		_webView.loadUrl(_currentWebUrl);
	}
	
	public void run(boolean isUsePlugin){
		run(isUsePlugin, TIMEOUT_DEFAULT);
	}
	
	public void run(boolean isUsePlugin, int timeout){
		// The page load starts before the plugin; if run(timeout) answered from the cache,
		// _isCompleted is already true and checkCompleted ignores the plugin result.
		run(timeout);
		if(isUsePlugin){
			_isPluginCompleted = false;
			PluginFactory.single().getParserPlugin().asyncParse2(new IParseSource() {
				
				@Override
				public VideoDefinition getParseResolution() {
					return VideoDefinition.VideoDefinition_None;
				}
				
				@Override
				public String getParseSource() {
					return _currentWebUrl;
				}
			}, new IVideoParserCallback() {
				
				@Override
				public void parseSuccess2(IParseSource source, List<IParseResult> results, boolean isCache) {
					if(source != null){
						String videoUrl = null;
						if(results != null && results.size() > 0){
							IParseResult result = null;
							// An exact HD match ends the search; otherwise a candidate replaces
							// the current choice when it is below HD but above the choice, or when
							// the choice is above HD and the candidate is lower. With ordinals
							// h-2, h+1, h-1 in that order (h being HD), h-2 is kept over h+1 and
							// then replaced by h-1.
							int videoDefinition = VideoDefinition.VideoDefinition_HD.ordinal();
							// prefer HD, otherwise the definition closest to HD
							for(IParseResult tempResult : results){
								if(tempResult.getDefine().ordinal() == videoDefinition){
									result = tempResult;
									break;
								} else {
									if(result == null){
										result = tempResult;
									} else {
										if ((tempResult.getDefine().ordinal() < videoDefinition && tempResult.getDefine().ordinal() > result.getDefine().ordinal())
												|| (result.getDefine().ordinal() > videoDefinition && tempResult.getDefine().ordinal() < result.getDefine().ordinal())) {
											result = tempResult;
										}
									}
								}
							}
							Utility.LogD(TAG_LOG, "url = " + result.getVideoUrl());
							videoUrl = result.getVideoUrl();
						}
						// An empty result list leaves null here, so any bridge source stays in
						// place because checkCompleted copies only non-empty plugin addresses.
						_videoSrcFromPlugin = videoUrl;
						_isPluginCompleted = true;
						checkCompleted();
					}
				}
				
				@Override
				public void parseSuccess(IParseSource source, IParseResult result,
						boolean isCache) {
					
				}
				
				@Override
				public void parseFailed(IParseSource source, ParserException error) {
					_isPluginCompleted = true;
					checkCompleted();
				}
			}, true);
		}	
	}
	
	/**
	 * Nulling _handler stops later checkCompleted calls and page events from posting anything
	 * after teardown.
	 */
	public void destory() {
		if (_webView != null) {
			_webView.stopLoading();
			_webView.destroy();
			_webView = null;
		}
		if(_handler != null){
			_handler.removeCallbacks(_destoryCallback);
			_handler.removeCallbacks(_timeoutCallback);
			_handler = null;
		}
		_context = null;
		Utility.LogD(TAG_LOG, "destory");
	}
	
	public void completed(){
		destory();	
		if(!_isCompleted && _callback != null){
			String duration = String.valueOf(System.currentTimeMillis() - _startTime);
			if(!Utility.stringIsEmpty(_videoSrc)){
				Map<String, String> tempMap = new HashMap<String, String>();
				tempMap.put("title", _title);
				tempMap.put("url", _videoSrc);
				tempMap.put("duration", duration);
				// Only results with a video address are cached, so a page that yielded none is
				// loaded again on the next run.
				_cache.put(_currentWebUrl, tempMap);
			}
			AnalyticsHelper.onParserCompleted(_videoSrc, _currentWebUrl, 0, duration);
			_callback.OnCompleted(_currentWebUrl, _title, _videoSrc, duration);
			_isCompleted = true;
		}
	}
	
	/**
	 * Proceeds only once the plugin is done or was never started, and then needs either both
	 * source and title non-empty or the settled WebView. A bridge source with no title yet waits
	 * for getTitle or the five-second settle. Posting at the front of the queue runs completed
	 * ahead of other messages waiting on that handler's looper.
	 */
	private void checkCompleted(){
		if(_isPluginCompleted && _callback != null && !_isCompleted){
			
			if(!Utility.stringIsEmpty(_videoSrcFromPlugin)){
				_videoSrc = _videoSrcFromPlugin;
			}
			if((!Utility.stringIsEmpty(_videoSrc) && !Utility.stringIsEmpty(_title) || _isWebViewCompleted) && _handler != null){
				_handler.postAtFrontOfQueue(new Runnable() {
					@Override
					public void run() {
						completed();
					}
				});
			}
		}
	}

	@Override
	public void play(String currentUrl, String currentTitle, String currentThumbnail) {
	}

	@Override
	public void handleMoliVideoUrl(String adUrl, String viewAction, String url) {
	}

	@Override
	public void getTitle(String title) {
		_title = title;
		Utility.LogD(TAG_LOG, "getTitle: " + title);
		checkCompleted();
	}

	@Override
	public void showNetworkInfo() {
	}

	@Override
	public void getVideoSrc(String videoSrc) {
		_videoSrc = videoSrc;
		Utility.LogD(TAG_LOG, "getVideoSrc: " + videoSrc);
		checkCompleted();
	}
	
	@Override
	public void addHistoryClicked() {
	}

	@Override
	public void onPageStarted(String url) {
		Utility.LogD(TAG_LOG, "onPageStarted: " + url);
		if(_handler != null){
			_handler.removeCallbacks(_destoryCallback);
		}
	}

	@Override
	public void onPageFinished(String url) {
		Utility.LogD(TAG_LOG, "onPageFinished: " + url);
		if(_handler != null){
			_handler.postDelayed(_destoryCallback, 5000);
		}
	}
}
