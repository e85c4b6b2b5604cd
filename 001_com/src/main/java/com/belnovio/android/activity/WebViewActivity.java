/*
 * Shows a web page in a title-bar screen: onCreate reads the "url" extra and an optional "title"
 * extra, configures the web view and starts loading behind a spinning indicator. The web view
 * client and chrome client receive the activity and use the static helpers to toggle the
 * navigation buttons and hide the indicator. Back navigation walks the page history before closing
 * the screen. onDestroy hides and stops the web view and leaves its final release to a delayed
 * runnable.
 */
package com.belnovio.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.WebView;
import android.widget.TextView;

import com.belnovio.android.R;
import com.belnovio.android.util.Utility;

public class WebViewActivity extends Activity implements OnClickListener {
	WebView webView;
	View loadingView;
	View loadingIcon;
	View navigationView;
	TextView titleView;
	private View backButton;
	View closeButton;
	private String url = "";

	static void updateNavigationButtons(WebViewActivity activity) {
		// Both title-bar buttons appear only while there is page history; after the web view has
		// been released, the null check keeps them hidden.
		if (activity.webView != null && activity.webView.canGoBack()) {
			activity.navigationView.setVisibility(View.VISIBLE);
			activity.closeButton.setVisibility(View.VISIBLE);
		} else {
			activity.navigationView.setVisibility(View.GONE);
			activity.closeButton.setVisibility(View.GONE);
		}
	}

	static void hideLoading(WebViewActivity activity) {
		// The spinner runs an infinite animation, so it is cleared before the view is hidden.
		activity.loadingIcon.clearAnimation();
		activity.loadingView.setVisibility(View.GONE);
	}

	// Drops the reference to the released web view.
	static WebView clearWebView(WebViewActivity activity) {
		activity.webView = null;
		return null;
	}

	@Override
	public void onClick(View v) {
		// The back button leaves the page history first and closes the screen only when none is
		// left; the close button always closes.
		if (v == backButton) {
			if (webView.canGoBack())
				webView.goBack();
			else
				finish();
		} else if (v == closeButton) {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before content is set, so this comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_activity);
		loadingView = findViewById(R.id.webview_loading);
		loadingIcon = loadingView.findViewById(R.id.popup_icon);
		titleView = (TextView) findViewById(R.id.part_title_title_text);
		backButton = findViewById(R.id.part_title_back);
		closeButton = findViewById(R.id.part_title_close);
		navigationView = findViewById(R.id.part_title_right_button);
		closeButton.setVisibility(View.GONE);
		navigationView.setVisibility(View.GONE);
		backButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);
		// A missing, empty or unreadable "url" finishes the screen before the web view is touched,
		// and return ends onCreate there.
		try {
			url = getIntent().getStringExtra("url");
		} catch (Exception e) {
			finish();
			return;
		}
		if (Utility.stringIsEmpty(url)) {
			finish();
			return;
		}
		String title = null;
		try {
			title = getIntent().getStringExtra("title");
		} catch (Exception e) {
		}
		if (!Utility.stringIsEmpty(title)) {
			titleView.setText(title);
		}
		// All settings share one Throwable catch, so a setter that fails skips the ones after it
		// but loading still goes ahead. The app cache is capped at 1024*1024*8 bytes, which is 8
		// MB, in the app's cache directory.
		try {
			webView = (WebView) findViewById(R.id.webview);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setSupportZoom(true);
			webView.getSettings().setBuiltInZoomControls(true);
			webView.getSettings().setUseWideViewPort(true);
			webView.getSettings().setLoadWithOverviewMode(true);
			webView.getSettings().setDomStorageEnabled(true);
			webView.getSettings().setAppCacheMaxSize(1024 * 1024 * 8);
			String appCachePath = getApplicationContext().getCacheDir().getAbsolutePath();
			webView.getSettings().setAppCachePath(appCachePath);
			webView.getSettings().setAllowFileAccess(true);
			// These file-URL access setters exist only from API 16; older versions skip them.
			if (android.os.Build.VERSION.SDK_INT >= 16) {
				webView.getSettings().setAllowFileAccessFromFileURLs(false);
				webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
			}
			webView.getSettings().setAppCacheEnabled(true);
		} catch (Throwable e) {
		}
		webView.loadUrl(url);
		// The indicator spins at a constant speed and repeats until hideLoading clears it.
		if (loadingView != null) {
			loadingView.setVisibility(View.VISIBLE);
			Animation ani = AnimationUtils.loadAnimation(WebViewActivity.this, R.anim.loading);
			LinearInterpolator lin = new LinearInterpolator();
			ani.setInterpolator(lin);
			ani.setRepeatCount(Animation.INFINITE);
			loadingIcon.startAnimation(ani);
		}
		// Each client receives the activity so it can reach the static helpers.
		webView.setWebViewClient(new WebViewActivityClient(this));
		WebViewActivityChromeClient wcc = new WebViewActivityChromeClient(this);
		webView.setWebChromeClient(wcc);
	}

	@Override
	protected void onDestroy() {
		if (this.webView != null) {
			// The web view is stopped and hidden at once, but its release is posted on its own
			// handler after the zoom controls timeout minus 500 ms. The other view fields are
			// cleared right away, while webView stays set for the runnable.
			try {
				webView.stopLoading();
				webView.getSettings().setBuiltInZoomControls(true);
				webView.setVisibility(View.GONE);
				this.webView
						.postDelayed(new WebViewReleaseRunnable(this), ViewConfiguration.getZoomControlsTimeout() - 500);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		loadingView = null;
		loadingIcon = null;
		navigationView = null;
		titleView = null;
		backButton = null;
		closeButton = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key follows the same history-first rule as the title-bar back button.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
