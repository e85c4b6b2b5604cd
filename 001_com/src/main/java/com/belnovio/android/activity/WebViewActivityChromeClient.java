package com.belnovio.android.activity;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * WebViewActivity's chrome client: the page title goes to the title bar, and the loading view
 * goes at full progress.
 */
class WebViewActivityChromeClient extends WebChromeClient {
	private final WebViewActivity mActivity;

	WebViewActivityChromeClient(WebViewActivity activity) {
		mActivity = activity;
	}

	@Override
	public void onReceivedTitle(WebView view, String title) {
		super.onReceivedTitle(view, title);
		mActivity.titleView.setText(title);
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		super.onProgressChanged(view, newProgress);
		if (newProgress == 100)
			WebViewActivity.hideLoading(mActivity);
	}
}
