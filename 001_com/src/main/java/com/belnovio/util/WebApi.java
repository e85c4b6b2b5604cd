/*
 * Singleton hub that turns URLs into web requests on one named queue and routes each finished
 * response back to whoever asked. Each public static entry point first checks the network. Offline
 * calls either answer from the per-URL cache or report an error. Online calls register a
 * RequestContext before queuing; it is keyed by an int guid in the inherited _contextMap and holds
 * the data type, source and caller context. RequestComplete looks the sender up in that map,
 * converts the raw bytes by data type, hands the result to the source and then drops the context.
 * Conversion may save files, cache JSON text, update stored videos or set config flags. Requests
 * whose source is the singleton itself are fully handled there and not forwarded.
 */
package com.belnovio.util;

import com.belnovio.android.net.util.AsyncRequest;
import com.belnovio.android.net.util.BaseWebApi;
import com.belnovio.android.net.util.JsonParser;
import com.belnovio.android.net.util.WebDataType;
import com.belnovio.android.net.util.WebRequest;
import com.belnovio.android.plugin.PluginFactory;
import com.belnovio.android.plugin.VideoParserPluginManager;
import com.belnovio.android.util.Utility;
import com.belnovio.model.MediaItem;
import com.belnovio.model.MiMac;
import com.belnovio.model.SearchEngine;
import com.belnovio.model.WebVideo;
import com.belnovio.model.WebVideoIntro;
import com.belnovio.model.WebVideoItem;
import com.belnovio.model.WebVideoList;

import java.util.HashMap;

import org.json.JSONObject;

public class WebApi extends BaseWebApi {
	
	public static final int REQUEST_ERROR = 1000;
	public static final int REQUEST_FROMCACHE = 1001;
	public static final int REQUEST_TIMEOPUT = 1002;
	public static final int REQUEST_RETRY = 1003;
	private static WebApi _instance = null;
	/**
	 * Both queue overloads send every request through the queue with this name.
	 */
	private static final String QUEUENAME = "WEB";
	
	/**
	 * Creates the instance on the first call, and every later call returns that same object; the
	 * constructor is private, so this is the only way to get one. The instance also acts as the
	 * AsyncRequest source for calls that have no external caller.
	 */
	public static WebApi getInstance() {
		if (_instance == null) 
			_instance = new WebApi();
		return _instance;
	}
	
	private WebApi() {
		
	}
	
