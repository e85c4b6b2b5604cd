/*
 * Logs the app session id under the AppTracker tag when preparation's background step runs.
 */
package com.belnovio.android.context;

import com.belnovio.android.util.Utility;

/**
 * The background half of prepareApp.
 */
class AppPrepareTask implements Runnable {
	private final BaseAppContext mContext;

	AppPrepareTask(BaseAppContext context) {
		mContext = context;
	}

	@Override
	public void run() {
		Utility.LogD("AppTracker", "app prepared, session " + mContext.getAppSessionId());
	}
}
