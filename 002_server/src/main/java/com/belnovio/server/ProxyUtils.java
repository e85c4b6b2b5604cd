package com.belnovio.server;

import android.net.Uri;
import android.util.Base64;

import java.io.UnsupportedEncodingException;

final class ProxyUtils {
	// the "header" query value: URL-safe Base64 of "Name: value|Name: value"
	static String decodeHeader(String value) throws UnsupportedEncodingException {
		return new String(Base64.decode(Uri.decode(value), Base64.URL_SAFE), "UTF-8");
	}

	static String rewriteSegment(String ts, String playlistLine) {
		return "true".equals(ts) ? Uri.encode(playlistLine) : playlistLine;
	}

	// "/<stream key>/<name>" for a key in StreamCache
	static boolean isStreamPath(String path) {
		String[] parts = path.split("/");
		return parts.length > 2 && StreamCache.get(parts[1]) != null;
	}
}
