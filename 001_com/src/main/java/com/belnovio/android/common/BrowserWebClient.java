package com.belnovio.android.common;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belnovio.android.util.URLUtils;
import com.belnovio.android.util.Utility;

import java.net.URL;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public final class BrowserWebClient extends WebViewClient {

	private boolean _urlLoadingExecuted = false;
	private BrowserWebClientDelegate _delegate;

	public BrowserWebClient(BrowserWebClientDelegate delegate) {
		this._delegate = delegate;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean flag = true;
		if (Utility.checkRealNetwork()) {
			flag = false;
			if (url.startsWith("moli://")) {
				try {
					flag = true;
					String replaced = url.replace("moli://", "http://");
					URL moliUrl = new URL(replaced);
					String host = moliUrl.getHost();
					if (host.contains("download")) {
						Map<String, String> query = URLUtils
								.splitQuery(moliUrl);
						String name = query.get("title");
						String videoUrl = query.get("videoUrl");
						String pageUrl = query.get("pageUrl");
						if (pageUrl == null || pageUrl.length() == 0) {
							pageUrl = view.getUrl();
						}
						if (_delegate != null)
							_delegate.handleMoliVideoUrl(name, videoUrl,
									pageUrl);
					}
				} catch (Exception e) {}
			}
		} else {
			if (_delegate != null)
				_delegate.showNetworkInfo();
		}
		_urlLoadingExecuted = true;
		return flag;
	}

	private static final String _disableAutoPlayVideoJs = "function(){if(document.getElementsByTagName('video').length > 0 ){var v = document.getElementsByTagName('video')[0];v.removeAttribute('autoplay');v.muted = true;v.volume = 0;v.pause();}}";
	/**
	 * Each message carries its WebView in obj. The loaded script runs every second and removes
	 * autoplay, then mutes and pauses the page's first video element.
	 */
	static Handler delayHandler = new Handler() {
		@Override
		public void handleMessage(Message msg){
			WebView webView = (WebView)msg.obj;
			try {
				webView.loadUrl("javascript:var _muteVideoTimer = window.setInterval("+_disableAutoPlayVideoJs+",1000);");
			} catch (Exception ex) {
				
			}
			super.handleMessage(msg);
		}
	};
	
	@Override
	public void onPageStarted(final WebView view, String url, Bitmap favicon) {
		Utility.LogD("WebView", "onPageStarted");
		super.onPageStarted(view, url, favicon);
		_delegate.onPageStarted(url);
		
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				Message m = new Message();
				m.obj = view;
				delayHandler.sendMessage(m);
			}
		};
		// The TimerTask runs on a timer thread, so it posts to delayHandler rather than calling
		// loadUrl itself.
		new Timer().schedule(task, 1000);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		Utility.LogD("WebView", "onPageFinished ");
		if (isVideoSite(url)) {
			// These calls work only if a JavaScript interface named local_obj is registered on the
			// WebView.
			String getHtmlLengthJs = "javascript:window.local_obj.htmlLength(document.body.innerHTML.length);";
			view.loadUrl(getHtmlLengthJs);

			String getReferrerJs = "javascript:window.local_obj.getReferrer(document.referrer);";
			view.loadUrl(getReferrerJs);

			String getTitleJs = "javascript:window.local_obj.getTitle(document.title);";
			view.loadUrl(getTitleJs);
			
			String injectJs = "javascript:var s=document.createElement('script');s.src='"+BaseSetting.getMoliVideoWebJS()+"';document.body.appendChild(s);";
			view.loadUrl(injectJs);
		}

		super.onPageFinished(view, url);
		_delegate.onPageFinished(url);
	}

	public void reset() {
		_urlLoadingExecuted = false;
	}

	public boolean getIsUrlLoadingExecuted() {
		return _urlLoadingExecuted;
	}

	boolean isVideoSite(String url) {
		
		// Always true, so the scripts above run on every page.
		return true;
	}

	public interface BrowserWebClientDelegate {
		public void showNetworkInfo();

		public void handleMoliVideoUrl(String title, String videoUrl,
				String pageUrl);

		public void onPageStarted(String url);

		public void onPageFinished(String url);
	}
}
