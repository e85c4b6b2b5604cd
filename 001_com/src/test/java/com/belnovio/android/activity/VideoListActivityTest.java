/*
 * Robolectric tests of the local video list screen over three 10-byte files, a.mkv, b.mp4 and
 * c.avi, written under a Movies folder on external storage. Each test opens VideoListActivity on a
 * tab through open(), which idles the main looper until the list has an adapter. rows() and
 * names() then read the "FileName" of each data row. The tests check sorting, the watched-video
 * filter, clearing the recent list, and, under the launcher started against the web service stub,
 * what a tap or a long press on a row starts.
 */
package com.belnovio.android.activity;

import static com.belnovio.android.activity.Screens.clickButton;
import static com.belnovio.android.activity.Screens.idleUntil;
import static com.belnovio.android.activity.Screens.video;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.belnovio.android.util.MRObserver;
import com.belnovio.android.util.ObserverManager;
import com.belnovio.model.PlayList;
import com.belnovio.stub.WebServiceStub;
import com.belnovio.util.DatabaseHelper;
import com.belnovio.util.Setting;
import com.belnovio.util.VideoData;
import com.molivideo.android.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class VideoListActivityTest {
	private VideoListActivity activity;
	private File folder;

	@Before
	public void setUp() throws Exception {
		// These run before the files are written and the folder is added, so the list starts from
		// the state built below.
		VideoData.RefreshVideoFolders();
		VideoData.RefreshAllVideoFiles();
		// video() returns the file, so its parent is the Movies folder; the intents and the
		// expected paths are built from it.
		folder = video("Movies/a.mkv", 10).getParentFile();
		video("Movies/b.mp4", 10);
		video("Movies/c.avi", 10);
		VideoData.addVideoFolder(folder.getPath());
	}

	private void open(int tab) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoListActivity.class).putExtra("Tab", tab).putExtra("Folder", folder.getPath());
		activity = Robolectric.buildActivity(VideoListActivity.class, intent).setup().get();
		// Setup returns before the list is filled, because the rows arrive through messages that
		// background threads post to the main looper.
		idleUntil(() -> list().getAdapter() != null);
	}

	private ListView list() {
		return (ListView) activity.findViewById(R.id.ListViewVideoFile);
	}

	private ArrayList<Object> rows() {
		// The list carries header and footer views, so its adapter is a HeaderViewListAdapter;
		// unwrapping it leaves only the file rows.
		ListAdapter adapter = ((HeaderViewListAdapter) list().getAdapter()).getWrappedAdapter();
		ArrayList<Object> names = new ArrayList<Object>();
		for (int i = 0; i < adapter.getCount(); i++)
			names.add(((HashMap<?, ?>) adapter.getItem(i)).get("FileName"));
		return names;
	}

	private String names() {
		// This gives strings such as "[a.mkv, b.mp4, c.avi]", which the tests compare exactly.
		return rows().toString();
	}

	private void sortBy(String label) {
		// The action bar's right view opens the sort dialog. Every radio button whose text starts
		// with label is clicked, so a label that is the prefix of several buttons clicks them all.
		activity.getSupportActionBar().getCustomView().findViewById(R.id.RightView).performClick();
		RadioGroup group = (RadioGroup) ShadowDialog.getLatestDialog().findViewById(R.id.radioGroup_sort);
		for (int i = 0; i < group.getChildCount(); i++)
			if (((TextView) group.getChildAt(i)).getText().toString().startsWith(label))
				group.getChildAt(i).performClick();
	}

	private String storedSort() {
		DatabaseHelper db = DatabaseHelper.getInstance();
		// The sort test reads this key after sorting the folder tab and finds "Ext" or "-Ext" in
		// it.
		String value = db.getConfig(Setting.CONFIG_TAB_SORT + 5);
		db.close();
		return value;
	}

	private interface Steps {
		void run(ArrayList<Object> played) throws Exception;
	}

	/** Runs the steps on the folder tab opened under the launcher; played collects what the list asks the player to play. */
	private void underTheLauncher(Steps steps) throws Exception {
		// launch() starts the stub, routes HTTP through it, points the server domain at it, and
		// waits until the home screen is ready.
		WebServiceStub server = new WebServiceStub();
		Screens.launch(server);
		final ArrayList<Object> played = new ArrayList<Object>();
		MRObserver observer = new MRObserver() {
			public void notify(String name, Object sender, Object data) {
				played.add(data);
			}
		};
		// The observer is registered before the list opens, so any play request from the steps is
		// caught. The finally block removes it and stops the stub even when an assertion fails.
		ObserverManager.getInstance().addObserver("notify_playactivity_begin", observer);
		try {
			open(VideoListActivity.TAB_FOLDER);
			steps.run(played);
		} finally {
			ObserverManager.getInstance().removeObserver(observer);
			server.stop();
		}
	}

	/** Taps the row that shows that file, as a finger does. */
	private void tap(String name) {
		// The list first gets a touch-down, as it would from a finger, and then an item click at
		// the row's index in rows(); the clicked view is null.
		list().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		int row = rows().indexOf(name);
		list().performItemClick(null, row, row);
	}

	@Test
	public void folderListSortsByTypeBothWaysAndKeepsTheChoice() throws Exception {
		open(VideoListActivity.TAB_FOLDER);
		assertEquals("[a.mkv, b.mp4, c.avi]", names());
		// The first Type sort orders rows by extension ascending: avi, mkv, mp4 gives c, a, b. The
		// second sort reverses this to b, a, c, and stores "-Ext".
		sortBy("Type");
		idleUntil(() -> names().equals("[c.avi, a.mkv, b.mp4]"));
		assertEquals("Ext", storedSort());
		sortBy("Type");
		idleUntil(() -> names().equals("[b.mp4, a.mkv, c.avi]"));
		assertEquals("-Ext", storedSort());
		// Reopening the tab still shows the reversed order, which shows the choice is read back
		// from the stored config.
		open(VideoListActivity.TAB_FOLDER);
		assertEquals("[b.mp4, a.mkv, c.avi]", names());
	}

	@Test
	public void filterHidesWatchedVideosUntilTheFooterIsTapped() throws Exception {
		DatabaseHelper db = DatabaseHelper.getInstance();
		// Only c.avi gets a play position. The filter then counts it as watched, and the footer
		// reports one hidden video.
		db.updateVideoPlayPosition(new File(folder, "c.avi").getPath(), 0);
		db.close();
		open(VideoListActivity.TAB_VIDEO);
		activity.getSupportActionBar().getCustomView().findViewById(R.id.RightView).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.checkBox1).performClick();
		idleUntil(() -> names().equals("[a.mkv, b.mp4]"));
		TextView footer = (TextView) activity.findViewById(R.id.FooterText);
		assertEquals("1 watched videos hidden", footer.getText().toString());
		((View) footer.getParent()).performClick();
		idleUntil(() -> names().equals("[a.mkv, b.mp4, c.avi]"));
	}

	@Test
	public void recentTabClearsTheRecentList() throws Exception {
		DatabaseHelper db = DatabaseHelper.getInstance();
		db.insertRecentVideoFile(new File(folder, "b.mp4").getPath(), null, 0);
		db.close();
		open(VideoListActivity.TAB_RECENT);
		assertEquals("[b.mp4]", names());
		activity.getSupportActionBar().getCustomView().findViewById(R.id.RightView).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// clickButton taps the last view that shows the clear text, which is the dialog's button.
		clickButton(dialog, R.string.setting_clear);
		idleUntil(() -> activity.findViewById(R.id.NoRecentLayout).getVisibility() == View.VISIBLE);
		// The recent list is empty, but all three files are still known, so clearing removed no
		// videos.
		assertEquals(0, VideoData.getRecentVideoFile().size());
		assertEquals(3, VideoData.getAllVideoFiles().size());
	}

	@Test
	public void underTheLauncherATapPlaysTheListAndALongPressOpensMediaInfo() throws Exception {
		underTheLauncher(played -> {
			tap("b.mp4");
			// One tap posts one PlayList that holds all three rows and starts at the tapped file.
			assertEquals(1, played.size());
			PlayList playList = (PlayList) played.get(0);
			assertEquals(3, playList.getPlayCount());
			assertEquals(new File(folder, "b.mp4").getPath(), playList.getStartItem().videoPath);

			list().getChildAt(rows().indexOf("c.avi")).performLongClick();
			Intent info = shadowOf(activity).getNextStartedActivity();
			assertEquals(MediaInfoActivity.class.getName(), info.getComponent().getClassName());
			assertEquals(new File(folder, "c.avi").getPath(), info.getStringExtra("FilePath"));
		});
	}

	@Test
	public void aTapWhileTheListRefreshesPlaysTheTappedRow() throws Exception {
		underTheLauncher(played -> {
			sortBy("Type");
			// The re-sorted list is built but still waits on the main looper; the old rows show.
			for (long end = System.currentTimeMillis() + 30000; !activity.messageListener.hasMessages(0) && System.currentTimeMillis() < end; )
				Thread.sleep(20);
			tap("b.mp4");
			assertEquals(new File(folder, "b.mp4").getPath(), ((PlayList) played.get(0)).getStartItem().videoPath);
		});
	}
}
