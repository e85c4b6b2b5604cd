/*
 * Keeps a registry that maps each Activity to its BaseActivityContext and forwards lifecycle
 * status codes into it (1 create through 7 destroy). A context is created on status 1 before it is
 * dispatched, and removed on status 7 after its onDestroy runs. Each status that reaches a
 * registered context is then broadcast to observers. Every access to the map is synchronized on
 * the map.
 */
package com.belnovio.android.context;

import android.app.Activity;

import com.belnovio.android.util.ObserverManager;

import java.util.HashMap;
import java.util.Map;

public class ActivityContextManager {
	private static final Map mContextMap = new HashMap();

	private static BaseActivityContext addContext(Activity activity) {
		BaseActivityContext context = new BaseActivityContext(activity);
		synchronized (mContextMap) {
			mContextMap.put(activity, context);
		}
		return context;
	}

	public static BaseActivityContext getContext(Activity activity) {
		synchronized (mContextMap) {
			return (BaseActivityContext) mContextMap.get(activity);
		}
	}

	protected static void onActivityStatus(Activity activity, int status) {
		// An activity that never reported status 1 has no context, so its statuses reach neither a
		// context nor the observers. A code outside 1–7 skips the switch but is still broadcast.
		if (status == 1) {
			addContext(activity);
		}
		BaseActivityContext context = getContext(activity);
		if (context != null) {
			switch (status) {
			case 1: // Activity.onCreate
				context.onCreate();
				break;
			case 2: // Activity.onStart
				context.onStart();
				break;
			case 3: // Activity.onRestart
				context.onRestart();
				break;
			case 4: // Activity.onResume
				context.onResume();
				break;
			case 5: // Activity.onPause
				context.onPause();
				break;
			case 6: // Activity.onStop
				context.onStop();
				break;
			case 7: // Activity.onDestroy
				context.onDestroy();
				removeContext(activity);
				break;
			}
			ObserverManager.getInstance().notify("notify_activity_status_changed", activity,
					Integer.valueOf(status));
		}
	}

	private static BaseActivityContext removeContext(Activity activity) {
		synchronized (mContextMap) {
			return (BaseActivityContext) mContextMap.remove(activity);
		}
	}
}
