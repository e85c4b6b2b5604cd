package com.belnovio.android.activity;

import android.view.View;

import com.belnovio.android.ad.model.AdItem;

/**
 * A tap on the app's own ad image: leave the splash for the app.
 */
class SplashAdClickListener implements View.OnClickListener {
	private final SplashActivity mActivity;

	SplashAdClickListener(SplashActivity activity, AdItem adItem) {
		mActivity = activity;
	}

	@Override
	public void onClick(View v) {
		SplashActivity.closeSplash(mActivity);
	}
}
