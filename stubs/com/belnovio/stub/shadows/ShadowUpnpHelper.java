/*
 * Stand-in for libupnp behind upnpHelper's natives (a Robolectric shadow): a control point and
 * media server on a stand-in network of renderers. A renderer that joins (addRenderer) or leaves
 * (removeRenderer) the network, and every search or refresh of the open control point, reach the
 * app through upnpHelper's JNI upcalls AddRenderer and RemoveRenderer, as the native stack does.
 * Rendering gives a renderer its media, connection, transport state (1 playing, 3 paused,
 * 7 stopped; each change goes back through the TransportStateChanged upcall), position (seconds,
 * advancing with the clock while playing) and volume. Calls it does not model answer 0 or null.
 */
package com.belnovio.stub.shadows;

import android.os.SystemClock;

import com.belnovio.android.upnpHelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(upnpHelper.class)
public class ShadowUpnpHelper {
	/** A renderer on the stand-in network. */
	public static class Renderer {
		public final String title;
		public final String udn;
		public String media;
		public String oobDestination;
		public int connectionId;
		public int state;
		public int volume = 50;
		private int pos;
		private long since;

		Renderer(String title, String udn) {
			this.title = title;
			this.udn = udn;
		}

		public synchronized int position() {
			return state == 1 ? pos + (int) ((SystemClock.uptimeMillis() - since) / 1000) : pos;
		}

		synchronized void seek(int seconds) {
			pos = seconds;
			since = SystemClock.uptimeMillis();
		}

		void setState(int newState) {
			synchronized (this) {
				if (newState == state)
					return;
				pos = position();
				since = SystemClock.uptimeMillis();
				state = newState;
			}
			upnpHelper.getInstance().TransportStateChanged(udn, newState);
		}
	}

	private static final Map<String, Renderer> network = new ConcurrentHashMap<String, Renderer>();
	private static boolean controlPointOpen;
	private static int connections;
	private static String mediaServerIp;

	public static Renderer addRenderer(String title, String udn) {
		Renderer renderer = new Renderer(title, udn);
		network.put(udn, renderer);
		if (controlPointOpen)
			upnpHelper.getInstance().AddRenderer(title, udn);
		return renderer;
	}

	public static void removeRenderer(String udn) {
		Renderer renderer = network.remove(udn);
		if (renderer != null && controlPointOpen)
			upnpHelper.getInstance().RemoveRenderer(renderer.title);
	}

	public static Renderer getRenderer(String udn) {
		return network.get(udn);
	}

	@Resetter
	public static void reset() {
		network.clear();
		controlPointOpen = false;
		mediaServerIp = null;
	}

	@Implementation
	protected int StartMediaServer(String ip) {
		mediaServerIp = ip;
		return 1;
	}

	@Implementation
	protected int OpenControlPoint(String ip) {
		controlPointOpen = true;
		return 2;
	}

	@Implementation
	protected void CloseControlPoint(int handle) {
		controlPointOpen = false;
	}

	@Implementation
	protected int IsMiniServerRunning() {
		return controlPointOpen ? 1 : 0;
	}

	@Implementation
	protected int SearchDevice(int handle, int devtype) {
		RefreshDeviceList(handle, 0, devtype);
		return 0;
	}

	@Implementation
	protected void RefreshDeviceList(int handle, int msec, int devtype) {
		if ((devtype & 2) != 0)
			for (Renderer renderer : network.values())
				upnpHelper.getInstance().AddRenderer(renderer.title, renderer.udn);
	}

	@Implementation
	protected int IsUdnRenderable(int handle, String udn) {
		return network.containsKey(udn) ? 1 : 0;
	}

	@Implementation
	protected int StartRendering(int hControl, int hServer, String rend_udn, String serv_udn, String res_url, String wrapUrl, String path,
			int catched, String oobdestination, int use_cache, String mac) {
		Renderer renderer = network.get(rend_udn);
		if (renderer == null)
			return 0;
		synchronized (renderer) {
			renderer.media = res_url;
			renderer.oobDestination = oobdestination;
			renderer.connectionId = ++connections;
			renderer.state = 7;
			renderer.pos = 0;
		}
		return 1;
	}

	/** The control point forgets the renderer until a later search finds it again. */
	@Implementation
	protected void RemoveRendererDevice(int handle, String udn) {
		Renderer renderer = network.get(udn);
		if (renderer != null)
			upnpHelper.getInstance().RemoveRenderer(renderer.title);
	}

	@Implementation
	protected void RenderingStop(int handle, String udn, int connection_id) {
		Renderer renderer = network.get(udn);
		if (renderer != null)
			renderer.setState(7);
	}

	@Implementation
	protected void RenderingPause(int handle, String udn, int connection_id) {
		Renderer renderer = network.get(udn);
		if (renderer != null)
			renderer.setState(3);
	}

	@Implementation
	protected void RenderingPlay(int handle, String udn, int connection_id) {
		Renderer renderer = network.get(udn);
		if (renderer != null)
			renderer.setState(1);
	}

	@Implementation
	protected void RenderingSetVolumeRel(int handle, String udn, int connection_id, int volume) {
		Renderer renderer = network.get(udn);
		if (renderer != null)
			renderer.volume = Math.max(0, Math.min(100, renderer.volume + volume));
	}

	@Implementation
	protected int RenderingSeek(int handle, String udn, int connection_id, int seconds) {
		Renderer renderer = network.get(udn);
		if (renderer != null)
			renderer.seek(seconds);
		return 0;
	}

	@Implementation
	protected int RenderingGetConnectionId(int handle, String udn) {
		Renderer renderer = network.get(udn);
		return renderer == null ? -1 : renderer.connectionId;
	}

	@Implementation
	protected int RenderingGetPos(int handle, String udn, int connection_id) {
		Renderer renderer = network.get(udn);
		return renderer == null ? 0 : renderer.position();
	}

	/** The media server's address for a published file id (its slashes encoded). */
	@Implementation
	protected String RenderingResourceAbsURL(int handle, String url) {
		return "http://" + mediaServerIp + ":49152/" + url.replace("/", "%2F");
	}

	@Implementation
	protected int RenderingPlaylistIsm3u8(int handle, String url) {
		return url.endsWith(".m3u8") ? 1 : 0;
	}
}
