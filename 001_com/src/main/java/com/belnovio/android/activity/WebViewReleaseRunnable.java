package com.belnovio.android.activity;

/**
 * Releases WebViewActivity's web view after the activity has gone.
 */
class WebViewReleaseRunnable implements Runnable {
	private final WebViewActivity mActivity;

	WebViewReleaseRunnable(WebViewActivity activity) {
		mActivity = activity;
	}

	@Override
	public void run() {
		mActivity.webView.destroy();
		WebViewActivity.clearWebView(mActivity);
	}
}
