/*
 * Describes one web search provider and manages the locally stored set of providers. sync checks
 * stored config to decide whether enough time has passed to request the provider list again. parse
 * reads that response and records the request time and interval. When the version differs from the
 * stored one, parse builds entries with parseSearchEngine and hands them to process, which empties
 * the SearchEngine table, inserts each entry and requests its icon. getSearchEngine and
 * getSearchEngineById read rows back through parseFromDatabase, and getSearchUrl turns an entry
 * plus a query into a URL.
 */
package com.belnovio.model;

import com.belnovio.android.util.Utility;
import com.belnovio.util.DBHelper;
import com.belnovio.util.Setting;
import com.belnovio.util.WebApi;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchEngine {
	/**
	 * Highest iv value that parse accepts; a response with a larger value is ignored entirely.
	 */
	public static final int PARSERVERSION_SEARCHENGINE = 0;
	
	public static final String CONFIG_SEARCHENGINE = "se_default";
	/**
	 * These keys hold the sync state in Setting: the stored list version, the last request time in
	 * epoch seconds, and the request interval in minutes.
	 */
	public static final String CONFIG_SEARCHENGINEVERSION = "se_version";
	public static final String CONFIG_SEARCHENGINEREQUESTTIME = "se_rt";
	public static final String CONFIG_SEARCHENGINEREQUESTINTERVAL = "se_ri";
	
	public int id;
	public String name;
	public String icon;
	public String urlFormat;
	/**
	 * Code passed to Utility.getEncoding to choose the charset for URL-encoding the query.
	 */
	public int encoding;
	
	/**
	 * A null key is treated as empty. The key is URL-encoded in this engine's charset, with a
	 * retry in UTF-8 if that charset is unsupported, and then substituted into urlFormat; a bad
	 * format leaves the result empty instead of throwing.
	 */
	public String getSearchUrl(String searchKey) {
		if(searchKey == null)
			searchKey = "";
		try {
			searchKey = URLEncoder.encode(searchKey, Utility.getEncoding(this.encoding));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			try {
				searchKey = URLEncoder.encode(searchKey, "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
		}
		String ret = "";
		try {
			ret = String.format(this.urlFormat, searchKey);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public static void sync() {
		int version = Utility.parseInt(Setting.getConfig(CONFIG_SEARCHENGINEVERSION, "0"));
		int time = Utility.parseInt(Setting.getConfig(CONFIG_SEARCHENGINEREQUESTTIME, "0"));

		int interval = Utility.parseInt(Setting.getConfig(CONFIG_SEARCHENGINEREQUESTINTERVAL, String.valueOf(24*60)));//默认24小时
		// Interval is in minutes and time in seconds. With the default of 1440 and a last request
		// at t, a new request is made once the clock reaches t + 86400 seconds. With no stored
		// time the sum starts from 0, so a first call with the default interval requests at once.
		if(time + interval*60 <= System.currentTimeMillis()/1000) {
			String url = Setting.getSearchEngineJsonUrl(version);
			WebApi.getSearchEngines(url);
		}
	}
	
	/**
	 * Returns null on empty input, an unsupported iv, an unchanged version, or any parse failure;
	 * a missing key or a value of another type throws into the catch. The request time and
	 * interval are saved before the version check, so an unchanged list still postpones the next
	 * sync, and the new version is saved before the items are read. Items that fail to parse are
	 * dropped, and the table is replaced only when at least one item remains.
	 */
	public static ArrayList<SearchEngine> parse(JSONObject jsonDictionary) {			
		
		if (jsonDictionary == null || jsonDictionary.length() == 0)
			return null;

		try {
			int internalVersion = (Integer)jsonDictionary.get("iv");

			if (internalVersion > PARSERVERSION_SEARCHENGINE)
				return null;
			
			//request time
			Setting.setConfig(CONFIG_SEARCHENGINEREQUESTTIME, String.valueOf(System.currentTimeMillis()/1000));
			//request interval
			int interval = (Integer)jsonDictionary.get("ri"); //分钟
			Setting.setConfig(CONFIG_SEARCHENGINEREQUESTINTERVAL, String.valueOf(interval));
			
			int oldversion = Utility.parseInt(Setting.getConfig(CONFIG_SEARCHENGINEVERSION, "0"));
			int version = (Integer)jsonDictionary.get("version");
			if (oldversion == version)
				return null;			
			
			Setting.setConfig(CONFIG_SEARCHENGINEVERSION, String.valueOf(version));
			JSONArray jsonArray = (JSONArray)jsonDictionary.get("items");
			
			ArrayList<SearchEngine> searchEngines = new ArrayList<SearchEngine>();	
			if (jsonArray != null && jsonArray.length() > 0) {
				for (int index=0; index<jsonArray.length(); index++) {
					JSONObject item = (JSONObject)jsonArray.get(index);
					if (item != null) {
						SearchEngine newitem = SearchEngine.parseSearchEngine(item);
						if (newitem != null) {
							searchEngines.add(newitem);
						}
					}
				}
			}
			if (searchEngines.size() > 0) 
				SearchEngine.process(searchEngines);
			return searchEngines;
		} catch (Exception ex) {
			ex.printStackTrace();		
		}		
		return null;
	}
	
	public static String getIconPath(int id) {
		return Setting.getSearchEngineIconPath(id);
	}
	
	public static SearchEngine parseSearchEngine(JSONObject jsonDictionary) {	
		
		if (jsonDictionary == null || jsonDictionary.length() == 0)
			return null;

		SearchEngine item = new SearchEngine();
		try {
			item.id = (Integer)jsonDictionary.get("id");
			item.name = (String)jsonDictionary.get("name");
			item.icon = (String)jsonDictionary.get("icon");
			item.urlFormat = (String)jsonDictionary.get("url");
			// Templates use %@ as the query placeholder; converting it to %s lets getSearchUrl
			// fill it with String.format.
			item.urlFormat = item.urlFormat.replace("%@", "%s");
			item.encoding = (Integer)jsonDictionary.get("encoding");	
		} catch (Exception ex) {
			ex.printStackTrace();
			item = null;
		}		
		return item;
	}

	/**
	 * Clears every stored engine before inserting, so the table ends up holding the non-null
	 * entries of the given list; each insert also starts a download of that entry's icon, keyed by
	 * its id.
	 */
	public static void process(ArrayList<SearchEngine> rules) {
		if (rules == null || rules.size() == 0)
			return;
		
		deleteAll();
		
		for(int index=0; index<rules.size(); index++) {
			SearchEngine item = rules.get(index);		
			if (item != null) {
				insert(item);
				//下载
				WebApi.downloadSearchEngineIcon(item.icon, item.id);
			}
		}
	}
	
	/**
	 * The database is closed before the rows are converted; returns null when the helper is
	 * unavailable or the table has no rows.
	 */
	public static ArrayList<SearchEngine> getSearchEngine() {
		String sql = "select Id, Name, Icon, UrlFormat, Encoding from SearchEngine";
		DBHelper db = DBHelper.getInstance("main.db");	
		if (db != null) {
			ArrayList<HashMap<String,Object>> list = db.query(sql);
			db.close();
			if (list == null || list.size() == 0)
				return null;

			ArrayList<SearchEngine> rules = new ArrayList<SearchEngine>();
			for (int index=0; index<list.size(); index++) {
				HashMap<String, Object> item = list.get(index);
				
				SearchEngine rule = SearchEngine.parseFromDatabase(item);
				if (rule != null)
					rules.add(rule);
			}
			
			return rules;
		}
		return null;
	}

	public static SearchEngine getSearchEngineById(int id) {
		// Locale.US keeps the id formatted with ASCII digits whatever the device locale; only the
		// first row is used.
		String sql = String.format(Locale.US, "select Id, Name, Icon, UrlFormat, Encoding from SearchEngine where Id=%d", id);
		DBHelper db = DBHelper.getInstance("main.db");	
		if (db != null) {
			ArrayList<HashMap<String,Object>> list = db.query(sql);
			db.close();
			if (list == null || list.size() == 0)
				return null;

			SearchEngine rule = SearchEngine.parseFromDatabase(list.get(0));
			return rule;
		}
		return null;
	}

	/**
	 * Single quotes are doubled so the text stays inside its SQL literal, for example it's becomes
	 * it''s; null or empty fields are stored as empty strings.
	 */
	public static void insert(SearchEngine item) {
		
		String name = (!Utility.stringIsEmpty(item.name)) ? item.name.replace("'", "''") : "";
		String icon = (!Utility.stringIsEmpty(item.icon)) ? item.icon.replace("'", "''") : "";
		String urlFormat = (!Utility.stringIsEmpty(item.urlFormat)) ? item.urlFormat.replace("'", "''") : "";
		String sql = String.format(Locale.US, "insert into SearchEngine (Id,Name,Icon,UrlFormat,Encoding) values (%d,'%s','%s','%s',%d)", item.id, name, icon, urlFormat, item.encoding);
		Utility.LogD("insert sql:", sql);
		DBHelper db = DBHelper.getInstance("main.db");
		if (db != null) {
			db.executeNonQuery(sql);
			db.close();
		}
	}

	public static void deleteAll() {
		String sql = "delete from SearchEngine";
		DBHelper db = DBHelper.getInstance("main.db");	

		if (db != null) {
			db.executeNonQuery(sql);
			db.close();
		}
	}
	
	/**
	 * Keys match the column names selected in the queries above; numeric columns go through
	 * Utility.parseInt and text columns are cast directly.
	 */
	public static SearchEngine parseFromDatabase(HashMap<String, Object> jsonDictionary) {		
		
		if (jsonDictionary == null || jsonDictionary.size() == 0)
			return null;
		
		SearchEngine item = new SearchEngine();
		item.id = Utility.parseInt(jsonDictionary.get("Id"));	
		item.name = (String)jsonDictionary.get("Name");
		item.icon = (String)jsonDictionary.get("Icon");
		item.urlFormat = (String)jsonDictionary.get("UrlFormat");
		item.encoding = Utility.parseInt(jsonDictionary.get("Encoding"));	
		
		return item;
	}

	public static String getIconUrl(int id) {
		return Setting.getSearchEngineUrl(id);
	}
}
