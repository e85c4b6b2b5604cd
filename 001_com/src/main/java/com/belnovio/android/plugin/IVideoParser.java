/*
 * Video parser plugin: parse gives one result, parse2 several using the host context; both can
 * throw ParserException.
 */
package com.belnovio.android.plugin;

import java.util.List;

public interface IVideoParser {
	int getVersion();
	void cancel();
	boolean isCancel();
	IParseResult parse(IParseSource source) throws ParserException;
	List<IParseResult> parse2(IParseSource source, IParserContext context) throws ParserException;
	void setTestZeroUrlEnable(boolean enable);
}
