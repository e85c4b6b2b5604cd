package com.belnovio.android;

import android.app.Activity;

/**
 * Activity lifecycle hooks called by the base activities.
 */
public class AliveHelper {
	public static void onCreated(Activity activity) {
	}

	public static void onPause(Activity activity) {
	}

	public static void onResume(Activity activity) {
	}
}
