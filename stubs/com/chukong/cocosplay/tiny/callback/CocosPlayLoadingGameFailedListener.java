/*
 * Stand-in for the CocosPlay SDK's CocosPlayLoadingGameFailedListener callback (a game could not be loaded).
 */
package com.chukong.cocosplay.tiny.callback;

public interface CocosPlayLoadingGameFailedListener {
	void onFailed(String gameKey);
}
