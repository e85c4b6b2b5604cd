package com.belnovio.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.belnovio.android.activity.MReliPlayerActivity;
import com.belnovio.android.activity.Screens;
import com.belnovio.android.activity.ShareActivity;
import com.belnovio.android.activity.VideoListActivity;
import com.belnovio.ftpserver.Defaults;
import com.belnovio.ftpserver.FTPServerService;
import com.belnovio.model.Downloading;
import com.belnovio.model.FileItem;
import com.belnovio.util.Setting;
import com.belnovio.util.VideoData;
import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPTransferType;
import com.molivideo.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;

/** Phone-to-phone sharing with the other phone played by the test over 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoopbackWifi.class, instrumentedPackages = "com.belnovio.android.util.Utility")
public class ShareTest {
	/**
	 * Gives each test fresh files for the videos it sends and a folder to act as the peer's FTP
	 * root.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private SharePeer peer;
	private ShareHelper helper;
	/**
	 * Set only by the tests that build the FTP service; stopShare destroys it only when it is
	 * non-null.
	 */
	private ServiceController<FTPServerService> ftp;
	private ActivityController<MReliPlayerActivity> main;
	private ActivityController<?> screen;

	@Before
	public void startShare() throws Exception {
		LoopbackWifi.up();
		// Without this sensor, getDefaultSensor in the shake test would have no accelerometer to
		// find and send events for.
		shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		main = Robolectric.buildActivity(MReliPlayerActivity.class).create();
		helper = ShareHelper.getInstance();
		// Sharing starts asynchronously, so the wait below polls until isStarted is true and
		// isStarting is false.
		MReliPlayerActivity.startShare();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return helper.isStarted() && !helper.isStarting;
			}
		});
		// Each test gets a new peer on a free port chosen by the system, so port() differs between
		// tests.
		peer = new SharePeer();
	}

	@After
	public void stopShare() throws Exception {
		// The peer may already be closed (the poke test closes it); closing a ServerSocket a
		// second time does nothing.
		peer.close();
		if (screen != null)
			screen.destroy();
		main.destroy();
		helper.stop();
		helper.dispose();
		if (ftp != null)
			ftp.destroy();
	}

	private static SensorManager sensors() {
		return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	}

	/**
	 * Runs the main-looper tasks that fall due within the next 500 ms of simulated time, which
	 * delivers the handler messages the share code posts.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/**
	 * Polls for up to 30 s of real time, idling the looper and sleeping 100 ms each round so
	 * background threads make progress; the condition is checked once more afterwards and the test
	 * fails if it is still false.
	 */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 30000; !condition.call() && System.currentTimeMillis() < end; ) {
			idle();
			Thread.sleep(100);
		}
		assertTrue(condition.call());
	}

	/**
	 * Idles first so that a dialog posted to the looper is showing, then clicks every Button in
	 * the latest dialog whose text contains the string. If there is no dialog, the test fails with
	 * a NullPointerException.
	 */
	private static void click(int textId) {
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		ArrayList<View> found = new ArrayList<View>();
		dialog.getWindow().getDecorView().findViewsWithText(found, RuntimeEnvironment.getApplication().getString(textId), View.FIND_VIEWS_WITH_TEXT);
		for (View view : found)
			if (view instanceof Button)
				view.performClick();
	}

	/**
	 * The peer as the app sees it: loopback IP and the peer's own port. The same name is sent by
	 * peerConnects.
	 */
	private RemoteService peerService() {
		RemoteService service = new RemoteService();
		service.setName("Peer330100007f");
		service.setIP("127.0.0.1");
		service.setPort(peer.port());
		return service;
	}

	/**
	 * The answer is set before connectTo, so the peer's reply to the first connection request
	 * carries connect-result 1 and token peerTok. The return value is the token the app put in its
	 * request, which the peer must send back on later calls to the app.
	 */
	private String connectToPeer(final RemoteService service) throws Exception {
		peer.answers.put("_moli_connection", "connect-result: 1\r\nconnect-token: peerTok\r\n");
		helper.connectTo(service);
		String appToken = peer.await("_moli_connection").get("token");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return service.getConnected();
			}
		});
		return appToken;
	}

	/** The peer asks to connect and the user answers on the dialog; returns the peer's record of the answer. */
	private Map<String, String> peerConnects(int button) throws Exception {
		// The peer announces itself with its name, its port and its token; the app shows a dialog,
		// and the click answers it.
		assertEquals(200, SharePeer.call("_moli_connection?name=Peer330100007f&port=" + peer.port() + "&token=peerTok"));
		click(button);
		return peer.await("_moli_connection_answer");
	}

	/**
	 * The Random is seeded by size, so a given size always produces the same bytes; the returned
	 * array is used for comparisons.
	 */
	private static byte[] write(File file, int size) throws Exception {
		byte[] data = new byte[size];
		new Random(size).nextBytes(data);
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
		return data;
	}

	@Test
	public void sendsAVideoAndItsSubtitleToThePeer() throws Exception {
		File video = new File(tmp.getRoot(), "clip.mp4");
		byte[] videoData = write(video, 300000);
		byte[] subtitleData = write(new File(tmp.getRoot(), "clip.srt"), 2000);
		File peerFolder = tmp.newFolder("peer");
		// The FTP service is built after chrootDir is set, so files the app sends land in
		// peerFolder.
		Defaults.chrootDir = peerFolder.getPath();
		ftp = Robolectric.buildService(FTPServerService.class).create();
		// Answering file-size 0 tells the app that the peer holds none of the file, so the upload
		// starts from the beginning.
		peer.answers.put("_moli_getfilesize", "file-size: 0\r\n");
		String appToken = connectToPeer(peerService());

		FileItem item = new FileItem();
		item.FilePath = video.getPath();
		item.FileSize = video.length();
		ArrayList<FileItem> files = new ArrayList<FileItem>();
		files.add(item);
		helper.askForUploading(files);
		Map<String, String> offer = peer.await("_moli_upload");
		assertEquals("clip.mp4", offer.get("file"));
		assertEquals("300000", offer.get("size"));
		assertEquals("peerTok", offer.get("token"));
		// The peer accepts with result 1, the app's token and fileSize 0.
		SharePeer.call("_moli_upload_answer?result=1&token=" + appToken + "&fileSize=0");

		final File sentSubtitle = new File(peerFolder, "clip.srt");

		// Only the subtitle is waited for; the video is compared straight after, so the test
		// expects it to be complete by then.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return sentSubtitle.length() == 2000;
			}
		});
		assertArrayEquals(videoData, Files.readAllBytes(new File(peerFolder, "clip.mp4").toPath()));
		assertArrayEquals(subtitleData, Files.readAllBytes(sentSubtitle.toPath()));
	}

	@Test
	public void receivesAFileAndADownloadedVideo() throws Exception {
		// On agree, the app's answer carries its token in _token, and that token must match
		// helper.getToken.
		String appToken = peerConnects(R.string.agree).get("_token");
		assertEquals(helper.getToken(), appToken);
		File incoming = new File(Setting.getIncomingFolder());
		// Registers 100000 total, free and available blocks for the incoming folder, so any
		// free-space lookup on it has room for the 5000-byte offer.
		ShadowStatFs.registerStats(incoming, 100000, 100000, 100000);
		SharePeer.call("_moli_upload?port=" + peer.port() + "&file=movie.mp4&size=5000&url=&count=1&token=" + appToken);
		click(R.string.agree);
		Map<String, String> answer = peer.await("_moli_upload_answer");
		assertEquals("1", answer.get("result"));
		// fileSize 0: nothing of movie.mp4 is in the incoming folder yet.
		assertEquals("0", answer.get("fileSize"));
		// Agreeing starts the FTP service through an intent. Robolectric only records the intent,
		// so the test builds the service from it.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(FTPServerService.class.getName(), started.getComponent().getClassName());
		ftp = Robolectric.buildService(FTPServerService.class, started).create();

		byte[] movie = write(tmp.newFile(), 5000);
		FTPClient client = new FTPClient("127.0.0.1", 2101, 5000, "UTF-8");
		client.login("anonymous", "anonymous");
		client.setType(FTPTransferType.BINARY);
		client.put(movie, "movie.mp4");
		// This two-byte upload is later expected as seg0.ts in the folder of the download row
		// created by the move call.
		client.put(new byte[] { 7, 7 }, "seg0.ts?MoliVideoDownLoadFile");
		client.quit();
		assertArrayEquals(movie, Files.readAllBytes(new File(incoming, "movie.mp4").toPath()));

		// The url is percent-encoded; size 2 matches the segment uploaded above. The row is found
		// by its referrer, ref1.
		SharePeer.call("_moli_move_downloadedfile?port=" + peer.port() + "&filename=Movie&url=http%3A%2F%2Fv.example%2Fm.m3u8&referrer=ref1&mediaInfo=&size=2&duration=60&token=" + appToken);
		Downloading row = Downloading.getDownloadingByReferrer("ref1");
		assertEquals("Movie", row.name);
		assertTrue(new File(Downloading.getM3u8Folder(row.id), "seg0.ts").exists());
	}

	@Test
	public void resumeOffsetIsReadWithTheClientsLowerCaseHeaderName() throws Exception {
		String appToken = peerConnects(R.string.agree).get("_token");
		// A partial 1234-byte file is put in the incoming folder, and the getfilesize answer must
		// report exactly that length.
		write(new File(Setting.getIncomingFolder(), "part.mp4"), 1234);
		java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:8070/_moli_getfilesize?port=" + peer.port() + "&file=part.mp4&size=5000&url=&token=" + appToken).openConnection();
		assertEquals("1234", connection.getHeaderFields().get("file-size").get(0));
	}

	@Test
	public void refusingAConnectionTellsThePeerAndKeepsNoPeer() throws Exception {
		// Refusing sends result 0 with the peer's own token, and no remote service is kept.
		Map<String, String> answer = peerConnects(R.string.refuse);
		assertEquals("0", answer.get("result"));
		assertEquals("peerTok", answer.get("token"));
		assertNull(helper.getRemoteService());
	}

	@Test
	public void shareScreenConnectsToAListedPeerAndDisconnects() throws Exception {
		screen = Robolectric.buildActivity(ShareActivity.class).setup();
		ShareActivity share = (ShareActivity) screen.get();
		RemoteService service = peerService();
		// The peer is put straight into the service list, and MESSAGE_GETDEVICELIST makes the
		// screen show it without any discovery.
		helper.getServiceList().put(service.getName(), service);
		share.MessageListener.sendEmptyMessage(ShareHelper.MESSAGE_GETDEVICELIST);
		idle();
		peer.answers.put("_moli_connection", "connect-result: 1\r\nconnect-token: peerTok\r\n");
		android.widget.ListView list = (android.widget.ListView) share.findViewById(R.id.share_listView);
		// Clicking the first row connects to the peer, so its connection answer is set just
		// before.
		list.getAdapter().getView(0, null, list).performClick();
		peer.await("_moli_connection");
		final View connected = share.findViewById(R.id.connectedLayout);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return connected.getVisibility() == View.VISIBLE;
			}
		});

		// Disconnecting sends the peer's token to _moli_disconnection; after idling, the connected
		// layout is gone and the device list is back.
		share.findViewById(R.id.disconnectionButton).performClick();
		assertEquals("peerTok", peer.await("_moli_disconnection").get("token"));
		idle();
		assertNull(helper.getRemoteService());
		assertEquals(View.GONE, connected.getVisibility());
		assertEquals(View.VISIBLE, share.findViewById(R.id.deviceList).getVisibility());
	}

	@Test
	public void cancellingWhileThePeerIsSlowIgnoresItsLateAcceptance() throws Exception {
		// The peer is slow: a client that has not sent its request yet holds the peer's one
		// thread, so the app's connection request waits unanswered.
		Socket earlier = new Socket(InetAddress.getLoopbackAddress(), peer.port());
		// The peer will accept once it reaches the app's request, but only after the cancel has
		// been clicked.
		peer.answers.put("_moli_connection", "connect-result: 1\r\nconnect-token: peerTok\r\n");
		helper.connectTo(peerService());
		click(R.string.cancel);
		Dialog connecting = ShadowDialog.getLatestDialog();
		// The app's requests now waiting for the peer, each on a thread of its own.
		final List<Thread> waiting = new ArrayList<Thread>();
		// Collects every thread whose stack has a frame of a class under the HttpRequest name,
		// nested classes included, each thread once.
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
			for (StackTraceElement frame : thread.getValue())
				if (frame.getClassName().startsWith("com.belnovio.android.net.util.HttpRequest") && !waiting.contains(thread.getKey()))
					waiting.add(thread.getKey());
		// Sending a request on the earlier socket releases the peer's accept loop: it answers "/_"
		// with no extra headers, then reaches the app's connection request.
		earlier.getOutputStream().write("GET /_ HTTP/1.0\r\n\r\n".getBytes("UTF-8"));
		peer.await("_moli_connection");
		// Once all the collected threads have ended, the late acceptance has been handled, so the
		// checks below see its full effect.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (Thread thread : waiting)
					if (thread.isAlive())
						return false;
				return true;
			}
		});
		earlier.close();
		idle();
		// The latest dialog is still the one from before, so the late acceptance opened no new
		// dialog.
		assertEquals("no dialog after the cancelled connection", connecting, ShadowDialog.getLatestDialog());
		assertFalse(connecting.isShowing());
		assertNull(helper.getRemoteService());
	}

	@Test
	public void pokeLoopMarksASilentPeerOffline() throws Exception {
		final RemoteService service = peerService();
		connectToPeer(service);
		// The first poke proves the loop is running; closing the peer makes later pokes fail.
		peer.await("_moli_poke");
		peer.close();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return service.getOffline();
			}
		});
		// The peer is marked offline while still counted as connected, and the last share log
		// entry carries the offline message.
		assertTrue(service.getConnected());
		String offline = RuntimeEnvironment.getApplication().getString(R.string.share_message_offline);
		assertEquals(offline, helper.getShareLogs().get(helper.getShareLogs().size() - 1).message);
	}

	@Test
	public void peerReadsBackANickWithPlusAndQuotes() throws Exception {
		// The nick has a plus, a space and double quotes. getInfo reads it back from the app's own
		// server, and the value must come back exactly, with the plus not turned into a space.
		Setting.setShareName("Tom+Ann \"TV\"");
		final RemoteService self = new RemoteService();
		self.setIP("127.0.0.1");
		self.setPort(ShareHelper.HTTPSERVER_PORT);
		helper.getInfo(self);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return self.getNick() != null;
			}
		});
		assertEquals("Tom+Ann \"TV\"", self.getNick());
	}

	@Test
	public void shakingTheMainScreenOpensTheShareScreen() {
		Sensor accelerometer = sensors().getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// A z reading of 20. All started activities are drained, and the test passes if any of
		// them is ShareActivity.
		shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 0, 20 }).build());
		boolean opened = false;
		for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;)
			opened |= ShareActivity.class.getName().equals(next.getComponent().getClassName());
		// The static flag is reset before the assertion, so it is cleared even when the assertion
		// fails.
		ShareActivity.willStart = false;
		assertTrue(opened);
	}

	@Test
	public void videoListShowsTheShareStripWhileConnected() throws Exception {
		screen = Robolectric.buildActivity(VideoListActivity.class).setup();
		// The strip is looked up before connecting; it must be visible while connected and gone
		// after disconnect.
		View strip = screen.get().findViewById(R.id.ShareLayout);
		connectToPeer(peerService());
		idle();
		assertEquals(View.VISIBLE, strip.getVisibility());
		helper.disconnect();
		idle();
		assertEquals(View.GONE, strip.getVisibility());
	}

	@Test
	public void aDraggedSampleLeftAloneForTenSecondsIsDismissed() throws Exception {
		VideoData.RefreshVideoFolders();
		VideoData.RefreshAllVideoFiles();
		// The folder of a created video is added, so the video tab has at least one row to drag.
		VideoData.addVideoFolder(Screens.video("Movies/a.mkv", 10).getParent());
		connectToPeer(peerService());
		screen = Robolectric.buildActivity(VideoListActivity.class, new Intent(RuntimeEnvironment.getApplication(), VideoListActivity.class).putExtra("Tab", VideoListActivity.TAB_VIDEO)).setup();
		final android.widget.ListView list = (android.widget.ListView) screen.get().findViewById(R.id.ListViewVideoFile);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getChildCount() > 0;
			}
		});
		// A down event at (5, 5) gives the list a touch position before the long click starts the
		// drag.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		list.getChildAt(0).performLongClick();
		// As the peer's answer to a sample does; the timer's own samples then keep the answers coming.
		main.get().SendMessage(17);
		ViewGroup content = (ViewGroup) screen.get().findViewById(android.R.id.content);
		// The sample is taken as the last child added to the content view, and it must become GONE
		// without any further touch.
		final View sample = content.getChildAt(content.getChildCount() - 1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return sample.getVisibility() == View.GONE;
			}
		});
	}
}
