/*
 * Null-tolerant helpers over org.json: each getter checks for a null container, a missing key or
 * an out-of-range index and returns a default or null instead of throwing, printing any
 * JSONException. toJSONObject and toMap convert between flat maps and JSON objects.
 */
package com.belnovio.android.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
	/**
	 * Parses with Utility.parseJSONObject and keeps the result only when it is an object; an array
	 * or unparsable text gives null.
	 */
	public static JSONObject getJsonObject(String str){
		Object obj = Utility.parseJSONObject(str);
		if(obj != null && obj instanceof JSONObject){
			obj = (JSONObject)obj;
		}else{
			obj = null;
		}
		return (JSONObject)obj;
	}
	
	/**
	 * Counterpart of the string overload above, keeping only a parsed array.
	 */
	public static JSONArray getJsonArray(String str){
		Object obj = Utility.parseJSONObject(str);
		if(obj != null && obj instanceof JSONArray){
			obj = (JSONArray)obj;
		}else{
			obj = null;
		}
		return (JSONArray)obj;
	}
	
	/**
	 * The raw value goes through Utility.parseInt, so that method's conversion rules decide the
	 * result; defaultVal is returned for a null object or an absent key.
	 */
	public static int getJsonInt(JSONObject obj,String name, int defaultVal){
		int ret = defaultVal;
		if(obj != null && obj.has(name)){
			try {
				ret = Utility.parseInt(obj.get(name));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
	
	public static String getJsonString(JSONObject obj,String name){
		return getJsonString(obj, name, null);
	}
	
	/**
	 * Returns defaultVal for a null object or an absent key; when getString throws a
	 * JSONException, the exception is printed and defaultVal is kept.
	 */
	public static String getJsonString(JSONObject obj,String name, String defaultVal){
		String ret = defaultVal;
		if(obj != null && obj.has(name)){
			try {
				ret = obj.getString(name);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
	
	public static JSONObject getJsonObject(JSONObject jsonObj,String name){
		JSONObject ret = null;
		if(jsonObj != null && jsonObj.has(name)){
			try {
				ret = jsonObj.getJSONObject(name);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
	
	public static JSONArray getJsonArray(JSONObject jsonObj,String name){
		JSONArray ret = null;
		if(jsonObj != null && jsonObj.has(name)){
			try {
				ret = jsonObj.getJSONArray(name);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
	
	/**
	 * Returns null for a null array, an index outside 0 to length-1, or an element that is not an
	 * object; for example, index 2 of a two-element array gives null.
	 */
	public static JSONObject getJsonObject(JSONArray jsonObj, int index){
		JSONObject ret = null;
		if(jsonObj != null && index >= 0 && index < jsonObj.length()){
			try {
				Object obj = jsonObj.get(index);
				if(obj != null && obj instanceof JSONObject){
					ret = (JSONObject)obj;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
	
	/**
	 * Only Integer, Double, Long, Boolean and String values are copied as they are; a Float is
	 * widened to double, and nulls and all other types are left out silently. For example,
	 * {"a"=1.5f, "b"=[1,2]} yields {"a":1.5}. Returns null for a null map.
	 */
	public static JSONObject toJSONObject(Map<String,Object> map){
		if(map == null)
			return null;
		JSONObject ret = new JSONObject();
		Iterator<String> iterator = map.keySet().iterator();
		while(iterator.hasNext()){
			String key = iterator.next();
			Object obj = map.get(key);
			if(obj != null){
				if(	(obj instanceof Integer) || 
					(obj instanceof Double) ||
					(obj instanceof Long) ||
					(obj instanceof Boolean) ||
					(obj instanceof String))
				{
					try {
						ret.put(key, obj);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else if(obj instanceof Float){
					try {
						ret.put(key, (double)((Float)obj).floatValue());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return ret;
	}
	
	/**
	 * The reverse of toJSONObject: every value is kept as its string form. Returns null for null.
	 */
	public static Map<String,String> toMap(JSONObject obj){
		if(obj == null)
			return null;
		Map<String,String> ret = new HashMap<String,String>();
		Iterator<String> iterator = obj.keys();
		while(iterator.hasNext()){
			String key = iterator.next();
			ret.put(key, obj.optString(key));
		}
		return ret;
	}
}
