package com.belnovio.android.activity;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.belnovio.android.plugin.PluginFactory;
import com.belnovio.model.PlayItem;
import com.belnovio.stub.WebServiceStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class P2PPlayTest {

	@Test
	public void p2pUrlPlaysThroughTheLocalProxy() throws Exception {
		WebServiceStub stub = new WebServiceStub();
		stub.start();
		// TopView reads the sticky battery state when it is attached.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
		try {
			// The URL uses the stub's domain with a playlist path. The plugin fetches it, not the
			// player directly.
			String url = "p2p://" + stub.domain() + "/media/101/1011/1/0.m3u8";
			ActivityController<PlayerActivity> activity = PlayerActivityTest.launch(new PlayItem(url, "p2p", 0, PlayItem.DECODE_SW));
			// The plugin's ready callback hands the player the proxy's URL, whose playlist gives the duration.
			PlayerActivityTest.waitFor(() -> activity.get().getController().getDuration() == 60000);
			String local = PluginFactory.single().getP2PPlugin().getP2PLog().getString("url");
			// The logged URL must point at a loopback port, with a path of an "s" and digits
			// followed by index.m3u8.
			assertTrue(local, local.matches("http://127\\.0\\.0\\.1:[0-9]+/s[0-9]+/index\\.m3u8"));
			// This class has no tearDown of its own, so the activity is taken through pause, stop
			// and destroy here.
			activity.pause().stop().destroy();
		} finally {
			stub.stop();
		}
	}
}
