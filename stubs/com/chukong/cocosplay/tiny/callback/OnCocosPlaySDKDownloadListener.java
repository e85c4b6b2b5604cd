/*
 * Stand-in for the CocosPlay SDK's OnCocosPlaySDKDownloadListener callback (SDK preparation: start, progress, success, failure, cancel).
 */
package com.chukong.cocosplay.tiny.callback;

public interface OnCocosPlaySDKDownloadListener {
	void onStart(String name);

	void onProgress(int current, int total);

	void onSuccess(String result);

	void onFailed(String error);

	void onCancel();
}
