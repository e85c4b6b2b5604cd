/*
 * Stand-in for the CocosPlay SDK's CocosPlayDownloadCancelListener callback (the user cancelled a game's download).
 */
package com.chukong.cocosplay.tiny.callback;

public interface CocosPlayDownloadCancelListener {
	void onCancel(String gameKey);
}
