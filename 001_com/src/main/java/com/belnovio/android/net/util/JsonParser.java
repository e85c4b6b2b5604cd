/*
 * Turns a response string into plain Java values. parseJSONObject cuts the text down to its
 * outermost brackets and tokenizes it, and parse then converts a JSONArray to an ArrayList and a
 * JSONObject to a HashMap, recursing through nested values. Scalars come back as the tokenizer
 * produced them, and an empty object at any level becomes null.
 */
package com.belnovio.android.net.util;

import com.belnovio.android.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonParser {

	public static Object parseJSONObject(String strResult) {
		Object json = null;
		if(strResult == null || strResult.length() <= 0) {
			return json;
		}
		
		Utility.LogD("Debug", "jsonString=" + strResult);
		
		try {
			int startIndex = -1;
			int endIndex = -1;

			// Trim anything outside the outermost JSON brackets
			if (strResult.indexOf("{") < 0)
				startIndex = strResult.indexOf("[");
			else if (strResult.indexOf("[") < 0)
				startIndex = strResult.indexOf("{");
			else
				startIndex = Math.min(strResult.indexOf("{"),
						strResult.indexOf("["));

			if (strResult.lastIndexOf("}") < 0)
				endIndex = strResult.lastIndexOf("]");
			else if (strResult.lastIndexOf("]") < 0)
				endIndex = strResult.lastIndexOf("}");
			else
				endIndex = Math.max(strResult.lastIndexOf("}"),
						strResult.lastIndexOf("]"));

			// Example: for cb({"a":1}); the first brace is at 3 and the last at 9, so substring(3,
			// 10) yields {"a":1}; with no opening or no closing bracket the raw string is returned
			// unparsed.
			if (startIndex != -1 && endIndex != -1) {
				strResult = strResult.substring(startIndex, endIndex + 1);
				JSONTokener jsonObject = new JSONTokener(strResult);
				json = jsonObject.nextValue();
			} else
				json = strResult;
		} catch (Throwable e) {
			// Any failure, including malformed JSON, yields null rather than an exception.
			return null;
		}
		return json;
	}
	
	public static Object parse(String strResult) {
		Object jsonValue = parseJSONObject(strResult);
		if(jsonValue == null){
			return null;
		}else if(jsonValue instanceof JSONArray){
			return parseArray((JSONArray)jsonValue);
		}else if(jsonValue instanceof JSONObject){
			return parseObject((JSONObject)jsonValue);
		}
		return jsonValue;
	}
	
	public static ArrayList<Object> parseArray(JSONArray array){
		// A null or empty array gives a new empty list, never null.
		if(array == null || array.length() == 0){
			return new ArrayList<Object>();
		}
		
		ArrayList<Object> arrayList = new ArrayList<Object>();
		 for(int i = 0; i < array.length(); i++){
			 Object jsonValue = null;
			try {
				jsonValue = array.get(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Nested arrays and objects are converted; scalar elements are kept as they are.
			// Empty objects convert to null and are dropped.
			if(jsonValue != null){
				Object object = null;
				if(jsonValue instanceof JSONArray){
					object = parseArray((JSONArray)jsonValue);
				}else if(jsonValue instanceof JSONObject){
					object = parseObject((JSONObject)jsonValue);
				}else{
					object = jsonValue;
				}
				// Dropped elements shift later ones down, so [1,{},2] becomes [1,2].
				if(object != null){
					arrayList.add(object);
				}
			}
		}
		return arrayList;
	}
	
	public static Object parseObject(JSONObject dict){
		// An empty object returns null; inside a map that null is stored under its key, so the key
		// stays present, unlike in parseArray where the element is dropped.
		if(dict == null || dict.length() == 0){
			return null;
		}
		
		HashMap<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = dict.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = dict.opt(key);
			if (value instanceof JSONArray)
				value = parseArray((JSONArray) value);
			else if (value instanceof JSONObject)
				value = parseObject((JSONObject) value);
			map.put(key, value);
		}
		return map;
	}
	
}
