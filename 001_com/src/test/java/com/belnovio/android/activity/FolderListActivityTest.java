/*
 * Drives the folder picker screen under Robolectric and checks what it saves into VideoData. Each
 * test first builds video files, opens the activity with `open`, then finds rows by folder name
 * with `row`, clicks their enter or tick views and finishes with `save`. After saving, the folders
 * and files VideoData reports are the results. The browse test reopens the screen to untick a
 * folder. The search test passes a bundle of found paths instead of browsing.
 */
package com.belnovio.android.activity;

import static com.belnovio.android.activity.Screens.idleUntil;
import static com.belnovio.android.activity.Screens.video;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belnovio.model.FileItem;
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

@RunWith(RobolectricTestRunner.class)
public class FolderListActivityTest {
	private FolderListActivity activity;

	@Before
	public void setUp() {
		// Both VideoData lists are refreshed before each test so that each test starts from the
		// files on disk and not from lists a previous test cached.
		VideoData.RefreshVideoFolders();
		VideoData.RefreshAllVideoFiles();
	}

	private void open(Intent intent) throws Exception {
		activity = Robolectric.buildActivity(FolderListActivity.class, intent).setup().get();
		// `setup()` returns before the list is filled, so the test waits for an adapter before any
		// row lookup.
		idleUntil(() -> list().getAdapter() != null);
	}

	private ListView list() {
		return (ListView) activity.findViewById(R.id.listView_folder);
	}

	/** The row view for the folder of that name, as the list binds it. */
	private View row(String name) {
		// Each adapter item is a map, and its "FileName" entry is matched against the name.
		// Passing a null convert view makes `getView` build a new row, bound to that item, whose
		// child views take the clicks. An unknown name fails the test at once instead of returning
		// null.
		ListAdapter adapter = list().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (name.equals(((HashMap<?, ?>) adapter.getItem(i)).get("FileName")))
				return adapter.getView(i, null, list());
		throw new AssertionError("no row " + name);
	}

	private void save() throws Exception {
		activity.findViewById(R.id.ToolbarFolderSave).performClick();
		// Saving closes the screen, so a finishing activity marks the point where VideoData holds
		// the new folders.
		idleUntil(() -> activity.isFinishing());
	}

	@Test
	public void browseTickAndSaveAddsThenRemovesAFolder() throws Exception {
		// Two videos sit under Movies (one of them in its subfolder Sub) and one under Music, so
		// the top list shows the two rows Movies and Music.
		File movie = video("Movies/a.mp4", 10);
		video("Movies/Sub/b.mkv", 10);
		video("Music/c.avi", 10);
		open(new Intent(RuntimeEnvironment.getApplication(), FolderListActivity.class));
		row("Movies").findViewById(R.id.FolderItemEnter).performClick();
		idleUntil(() -> list().getAdapter().getCount() == 1);
		assertEquals("Sub", ((TextView) row("Sub").findViewById(R.id.FolderItemName)).getText().toString());
		activity.findViewById(R.id.ToolbarFolderBack).performClick();
		idleUntil(() -> list().getAdapter().getCount() == 2);
		row("Movies").findViewById(R.id.FolderItemCheckBox).performClick();
		assertEquals("1 folders selected", ((TextView) activity.findViewById(R.id.textView_selected)).getText().toString());
		save();
		ArrayList<FileItem> folders = VideoData.getVideoFolder();
		assertEquals(1, folders.size());
		assertEquals(movie.getParent(), folders.get(0).FilePath);
		// Two files are counted for the Movies folder, a.mp4 and Sub/b.mkv, so a saved folder's
		// files include those in its subfolders.
		assertEquals(2, VideoData.getVideoFiles(movie.getParent()).size());

		// In a new screen, ticking the already saved Movies folder unticks it, and after saving no
		// folder and no file is left.
		open(new Intent(RuntimeEnvironment.getApplication(), FolderListActivity.class));
		row("Movies").findViewById(R.id.FolderItemCheckBox).performClick();
		save();
		assertEquals(0, VideoData.getVideoFolder().size());
		assertEquals(0, VideoData.getAllVideoFiles().size());
	}

	@Test
	public void searchResultsSelectEachFolderEvenWhenNamesSharePrefix() throws Exception {
		String root = Environment.getExternalStorageDirectory().getPath();
		ArrayList<String> paths = new ArrayList<String>();
		// The folders s/a and s/ab share the prefix "s/a", and s/a/deep lies inside s/a. The
		// result must hold s/a and s/ab once each and nothing for s/a/deep.
		paths.add(video("s/a/x.mp4", 10).getPath());
		paths.add(video("s/ab/y.mp4", 10).getPath());
		paths.add(video("s/a/deep/z.mp4", 10).getPath());
		Bundle found = new Bundle();
		found.putStringArrayList("paths", paths);
		// The found paths travel as a bundle under "video_paths", with the list inside it under
		// "paths". Saving straight away keeps the folders this list selects.
		open(new Intent(RuntimeEnvironment.getApplication(), FolderListActivity.class).putExtra("video_paths", found));
		save();
		ArrayList<String> saved = new ArrayList<String>();
		for (FileItem folder : VideoData.getVideoFolder())
			saved.add(folder.FilePath);
		assertEquals(2, saved.size());
		assertTrue(saved.contains(root + "/s/a"));
		assertTrue(saved.contains(root + "/s/ab"));
	}
}
