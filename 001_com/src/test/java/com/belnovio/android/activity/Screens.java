package com.belnovio.android.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import com.belnovio.android.MoliContentProvider;
import com.belnovio.android.common.BaseContentProvider;
import com.belnovio.stub.WebServiceStub;
import com.belnovio.util.Setting;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Not a test: what the local-library and settings tests share. */
public class Screens {

	/** A file of that size under the external storage folder (a real temp folder here). */
	public static File video(String path, int size) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), path);
		file.getParentFile().mkdirs();
		RandomAccessFile raf = new RandomAccessFile(file, "rw");
		raf.setLength(size);
		raf.close();
		return file;
	}

	/** Idles the main looper until the condition holds (background threads post to it). */
	public static void idleUntil(Callable<Boolean> done) throws Exception {
		for (long end = System.currentTimeMillis() + 30000; !done.call() && System.currentTimeMillis() < end; ) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertTrue(done.call());
	}

	public static void clickButton(Dialog dialog, int textId) {
		ArrayList<View> found = new ArrayList<View>();
		dialog.getWindow().getDecorView().findViewsWithText(found, dialog.getContext().getString(textId), View.FIND_VIEWS_WITH_TEXT);
		found.get(found.size() - 1).performClick();
	}

	/** Taps the list row tagged with that id (a download's row) among the views under root, and returns it. */
	public static View tapRow(View root, int id) {
		View row = root.findViewWithTag(id);
		ListView rows = (ListView) row.getParent();
		rows.performItemClick(row, rows.getPositionForView(row), id);
		return row;
	}

	/** The popup window (an action sheet) shown last; dialogs and activities are other windows. */
	public static View sheet(Activity activity) {
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
		for (int i = windows.size() - 1; ; i--)
			if (((WindowManager.LayoutParams) windows.get(i).getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_PANEL)
				return windows.get(i);
	}

	/** Taps the button with that text on the sheet the activity shows last. */
	public static void clickInSheet(Activity activity, int textId) {
		ArrayList<View> found = new ArrayList<View>();
		sheet(activity).findViewsWithText(found, activity.getString(textId), View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	/** Starts the launcher as the Start run does, against the given web service stand-in. */
	public static MReliPlayerActivity launch(WebServiceStub server) throws Exception {
		server.start();
		server.useAsHttpProxy();
		if (BaseContentProvider.Default == null)
			BaseContentProvider.Default = new MoliContentProvider();
		Setting.setConfig(Setting.CONFIG_SERVERDOMAIN, server.domain());
		MReliPlayerActivity activity = Robolectric.buildActivity(MReliPlayerActivity.class).setup().get();
		Start.waitUntilReady(activity);
		return activity;
	}
}
