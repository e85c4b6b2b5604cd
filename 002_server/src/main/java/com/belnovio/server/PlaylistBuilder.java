/*
 * Rewrites an upstream HLS playlist so a player fetches everything through the local proxy. Each
 * media segment becomes a numbered /<key>/<n>.ts path, and its upstream URL is kept in the
 * stream's CachedPlaylist. Each variant playlist gets its own StreamCache key and an
 * /<key>/index.m3u8 path. A failed fetch, a body not starting with #EXTM3U, or any parse error all
 * yield the 404 page.
 */
package com.belnovio.server;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.belnovio.p2pplayer.HttpFetcher;
import com.playlist.CachedPlaylist;

import java.net.URL;
import java.util.ArrayList;

final class PlaylistBuilder {
	static final String notFoundPage = "<html><head><title>404 Not Found</title></head><body bgcolor=\"white\"><center><h1>404 Not Found</h1></center><hr><center>JalroNor Media Server</center></body></html>";

	// The upstream playlist of stream "key" (src is its url), or with no key of params "url" (src is the
	// request's Host), with its segments as local "/<key>/<sequence>.ts" paths and its variants as streams.
	static String build(String src, String deviceCode, String x, Bundle params, String key) {
		String prefix = "";
		if (TextUtils.isEmpty(key)) {
			if (TextUtils.isEmpty(params.getString("url")))
				return notFoundPage;
			// put returns the existing key when this url is already registered, so a repeated
			// request reuses its stream.
			key = StreamCache.put(Uri.decode(params.getString("url")), null);
			// Only on this keyless route do paths get the request's host in front, which makes
			// them absolute.
			prefix = "http://" + src;
		}
		CachedPlaylist cached = StreamCache.get(key);
		String text = HttpFetcher.fetch(cached.getUrl(), cached.getHeaders(), true);
		if (text == null || !text.trim().startsWith("#EXTM3U"))
			return notFoundPage;
		try {
			URL base = new URL(cached.getUrl());
			StringBuilder result = new StringBuilder();
			ArrayList<String> segments = new ArrayList<String>();
			long sequence = 0;
			boolean variant = false;
			for (String line : text.trim().split("\r?\n")) {
				line = line.trim();
				if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:"))
					sequence = Long.parseLong(line.substring(22).trim());
				else if (line.length() > 0 && !line.startsWith("#")) {
					String url = new URL(base, line).toString();
					if (variant)
						line = prefix + "/" + StreamCache.put(url, cached.getHeaders()) + "/index.m3u8";
					else {
						// Numbers continue from the media sequence: with a sequence of 100, the
						// third segment becomes 102.ts.
						line = prefix + "/" + key + "/" + (sequence + segments.size()) + ".ts";
						segments.add(url);
					}
				}
				// Set after each line, so only a URI line that directly follows an
				// EXT-X-STREAM-INF tag is treated as a variant.
				variant = line.startsWith("#EXT-X-STREAM-INF");
				result.append(line).append("\r\n");
			}
			// Replaces the stream's segment list from any earlier build with this one.
			cached.setSegments(sequence, segments);
			return result.toString();
		} catch (Exception e) {
			return notFoundPage;
		}
	}
}
