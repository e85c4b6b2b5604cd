/*
 * Models a tree of web-video nodes (folders, links, videos, posters and jump entries) and caches
 * it in the local SQLite database "webvideo.db". Nodes arrive either as server JSON, which parse,
 * parseArray and parseObject read and process writes to the database, or as a downloaded database
 * snapshot, which processDb merges. sync chooses between answering from the cache and asking
 * WebApi again, using the toUpdate bit, the stored request time and a per-node refresh interval in
 * minutes. Each database helper gets the DBHelper instance, runs its statements and closes it
 * again. A separate WebVideoBrowerHistory table keeps the last played item for each parent.
 */
package com.belnovio.model;

import android.os.Handler;
import android.util.Pair;

import com.belnovio.android.net.util.AsyncRequest;
import com.belnovio.android.util.MD5Util;
import com.belnovio.android.util.Utility;
import com.belnovio.util.DBHelper;
import com.belnovio.util.MRUtility;
import com.belnovio.util.Setting;
import com.belnovio.util.WebApi;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instances are mutable records; children and poster are never written as columns by insert or
 * update and are only present when a caller fills them from JSON or from the parent-id queries.
 */
public class WebVideo implements Serializable{
	private static final long serialVersionUID = 1L;

	/**
	 * Sentinel parent id: process keeps a known stored parent when the incoming node carries this
	 * value, and insert skips the sibling index lookup for it.
	 */
	public static final int WEBVIDEO_UNKNOWNPARENT = -999;
	/**
	 * Bit 0 of toUpdate marks a node whose content must be fetched again; sync and isNeedUpdate
	 * test it and process sets it on folders and posters that have no children.
	 */
	public static final int TOUPDATE_UPDATE = 0x00000001;
	public static final int TOUPDATE_SQLITEDB = 0x00000002;
	/**
	 * Equals TOUPDATE_UPDATE | TOUPDATE_SQLITEDB (1 | 2).
	 */
	public static final int TOUPDATE_AUTOUPDATE = 3;
	
	//服务器规范，用于检查网络数据是否是新规范
	public static final String JSON_VERSION = "version";
	/**
	 * parseObject rejects any object whose "pv" value is above PARSERVERSION_WEBVIDEO; for example
	 * "pv": 1 makes it return null, while a missing key counts as 0.
	 */
	public static final String JSON_PARSERVERSION = "pv";
	public static final int PARSERVERSION_WEBVIDEO = 0;
	
	/**
	 * Holds a WEBVIDEOTYPE code (1 to 5); database snapshots store codes 0 to 4, which
	 * initWithDictionary shifts up by one.
	 */
	public int type;
	public int id;
	public int parentId;
	public String name;
	public String description;
	public String url;
	public String icon;
	public String label;
	/**
	 * Compared in process to decide whether a stored row is overwritten, and sent in the sync
	 * request URL once the cached copy has expired.
	 */
	public int version;
	/**
	 * Position among siblings; the children query orders by it, and process assigns 1-based
	 * positions to list entries.
	 */
	public int index;
	public ArrayList<WebVideo> children;
	/**
	 * Refresh interval in minutes for folders and posters; 0 means WEBVIDEO_REQUESTINTERVAL (30).
	 */
	public int requestInterval;
	/**
	 * When the node was last requested from the server; sync and isNeedUpdate compare the current
	 * time minus this value against the interval.
	 */
	public Date requestTime;
	public int toUpdate;
	public Date updateTime;
	/**
	 * The POSTER-type child kept apart from children, since the children query excludes the POSTER
	 * type.
	 */
	public WebVideo poster;
	public boolean isNew;
	public int maxEpisode;
	public boolean isFinish;
	
	//视频类型
	public class WEBVIDEOTYPE {
		public static final int FOLDER = 1; //文件夹
		public static final int LINK = 2; //链接
		public static final int VIDEO = 3; //视频
		public static final int POSTER = 4; //海报
		public static final int GOTO = 5; //跳转
	}
	
	/**
	 * Builds a node from one row of a downloaded snapshot, where every value is expected as a
	 * String. An unknown Type code keeps the default 1 (FOLDER), and Label is not read. Any
	 * missing or non-numeric field throws inside the try block, so the method returns null instead
	 * of a partial node; for example Type "3" with valid fields yields a POSTER node.
	 */
	public static WebVideo initWithDictionary(HashMap<String, Object> info) {
		WebVideo webVideo = null;
		try {
			int type = Integer.parseInt((String)info.get("Type"));								
			int webVideoType = 1;
			if(type == 0) {//网站目录
				webVideoType = WEBVIDEOTYPE.FOLDER;
			} else if (type == 1) {//网址
			    webVideoType = WEBVIDEOTYPE.LINK;
			} else if (type == 2) {//视频
				webVideoType = WEBVIDEOTYPE.VIDEO;
			} else if (type == 3) {//海报节点
				webVideoType = WEBVIDEOTYPE.POSTER;
			} else if (type == 4) {//跳转
			    webVideoType = WEBVIDEOTYPE.GOTO;
			}
										
			webVideo = new WebVideo();
			webVideo.type = webVideoType;
			webVideo.id = Integer.parseInt((String)info.get("Id"));
			webVideo.parentId = Integer.parseInt((String)info.get("ParentId"));
			webVideo.name = (String)info.get("Name");
			webVideo.description = (String)info.get("Description");
			webVideo.url = (String)info.get("Url");
			webVideo.icon = (String)info.get("Icon");			
			webVideo.version = Integer.parseInt((String)info.get("Version"));
			webVideo.index = Integer.parseInt((String)info.get("Index"));
			webVideo.requestInterval = Integer.parseInt((String)info.get("RequestInterval"));
			String dateStr = (String)info.get("RequestTime");
			webVideo.requestTime = new Date(Long.parseLong(dateStr));
			dateStr = (String)info.get("ToUpdate");
			webVideo.toUpdate = Integer.parseInt(dateStr);
			dateStr = (String)info.get("UpdateTime");
			// A missing UpdateTime also throws (length() on null) and nulls the whole result; an
			// empty string or 0 leaves updateTime null.
			if(dateStr.length() > 0 && Long.parseLong(dateStr) > 0) {
				webVideo.updateTime = new Date(Long.parseLong(dateStr));
			}	
				
		} catch (Exception e) {
			e.printStackTrace();
			webVideo = null;
		}
		return webVideo;
	}
	
	/**
	 * 同步指定资源id的网络视频，并组装children和poster
	 */
	public static void sync(int webVideoId, int context, AsyncRequest request) {
		// scrollIndex -1 means no paging: the children query then returns every child.
		sync(webVideoId, -1, false, context, request);
	}
	
