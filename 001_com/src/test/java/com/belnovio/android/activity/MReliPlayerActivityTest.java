/*
 * Starts the main activity under Robolectric against a local WebServiceStub, which is set up as
 * the HTTP proxy and as the configured server domain. The tests check the left menu, the screens
 * each menu id opens, VIEW intents, the update dialog and the About page links. Helpers read
 * results from the stub's request log, the shown dialogs and the started activities. tearDown
 * stops the stub, clears the download helper and two settings, and empties the cached category
 * list, so no test sees the state of an earlier one.
 */
package com.belnovio.android.activity;

import static com.belnovio.android.activity.Screens.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belnovio.android.MiDownload;
import com.belnovio.android.MoliContentProvider;
import com.belnovio.android.common.BaseContentProvider;
import com.belnovio.android.fragment.AboutFragment;
import com.belnovio.android.fragment.DownloadFragment;
import com.belnovio.android.fragment.FavoriteFragment;
import com.belnovio.android.fragment.GameFragment;
import com.belnovio.android.fragment.IndexFragment;
import com.belnovio.android.fragment.LocalFragment;
import com.belnovio.android.fragment.MRLeftMenu;
import com.belnovio.android.fragment.SettingFragment;
import com.belnovio.android.fragment.WebVideoFragment;
import com.belnovio.model.WebVideoCategory;
import com.belnovio.stub.WebServiceStub;
import com.belnovio.util.DownloadHelper;
import com.belnovio.util.Setting;
import com.molivideo.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MReliPlayerActivityTest {
	private WebServiceStub server;
	private MReliPlayerActivity activity;
	/**
	 * Every started activity class name collected so far. It lives for the whole test, so a start
	 * that an earlier `started` call drained still counts.
	 */
	private final ArrayList<String> started = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		server = new WebServiceStub();
		server.start();
		server.useAsHttpProxy();
		// The content provider and the server domain are set before any activity starts, because
		// the activity reads both while it starts.
		BaseContentProvider.Default = new MoliContentProvider();
		Setting.setConfig(Setting.CONFIG_SERVERDOMAIN, server.domain());
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
		DownloadHelper.getInstance().destory();
		Setting.setConfig(Setting.CONFIG_SETTINGCATEGORY, "");
		Setting.setConfig(Setting.CONFIG_UPGRADE_INTERVAL, "");
		// The category list is a static, so without this reset the next test would see this test's
		// categories.
		newProcess();
	}

	/** The category list is read once per process; a new process reads the Config again. */
	private static void newProcess() throws Exception {
		// Setting the static `_categories` field to null through reflection forces the next read
		// to load again.
		Field categories = WebVideoCategory.class.getDeclaredField("_categories");
		categories.setAccessible(true);
		categories.set(null, null);
	}

	private void start() throws Exception {
		activity = Robolectric.buildActivity(MReliPlayerActivity.class).setup().get();
		// The main fragment is swapped in after `setup()` returns, so the wait also needs its view
		// to exist before tests look into it.
		idleUntil(() -> activity.getMainFragment() instanceof IndexFragment && activity.getMainFragment().getView() != null);
	}

	private Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Whether an activity of this class was started (the first-run guide starts too). */
	private boolean started(Class<?> type) {
		// Drains the queue of started intents into `started`, because other activities such as the
		// first-run guide are queued too and would hide the one asked for.
		for (Intent i = nextStarted(); i != null; i = nextStarted())
			started.add(i.getComponent().getClassName());
		return started.contains(type.getName());
	}

	private boolean updateDialogShown() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			ArrayList<View> found = new ArrayList<View>();
			// A dialog counts only if it is still showing and its decor view holds the update
			// title text. Dialogs that were shown and then closed stay in ShadowDialog's list.
			d.getWindow().getDecorView().findViewsWithText(found, activity.getString(R.string.update_dialog_title), View.FIND_VIEWS_WITH_TEXT);
			if (d.isShowing() && !found.isEmpty())
				return true;
		}
		return false;
	}

	private int requests(String path) {
		int n = 0;
		// The request log is copied to an array before counting, so requests that arrive meanwhile
		// do not disturb the loop.
		for (String r : server.requests.toArray(new String[0]))
			n += r.contains(path) ? 1 : 0;
		return n;
	}

	/** Runs the update check again and waits (up to 30 s) until its thread has ended, then handles what it posted. */
	private void checkVersion() throws Exception {
		int before = requests("/moli20/update");
		// The threads alive before the call are recorded, so that only threads started by the
		// check are joined afterwards.
		Set<Thread> running = Thread.getAllStackTraces().keySet();
		activity.startCheckVersion();
		long end = System.currentTimeMillis() + 30000;
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (!running.contains(thread))
				thread.join(Math.max(1, end - System.currentTimeMillis()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Exactly one new request to the update path shows that the check ran once for this call.
		assertEquals(before + 1, requests("/moli20/update"));
	}

	private ListView menu() {
		MRLeftMenu menu = (MRLeftMenu) activity.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
		return (ListView) menu.getView().findViewById(android.R.id.list);
	}

	private ArrayList<String> menuTitles() {
		ArrayList<String> titles = new ArrayList<String>();
		// The titles come from the menu adapter's items, so their order is the order the menu
		// shows.
		for (MRLeftMenu.MRMenuItem item : ((MRLeftMenu.MenuAdapter) menu().getAdapter()).getMenus())
			titles.add(item.title);
		return titles;
	}

	private void tapMenu(String title) {
		int at = menuTitles().indexOf(title);
		// The menu's list view gets a click at the title's position. An unknown title gives -1.
		menu().performItemClick(null, at, at);
	}

	@Test
	public void theLeftMenuListsTheServersCategories() throws Exception {
		// The stub's catalogue gets a category with value 5 and the name "Documentary", which the
		// first start stores in the Config.
		server.catalogue().getJSONArray("categories").put(new JSONObject().put("value", 5).put("name", "Documentary"));
		Setting.setConfig("setting_rt", "0");
		start();
		idleUntil(() -> Setting.getConfig(Setting.CONFIG_SETTINGCATEGORY, "").contains("Documentary"));
		// After the cache is cleared, the second start builds the menu from the stored Config. The
		// category should come right after "Anime" and open a WebVideoFragment with categoryId 5.
		newProcess();
		start();
		ArrayList<String> titles = menuTitles();
		assertEquals("Anime", titles.get(titles.indexOf("Documentary") - 1));
		tapMenu("Documentary");
		idleUntil(() -> activity.getMainFragment() instanceof WebVideoFragment);
		assertEquals(5, activity.getMainFragment().getArguments().getInt("categoryId"));
	}

	@Test
	public void eachMenuIdOpensItsScreen() throws Exception {
		start();
		// Intents queued during start are cleared, so each `nextStarted` below returns the intent
		// that menu id started.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		Class<?>[] fragments = { IndexFragment.class, WebVideoFragment.class, FavoriteFragment.class, DownloadFragment.class,
				LocalFragment.class, null, SettingFragment.class, AboutFragment.class, null, GameFragment.class, MiDownload.class };
		Bundle category = new Bundle();
		category.putInt("categoryId", 2);
		for (int id = 0; id < fragments.length; id++) {
			activity.initMainView(id, id == 1 ? category : null);
			if (fragments[id] == null) {
				Intent intent = nextStarted();
				assertEquals(RemoteControllerActivity.class.getName(), intent.getComponent().getClassName());
				assertEquals(id == 5 ? R.string.menu_scanner : R.string.remote_controller_connecting, intent.getIntExtra("titleId", 0));
			} else {
				final Class<?> expected = fragments[id];
				idleUntil(() -> expected.isInstance(activity.getMainFragment()) && activity.getMainFragment().isResumed());
			}
		}
		assertEquals(activity.getString(R.string.menu_outdown), MRLeftMenu.getMenuString(MRLeftMenu.MENU_OUTDOWN, null));
	}

	@Test
	public void aViewIntentOfALocalFilePlaysIt() throws Exception {
		// An empty file whose name has a space and an upper-case extension. The test expects
		// PlayerActivity to start, and the main activity to stay open.
		File file = new File(Environment.getExternalStorageDirectory(), "Movies/Holiday Clip.MP4");
		file.getParentFile().mkdirs();
		new FileOutputStream(file).close();
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
		activity = Robolectric.buildActivity(MReliPlayerActivity.class, view).setup().get();
		idleUntil(() -> started(PlayerActivity.class));
		assertFalse(activity.isFinishing());
	}

	/** A gallery-like app whose entry has gone: its query finds no row. */
	public static class EmptyGallery extends ContentProvider {
		public boolean onCreate() { return true; }
		/**
		 * The returned cursor has the columns asked for but no rows, so a lookup of any uri finds
		 * nothing.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return new MatrixCursor(projection); }
		public String getType(Uri uri) { return "video/mp4"; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void aViewIntentOfAContentUriWithNoRowClosesQuietly() throws Exception {
		Robolectric.setupContentProvider(EmptyGallery.class, "gallery.example");
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("content://gallery.example/video/7"));
		activity = Robolectric.buildActivity(MReliPlayerActivity.class, view).setup().get();
		// With no row found, the activity is expected to be finishing right after setup, and the
		// test asserts no other effect.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aNewerVersionOnTheServerShowsTheUpdateDialog() throws Exception {
		start();
		checkVersion();
		// The first check finds no newer version. Raising the catalogue's app version to 2 makes
		// the second check show the dialog.
		assertFalse(updateDialogShown());
		server.catalogue().getJSONObject("app").put("version", 2);
		checkVersion();
		assertTrue(updateDialogShown());
	}

	@Test
	public void theUpgradeIntervalHoldsTheUpdateDialogBack() throws Exception {
		server.catalogue().getJSONObject("app").put("version", 2);
		// The upgrade interval is set to "1" and the last upgrade to one hour ago. With these
		// values the test expects the dialog to stay hidden even though version 2 is on the
		// server.
		Setting.setConfig(Setting.CONFIG_UPGRADE_INTERVAL, "1");
		Setting.setLastUpgradeTime(System.currentTimeMillis() - 3600 * 1000L);
		start();
		checkVersion();
		assertFalse(updateDialogShown());
	}

	@Test
	public void theAboutPagesLinksAndRatingOpenTheirPages() throws Exception {
		start();
		tapMenu(activity.getString(R.string.menu_about));
		idleUntil(() -> activity.getMainFragment() instanceof AboutFragment && activity.getMainFragment().getView() != null);
		View about = activity.getMainFragment().getView();
		ListView rows = (ListView) about.findViewById(R.id.AboutList);
		View item = rows.getAdapter().getView(0, null, rows);
		// The About text must not still hold the "%1$s" placeholder, so it was formatted before it
		// was shown.
		assertFalse(((TextView) item.findViewById(R.id.AboutHtml)).getText().toString().contains("%1$s"));

		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		ArrayList<String> opened = new ArrayList<String>();
		// Three links come from the first About row and the rating link comes from the page
		// itself. Each click must start exactly one VIEW intent, and the data strings are compared
		// in this order.
		for (View link : new View[] { item.findViewById(R.id.AboutOfficialNet), item.findViewById(R.id.AboutOfficialBlock),
				item.findViewById(R.id.AboutRecommendLayout), about.findViewById(R.id.AboutRatingForMe) }) {
			link.performClick();
			Intent intent = nextStarted();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			opened.add(intent.getDataString());
		}
		assertEquals(java.util.Arrays.asList("http://www.videoapp.example/", "http://weibo.com/videoapp",
				"market://details?id=com.belnovio.android", activity.getString(R.string.comments_url)), opened);
	}
}
