/*
 * Fetches a URL with HttpURLConnection and returns its body as UTF-8 text, unzipping it when the
 * Content-Encoding is gzip. Any status of 400 or more gives null, and so does any exception.
 */
package com.belnovio.p2pplayer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

public final class HttpFetcher {
	// the answer's body as text, or null when the request fails
	public static String fetch(String url, HashMap headers, boolean follow) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection)new URL(url).openConnection();
			// When follow is false, a 3xx body is returned as text, because only codes of 400 and
			// above count as failures.
			conn.setInstanceFollowRedirects(follow);
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			if (headers != null)
				for (Object name : headers.keySet())
					conn.setRequestProperty((String)name, (String)headers.get(name));
			if (conn.getResponseCode() >= 400)
				return null;
			InputStream is = conn.getInputStream();
			if ("gzip".equalsIgnoreCase(conn.getContentEncoding()))
				is = new GZIPInputStream(is);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int count;
			while ((count = is.read(b)) != -1)
				out.write(b, 0, count);
			is.close();
			return out.toString("UTF-8");
		} catch (Exception e) {
			return null;
		} finally {
			// This runs on every path, including the early null returns and exceptions.
			if (conn != null)
				conn.disconnect();
		}
	}
}
