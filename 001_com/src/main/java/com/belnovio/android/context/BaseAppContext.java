/*
 * Derives an app-wide lifecycle from activity status codes and broadcasts it. onActivityStatus
 * keeps the list of live activities in Utility. The first activity created starts a launch, and
 * the last one destroyed tears the app down. A pause of the app waits 30 s and is cancelled by any
 * create, destroy or resume in between. App statuses (1 create, 2 launch, 3 resume, 4 pause, 5
 * destroy) go to observers and to the data plugin, but only in the main process. It also caches
 * screen dimensions in landscape order and runs a one-time preparation step.
 */
package com.belnovio.android.context;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.belnovio.android.plugin.IDataPlugin;
import com.belnovio.android.plugin.PluginFactory;
import com.belnovio.android.util.ObserverManager;
import com.belnovio.android.util.Utility;
import com.jalronor.android.creater.BaseCreater;
import com.jalronor.android.creater.ViewCreater;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class BaseAppContext extends BaseContext {
	/**
	 * The constructor does not fill this in; getAppContext returns null until setAppContext is
	 * called.
	 */
	private static BaseAppContext mAppContext = null;
	private boolean mActivated = false;
	private final String LOG_TAG = "BaseAppContext";
	private String mAppSessionId = null;
	private String mLaunchSessionId = null;
	private long mLaunchTime = -1L;
	private long mActivatedTime = -1L;
	private Runnable mAppPauseRunnable = new AppPauseRunnable(this);
	private boolean mAppPrepared = false;
	private final Object mAppLock = new Object();

	public BaseAppContext(Context context) {
		Utility.setContext(context);
		onAppCreate();
	}

	public static BaseAppContext getAppContext() {
		return mAppContext;
	}

	private void onAppStatusChanged(int status) {
		if (Utility.isMainProcess()) {
			ObserverManager.getInstance().notify("notify_app_status_changed", this,
					Integer.valueOf(status));
			// Plugin errors are caught here, so a failing plugin cannot break the lifecycle that
			// called this.
			try {
				if (PluginFactory.single().hasPlugin("dataplugin")) {
					IDataPlugin dataPlugin = PluginFactory.single().getDataPlugin();
					if (dataPlugin != null && dataPlugin.hasMethod("alivehandler")) {
						Map alivePlugindata = new HashMap();
						alivePlugindata.put("status", status);
						dataPlugin.callMethodWithMap("alivehandler", alivePlugindata);
					}
				}
			} catch (Throwable throwable) {
				throwable.printStackTrace();
			}
		}
	}

	public static void setAppContext(BaseAppContext appContext) {
		mAppContext = appContext;
	}

	public ViewCreater createViewCreater(Context context, BaseCreater creater,
			String className, ViewCreater defaultCreater) {
		return null;
	}

	public long getActivatedDuration() {
		// mActivatedTime is -1 while inactive, so an inactive app reports 0 rather than a negative
		// duration.
		if (mActivatedTime > 0L) {
			return System.currentTimeMillis() - mActivatedTime;
		}
		return 0L;
	}

	public long getActivatedTime() {
		return this.mActivatedTime;
	}

	public String getAppSessionId() {
		return this.mAppSessionId;
	}

	public int getHSize(int px) {
		// Scales a size designed for a 1080-high screen: with a height of 720, 100 gives
		// 100*720/1080 = 66, since integer division drops the fraction.
		return px * getHeigth() / 1080;
	}

	private int _height = 0;
	private int _width = 0;

	public int getHeigth() {
		// Width and height are filled together and stored as longer and shorter side, so a
		// 1080x1920 portrait screen gives height 1080 and width 1920. With no window manager both
		// stay 0, and the next call tries again.
		if (_height == 0) {
			WindowManager wm = getWindowManager();
			if (wm != null) {
				DisplayMetrics metrics = new DisplayMetrics();
				wm.getDefaultDisplay().getMetrics(metrics);
				_width = Math.max(metrics.widthPixels, metrics.heightPixels);
				_height = Math.min(metrics.widthPixels, metrics.heightPixels);
			}
		}
		return _height;
	}

	public long getLaunchDuration() {
		if (mLaunchTime > 0L)
			return System.currentTimeMillis() - mLaunchTime;
		return 0;
	}

	public String getLaunchSessionId() {
		return mLaunchSessionId;
	}

	public long getLaunchTime() {
		return mLaunchTime;
	}

	public int getSize(int px) {
		// Scales a size designed for a 1920-wide screen: with a width of 1280, 100 gives
		// 100*1280/1920 = 66.
		return px * getWidth() / 1920;
	}

	public int getWidth() {
		if (_width == 0) {
			WindowManager wm = getWindowManager();
			if (wm != null) {
				DisplayMetrics metrics = new DisplayMetrics();
				wm.getDefaultDisplay().getMetrics(metrics);
				_width = Math.max(metrics.widthPixels, metrics.heightPixels);
				_height = Math.min(metrics.widthPixels, metrics.heightPixels);
			}
		}
		return _width;
	}

	public WindowManager getWindowManager() {
		WindowManager wm = null;
		// Uses the current Activity's window manager when there is one, and otherwise the system
		// window service from the application context.
		Context cctx = Utility.getCurrentContext();
		if (cctx != null && cctx instanceof Activity) {
			wm = ((Activity) cctx).getWindowManager();
		} else {
			Context ctx = Utility.getContext();
			if (ctx != null) {
				wm = (WindowManager) ctx.getSystemService("window");
			}
		}
		return wm;
	}

	public boolean handleRequest(Context context, String path) {
		return false;
	}

	public boolean isActivated() {
		return this.mActivated;
	}

	public boolean isAppPrepared() {
		return mAppPrepared;
	}

	private Boolean mLowMemory = null;

	public boolean isLowMemory() {
		// Decided once and cached: total memory in MB must exceed 600, so a device with 512 MB
		// counts as low memory. Below API 16, where totalMem is missing, the answer is always low
		// memory.
		if (mLowMemory == null) {
			if (android.os.Build.VERSION.SDK_INT >= 16) {
				if (Utility.getMemoryInfo().totalMem / 1048576L > 600) {
					mLowMemory = false;
				} else {
					mLowMemory = true;
				}
			} else {
				mLowMemory = true;
			}
		}
		return mLowMemory;
	}

	protected void onActivatedChanged() {
		Utility.LogD(LOG_TAG, "onActivatedChanged mActivated="
				+ String.valueOf(this.mActivated));
		if (this.mActivated)
			this.mActivatedTime = System.currentTimeMillis();
		else
			this.mActivatedTime = -1;
	}

	public void onActivityStatus(Activity activity, int status) {
		// Status 1 adds the activity and launches the app when it is the only one. Status 7
		// removes it and destroys the app when none remain. Status 5 queues the delayed pause, and
		// status 4 cancels it and resumes an inactive app. When one activity hands off to another,
		// the first one's pause is cancelled by the next one's create or resume.
		switch (status) {
		case 1:
			Utility.addContext(activity);
			Utility.getMainHandler().removeCallbacks(mAppPauseRunnable);
			if (Utility.getContextSize() == 1)
				onAppLaunch();
			break;
		case 7:
			Utility.removeContext(activity);
			Utility.getMainHandler().removeCallbacks(mAppPauseRunnable);
			if (Utility.getContextSize() == 0) {
				onAppDestroy();
			}
			break;
		case 5:
			Utility.getMainHandler().postDelayed(mAppPauseRunnable, 30 * 1000);
			break;
		case 4:
			Utility.getMainHandler().removeCallbacks(mAppPauseRunnable);
			if (!mActivated) {
				onAppResume();
			}
		}
		// Forwarded after the app-level handling, for every status including codes not handled
		// above.
		ActivityContextManager.onActivityStatus(activity, status);
	}

	protected void onAppCreate() {
		// The app session id is made once per context and copied into Utility; the launch session
		// id is renewed on each launch.
		Utility.SESSIONID_APP = this.mAppSessionId = UUID.randomUUID().toString();
		Utility.LogD(LOG_TAG, "onAppCreate mAppSessionId="
				+ this.mAppSessionId);
		onAppStatusChanged(1);
	}

	protected void onAppDestroy() {
		Utility.LogD(LOG_TAG, "onAppDestroy");
		if (mActivated) {
			mActivated = false;
			onActivatedChanged();
		}
		// Resetting to -1 makes getLaunchDuration return 0 until the next launch.
		mLaunchTime = -1;
		onAppStatusChanged(5);
		Utility.runInBackground(new AppDestroyTask(this));
	}

	protected void onAppLaunch() {
		mLaunchTime = System.currentTimeMillis();
		mLaunchSessionId = UUID.randomUUID().toString();
		Utility.LogD(LOG_TAG, "onAppLaunch mLaunchSessionId="
				+ this.mLaunchSessionId);
		if (!mActivated) {
			mActivated = true;
			onActivatedChanged();
		}
		onAppStatusChanged(2);
	}

	protected void onAppPause() {
		Utility.LogD(LOG_TAG, "onAppPause");
		if (mActivated) {
			mActivated = false;
			onActivatedChanged();
		}
		onAppStatusChanged(4);
	}

	protected void onAppResume() {
		Utility.LogD(LOG_TAG, "onAppResume");
		if (!mActivated) {
			mActivated = true;
			onActivatedChanged();
		}
		onAppStatusChanged(3);
	}

	public void onDateChanged() {
		Utility.LogD(LOG_TAG, "onDateChanged");
	}
	
	protected void onPrepare() {
	}

	public final void prepareApp() {
		// Runs once under the lock: onPrepare runs on the calling thread and the prepare task is
		// only queued. mAppPrepared and the "notify_app_prepared" broadcast are set before that
		// background task has finished.
		synchronized (mAppLock) {
			if (!mAppPrepared) {
				Utility.LogD("Debug", "start prepareApp");
				onPrepare();
				Utility.runInBackgroundAsync(new AppPrepareTask(this));
				mAppPrepared = true;
				ObserverManager.getInstance().notify("notify_app_prepared", this, null);
				Utility.LogD("Debug", "end prepareApp");
			}
		}
	}

	public Object runMethod(ViewCreater creater, String methodName, String[] args) {
		return null;
	}
}
