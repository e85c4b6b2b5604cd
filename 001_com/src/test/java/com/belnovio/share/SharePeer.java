package com.belnovio.share;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The other phone's HTTP side, played over 127.0.0.1: it records each request and answers 200
 * with the header lines set for its action, in lower case as the app's own server writes them.
 */
public class SharePeer {
	public final ServerSocket server;
	public final Map<String, String> answers = new ConcurrentHashMap<String, String>();
	private final List<String> requests = new ArrayList<String>();

	public SharePeer() throws IOException {
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						Socket socket = server.accept();
						BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
						String uri = in.readLine().split(" ")[1];
						while (in.readLine().length() > 0) {
						}
						String action = uri.replaceAll("^/|\\?.*$", "");
						String head = answers.containsKey(action) ? answers.get(action) : "";
						OutputStream out = socket.getOutputStream();
						out.write(("HTTP/1.0 200 OK\r\n" + head + "content-length: 0\r\n\r\n").getBytes("UTF-8"));
						socket.close();
						synchronized (requests) {
							requests.add(uri);
							requests.notifyAll();
						}
					}
				} catch (Exception e) {
				}
			}
		}).start();
	}

	public int port() {
		return server.getLocalPort();
	}

	/** Waits up to 10 s for a request to the action and returns its decoded parameters. */
	public Map<String, String> await(String action) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		synchronized (requests) {
			while (System.currentTimeMillis() < end) {
				for (String uri : requests)
					if (uri.startsWith("/" + action + "?"))
						return params(uri);
				requests.wait(100);
			}
		}
		throw new AssertionError("no request " + action);
	}

	private static Map<String, String> params(String uri) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : uri.substring(uri.indexOf('?') + 1).split("&"))
			params.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
		return params;
	}

	/** A GET to the app's share server on 8070; returns the response code. */
	public static int call(String pathAndQuery) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8070/" + pathAndQuery).openConnection();
		int code = connection.getResponseCode();
		connection.disconnect();
		return code;
	}

	public void close() throws IOException {
		server.close();
	}
}
