/*
 * Holds the list of video sites and looks them up by id. getSites parses the site JSON once,
 * preferring the array stored under config_settingsite and falling back to a bundled default
 * string. It caches the result in a static field, which getSite and parseSiteIds read through.
 */
package com.belnovio.model;

import com.belnovio.android.net.util.JsonParser;
import com.belnovio.android.util.Utility;
import com.belnovio.util.Setting;
import com.molivideo.android.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Site {
	
	public int siteId;
	public String name;
	public String logo;
	public String url;
	
	/**
	 * Filled on the first getSites call that finds non-empty JSON; setSites writes config but does
	 * not clear this field, so a newly stored array is not picked up while the cache is set.
	 */
	private static ArrayList<Site> _sites = null;
	public static Site getSite(int siteId) {
		ArrayList<Site> sites = getSites();
		if(sites != null) {
			for (Site site : sites) {
				if (site.siteId == siteId)
					return site;
			}
		}
		return null;
	}
	
	public static ArrayList<Site> getSites() {
		if(_sites == null) {
			String json = "";
			if(Setting.getResources()!=null)
				json = Setting.getResources().getString(R.string.default_sites);
			json = Setting.getConfig("config_settingsite", json);
			if(json != null && json.length()>0) {
				_sites = parseJson((JSONArray)JsonParser.parseJSONObject(json));
			}
		}
		return _sites;
	}
	
	public static String getIconPath(int id) {
		return null;
	}
	
	public static void setSites(JSONArray siteArray) {
		if(siteArray != null && siteArray.length()>0) {
			String json = siteArray.toString();
			Setting.setConfig("config_settingsite", json);
		}
	}

	/**
	 * A JSONException, for example from a missing key, stops the loop and returns the sites parsed
	 * so far.
	 */
	public static ArrayList<Site> parseJson(JSONArray jsonArray) {
		if(jsonArray == null || jsonArray.length() == 0) return null;
		ArrayList<Site> ret = new ArrayList<Site>();
		
		try {
			for(int i = 0; i < jsonArray.length(); i++) {
				JSONObject site = jsonArray.getJSONObject(i);
				Site item = new Site();
				
				item.siteId = Utility.parseInt(site.get("siteId"));
				item.name = site.getString("siteName");
				item.url = site.getString("siteUrl");
				item.logo = site.getString("siteLogo");
				ret.add(item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Maps each id to a cached site in array order, and skips ids with no matching site.
	 */
	public static ArrayList<Site> parseSiteIds(JSONArray jsonArray) {
		if(jsonArray == null || jsonArray.length() == 0) return null;
		ArrayList<Site> ret = new ArrayList<Site>();
		
		try {
			for(int i = 0; i < jsonArray.length(); i++) {
				int id = jsonArray.getInt(i);
				Site site = Site.getSite(id);
				if(site != null)
					ret.add(site);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}
}
