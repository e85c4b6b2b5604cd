/*
 * Stand-in for the CocosPlay SDK's CocosPlayDemoGameEndedListener callback (the end of a demo game).
 */
package com.chukong.cocosplay.tiny.callback;

public interface CocosPlayDemoGameEndedListener {
	void onNextStep(String gameKey, String fullGameDownloadUrl);

	String getDialogContent(String gameKey);

	String getDialogBtnText(String gameKey);

	void onGameExit(String gameKey);
}