	/**
	 * Callback for every queued request. sender is the guid key under which the RequestContext was
	 * stored, and a sender not found in _contextMap is ignored. For every data type, result is
	 * treated as the response body as a byte array.
	 */
	@Override
	public void RequestComplete(Object sender, Object result) {
		RequestContext context;
		if (!_contextMap.containsKey(sender))
			return;
		
		context = _contextMap.get(sender);
		AsyncRequest source = context.getSource();
		WebDataType type = context.getType();
		
		// Set just before forwarding, so an exception thrown by the source's own RequestComplete
		// does not also trigger RequestError for the same request.
		boolean delivered = false;
		try {
			Object ret = null;
			if (type == WebDataType.DOWNLOAD) {
				// filePath was stored by download(). An empty path saves nothing, and the source
				// then receives null.
				String path = (String)context.getValue("filePath");
				if (!Utility.stringIsEmpty(path)) {
					Utility.saveFile(path, (byte[])result);
					ret = path;
				}
			} else if (type == WebDataType.SETTING) {
				// Settings are applied here and ret stays null. Because getSettings registers the
				// singleton as source, nothing is forwarded.
				Setting.process(bytesToString((byte[])result));
				
			} else if (type == WebDataType.MAC) {
				ret = parseJsonString(bytesToString((byte[])result), type);
			} else if (type == WebDataType.SEARCHENGINEICON) {
				// The caller context here is the engine id given to downloadSearchEngineIcon,
				// boxed to Integer, and it picks the icon file path.
				String path = SearchEngine.getIconPath((Integer)context.getContext());
				Utility.saveFile(path, (byte[])result);
			} else if (type == WebDataType.WEBVIDEO) {
				String countString = bytesToString((byte[])result);
				if (!Utility.stringIsEmpty(countString)) {
					// The raw text is cached under the request URL before parsing, so the cache
					// keeps the body even if parsing yields null. An empty body skips both steps,
					// and the source receives null.
					Setting.saveCacheDataForUrl(context.getUrl(), countString);
					ret = parseJsonString(countString, type);
				}
			} else if (type == WebDataType.SEARCH) {
				String countString = bytesToString((byte[])result);
				if (!Utility.stringIsEmpty(countString)) {
					ret = parseJsonString(countString, type);
				}
			} else if (type == WebDataType.WEBVIDEOINTRO) {
				String countString = bytesToString((byte[])result);
				if (!Utility.stringIsEmpty(countString)) {
					Setting.saveCacheDataForUrl(context.getUrl(), countString);
					ret = parseJsonString(countString, type);
				}
			}else if (type == WebDataType.WEBVIDEOSEASONVIDEOLIST) {
				String countString = bytesToString((byte[])result);
				if (!Utility.stringIsEmpty(countString)) {
					Setting.saveCacheDataForUrl(context.getUrl(), countString);
					ret = parseJsonString(countString, type);
				}
			} else if (type == WebDataType.WEBVIDEOPOSTER) {
				String countString = bytesToString((byte[])result);
				if (!Utility.stringIsEmpty(countString)) {
					Setting.saveCacheDataForUrl(context.getUrl(), countString);
					ret = parseJsonString(countString, type);
				}
			} else if (type == WebDataType.WEBVIDEORECOMMEND) {
				String countString = bytesToString((byte[])result);
				if (!Utility.stringIsEmpty(countString)) {
					Setting.saveCacheDataForUrl(context.getUrl(), countString);
					ret = parseJsonString(countString, type);
				}
			} else if (type == WebDataType.UPDATEFAVORITES) {
				String countString = bytesToString((byte[])result);
				if (!Utility.stringIsEmpty(countString)) {
					// The favourite-updated flag is set when the returned list holds at least one
					// video. No result is forwarded because myFavoriteUpgrade registers no source.
					WebVideoList data = WebVideoList.parseJson((JSONObject) JsonParser.parseJSONObject(countString));
					if(data!=null&&data.videos!=null&& data.videos.size() > 0){
						Setting.setConfig("MyFavoriteUpdated",String.valueOf(true));
					}
				}
			} else if (type == WebDataType.MEDIAURL) {
				String countString = bytesToString((byte[])result);
				if (!Utility.stringIsEmpty(countString)) {
					Setting.saveCacheDataForUrl(context.getUrl(), countString);
					ret = parseJsonString(countString, type);
				}
			} else if (type == WebDataType.WEBVIDEOSYNC) {
				String countString = bytesToString((byte[])result);
				if (!Utility.stringIsEmpty(countString)) {
					WebVideoList data = WebVideoList.parseJson((JSONObject) JsonParser.parseJSONObject(countString));
					if (data!=null && data.videos!=null && data.videos.size() > 0) {
						// A returned video is written when it is not stored yet, or when its
						// stored label differs ignoring case; for example, stored "HD" against
						// incoming "hd" counts as no change.
						boolean isupdate = false;
						for (WebVideo video : data.videos) {
							WebVideo v = WebVideo.getWebVideoById(video.id);
							// Stored videos without a label are left untouched
							if (v == null || (v.label != null && !v.label.equalsIgnoreCase(video.label))) {
								WebVideo.update(video);
								isupdate = true;
							}
						}
						// One config write covers any number of updated videos. ret is never set
						// in this branch, so the source of syncWebVideos receives null.
						if (isupdate) {
							Setting.setConfig("MyFavoriteUpdated",String.valueOf(true));
						}
					}
				}
			} else if (type == WebDataType.STRING) {
				// Decoded text is delivered without JSON parsing.
				ret = bytesToString((byte[])result);
			}else {
				// Every type without its own branch, including LUA, SEARCHENGINE and KEYWORD, goes
				// through the generic JsonParser.parse.
				String countString = bytesToString((byte[])result);
				ret = JsonParser.parse(countString);			}
			// Results are forwarded only to an external source. With a null source or the
			// singleton itself, handling ends here.
			if (source != null && source != this) {
				delivered = true;
				source.RequestComplete(context.getContext(), ret);
			}
		} catch (Exception e) {
			// Any failure while converting the body, before forwarding, is reported with code 0
			// and an empty message.
			if (!delivered && source != null && source != this) {
				source.RequestError(context.getContext(), 0, "");
			}
		}
		// Reached after success and after a caught exception, so the context is removed in both
		// cases. A later callback for the same sender then returns at the lookup check.
		_contextMap.remove(sender);
	}
	
