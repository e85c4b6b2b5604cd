/*
 * Stand-in for the ad SDK wrappers (ad services are not rebuilt): every provider answers "no ad".
 */
package com.jalronor.android.partner;

public abstract class AdProvider {
	private final AdProviderListener mListener;

	protected AdProvider(AdProviderListener listener) {
		mListener = listener;
	}

	public void load() {
		mListener.onAdFailed();
	}

	public void destroy() {
	}
}
