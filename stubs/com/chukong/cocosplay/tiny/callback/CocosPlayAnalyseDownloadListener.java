/*
 * Stand-in for the CocosPlay SDK's CocosPlayAnalyseDownloadListener callback (fetching a game's files before it runs).
 */
package com.chukong.cocosplay.tiny.callback;

public interface CocosPlayAnalyseDownloadListener {
	void onDownloadStart(String pkgName);

	void onProgress(Long downloadedSize, Long totalSize);

	void onDownloadSuccess(String fileFullPath);

	void onDownloadFailed(String msg);

	void onDownloadCancel();

	void onRetry();
}
