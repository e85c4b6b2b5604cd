package com.belnovio.android.context;

/**
 * Runs in the background after the last activity is destroyed: drops the per-app values.
 */
class AppDestroyTask implements Runnable {
	private final BaseAppContext mContext;

	AppDestroyTask(BaseAppContext context) {
		mContext = context;
	}

	@Override
	public void run() {
		mContext.clear();
	}
}
