package com.belnovio.android.activity;

/**
 * Runs on the UI thread as the splash closes: records when it ended.
 */
class SplashCloseTask implements Runnable {
	private final SplashActivity mActivity;

	SplashCloseTask(SplashActivity activity) {
		mActivity = activity;
	}

	@Override
	public void run() {
		mActivity.endTime = System.currentTimeMillis();
	}
}
