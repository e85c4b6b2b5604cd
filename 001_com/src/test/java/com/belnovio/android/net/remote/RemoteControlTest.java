package com.belnovio.android.net.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belnovio.android.activity.MRBaseActivity;
import com.belnovio.android.activity.MReliPlayerActivity;
import com.belnovio.android.activity.RemoteControllerActivity;
import com.belnovio.android.activity.Screens;
import com.belnovio.android.util.Utility;
import com.belnovio.android.view.MRTopBar;
import com.belnovio.share.LoopbackWifi;
import com.molivideo.android.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The phone as remote control, and the box side, with the other device played over 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoopbackWifi.class, instrumentedPackages = "com.belnovio.android.util.Utility")
public class RemoteControlTest {
	private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
	/**
	 * Set by every case; stop() calls destroy() on it unconditionally.
	 */
	private ActivityController<?> opened;
	/** The box the phone-side cases connect to. */
	private ServerSocket box;

	@Before
	public void wifi() {
		LoopbackWifi.up();
	}

	@After
	public void stop() throws Exception {
		// The activity goes first, then the sockets and both manager singletons, which outlive any
		// one case.
		opened.destroy();
		if (box != null)
			box.close();
		ClientManager.Instance.stop();
		ServerManager.Instance.stop();
		Utility.fixIsTV(false);
	}

	private static void idle(long millis) throws Exception {
		// Runs the main looper's tasks for that much virtual time; the real 50 ms sleep then gives
		// the socket threads time to act on what those tasks posted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		Thread.sleep(50);
	}

	private static void send(DatagramSocket socket, String json, int port) throws Exception {
		// The char count is passed as the byte count, which matches only because every message
		// sent here is ASCII.
		socket.send(new DatagramPacket(json.getBytes(), json.length(), LOOPBACK, port));
	}

	private static JSONObject content(BufferedReader in) throws Exception {
		// Each message is one JSON line; this blocks until a line arrives or the socket's read
		// timeout fires.
		return new JSONObject(in.readLine()).getJSONObject("content");
	}

