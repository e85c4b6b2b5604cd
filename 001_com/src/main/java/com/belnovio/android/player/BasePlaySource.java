/*
 * Describes one playable stream: a definition code, the URL to play, the URL as parsed, a map of
 * string extras and a map of arbitrary context objects. setData fills it from a parse result, and
 * the put helpers create their map on first use. toJson writes vd, url and the non-empty extras.
 * Extras also carry the player type, the stereo type and an httpHeader entry stored as a JSON
 * string, which getHttpHeader turns back into a map.
 */
package com.belnovio.android.player;

import android.os.Build;

import com.belnovio.android.model.VideoDefinition;
import com.belnovio.android.plugin.IParseResult;
import com.belnovio.android.util.JsonUtil;
import com.belnovio.android.util.Utility;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class BasePlaySource {
	public int vd;
	public String url;
	public String originalUrl;
	/**
	 * Keys and values are treated as strings; toJson and getExtraValue cast them to String.
	 */
	public Map extraInfo;
	/**
	 * Holds arbitrary objects and is left out of toJson.
	 */
	public Map contextInfo;
	
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("vd", vd);
			json.put("url", url);
			if(extraInfo != null && !extraInfo.isEmpty()) {
				JSONObject extra = new JSONObject();
				for(Map.Entry<String, String> entry : (Set<Map.Entry<String, String>>)extraInfo.entrySet()) {
					// Entries with an empty key or an empty value are left out of the JSON.
					if(Utility.stringIsEmpty(entry.getKey()) || Utility.stringIsEmpty(entry.getValue()))
						continue;
					if("httpHeader".equals(entry.getKey())) {
						// flatten the stored JSON headers into "key:value\r\n" lines
						Map httpHeaders = JsonUtil.toMap(JsonUtil.getJsonObject(entry.getValue()));
						String headers = "";
						if(httpHeaders != null && httpHeaders.size() > 0) {
							for(Map.Entry<String, String> httpEntry : (Set<Map.Entry<String, String>>)httpHeaders.entrySet()) {
								// For example, stored headers {"Referer":"x"} become
								// "Referer:x\r\n", and several entries follow in map iteration
								// order.
								headers += httpEntry.getKey() + ":" + httpEntry.getValue() + "\r\n";
							}
						}
						// An httpHeader that parses to no entries is left out instead of being
						// written as an empty string.
						if(!Utility.stringIsEmpty(headers))
							extra.put("httpHeader", headers);
					} else 
						extra.put(entry.getKey(), entry.getValue());
				}
				// Written whenever extraInfo has at least one entry, so a map whose entries were
				// all skipped gives an empty object.
				json.put("extraInfo", extra);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
	
	public void setData(IParseResult parseResult) {
		vd = VideoDefinition.intValue(parseResult.getDefine());
		// Both fields start as the parsed URL, so a later change to url leaves originalUrl at the
		// parsed value.
		originalUrl = url = parseResult.getVideoUrl();
		// The first parse result's map is used directly; later results are merged into it, with
		// new keys overwriting old ones.
		if(extraInfo == null)
			extraInfo = parseResult.getExtraInfo();
		else
			extraInfo.putAll(parseResult.getExtraInfo());
	}
	
	public String getExtraValue(String key) {
		return (extraInfo != null ? (String)extraInfo.get(key) : null);
	}
	
	public Object getContextValue(String key) {
		return (contextInfo != null ? contextInfo.get(key) : null);
	}
	
	public void putExtraInfo(String key, String value) {
		if(extraInfo == null)
			extraInfo = new HashMap();
		extraInfo.put(key, value);
	}
	
	public void putContextInfo(String key, Object value) {
		if(contextInfo == null)
			contextInfo = new HashMap();
		contextInfo.put(key, value);
	}
	
	public Map getHttpHeader() {
		// Null when there is no httpHeader extra; otherwise the JSON string is parsed again on
		// every call.
		return (extraInfo != null && extraInfo.containsKey("httpHeader") ? JsonUtil.toMap(JsonUtil.getJsonObject((String)extraInfo.get("httpHeader"))) : null);
	}
	
	public int getPlayerType() {
		return Utility.parseInt(getExtraValue("playerType"));
	}
	
	public int getStereoType() {
		return Utility.parseInt(getExtraValue("stereoType"));
	}
	
	public boolean isVR() {
		// VR needs player type 3 and API level 14 or higher.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && getPlayerType() == 3);
	}
}
