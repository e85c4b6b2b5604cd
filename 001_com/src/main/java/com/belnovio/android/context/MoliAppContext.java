/*
 * Extends the app lifecycle with app-specific work: it switches debug logging off, sets the app
 * type, posts delayed tasks on the UI thread when the app becomes active, launches or sees a date
 * change, and loads two native libraries on the first launch.
 */
package com.belnovio.android.context;

import android.content.Context;

import com.belnovio.android.LibraryManager;
import com.belnovio.android.common.AppType;
import com.belnovio.android.util.Utility;

public class MoliAppContext extends BaseAppContext {
	private boolean mIsLibLoaded = false;
	public MoliAppContext(Context ctx)  {
		super(ctx);
	}

	public static MoliAppContext getAppContext()  {
		return ((MoliAppContext) BaseAppContext.getAppContext());
	}

	protected void onActivatedChanged() {
		super.onActivatedChanged();
		if (isActivated()) {
			// Posted 200 ms later on the UI thread, and only on the change to active.
			Utility.postInUIThread(new AppActivatedTask(this), 200);
		}
	}

	protected void onAppCreate() {
		// This runs from the base constructor before this class's field initializers, so it must
		// not rely on instance fields. The flag and the app type are set before super, so the
		// session creation and the create broadcast already see them.
		Utility.DEBUG = false;

		Utility.setAppType(AppType.MoliVideo);
		super.onAppCreate();
	}

	protected void onAppDestroy() {
		super.onAppDestroy();
		Utility.LogD("AppTracker", "app exit");
		Utility.DEBUG = false;
	}

	protected void onAppLaunch() {
		super.onAppLaunch();
		Utility.postInUIThread(new AppLaunchTask(this), 500);
		
		// The flag lives on this instance, so the libraries are loaded on the first launch only,
		// not on each relaunch.
		if (!mIsLibLoaded) {
			LibraryManager.loadLib("ffmpeg");
			LibraryManager.loadLib("anchor3jni");
			
			mIsLibLoaded = true;
		}
		
		Utility.LogD("AppTracker", "app start");
	}

	protected void onAppPause() {
		super.onAppPause();
		Utility.LogD("AppTracker", "app pause");
	}

	protected void onAppResume() {
		super.onAppResume();
		Utility.LogD("AppTracker", "app restart");
	}

	public void onDateChanged() {
		super.onDateChanged();
		// The date-change task is posted only while the app is active.
		if (isActivated()) {
			Utility.postInUIThread(new DateChangedTask(this), 200);
		}
	}
}
