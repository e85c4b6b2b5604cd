/*
 * A process-wide registry that maps short keys (s1, s2, …) to CachedPlaylist entries. Every access
 * is synchronized on the class.
 */
package com.belnovio.server;

import com.playlist.CachedPlaylist;

import java.util.HashMap;
import java.util.Map;

public final class StreamCache {
	private static final HashMap<String, CachedPlaylist> streams = new HashMap<String, CachedPlaylist>();
	private static int lastKey = 0;

	public static synchronized CachedPlaylist get(String key) {
		return streams.get(key);
	}

	// one key per upstream url: the first segment of the proxy's local paths
	public static synchronized String put(String url, HashMap headers) {
		// A linear search keeps one key per url, and a repeated url keeps its first headers. Keys
		// are never reused after remove, because lastKey only grows.
		for (Map.Entry<String, CachedPlaylist> entry : streams.entrySet())
			if (entry.getValue().getUrl().equals(url))
				return entry.getKey();
		String key = "s" + (++lastKey);
		streams.put(key, new CachedPlaylist(url, headers));
		return key;
	}

	public static synchronized void remove(String key) {
		streams.remove(key);
	}
}
