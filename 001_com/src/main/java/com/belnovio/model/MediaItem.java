/*
 * Builds a MediaItem from a JSON object holding page URL, play URL, title, play position and video
 * id, with a getter and setter for each field.
 */
package com.belnovio.model;

import com.belnovio.android.util.Utility;

import org.json.JSONObject;

public class MediaItem {
	private int vid;
	private String title;
	private String pageUrl;
	private String playUrl;
	private int playPos;
	public int getVid() {
		return vid;
	}
	public void setVid(int vid) {
		this.vid = vid;
	}	
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getPageUrl() {
		return pageUrl;
	}
	public void setPageUrl(String pageUrl) {
		this.pageUrl = pageUrl;
	}
	public String getPlayUrl() {
		return playUrl;
	}
	public void setPlayUrl(String playUrl) {
		this.playUrl = playUrl;
	}
	public int getPlayPos() {
		return playPos;
	}
	public void setPlayPos(int playPos) {
		this.playPos = playPos;
	}
	
	/**
	 * Returns null for a null or empty object. Otherwise each field is set only when its key is
	 * present, and any exception is swallowed, so a partly filled item may be returned.
	 */
	public static MediaItem parseJson(JSONObject jsonObject){
		if (jsonObject == null || jsonObject.length()==0)
			return null;
		MediaItem media = null;
		try {
			media = new MediaItem();
			if (jsonObject.has("page"))	
				media.pageUrl = jsonObject.getString("page");
			if (jsonObject.has("url"))
				media.playUrl = jsonObject.getString("url");
			if (jsonObject.has("title"))
				media.title = jsonObject.getString("title");
			if (jsonObject.has("pos")){
				// The integer fields go through Utility.parseInt rather than getInt.
				media.playPos = Utility.parseInt(jsonObject.get("pos"));
			}
			if (jsonObject.has("vid")){
				media.vid = Utility.parseInt(jsonObject.get("vid"));
			}
		} catch (Exception e) {
		}
		return media;
	}
}
