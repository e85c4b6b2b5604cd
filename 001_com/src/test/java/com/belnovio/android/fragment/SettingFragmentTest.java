/*
 * Runs the settings page of the main activity, started through Screens.launch with a local
 * web-service stub that tearDown stops. open switches the main view to Settings and rebuilds the
 * page from the list's first adapter row. The helpers tap rows, pick dialog entries and read
 * stored values straight from the config database. The tests check that choices are stored and
 * shown again, that the folder pickers save, that OK keeps a preset definition and playlist style,
 * that a higher download limit starts a pending download, and that recommended apps load on Wi-Fi.
 */
package com.belnovio.android.fragment;

import static com.belnovio.android.activity.Screens.clickButton;
import static com.belnovio.android.activity.Screens.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belnovio.android.activity.FileExplorerActivity;
import com.belnovio.android.activity.MReliPlayerActivity;
import com.belnovio.android.activity.Screens;
import com.belnovio.android.model.VideoDefinition;
import com.belnovio.model.Downloading;
import com.belnovio.model.Downloading.DOWNLOADSTATUS;
import com.belnovio.model.PlayList;
import com.belnovio.stub.WebServiceStub;
import com.belnovio.util.DatabaseHelper;
import com.belnovio.util.DownloadHelper;
import com.belnovio.util.Setting;
import com.molivideo.android.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {
	private WebServiceStub server;
	private MReliPlayerActivity main;
	private View page;

	@Before
	public void setUp() throws Exception {
		server = new WebServiceStub();
		main = Screens.launch(server);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Opens Settings from the left menu's entry and returns its page. */
	private View open() throws Exception {
		// The page is built asynchronously. The wait covers the fragment switch, its view and the
		// list's adapter.
		main.initMainView(6, null);
		idleUntil(() -> main.getMainFragment() instanceof SettingFragment && main.getMainFragment().getView() != null
				&& ((ListView) main.getMainFragment().getView().findViewById(R.id.SettingList)).getAdapter() != null);
		ListView list = (ListView) main.getMainFragment().getView().findViewById(R.id.SettingList);
		// Drains the activities started so far, so pickFolder's next read sees only the picker
		// that its row starts.
		while (shadowOf(main).getNextStartedActivity() != null)
			; // what the start started (the first-use guide)
		// Row 0 is the whole page, built fresh from stored settings each time. Calling open again
		// therefore shows what was saved, and the page field used by text and dialog is updated.
		return page = list.getAdapter().getView(0, null, list);
	}

	private String text(int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	/** Taps the row and returns the dialog it opens. */
	private Dialog dialog(int row) {
		page.findViewById(row).performClick();
		return ShadowDialog.getLatestDialog();
	}

	/** Taps an entry of the dialog's choice list, then the button. */
	private static void pick(Dialog dialog, int position, int button) {
		((ListView) dialog.findViewById(R.id.DialogContentList)).performItemClick(null, position, position);
		clickButton(dialog, button);
	}

	private static String stored(String key) {
		DatabaseHelper db = DatabaseHelper.getInstance();
		String value = db.getConfig(key);
		// Closes the helper after each read.
		db.close();
		return value;
	}

	@Test
	public void aChoiceIsStoredAndShownWhenTheScreenOpensAgain() throws Exception {
		open();
		// The third entry, at position 2, stores "20".
		pick(dialog(R.id.SettingRecentCount), 2, R.string.ok);
		assertEquals("20", stored(Setting.CONFIG_PLAY_RECENTCOUNT));
		assertEquals("Recent items shown: 20", text(R.id.SettingRecentCountDesc));
		// Reopening rebuilds the page, so the text shown here comes from storage and not from the
		// old view.
		open();
		assertEquals("Recent items shown: 20", text(R.id.SettingRecentCountDesc));
	}

	/** Taps the row, ticks the named folder in the picker it starts, and saves. */
	private void pickFolder(int row, int type, String name) {
		page.findViewById(row).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		// The picker's type extra is 3 for the download folder and 2 for the capture folder.
		assertEquals(type, intent.getIntExtra("type", 0));
		FileExplorerActivity picker = Robolectric.buildActivity(FileExplorerActivity.class, intent).setup().get();
		ListView list = (ListView) picker.findViewById(R.id.listView_folder);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View folder = list.getAdapter().getView(i, null, list);
			// Every row whose name matches is clicked.
			if (name.equals(((TextView) folder.findViewById(R.id.FolderItemName)).getText().toString()))
				folder.performClick();
		}
		picker.findViewById(R.id.ToolbarFolderSave).performClick();
	}

	@Test
	public void folderPickersSaveTheDownloadAndTheCaptureFolder() throws Exception {
		File root = Environment.getExternalStorageDirectory();
		File movies = new File(root, "Movies"), capture = new File(root, "Capture");
		movies.mkdirs();
		capture.mkdirs();
		// Both folders start elsewhere, so saving Movies is a visible change.
		Setting.setDownloadingFolder(new File(root, "Download").getPath());
		Setting.setVideoCapturePath(capture.getPath());
		open();
		pickFolder(R.id.layout_settingdownloadingfolder, 3, "Movies");
		assertEquals(movies.getPath(), stored("download_folder"));
		assertEquals(getString(R.string.setting_downloadingfolder_des) + movies.getPath(), text(R.id.settingdownloadingfolderdesc));
		pickFolder(R.id.layout_videoCapture, 2, "Movies");
		assertEquals(movies.getPath(), stored(Setting.CONFIG_VIEDOCAPTUERPATH));
		assertEquals(getString(R.string.setting_videoCapture_desc) + movies.getPath(), text(R.id.SettingVideoCaptureDesc));
	}

	@Test
	public void okWithoutATapKeepsTheStoredDefinitionAndPlaylistStyle() throws Exception {
		// Stored before the screen opens (the player's own controls write both).
		Setting.setPlayDefinition(VideoDefinition.VideoDefinition_BluRay.ordinal());
		Setting.setPlayListStyle(PlayList.PlayListStyle.Random);
		open();
		clickButton(dialog(R.id.SettingDefinition), R.string.setting_ok);
		assertEquals(VideoDefinition.VideoDefinition_BluRay.ordinal(), Setting.getPlayDefinition());
		Dialog style = dialog(R.id.SettingPlayNext);
		// The list opens with the stored Random style checked at position 4, which is why OK alone
		// keeps it.
		assertEquals(4, ((ListView) style.findViewById(R.id.DialogContentList)).getCheckedItemPosition());
		clickButton(style, R.string.setting_ok);
		assertEquals(PlayList.PlayListStyle.Random, Setting.getPlayListStyle());
	}

	@Test
	public void maximumDownloadsChangeStartsTheNextDownloadAtOnce() throws Exception {
		// The stand-in behind a gate that holds segment requests, so both downloads stay running.
		CountDownLatch gate = new CountDownLatch(1);
		HttpServer gated = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		gated.createContext("/", ex -> {
			try {
				if (ex.getRequestURI().getPath().endsWith(".ts"))
					gate.await();
			} catch (InterruptedException e) {
			}
			// Once past the gate, every request is handled by the web-service stub.
			server.handle(ex);
		});
		// A cached pool gives each exchange its own thread, so blocked segment requests do not
		// stall other requests.
		gated.setExecutor(Executors.newCachedThreadPool());
		gated.start();
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The download code is told that an active, connected Wi-Fi network is present.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		DownloadHelper helper = DownloadHelper.getInstance();
		try {
			// A limit of one download at a time keeps the second download pending.
			Setting.setDownloadCount(1);
			int[] ids = new int[2];
			for (int site = 1; site <= 2; site++) {
				String url = "http://127.0.0.1:" + gated.getAddress().getPort() + "/media/101/1011/" + site + "/0.m3u8";
				// The page URL comes from the media URL. For site 1, /media/101/1011/1/0.m3u8
				// becomes /page/101/1011/1/0.html.
				helper.queue(url, "Harbor Lights", url.replace("/media/", "/page/").replace(".m3u8", ".html"));
				ids[site - 1] = Downloading.getDownloadingByUrl(url).id;
			}
			// Under the limit of 1, the first download runs and the second waits.
			idleUntil(() -> Downloading.getDownloadingById(ids[0]).status == DOWNLOADSTATUS.DOWNLOADING);
			assertEquals(DOWNLOADSTATUS.PENDING, Downloading.getDownloadingById(ids[1]).status);
			open();
			// The entry at position 1 raises the limit to 2, and the pending download should then
			// start without any further step.
			pick(dialog(R.id.download_video), 1, R.string.ok);
			assertEquals("2", stored(Setting.CONFIG_DOWNLOAD));
			idleUntil(() -> Downloading.getDownloadingById(ids[1]).status == DOWNLOADSTATUS.DOWNLOADING);
		} finally {
			// The gate opens first, so the blocked handlers finish before the helper and the
			// server shut down.
			gate.countDown();
			helper.destory();
			gated.stop(0);
		}
	}

	private String getString(int id) {
		return main.getString(id);
	}

	@Test
	public void onWifiTheRecommendedAppsComeFromTheService() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// This sets the network info for TYPE_WIFI, not the active network as in the download
		// test.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		open();
		// Waits until the service's app list has filled the third app name slot.
		idleUntil(() -> "Weather Now".equals(text(R.id.textview_appname_third)));
		assertEquals("Photo Frame", text(R.id.textview_appname_first));
		assertEquals(View.VISIBLE, page.findViewById(R.id.layout_specialtopic).getVisibility());
	}
}
