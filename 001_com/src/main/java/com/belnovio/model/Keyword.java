/*
 * Keeps search keywords in the Keyword table of main.db, split by type into user-entered and
 * recommended ones. User keywords are capped at MAX_KEYWORD by dropping the oldest row before an
 * insert, while recommended ones are replaced as a whole. sync asks the server for a list only
 * after the stored interval has passed. parse then stores the request time, interval and version,
 * and on a version change rebuilds the recommended keywords through process.
 */
package com.belnovio.model;

import com.belnovio.android.util.Utility;
import com.belnovio.util.DBHelper;
import com.belnovio.util.Setting;
import com.belnovio.util.WebApi;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Keyword {
	public int id;
	public String name;
	public int type;
	public Date updateTime;
	public static final int MAX_KEYWORD = 15;
	/**
	 * Highest reply format this code reads; parse returns null for replies whose iv is larger.
	 */
	public static final int PARSERVERSION_KEYWORD = 0;
	public static final String CONFIG_KEYWORDVERSION = "kw_version";
	public static final String CONFIG_KEYWORDREQUESTTIME = "kw_rt";
	public static final String CONFIG_KEYWORDREQUESTINTERVAL = "kw_ri";
	
	public class KEYWORDTYPE {
		public static final int USER = 0;
		public static final int RECOMMEND = 1;
	}
	
	public static void insert(Keyword keyword) {
		if(Utility.stringIsEmpty(keyword.name))
			return;
		String sql;
		DBHelper database = DBHelper.getInstance("main.db");
		if (database == null)
			return;
		String
			name = keyword.name != null ? keyword.name.replace("'", "''") : "";
		// Deleting an existing row with the same name and type first moves a repeated keyword to
		// the newest Id instead of storing it twice.
		sql = String.format(Locale.US, "delete from Keyword where Name='%s' and Type=%d", name, keyword.type);
		database.executeNonQuery(sql);
		if(keyword.type == 0){
			// For user keywords, when 15 or more already exist the row with the smallest Id is
			// deleted, so at most 15 remain after the insert.
			sql = String.format(Locale.US, "delete from Keyword where (select count(*) from Keyword where Type=%d)>=%d and Id=(select min(Id) from Keyword where Type=%d)", 0, MAX_KEYWORD, 0);
			database.executeNonQuery(sql);
		}
		
		sql = String.format(Locale.US, "insert into Keyword (Name,Type,UpdateTime) values ('%s',%d,%d)", name, keyword.type, System.currentTimeMillis());
		database.executeNonQuery(sql);
		database.close();
	}
	
	public static void deleteById(int id) {
		String sql = String.format(Locale.US, "delete from Keyword where Id=%d", id);
		DBHelper database = DBHelper.getInstance("main.db");
		if(database != null){
			database.executeNonQuery(sql);
			database.close();
		}
	}
	
	public static ArrayList<Keyword> getKeywords(int type) {
		// Newest first, since each insert gets a larger Id.
		String sql = String.format(Locale.US, "select Id,Name,Type,UpdateTime from Keyword where Type=%d order by Id desc", type);
		DBHelper database = DBHelper.getInstance("main.db");
		if(database == null)
			return new ArrayList<Keyword>();
		ArrayList<HashMap<String, Object>> result = database.query(sql);
		database.close();
		ArrayList<Keyword> ret = new ArrayList<Keyword>();
		if(result == null || result.size() == 0)
			return ret;
		for(int i = 0; i < result.size(); i++){
			HashMap<String, Object> item = result.get(i);
			Keyword keyword = parseFromDatabase(item);
			if(keyword != null)
				ret.add(keyword);
		}
		return ret;
	}
	
	public static void removeAll(int type) {
		String sql = String.format(Locale.US, "delete from Keyword where Type=%d", type);
		DBHelper database = DBHelper.getInstance("main.db");
		if(database != null){
			database.executeNonQuery(sql);
			database.close();
		}
	}
	
	public static void sync() {
		int version = Utility.parseInt(Setting.getConfig(CONFIG_KEYWORDVERSION, "0"));
		int reqTime = Utility.parseInt(Setting.getConfig(CONFIG_KEYWORDREQUESTTIME, "0"));
		int requestInterval = Utility.parseInt(Setting.getConfig(CONFIG_KEYWORDREQUESTINTERVAL, String.valueOf(24 * 60)));
		// reqTime is in seconds and the interval is in minutes, defaulting to 1440. For example,
		// reqTime 1000 with interval 60 allows a request from second 4600 on.
		if((reqTime + requestInterval * 60) <= System.currentTimeMillis() / 1000){
			String url = Setting.getKeywordUrl(version);
			WebApi.getKeywords(url);
		}
	}
	
	public static JSONArray parse(JSONObject json) {
		if(json == null || json.length() == 0)
			return null;
		JSONArray ret = null;
		try {
			// iv, ri and version are cast to Integer; a missing key or another type throws, which
			// is caught and makes the result null.
			int parserVersion = (Integer)json.get("iv");
			if(parserVersion > PARSERVERSION_KEYWORD)
				return null;
			// The request time and interval are saved before the version check, so even an
			// unchanged reply delays the next sync.
			Setting.setConfig(CONFIG_KEYWORDREQUESTTIME, String.valueOf(System.currentTimeMillis() / 1000));
			int requestInterval = (Integer)json.get("ri");
			Setting.setConfig(CONFIG_KEYWORDREQUESTINTERVAL, String.valueOf(requestInterval));
			int version = Utility.parseInt(Setting.getConfig(CONFIG_KEYWORDVERSION, "0"));
			int remoteVersion = (Integer)json.get("version");
			// An unchanged version returns null and leaves the stored keywords alone.
			if(version == remoteVersion)
				return ret;
			Setting.setConfig(CONFIG_KEYWORDVERSION, String.valueOf(remoteVersion));
			ret = (JSONArray)json.get("items");
			if(ret != null && ret.length() > 0)
				process(ret);
		}
		catch(Exception e) {
			e.printStackTrace();
			ret = null;
		}
		return ret;
	}
	
	public static Keyword parseFromDatabase(HashMap<String, Object> item) {
		if(item == null || item.size() == 0)
			return null;
		Keyword ret = new Keyword();
		ret.id = Utility.parseInt(item.get("Id"));
		ret.name = (String)item.get("Name");
		ret.type = Utility.parseInt(item.get("Type"));
		ret.updateTime = new Date(Utility.parseLong(item.get("UpdateTime")));
		return ret;
	}
	
	public static void process(JSONArray json) {
		// All recommended rows are removed before inserting, so the list is replaced in full; if
		// one element fails, the ones inserted so far remain.
		removeAll(KEYWORDTYPE.RECOMMEND);
		try {
			for(int i = 0; i < json.length(); i++){
				Keyword keyword = new Keyword();
				keyword.name = json.getString(i);
				keyword.type = KEYWORDTYPE.RECOMMEND;
				insert(keyword);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
}
