/*
 * Holds the video being viewed and its loaded intro in one shared instance, and passes get and set
 * calls about the current collection, site and episode on to that intro. getWebVideoInfo fetches
 * an intro over the network and, on success, stores it as the current intro before notifying the
 * listener. The forwarding accessors therefore return real values only after that fetch completes.
 * Until then they return 0, an empty string or null, and the setters do nothing.
 */
package com.belnovio.model;

import com.belnovio.android.net.util.AsyncRequest;
import com.belnovio.util.Setting;
import com.belnovio.util.WebApi;

import java.util.ArrayList;

public class WebVideoContext {

    public interface OnLoadContextListener {
        public void OnLoadSuccess(Object result);
        public void OnLoadError(int code, String msg);
    }
    
    public static final WebVideoContext shareInstance = new WebVideoContext();
    
    /**
     * Set only by callers; getWebVideoInfo replaces the intro but never this field.
     */
    private WebVideo currentWebVideo;
    
    private WebVideoIntro currentWebVideoInfo;

    public WebVideoIntro getCurrentWebVideoInfo() {
        return currentWebVideoInfo;
    }

    public void setCurrentWebVideoInfo(WebVideoIntro currentWebVideoInfo) {
        this.currentWebVideoInfo = currentWebVideoInfo;
    }
    
    public WebVideo getCurrentWebVideo() {
        return currentWebVideo;
    }

    public void setCurrentWebVideo(WebVideo currentWebVideo) {
        this.currentWebVideo = currentWebVideo;
    }
    
    public String getCurrentWebVideoName() {
        return currentWebVideo == null ? "" : currentWebVideo.name;
    }
    
    /**
     * Returns 0 when there is no intro or no current collection, so 0 doubles as "no collection".
     */
    public int getCurrentCollectionId() {
        return currentWebVideoInfo != null && currentWebVideoInfo.getCurrentCollection() != null ? currentWebVideoInfo.getCurrentCollection().getCollectionId() : 0;
    }
    
    public int getCurrentSiteId() {
        return currentWebVideoInfo != null && currentWebVideoInfo.getCurrentSite() != null ? currentWebVideoInfo.getCurrentSite().siteId : 0;
    }
    
    public Site getCurrentSite() {
        return currentWebVideoInfo == null ? null : currentWebVideoInfo.getCurrentSite();
    }
    
    /**
     * A null site is ignored, so the current site cannot be cleared through this method.
     */
    public void setCurrentSite(Site site) {
        if (currentWebVideoInfo != null && site != null)
            currentWebVideoInfo.setCurrentSite(site);
    }
    
    public int getCurrentWebVideoItemEpisode() {
        return currentWebVideoInfo != null && currentWebVideoInfo.getCurrentWebVideoItem() != null ? currentWebVideoInfo.getCurrentWebVideoItem().episodeTime : 0;
    }
    
    public int getCurrentWebVideoItemId() {
        return currentWebVideoInfo != null && currentWebVideoInfo.getCurrentWebVideoItem() != null ? currentWebVideoInfo.getCurrentWebVideoItem().id : 0;
    }
    
    public void setCurrentWebVideoItem(WebVideoItem item) {
        if (currentWebVideoInfo != null)
            currentWebVideoInfo.setCurrentWebVideoItem(item);
    }
    
    public void setCurrentCollection(WebVideoCollection collection) {
        if (currentWebVideoInfo != null)
            currentWebVideoInfo.setCurrentCollection(collection);
    }
    
    public int getCurrentInfoChannelType() {
        return currentWebVideoInfo == null ? 0 : currentWebVideoInfo.channelType;
    }
    
    public int getCurrentWebVideoId() {
        return currentWebVideo == null ? 0 : currentWebVideo.id;
    }
    
    public void setCurrentVideoItems(ArrayList<WebVideoItem> list) {
        if (currentWebVideoInfo != null)
            currentWebVideoInfo.setCurrentVideoItems(list);
    }
    
    public ArrayList<WebVideoItem> getCurrentVideoItems() {
        return currentWebVideoInfo == null ? null : currentWebVideoInfo.getCurrentVideoItems();
    }
    
    /**
     * Does nothing when video or listener is null. On success the result replaces the current
     * intro even if it belongs to a video other than currentWebVideo.
     */
    public void getWebVideoInfo(WebVideo video, final OnLoadContextListener listener) {
        if (video == null || listener == null)
            return;
        
        String url = Setting.getWebVideoIntroUrl(video.id);
        WebApi.getWebVideoIntro(url, new AsyncRequest() {
            @Override
            public void RequestError(Object context, int code, String message) {
                if (listener != null)
                    listener.OnLoadError(code, message);
            }
            @Override
            public void RequestComplete(Object context, Object result) {
                // A null result, or one that is not a WebVideoIntro, is reported as error code 0
                // with an empty message, so listeners cannot tell it apart by code from other
                // zero-coded errors.
                if (result == null) {
                    if (listener != null)
                        listener.OnLoadError(0, "");
                } else if (listener == null || !(result instanceof WebVideoIntro)) {
                    if (listener != null)
                        listener.OnLoadError(0, "");
                } else {
                    setCurrentWebVideoInfo((WebVideoIntro)result);
                    listener.OnLoadSuccess(result);
                }
            }
        }, 0, true);
    }
    
    /**
     * Needs positive video, collection and site ids and a listener; otherwise it returns without
     * ever calling the listener.
     */
    public void getEpisodeList(int videoId, int collectionId, int siteId, final OnLoadContextListener listener) {
        if (videoId > 0 && collectionId > 0 && siteId > 0 && listener != null) {
            String url = Setting.getEpisodeUrl(videoId, collectionId, siteId);
            WebApi.getWebVideoInfoEpisodeList(url, new AsyncRequest() {
                @Override
                public void RequestError(Object context, int code, String message) {
                    if (listener != null)
                        listener.OnLoadError(code, message);
                }
                @Override
                public void RequestComplete(Object context, Object result) {
                    // Unlike getWebVideoInfo, a successful list is only handed to the listener,
                    // not stored; callers put it in place with setCurrentVideoItems.
                    if (result == null) {
                        if (listener != null)
                            listener.OnLoadError(0, "");
                    } else if (listener != null && result instanceof ArrayList) {
                        listener.OnLoadSuccess(result);
                    } else if (listener != null) {
                        listener.OnLoadError(0, "");
                    }
                }
            }, 0, true);
        }
    }
}
