/*
 * Loads the list of video categories from a JSON array stored in config under
 * config_settingcategory, falling back to a bundled string resource. The list is cached in a
 * static field after the first successful load. The lookups map between category id and name by a
 * linear scan of that cached list, and isTvShow and isMovie compare a category's name with
 * localized resource strings. setWebVideoCategory writes a new array to config but leaves the
 * cached list untouched, so getWebVideoCategory keeps returning the earlier list once it has
 * loaded.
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

public class WebVideoCategory {
    public int categoryId;
    public String name;
    
    public WebVideoCategory() {}
    
    public WebVideoCategory(int categoryId, String name) {
        this.categoryId = categoryId;
        this.name = name;
    }
    
    /**
     * Stays null until resources are available and the config string is non-empty; while it is
     * null, each call to getWebVideoCategory tries the load again.
     */
    private static ArrayList<WebVideoCategory> _categories = null;
    public static ArrayList<WebVideoCategory> getWebVideoCategory() {
        if (_categories == null) {
            if (Setting.getResources() != null) {
                String ret = Setting.getConfig("config_settingcategory", Setting.getResources().getString(R.string.default_category));
                if (ret != null && ret.length() > 0) {
                    // The cast assumes the stored text is a JSON array; an empty array makes
                    // parseJson return null, which leaves the cache null.
                    JSONArray json = (JSONArray)JsonParser.parseJSONObject(ret);
                    _categories = parseJson(json);
                }
            }
        }
        return _categories; 
    }
    
    /**
     * Reads "value" as the id and "name" as the label from each object. A JSONException stops the
     * loop, but the entries parsed before it are still returned; null or empty input returns null.
     */
    public static ArrayList<WebVideoCategory> parseJson(JSONArray json) {
        if (json == null || json.length() == 0)
            return null;
        ArrayList<WebVideoCategory> list = new ArrayList<WebVideoCategory>();
        try {
            for (int i = 0; i < json.length(); i++) {
                JSONObject jsonObj = json.getJSONObject(i);
                WebVideoCategory category = new WebVideoCategory();
                category.categoryId = Utility.parseInt(jsonObj.get("value"));
                category.name = jsonObj.getString("name");
                list.add(category);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return list;
    }
    
    /**
     * Returns the name of the first category with a matching id, or null when none matches or the
     * list could not be loaded.
     */
    public static String getWebVideoCategoryName(int id) {
        String name = null;
         ArrayList<WebVideoCategory> list = WebVideoCategory.getWebVideoCategory();
         if (list != null) {
             for (WebVideoCategory category : list) {
                 if (category.categoryId == id) {
                     name = category.name;
                     break;
                 }
             }
         }
         
         return name;
    }
    
    /**
     * Matches names ignoring case; returns 0 when no name matches, so 0 also means not found.
     */
    public static int getWebVideoCategoryId(String name) {
        int id = 0;
        ArrayList<WebVideoCategory> list = WebVideoCategory.getWebVideoCategory();
        if (list != null) {
            for (WebVideoCategory category : list) {
                if (category.name.equalsIgnoreCase(name)) {
                    id = category.categoryId;
                    break;
                }
            }
        }
        
        return id;
    }
    
    /**
     * Only non-empty arrays are stored; null or empty input leaves the config unchanged.
     */
    public static void setWebVideoCategory(JSONArray list) {
        if (list != null && list.length() > 0) {
            String ret = list.toString();
            Setting.setConfig("config_settingcategory", ret);
        }
    }
    
    /**
     * True only when the name for the id equals, ignoring case, the localized variety-category
     * string; an unknown id gives null and so false.
     */
    public static boolean isTvShow(int categoryId) {
        boolean ret = false;
        String category = getWebVideoCategoryName(categoryId);
        if ( !Utility.stringIsEmpty(category) &&
             Setting.getResources() != null &&
             category.equalsIgnoreCase(Setting.getResources().getString(R.string.default_category_variety)))
             ret = true;
        
        return ret;
    }
    
    /**
     * Same test as isTvShow but against the movie-category string.
     */
    public static boolean isMovie(int categoryId) {
        boolean ret = false;
        String category = getWebVideoCategoryName(categoryId);
        Utility.getCurrentContext();
        if (!Utility.stringIsEmpty(category) &&
            Setting.getResources() != null &&
            category.equalsIgnoreCase(Setting.getResources().getString(R.string.default_category_movie)))
            ret = true;
        
        return ret;
    }
}
