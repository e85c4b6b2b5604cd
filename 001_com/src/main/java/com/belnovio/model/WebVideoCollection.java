/*
 * Models one collection of episodes within a video and the sites that carry it, built from a JSON
 * object in which each optional key sets one field. parserWebVideoCollections builds a list by
 * passing each JSONObject element of an array to the constructor and skipping other elements.
 * Missing keys leave fields at 0 or null. A failure stops filling at that field and keeps the
 * fields already set.
 */
package com.belnovio.model;

import com.belnovio.android.util.Utility;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebVideoCollection {
    private int mCollectionId;
    private String mCollectionTitle;
    private int mCollectionNum;
    private int mEpisodeCount;
    private int mCollectionType;
    private int mContentType;
    
    /**
     * Built by Site.parseSiteIds from the "sites" array; null when that key is absent.
     */
    private ArrayList<Site> mWebSites;
    
    /**
     * 合集id
     */
    public int getCollectionId() {
        return mCollectionId;
    }
    public void setCollectionId(int collectionId) {
        this.mCollectionId = collectionId;
    }
    
    /**
     * 合集标题
     */
    public String getCollectionTitle() {
        return mCollectionTitle;
    }
    public void setCollectionTitle(String collectionName) {
        this.mCollectionTitle = collectionName;
    }
    
    public int getCollectionNum() {
        return mCollectionNum;
    }
    public void setCollectionNum(int collectionNum) {
        this.mCollectionNum = collectionNum;
    }
    
    /**
     * 集合内视频个数
     */
    public int getEpisodeCount() {
        return mEpisodeCount;
    }
    public void setEpisodeCount(int episodeCount) {
        this.mEpisodeCount = episodeCount;
    }
    
    /**
     * 集合类型
     */
    public int getCollectionType() {
        return mCollectionType;
    }
    public void setCollectionType(int collection_type) {
        this.mCollectionType = collection_type;
    }
    
    /**
     *  集合时效 
     */
    public int getContentType() {
        return mContentType;
    }
    public void setContentType(int contentType) {
        this.mContentType = contentType;
    }
    public ArrayList<Site> getWebSites() {
        return mWebSites;
    }
    public void setWebSites(ArrayList<Site> sites) {
        this.mWebSites = sites;
    }
    
    /**
     * Null or empty input returns an object with every field at its default.
     */
    public WebVideoCollection(JSONObject jsonObject) {
        if (jsonObject == null || jsonObject.length() == 0)
            return;
        
        try {
            if (jsonObject.has("collectionId"))
                mCollectionId = Utility.parseInt(jsonObject.get("collectionId"));
            if (jsonObject.has("title"))
                mCollectionTitle = jsonObject.getString("title");
            if (jsonObject.has("num"))
                mCollectionNum = Utility.parseInt(jsonObject.get("num"));
            if (jsonObject.has("episodeCount"))
                mEpisodeCount = Utility.parseInt(jsonObject.get("episodeCount"));
            if (jsonObject.has("collectionType"))
                mCollectionType = Utility.parseInt(jsonObject.get("collectionType"));
            if (jsonObject.has("contentType"))
                mContentType = Utility.parseInt(jsonObject.get("contentType"));
            if (jsonObject.has("sites"))
                mWebSites = Site.parseSiteIds(jsonObject.getJSONArray("sites"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns null for null or empty input, otherwise a list that may be shorter than the array.
     * An exception ends the loop silently and the collections built so far are returned.
     */
    public static ArrayList<WebVideoCollection> parserWebVideoCollections(JSONArray array) {
        if (array == null || array.length() == 0)
            return null;
        
        ArrayList<WebVideoCollection> result = new ArrayList<WebVideoCollection>();
        try {
            int jsonLength = array.length();
            for (int i = 0; i < jsonLength; i++) {
                Object object = array.get(i);
                if (object == null || !(object instanceof JSONObject))
                    continue;
                
                WebVideoCollection obj = new WebVideoCollection((JSONObject)object);
                result.add(obj);
            }
        } catch (Exception e) {}
        return result;
    }

}
