/*
 * A search request: the keyword and which page of what size.
 */
package com.belnovio.android.plugin;

public interface ITVSearchSource {
	String getKeyword();
	int getPageNumber();
	int getPageCount();
}
