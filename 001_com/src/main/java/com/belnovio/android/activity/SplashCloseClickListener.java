/*
 * An own-ad tap and the display timeout end the same way, through SplashActivity.closeSplash.
 */
package com.belnovio.android.activity;

import android.view.View;

/**
 * The skip button: close the splash.
 */
class SplashCloseClickListener implements View.OnClickListener {
	private final SplashActivity mActivity;

	SplashCloseClickListener(SplashActivity activity) {
		mActivity = activity;
	}

	@Override
	public void onClick(View v) {
		SplashActivity.closeSplash(mActivity);
	}
}
