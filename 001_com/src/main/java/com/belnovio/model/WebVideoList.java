/*
 * Builds a paged video list from JSON. Total, page and size come from the top level. The "videos"
 * array is read from a nested "video_list" object when one is present, and from the top level
 * otherwise.
 */
package com.belnovio.model;

import com.belnovio.android.util.Utility;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class WebVideoList {

	public String type;
	public ArrayList<WebVideo> videos;
	public int totalCount;
	public int page;
	public int size;
	public WebVideoList () {
		
	}
	
	public static WebVideoList parseJson(JSONObject json) {
		if (json == null)
			return null;
		
		WebVideoList list = new WebVideoList();
		try {				
			if (json.has("total"))
				list.totalCount = Utility.parseInt(json.get("total"));
			if (json.has("page"))
				list.page = Utility.parseInt(json.get("page"));
			if (json.has("size"))
				list.size = Utility.parseInt(json.get("size"));
			
			JSONObject videoList = null;
			if (json.has("video_list"))
				videoList = json.getJSONObject("video_list");
			else
				videoList = json;
			
			// When no "videos" array exists, videos stays null rather than becoming an empty list.
			if (videoList != null && videoList.has("videos"))
				list.videos = WebVideo.parseArray(videoList.getJSONArray("videos"), 0);
			
		} catch (JSONException e) {
				e.printStackTrace();
		}
		
		return list;
	}
}
