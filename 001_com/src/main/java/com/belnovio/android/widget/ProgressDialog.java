package com.belnovio.android.widget;

import android.app.Activity;
import android.view.View;

import com.belnovio.android.activity.MRBaseActivity;

/**
 * The loading spinner a view shows over itself: the spinner of the screen it is on
 * (MRBaseActivity), which covers the whole screen, so one spinner shows at a time.
 */
public class ProgressDialog {
	private MRBaseActivity _activity;

	public ProgressDialog(Activity activity) {
		_activity = (MRBaseActivity) activity;
	}

	public void showProgressBar(View anchor) {
		_activity.showProgressBar();
	}

	/** Closes the spinner 300 ms later. */
	public void closeProgressBar() {
		_activity.closeProgressBar();
	}

	public void closeProgressBarNow() {
		_activity.closeProgressBarNow();
	}
}
