package com.belnovio.android.activity;

/**
 * The ad's display time is up: close the splash.
 */
class SplashTimeoutRunnable implements Runnable {
	private final SplashActivity mActivity;

	SplashTimeoutRunnable(SplashActivity activity) {
		mActivity = activity;
	}

	@Override
	public void run() {
		SplashActivity.closeSplash(mActivity);
	}
}
