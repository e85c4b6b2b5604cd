/*
 * Receives parse outcomes: one result, a list, or the ParserException, each success flagged if
 * cached.
 */
package com.belnovio.android.plugin;

import java.util.List;

public interface IVideoParserCallback {
	void parseSuccess(IParseSource source, IParseResult result, boolean isCache);
	void parseSuccess2(IParseSource source, List<IParseResult> results, boolean isCache);
	void parseFailed(IParseSource source, ParserException error);
}
