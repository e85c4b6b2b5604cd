/*
 * Runs a full-screen splash screen that shows a startup ad and then closes itself. onCreate arms a
 * 6000 ms max-wait runnable on the shared main handler and starts a background start task. The ad
 * is shown by one of three load methods: a locally stored ad image, or one of two ad providers
 * that report through adListener. The static helpers take the activity as an argument so separate
 * task and listener classes can drive it. The closed flag, once set, turns every later load into a
 * no-op.
 */
package com.belnovio.android.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.belnovio.android.R;
import com.belnovio.android.ad.model.AdItem;
import com.belnovio.android.ad.model.AdPosition;
import com.belnovio.android.util.BitmapUtil;
import com.belnovio.android.util.ObserverManager;
import com.belnovio.android.util.Utility;
import com.jalronor.android.ad.data.AdDataManager;

import java.io.IOException;

import org.json.JSONObject;

public class SplashActivity extends Activity {
	private final static String LOG_TAG = "SplashActivity";
	/**
	 * Set only by closeSplash; each load method checks it first, so an ad that arrives after the
	 * splash has closed adds no views and starts no provider.
	 */
	boolean closed = false;
	boolean loaded = false;
	int counter = 0;
	JSONObject adInfo = null;
	String adUrl = null;
	String adId = null;
	long startTime = 0;
	long endTime = 0;
	ViewGroup contentView = null;
	ViewGroup adContainer = null;
	com.jalronor.android.partner.AdProvider adProvider = null;
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Keeps the root view of the splash layout, the first child of the window's content frame;
		// it is filled in only once the window is attached.
		contentView = (ViewGroup)((ViewGroup) this.getWindow().getDecorView().findViewById(android.R.id.content)).getChildAt(0);		
	}

	private RelativeLayout adLayout = null;
	private ImageView splashImage = null;
	/**
	 * Both runnables are posted on the shared main handler rather than on a view, so onDestroy
	 * must remove them explicitly.
	 */
	private Runnable timeoutRunnable = new SplashTimeoutRunnable(this);
	private Runnable maxWaitRunnable = new SplashMaxWaitRunnable(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.splash);
		adContainer = (ViewGroup)findViewById(R.id.splash_content);
		adLayout = (RelativeLayout)findViewById(R.id.splash_adLayout);
		splashImage = (ImageView)findViewById(R.id.splash_image);
		Utility.getMainHandler().removeCallbacks(maxWaitRunnable);
		// The max wait is armed before the background start task is queued, so it counts from
		// creation and not from when an ad source answers.
		Utility.getMainHandler().postDelayed(maxWaitRunnable, 6000);
		Utility.runInBackground(new SplashStartTask(this));
	}

	protected void onDestroy() {
		super.onDestroy();
		Utility.getMainHandler().removeCallbacks(timeoutRunnable);
		Utility.getMainHandler().removeCallbacks(maxWaitRunnable);
		if (adProvider != null) {
			adProvider.destroy();
		}
		adProvider = null;
		contentView = null;
		adContainer = null;
		adLayout = null;
		adInfo = null;
		adUrl = null;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here, so it never finishes the splash; every other key goes to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * With no stored startup ad it only re-arms the timeout at 3000 ms. Otherwise it adds a
	 * full-screen, center-cropped image and the skip button, decodes the item's image file as
	 * RGB_565 and uses the item's duration as the timeout. For example, a duration of 5000 gives a
	 * 5 s timeout, while a duration of 0 or a failed decode gives 3000 ms.
	 */
	public final void loadMoliAd() {
		if (closed) return;
		Utility.LogD(LOG_TAG, "------------loadMoliAd------------");
		AdItem adItem = AdDataManager.getAd(AdPosition.Startup);
		if (adItem == null) {
			Utility.getMainHandler().removeCallbacks(timeoutRunnable);
			Utility.getMainHandler().postDelayed(timeoutRunnable, 3000);
		} else {
			ImageView adImage = new ImageView(this);
			adImage.setLayoutParams(
					new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			adImage.setScaleType(ScaleType.CENTER_CROP);
			adLayout.addView(adImage);
			setupSkipButton();
			adImage.setOnClickListener(new SplashAdClickListener(this, adItem));
			int timeout = 0;
			if (adItem != null) {
				Bitmap adBitmap = null;
				try {
					adBitmap = BitmapUtil.decodeFile(adItem.imagePath, 1, Bitmap.Config.RGB_565);
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (adBitmap != null){
					startTime = System.currentTimeMillis();
					adImage.setImageBitmap(adBitmap);
					timeout = adItem.duration;
					// startTime and this hand-off of the bitmap happen only when decoding
					// succeeded.
					com.jalronor.android.SplashBitmapHelper.setSplashBitmap(this, adBitmap);
				}
			}
			if (timeout <= 0) {
				timeout = 3000;
			}
			// Removing first leaves only one pending timeout when a load runs more than once.
			Utility.getMainHandler().removeCallbacks(timeoutRunnable);
			Utility.getMainHandler().postDelayed(timeoutRunnable, timeout);
		}
	}

	protected final void loadIFlytekAd() {
		if (closed) return;
		Utility.LogD(LOG_TAG, "------------loadIFlytekAd------------");
		setupSkipButton();
		// The ad area takes the full width at a 640:960 aspect ratio, capped at the screen height,
		// and the splash image gets the rest. On a 720x1280 screen: 720*960/640 = 1080, min(1080,
		// 1280) = 1080, so the image gets 200 for both its width and its height.
		int adViewHeight = Math.min(
				(int)(com.belnovio.display.DisplayHelper.getScreenWidth() * 960.0 / 640 + 0.5),
				com.belnovio.display.DisplayHelper.getScreenHeight());
		int imageHeight = com.belnovio.display.DisplayHelper.getScreenHeight() - adViewHeight;
		LayoutParams imageParams = (LinearLayout.LayoutParams)splashImage.getLayoutParams();
		if (imageParams != null) {
			imageParams.width = imageHeight;
			imageParams.height = imageHeight;
		}
		LayoutParams adParams = (LinearLayout.LayoutParams)adLayout.getLayoutParams();
		if (adParams != null && adViewHeight > 0) {
			adParams.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
			adParams.height = adViewHeight;
		}
		// The provider renders into adLayout and reports through adListener; it is kept in
		// adProvider so onDestroy can destroy it.
		adProvider = new com.jalronor.android.partner.IFlytekAdProvider(this, adId, adListener, adLayout, 1);
		adProvider.load();
	}


	private void setupSkipButton() {
		ImageButton btn = (ImageButton)findViewById(R.id.btn_splash_close);
		btn.setVisibility(View.VISIBLE);
		// setBackground exists only from API 16; older versions need the deprecated
		// setBackgroundDrawable.
		if (android.os.Build.VERSION.SDK_INT >= 16) {
			btn.setBackground(getResources().getDrawable(R.drawable.btn_close_s));
		} else {
			btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_close_s));
		}
		btn.setOnClickListener(new SplashCloseClickListener(this));
	}

	static void postAdStatus(SplashActivity activity, int status) {
		// The status is handed to a task run on the UI thread, so callers on any thread may report
		// it.
		Utility.runInUIThread(new SplashAdStatusTask(activity, status));
	}

	static void loadBaiduAd(SplashActivity activity) {
		if (!activity.closed) {
			Utility.LogD(LOG_TAG, "------------loadBaiduAd------------");
			// This provider renders into adContainer, which is made visible before loading starts.
			activity.adContainer.setVisibility(View.VISIBLE);
			activity.adProvider = new com.jalronor.android.partner.BaiduAdProvider(activity, activity.adId,
					activity.adListener, activity.adContainer);
			activity.adProvider.load();
		}
	}

	static void closeSplash(SplashActivity activity) {
		if (!activity.closed) {
			// The flag is set before the notify, the posted close task and finish, so a second
			// call does nothing and any pending load becomes a no-op.
			activity.closed = true;
			ObserverManager.getInstance().notify("notify_close_splashview", activity, null);
			Utility.runInUIThread(new SplashCloseTask(activity));
			activity.finish();
		}
	}

	/**
	 * Shared by both provider paths; it is created along with the activity, so it is ready before
	 * any load runs.
	 */
	com.jalronor.android.partner.AdProviderListener adListener = new SplashAdListener(this);
}
