/*
 * Stand-in for the ad SDK wrappers' callback (an ad service, not rebuilt).
 */
package com.jalronor.android.partner;

public interface AdProviderListener {
	void onAdShown();

	void onAdFailed();

	void onAdClosed();
}
