/*
 * Stand-in for the Baidu splash ad wrapper: answers "no ad" (see AdProvider).
 */
package com.jalronor.android.partner;

import android.app.Activity;
import android.view.ViewGroup;

public class BaiduAdProvider extends AdProvider {
	public BaiduAdProvider(Activity activity, String adId, AdProviderListener listener, ViewGroup container) {
		super(listener);
	}
}
