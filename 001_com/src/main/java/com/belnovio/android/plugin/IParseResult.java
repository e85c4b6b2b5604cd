/*
 * Result of one video parse: the URL, time taken, definition and extra data.
 */
package com.belnovio.android.plugin;

import com.belnovio.android.model.VideoDefinition;

import java.util.Map;

public interface IParseResult {
	String getVideoUrl();
	long getParseDuration();
	VideoDefinition getDefine();
	Map<String, String> getExtraInfo();
}
