/*
 * Stand-in for the iFlytek splash ad wrapper: answers "no ad" (see AdProvider).
 */
package com.jalronor.android.partner;

import android.app.Activity;
import android.view.ViewGroup;

public class IFlytekAdProvider extends AdProvider {
	public IFlytekAdProvider(Activity activity, String adId, AdProviderListener listener, ViewGroup container, int type) {
		super(listener);
	}
}
