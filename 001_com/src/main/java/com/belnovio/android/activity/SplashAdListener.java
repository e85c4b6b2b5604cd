/*
 * Each callback posts a status to the splash instead of acting directly. A failure and a close
 * both post STATUS_CLOSE. A shown ad sets loaded, which stops the longest-wait close.
 */
package com.belnovio.android.activity;

import com.jalronor.android.partner.AdProviderListener;

/**
 * Turns an ad provider's callbacks into splash statuses.
 */
class SplashAdListener implements AdProviderListener {
	private final SplashActivity mActivity;

	SplashAdListener(SplashActivity activity) {
		mActivity = activity;
	}

	@Override
	public void onAdShown() {
		SplashActivity.postAdStatus(mActivity, SplashAdStatusTask.STATUS_SHOWN);
	}

	@Override
	public void onAdFailed() {
		SplashActivity.postAdStatus(mActivity, SplashAdStatusTask.STATUS_CLOSE);
	}

	@Override
	public void onAdClosed() {
		SplashActivity.postAdStatus(mActivity, SplashAdStatusTask.STATUS_CLOSE);
	}
}