	private static void touch(View view, int action) {
		// Only the action differs between the events the tests dispatch; time and position are all
		// 0.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	/** Plays the phone against the box started here: searches until it answers, then connects to the port it gives. */
	private static Socket connectToTheBox() throws Exception {
		// Listens on 21567, the port announce() sends to, while the searches go to 21568.
		DatagramSocket controller = new DatagramSocket(21567, LOOPBACK);
		// A 200 ms timeout makes each loop round resend the search, so a box that is not listening
		// yet is still found.
		controller.setSoTimeout(200);
		DatagramPacket reply = new DatagramPacket(new byte[256], 256);
		// receive() shrinks getLength() to the datagram's size, so the loop ends on the first
		// reply shorter than 256 bytes; 100 rounds of about 200 ms bound the wait near 20 s.
		for (int i = 0; reply.getLength() == 256; i++) {
			assertTrue(i < 100);
			send(controller, "{\"id\":\"q\",\"context\":\"\",\"sessionId\":\"s2\",\"content\":{\"type\":100,\"ip\":\"127.0.0.1\",\"model\":\"Phone\"}}", 21568);
			try {
				controller.receive(reply);
			} catch (SocketTimeoutException e) {
			}
		}
		controller.close();
		JSONObject hello = new JSONObject(new String(reply.getData(), 0, reply.getLength())).getJSONObject("content");
		return new Socket(hello.getString("host"), hello.getInt("port"));
	}

	/** Announces a box at that host and port to the phone until the phone lists that many boxes. */
	private static void announce(RemoteControllerActivity activity, String host, int port, int count) throws Exception {
		DatagramSocket udp = new DatagramSocket();
		// Resends about every 250 ms until the list reaches count or 30 s pass; there is no assert
		// here, so a list that stays short shows up later in pick or accept.
		for (long end = System.currentTimeMillis() + 30000; activity.remoteServers.size() < count && System.currentTimeMillis() < end; ) {
			// The port is appended unquoted, so it arrives as a JSON number.
			send(udp, "{\"id\":\"x\",\"context\":\"\",\"sessionId\":\"s1\",\"content\":{\"type\":101,\"host\":\"" + host + "\",\"port\":" + port + ",\"model\":\"Box\"}}", 21567);
			idle(200);
		}
		udp.close();
	}

	/** Taps that row of the phone's device list (row 1 is the first box). */
	private static void pick(RemoteControllerActivity activity, int row) {
		ListView list = (ListView) activity.findViewById(R.id.connection_list);
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
	}

	private static String title(RemoteControllerActivity activity) {
		return ((TextView) ((MRTopBar) activity.getSupportActionBar().getCustomView()).getTitleView()).getText().toString();
	}

	/** Opens the controller screen, lets it find the box and picks it; returns what the box reads, once the title shows the box. */
	private BufferedReader connectThePhone() throws Exception {
		// Port 0 takes a free port; backlog 1 is enough for the single phone connection.
		box = new ServerSocket(0, 1, LOOPBACK);
		opened = Robolectric.buildActivity(RemoteControllerActivity.class).setup();
		RemoteControllerActivity activity = (RemoteControllerActivity) opened.get();
		announce(activity, "127.0.0.1", box.getLocalPort(), 1);
		pick(activity, 1);
		// Blocks until the pick makes the phone connect.
		Socket socket = box.accept();
		// A 5 s read timeout makes a missing message fail the case instead of hanging it.
		socket.setSoTimeout(5000);
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		assertEquals(RemoteContent.RemoteContentType.SayHello.getValue(), content(in).getInt("type"));
		// "Box" is the model sent in the announcement, so the title shows the connection has
		// completed on the phone's side.
		Screens.idleUntil(() -> "Box".equals(title(activity)));
		return in;
	}

	@Test
	public void findsABoxConnectsAndSendsAKeyAsDownAndUp() throws Exception {
		BufferedReader in = connectThePhone();

		View volumeUp = opened.get().findViewById(R.id.control_volumeup);
		touch(volumeUp, MotionEvent.ACTION_DOWN);
		touch(volumeUp, MotionEvent.ACTION_UP);
		// Each touch gives exactly one message, so the ACTION_DOWN must come before the ACTION_UP.
		JSONObject down = content(in);
		JSONObject up = content(in);
		assertEquals(RemoteContent.RemoteContentType.KeyEvent.getValue(), down.getInt("type"));
		assertEquals(KeyEvent.KEYCODE_VOLUME_UP, down.getInt("code"));
		assertEquals(KeyEvent.ACTION_DOWN, down.getInt("action"));
		assertEquals(KeyEvent.KEYCODE_VOLUME_UP, up.getInt("code"));
		assertEquals(KeyEvent.ACTION_UP, up.getInt("action"));
		in.close();
	}

	@Test
	public void aControllerScreenOpenedWhileConnectedSendsKeysToTheBox() throws Exception {
		BufferedReader in = connectThePhone();
		// A second controller screen does not connect again; its key must reach the box over the
		// existing socket.
		ActivityController<RemoteControllerActivity> again = Robolectric.buildActivity(RemoteControllerActivity.class).setup();
		touch(again.get().findViewById(R.id.control_keyback), MotionEvent.ACTION_DOWN);
		assertEquals(KeyEvent.KEYCODE_BACK, content(in).getInt("code"));
		again.destroy();
		in.close();
	}

	@Test
	public void afterAFailedSwitchToAnotherBoxTheFirstCanBePickedAgain() throws Exception {
		BufferedReader in = connectThePhone();
		RemoteControllerActivity activity = (RemoteControllerActivity) opened.get();
		// Nothing listens on that port at another loopback address, so connecting there fails.
		announce(activity, "127.0.0.2", box.getLocalPort(), 2);
		pick(activity, 2);
		// Waits until the failed connect shows the connecting title, then picks the first box
		// again.
		Screens.idleUntil(() -> activity.getString(R.string.remote_controller_connecting).equals(title(activity)));
		pick(activity, 1);
		// The first box must be reconnected within 10 s, or accept() throws.
		box.setSoTimeout(10000);
		box.accept().close();
		in.close();
	}

	@Test
	public void aHeldRepeatKeyStopsWhenCancelledAndWhenASecondOneIsPressed() throws Exception {
		BufferedReader in = connectThePhone();
		View volumeUp = opened.get().findViewById(R.id.control_volumeup);
		View arrowUp = opened.get().findViewById(R.id.control_keyup);
		touch(volumeUp, MotionEvent.ACTION_DOWN);
		touch(arrowUp, MotionEvent.ACTION_DOWN);
		touch(arrowUp, MotionEvent.ACTION_UP);
		touch(volumeUp, MotionEvent.ACTION_CANCEL);
		// Half a second of looper time lets any repeat timer fire; the expected list below has
		// exactly four messages, and in.ready() being false shows that no extra volume-up DOWN was
		// repeated.
		idle(500);
		// Pairs of code and action: volume down, arrow down, arrow up, then the cancel sent as
		// volume up.
		int[] keys = {KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.ACTION_DOWN,
				KeyEvent.KEYCODE_DPAD_UP, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.ACTION_UP};
		for (int i = 0; i < keys.length; i += 2) {
			JSONObject key = content(in);
			assertEquals(keys[i], key.getInt("code"));
			assertEquals(keys[i + 1], key.getInt("action"));
		}
		assertFalse(in.ready());
		in.close();
	}

	@Test
	public void aHeldRepeatKeyStopsWhenTheControllerViewIsDestroyed() throws Exception {
		BufferedReader in = connectThePhone();
		touch(opened.get().findViewById(R.id.control_volumeup), MotionEvent.ACTION_DOWN);
		// The scanner tab replaces the controller's view while the connection stays up.
		opened.get().findViewById(R.id.remote_controller_scanner).performClick();
		// After the view is replaced, only the first DOWN may be on the stream.
		idle(500);
		assertEquals(KeyEvent.ACTION_DOWN, content(in).getInt("action"));
		assertFalse(in.ready());
		in.close();
	}

	@Test
	public void noBoxFoundShowsTheToast() throws Exception {
		opened = Robolectric.buildActivity(RemoteControllerActivity.class).setup();
		// Eleven seconds of looper time pass with nothing announced.
		idle(11000);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.remote_controller_nodevices), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void onATvTheBoxSideAnswersASearchAndPlaysKeysIntoTheScreenInFront() throws Exception {
		// The forced TV flag makes the app act as the box; stop() resets it.
		Utility.fixIsTV(true);
		// The player activity is only created, while the MRBaseActivity set up next is the screen
		// in front.
		opened = Robolectric.buildActivity(MReliPlayerActivity.class).create();
		ActivityController<MRBaseActivity> front = Robolectric.buildActivity(MRBaseActivity.class).setup();
		MRBaseActivity screen = front.get();
		Socket socket = connectToTheBox();
		OutputStream out = socket.getOutputStream();
		String up = "{\"id\":\"c\",\"context\":\"\",\"sessionId\":\"s3\",\"content\":{\"type\":200,\"code\":4,\"action\":1}}\n";
		// One write holds the hello, the back-key DOWN and the first half of the back-key UP line.
		out.write(("{\"id\":\"a\",\"context\":\"\",\"sessionId\":\"s3\",\"content\":{\"type\":101,\"host\":\"127.0.0.1\",\"model\":\"Phone\"}}\n"
				+ "{\"id\":\"b\",\"context\":\"\",\"sessionId\":\"s3\",\"content\":{\"type\":200,\"code\":4,\"action\":0}}\n"
				+ up.substring(0, up.length() / 2)).getBytes());
		out.flush();
		// A message may arrive in pieces: the back key went down, so the box has read the first one.
		KeyEvent backUp = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
		// The decor view tracks the back key once its DOWN has been dispatched there.
		Screens.idleUntil(() -> screen.getWindow().getDecorView().getKeyDispatcherState().isTracking(backUp));
		// The box must join the two halves into one line; that back-key UP then finishes the front
		// screen.
		out.write(up.substring(up.length() / 2).getBytes());
		out.flush();
		Screens.idleUntil(screen::isFinishing);
		socket.close();
		front.destroy();
	}
}
