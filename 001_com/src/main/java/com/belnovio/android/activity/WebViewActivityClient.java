package com.belnovio.android.activity;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebViewActivity's page client: once a page is loaded, the navigation buttons follow its history
 * and the loading view goes.
 */
class WebViewActivityClient extends WebViewClient {
	private final WebViewActivity mActivity;

	WebViewActivityClient(WebViewActivity activity) {
		mActivity = activity;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		WebViewActivity.updateNavigationButtons(mActivity);
		WebViewActivity.hideLoading(mActivity);
	}
}
