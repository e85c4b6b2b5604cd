package com.belnovio.android.activity;

/**
 * The longest wait for an ad: close the splash unless an ad is showing.
 */
class SplashMaxWaitRunnable implements Runnable {
	private final SplashActivity mActivity;

	SplashMaxWaitRunnable(SplashActivity activity) {
		mActivity = activity;
	}

	@Override
	public void run() {
		if (!mActivity.loaded)
			SplashActivity.closeSplash(mActivity);
	}
}
