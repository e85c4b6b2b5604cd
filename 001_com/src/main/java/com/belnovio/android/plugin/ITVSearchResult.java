/*
 * Search items plus the total number of matches.
 */
package com.belnovio.android.plugin;

import java.util.List;

public interface ITVSearchResult {
	long getTotal();
	List<ITVSearchResultItem> getItems();
}
