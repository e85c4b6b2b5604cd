/*
 * Stand-in for the CocosPlay SDK's CocosPlayGameExitListener callback (a game was left).
 */
package com.chukong.cocosplay.tiny.callback;

public interface CocosPlayGameExitListener {
	void onGameExit(String gameKey);
}
