/*
 * Runs the local-videos tab over video files and watched folders kept by VideoData. setUp reloads
 * VideoData's folder and file lists, then builds the activity, and open waits until there is one
 * row per watched folder. The tests check the counts and folder rows, that tapping a folder opens
 * its list, that edit mode deletes a folder, that the add row opens the folder chooser, and that a
 * first-use scan offers only the videos it keeps.
 */
package com.belnovio.android.fragment;

import static com.belnovio.android.activity.Screens.clickButton;
import static com.belnovio.android.activity.Screens.idleUntil;
import static com.belnovio.android.activity.Screens.video;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belnovio.android.activity.FolderListActivity;
import com.belnovio.android.activity.MRBaseActivity;
import com.belnovio.android.activity.VideoListActivity;
import com.belnovio.util.Setting;
import com.belnovio.util.VideoData;
import com.molivideo.android.R;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LocalFragmentTest {
	private MRBaseActivity activity;
	private LocalFragment fragment;

	@Before
	public void setUp() {
		// Reloads both lists before the activity is built, so the tab reads them as this test's
		// setup leaves them.
		VideoData.RefreshVideoFolders();
		VideoData.RefreshAllVideoFiles();
		activity = Robolectric.buildActivity(MRBaseActivity.class).setup().get();
	}

	private void open() throws Exception {
		fragment = new LocalFragment();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		activity.getSupportFragmentManager().executePendingTransactions();
		// Folder rows are added asynchronously. The wait ends when there are as many rows as
		// watched folders.
		idleUntil(() -> folders().getChildCount() == VideoData.getVideoFolder().size());
	}

	private ViewGroup folders() {
		return (ViewGroup) fragment.getView().findViewById(R.id.FolderContainer);
	}

	private String rowText(View row) {
		return ((TextView) row.findViewById(R.id.RowText)).getText().toString();
	}

	@Test
	public void showsCountsAndFolderRowsAndEditModeDeletesAFolder() throws Exception {
		// First-use is turned off, so no scan dialog appears.
		Setting.setFristTimeUse(false);
		// The second argument to Screens.video is the size. The first-use test shows that 200 *
		// 1024 passes the scan and 10 does not.
		File movie = video("Movies/a.mp4", 10);
		video("Movies/b.mkv", 10);
		video("Clips/c.avi", 10);
		VideoData.addVideoFolder(movie.getParent());
		VideoData.addVideoFolder(new File(movie.getParentFile().getParentFile(), "Clips").getPath());
		open();
		// All videos: two in Movies plus one in Clips makes 3.
		assertEquals("3", rowText(fragment.getView().findViewById(R.id.RowAllVideo)));
		assertEquals(2, folders().getChildCount());
		View first = folders().getChildAt(0);
		// Clips comes first although it was added second, so rows do not follow the order folders
		// were added in.
		assertEquals("Clips", ((TextView) first.findViewById(R.id.RowName)).getText().toString());
		assertEquals("1", rowText(first));

		// The second row is Movies. Its intent names the folder path under the "Folder" extra.
		folders().getChildAt(1).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(VideoListActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(movie.getParent(), intent.getStringExtra("Folder"));

		activity.getCustomActionBar().getRightView().performClick();
		// In edit mode the add-folder row is hidden.
		assertEquals(View.GONE, fragment.getView().findViewById(R.id.RowAddFolder).getVisibility());
		// In edit mode, tapping Clips selects it instead of opening it.
		first.performClick();
		fragment.getView().findViewById(R.id.DeleteContainer).performClick();
		clickButton(ShadowDialog.getLatestDialog(), R.string.ok);
		idleUntil(() -> folders().getChildCount() == 1);
		assertEquals(1, VideoData.getVideoFolder().size());
		// Only Movies is left, with its two videos.
		assertEquals("2", rowText(fragment.getView().findViewById(R.id.RowAllVideo)));
	}

	@Test
	public void addRowOpensTheFolderChooser() throws Exception {
		Setting.setFristTimeUse(false);
		open();
		fragment.getView().findViewById(R.id.RowAddFolder).performClick();
		assertEquals(FolderListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void firstUseOffersTheFoldersTheScanFinds() throws Exception {
		Setting.setFristTimeUse(true);
		File big = video("DCIM/Camera/v.mp4", 200 * 1024);
		video("DCIM/Camera/small.mp4", 10);
		open();
		// The offer dialog appears only after the scan finishes.
		idleUntil(() -> ShadowDialog.getLatestDialog() != null);
		clickButton(ShadowDialog.getLatestDialog(), R.string.ok);
		idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(FolderListActivity.class.getName(), started.getComponent().getClassName());
		// Only the 200 * 1024 file is offered. The 10-sized file in the same folder is left out.
		ArrayList<String> paths = started.getBundleExtra("video_paths").getStringArrayList("paths");
		assertEquals(1, paths.size());
		assertEquals(big.getPath(), paths.get(0));
		// Answering the offer clears the first-use flag.
		assertFalse(Setting.getFristTimeUse());
	}
}
