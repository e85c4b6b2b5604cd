/*
 * Exercises DownloadHelper's HLS downloads against a WebServiceStub and a second HttpServer that
 * passes every request to the stub, but holds each .ts segment request on a latch until the test
 * opens it. Downloads are queued through helper.queue, and their state is followed by polling
 * Downloading rows. DownloadListActivity's row sheets drive play, pause, resume and delete. The
 * gated server keeps a download in DOWNLOADING for as long as a test needs. tearDown opens the
 * latch first, so waiting handlers finish before the helper is destroyed and both servers stop.
 */
package com.belnovio.util;

import static java.nio.charset.StandardCharsets.UTF_8;
import static com.belnovio.android.activity.Screens.clickButton;
import static com.belnovio.android.activity.Screens.clickInSheet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import com.belnovio.android.MoliContentProvider;
import com.belnovio.android.activity.DownloadListActivity;
import com.belnovio.android.activity.Screens;
import com.belnovio.android.common.BaseContentProvider;
import com.belnovio.android.util.MRObserver;
import com.belnovio.android.util.ObserverManager;
import com.belnovio.android.view.DownloadCellView;
import com.belnovio.model.Downloading;
import com.belnovio.model.Downloading.DOWNLOADSTATUS;
import com.belnovio.model.PlayList;
import com.belnovio.model.WebVideo;
import com.belnovio.stub.WebServiceStub;
import com.molivideo.android.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DownloadHelperTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private WebServiceStub stub;
	/** The same stand-in behind a gate: segment requests wait until the test opens it. */
	private HttpServer gated;
	private final CountDownLatch gate = new CountDownLatch(1);
	/** The paths the gated stand-in was asked for, in order. */
	private final Queue<String> gatedRequests = new ConcurrentLinkedQueue<String>();
	private DownloadHelper helper;
	private DownloadListActivity list;

	@Before
	public void setUp() throws Exception {
		stub = new WebServiceStub();
		stub.start();
		// Port 0 lets the system choose a free port; a backlog of 0 means the system default.
		gated = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The path is recorded before any wait, so the count reflects requests made, not requests
		// answered. An interrupt ends the wait and the request is still served.
		gated.createContext("/", ex -> {
			gatedRequests.add(ex.getRequestURI().getPath());
			try {
				if (ex.getRequestURI().getPath().endsWith(".ts"))
					gate.await();
			} catch (InterruptedException e) {
			}
			stub.handle(ex);
		});
		// A thread per request: without an executor, one .ts request blocked on the gate would
		// also hold up playlist requests from other downloads.
		gated.setExecutor(Executors.newCachedThreadPool());
		gated.start();
		// What the launcher does at start: the app's data source and the bundled databases.
		BaseContentProvider.Default = new MoliContentProvider();
		DBHelper.checkDatabase();
		Setting.setDownloadingFolder(tmp.getRoot().getPath());
		// Two downloads may run at once; some tests lower this to one.
		Setting.setDownloadCount(2);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		helper = DownloadHelper.getInstance();
	}

	@After
	public void tearDown() {
		// Opens the gate before destroying the helper, so no segment handler is left waiting.
		gate.countDown();
		helper.destory();
		gated.stop(0);
		stub.stop();
	}

	/** The stand-in site's 60 s episode on site 1 or 2: an HLS playlist of six segments. */
	private String media(int site) {
		return stub.baseUrl() + "/media/101/1011/" + site + "/0.m3u8";
	}

	private String gatedMedia(int site) {
		// Same path with the stub's port swapped for the gated server's, so only the port changes.
		return media(site).replace(":" + stub.port() + "/", ":" + gated.getAddress().getPort() + "/");
	}

	private int queue(String url) {
		// The referrer is built from the url, for example /media/101/1011/1/0.m3u8 becomes
		// /page/101/1011/1/0.html. The test fails if the queue refuses the url, and the new row's
		// id is returned.
		assertTrue(helper.queue(url, "Harbor Lights", url.replace("/media/", "/page/").replace(".m3u8", ".html")));
		return Downloading.getDownloadingByUrl(url).id;
	}

	/**
	 * Re-reads the row every 50 ms for up to 30 s and fails if the status is never reached. A
	 * deleted row comes back null and fails with a NullPointerException.
	 */
	private Downloading waitFor(int id, DOWNLOADSTATUS status) throws InterruptedException {
		Downloading d = Downloading.getDownloadingById(id);
		for (long end = System.currentTimeMillis() + 30000; d.status != status && System.currentTimeMillis() < end; ) {
			Thread.sleep(50);
			d = Downloading.getDownloadingById(id);
		}
		assertEquals(status, d.status);
		return d;
	}

	@Test
	public void queuedDownloadIsFetchedAndCompletes() throws Exception {
		Downloading d = waitFor(queue(media(1)), DOWNLOADSTATUS.DOWNLOADED);
		assertEquals(100, d.progress);
		// 60000 is the episode's 60 s in milliseconds; the finished local playlist must end with
		// the end-list tag.
		assertEquals(60000, d.duration);
		assertTrue(d.size > 0);
		assertTrue(new String(Files.readAllBytes(new File(d.getM3u8FilePath()).toPath()), UTF_8).endsWith("#EXT-X-ENDLIST\n"));
	}

	/** Opens the download list (once) and taps the download's row, which opens its action sheet. */
	private DownloadCellView tapRow(int id) {
		// The activity is built once per test; idling for 100 ms lets posted list updates apply
		// before the row is tapped.
		if (list == null)
			list = Robolectric.buildActivity(DownloadListActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return (DownloadCellView) Screens.tapRow(list.getWindow().getDecorView(), id);
	}

	@Test
	public void finishedDownloadIsListedAndPlaysFromItsSheet() throws Exception {
		int id = queue(media(1));
		waitFor(id, DOWNLOADSTATUS.DOWNLOADED);
		DownloadCellView cell = tapRow(id);
		assertEquals(list.getString(R.string.download_finish),
				((TextView) cell.findViewById(R.id.downloadItem_videoState)).getText().toString());

		final Object[] played = new Object[1];
		// Records the data of the notify_playactivity_begin event and is removed right after the
		// click; the play list's current item must be the local playlist path.
		MRObserver observer = (name, sender, data) -> played[0] = data;
		ObserverManager.getInstance().addObserver("notify_playactivity_begin", observer);
		clickInSheet(list, R.string.play_video);
		ObserverManager.getInstance().removeObserver(observer);
		assertEquals(Downloading.getM3u8FilePath(id), ((PlayList) played[0]).getCurrentItem().videoPath);
	}

	@Test
	public void downloadsOfAGoneWebVideoJoinTheWebPageGroup() {
		// Web video 7001 exists, 7002 was deleted; no download comes from a web page.
		WebVideo video = new WebVideo();
		video.id = 7001;
		video.name = "Harbor Lights";
		WebVideo.insert(video);
		DBHelper db = DBHelper.getInstance(DBHelper.DATABASE_NAME_MAIN);
		for (int webVideoId : new int[] { 7001, 7002 })
			db.executeNonQuery("insert into Downloading (Name,Status,Size,WebVideoId) values (?,?,?,?)",
					new Object[] { "Harbor Lights", DOWNLOADSTATUS.DOWNLOADED.ordinal(), 0, webVideoId });
		db.close();
		ArrayList<HashMap<String, Object>> groups = Downloading.getAggregateList();
		assertEquals(2, groups.size());
		assertEquals("7001", groups.get(0).get("Id"));
		assertEquals("1", groups.get(0).get("TotalCount"));
		// The ids have different types: the first group's Id is the String "7001", while the group
		// holding the 7002 download has the Integer -999.
		assertEquals(-999, groups.get(1).get("Id"));
		assertEquals("1", groups.get(1).get("TotalCount"));
		assertEquals("1", groups.get(1).get("DownloadedCount"));
	}

	@Test
	public void duplicateIsRefused() {
		queue(media(1));
		// The same media url is refused even with a different referrer.
		assertFalse(helper.queue(media(1), "Harbor Lights", "http://example.com/other.html"));
		// An episode of a web video from a site the app doesn't know: a second copy is refused too.
		String page = stub.baseUrl() + "/page/101/1011/2/0.html";
		assertTrue(helper.queue(media(2), "Harbor Lights 0", page, 101, 1011, 0));
		// The url differs only by "?again", but with the same site and episode ids the second copy
		// is still refused.
		assertFalse(helper.queue(media(2) + "?again", "Harbor Lights 0", page, 101, 1011, 0));
	}

	@Test
	public void pauseStopsAndResumeFinishes() throws Exception {
		// Through the gated server the segments stay blocked, so the download remains DOWNLOADING
		// until pause. Pause must make it STOPPED at once, and it finishes only after the gate
		// opens and it is begun again.
		int id = queue(gatedMedia(1));
		waitFor(id, DOWNLOADSTATUS.DOWNLOADING);
		tapRow(id);
		clickInSheet(list, R.string.pause_download);
		assertEquals(DOWNLOADSTATUS.STOPPED, Downloading.getDownloadingById(id).status);
		gate.countDown();
		tapRow(id);
		clickInSheet(list, R.string.begin_download);
		waitFor(id, DOWNLOADSTATUS.DOWNLOADED);
	}

	@Test
	public void cancelRemovesRowAndFolderAndKeepsOthersRunning() throws Exception {
		int a = queue(gatedMedia(1)), b = queue(gatedMedia(2));
		waitFor(a, DOWNLOADSTATUS.DOWNLOADING);
		waitFor(b, DOWNLOADSTATUS.DOWNLOADING);
		File folder = new File(Downloading.getM3u8Folder(a));
		tapRow(a);
		// Delete asks for confirmation, and OK must remove both the row and its m3u8 folder at
		// once while b, which still holds a slot, later finishes.
		clickInSheet(list, R.string.popup_delete);
		clickButton(ShadowDialog.getLatestDialog(), R.string.ok);
		assertNull(Downloading.getDownloadingById(a));
		assertFalse(folder.exists());
		gate.countDown();
		waitFor(b, DOWNLOADSTATUS.DOWNLOADED);
	}

	@Test
	public void onlyTheSlotCountRunsAtOnce() throws Exception {
		Setting.setDownloadCount(1);
		int a = queue(gatedMedia(1)), b = queue(gatedMedia(2));
		waitFor(a, DOWNLOADSTATUS.DOWNLOADING);
		// With one slot, b stays PENDING for as long as a is held at the gate.
		assertEquals(DOWNLOADSTATUS.PENDING, Downloading.getDownloadingById(b).status);
		gate.countDown();
		waitFor(b, DOWNLOADSTATUS.DOWNLOADED);
	}

	@Test
	public void startingAPendingDownloadWhileASlotIsFreeLeavesTheActiveOneRunning() throws Exception {
		// b waits while there is one slot; then the setting is back at two, with one download active.
		Setting.setDownloadCount(1);
		int a = queue(gatedMedia(1)), b = queue(gatedMedia(2));
		waitFor(a, DOWNLOADSTATUS.DOWNLOADING);
		// Back at two slots with one active, beginning b must use the free slot and leave a
		// running.
		Setting.setDownloadCount(2);
		tapRow(b);
		clickInSheet(list, R.string.begin_download);
		waitFor(b, DOWNLOADSTATUS.DOWNLOADING);
		assertEquals(DOWNLOADSTATUS.DOWNLOADING, Downloading.getDownloadingById(a).status);
		gate.countDown();
		waitFor(a, DOWNLOADSTATUS.DOWNLOADED);
		// a was never stopped and started over: its playlist was fetched once.
		assertEquals(1, Collections.frequency(gatedRequests, new URL(gatedMedia(1)).getPath()));
	}
}
