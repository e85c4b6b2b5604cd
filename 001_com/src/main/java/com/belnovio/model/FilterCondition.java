/*
 * Builds a category's filter options from a JSON array saved in the config under a key made from
 * config_settingfilter and the category id. Each array element is a group with a type and an item
 * array. Every item becomes one FilterCondition carrying the group type and the item's name, pn
 * and pk values.
 */
package com.belnovio.model;

import com.belnovio.android.net.util.JsonParser;
import com.belnovio.util.Setting;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterCondition extends WebVideoCondition {
	public String filterType;
	public int categoryId;

	public static ArrayList<FilterCondition> getFilterConditions(int categoryId) {
		// For example, category 7 reads key config_settingfilter_7; a missing or empty value
		// returns null.
		String conditionJSON = Setting.getConfig(String.format("%s_%d", "config_settingfilter", categoryId), "");
		if(conditionJSON == null || conditionJSON.length() <= 0)
			return null;
		JSONArray json = (JSONArray)JsonParser.parseJSONObject(conditionJSON);
		return parseJson(json);
	}
	
	public static ArrayList<FilterCondition> parseJson(JSONArray json) {
		if(json == null || json.length() == 0)
			return null;
		ArrayList<FilterCondition> ret = new ArrayList<FilterCondition>();
		try{
			for(int i = 0; i < json.length(); i++){
				JSONObject condition = json.getJSONObject(i);
				String name = condition.optString("type");
				JSONArray filterItems = condition.optJSONArray("item");
				// Groups without a type, or with no items, are skipped.
				if(name == null || name.length() <= 0 || filterItems == null || filterItems.length() <= 0)
					continue;
				for(int j = 0; j < filterItems.length(); j++){
					JSONObject filterItem = filterItems.getJSONObject(j);
					FilterCondition filterCondition = new FilterCondition();
					// The id combines group and item index, so group 2, item 3 gives 20003; ids
					// stay distinct while a group has fewer than 10000 items.
					filterCondition.id = i * 10000 + j;
					filterCondition.filterType = name;
					if(filterItem.has("name"))
						filterCondition.name = filterItem.getString("name");
					if(filterItem.has("pn"))
						filterCondition.paramName = filterItem.getString("pn");
					if(filterItem.has("pk"))
						filterCondition.paramValue = filterItem.getString("pk");
					ret.add(filterCondition);
				}
				
			}
		}catch(JSONException e) {
			// A malformed entry stops parsing, but the conditions already built are still
			// returned.
			e.printStackTrace();
		}
		return ret;
	}
}
