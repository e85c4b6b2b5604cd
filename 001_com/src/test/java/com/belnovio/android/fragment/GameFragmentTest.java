/*
 * Runs the game tab with the game SDK rooted in a per-test temporary folder. openTab builds the
 * activity, initialises the SDK on the given root, adds the fragment and then runs the main
 * looper. The tests check the listed games, that running a game creates its folder, shows a toast
 * and broadcasts a shortcut, that clear-all empties the root after a confirmation, and that a root
 * which cannot be created leads to a retry dialog.
 */
package com.belnovio.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.belnovio.android.activity.MRBaseActivity;
import com.chukong.cocosplay.tiny.CocosPlayTiny;
import com.molivideo.android.R;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameFragmentTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private MRBaseActivity activity;
	private GameFragment fragment;

	/** The SDK root is what MyApplication gives CocosPlayTiny.init; here a folder of the test's. */
	private void openTab(File root) {
		activity = Robolectric.buildActivity(MRBaseActivity.class).setup().get();
		// Init runs before the fragment is added, so the tab's first load already uses this root.
		CocosPlayTiny.init(activity, "test", root.getPath());
		fragment = new GameFragment();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		activity.getSupportFragmentManager().executePendingTransactions();
		idle();
	}

	private static void idle() {
		// Advances the paused main looper by one second of virtual time, running every task due in
		// that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private ListAdapter games() {
		return ((ListView) fragment.getView().findViewById(R.id.game_list_view)).getAdapter();
	}

	@Test
	public void listsTheGamesWithNamesAndRatings() {
		openTab(tmp.getRoot());
		assertEquals(3, games().getCount());
		// A null convertView and a null parent make the adapter build a new row for item 1.
		View row = games().getView(1, null, null);
		assertEquals("Kart Dash", ((TextView) row.findViewById(R.id.apk_name)).getText().toString());
		// Ratings are floats, so the comparison allows a tolerance of 0.01.
		assertEquals(3.5f, ((RatingBar) row.findViewById(R.id.app_star)).getRating(), 0.01f);
	}

	@Test
	public void rowButtonRunsTheGameWithAShortcutEvenWhenThePreferenceIsOff() {
		// With the shortcut preference off, running from the row button is still expected to
		// broadcast a shortcut.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("shortcut", false).commit();
		openTab(tmp.getRoot());
		games().getView(0, null, null).findViewById(R.id.apk_process_btn).performClick();
		idle();
		// Running the first game creates its folder g1001 under the SDK root. The broadcast below
		// names that game "Tower Builder".
		assertTrue(new File(tmp.getRoot(), "g1001").isDirectory());
		assertEquals(activity.getString(R.string.game_exit), ShadowToast.getTextOfLatestToast());
		List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
		// Only the most recent broadcast is checked. It carries the shortcut's name.
		assertEquals("Tower Builder", sent.get(sent.size() - 1).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
	}

	@Test
	public void clearAllAsksThenClearsTheCacheFolder() throws Exception {
		openTab(tmp.getRoot());
		File cached = new File(tmp.getRoot(), "g1002/res.bin");
		cached.getParentFile().mkdirs();
		cached.createNewFile();
		// RightView in the action bar opens the clear-all confirmation.
		activity.getCustomActionBar().getRightView().performClick();
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		// Nothing is deleted while the dialog is only showing.
		assertTrue(cached.exists());
		ArrayList<View> found = new ArrayList<View>();
		// Any view whose text matches OK is collected, and only the Buttons among them are
		// clicked.
		dialog.findViewsWithText(found, activity.getString(R.string.ok), View.FIND_VIEWS_WITH_TEXT);
		for (View v : found)
			if (v instanceof Button)
				v.performClick();
		// Clearing finishes outside the main looper. The loop sleeps in real time and drains the
		// looper until a toast appears or 30 seconds pass, and the assertion below then reports a
		// timeout.
		for (long end = System.currentTimeMillis() + 30000; ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end; ) {
			Thread.sleep(20);
			idle();
		}
		assertEquals(activity.getString(R.string.clear_all_cache_ok), ShadowToast.getTextOfLatestToast());
		assertFalse(cached.getParentFile().exists());
		// Only the root's contents go. The root folder itself remains.
		assertTrue(tmp.getRoot().isDirectory());
	}

	@Test
	public void failedPrepareShowsRetryDialogAndRetryLoadsTheList() throws Exception {
		File plainFile = tmp.newFile("plain");
		// A folder cannot be made beneath an ordinary file, so preparing this root fails and the
		// retry dialog appears.
		openTab(new File(plainFile, "GameCache"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.retry), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// Removing the file lets the retry create the folder and load the three games.
		plainFile.delete();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(3, games().getCount());
	}
}
