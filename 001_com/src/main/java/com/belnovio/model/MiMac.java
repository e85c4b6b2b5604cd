/*
 * Extracts the "data" value of a JSON response as a string via MRUtility.parseString, returning
 * null when the object is null, the key is absent or reading it throws JSONException.
 */
package com.belnovio.model;

import com.belnovio.util.MRUtility;

import org.json.JSONException;
import org.json.JSONObject;

public class MiMac {
	public static String parseJson(JSONObject jsonObject) {
		if (jsonObject == null)
			return null;
		String mimac = null;
		
		try {

			if (jsonObject.has("data"))
				mimac = MRUtility.parseString(jsonObject.get("data"));			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return mimac;
	}
}
