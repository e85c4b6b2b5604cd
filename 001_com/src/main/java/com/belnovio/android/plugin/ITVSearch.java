/*
 * Search plugin contract: main, special and related results for a source, each able to throw
 * ParserException.
 */
package com.belnovio.android.plugin;

public interface ITVSearch {
	ITVSearchResult getResult(ITVSearchSource source) throws ParserException;
	ITVSearchResult getSepcialContent(ITVSearchSource source) throws ParserException;
	ITVSearchResult getRelatedResult(ITVSearchSource source) throws ParserException;
}
