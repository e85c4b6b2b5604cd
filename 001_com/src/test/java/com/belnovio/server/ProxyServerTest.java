package com.belnovio.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import com.belnovio.p2pplayer.P2PPlayerDelegate;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProxyServerTest {
	/**
	 * Path to playlist text; the index playlist covers a relative, a root-relative and an absolute
	 * segment URI, with %d filled in with the upstream port when it is served.
	 */
	private static final HashMap<String, String> pages = new HashMap<String, String>();
	static {
		pages.put("/live/index.m3u8", "#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:7\n#EXTINF:10,\na.ts\n#EXTINF:10,\n/live/b.ts\n#EXTINF:10,\nhttp://127.0.0.1:%d/live/c.ts\n#EXT-X-ENDLIST\n");
		// A master playlist with one relative variant, used to check variant rewriting.
		pages.put("/live/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nindex.m3u8\n");
		// The title has non-ASCII characters, so its UTF-8 byte count exceeds its char count.
		pages.put("/live/title.m3u8", "#EXTM3U\n#EXTINF:10,\u6807\u9898\na.ts\n#EXT-X-ENDLIST\n");
	}
	private HttpServer upstream;
	private ProxyServer proxy;

	@Before
	public void setUp() throws IOException {
		upstream = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		upstream.createContext("/", exchange -> {
			String page = pages.get(exchange.getRequestURI().getPath());
			byte[] body = page == null ? new byte[0] : String.format(page, upstream.getAddress().getPort()).getBytes("UTF-8");
			// A length of -1 sends no body; otherwise the exact byte length is sent.
			exchange.sendResponseHeaders(page == null ? 404 : 200, page == null ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		upstream.start();
		proxy = ProxyServer.start();
	}

	@After
	public void tearDown() {
		proxy.stop();
		upstream.stop(0);
	}

	private String upstream(String path) {
		return "127.0.0.1:" + upstream.getAddress().getPort() + path;
	}

	private String local(String path) {
		return "http://127.0.0.1:" + proxy.getPort() + path;
	}

	private static String[] get(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
		InputStream is = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
		// Gives the status code as text and the body, read from the error stream for codes of 400
		// and up.
		return new String[] { "" + conn.getResponseCode(), new String(is.readAllBytes(), "UTF-8") };
	}

	@Test
	public void p2pUrlPlaysUpstreamPlaylistThroughProxy() throws IOException {
		P2PPlayerDelegate player = new P2PPlayerDelegate();
		player.init();
		String url = "p2p://" + upstream("/live/index.m3u8");
		assertTrue(player.isP2PUrl(url));
		player.startChannel(url);
		assertTrue(player.isP2PUrlReady(url));
		String localUrl = player.getP2PUrl(url), key = localUrl.split("/")[3];
		assertTrue(localUrl.startsWith("http://127.0.0.1:"));
		String[] answer = get(localUrl);
		player.destroy();
		assertEquals("200", answer[0]);
		// Segments are renumbered from MEDIA-SEQUENCE 7, giving 7.ts, 8.ts and 9.ts in order,
		// whatever their original names.
		assertEquals("#EXTM3U\r\n#EXT-X-MEDIA-SEQUENCE:7\r\n#EXTINF:10,\r\n/" + key + "/7.ts\r\n#EXTINF:10,\r\n/" + key + "/8.ts\r\n#EXTINF:10,\r\n/" + key + "/9.ts\r\n#EXT-X-ENDLIST\r\n", answer[1]);
		assertEquals(7, StreamCache.get(key).sequenceStart);
		// Each URI form resolves against the playlist URL, for example "a.ts" becomes /live/a.ts
		// on the upstream.
		assertEquals("http://" + upstream("/live/a.ts"), StreamCache.get(key).getSegmentUrl(0));
		assertEquals("http://" + upstream("/live/b.ts"), StreamCache.get(key).getSegmentUrl(1));
		assertEquals("http://" + upstream("/live/c.ts"), StreamCache.get(key).getSegmentUrl(2));
	}

	@Test
	public void proxyM3u8PointsSegmentsAtRequestHost() throws IOException {
		String[] answer = get(local("/proxy.m3u8?url=" + Uri.encode("http://" + upstream("/live/index.m3u8"))));
		// Putting the same URL again gives back the key the proxy already made, which lets the
		// test know the expected segment path.
		String key = StreamCache.put("http://" + upstream("/live/index.m3u8"), null);
		assertEquals("200", answer[0]);
		// Through /proxy.m3u8, segment lines are absolute URLs on the host that was requested.
		assertTrue(answer[1], answer[1].contains("\r\n" + local("/" + key + "/7.ts") + "\r\n"));
	}

	@Test
	public void variantsBecomeStreamsOfTheirOwn() throws IOException {
		String key = StreamCache.put("http://" + upstream("/live/master.m3u8"), null);
		String variant = get(local("/" + key + "/index.m3u8"))[1].split("\r\n")[2];
		// The variant gets its own key, the same one a direct put of its resolved URL returns.
		assertEquals("/" + StreamCache.put("http://" + upstream("/live/index.m3u8"), null) + "/index.m3u8", variant);
		assertTrue(get(local(variant))[1].contains("/7.ts\r\n"));
	}

	@Test
	public void nonAsciiPlaylistLengthCountsBytes() throws IOException {
		String key = StreamCache.put("http://" + upstream("/live/title.m3u8"), null);
		HttpURLConnection conn = (HttpURLConnection)new URL(local("/" + key + "/index.m3u8")).openConnection();
		// Content-Length must count bytes, so it equals the number of bytes read.
		assertEquals(conn.getInputStream().readAllBytes().length, conn.getContentLength());
	}

	@Test
	public void unknownPathsAndFailedUpstreamGet404() throws IOException {
		// Both an unknown key and a path the proxy does not serve give 404.
		assertEquals("404", get(local("/s999/index.m3u8"))[0]);
		assertEquals("404", get(local("/other?a=1"))[0]);
		String key = StreamCache.put("http://" + upstream("/live/missing.m3u8"), null);
		String[] answer = get(local("/" + key + "/index.m3u8"));
		assertEquals("404", answer[0]);
		assertEquals(PlaylistBuilder.notFoundPage, answer[1]);
		P2PPlayerDelegate player = new P2PPlayerDelegate();
		player.init();
		player.startChannel("p2p://" + upstream("/live/missing.m3u8"));
		assertEquals("error://p2p://" + upstream("/live/missing.m3u8"), player.getP2PUrl("p2p://" + upstream("/live/missing.m3u8")));
		player.destroy();
	}

	@Test
	public void concurrentRequestsKeepTheirOwnUrl() throws Exception {
		String extra = "";
		// Twenty extra parameters lengthen the request line.
		for (int i = 0; i < 20; i++)
			extra += "&p" + i + "=" + i;
		for (int round = 0; round < 10; round++) {
			Socket[] sockets = new Socket[2];
			String[] keys = new String[2];
			for (int k = 0; k < 2; k++) {
				// The URL is unique per round and socket, for example round 3 with k = 1 gives
				// r=31.
				String url = "http://" + upstream("/live/index.m3u8?r=" + round + k);
				keys[k] = StreamCache.put(url, null);
				sockets[k] = new Socket("127.0.0.1", proxy.getPort());
				// The request is sent without the blank line that ends it.
				sockets[k].getOutputStream().write(("GET /proxy.m3u8?url=" + Uri.encode(url) + extra + " HTTP/1.1\r\nHost: 127.0.0.1\r\n").getBytes());
			}
			Thread.sleep(20); // both handlers now wait for the blank line ending their request; send it to both at once
			for (Socket socket : sockets)
				socket.getOutputStream().write("\r\n".getBytes());
			for (int k = 0; k < 2; k++) {
				// Reads until the proxy closes the connection.
				String answer = new String(sockets[k].getInputStream().readAllBytes(), "UTF-8");
				sockets[k].close();
				// Each answer must carry its own key's segments, so the two handlers did not swap
				// URLs.
				assertTrue(answer, answer.contains("/" + keys[k] + "/7.ts\r\n"));
			}
		}
	}
}
