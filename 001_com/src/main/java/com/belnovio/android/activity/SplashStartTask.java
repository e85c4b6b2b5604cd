package com.belnovio.android.activity;

/**
 * Runs off the main thread when the splash opens: the app's own ad is tried first.
 */
class SplashStartTask implements Runnable {
	private final SplashActivity mActivity;

	SplashStartTask(SplashActivity activity) {
		mActivity = activity;
	}

	@Override
	public void run() {
		SplashActivity.postAdStatus(mActivity, SplashAdStatusTask.STATUS_MOLI);
	}
}
