/*
 * Stand-in for the native download cache engine behind Anchor3JNILib (openManager, closeManager,
 * openCache, openCache2, startCache, stopCache, closeCache, getState); ShadowAnchor3JNILib hands
 * these natives here. A started cache fetches its URL into its folder on a background thread: an
 * HLS playlist's segments as 0.ts, 1.ts, ... (segments already there are kept, so a restart
 * resumes), or a plain file as 0.<extension>. After each piece it rewrites 1.m3u8 in the folder,
 * the local playlist the app plays, ended with #EXT-X-ENDLIST once everything is there.
 * getState: state 0 not started, 2 running, 1 done, 3 failed; progress 0-100; fileLen in bytes
 * on disk; speed in bytes per second (what Utility.getSpeedString prints); duration in ms.
 */
package com.belnovio.stub.shadows;

import com.belnovio.android.player.Anchor3JNILib.CacheState;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class CacheEngineStandIn {
	private static final AtomicInteger sNextId = new AtomicInteger();
	private static final Map<Integer, Cache> sCaches = new ConcurrentHashMap<Integer, Cache>();
	private static final Map<Integer, Boolean> sManagers = new ConcurrentHashMap<Integer, Boolean>();

	private static class Cache implements Runnable {
		final int manager;
		final String url, path;
		volatile int state, speed, progress;
		volatile long fileLen, duration;
		volatile boolean stopped;
		volatile Thread thread;
		volatile HttpURLConnection conn;

		Cache(int manager, String url, String path) {
			this.manager = manager;
			this.url = url;
			this.path = path;
		}

		@Override
		public void run() {
			try {
				File dir = new File(path);
				dir.mkdirs();
				long start = System.currentTimeMillis(), fetched = 0;
				byte[] body = fetch(url);
				String text = new String(body, StandardCharsets.UTF_8);
				List<String> names = new ArrayList<String>(), durations = new ArrayList<String>();
				List<URL> sources = new ArrayList<URL>();
				if (text.startsWith("#EXTM3U")) {
					String extinf = "#EXTINF:-1,";
					for (String line : text.split("\r?\n")) {
						line = line.trim();
						if (line.startsWith("#EXTINF:"))
							extinf = line;
						else if (line.length() > 0 && !line.startsWith("#")) {
							sources.add(new URL(new URL(url), line));
							names.add(names.size() + ".ts");
							durations.add(extinf);
							extinf = "#EXTINF:-1,";
						}
					}
				} else {
					String p = new URL(url).getPath();
					int dot = p.lastIndexOf('.');
					names.add("0" + (dot > p.lastIndexOf('/') ? p.substring(dot) : ""));
					durations.add("#EXTINF:-1,");
				}
				for (int i = 0; i < names.size() && !stopped; i++) {
					File f = new File(dir, names.get(i));
					if (!f.exists()) {
						byte[] data = sources.isEmpty() ? body : fetch(sources.get(i).toString());
						File part = new File(dir, names.get(i) + ".part");
						try (FileOutputStream out = new FileOutputStream(part)) {
							out.write(data);
						}
						part.renameTo(f);
						fetched += data.length;
						speed = (int) (fetched * 1000 / Math.max(1, System.currentTimeMillis() - start));
					}
					fileLen += f.length();
					String d = durations.get(i);
					duration += (long) (Math.max(0, Double.parseDouble(d.substring(8, d.indexOf(',')))) * 1000);
					progress = (i + 1) * 100 / names.size();
					writePlaylist(dir, names, durations, i + 1);
				}
				if (!stopped)
					state = 1;
			} catch (Exception e) {
				if (!stopped)
					state = 3;
			}
		}

		byte[] fetch(String url) throws IOException {
			HttpURLConnection c = conn = (HttpURLConnection) new URL(url).openConnection();
			if (stopped)
				throw new IOException("stopped");
			if (c.getResponseCode() >= 400)
				throw new IOException("HTTP " + c.getResponseCode() + " " + url);
			try (InputStream in = c.getInputStream()) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				in.transferTo(out);
				return out.toByteArray();
			}
		}
	}

	private static void writePlaylist(File dir, List<String> names, List<String> durations, int count) throws IOException {
		StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-MEDIA-SEQUENCE:0\n");
		for (int i = 0; i < count; i++)
			b.append(durations.get(i)).append('\n').append(names.get(i)).append('\n');
		if (count == names.size())
			b.append("#EXT-X-ENDLIST\n");
		try (FileOutputStream out = new FileOutputStream(new File(dir, "1.m3u8"))) {
			out.write(b.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	public static int openManager() {
		int id = sNextId.incrementAndGet();
		sManagers.put(id, true);
		return id;
	}

	public static void closeManager(int manager) {
		for (Map.Entry<Integer, Cache> e : sCaches.entrySet())
			if (e.getValue().manager == manager)
				closeCache(manager, e.getKey());
		sManagers.remove(manager);
	}

	public static int openCache(int manager, String url, String path) {
		if (!sManagers.containsKey(manager))
			return -1;
		int id = sNextId.incrementAndGet();
		sCaches.put(id, new Cache(manager, url, path));
		return id;
	}

	public static int openCache2(int manager, String url, String path, String extra) {
		return openCache(manager, url, path);
	}

	public static void startCache(int manager, int cache) {
		Cache c = sCaches.get(cache);
		if (c != null && c.thread == null) {
			c.state = 2;
			c.thread = new Thread(c, "cache-" + cache);
			c.thread.setDaemon(true);
			c.thread.start();
		}
	}

	/** Drops the transfer under way and returns once the fetch thread has ended. */
	public static void stopCache(int manager, int cache) {
		Cache c = sCaches.get(cache);
		if (c != null && c.thread != null) {
			c.stopped = true;
			if (c.conn != null)
				c.conn.disconnect();
			try {
				c.thread.join(10000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	public static void closeCache(int manager, int cache) {
		stopCache(manager, cache);
		sCaches.remove(cache);
	}

	public static void getState(int manager, int cache, CacheState state) {
		Cache c = sCaches.get(cache);
		if (c == null) {
			state.state = 3;
			return;
		}
		state.state = c.state;
		state.progress = c.progress;
		state.fileLen = c.fileLen;
		state.speed = c.speed;
		state.duration = c.duration;
	}
}