	/**
	 * Turns cached or downloaded JSON text into the model object for its data type. It returns
	 * null when JsonParser.parseJSONObject does not yield a JSONObject. WEBVIDEO, SEARCH,
	 * UPDATEFAVORITES and WEBVIDEOSYNC all share WebVideoList.parseJson.
	 */
	public static Object parseJsonString(String response, WebDataType type) {
		// Unknown types hand back the raw string
		Object result = response;
		Object data = JsonParser.parseJSONObject(response);
		if(!(data instanceof JSONObject)) {
			return null;
		} else {
			if(type == WebDataType.WEBVIDEO) {
				result = WebVideoList.parseJson((JSONObject) data);
			} else if(type == WebDataType.SEARCH) {
				result = WebVideoList.parseJson((JSONObject) data);
			} else if(type == WebDataType.WEBVIDEOINTRO) {
				result = WebVideoIntro.parseJson((JSONObject) data);
			} else if(type == WebDataType.WEBVIDEOSEASONVIDEOLIST) {
				result = WebVideoItem.parseJson((JSONObject) data);
			} else if(type == WebDataType.WEBVIDEOPOSTER) {
				result = WebVideo.parsePosterVideos((JSONObject) data);
			} else if(type == WebDataType.WEBVIDEORECOMMEND) {
				result = WebVideo.parseRecommendVideos((JSONObject) data);
			} else if(type == WebDataType.UPDATEFAVORITES) {
				result = WebVideoList.parseJson((JSONObject) data);
			} else if(type == WebDataType.WEBVIDEOSYNC) {
				result = WebVideoList.parseJson((JSONObject) data);
			} else if(type == WebDataType.MAC) {
				result = MiMac.parseJson((JSONObject) data);
			} else if(type == WebDataType.MEDIAURL) {
				result = MediaItem.parseJson((JSONObject) data);
			}
		}
		return result;
	}
	
	/**
	 * Each call builds a fresh WebRequest on the shared queue name with the singleton as callback
	 * target, so responses arrive in RequestComplete, which finds the context by guid.
	 */
	private static void queue(String url, Object guid) {
		WebApi instance = WebApi.getInstance();
		WebRequest request = new WebRequest(QUEUENAME);
		request.queue(url, instance, guid);
	}
	private static void queue(String url, Object guid, HashMap<String, String> headers) {
		WebApi instance = WebApi.getInstance();
		WebRequest request = new WebRequest(QUEUENAME);
		request.queue(url, instance, guid, headers);
	}
	
	/**
	 * Convenience overload that stores page -1 in the request context.
	 */
	public static void getWebVideo(String url, AsyncRequest source,int context, boolean cacheFirst) {
		getWebVideo(url, -1, source, context, cacheFirst);
	}
	
