/*
 * Models a video's intro details parsed from JSON, together with navigation state: the current
 * collection, site, episode list and episode. parseJson fills fields from optional keys and joins
 * the area and type arrays with slashes, while the episode list and the current selections are set
 * from outside. The previous and next lookups search the current episode list by id and wrap
 * around at the ends. They make the found item current and broadcast "notify_webvideoitem_changed"
 * through ObserverManager, as does the page-URL lookup.
 */
package com.belnovio.model;

import com.belnovio.android.util.ObserverManager;
import com.belnovio.android.util.Utility;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebVideoIntro {
    
    public int id;
    public int pubTime;
    public int channelType;
    public int episodeType;
    public String title;
    public String intro;
    public String area;
    public String type;
    
    private WebVideoItem currentWebVideoItem;
    /**
     * Filled from the "children" array by parseJson; null when that key is absent or the array is
     * empty.
     */
    private ArrayList<WebVideoCollection> webVideoCollections;
    private WebVideoCollection currentCollection;
    /**
     * Never set by parseJson; callers supply it, and isSingle, isFist, isLast and the episode
     * lookups all read it.
     */
    private ArrayList<WebVideoItem> currentVideoItems;
    private Site currentSite;
    
    public WebVideoItem getCurrentWebVideoItem() {
        return currentWebVideoItem;
    }

    public void setCurrentWebVideoItem(WebVideoItem currentWebVideoItem) {
        this.currentWebVideoItem = currentWebVideoItem;
    }
    
    public Site getCurrentSite() {
        return currentSite;
    }
    
    public void setCurrentSite(Site site) {
        currentSite = site;
    }

    public ArrayList<WebVideoItem> getCurrentVideoItems() {
        return currentVideoItems;
    }

    public void setCurrentVideoItems(ArrayList<WebVideoItem> currentVideoItems) {
        this.currentVideoItems = currentVideoItems;
    }

    public ArrayList<WebVideoCollection> getWebVideoCollections() {
        return webVideoCollections;
    }

    public void setWebVideoCollections(ArrayList<WebVideoCollection> webVideoCollections) {
        this.webVideoCollections = webVideoCollections;
    }
    
    public WebVideoCollection getCurrentCollection() {
        return currentCollection;
    }
    
    public void setCurrentCollection(WebVideoCollection collection) {
        this.currentCollection = collection;
    }
    
    /**
     * Returns null only for null input. Missing keys leave fields at 0 or null, and a
     * JSONException outside the array loops stops parsing at that field but still returns the
     * partly filled object.
     */
    public static WebVideoIntro parseJson(JSONObject jsonObject) {
        if (jsonObject == null)
            return null;

        WebVideoIntro webVideoInfo = new WebVideoIntro();

        try {
            if (jsonObject.has("id"))
                webVideoInfo.id = Utility.parseInt(jsonObject.get("id"));
            if (jsonObject.has("pubTime"))
                webVideoInfo.pubTime = Utility.parseInt(jsonObject.get("pubTime"));
            if (jsonObject.has("channel"))
                webVideoInfo.channelType = Utility.parseInt(jsonObject.get("channel"));
            if (jsonObject.has("episodeType"))
                webVideoInfo.episodeType = Utility.parseInt(jsonObject.get("episodeType"));
            if (jsonObject.has("title"))
                webVideoInfo.title = jsonObject.getString("title");
            if (jsonObject.has("intro"))
                webVideoInfo.intro = jsonObject.getString("intro");
            // Joins the entries with "/", e.g. ["US","UK"] gives "US/UK", and an empty array gives
            // an empty string. An entry that throws is skipped after the slash that followed the
            // previous entry was already added.
            if (jsonObject.has("area")) {
                JSONArray list = jsonObject.getJSONArray("area");
                StringBuilder strBuilder = new StringBuilder();
                if (list != null && list.length() > 0) {
                    for (int i = 0; i < list.length(); i++) {
                        try {
                            String item = list.getString(i);
                            strBuilder.append(item);
                            if (i != list.length() - 1)
                                strBuilder.append("/");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                webVideoInfo.area = strBuilder.toString();
            }
            // Built into the same slash-joined form as area.
            if (jsonObject.has("type")) {
                JSONArray list = jsonObject.getJSONArray("type");
                StringBuilder strBuilder = new StringBuilder();
                if (list != null && list.length() > 0) {
                    for (int i = 0; i < list.length(); i++) {
                        try {
                            String item = list.getString(i);
                            strBuilder.append(item);
                            if (i != list.length() - 1)
                                strBuilder.append("/");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                webVideoInfo.type = strBuilder.toString();
            }

            if (jsonObject.has("children"))
                webVideoInfo.webVideoCollections = WebVideoCollection.parserWebVideoCollections(jsonObject.getJSONArray("children"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return webVideoInfo;
    }
    
    /**
     * Returns the title of the first collection with that id, or an empty string (not null) when
     * none matches or no collections are loaded.
     */
    public String getCollectionName(int collectionId) {
        String ret = "";
        if (webVideoCollections != null && webVideoCollections.size() > 0) {
            for (WebVideoCollection item : webVideoCollections) {
                if (item.getCollectionId() ==  collectionId) {
                    ret = item.getCollectionTitle();
                    break;
                }
            }
        }
        return ret;
    }
    
    /**
     * Returns 0 when there is nothing to match, which looks the same as a match at index 0. With
     * no match it returns the list size, e.g. 3 sites with no match gives 3.
     */
    public int getCurrentSiteIndex(ArrayList<Site> webSites) {
        if (currentSite == null || webSites == null || webSites.size() == 0)
            return 0;
        int count = webSites.size();
        int index = 0;
        while (index < count) {
            Site site = webSites.get(index);
            if (site.siteId == currentSite.siteId)
                return index;
            index++;
        }
        
        return index;
    }
    
    /**
     * The sites come from the current collection, so this is null until setCurrentCollection has
     * been called.
     */
    public ArrayList<Site> getCurrentSites() {
        WebVideoCollection collection = getCurrentCollection();
        if (collection != null)
            return collection.getWebSites();
        return null;
    }
    
    /**
     * 只有一个合集且只有一个视频
     */
    public boolean isSingle() {
        return  webVideoCollections != null && webVideoCollections.size() == 1 &&
                currentVideoItems != null && currentVideoItems.size() == 1 &&
                currentVideoItems != null && currentVideoItems.size() == 1;
    }
    
    /**
     * An unknown id leaves index at count, which is non-zero here, so it returns false. Null
     * entries are passed over, and a null or empty list also gives false.
     */
    public boolean isFist(int itemId) {
        if (currentVideoItems != null && currentVideoItems.size() != 0) {
            int count = currentVideoItems.size();
            int index = 0;
            while (index < count) {
                WebVideoItem item = currentVideoItems.get(index);
                if (item != null && item.id == itemId)
                    break;
                index++;
            }
            
            return index == 0;
        } else
            return false;
    }
    
    /**
     * An unknown id leaves index at count rather than count - 1, so it returns false.
     */
    public boolean isLast(int item) {
        if (currentVideoItems != null && currentVideoItems.size() != 0) {
            int count = currentVideoItems.size();
            int index = 0;
            while (index < count) {
                WebVideoItem videoItem = currentVideoItems.get(index);
                if (videoItem != null && videoItem.id == item)
                    break;
                index++;
            }
            
            return index == count - 1;
        } else
            return false;
    }
    
    /**
     * Moves to the item before itemId and wraps from the first to the last. With ids [5,6,7], 5
     * gives 7 and 6 gives 5; an unknown id also gives the last item.
     */
    public WebVideoItem getPreWebVideoItem(int itemId) {
        WebVideoItem result;
        if (currentVideoItems != null && currentVideoItems.size() != 0) {
            int count = currentVideoItems.size();
            int index = 0;
            while (index < count) {
                WebVideoItem item = currentVideoItems.get(index);
                if (item != null && item.id == itemId)
                    break;
                index++;
            }
            if (index < count) {
                if (index <= 0)
                    index = count - 1;
                else
                    index--;
            } else if (index >= count) {
                index = count - 1;
            }
            // A null entry at the chosen index is returned as null, without updating the current
            // item or notifying.
            result = currentVideoItems.get(index);
            if (result != null) {
                setCurrentWebVideoItem(result);
                ObserverManager.getInstance().notify("notify_webvideoitem_changed", null, result);
            }
        } else {
            result = null;
        }
        
        return result;
    }
    
    /**
     * Moves to the item after itemId and wraps from the last to the first. With ids [5,6,7], 7
     * gives 5 and 5 gives 6; an unknown id gives the first item.
     */
    public WebVideoItem getNextVideoItem(int itemId) {
        WebVideoItem result;
        if (currentVideoItems != null && currentVideoItems.size() != 0) {
            int count = currentVideoItems.size();
            int index = 0;
            while (index < count) {
                WebVideoItem item = currentVideoItems.get(index);
                if (item != null && item.id == itemId)
                    break;
                index++;
            }
            if (index < count) {
                if (index >= count - 1)
                    index = 0;
                else
                    index++;
            } else {
                index = 0;
            }
            result = currentVideoItems.get(index);
            if (result != null) {
                setCurrentWebVideoItem(result);
                ObserverManager.getInstance().notify("notify_webvideoitem_changed", null, result);
            }
        } else {
            result = null;
        }
        return result;
    }
    
    public WebVideoItem findWebVideoItemInDetailScrollViewVideo(String pageUrl) {
        WebVideoItem result = null;
        if (currentVideoItems != null && currentVideoItems.size() != 0 && !Utility.stringIsEmpty(pageUrl)) {
            for (WebVideoItem item : currentVideoItems) {
                if (item != null && pageUrl.indexOf(item.pageUrl) > 0) {
                    result = item;
                    break;
                }
            }
        }
        if (result != null) {
            setCurrentWebVideoItem(result);
            ObserverManager.getInstance().notify("notify_webvideoitem_changed", null, result);
        }
        return result;
    }
}
