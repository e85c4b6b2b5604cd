package com.belnovio.android.context;

import com.belnovio.android.util.Utility;

/**
 * Posted by MoliAppContext: records that the app was date changed.
 */
class DateChangedTask implements Runnable {
	private final MoliAppContext mContext;

	DateChangedTask(MoliAppContext context) {
		mContext = context;
	}

	@Override
	public void run() {
		Utility.LogD("AppTracker", "app date changed, launch " + mContext.getLaunchSessionId());
	}
}