	/**
	 * Offline, it answers from the cache read with flag false, or sends RequestError when nothing
	 * is cached. Online with cacheFirst, cached data read with flag true is returned at once and
	 * no request is made. Otherwise a request is queued; RequestComplete caches its body and
	 * delivers the parsed list later.
	 */
	public static void getWebVideo(String url, int page, AsyncRequest source,int context, boolean cacheFirst) {
		boolean realNetwork = Utility.checkRealNetwork();
		if(!realNetwork) {
			String data = Setting.getCacheDataForUrl(url, false);
			if(!Utility.stringIsEmpty(data))
				source.RequestComplete(context, parseJsonString(data, WebDataType.WEBVIDEO));
			else
				source.RequestError(context, 0, null);
		} else {
			if(cacheFirst) {
				String data = Setting.getCacheDataForUrl(url, true);
				if(!Utility.stringIsEmpty(data)) {
					source.RequestComplete(context, parseJsonString(data, WebDataType.WEBVIDEO));
					return;
				}
			}
			int guid = makeRequestContext(url, WebDataType.WEBVIDEO, source, context);
			RequestContext wc = _contextMap.get(guid);
			// If no context was registered for the guid, nothing is queued and the source gets no
			// callback.
			if (wc != null) {
				wc.setValue("page", page);
				queue(url, guid);
			}
		}
	}
	
	/**
	 * Offline calls do nothing. Online, the result is handled inside RequestComplete and no caller
	 * is notified.
	 */
	public static void getLuaRules(String url) {
		boolean realNetwork = Utility.checkRealNetwork();
		if(realNetwork) {
			int guid = makeRequestContext(url, WebDataType.LUA, WebApi.getInstance(), 0);
			queue(url, guid);
		}
	}
	
	/**
	 * The icon id travels as the request context so that RequestComplete can derive the save path.
	 */
	public static void downloadSearchEngineIcon(String url, int id) {
		boolean realNetwork = Utility.checkRealNetwork();
		if(realNetwork) {
			int guid = makeRequestContext(url, WebDataType.SEARCHENGINEICON, WebApi.getInstance(), id);
			queue(url, guid);
		}
	}
	
	public static void getSearchEngines(String url) {
		boolean realNetwork = Utility.checkRealNetwork();
		if(realNetwork) {
			int guid = makeRequestContext(url, WebDataType.SEARCHENGINE, WebApi.getInstance(), 0);
			queue(url, guid);
		}
	}
	
	public static void getSettings(String url) {
		boolean realNetwork = Utility.checkRealNetwork();
		if(realNetwork) {
			int guid = makeRequestContext(url, WebDataType.SETTING, WebApi.getInstance(), 0);
			queue(url, guid);
		}
	}
	
	/**
	 * Unlike most request methods here, an offline call leaves the source without any callback.
	 */
	public static void getMac(String url, AsyncRequest source, Object context) {
		boolean realNetwork = Utility.checkRealNetwork();
		if(realNetwork) {
			int guid = makeRequestContext(url, WebDataType.MAC, source, context);
			queue(url, guid);
		}
	}
	
	public static void getKeywords(String url) {
		boolean realNetwork = Utility.checkRealNetwork();
		if(realNetwork) {
			int guid = makeRequestContext(url, WebDataType.KEYWORD, WebApi.getInstance(), 0);
			queue(url, guid);
		}
	}
	
	public static void checkUpgrade(String url, AsyncRequest source, int context) {
		boolean realNetwork = Utility.checkRealNetwork();
		if(!realNetwork) {
			source.RequestError(context, 0, null);
		}
		
	}
	
	/**
	 * RequestComplete saves the bytes to the stored filePath, and the source receives that path as
	 * its result.
	 */
	public static void download(String url, String filePath, AsyncRequest source, int context) {
		boolean realNetwork = Utility.checkRealNetwork();
		if(!realNetwork) {
			source.RequestError(context, 0, null);
		} else {
			int guid = makeRequestContext(url, WebDataType.DOWNLOAD, source, context);
			RequestContext wc = (RequestContext)_contextMap.get(guid);
			if(wc != null){
				wc.setValue("filePath", filePath);
				queue(url, guid);
			}
		}
	}
	
