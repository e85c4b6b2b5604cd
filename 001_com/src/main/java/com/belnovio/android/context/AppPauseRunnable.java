package com.belnovio.android.context;

/**
 * Posted 30 s after an activity pauses: the app counts as paused unless it was cancelled.
 */
class AppPauseRunnable implements Runnable {
	private final BaseAppContext mContext;

	AppPauseRunnable(BaseAppContext context) {
		mContext = context;
	}

	@Override
	public void run() {
		mContext.onAppPause();
	}
}
