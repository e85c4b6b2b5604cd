/*
 * Forwards app lifecycle, error and event reports to MobclickAgent, skipping each of those calls
 * when Utility.DEBUG is set, and copies online config values into BaseSetting. The play, parse and
 * play-failure reports take a separate path: each builds a query string on a background thread via
 * Utility.runInBackgroundAsync and sends it as one HTTP GET through HttpRequest.httpRequestString
 * to a fixed stats endpoint. The class keeps no state of its own. The app argument, version code
 * and OS release are read fresh for every report.
 */
package com.belnovio.android.util;

import android.content.Context;
import android.os.Build;

import com.belnovio.android.common.BaseSetting;
import com.belnovio.android.net.util.HttpRequest;
import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.onlineconfig.UmengOnlineConfigureListener;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class AnalyticsHelper {
	public static void onKillProcess(Context context){
		if(!Utility.DEBUG)MobclickAgent.onKillProcess(context);
	}
	
	/**
	 * Calls onKillProcess before onResume, so the session is closed before it is resumed. Both
	 * calls are skipped under DEBUG.
	 */
	public static void resetSession(Context context) {
		if(!Utility.DEBUG){
			MobclickAgent.onKillProcess(context);
			MobclickAgent.onResume(context);
		}
    }
	
	public static void onResume(Context context){
		if(!Utility.DEBUG)MobclickAgent.onResume(context);
	}
	
	public static void onPause(Context context){
		if(!Utility.DEBUG)MobclickAgent.onPause(context);
	}
	
	public static void reportError(Context context, String error){
		if(!Utility.DEBUG)MobclickAgent.reportError(context, error);
	}
	
	public static void reportError(Context context, Throwable e){
		if(!Utility.DEBUG)MobclickAgent.reportError(context, e);
	}
	
	
	public static void onEvent(Context context, String eventId){
		if(!Utility.DEBUG)MobclickAgent.onEvent(context, eventId);
	}
	
	public static void onEvent(Context context, String eventId, String label){
		if(!Utility.DEBUG)MobclickAgent.onEvent(context, eventId, label);
	}
	
	public static void onEvent(Context context, String eventId, HashMap<String, String> map){
		if(!Utility.DEBUG)MobclickAgent.onEvent(context, eventId, map);
	}
	
	/**
	 * Reports a duration as an event by putting the number, as a string, under the "__ct__" key of
	 * the attribute map; e.g. duration 1500 sends {"__ct__": "1500"}.
	 */
	public static void onEventDuration(Context context, String eventId, long duration) {
	    if(!Utility.DEBUG) {
		    HashMap<String, String> map = new HashMap<String, String>();
		    map.put("__ct__", String.valueOf(duration));
		    MobclickAgent.onEvent(context, eventId, map);
	    }
    }
	
	/**
	 * Same as the method above, with the label added under the "type" key; e.g. label "a" and
	 * duration 20 send {"type": "a", "__ct__": "20"}.
	 */
	public static void onEventDuration(Context context, String eventId, String label, long duration){
	    if(!Utility.DEBUG) {
    		HashMap<String, String> map = new HashMap<String, String>();
    		map.put("type", label);
    		map.put("__ct__", String.valueOf(duration));
    		MobclickAgent.onEvent(context, eventId, map);
	    }
	}
	
	/**
	 * Unlike the other MobclickAgent wrappers, this runs even under DEBUG. The listener is set
	 * after the update request, and each received key whose value is a String is stored with
	 * BaseSetting.setOnlineConfig.
	 */
	public static void updateOnlineConfig(Context context){
		MobclickAgent.updateOnlineConfig(context);
		MobclickAgent.setOnlineConfigureListener(new UmengOnlineConfigureListener(){
			@Override
			public void onDataReceived(JSONObject data) {
				// Any failure while reading the JSON is swallowed, and keys already stored stay in
				// place.
				try{
					if(data != null && data.length() > 0){
						Iterator<String> dataIterator = data.keys();
						String key = "";
						while(dataIterator.hasNext()){
							key = dataIterator.next();
							// An empty key stops the loop, so keys after it in iteration order are
							// not stored.
							if(Utility.stringIsEmpty(key))break;
							Object value = data.get(key);
							// Non-string values such as numbers or nested objects are skipped, not
							// converted.
							if(value == null || !(value instanceof String))continue;
							BaseSetting.setOnlineConfig(key, (String)value);
						}
					}
				}catch(Exception e){}
			}
			
		});
	}
	
	/**
	 * info and firstFrame are XML strings. Each element found adds its attribute group to the
	 * query, while an absent element, or a document for which Utility.getDocument returns null,
	 * adds nothing.
	 */
	public static void uploadPlayInfo(final String videoUrl, final String pageUrl, final int position, final int videoId, final String parseDuration, final String info, final String firstFrame){
		Utility.runInBackgroundAsync(new Runnable(){

			@Override
			public void run() {
				StringBuilder builder = new StringBuilder();
				// URLs and free-text attributes go through Utility.encodeURI, while numeric values
				// are inserted as they are. A null parseDuration becomes an empty t= value.
				builder.append(String.format("?type=playend&vu=%s&ru=%s&pos=%s&vid=%s&t=%s&app=%s&o=a&v=%s&_v=%s",
						Utility.encodeURI(videoUrl), 
						Utility.encodeURI(pageUrl), 
						String.valueOf(position), 
						String.valueOf(videoId),
						parseDuration == null ? "" : parseDuration,
						BaseSetting.getAppArg(), 
						String.valueOf(Utility.getVersionCode()), 
						Build.VERSION.RELEASE));
				// Elements looked up in the info document describe the media, video, audio and
				// subtitle streams.
				Document doc = Utility.getDocument(info);
				Node tempNode = null;
				if(doc != null){
					tempNode = Utility.getNode(doc,"media");
					if(tempNode != null){
						builder.append(String.format("&mc=%s&md=%s&mb=%s", 
								Utility.getAttribute(tempNode, "count"), 
								Utility.getAttribute(tempNode, "duration"), 
								Utility.getAttribute(tempNode, "bitrate")));
					}
					tempNode = Utility.getNode(doc,"video");
					if(tempNode != null){
						builder.append(String.format("&vt=%s&vw=%s&vh=%s", 
								Utility.encodeURI(Utility.getAttribute(tempNode, "type")),
								Utility.getAttribute(tempNode, "width"),
								Utility.getAttribute(tempNode, "height")));
					}
					tempNode = Utility.getNode(doc,"audio");
					if(tempNode != null){
						builder.append(String.format("&at=%s&ac=%s&ar=%s", 
								Utility.encodeURI(Utility.getAttribute(tempNode, "type")),
								Utility.getAttribute(tempNode, "channels"),
								Utility.getAttribute(tempNode, "rate")));
					}
					tempNode = Utility.getNode(doc,"subtitle");
					if(tempNode != null){
						builder.append(String.format("&st=%s", 
								Utility.encodeURI(Utility.getAttribute(tempNode, "type"))));
					}
				}
				// The firstFrame document reuses tempNode. Its video and audio elements add vb and
				// ab, which are distinct from the vt, vw, vh and at, ac, ar values read from info.
				doc = Utility.getDocument(firstFrame);
				if(doc != null){
					tempNode = Utility.getNode(doc,"firstframe");
					if(tempNode != null){
						builder.append(String.format("&ffv=%s&ffa=%s", 
								Utility.getAttribute(tempNode, "video"),
								Utility.getAttribute(tempNode, "audio")));
					}
					tempNode = Utility.getNode(doc,"fps");
					if(tempNode != null){
						builder.append(String.format("&fpsa=%s&fpsz=%s&fps=%s", 
								Utility.getAttribute(tempNode, "min"),
								Utility.getAttribute(tempNode, "max"),
								Utility.getAttribute(tempNode, "avg")));
					}
					tempNode = Utility.getNode(doc,"bitrate");
					if(tempNode != null){
						builder.append(String.format("&bita=%s&bitz=%s&bit=%s", 
								Utility.getAttribute(tempNode, "min"),
								Utility.getAttribute(tempNode, "max"),
								Utility.getAttribute(tempNode, "avg")));
					}
					tempNode = Utility.getNode(doc,"duration");
					if(tempNode != null){
						builder.append(String.format("&pld=%s&pad=%s", 
								Utility.getAttribute(tempNode, "play"),
								Utility.getAttribute(tempNode, "pause")));
					}
					tempNode = Utility.getNode(doc,"buffering");
					if(tempNode != null){
						builder.append(String.format("&bd=%s&bt=%s", 
								Utility.getAttribute(tempNode, "duration"),
								Utility.getAttribute(tempNode, "times")));
					}
					tempNode = Utility.getNode(doc,"error");
					if(tempNode != null){
						builder.append(String.format("&err=%s", 
								Utility.encodeURI(Utility.getAttribute(tempNode, "msg"))));
					}
					tempNode = Utility.getNode(doc,"video");
					if(tempNode != null){
						builder.append(String.format("&vb=%s", 
								Utility.encodeURI(Utility.getAttribute(tempNode, "bits"))));
					}
					tempNode = Utility.getNode(doc,"audio");
					if(tempNode != null){
						builder.append(String.format("&ab=%s", 
								Utility.encodeURI(Utility.getAttribute(tempNode, "bits"))));
					}
				}
				// The query string starts with "?" and the base URL is prepended only at send
				// time; the full string is logged first.
				String uploadUrl = builder.toString();
				Utility.LogD("Debug", "uploadPlayInfo: " + uploadUrl);
				HttpRequest.httpRequestString("http://stats.media.example/log.aspx" + uploadUrl);
			}
		});
	}
	
	/**
	 * Reports the parse result: an empty videoUrl gives type=parsefailed and any other gives
	 * parsesuccess, e.g. videoUrl "" with videoId 7 sends type=parsefailed and vid=7.
	 */
	public static void onParserCompleted(final String videoUrl, final String pageUrl, final int videoId, final String parseDuration){
		Utility.runInBackgroundAsync(new Runnable(){
			@Override
			public void run() {
				StringBuilder builder = new StringBuilder();
				builder.append(String.format("?type=%s&vu=%s&ru=%s&vid=%s&t=%s&app=%s&o=a&v=%s&_v=%s", 
						Utility.stringIsEmpty(videoUrl) ? "parsefailed" : "parsesuccess",
						Utility.encodeURI(videoUrl), 
						Utility.encodeURI(pageUrl), 
						String.valueOf(videoId), 
						parseDuration == null ? "" : parseDuration, 
						BaseSetting.getAppArg(), 
						String.valueOf(Utility.getVersionCode()), 
						Build.VERSION.RELEASE));
				String uploadUrl = builder.toString();
				Utility.LogD("Debug", "onParserCompleted: " + uploadUrl);
				HttpRequest.httpRequestString("http://stats.media.example/log.aspx" + uploadUrl);
			}
		});
	}
	
	/**
	 * Same fields as onParserCompleted, with type and err both fixed to playfailed.
	 */
	public static void onPlayFailed(final String videoUrl, final String pageUrl, final int videoId, final String parseDuration){
		Utility.runInBackgroundAsync(new Runnable(){
			@Override
			public void run() {
				StringBuilder builder = new StringBuilder();
				builder.append(String.format("?type=playfailed&vu=%s&ru=%s&vid=%s&t=%s&app=%s&o=a&v=%s&_v=%s&err=playfailed", 
						Utility.encodeURI(videoUrl), 
						Utility.encodeURI(pageUrl), 
						String.valueOf(videoId), 
						parseDuration == null ? "" : parseDuration, 
						BaseSetting.getAppArg(), 
						String.valueOf(Utility.getVersionCode()), 
						Build.VERSION.RELEASE));
				String uploadUrl = builder.toString();
				Utility.LogD("Debug", "onPlayFailed: " + uploadUrl);
				HttpRequest.httpRequestString("http://stats.media.example/log.aspx" + uploadUrl);
			}
		});
	}
	
	
	
	
}
