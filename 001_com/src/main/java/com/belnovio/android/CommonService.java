package com.belnovio.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Target of the main activity's 15-minute "wakeup" alarm; it only keeps the process alive.
 */
public class CommonService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
