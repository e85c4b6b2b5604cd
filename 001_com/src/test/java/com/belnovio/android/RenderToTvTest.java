/*
 * Drives casting from the player to a UPnP renderer emulated by ShadowUpnpHelper. setUp fakes a
 * Wi-Fi connection, writes a one-segment HLS playlist and restarts the upnpHelper singleton. The
 * tests cover the player's render action, play, pause and switch-back on the control screen, and
 * how the session ends when the renderer stops or disappears. Observers added through observe are
 * removed in tearDown so they do not hear later tests.
 */
package com.belnovio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;

import com.belnovio.android.activity.PlayerActivity;
import com.belnovio.android.activity.RenderControlActivity;
import com.belnovio.android.util.MRObserver;
import com.belnovio.android.util.ObserverManager;
import com.belnovio.model.PlayItem;
import com.belnovio.model.PlayList;
import com.belnovio.stub.shadows.ShadowUpnpHelper;
import com.molivideo.android.R;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class RenderToTvTest {
	private static final String TV = "Living Room TV";
	private final Application app = RuntimeEnvironment.getApplication();
	private final upnpHelper upnp = upnpHelper.getInstance();
	private String video;
	private final ArrayList<MRObserver> observers = new ArrayList<MRObserver>();

	@Before
	public void setUp() throws Exception {
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		// Gives the fake connection a loopback IP rather than none.
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf(wifi).setConnectionInfo(info);
		File file = new File(app.getFilesDir(), "harbor.m3u8");
		// A single 600 s entry, matching the 600000 ms duration the control screen is given.
		Files.write(file.toPath(), "#EXTM3U\n#EXTINF:600,\nharbor0.ts\n#EXT-X-ENDLIST\n".getBytes());
		video = file.getPath();
		// A sticky broadcast is still delivered to a receiver registered later, so the screens
		// find a battery state.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
		upnp.stop(); // the singleton may still be started, without Wi-Fi, by an earlier test's main screen
		upnp.start(app);
	}

	@After
	public void tearDown() {
		upnp.stop();
		ShadowUpnpHelper.reset();
		for (MRObserver observer : observers)
			ObserverManager.getInstance().removeObserver(observer);
	}

	private PlayerActivity startPlayer() {
		Intent intent = new Intent(app, PlayerActivity.class).putExtra("PlayItem", new PlayList(new ArrayList<PlayItem>(Arrays.asList(new PlayItem(video, "Harbor Lights", 0, PlayItem.DECODE_SW)))));
		PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
		// Idles the main looper for 1 s of fake time, so work posted during setup with delays up
		// to 1 s runs before the test acts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return player;
	}

	/** The render screen as the player opens it, after rendering to the TV from 95 s. */
	private RenderControlActivity renderAndOpenControl() {
		// 95 is the start position handed to RenderTo; the switch-back test builds its expected
		// 100000 on it.
		assertTrue(upnp.RenderTo(TV, video, video, "Harbor Lights", 95, 0, null));
		PlayList list = new PlayList(new ArrayList<PlayItem>(Arrays.asList(new PlayItem(video, "Harbor Lights", 0, 0))));
		Intent intent = new Intent(app, RenderControlActivity.class).putExtra("duration", 600000).putExtra("playlist", list);
		return Robolectric.buildActivity(RenderControlActivity.class, intent).setup().get();
	}

	private Object[] observe(String name, final CountDownLatch done) {
		// Index 0 gets the sender and index 1 the data of the latest notification, and each
		// notification counts the latch down.
		final Object[] seen = new Object[2];
		MRObserver observer = new MRObserver() {
			public void notify(String n, Object sender, Object data) {
				seen[0] = sender;
				seen[1] = data;
				done.countDown();
			}
		};
		// Kept so tearDown can unregister it from the shared ObserverManager.
		observers.add(observer);
		ObserverManager.getInstance().addObserver(name, observer);
		return seen;
	}

	@Test
	public void renderFromPlayerPlaysOnTheTvAndOpensRenderControl() {
		ShadowUpnpHelper.Renderer tv = ShadowUpnpHelper.addRenderer(TV, "uuid:tv");
		PlayerActivity player = startPlayer();
		player.getController().onOperationClickListener(1006, TV);
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(RenderControlActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(video, ((PlayList) next.getSerializableExtra("playlist")).getCurrentItem().videoPath);
		// 1 is also the state the play-pause test returns to after its second click.
		assertEquals(1, tv.state);
		assertTrue(player.isFinishing());
	}

	@Test
	public void withNoRendererThePlayerSaysSo() {
		startPlayer().getController().onOperationClickListener(1006, null);
		assertEquals(app.getString(R.string.no_render_msg), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void playAndPauseReachTheRenderer() {
		ShadowUpnpHelper.Renderer tv = ShadowUpnpHelper.addRenderer(TV, "uuid:tv");
		View play = renderAndOpenControl().findViewById(R.id.PlayImageButton);
		play.performClick();
		assertEquals(3, tv.state);
		play.performClick();
		assertEquals(1, tv.state);
	}

	@Test
	public void switchingBackResumesLocallyAtTheRenderersPosition() {
		ShadowUpnpHelper.Renderer tv = ShadowUpnpHelper.addRenderer(TV, "uuid:tv");
		RenderControlActivity render = renderAndOpenControl();
		// The renderer started at 95 s, and 5 s of fake clock makes 100 s, which the begin
		// notification is expected to carry as 100000.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
		Object[] begun = observe("notify_playactivity_begin", new CountDownLatch(1));
		render.findViewById(R.id.SwitchButton).performClick();
		ArrayList<View> ok = new ArrayList<View>();
		// Finds the confirm button of the latest dialog by its R.string.ok text.
		ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(ok, app.getString(R.string.ok), View.FIND_VIEWS_WITH_TEXT);
		ok.get(0).performClick();
		assertEquals(100000, ((PlayList) begun[1]).getStartItem().position);
		assertEquals(7, tv.state);
		assertTrue(render.isFinishing());
	}

	@Test
	public void theTvStoppingEndsTheSessionAndMarksTheVideoFinished() throws Exception {
		ShadowUpnpHelper.addRenderer(TV, "uuid:tv");
		RenderControlActivity render = renderAndOpenControl();
		CountDownLatch saved = new CountDownLatch(1);
		Object[] position = observe("notify_localvideo_position_changed", saved);
		// Reports state 7 for the renderer as if it came from the network; the switch-back test
		// expects the same value after leaving the TV.
		upnp.TransportStateChanged("uuid:tv", 7);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(render.isFinishing());
		// The position notice may arrive after the main looper idles, so the latch waits up to 5
		// s. A sender of the video path with data -1 is what marks the video finished.
		assertTrue(saved.await(5, TimeUnit.SECONDS));
		assertEquals(video, position[0]);
		assertEquals(-1, position[1]);
	}

	@Test
	public void theTvLeavingTheNetworkEndsTheSession() {
		ShadowUpnpHelper.addRenderer(TV, "uuid:tv");
		RenderControlActivity render = renderAndOpenControl();
		// Removing the renderer alone must both drop it from MediaRendererList and finish the
		// control screen.
		ShadowUpnpHelper.removeRenderer("uuid:tv");
		assertFalse(upnp.MediaRendererList.containsKey(TV));
		assertTrue(render.isFinishing());
	}

	@Test
	public void theOutOfBandChannelIsOfferedAgainAfterARestart() throws Exception {
		ShadowUpnpHelper.Renderer tv = ShadowUpnpHelper.addRenderer(TV, "uuid:tv");
		upnp.stop();
		upnp.start(app);
		// Retries every 100 ms for up to 30 s, rendering again each time, until the restarted
		// helper has given the renderer an oobDestination.
		for (long end = System.currentTimeMillis() + 30000; tv.oobDestination == null && System.currentTimeMillis() < end; ) {
			Thread.sleep(100);
			assertTrue(upnp.RenderTo(TV, video, video, "Harbor Lights", 0, 0, null));
		}
		assertNotNull(tv.oobDestination);
	}
}
