package com.belnovio.android.context;

import com.belnovio.android.util.Utility;

/**
 * Posted by MoliAppContext: records that the app was launched.
 */
class AppLaunchTask implements Runnable {
	private final MoliAppContext mContext;

	AppLaunchTask(MoliAppContext context) {
		mContext = context;
	}

	@Override
	public void run() {
		Utility.LogD("AppTracker", "app launched, launch " + mContext.getLaunchSessionId());
	}
}
