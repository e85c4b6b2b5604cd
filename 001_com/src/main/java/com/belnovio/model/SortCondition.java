/*
 * Loads the sort options for web video lists from the JSON array stored under config_settingsort,
 * falling back to a bundled default. Each entry becomes a condition with a name, a parameter name
 * and a value.
 */
package com.belnovio.model;

import com.belnovio.android.net.util.JsonParser;
import com.belnovio.util.Setting;
import com.molivideo.android.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SortCondition extends WebVideoCondition {
	
	public static ArrayList<SortCondition> getSortConditions() {
    	String json = Setting.getConfig("config_settingsort", Setting.getResources().getString(R.string.default_sort));
    	if(json != null && json.length()>0) {
    		return parseJson((JSONArray)JsonParser.parseJSONObject(json));
    	} else {
    		return null;
    	}
	}
	
    public static ArrayList<SortCondition> parseJson(JSONArray jsonArray) {
		if(jsonArray == null || jsonArray.length() == 0) return null;
		ArrayList<SortCondition> ret = new ArrayList<SortCondition>();
		
		try {
			for(int i = 0; i < jsonArray.length(); i++) {
				JSONObject c_json = jsonArray.getJSONObject(i);
				SortCondition item = new SortCondition();
				
				// Ids are assigned by position starting at 1001, so the first entry gets 1001 and
				// the third 1003. Keys absent from an entry leave the matching field unset.
				item.id = 1000 + i + 1;
				if(c_json.has("name")) {
					item.name = c_json.getString("name");
				}
				if(c_json.has("pn")) {
					item.paramName = c_json.getString("pn");
				}
				if(c_json.has("pk")) {
					item.paramValue = c_json.getString("pk");
				}

				ret.add(item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}
}
