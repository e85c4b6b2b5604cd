package com.belnovio.p2pplayer;

import com.belnovio.android.plugin.IP2PPlayer;
import com.belnovio.server.ProxyServer;
import com.belnovio.server.StreamCache;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// The P2P player plugin: a "p2p://<host>/<path>" source is the HLS playlist at http://<host>/<path>,
// handed to the player as a stream of the local proxy.
public class P2PPlayerDelegate implements IP2PPlayer {
	private static final String kScheme = "p2p://";
	private ProxyServer _server = null;
	private final HashMap<String, String> _channels = new HashMap<String, String>();

	@Override public int getVersion() {
		return 201410150;
	}

	@Override public void init() {
		try {
			_server = ProxyServer.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override public void destroy() {
		if (_server != null)
			_server.stop();
		_server = null;
	}

	@Override public boolean isP2PUrl(String url) {
		return url != null && url.startsWith(kScheme);
	}

	@Override public synchronized void startChannel(String url) {
		_channels.put(url, StreamCache.put("http://" + url.substring(kScheme.length()), null));
	}

	@Override public synchronized void stopChannel(String url) {
		StreamCache.remove(_channels.remove(url));
	}

	@Override public synchronized boolean isP2PUrlReady(String url) {
		return _channels.containsKey(url);
	}

	@Override public Map<String, String> getHttpHeader(String url) {
		return null;
	}

	// the local url, or "error://" when the proxy is down or the upstream playlist can't be had
	@Override public synchronized String getP2PUrl(String url) {
		String key = _channels.get(url);
		if (_server == null || key == null || HttpFetcher.fetch(StreamCache.get(key).getUrl(), null, true) == null)
			return "error://" + url;
		return "http://127.0.0.1:" + _server.getPort() + "/" + key + "/index.m3u8";
	}

	@Override public synchronized JSONObject getLog(String url) {
		JSONObject log = new JSONObject();
		try {
			log.put("url", url).put("stream", _channels.get(url));
		} catch (JSONException e) {
		}
		return log;
	}
}