	public static void sync(int webVideoId, int scrollIndex, int context, AsyncRequest request) {
		sync(webVideoId, scrollIndex, false, context, request);
	}

	public static void sync(int webVideoId, boolean forced, int context, AsyncRequest request) {
		sync(webVideoId, -1, forced, context, request);
	}
	
	/**
	 * Pages after the first, and every request made without a network, are answered from the
	 * cache. Otherwise the cached node is checked and either returned through
	 * request.RequestComplete or refetched through WebApi.getWebVideo, which receives the request
	 * and context. new Handler() binds to the calling thread's Looper, so the offline path must be
	 * called from a thread that has one.
	 */
	public static void sync(final int webVideoId, final int scrollIndex, boolean forced, final int context, final AsyncRequest request) {
		
		// forced has no effect here apart from showing the network notice.
		if(scrollIndex > 0 || !Utility.checkNetwork()) {
			if(forced) {
				MRUtility.showNetworkInfo();
			}
			// Posting with a 300 ms delay means RequestComplete runs after sync has returned,
			// rather than inside the call; it gets null when the node is not cached.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					WebVideo webVideo = getWebVideoById(webVideoId);
					if(webVideo != null) {
						ArrayList<WebVideo> children = getWebVideoByParentId(webVideoId, scrollIndex);
						webVideo.children = children;
						// Only page 0 attaches the poster; the unpaged value -1 loads every child
						// but leaves poster null.
						if(scrollIndex == 0) {
							WebVideo poster = getPosterByParentId(webVideoId);
							webVideo.poster = poster;
						}
					}
					request.RequestComplete(context, webVideo);
				}
			}, 300);
		} else {			
			boolean needUpdate = false;
			String url = "";
			if(!forced) {
				WebVideo webVideo = getWebVideoById(webVideoId);
				// A missing node, or one flagged for update, is refetched with version 0 instead
				// of its stored version, and its stored requestTime is moved to now before the
				// request goes out.
				if(webVideo == null || (webVideo.toUpdate & WebVideo.TOUPDATE_UPDATE) == WebVideo.TOUPDATE_UPDATE) {
					needUpdate = true;
					url = String.format(Setting.getWebVideoUrl(), webVideoId, 0);
					if(webVideo != null) {
						webVideo.requestTime = new Date();
						update(webVideo);
					}
				} else {
					// Folders and posters expire by time. Example: requestInterval 0 becomes 30
					// minutes, which is 1,800,000 ms; a requestTime 40 minutes old gives a diff of
					// 2,400,000 ms, so the node is refetched with its stored version.
					if(webVideo.type == WEBVIDEOTYPE.FOLDER || webVideo.type == WEBVIDEOTYPE.POSTER) {
						int requestInterval = webVideo.requestInterval == 0? WEBVIDEO_REQUESTINTERVAL: webVideo.requestInterval;
						long diff = new Date().getTime() - (webVideo.requestTime.getTime() > 0 ? webVideo.requestTime.getTime() : 0);
						if(diff > requestInterval * 60 * 1000) {
							needUpdate = true;
							url = String.format(Setting.getWebVideoUrl(), webVideoId, webVideo.version);
							webVideo.requestTime = new Date();
							update(webVideo);
						} else {
							ArrayList<WebVideo> children = getWebVideoByParentId(webVideoId, scrollIndex);
							WebVideo poster = getPosterByParentId(webVideoId);
							// A node that is still fresh but has neither children nor a poster is
							// refetched anyway; url stays empty here and is filled with version 0
							// below.
							if((children == null || children.size() == 0) && poster == null) {
								needUpdate = true;
							} else {								
								webVideo.children = children;
								webVideo.poster = poster;
								request.RequestComplete(context, webVideo);								
								return;
							}
						}
					} else if (webVideo != null) {
						request.RequestComplete(context, webVideo);
						return;
					}
				}				
			} else {
				// forced skips every cache check and always refetches with version 0.
				needUpdate = true;
			}
			if(needUpdate && Utility.stringIsEmpty(url)) {
				url = String.format(Setting.getWebVideoUrl(), webVideoId, 0);
			}
			// Every route that reaches this point has needUpdate set, and url is non-empty by now.
			if (needUpdate && url.length() != 0) {
				MRUtility.showNetworkInfo();
				WebApi.getWebVideo(url, scrollIndex, request, context, false);
			}
		}
	}
	
	/**
	 * Fetches a database snapshot for the node into tmp/webvideo_<id>.db under the local folder,
	 * sending the version stored in the Version table, which setDBVersion updates after processDb
	 * has merged a snapshot.
	 */
	public static void syncDB(int webVideoId, int context, AsyncRequest request) {
		int version = WebVideo.getDBVersion(webVideoId);
		String toFile = Utility.combinePath(Setting.getLocalFolder(), String.format("tmp/webvideo_%d.db", webVideoId));
		String url = Setting.getWebVideoDBUrl(webVideoId, version);
		WebApi.download(url, toFile, request, context);
	}
	
	/**
	 * Icon file named by node id; process deletes this file when a node's icon URL changes, so the
	 * old image does not stay under this path.
	 */
	public static String getIconPath(int webVideoId) {
		String iconPath = Utility.combinePath(Setting.getWebVideoIconFolder(), String.valueOf(webVideoId) + ".png");
		return iconPath;
	}

	/**
	 * Icon file named by the MD5 of the icon URL, so every node that uses the same image URL maps
	 * to the same file.
	 */
	public static String getIconPath(String urlIcon) {
		String iconPath = Utility.combinePath(Setting.getWebVideoIconFolder(), MD5Util.getMD5String(urlIcon) + ".png");
		return iconPath;
	}
	
	public static final int WEBVIDEO_REQUESTINTERVAL = 30;
	/**
	 * Makes the same decision as sync without touching the database or the network: flagged or
	 * missing nodes always need an update, folders and posters also after their interval, and
	 * folders and posters whose in-memory children and poster are empty. requestTime must be set
	 * for folder and poster nodes; parseFromDatabase always sets it.
	 */
	public static boolean isNeedUpdate(WebVideo webVideo){
		boolean ret = false;
		if(webVideo == null || (webVideo.toUpdate & WebVideo.TOUPDATE_UPDATE) == WebVideo.TOUPDATE_UPDATE) {
			ret = true;
		} else {
			if(webVideo.type == WebVideo.WEBVIDEOTYPE.FOLDER || webVideo.type == WebVideo.WEBVIDEOTYPE.POSTER) {
				int requestInterval = webVideo.requestInterval == 0 ? WEBVIDEO_REQUESTINTERVAL: webVideo.requestInterval;
				long requestTime = webVideo.requestTime.getTime() > 0 ? webVideo.requestTime.getTime() : 0;
				long diff = System.currentTimeMillis() - requestTime;
				if (diff > requestInterval * 60 * 1000) {
					ret = true;
				} else if ((webVideo.children == null || webVideo.children.size() == 0) && webVideo.poster == null) {
					ret = true;
				}
			}
		}
		return ret;
	}
	
	/**
	 * JSON arrays become the complete child list of parentId and replace the stored children; a
	 * single object is saved through the single-node process. The parsed objects are returned
	 * after saving, and any other input type gives null.
	 */
	public static Object parse(Object jsonData, int parentId) {			
		Object ret = null;
		if(jsonData == null) {
			return null;	
		}		
		if(jsonData instanceof JSONArray) {
			ret = parseArray((JSONArray)jsonData, parentId);	
			if(ret != null) {
				// The cast is unchecked; parseArray only ever returns an ArrayList of WebVideo.
				ArrayList<WebVideo> list = (ArrayList<WebVideo>)ret;
				process(list, parentId);
			}
		} else if (jsonData instanceof JSONObject){
			ret = parseObject((JSONObject)jsonData, parentId);
			if(ret != null) {
				WebVideo webVideo = (WebVideo)ret;
				process(webVideo);
			}
		}
		return ret;
	}
	
	/**
	 * Entries that parse to null are skipped. A non-object element throws, which stops the loop
	 * and returns the nodes parsed before it, so the result is never null for a non-null array.
	 */
	public static ArrayList<WebVideo> parseArray(JSONArray webVideoArray, int parentId){
		ArrayList<WebVideo> arrWebVideo = null;
		if(webVideoArray == null) {
			return null;
		}
		arrWebVideo = new ArrayList<WebVideo>();
		try {
			for (int i = 0; i < webVideoArray.length(); i++) {
				JSONObject webVideoObject = (JSONObject)webVideoArray.get(i);
				WebVideo webVideo = parseObject(webVideoObject, parentId);
				if(webVideo != null) {
					arrWebVideo.add(webVideo);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return arrWebVideo;
	}

	/**
	 * Copies only the keys that are present and does not set type, children or poster from the
	 * JSON; parendId is assigned unchanged. Any cast failure returns null for the whole object.
	 */
	public static WebVideo parseObject(JSONObject webVideoObject, int parendId){
		WebVideo webVideo = null;
		if(webVideoObject == null || webVideoObject.length() == 0) {
			return null;
		}
		
		try {
			{
				int parserVersion = 0;
				if(webVideoObject.has(JSON_PARSERVERSION)) {
					// The cast requires "pv" to be a JSON integer; a string value throws and the
					// object is rejected.
					parserVersion = (Integer)webVideoObject.get(JSON_PARSERVERSION);
				}
				if(parserVersion > PARSERVERSION_WEBVIDEO) {
					return null;
				}
			}			
			webVideo = new WebVideo();
			webVideo.parentId = parendId;
			if(webVideoObject.has("id")) {
				webVideo.id = Utility.parseInt(webVideoObject.get("id"));
			}
			if(webVideoObject.has("title")) {
				webVideo.name = (String)webVideoObject.get("title");
			}
			if(webVideoObject.has("intro")) {
				webVideo.description = (String)webVideoObject.get("intro");
			}
			if(webVideoObject.has("url")) {
				webVideo.url = (String)webVideoObject.get("url");
			}
			if(webVideoObject.has("new")) {
				webVideo.isNew = Utility.parseBoolean(webVideoObject.get("new"));
			}
			if(webVideoObject.has("isFinish")) {
				webVideo.isFinish = Utility.parseBoolean(webVideoObject.get("isFinish"));
			}
			if(webVideoObject.has("maxEpisode")) {
				webVideo.maxEpisode = Utility.parseInt(webVideoObject.get("maxEpisode"));
			}
			if(webVideoObject.has("label")) {
				webVideo.label = (String)webVideoObject.get("label");
			}
			if(webVideoObject.has("imageUrl")) {
				webVideo.icon = (String)webVideoObject.get("imageUrl");
			}
			if(webVideoObject.has("version")) {
				webVideo.version = Utility.parseInt(webVideoObject.get("version"));
			}
			if(webVideoObject.has("index")) {
				webVideo.index = Utility.parseInt(webVideoObject.get("index"));
			}
			if(webVideoObject.has("requestinterval")) {
				webVideo.requestInterval = Utility.parseInt(webVideoObject.get("requestinterval"));
			}
			if(webVideoObject.has("oldId")) {
				Utility.parseInt(webVideoObject.get("oldId"));
			}
		} catch (Exception e) {
			e.printStackTrace();	
			webVideo = null;
		}
		return webVideo;				
	}

	public static void process(WebVideo webVideo){
		process(webVideo, false);
	}
	
	/**
	 * Upserts one node and then recurses into its children and poster. With noIndex false a stored
	 * row is only overwritten for a reason found below; with noIndex true, the list path, it is
	 * always overwritten.
	 */
	public static void process(WebVideo webVideo, boolean noIndex){
		if(webVideo != null) {
			//webVideo设置toUpdate
			webVideo.toUpdate &= 0xFFFE;
			if((webVideo.type == WebVideo.WEBVIDEOTYPE.FOLDER || webVideo.type == WebVideo.WEBVIDEOTYPE.POSTER) && (webVideo.children == null || webVideo.children.size() == 0)) {
				webVideo.toUpdate |= 0x0001;
			} else {
				webVideo.toUpdate |= 0;
			}
			
			WebVideo originWebVideo =  getWebVideoById(webVideo.id);
			if(originWebVideo == null){
				insert(webVideo);
			} else {
				// An incoming sentinel parent never replaces a parent that is already known.
				if(originWebVideo.parentId != WEBVIDEO_UNKNOWNPARENT && webVideo.parentId == WEBVIDEO_UNKNOWNPARENT) {
					webVideo.parentId = originWebVideo.parentId;
				}
				boolean needUpdate = false;
				if(!noIndex) {
					// 检查版本号进行更新
					if (webVideo.version > originWebVideo.version) {
						needUpdate = true;
					//检查toupdate中的标志位进行更新
					} else if(((originWebVideo.toUpdate) & WebVideo.TOUPDATE_UPDATE) != 0 && (webVideo.children != null || webVideo.poster != null)) {
						webVideo.toUpdate &= 0xFFFE;
						needUpdate = true;
					} else if(originWebVideo.parentId == WEBVIDEO_UNKNOWNPARENT && webVideo.parentId != WEBVIDEO_UNKNOWNPARENT){
						needUpdate = true;
					}
				} else {
					// List entries always overwrite their rows, and folders and posters are
					// flagged so opening one goes back to the server.
					if(webVideo.type == WebVideo.WEBVIDEOTYPE.FOLDER || webVideo.type == WebVideo.WEBVIDEOTYPE.POSTER) {
						webVideo.toUpdate |= 0x0001;
					}
					needUpdate = true;
				}
				
				// originWebVideo.icon comes from the database row and must be non-null for this
				// comparison.
				if(!originWebVideo.icon.equals(webVideo.icon)) {
					String iconFile = getIconPath(originWebVideo.id);
					if(!Utility.stringIsEmpty(iconFile)) {
						File f = new File(iconFile);
						if(f.exists()) {
							f.delete();
						}
					}
				}
				
				if(needUpdate) {
					update(webVideo);
				}
			}
			///添加children项
			if(webVideo.children != null && (webVideo.type == WebVideo.WEBVIDEOTYPE.POSTER || webVideo.type == WebVideo.WEBVIDEOTYPE.FOLDER)) {
				process(webVideo.children, webVideo.id);
			}
			//添加poster
			if(webVideo.type == WebVideo.WEBVIDEOTYPE.FOLDER && webVideo.poster != null && webVideo.poster.type == WebVideo.WEBVIDEOTYPE.POSTER) {
				process(webVideo.poster);
			} else if(webVideo.type == WebVideo.WEBVIDEOTYPE.FOLDER && (webVideo.poster == null || webVideo.poster.children == null || webVideo.poster.children.size() == 0)) {
				WebVideo poster = getPosterByParentId(webVideo.id);
				if(poster != null) {
					deleteByParentId(poster.id);
					deleteById(poster.id);
				}
			}
		}	
	}
		
	/**
	 * Replaces the children of parentId. Existing children are deleted first, so an empty list
	 * clears them all and a null list changes nothing. Each entry's index becomes its 1-based
	 * position, so the third entry gets 3, before the noIndex upsert.
	 */
	public static void process(ArrayList<WebVideo> arrWebVideo, int parentId){
		if(arrWebVideo != null) {
			deleteByParentId(parentId);
			if(arrWebVideo.size() == 0)	
				return;
			
			for(int i=0; i<arrWebVideo.size(); i++){
				WebVideo webVideo = arrWebVideo.get(i);
				webVideo.index = i+1;
				process(webVideo, true);
			}
		}
	}
	
	/**
	 * 网络视频更新数据库，并更新Version表。
	 * @param dbFile
	 */
	public static void processDb(String dbFile) {
		// infoDb is the downloaded snapshot; db is the main cache that receives its changes.
		DBHelper infoDb = DBHelper.getInstance(dbFile);
		DBHelper db = DBHelper.getInstance("webvideo.db");

		if (infoDb != null) {
			String sql = "select Id,Version from Info";
			ArrayList<HashMap<String, Object>> infoWebVideo = infoDb.query(sql);
			if (infoWebVideo == null || infoWebVideo.size() == 0) {
				infoDb.close();
				return;
			} else {
				// Only the first Info row is used: its Id is the root of the snapshot and its
				// Version is stored for that root once the merge completes.
				HashMap<String, Object> info = infoWebVideo.get(0);
				String idStr = (String) info.get("Id");
				int rootId = Integer.parseInt(idStr);
				String versionStr = (String) info.get("Version");
				int version = Integer.parseInt(versionStr);
			
				sql = "select Id,Version from WebVideo";
				ArrayList<HashMap<String, Object>> webvideos = infoDb.query(sql);
				if (webvideos == null || webvideos.size() == 0) {
					infoDb.close();
					return;
				}
				
				try {
					// Snapshot id to version; the main database maps built next use the same
					// string ids as keys.
					JSONObject jsonWebvideo = new JSONObject();
					for(int i=0; i<webvideos.size(); i++) {
						HashMap<String, Object> webvideo = webvideos.get(i);
						jsonWebvideo.put(webvideo.get("Id").toString(), webvideo.get("Version"));
					}
					
					sql = "select Id,ParentId,Version from WebVideo";
					ArrayList<HashMap<String, Object>> dbWebvideos = db.query(sql);
					JSONObject jsonDbWebvideo = new JSONObject();
					JSONObject jsonDbWebvideoVersion = new JSONObject();
					for(int i=0; i<dbWebvideos.size(); i++) {
						HashMap<String, Object> webvideo = dbWebvideos.get(i);
						jsonDbWebvideoVersion.put(webvideo.get("Id").toString(), webvideo.get("Version"));
						jsonDbWebvideo.put(webvideo.get("Id").toString(), webvideo.get("ParentId"));
					}
					
					//首先移除那些连parentId都不被Info表记录的项目
					int count = 0;
					Iterator<String> dbKeys = jsonDbWebvideo.keys();
					// Local ids that the snapshot does not contain are traced up their parent
					// chain. Example with root 100: local 7, whose parent is 50 with parent 100,
					// reaches the root and stays in the maps, so it is deleted below; local 8 with
					// parent 0 stops at "0", leaves the maps and survives in the database. The cap
					// of 10 steps also ends cycles, and optString returns an empty string for an
					// unknown parent, which ends the walk too.
					while(dbKeys.hasNext()) {
						String key = dbKeys.next();
						if(jsonWebvideo.has(key))
							continue; //parentId在Info表记录中，跳过
						
						String id = key;
						count = 0;
						//count防止存在parentId循环；关联到Info表的根目录或线上数据的根目录("0")时停止
						while(count < 10 && id.length() > 0 && !id.equals(idStr) && !id.equals("0")) {
							id = jsonDbWebvideo.optString(id);
							count++;
						}
						if(!id.equals(idStr)) {
							// Dropping the key from both maps keeps rows outside this root out of
							// the delete list.
							dbKeys.remove();
							jsonDbWebvideoVersion.remove(key);
						}
					}
					
					ArrayList<String>arrInsert = new ArrayList<String>();
					ArrayList<String> arrUpdate = new ArrayList<String>();
					ArrayList<String> arrDelete = new ArrayList<String>();

					// Whatever remains under the root but is missing from the snapshot is deleted.
					dbKeys = jsonDbWebvideo.keys();
					while(dbKeys.hasNext()) {
						String key = dbKeys.next();
						if(jsonWebvideo.has(key))
							continue;
						arrDelete.add(key);
					}
					
					Iterator<String> newKeys = jsonWebvideo.keys();
					while(newKeys.hasNext()) {
						String key = newKeys.next();
						if(!jsonDbWebvideo.has(key)) {
							arrInsert.add(key);
							continue;
						}
						// Both versions are cast to String; a non-String value throws and the
						// catch below ends the merge before any delete, update or insert runs, and
						// without updating the Version table.
						String dbVersion = (String) jsonDbWebvideoVersion.get(key);
						String version1 = (String)jsonWebvideo.get(key);
						if(dbVersion.equals(version1))
							continue;
						arrUpdate.add(key);
					}
					
					// Ids are written ten per statement, with a comma after every id except the
					// last of its batch; example: 23 ids give statements with 10, 10 and 3 ids.
					final int offset = 10;
					int startIndex = 0;
					while(startIndex < arrDelete.size()) {
						String sqlFormat = "delete from WebVideo where Id in (";
						StringBuilder sqlBuilder = new StringBuilder(sqlFormat);
						for(int i=startIndex; i<Math.min(startIndex+offset, arrDelete.size()); i++) {
							// Long.parseLong lets only numeric ids into the SQL; a non-numeric id
							// throws and the catch ends the merge.
							sqlBuilder.append(Long.parseLong(arrDelete.get(i).trim()));
							if(i!=Math.min(startIndex+offset, arrDelete.size())-1) {
								sqlBuilder.append(",");
							}
						}
						sqlBuilder.append(")");
						db.executeNonQuery(sqlBuilder.toString());
						startIndex += offset;
					}
					
					startIndex = 0;
					while(startIndex < arrUpdate.size()) {
						String sqlFormat = "select * from WebVideo where Id in (";
						StringBuilder sqlBuilder = new StringBuilder(sqlFormat);
						int i = startIndex;
						for(; i<Math.min(startIndex+offset, arrUpdate.size()); i++) {
							sqlBuilder.append(Long.parseLong(arrUpdate.get(i).trim()));
							if(i!=Math.min(startIndex+offset, arrUpdate.size())-1) {
								sqlBuilder.append(",");
							}
						}
						sqlBuilder.append(")");
						// Full rows for changed ids are read from the snapshot and rebuilt through
						// initWithDictionary; rows it cannot build are skipped.
						ArrayList<HashMap<String, Object>> webvideoDict = infoDb.query(sqlBuilder.toString());
						if(webvideoDict != null && webvideoDict.size() > 0) {
							for(int j=0; j<webvideoDict.size(); j++) {
								WebVideo dictVideo = initWithDictionary(webvideoDict.get(j));
								if(dictVideo != null)
									update(dictVideo);
							}
						}
						
						startIndex += offset;
					}
					startIndex = 0;
					
					while(startIndex < arrInsert.size()) {
						String sqlFormat = "select * from WebVideo where Id in (";
						StringBuilder sqlBuilder = new StringBuilder(sqlFormat);
						int i = startIndex;
						for(; i<Math.min(startIndex+offset, arrInsert.size());i++) {
							sqlBuilder.append(Long.parseLong(arrInsert.get(i).trim()));
							if(i!=Math.min(startIndex+offset, arrInsert.size())-1) {
								sqlBuilder.append(",");
							}
						}
						sqlBuilder.append(")");
						ArrayList<HashMap<String, Object>> webvideoDict = infoDb.query(sqlBuilder.toString());
						if(webvideoDict != null && webvideoDict.size() > 0) {
							for(int j=0; j<webvideoDict.size(); j++) {
								// New rows keep the snapshot's Index, so insert only looks up a
								// sibling index when that value is 0.
								WebVideo dictVideo = initWithDictionary(webvideoDict.get(j));
								if(dictVideo != null)
									insert(dictVideo);
							}
						}
						
						startIndex += offset;
					}
					// Reached only when every batch succeeded, so a failed merge keeps the old
					// version and syncDB asks for the same version again.
					setDBVersion(rootId, version);
				}catch(Exception e) {
				}
				infoDb.close();
				db.close();
			}
		}
	}
	
	private static final String CONFIG_WEBVIDEOPAGESIZE = "webvideo_pagesize";
	private static final int DEFAULTWEBVIDEOPAGESIZE = 10;

	/**
	 * Main方法，用于第一页和下拉时的数据获取
	 * @param srcVideoId
	 * @return
	 */
	public static ArrayList<WebVideo> getWebVideoByParentId(int srcVideoId)
	{
		// -1 selects the unpaged query.
		return getWebVideoByParentId(srcVideoId, -1);
	}
	
	/**
	 * Page size comes from the config key, defaulting to 10, and a value of 0 or less also becomes
	 * 10; a non-numeric value makes parseInt throw. Example: page size 10 and scrollIndex 2 give
	 * offset 20, that is rows 21 to 30 by Index. POSTER rows are excluded, rows with id 0 are
	 * skipped, and no rows give null rather than an empty list.
	 */
	public static ArrayList<WebVideo> getWebVideoByParentId(int srcVideoId, int scrollIndex){
		int pageSize = DEFAULTWEBVIDEOPAGESIZE;
		String strPageSize = Setting.getConfig(CONFIG_WEBVIDEOPAGESIZE, "");
		if(strPageSize.length() > 0) {
			pageSize = Integer.parseInt(strPageSize);
		}
		if(pageSize <= 0) {
			pageSize = DEFAULTWEBVIDEOPAGESIZE;
		}
        String sql = "";
        if(scrollIndex >= 0) {
        	sql = String.format(Locale.US, "select Id,ParentId,Name,Description,Label,Icon,Url,Version,Type,RequestInterval,RequestTime,ToUpdate,UpdateTime from WebVideo where ParentId=%d and Type<>%d order by [Index] limit %d offset %d", srcVideoId, WebVideo.WEBVIDEOTYPE.POSTER,pageSize, pageSize * scrollIndex);
        } else {
			sql = String.format(Locale.US, "select Id,ParentId,Name,Description,Label,Icon,Url,Version,Type,RequestInterval,RequestTime,ToUpdate,UpdateTime from WebVideo where ParentId=%d and Type<>%d order by [Index]", srcVideoId, WebVideo.WEBVIDEOTYPE.POSTER);        	
        }
		DBHelper db = DBHelper.getInstance("webvideo.db");
		if(db == null){
			return null;
		}
		ArrayList<HashMap<String, Object>>  result = db.query(sql);
		db.close();

		if(result == null){
			return null;
		}	
		if(result.size() == 0){
			return null;
		}					
			
		ArrayList<WebVideo> arrWebVideo = new ArrayList<WebVideo>(result.size());
		for(int i=0; i<result.size(); i++) {
			HashMap<String, Object> info = result.get(i);
			WebVideo webVideo = parseFromDatabase(info);				
			if(webVideo == null || webVideo.id == 0)
				continue;
			arrWebVideo.add(webVideo);
		}	
		return arrWebVideo;
	}
	
	/**
	 * 数据库查找到对应节点的POSTER信息
	 * @param parentId
	 * @return
	 */
	public static WebVideo getPosterByParentId(int parentId)
	{
        // Returns the first POSTER row under the parent, or null.
        String sql = String.format(Locale.US, "select Id,ParentId,Name,Description,Label,Icon,Url,Version,Type,RequestInterval,RequestTime,ToUpdate,UpdateTime from WebVideo where ParentId=%d and Type=%d", parentId, WebVideo.WEBVIDEOTYPE.POSTER);
		DBHelper db = DBHelper.getInstance("webvideo.db");
		if(db == null){
			return null;
		}
		ArrayList<HashMap<String, Object>>  result = db.query(sql);
		db.close();

		if(result == null){
			return null;
		}	
		if(result.size() == 0){
			return null;
		}
		
		WebVideo webVideo = null;
			
		HashMap<String, Object> info = result.get(0);
		webVideo = parseFromDatabase(info);					
		return webVideo;
		
	}
	
	/**
	 * 数据库查找到对应id的节点项
	 * @param webVideoId
	 * @return
	 */
	public static WebVideo getWebVideoById(int webVideoId){
        // Returns null when the id is not stored or the database is unavailable.
        String sql = String.format(Locale.US, "select Id,ParentId,Name,Description,Label,Icon,Url,Version,Type,RequestInterval,RequestTime,ToUpdate,UpdateTime from WebVideo where Id=%d", webVideoId);
		DBHelper db = DBHelper.getInstance("webvideo.db");
		if(db == null){
			return null;
		}
		ArrayList<HashMap<String, Object>>  result = db.query(sql);
		db.close();

		if(result == null){
			return null;
		}	
		if(result.size() == 0){
			return null;
		}
		
		WebVideo webVideo = null;
			
		HashMap<String, Object> info = result.get(0);
		webVideo = parseFromDatabase(info);					
		return webVideo;
	}
	
	public static WebVideo getWebVideoByUrl(String url){
        // Exact match on Url with single quotes doubled; url must be non-null, and only the first
        // row is returned.
        String sql = String.format("select Id,ParentId,Name,Description,Label,Icon,Url,Version,Type,RequestInterval,RequestTime,ToUpdate,UpdateTime from WebVideo where Url='%s'", (url.length() > 0 ? url.replace("'", "''") : ""));
		DBHelper db = DBHelper.getInstance("webvideo.db");
		if(db == null){
			return null;
		}
		ArrayList<HashMap<String, Object>>  result = db.query(sql);
		db.close();

		if(result == null){
			return null;
		}	
		if(result.size() == 0){
			return null;
		}
		
		WebVideo webVideo = null;
			
		HashMap<String, Object> info = result.get(0);
		webVideo = parseFromDatabase(info);					
		return webVideo;
	}
	
	/**
	 * 插入网络视频数据库属性
	 * @param webVideo
	 */
	public static void insert(WebVideo webVideo){
		// Null or empty text fields are stored as empty strings, and single quotes are doubled for
		// the SQL literal.
		String name = Utility.stringIsEmpty(webVideo.name) ? "" : webVideo.name.replace("'", "''");
		String description = Utility.stringIsEmpty(webVideo.description) ? "" : webVideo.description.replace("'", "''");
		String url = Utility.stringIsEmpty(webVideo.url) ? "" : webVideo.url.replace("'", "''");
		String icon = Utility.stringIsEmpty(webVideo.icon) ? "" : webVideo.icon.replace("'", "''");
		String label = Utility.stringIsEmpty(webVideo.label) ? "" : webVideo.label.replace("'", "''");
		DBHelper db = DBHelper.getInstance("webvideo.db");
		if(db != null){
			String sql = "";
			// A node with index 0 and a known parent takes the largest Index among its current
			// siblings, as parsed by Utility.parseInt.
			if(webVideo.index == 0 && webVideo.parentId != WebVideo.WEBVIDEO_UNKNOWNPARENT) {
				sql = String.format(Locale.US, "select max([Index]) from WebVideo where ParentId=%d", webVideo.parentId);
				String strIndex = db.executeScalar(sql);
				webVideo.index = Utility.parseInt(strIndex);
			}
			// RequestTime is now only when children are present, otherwise 0, so a node inserted
			// without children counts as expired in sync and is fetched when opened. UpdateTime is
			// always the current time.
			sql = String.format("insert into WebVideo (Id,ParentId,Name,Description,Icon,Url,Version,[Index],Type,RequestInterval,RequestTime,ToUpdate,UpdateTime,Label) values (%1$d,%2$d,'%3$s','%4$s','%5$s','%6$s',%7$d,%8$d,%9$d,%10$d,%11$d,%12$d,%13$d,'%14$s')", 
					webVideo.id, webVideo.parentId, name, description, icon, url, webVideo.version, webVideo.index, webVideo.type, webVideo.requestInterval, 
					webVideo.children != null && webVideo.children.size() > 0 ? new Date().getTime() : 0,
					webVideo.toUpdate, new Date().getTime(), label);
			db.executeNonQuery(sql);
			db.close();						
		}	
	}
		
	/**
	 * 更新网络视频数据库属性
	 * @param webVideo
	 */
	public static void update(WebVideo webVideo){
		// Overwrites every column except Index; a null requestTime is stored as 0, and UpdateTime
		// becomes the current time.
		String name = Utility.stringIsEmpty(webVideo.name) ? "" : webVideo.name.replace("'", "''");
		String description = Utility.stringIsEmpty(webVideo.description) ? "" : webVideo.description.replace("'", "''");
		String url = Utility.stringIsEmpty(webVideo.url) ? "" : webVideo.url.replace("'", "''");
		String icon = Utility.stringIsEmpty(webVideo.icon) ? "" : webVideo.icon.replace("'", "''");
		String label = Utility.stringIsEmpty(webVideo.label) ? "" : webVideo.label.replace("'", "''");
        String sql = String.format("update WebVideo set ParentId=%1$d,Name='%2$s',Description='%3$s',Icon='%4$s',Url='%5$s',Version=%6$d,Type=%7$d,RequestInterval=%8$d,RequestTime=%9$d,ToUpdate=%10$d,UpdateTime=%11$d,Label='%12$s' where Id=%13$d",
        		webVideo.parentId, name, description, icon, url, webVideo.version, webVideo.type, webVideo.requestInterval, 
        		webVideo.requestTime == null ? 0 : webVideo.requestTime.getTime(), webVideo.toUpdate, new Date().getTime(), label, webVideo.id);
		DBHelper db = DBHelper.getInstance("webvideo.db");
		if(db != null){
			db.executeNonQuery(sql);
			db.close();
			if(webVideo.type == WebVideo.WEBVIDEOTYPE.FOLDER) {
				//比较收藏是否有对应id的网站，有的话，更新name，url，version
				MRUtility.setMyFavoritesChanged(webVideo.id);
			}
		}
	}
	
	/**
	 * 删除网络视频数据库属性
	 * @param webVideoId
	 */
	public static void deleteById(int webVideoId){		
		String sql = String.format(Locale.US, "delete from WebVideo where Id=%d", webVideoId);
		DBHelper db = DBHelper.getInstance("webvideo.db");
		if(db != null){					
			db.executeNonQuery(sql);
			db.close();
		}	
	}
	
	/**
	 * Empties WebVideo only; the Version and WebVideoBrowerHistory tables stay untouched.
	 */
	public static void clearWebVideo() {
		String sql = "delete from WebVideo";
		DBHelper db = DBHelper.getInstance("webvideo.db");
		if(db != null){					
			db.executeNonQuery(sql);
			db.close();
		}
	}
	
	/**
	 * The delete runs only when at least one non-poster child exists, and it then removes every
	 * row with that parent, the poster included; a parent with only a poster keeps it.
	 * Grandchildren are not removed.
	 */
	public static void deleteByParentId(int parentId) {
		ArrayList<WebVideo> arrWebVideo = getWebVideoByParentId(parentId);
		if(arrWebVideo != null && arrWebVideo.size() > 0) {
			String sql = String.format(Locale.US, "delete from WebVideo where ParentId=%d", parentId);
			DBHelper db = DBHelper.getInstance("webvideo.db");
			if(db != null){					
				db.executeNonQuery(sql);
				db.close();
			}	
		}
	}
	
	/**
	 * 更新数据库请求时间
	 * @param webVideoId
	 */
	public static void updateRequestTime(int webVideoId){
		String sql = String.format(Locale.US, "update WebVideo set RequestTime=%d where Id=%d", new Date().getTime(), webVideoId);
		DBHelper db = DBHelper.getInstance("webvideo.db");
		if(db != null){					
			db.executeNonQuery(sql);
			db.close();
		}
	}
	
	/**
	 * 获取数据库的DB的版本号
	 * @param webVideoId
	 * @return
	 */
	public static int getDBVersion(int webVideoId){
		// Falls back to "0" when the database cannot be opened; otherwise the scalar result is
		// parsed as is.
		String sql = String.format(Locale.US, "select DBVersion from Version where VideoId=%d", webVideoId);
		DBHelper db = DBHelper.getInstance("webvideo.db");
		String version = "0";
		if(db != null){					
			version = db.executeScalar(sql);
			db.close();
		}
		return Utility.parseInt(version);
	}
	
	/**
	 * 更新Version表的数据库版本号
	 * @param webVideoId
	 */
	public static void setDBVersion(int webVideoId, int version){
		// Creates the Version table on first use, then inserts or updates the single row keyed by
		// VideoId.
		DBHelper db = DBHelper.getInstance("webvideo.db");
		if(db != null){					
			String sql = "";
			if(!db.isTableExists("Version")) {
				sql = "CREATE TABLE IF NOT EXISTS Version (VideoId int PRIMARY KEY, DBVersion int)";
				db.executeNonQuery(sql);
			}
			sql = String.format(Locale.US, "select * from Version where VideoId=%d", webVideoId);
			ArrayList<HashMap<String, Object>> result = db.query(sql);
			if(result.size() == 0) {
				sql = String.format(Locale.US, "insert into Version (VideoId,DBVersion) values (%d,%d)", webVideoId, version);
			} else {
				sql = String.format(Locale.US, "update Version set DBVersion=%d where videoId=%d", version, webVideoId);
			}
			db.executeNonQuery(sql);
			db.close();
		}
	}
	
	/**
	 * 从数据库哪里反馈网络视频属性
	 * @param respDic
	 * @return
	 */
	public static WebVideo parseFromDatabase(HashMap<String, Object> respDic){
		int type = Utility.parseInt(respDic.get("Type"));
		
		WebVideo webVideo = new WebVideo();
		webVideo.type = type;
		webVideo.id = Utility.parseInt(respDic.get("Id"));
		webVideo.parentId = Utility.parseInt(respDic.get("ParentId"));
		webVideo.name = (String) respDic.get("Name");
		webVideo.description = (String) respDic.get("Description");
		webVideo.url = (String) respDic.get("Url");
		webVideo.icon = (String) respDic.get("Icon");
		webVideo.label = (String)respDic.get("Label");
		webVideo.version = Utility.parseInt(respDic.get("Version"));
		webVideo.index = Utility.parseInt(respDic.get("index"));
		webVideo.requestInterval = Utility.parseInt(respDic.get("RequestInterval"));
		webVideo.requestTime = new Date(Utility.parseLong(respDic.get("RequestTime")));
		webVideo.toUpdate = Utility.parseInt(respDic.get("ToUpdate"));
		webVideo.updateTime = new Date(Utility.parseLong(respDic.get("UpdateTime")));
		return webVideo;
	}
	
	/**
	 * 首页无网络视频海报节点解析
	 * @param jsonObject 返回内容
	 * @return 无网络视频海报节点节点数据
	 */
    public static Object parsePosterVideos(JSONObject jsonObject) {
        if (jsonObject == null || jsonObject.length() == 0)
            return null;
        ArrayList<WebVideo> array = new ArrayList<WebVideo>();
        try {
            if (jsonObject.has("videos")) {
                array = parseArray(jsonObject.getJSONArray("videos"), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return array;
    }
    
    /**
     * 首页无网络视频推荐节点解析
     * @param jsonObject 返回内容
     * @return 无网络视频推荐节点节点数据
     */
    public static Object parseRecommendVideos(JSONObject jsonObject){    	
        if (jsonObject == null || jsonObject.length() == 0)
            return null;
        ArrayList<Object> array = new ArrayList<Object>();
        try {
            if (jsonObject.has("Time")) {
                JSONArray timesArray = jsonObject.getJSONArray("Time");
                if (timesArray != null) {
                    for (int i = 0; i < timesArray.length(); i++) {
                        JSONObject obj = timesArray.getJSONObject(i);
                        if (obj.has("type")) {
                            int type = Utility.parseInt(obj.getInt("type"));
                            if (obj.has("videos")) {
								ArrayList<WebVideo> videosArray = parseArray(obj.getJSONArray("videos"), 0);
								String name = WebVideoCategory.getWebVideoCategoryName(type);
								array.add(new Pair<String, ArrayList<WebVideo>>(name, videosArray));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return array;
    }    
    
    /**
     * 检查指定网络视频缓存
     * @param webVideoId
     */
    public static void checkWebVideo(int webVideoId) {
    	if(webVideoId > 0) {
    		Bookmark bookmark = Bookmark.getBookmarkByUrl(String.valueOf(webVideoId), Bookmark.BOOKMARKTYPE.WEBVIDEO);
    		if(bookmark == null) {
    			ArrayList<Downloading> arrDownloading = Downloading.getDownloadingByWebVideoId(webVideoId);
    			if(arrDownloading == null || arrDownloading.size() <= 0) {
    				WebVideo.deleteById(webVideoId);
    			}
    		}
    		
    	}
    }
    
    /**
     * Returns the first history row for the parent, or null when the database or the row is
     * missing.
     */
    private static HashMap<String, Object> getPlayAttributes(int parentId) {
		DBHelper db = DBHelper.getInstance("webvideo.db");
		if (db == null) {
			return null;
		}
		String sql = String.format(Locale.US, "select * from WebVideoBrowerHistory where WebVideoId=%d", parentId);
		ArrayList<HashMap<String, Object>> attributes = db.query(sql);
		db.close();
		if (attributes == null || attributes.size() <= 0) {
			return null;
		}
		HashMap<String, Object> att = attributes.get(0);
		 return att;    	
    }
    
    /**
     * Keeps one history row per parent: the first call inserts it and later calls overwrite it.
     */
    public static void setWebvideoBrowerAttributes(int parentId, int id, int subId, int episode, int siteId, int duration, int playPosition) {
		DBHelper db = DBHelper.getInstance("webvideo.db");
		if(db == null) {
			return;
		}
        String sql = String.format(Locale.US, "select * from WebVideoBrowerHistory where WebVideoId=%d", parentId);
		ArrayList<HashMap<String, Object>>  result = db.query(sql);
		if(result == null || result.size() == 0){
			sql = String.format("insert into WebVideoBrowerHistory (WebVideoId,WebVideoItemId,SeasonId,Episode,SiteId,Duration,PlayPosition) values (%1$d,%2$d,%3$d,%4$d,%5$d,%6$d,%7$d)", 
					parentId, id, subId, episode, siteId, duration, playPosition);
			db.executeNonQuery(sql);
		} else {
			sql = String.format("update WebVideoBrowerHistory set WebVideoItemId=%1$d,SeasonId=%2$d,Episode=%3$d,SiteId=%4$d,Duration=%5$d,PlayPosition=%6$d where WebVideoId=%7$d",
					id, subId, episode, siteId, duration, playPosition, parentId);
			db.executeNonQuery(sql);
		}
		db.close();
    }
    
    /*
     * 清除所有视频的已观看状态
     */
    public static void clearPlayAttributes() {
		DBHelper db = DBHelper.getInstance("webvideo.db");
		if(db == null) {
			return;
		}
		
		// Checking for the table first lets this run before any history has been written.
		if(db.isTableExists("WebVideoBrowerHistory")) {
			String sql = "delete from WebVideoBrowerHistory";
			db.executeNonQuery(sql);
		}
		db.close();
    }
    
    
    /**
     * Rebuilds the last played item of a parent from its history row; the Episode column goes into
     * episodeTime, and Duration is not copied. Returns null without a row.
     */
    public static WebVideoItem getWebVideoItemInWebvideoBrowerHistory(int parentId) {
    	HashMap<String, Object> webvideoBrowerHistory = getPlayAttributes(parentId);
    	
    	WebVideoItem item = null;
        if (webvideoBrowerHistory != null && webvideoBrowerHistory.size() != 0) {									
        	item = new WebVideoItem();
        	item.parentId = Utility.parseInt(webvideoBrowerHistory.get("WebVideoId"));
			item.id = Utility.parseInt(webvideoBrowerHistory.get("WebVideoItemId"));
			item.seasonId = Utility.parseInt(webvideoBrowerHistory.get("SeasonId"));
			item.episodeTime = Utility.parseInt(webvideoBrowerHistory.get("Episode"));
			item.siteId = Utility.parseInt(webvideoBrowerHistory.get("SiteId"));
			item.playPosition = Utility.parseInt(webvideoBrowerHistory.get("PlayPosition"));
		}
        return item;
    }
    
    public static ArrayList<WebVideo> search(String keyword) {
    	// %% produces a literal % in the LIKE patterns, so the keyword matches anywhere: folder
    	// and link names, plus link URLs. A null keyword becomes an empty pattern that matches
    	// every such row; at most 20 rows come back, sorted by Name.
    	String sql = String.format(Locale.US, "select * from WebVideo where (Name like '%%%s%%' and (Type=%d or Type=%d)) or (Url like '%%%s%%' and Type=%d) order by Name limit(20)", keyword == null ? "" : keyword.replace("'", "''"),
    			WebVideo.WEBVIDEOTYPE.FOLDER, WebVideo.WEBVIDEOTYPE.LINK, keyword == null ? "" : keyword.replace("'", "''"), WebVideo.WEBVIDEOTYPE.LINK);
		DBHelper db = DBHelper.getInstance("webvideo.db");
		if(db == null){
			// An unavailable database gives an empty list, while a query with no rows gives null.
			return new ArrayList<WebVideo>();
		}
		ArrayList<HashMap<String, Object>>  result = db.query(sql);
		db.close();

		if(result == null){
			return null;
		}	
		if(result.size() == 0){
			return null;
		}					
			
		ArrayList<WebVideo> arrWebVideo = new ArrayList<WebVideo>(result.size());
		for(int i=0; i<result.size(); i++) {
			HashMap<String, Object> info = result.get(i);
			WebVideo webVideo = parseFromDatabase(info);				
			if(webVideo == null || webVideo.id == 0)
				continue;
			arrWebVideo.add(webVideo);
		}	
		return arrWebVideo;
    }

} // class