	/** The body as a String. */
	public static void getString(String url, AsyncRequest source, int context) {
		if (!Utility.checkRealNetwork()) {
			source.RequestError(context, 0, null);
		} else {
			queue(url, makeRequestContext(url, WebDataType.STRING, source, context));
		}
	}
	
	/**
	 * The search URL is built from keyword and page before the network check. Search bodies are
	 * not cached in RequestComplete, so offline calls always end in RequestError.
	 */
	public static void searchWebVideo(String keyword, int page, AsyncRequest source, int context) {
		String url = Setting.getSearchWebVideoUrl(keyword, page);
		 boolean realNetwork = Utility.checkRealNetwork();
		if (!realNetwork) {
			source.RequestError(context, 0, null);
		} else {
			
			int guid = makeRequestContext(url, WebDataType.SEARCH, source, context);
			RequestContext wc = (RequestContext)_contextMap.get(guid);
			if(wc != null){
				wc.setValue("page", page);
				queue(url, guid);
			}
		}
	}
	
	/**
	 * ids is appended after an "&" as given. For example, base URL "u?a=1" with ids "id=3,4" gives
	 * "u?a=1&id=3,4". No source is registered, so the only effect is the favourite-updated flag.
	 */
	public static void myFavoriteUpgrade(String ids) {
		boolean realNetwork = Utility.checkRealNetwork();
		if(realNetwork) {
			String url = Setting.getMyFavoriteUpgradeUrl()+"&"+ids;
			int guid = makeRequestContext(url, WebDataType.UPDATEFAVORITES, null, 0);
			queue(url, guid);
		}
	}
	
	/**
	 * Offline reports RequestError. Online, RequestComplete updates stored videos and then
	 * forwards null.
	 */
	public static void syncWebVideos(String url, AsyncRequest source,int context) {
		boolean realNetwork = Utility.checkRealNetwork();
		if (realNetwork) {
			int guid = makeRequestContext(url, WebDataType.WEBVIDEOSYNC, source, context);
			queue(url, guid);
		} else {
			source.RequestError(context, 0, null);
		}
	}

	/**
	 * Same cache flow as getWebVideo, with the URL taken from settings and the text parsed as
	 * poster videos.
	 */
	public static void getPosterWebVideo(AsyncRequest source,int context, boolean cacheFirst) {
		String url = String.format(Setting.getPosterWebVideoUrl());
		boolean realNetwork = Utility.checkRealNetwork();
		if(!realNetwork) {
			String data = Setting.getCacheDataForUrl(url, false);
			if(!Utility.stringIsEmpty(data))
				source.RequestComplete(context, parseJsonString(data, WebDataType.WEBVIDEOPOSTER));
			else
				source.RequestError(context, 0, null);
		} else {
			if(cacheFirst) {
				String data = Setting.getCacheDataForUrl(url, true);
				if(!Utility.stringIsEmpty(data)) {
					source.RequestComplete(context, parseJsonString(data, WebDataType.WEBVIDEOPOSTER));
					return;
				}
			}
		
			
			int guid = makeRequestContext(url, WebDataType.WEBVIDEOPOSTER, source, context);
			queue(url, guid);
		}
	}
	
	
	/**
	 * Same cache flow as getPosterWebVideo, parsing the text as recommended videos.
	 */
	public static void getRecommendWebVideo(AsyncRequest source,int context, boolean cacheFirst) {
		String url = String.format(Setting.getRecommendWebVideoUrl());
		boolean realNetwork = Utility.checkRealNetwork();
		if(!realNetwork) {
			String data = Setting.getCacheDataForUrl(url, false);
			if(!Utility.stringIsEmpty(data)) {
				source.RequestComplete(context, parseJsonString(data, WebDataType.WEBVIDEORECOMMEND));
			} else {
				source.RequestError(context, 0, null);
			}
		} else {
			if(cacheFirst) {
				String data = Setting.getCacheDataForUrl(url, true);
				if(!Utility.stringIsEmpty(data)) {
					source.RequestComplete(context, parseJsonString(data, WebDataType.WEBVIDEORECOMMEND));
					return;
				}
			}
			
			int guid = makeRequestContext(url, WebDataType.WEBVIDEORECOMMEND, source, context);
			queue(url, guid);
		}
	}
	
