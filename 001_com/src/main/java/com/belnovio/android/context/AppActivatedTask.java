package com.belnovio.android.context;

import com.belnovio.android.util.Utility;

/**
 * Posted by MoliAppContext: records that the app was activated.
 */
class AppActivatedTask implements Runnable {
	private final MoliAppContext mContext;

	AppActivatedTask(MoliAppContext context) {
		mContext = context;
	}

	@Override
	public void run() {
		Utility.LogD("AppTracker", "app activated, launch " + mContext.getLaunchSessionId());
	}
}
