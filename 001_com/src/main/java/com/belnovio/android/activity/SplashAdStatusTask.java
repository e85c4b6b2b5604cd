package com.belnovio.android.activity;

/**
 * Acts on an ad status on the UI thread: load the app's own, iFlytek's or Baidu's ad, or close.
 */
class SplashAdStatusTask implements Runnable {
	static final int STATUS_CLOSE = -1;
	static final int STATUS_MOLI = 0;
	static final int STATUS_IFLYTEK = 1;
	static final int STATUS_BAIDU = 2;
	static final int STATUS_SHOWN = 3;

	private final SplashActivity mActivity;
	private final int mStatus;

	SplashAdStatusTask(SplashActivity activity, int status) {
		mActivity = activity;
		mStatus = status;
	}

	@Override
	public void run() {
		switch (mStatus) {
		case STATUS_MOLI:
			mActivity.loadMoliAd();
			break;
		case STATUS_IFLYTEK:
			mActivity.loadIFlytekAd();
			break;
		case STATUS_BAIDU:
			SplashActivity.loadBaiduAd(mActivity);
			break;
		case STATUS_SHOWN:
			mActivity.loaded = true;
			break;
		default:
			SplashActivity.closeSplash(mActivity);
		}
	}
}
