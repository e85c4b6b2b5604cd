/*
 * Bridges a page's script to the app. htmlLength and getReferrer store their values in public
 * fields. The title, video-source, play and add-history calls go unchanged to the delegate given
 * at construction.
 */
package com.belnovio.android.common;

import android.webkit.JavascriptInterface;

/**
 * The page script's "local_obj": hands what a page reports to its delegate.
 */
public class BrowserLocaljsObject {
	public interface BrowserLocaljsObjectDelegate {
		void getTitle(String title);
		void getVideoSrc(String videoSrc);
		/**
		 * These defaults let a delegate implement only the title and video-source calls.
		 */
		default void play(String url, String title, String thumb) {}
		default void addHistoryClicked() {}
	}

	public String Referrer;
	public int HtmlLength;
	private final BrowserLocaljsObjectDelegate _delegate;

	public BrowserLocaljsObject(BrowserLocaljsObjectDelegate delegate) {
		_delegate = delegate;
	}

	/**
	 * Script calls arrive on the WebView's own thread, not the UI thread, so a delegate must post
	 * any view work.
	 */
	@JavascriptInterface
	public void htmlLength(int length) {
		HtmlLength = length;
	}

	@JavascriptInterface
	public void getReferrer(String referrer) {
		Referrer = referrer;
	}

	@JavascriptInterface
	public void getTitle(String title) {
		_delegate.getTitle(title);
	}

	@JavascriptInterface
	public void getVideoSrc(String videoSrc) {
		_delegate.getVideoSrc(videoSrc);
	}

	@JavascriptInterface
	public void play(String url, String title, String thumb) {
		_delegate.play(url, title, thumb);
	}

	@JavascriptInterface
	public void addHistoryClicked() {
		_delegate.addHistoryClicked();
	}
}
