/*
 * Each broadcast increments the count field it shares with the YKService it was built for, then
 * logs the new total under the "YK" tag.
 */
package com.jalronor.android.partner.yk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belnovio.android.util.Utility;

/**
 * Receives the partner plugin's broadcasts for YKService and counts them.
 */
class YKReceiver extends BroadcastReceiver {
	private final YKService mService;

	YKReceiver(YKService service) {
		mService = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		mService.count++;
		Utility.LogD("YK", "YKPlugin broadcast " + mService.count);
	}
}
