/*
 * Callback told when a P2P URL is ready, with or without HTTP headers.
 */
package com.belnovio.android.plugin;

import java.util.Map;

public interface IP2PPlayerReadyCallback {
	void P2PPlayerReadyCallback(String url);
	void P2PPlayerReadyCallbackWithHttpHeader(String url, Map<String, String> headers);
}
