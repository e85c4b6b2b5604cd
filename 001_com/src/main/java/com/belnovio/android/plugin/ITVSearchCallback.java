/*
 * Receives a search's result, flagged if cached, or its ParserException.
 */
package com.belnovio.android.plugin;

public interface ITVSearchCallback {
	void parseSuccess(ITVSearchSource source, ITVSearchResult result, boolean isCache);
	void parseFailed(ITVSearchSource source, ParserException error);
}
