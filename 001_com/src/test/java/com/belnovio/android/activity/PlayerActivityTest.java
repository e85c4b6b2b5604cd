/*
 * Plays generated local MP4 headers, and one HTTP-served file, in PlayerActivity under
 * Robolectric. It checks durations, the playlist order, operation codes, keys, decoder fallback,
 * subtitles, saved positions, captures, background notifications and audio tracks. `mp4`, `box`,
 * `soundTrak` and `mp4WithTwoAudioTracks` write just enough box structure for the player to read a
 * duration, a size and sound tracks. `launch` records each controller in `sStarted`, and tearDown
 * destroys those still alive. Tests start with `start` and then move time on with `play` or wait
 * with `waitFor`. `waitFor` runs the main looper while the player works on its own thread.
 */
package com.belnovio.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.belnovio.android.player.ImgSubtitle;
import com.belnovio.android.player.ImgSubtitleItem;
import com.belnovio.android.player.NativePlayer;
import com.belnovio.android.util.ObserverManager;
import com.belnovio.android.view.player.ChoiceVerticalView;
import com.belnovio.android.view.player.PlayerController;
import com.belnovio.model.PlayItem;
import com.belnovio.model.PlayList;
import com.belnovio.util.DatabaseHelper;
import com.belnovio.util.Setting;
import com.molivideo.android.R;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

	/**
	 * Static, so `launch` can record controllers for both the instance tests and callers from
	 * other classes. Only this class's tearDown empties it.
	 */
	private static final ArrayList<ActivityController<PlayerActivity>> sStarted = new ArrayList<ActivityController<PlayerActivity>>();

	@After
	public void tearDown() {
		for (ActivityController<PlayerActivity> activity : sStarted)
			if (!activity.get().isDestoryed())
				activity.pause().stop().destroy();
		sStarted.clear();
		// Settings are cached in statics that outlive a test.
		Setting.setPlayListStyle(PlayList.PlayListStyle.Single);
		Setting.setPlayInBackgroundStyle(PlayList.PlayInBackgroundStyle.Forbidden);
		Setting.setVideoCapturePath("");
	}

	@Before
	public void setUp() {
		// TopView reads the sticky battery state when it is attached.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
	}

	/** A local file with an MP4 header (ftyp, moov: mvhd with the duration, a 640x360 tkhd). */
	static String mp4(String name, int seconds) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			// The ftyp box is 16 bytes: a size int, then "ftyp" and the brand "isom" (8 bytes),
			// then a zero minor version.
			out.writeInt(16); out.writeBytes("ftypisom"); out.writeInt(0);
			// The moov size is 8 for its own header, plus 108 for mvhd, plus 100 for trak, so 216.
			out.writeInt(8 + 108 + 100); out.writeBytes("moov");
			// mvhd is 108 bytes: an 8-byte header, zero version/flags, creation and modification
			// times (12 bytes), the timescale and duration (8 bytes), and 80 zero bytes. With
			// timescale 1000, a 5 s file gets the duration 5000.
			out.writeInt(108); out.writeBytes("mvhd"); out.writeInt(0); out.writeInt(0); out.writeInt(0);
			out.writeInt(1000); out.writeInt(seconds * 1000); out.write(new byte[80]);
			out.writeInt(100); out.writeBytes("trak");
			// tkhd is 92 bytes: an 8-byte header, a zero version/flags int, 72 zero bytes, and the
			// width and height (8 bytes). trak is tkhd plus its own 8-byte header, so 100.
			out.writeInt(92); out.writeBytes("tkhd"); out.writeInt(0); out.write(new byte[72]);
			// Width and height are 16.16 fixed point, so 640 << 16 is read as 640.
			out.writeInt(640 << 16); out.writeInt(360 << 16);
		}
		return file.getPath();
	}

	/** A box: its size, its type, then its content. */
	private static byte[] box(String type, byte[]... content) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (byte[] part : content)
			body.writeBytes(part);
		// The size int counts the 8 header bytes as well. Box types must be exactly four ASCII
		// characters to keep the layout.
		return ByteBuffer.allocate(8 + body.size()).putInt(8 + body.size()).put(type.getBytes(StandardCharsets.US_ASCII)).put(body.toByteArray()).array();
	}

	/** A sound trak whose mdhd gives the language (ISO 639-2, 5 bits a letter). */
	private static byte[] soundTrak(String language) {
		int code = 0;
		for (char c : language.toCharArray())
			code = code << 5 | (c - 0x60);
		// The language short is at offset 20 of a version-0 mdhd body, after version/flags, the
		// two times, the timescale and the duration.
		byte[] mdhd = ByteBuffer.allocate(24).putShort(20, (short) code).array();
		// The handler type sits at offset 8 of the hdlr body. "soun" marks the trak as sound.
		byte[] hdlr = ByteBuffer.allocate(24).put(8, "soun".getBytes(StandardCharsets.US_ASCII)).array();
		return box("trak", box("mdia", box("mdhd", mdhd), box("hdlr", hdlr)));
	}

	/** A 60 s MP4 header with a 640x360 video trak, then an English and a French sound trak. */
	static String mp4WithTwoAudioTracks(String name) throws Exception {
		// The timescale 1000 sits at offset 12 and the duration 60000 at offset 16, so the file
		// lasts 60 s.
		byte[] mvhd = ByteBuffer.allocate(100).putInt(12, 1000).putInt(16, 60000).array();
		// The 640x360 size sits at offsets 76 and 80 of the 84-byte tkhd body, in 16.16 fixed
		// point.
		byte[] tkhd = ByteBuffer.allocate(84).putInt(76, 640 << 16).putInt(80, 360 << 16).array();
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(box("ftyp", "isom".getBytes(StandardCharsets.US_ASCII), new byte[4]));
			// One video trak comes first, then the "eng" and "fra" sound traks. The audio test
			// reads these as tracks 1 and 2.
			out.write(box("moov", box("mvhd", mvhd), box("trak", box("tkhd", tkhd)), soundTrak("eng"), soundTrak("fra")));
		}
		return file.getPath();
	}

	static PlayItem item(String name, int seconds, int decode) throws Exception {
		return new PlayItem(mp4(name, seconds), name, 0, decode);
	}

	static ActivityController<PlayerActivity> start(int current, PlayItem... items) throws Exception {
		PlayList list = new PlayList(new ArrayList<PlayItem>(Arrays.asList(items)));
		// The list starts at index `current`, and `start` waits until that item's title is the one
		// playing.
		list.setCurrentPos(current);
		ActivityController<PlayerActivity> activity = launch(list);
		waitForTitle(activity.get(), items[current].title);
		return activity;
	}

	static ActivityController<PlayerActivity> launch(Serializable extra) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class).putExtra("PlayItem", extra);
		ActivityController<PlayerActivity> activity = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
		sStarted.add(activity);
		return activity;
	}

	/** Runs the main looper until done holds; the player opens media on a thread of its own. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// The looper is run and the thread sleeps 10 ms until done holds or 30 s pass. The final
		// assert makes a timeout fail the test instead of hanging it.
		for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	static void waitForTitle(PlayerActivity activity, String title) throws InterruptedException {
		PlayerController controller = activity.getController();
		waitFor(() -> controller.getPlayer() != null && title.equals(controller.getCurrentPlayItem().title));
	}

	static void play(int seconds) {
		// Moves the main looper's clock on by the given seconds and runs what falls due, so
		// playback time passes without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	static int savedPosition(String path) throws InterruptedException {
		int[] position = new int[1];
		// The one-element array lets the lambda keep the value it read. Any non-zero value ends
		// the wait, so a stored 0 would time out.
		waitFor(() -> (position[0] = DatabaseHelper.getInstance().getVideoFileByName(path).PlayPosition) != 0);
		return position[0];
	}

	@Test
	public void localFilePlaysToItsEndAndTheSequenceGoesOn() throws Exception {
		Setting.setPlayListStyle(PlayList.PlayListStyle.Sequence);
		PlayItem first = item("a.mp4", 5, PlayItem.DECODE_SW);
		PlayerActivity activity = start(0, first, item("b.mp4", 7, PlayItem.DECODE_SW)).get();
		assertTrue(activity.getController().getPlayer() instanceof NativePlayer);
		assertEquals(5000, activity.getController().getDuration());
		// 6 s is more than the 5 s of a.mp4, so the Sequence style moves on to b.mp4 (7000 ms).
		play(6);
		waitForTitle(activity, "b.mp4");
		assertEquals(7000, activity.getController().getDuration());
		// A file played to its end is stored with the position -1.
		assertEquals(-1, savedPosition(first.videoPath));
	}

	@Test
	public void urlItemPlaysFromItsServer() throws Exception {
		byte[] media = Files.readAllBytes(Paths.get(mp4("u.mp4", 12)));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every path gets the same bytes, which the test takes from a generated 12 s header. Port
		// 0 lets the system pick a free port.
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, media.length);
			exchange.getResponseBody().write(media);
			exchange.close();
		});
		server.start();
		try {
			// URL items need a network the settings allow: Wi-Fi.
			ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
			shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/u.mp4";
			PlayerActivity activity = launch(new PlayItem(url, "u", 0, PlayItem.DECODE_SW)).get();
			waitForTitle(activity, "u");
			assertEquals(12000, activity.getController().getDuration());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void pauseSeekAndNextGoThroughTheOperationCodes() throws Exception {
		PlayerActivity activity = start(0, item("a.mp4", 60, PlayItem.DECODE_SW), item("b.mp4", 7, PlayItem.DECODE_SW)).get();
		PlayerController controller = activity.getController();
		// The position is expected not to move for 3 s after 1001. After 1000 and a seek to 30000,
		// one second of play gives 31000. 1005 moves on to b.mp4.
		controller.onOperationClickListener(1001, null);
		int paused = controller.getPlayer().GetPos();
		play(3);
		assertEquals(paused, controller.getPlayer().GetPos());
		controller.onOperationClickListener(1000, null);
		controller.seek(30000);
		play(1);
		assertEquals(31000, controller.getPlayer().GetPos());
		controller.onOperationClickListener(1005, null);
		waitForTitle(activity, "b.mp4");
	}

	@Test
	public void previousKeyPlaysThePreviousItem() throws Exception {
		PlayerActivity activity = start(1, item("a.mp4", 9, PlayItem.DECODE_SW), item("b.mp4", 9, PlayItem.DECODE_SW),
				item("c.mp4", 9, PlayItem.DECODE_SW)).get();
		// The list starts at b.mp4 (index 1), and the previous-track key is expected to go back to
		// a.mp4.
		activity.onKeyDown(KeyEvent.KEYCODE_MEDIA_PREVIOUS, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
		waitForTitle(activity, "a.mp4");
	}

	/** Plays the item with the system player, which loads once its surface exists; the MediaPlayer shadow knows no such media and fails. */
	static PlayerActivity playWithFailingSystemPlayer(PlayItem item) {
		PlayerActivity activity = launch(item).get();
		// Idling builds the views, so the VideoView holds its SurfaceView when it is looked up
		// below.
		shadowOf(Looper.getMainLooper()).idle();
		SurfaceView surface = (SurfaceView) ((ViewGroup) activity.findViewById(R.id.VideoView)).getChildAt(0);
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(surface.getHolder());
		return activity;
	}

	@Test
	public void systemPlayerErrorFallsBackToNativePlayer() throws Exception {
		PlayerActivity activity = playWithFailingSystemPlayer(item("a.mp4", 9, PlayItem.DECODE_HW));
		waitFor(() -> activity.getController().getPlayer() instanceof NativePlayer);
		// After the fallback the current item is marked DECODE_SW as well, and not only played by
		// NativePlayer.
		assertEquals(PlayItem.DECODE_SW, activity.getController().getCurrentPlayItem().getDecodeType());
	}

	@Test
	public void firstPlayerErrorPromptsToSwitchTheDecoder() throws Exception {
		PlayerActivity activity = playWithFailingSystemPlayer(item("a.mp4", 9, PlayItem.DECODE_HW));
		waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.mreliplayer_ultrasnow_prompt)));
	}

	@Test
	public void subtitleNextToAVideoInAFolderNamedLikeItsExtensionIsLoaded() throws Exception {
		File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "mp4");
		folder.mkdirs();
		String subtitle = "1\n00:00:01,000 --> 00:00:03,000\nHello\n";
		// The folder is named "mp4" like the video's extension, and a.srt sits next to a.mp4
		// inside it.
		Files.write(new File(folder, "a.srt").toPath(), subtitle.getBytes(StandardCharsets.US_ASCII));
		PlayerActivity activity = launch(new PlayItem(mp4("mp4/a.mp4", 60), "a.mp4", 0, PlayItem.DECODE_SW)).get();
		// The choice between the subtitle found next to the video and none; the first is picked.
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		Screens.clickButton(ShadowDialog.getLatestDialog(), R.string.ok);
		waitForTitle(activity, "a.mp4");
		// The player is handed the subtitle as a UTF-8 copy in the temp folder.
		File[] copies = new File(Setting.getTempPath()).listFiles((dir, name) -> name.endsWith(".msub"));
		assertEquals(1, copies.length);
		assertEquals(subtitle, new String(Files.readAllBytes(copies[0].toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void positionIsSavedAndRestored() throws Exception {
		PlayItem item = item("a.mp4", 60, PlayItem.DECODE_SW);
		ActivityController<PlayerActivity> first = start(0, item);
		play(3);
		// Destroying the activity is what triggers the save. `savedPosition` then waits until the
		// database holds a non-zero value.
		first.pause().stop().destroy();
		int saved = savedPosition(item.videoPath);
		assertTrue(saved >= 3000);
		// The new item is built from the stored database record, so it carries the saved position
		// into the second start.
		PlayItem again = new PlayItem(DatabaseHelper.getInstance().getVideoFileByName(item.videoPath));
		PlayerActivity activity = start(0, again).get();
		assertTrue(activity.getController().getPlayer().GetPos() >= saved);
	}

	@Test
	public void restartedPlayerResumesAtTheSavedPosition() throws Exception {
		ActivityController<PlayerActivity> first = start(0, item("a.mp4", 60, PlayItem.DECODE_SW));
		play(4);
		Bundle state = new Bundle();
		// The state bundle is saved before destroy and passed to `setup`, so the new activity is
		// restored from it as after a restart. The intent carries a new item for the same file,
		// with no saved position of its own.
		first.saveInstanceState(state).pause().stop().destroy();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class).putExtra("PlayItem", item("a.mp4", 60, PlayItem.DECODE_SW));
		ActivityController<PlayerActivity> again = Robolectric.buildActivity(PlayerActivity.class, intent).setup(state);
		sStarted.add(again);
		waitForTitle(again.get(), "a.mp4");
		assertTrue(again.get().getController().getPlayer().GetPos() >= 4000);
	}

	@Test
	public void captureSavesAPictureInTheCaptureFolder() throws Exception {
		File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "captures");
		folder.mkdirs();
		Setting.setVideoCapturePath(folder.getPath());
		PlayerActivity activity = start(0, item("a.mp4", 60, PlayItem.DECODE_SW)).get();
		// Operation code 1007 is followed by an idle, which lets the capture views appear before
		// the buttons are clicked.
		activity.getController().onOperationClickListener(1007, null);
		shadowOf(Looper.getMainLooper()).idle();
		activity.findViewById(R.id.SaveImageButton).performClick();
		play(1);
		// The picture is expected to be the only file in the folder, named "moli-", then digits,
		// then ".png".
		assertTrue(folder.list()[0].matches("moli-[0-9]+\\.png"));
	}

	@Test
	public void captureWithoutCaptureFolderOpensTheFolderChooser() throws Exception {
		// The "none" folder is never created, and in this case the save button opens
		// FileExplorerActivity.
		Setting.setVideoCapturePath(new File(RuntimeEnvironment.getApplication().getFilesDir(), "none").getPath());
		PlayerActivity activity = start(0, item("a.mp4", 60, PlayItem.DECODE_SW)).get();
		activity.getController().onOperationClickListener(1007, null);
		shadowOf(Looper.getMainLooper()).idle();
		activity.findViewById(R.id.SaveImageButton).performClick();
		play(1);
		assertEquals(FileExplorerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void captureShareOffersTheSavedPicture() throws Exception {
		File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "shared");
		folder.mkdirs();
		Setting.setVideoCapturePath(folder.getPath());
		PlayerActivity activity = start(0, item("a.mp4", 60, PlayItem.DECODE_SW)).get();
		activity.getController().onOperationClickListener(1007, null);
		shadowOf(Looper.getMainLooper()).idle();
		activity.findViewById(R.id.ShareButton).performClick();
		play(1);
		// The started intent is a wrapper whose EXTRA_INTENT is the ACTION_SEND. Its stream uri
		// points at the file now in the capture folder, so sharing also saves the picture there.
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(new File(folder, folder.list()[0]).getPath(), ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
	}

	@Test
	public void imageSubtitleLeavesTheTextSubtitleLine() throws Exception {
		PlayerActivity activity = start(0, item("a.mp4", 60, PlayItem.DECODE_SW)).get();
		ImgSubtitle image = new ImgSubtitle(0, 2000);
		image.addItem(new ImgSubtitleItem(0, 0, 2, 2, new byte[16]));
		Message message = new Message();
		message.arg1 = 306;
		message.obj = image;
		// The image subtitle is posted with arg1 306 through ObserverManager's "notify_playevent",
		// as a play event. The text subtitle view must still be in the layout afterwards.
		ObserverManager.getInstance().notify("notify_playevent", null, message);
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(activity.findViewById(R.id.SubTitleTextView));
	}

	@Test
	public void backgroundPlayNotificationButtonsDriveThePlayer() throws Exception {
		Setting.setPlayInBackgroundStyle(PlayList.PlayInBackgroundStyle.All);
		ActivityController<PlayerActivity> activity = start(0, item("a.mp4", 60, PlayItem.DECODE_SW), item("b.mp4", 9, PlayItem.DECODE_SW));
		activity.pause();
		NotificationManager notifications = (NotificationManager) activity.get().getSystemService(Context.NOTIFICATION_SERVICE);
		// With background play set to All, pausing the activity posts notification 9998.
		assertNotNull(shadowOf(notifications).getNotification(9998));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.belnovio.android.action.Play"));
		shadowOf(Looper.getMainLooper()).idle();
		// After the Play action the player is expected not to be playing. The Next action then
		// moves on to b.mp4.
		assertFalse(activity.get().getController().isPlaying());
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.belnovio.android.action.Next"));
		waitForTitle(activity.get(), "b.mp4");
	}

	/** The view of that class in the tree, or null. */
	private static View find(View view, Class<?> type) {
		// Searches depth first and includes the start view itself, so the first match in pre-order
		// is returned.
		if (type.isInstance(view))
			return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	public void audioTrackChooserListsTheFilesTracksAndSwitchesToTheChosenOne() throws Exception {
		PlayerActivity activity = start(0, new PlayItem(mp4WithTwoAudioTracks("two.mp4"), "two.mp4", 0, PlayItem.DECODE_SW)).get();
		PlayerController controller = activity.getController();
		// Track 1 is selected at first. Code 1017 opens the chooser, whose list is found inside
		// the ChoiceVerticalView.
		assertEquals(1, controller.getPlayer().GetAudioTrack());
		controller.onOperationClickListener(1017, null);
		shadowOf(Looper.getMainLooper()).idle();
		ListView chooser = (ListView) find(find(activity.getWindow().getDecorView(), ChoiceVerticalView.class), ListView.class);
		assertEquals(2, chooser.getAdapter().getCount());
		ArrayList<View> second = new ArrayList<View>();
		// Row 1 must show "#2-fra", so row labels are the 1-based track number plus the language
		// code.
		chooser.getAdapter().getView(1, null, chooser).findViewsWithText(second, "#2-fra", View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, second.size());

		// Clicking row 1 switches the player to audio track 2.
		chooser.performItemClick(null, 1, 1);
		assertEquals(2, controller.getPlayer().GetAudioTrack());
	}
}