	/**
	 * Same offline and cacheFirst rules as getWebVideo, written with early returns.
	 */
	public static void getWebVideoIntro(String url, AsyncRequest source,int context, boolean cacheFirst) {
		boolean realNetwork = Utility.checkRealNetwork();
		if(!realNetwork) {
			String data = Setting.getCacheDataForUrl(url, false);
			if(!Utility.stringIsEmpty(data)) {
				source.RequestComplete(context, parseJsonString(data, WebDataType.WEBVIDEOINTRO));
			} else {
				source.RequestError(context, 0, null);
			}
			return;
		}
		
		if(cacheFirst) {
			String data = Setting.getCacheDataForUrl(url, true);
			if(!Utility.stringIsEmpty(data)) {
				source.RequestComplete(context, parseJsonString(data, WebDataType.WEBVIDEOINTRO));
				return;
			}
		}
		
		int guid = makeRequestContext(url, WebDataType.WEBVIDEOINTRO, source, context);
		queue(url, guid);
	}
	
	/**
	 * Same cache flow as getWebVideoIntro, parsing the text as season video items.
	 */
	public static void getWebVideoInfoEpisodeList(String url, AsyncRequest source,int context, boolean cacheFirst) {
		boolean realNetwork = Utility.checkRealNetwork();
		if(!realNetwork) {
			String data = Setting.getCacheDataForUrl(url, false);
			if(!Utility.stringIsEmpty(data)) {
				source.RequestComplete(context, parseJsonString(data, WebDataType.WEBVIDEOSEASONVIDEOLIST));
			} else {
				source.RequestError(context, 0, null);
			}
			return;
		}
		
		if(cacheFirst) {
			String data = Setting.getCacheDataForUrl(url, true);
			if(!Utility.stringIsEmpty(data)) {
				source.RequestComplete(context, parseJsonString(data, WebDataType.WEBVIDEOSEASONVIDEOLIST));
				return;
			}
		}
		
		int guid = makeRequestContext(url, WebDataType.WEBVIDEOSEASONVIDEOLIST, source, context);
		queue(url, guid);
	}
	
	/**
	 * Same cache flow as getWebVideoIntro. Fresh requests also carry a User-Agent header built
	 * from the app version code and the parser plugin version.
	 */
	public static void getMediaItem(String url, AsyncRequest source, Object context, boolean cacheFirst) {
		boolean realNetwork = Utility.checkRealNetwork();
		if(!realNetwork) {
			String data = Setting.getCacheDataForUrl(url, false);
			if(!Utility.stringIsEmpty(data)) {
				source.RequestComplete(context, parseJsonString(data, WebDataType.MEDIAURL));
			} else {
				source.RequestError(context, 0, null);
			}
			return;
		}
		
		if(cacheFirst) {
			String data = Setting.getCacheDataForUrl(url, true);
			if(!Utility.stringIsEmpty(data)) {
				source.RequestComplete(context, parseJsonString(data, WebDataType.MEDIAURL));
				return;
			}
		}
		
		int guid = makeRequestContext(url, WebDataType.MEDIAURL, source, context);
		
		HashMap<String,String> headers = new HashMap<String,String>();
		// For example, version code 42 and plugin version "2.1" give "/42 VideoParser/2.1" after
		// the fixed prefix. Without a parser plugin manager, the header ends at "VideoParser/".
		String ua = "MoliVideo/"+Utility.getVersionCode()+" VideoParser/";
		VideoParserPluginManager manager = PluginFactory.single().getParserPlugin();
		if (manager != null) {
			ua += manager.getCurrentVersion();
		}
		headers.put("User-Agent", ua);
		queue(url, guid, headers);
	}
}
