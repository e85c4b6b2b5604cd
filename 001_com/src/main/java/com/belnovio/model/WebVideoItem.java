/*
 * Turns server JSON into video entries. parseJson walks the "list" array and hands each element to
 * parseJsonItem, then stamps every parsed item with the top-level "videoId" as its parentId.
 * parseJsonItem fills only the keys that are present, so missing keys leave 0 or null. A
 * JSONException partway through returns the partly filled item.
 */
package com.belnovio.model;

import com.belnovio.android.util.Utility;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebVideoItem {
	public int id;
	public int parentId;
	public int siteId;
	public int episodeTime;
	public int seasonId;
	public String pageUrl;
	public String videoSourceUrl;
	public int downloadId;
	public String title;
	public String pageTitle;
	public int playPosition;
	/**
	 * Reads the middle digits of episodeTime: 123456 % 10000 = 3456, then / 100 = 34. Values up to
	 * 10000 give 0.
	 */
	public int getMonth() {
		if (episodeTime> 10000)
			return episodeTime % 10000/100;
		return 0;
	}
	public static WebVideoItem parseJsonItem(JSONObject json) {
		
		if (json == null)
			return null;
		
		WebVideoItem item = new WebVideoItem();
		try {
			
			if (json.has("id"))
				item.id = Utility.parseInt(json.get("id"));
			if (json.has("episode"))
				item.episodeTime = Utility.parseInt(json.get("episode"));
			
			if (json.has("pageUrl"))
				item.pageUrl = json.getString("pageUrl");
			if (json.has("title")){
				item.title = json.getString("title");
			}
			// The episode number is appended only to a real title, so "Foo" with episode 12
			// becomes "Foo 12". The pageTitle fallback below runs afterwards, so it never gets the
			// number.
			if (!Utility.stringIsEmpty(item.title)) {
				if (item.episodeTime > 0)
					item.title = String.format("%s %d", item.title, item.episodeTime);
			}
			if (json.has("pageTitle"))
				item.pageTitle = json.getString("pageTitle");
			
			if (Utility.stringIsEmpty(item.title))
				item.title = item.pageTitle;
				
			if (json.has("videoSourceUrl"))
				item.videoSourceUrl = json.getString("videoSourceUrl");
			
		} catch (JSONException e) {
				e.printStackTrace();
		}
		
		return item;
	}
	
	public static ArrayList<WebVideoItem> parseJson(JSONObject json) {
		if (json == null)
			return null;
		
		ArrayList<WebVideoItem> items = new ArrayList<WebVideoItem>();
		JSONArray array = null;
		int videoId = 0;
		try {
				array = json.getJSONArray("list");
				
				// A missing "list" key throws instead and is caught below, which returns an empty
				// list. Callers must therefore handle both null and empty.
				if (array == null || array.length() == 0)
					return null;
				
				if (json.has("videoId"))
					videoId = Utility.parseInt(json.get("videoId"));
				
				
				for(int i=0; i < array.length(); i++ ) {
					try {
							WebVideoItem item = parseJsonItem(array.getJSONObject(i));
							if (item != null){
								item.parentId = videoId;
								items.add(item);
							}
					} catch (JSONException e) {
							e.printStackTrace();
					}
				}
		} catch (JSONException e) {
				e.printStackTrace();
		}
		
		return items;
	}
}
