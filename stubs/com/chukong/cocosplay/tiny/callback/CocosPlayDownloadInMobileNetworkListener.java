/*
 * Stand-in for the CocosPlay SDK's CocosPlayDownloadInMobileNetworkListener callback (the user's answer to downloading over a mobile network).
 */
package com.chukong.cocosplay.tiny.callback;

public interface CocosPlayDownloadInMobileNetworkListener {
	void onAccept();

	void onReject();
}
