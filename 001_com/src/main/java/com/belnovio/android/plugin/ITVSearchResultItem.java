/*
 * One search hit: title, URL, picture, domain, duration and extra JSON.
 */
package com.belnovio.android.plugin;

import org.json.JSONObject;

public interface ITVSearchResultItem {
	JSONObject getExtraInfo();
	String getTitle();
	String getUrl();
	String getPic();
	String getDomain();
	String getDuration();
}
