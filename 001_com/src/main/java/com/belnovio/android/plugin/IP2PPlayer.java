/*
 * Contract for a P2P playback plugin: spots P2P URLs, starts and stops channels, and gives
 * playable URLs, headers and logs.
 */
package com.belnovio.android.plugin;

import java.util.Map;

import org.json.JSONObject;

public interface IP2PPlayer {
	int getVersion();

	void init();

	void destroy();

	boolean isP2PUrl(String url);
	void startChannel(String url);
	void stopChannel(String url);
	boolean isP2PUrlReady(String url);
	Map<String, String> getHttpHeader(String url);
	String getP2PUrl(String url);
	JSONObject getLog(String url);
}
