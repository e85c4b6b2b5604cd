/*
 * Stand-in for the CocosPlay SDK's CocosPlayIncompatibleListener callback (a game this device cannot run).
 */
package com.chukong.cocosplay.tiny.callback;

public interface CocosPlayIncompatibleListener {
	void onNextStep(String gameKey);

	String getDialogContent(String gameKey);

	String getDialogBtnText(String gameKey);

	void onGameExit(String gameKey);
}
