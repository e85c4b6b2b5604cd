/*
 * Parses a URL's raw query into an insertion-ordered map of UTF-8-decoded names and values.
 */
package com.belnovio.android.util;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class URLUtils {
	/**
	 * The URL's query as decoded name/value pairs; a name without '=' gets an empty value.
	 */
	public static Map<String, String> splitQuery(URL url) throws UnsupportedEncodingException {
		Map<String, String> pairs = new LinkedHashMap<String, String>();
		String query = url.getQuery();
		if (query == null)
			return pairs;
		// Example: a=1&b&c=x+y gives {a=1, b=, c=x y}. A repeated name keeps its last value at its
		// first position.
		for (String pair : query.split("&")) {
			int i = pair.indexOf('=');
			String name = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8");
			pairs.put(name, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
		}
		return pairs;
	}
}
