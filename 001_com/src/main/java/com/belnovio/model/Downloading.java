/*
 * Persists download records in the Downloading table of main.db and maps them to and from this
 * class. Each static method opens the shared database helper, runs one or more SQL statements
 * built with String.format, and closes it. Row maps from queries are turned into objects by
 * parseFromDatabase, either directly or through getDownloadingFromQueryResult. Per-item storage
 * paths come either from the row's Folder column or from the object's own folder field, with the
 * configured download folder as the fallback. Status values are stored as enum ordinals, and
 * single quotes are escaped by hand before strings are put into SQL.
 */
package com.belnovio.model;

import com.belnovio.android.util.Utility;
import com.belnovio.util.DBHelper;
import com.belnovio.util.Setting;
import com.molivideo.android.R;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class Downloading {
	/**
	 * Failure threshold used by getNextDownloading: failed rows with fewer failures than this are
	 * retried before pending rows, and rows at or above it are retried only after the pending
	 * rows.
	 */
	public static final int MAXTRYCOUNT = 3;
	/**
	 * Stored in the Status column by ordinal (PENDING 0 to FAILED 4), and parseFromDatabase maps
	 * the numbers back by hand, so reordering or inserting constants would change the meaning of
	 * existing rows.
	 */
	public enum DOWNLOADSTATUS{
		PENDING,
		DOWNLOADING,
		STOPPED,
		DOWNLOADED,
		FAILED,
	}
	
	/**
	 * Values meant for dlType, which is written to the Type column.
	 */
	public static final int TYPE_DEFAULT = 0;
	public static final int TYPE_WEIBO = 1;
	public static final int TYPE_NETDISK = 2;
	
	public int id;
	public String name;
	public String url;
	public String referrer;
	/**
	 * A progress of 1 or more already lets canPlay report true, even before the download has
	 * finished.
	 */
	public int progress;
	public DOWNLOADSTATUS status;
	public long size;
	public int duration;
	public String mediaInfo;
	public int playPosition;
	/**
	 * Lists are ordered by ascending priority and then Id, so a lower number comes earlier in the
	 * queue.
	 */
	public int priority;
	/**
	 * Stored as epoch milliseconds. A value of 0 (Date(0) after parsing) means the item has not
	 * been played, and getRecent and clearRecent rely on that.
	 */
	public Date playTime;
	/**
	 * May hold {[']} in place of single quotes, because insert and updateFolder encode it that
	 * way. Read it through getDownloadingFolder to get the real path.
	 */
	public String folder;
	public int webVideoId;
	public int seasonId;
	public int episode;
	public int dlType;
	public String dlMac;
	
	/**
	 * Looks up the row's folder in the database by id, so it also creates the item directory as a
	 * side effect of getM3u8Folder.
	 */
	public static String getM3u8FilePath(int id) {
		return Utility.combinePath(Downloading.getM3u8Folder(id), "1.m3u8");
	}
	
	public String getM3u8FilePath() {
		return Utility.combinePath(this.getM3u8Folder(), "1.m3u8");
	}
	
	/**
	 * The root comes from the stored row, or from the configured folder when there is no such row.
	 * The id is appended as a subfolder, and the directory is created if it is missing. A failure
	 * of mkdirs is not reported, so the returned path may not exist.
	 */
	public static String getM3u8Folder(int id) {
		String root = Downloading.getDownloadingFolderById(id);
		String path = Utility.combinePath(root, String.valueOf(id));
		File file = new File(path);
		if(!file.exists()){
			try {
				file.mkdirs();
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		return path;
	}
	
	/**
	 * Same layout as the static version, but the root comes from this object's folder field
	 * without any database access.
	 */
	public String getM3u8Folder() {
		String root = this.getDownloadingFolder();
		String path = Utility.combinePath(root, String.valueOf(this.id));
		File file = new File(path);
		if(!file.exists()){
			try {
				file.mkdirs();
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		return path;
	}
	
	public static String getSamplePath(int id) {
		return Utility.combinePath(Downloading.getM3u8Folder(id), "1.png");
	}
	
	/**
	 * Returns the configured download folder when the database cannot be opened or executeScalar
	 * returns null for the row.
	 */
	private static String getDownloadingFolderById(int id) {
		String result = null;
		DBHelper db = DBHelper.getInstance("main.db");
		if(db != null) {
			String sql = String.format(Locale.US, "select Folder from Downloading where Id=%d", id);
			result = db.executeScalar(sql);
			db.close();
		}
		// single quotes in stored folder paths are kept as {[']}
		if(result != null && result.indexOf("{[']}") >= 0)
			result = result.replace("{[']}", "'");
		// A missing row falls back to the setting here. A stored empty string is not replaced,
		// unlike getDownloadingFolder.
		if(result == null) result = Setting.getDownloadingFolder();
		return result;
	}
	
	/**
	 * Decodes the {[']} marker and falls back to the configured folder when the field is null or
	 * empty.
	 */
	public String getDownloadingFolder() {
		String result = this.folder;
		if(result != null && result.indexOf("{[']}") >= 0)
			result = result.replace("{[']}", "'");
		if(Utility.stringIsEmpty(result)) result = Setting.getDownloadingFolder();
		return result;
	}
	
	/**
	 * Copies each text field with single quotes doubled, or uses an empty string, so the values
	 * can sit inside SQL literals. The item itself is changed: priority and folder are
	 * overwritten. The new row's Id is not read back into item.
	 */
	public static void insert(Downloading item) {
		String name = item.name;
		if(!Utility.stringIsEmpty(name))
			name = name.replace("'", "''");
		else name = "";
		String url = item.url;
		if(!Utility.stringIsEmpty(url))
			url = url.replace("'", "''");
		else url = "";
		String referrer = item.referrer;
		if(!Utility.stringIsEmpty(referrer))
			referrer = referrer.replace("'", "''");
		else referrer = "";
		String mediaInfo = item.mediaInfo;
		if(!Utility.stringIsEmpty(mediaInfo))
			mediaInfo = mediaInfo.replace("'", "''");
		else mediaInfo = "";
		String dlMac = item.dlMac;
		if(!Utility.stringIsEmpty(dlMac))
			dlMac = dlMac.replace("'", "''");
		else dlMac = "";
		DBHelper db = DBHelper.getInstance("main.db");
		if(db != null) {
			// Places the new item after the current queue. For example, if the largest Priority
			// among rows that are not downloaded is 4, the item gets 5. With no such rows the
			// result is empty and the caller's priority is kept.
			String sql = String.format(Locale.US, "select MAX(Priority) from Downloading where Status<>%d", DOWNLOADSTATUS.DOWNLOADED.ordinal());
			String priority = db.executeScalar(sql);
			if(!Utility.stringIsEmpty(priority)) {
				item.priority = Integer.parseInt(priority) + 1;
			}
			// Folder quotes are stored as {[']} rather than doubled. getDownloadingFolder and
			// getDownloadingFolderById turn them back into quotes.
			if(item.folder.contains("'")) {
				item.folder = item.folder.replaceAll("'", "{[']}");
			}
			// A null playTime is written as 0, which marks the item as never played.
			sql = String.format("insert into Downloading (Name,Url,Referrer,Progress,Status,Size,Duration,MediaInfo,PlayPosition,Priority,PlayTime,Folder, WebVideoId, SeasonId, Episode,Type,Mac) values ('%1$s','%2$s','%3$s',%4$d,%5$d,%6$d,%7$d,'%8$s',%9$d,%10$d,%11$d,'%12$s',%13$d,%14$d,%15$d,%16$d,'%17$s')",
					name,url,referrer,item.progress,item.status.ordinal(),item.size,item.duration,mediaInfo,
					item.playPosition,item.priority,item.playTime==null?0:item.playTime.getTime(),item.folder,
					item.webVideoId, item.seasonId, item.episode, item.dlType, dlMac);
			Utility.LogD("downloading insert sql:%s", sql);
			db.executeNonQuery(sql);
			db.close();
		}
	}
	public static void deleteById(int id) {
		// The folder has to be resolved before the row is deleted, because the lookup reads the
		// row's Folder column. Once the row is gone it would fall back to the configured folder.
		// getM3u8Folder may first create the directory, which is then deleted.
		String folderPath = Downloading.getM3u8Folder(id);
		File file = new File(folderPath);
		Utility.deleteFile(file);
		String sql = String.format(Locale.US, "delete from Downloading where Id=%d", id);
		DBHelper db = DBHelper.getInstance("main.db");
		if(db != null) {
			db.executeNonQuery(sql);
			db.close();
		}
	}
	
	/**
	 * Only a FAILED status also increments FailedCount, which getNextDownloading compares with
	 * MAXTRYCOUNT. Other statuses leave the count as it is.
	 */
	public static void updateStatus(int id, DOWNLOADSTATUS status) {
		String sql = String.format(Locale.US, "update Downloading set Status=%d where Id=%d", status.ordinal(), id);
		if(status == DOWNLOADSTATUS.FAILED) {
			sql = String.format(Locale.US, "update Downloading set Status=%d ,FailedCount=FailedCount+1 where Id=%d", status.ordinal(), id);
		}
		DBHelper db = DBHelper.getInstance("main.db");
		if(db != null) {
			db.executeNonQuery(sql);
			db.close();
		}
	}
	
	public static void updatePriority(int id, int priority) {
		String sql = String.format(Locale.US, "update Downloading set Priority=%d where Id=%d", priority, id);
		DBHelper db = DBHelper.getInstance("main.db");
		if(db != null) {
			db.executeNonQuery(sql);
			db.close();
		}
	}
	
	public static void updateProgress(int id, int progress, long size, int duration) {
		String sql = String.format(Locale.US, "update Downloading set Progress=%d,Size=%d,Duration=%d where Id=%d", progress,size,duration,id);
		DBHelper db = DBHelper.getInstance("main.db");
		if(db != null) {
			db.executeNonQuery(sql);
			db.close();
		}
	}
	
	/**
	 * Writes the core playback and progress columns only. Folder, WebVideoId, SeasonId, Episode,
	 * Type and Mac are left as stored.
	 */
	public static void update(Downloading item) {
		String name = item.name;
		if(!Utility.stringIsEmpty(name))
			name = item.name.replace("'", "''");
		else name = "";
		String url = item.url;
		if(!Utility.stringIsEmpty(url))
			url = item.url.replace("'", "''");
		else url = "";
		String referrer = item.referrer;
		if(!Utility.stringIsEmpty(referrer))
			referrer = item.referrer.replace("'", "''");
		else referrer = "";
		String mediaInfo = item.mediaInfo;
		if(!Utility.stringIsEmpty(mediaInfo))
			mediaInfo = item.mediaInfo.replace("'", "''");
		else mediaInfo = "";
		String sql = String.format(Locale.US, "update Downloading set Name='%s',Url='%s',Referrer='%s',Progress=%d,Status=%d,Size=%d,Duration=%d,MediaInfo='%s',PlayPosition=%d,Priority=%d,PlayTime=%d where Id=%d",
				name,url,referrer,item.progress,item.status.ordinal(),
				item.size,item.duration,mediaInfo,
				item.playPosition,item.priority,item.playTime.getTime(),item.id);
		Utility.LogD("update downloading:%s", sql);
		DBHelper db = DBHelper.getInstance("main.db");
		if(db != null) {
			db.executeNonQuery(sql);
			db.close();
		}
	}
	/**
	 * Replaces the item's folder with the current configured folder, in encoded form, and writes
	 * it to the row. The item's folder field is changed too, so it keeps the {[']} encoding.
	 */
	public static void updateFolder(Downloading item) {
		item.folder = Setting.getDownloadingFolder();
		if(item.folder == null) item.folder = "";
		else if(item.folder.contains("'")) {
			item.folder = item.folder.replaceAll("'", "{[']}");
		}
		String sql = String.format(Locale.US, "update Downloading set Folder='%s' where Id=%d", item.folder, item.id);
		DBHelper db = DBHelper.getInstance("main.db");
		if(db != null) {
			db.executeNonQuery(sql);
			db.close();
		}
	}
	/**
	 * Type 0 clears play history but keeps rows and files, type 1 deletes downloaded rows, and
	 * type 2 deletes rows that are not downloaded. Only rows are deleted: the files on disk are
	 * not touched.
	 */
	public static void clearRecent(int type)
	{
		String sql = "";
		if(type == 0){
			sql = "update Downloading set PlayTime=0,PlayPosition=0";
		}else if(type == 1)
		{
			sql = String.format(Locale.US, "delete from Downloading where Status=%d", DOWNLOADSTATUS.DOWNLOADED.ordinal());
		}else if(type == 2){
			sql = String.format(Locale.US, "delete from Downloading where Status<>%d", DOWNLOADSTATUS.DOWNLOADED.ordinal());
		}
		DBHelper db = DBHelper.getInstance("main.db");
		if(db != null){
			db.executeNonQuery(sql);
			db.close();
		}
	}
	/**
	 * Moves every row that is not DOWNLOADED (STOPPED, DOWNLOADING and FAILED) back to PENDING.
	 * FailedCount is not reset.
	 */
	public static void startAll() {
		String sql = String.format(Locale.US, "update Downloading set Status=%d where Status!=%d and Status!=%d", 
				DOWNLOADSTATUS.PENDING.ordinal(),
				DOWNLOADSTATUS.DOWNLOADED.ordinal(),
				DOWNLOADSTATUS.PENDING.ordinal());
		DBHelper db = DBHelper.getInstance("main.db");
		if(db != null) {
			db.executeNonQuery(sql);
			db.close();
		}
	}
	
	/**
	 * Only PENDING and DOWNLOADING rows become STOPPED. DOWNLOADED and FAILED rows keep their
	 * status.
	 */
	public static void stopAll() {
		String sql = String.format(Locale.US, "update Downloading set Status=%d where Status=%d or Status=%d", 
				DOWNLOADSTATUS.STOPPED.ordinal(), 
				DOWNLOADSTATUS.PENDING.ordinal(), 
				DOWNLOADSTATUS.DOWNLOADING.ordinal());
		DBHelper db = DBHelper.getInstance("main.db");
		if(db != null) {
			db.executeNonQuery(sql);
			db.close();
		}
	}
	
	/**
	 * The trigger types match clearRecent: 0 counts played rows, 1 downloaded, 2 not downloaded,
	 * and 3 all rows. Any other value leaves sql empty, skips the query and returns 0.
	 */
	public static int getDownloadingCount(int triggerType)
	{
		int count = 0;
		String sql = "";
		if(triggerType == 0){
			sql = "select count(Id) as Count from Downloading where PlayTime>0";
		}
		else if(triggerType == 1){
			sql = String.format(Locale.US, "select count(Id) as Count from Downloading where Status=%d", DOWNLOADSTATUS.DOWNLOADED.ordinal());
		}else if(triggerType == 2)
		{
			sql = String.format(Locale.US, "select count(Id) as Count from Downloading where Status<>%d", DOWNLOADSTATUS.DOWNLOADED.ordinal());
		}else if(triggerType == 3)
		{
			sql = "select count(Id) as Count from Downloading";
		}
		DBHelper db = DBHelper.getInstance("main.db");
		if(db != null)
		{
			if(sql.length() > 0){
				ArrayList<HashMap<String, Object>> list = db.query(sql);
				if(list.size() > 0)
				{
					HashMap<String, Object> dic = list.get(0);
					String cntStr = "";
					if(dic != null){
						// The count comes back as a String in the row map, the same as the other
						// columns, so it is parsed rather than cast to a number.
						cntStr = (String)dic.get("Count");
					}
					if(cntStr.length() > 0){
						count = Integer.parseInt(cntStr);
					}
				}
			}
			db.close();
		}
		return count;
	}
	
	/**
	 * Returns null rather than an empty list when there are no rows.
	 */
	public static ArrayList<Downloading> getDownloading()
	{
		ArrayList<Downloading> list = null;
		// Returns every row regardless of status, in queue order.
		String sql = String.format("select Id,Name,Url,Referrer,Progress,Status,Size,Duration,MediaInfo,PlayPosition,Priority,PlayTime,Folder, WebVideoId, SeasonId, Episode,Type, Mac from Downloading order by Priority,Id");
		DBHelper db = DBHelper.getInstance("main.db");
		if(db != null) {
			ArrayList<HashMap<String, Object>> data = null;
			data = db.query(sql);
			db.close();
			if(data != null && data.size() != 0) {
				list = getDownloadingFromQueryResult(data);
			}
		}
		return list;
	}
	
	/**
	 * Only rows with a play time, newest first.
	 */
	public static ArrayList<Downloading> getRecent() {
		ArrayList<Downloading> list = null;
		String sql = String.format("select Id,Name,Url,Referrer,Progress,Status,Size,Duration,MediaInfo,PlayPosition,Priority,PlayTime,Folder, WebVideoId, SeasonId, Episode,Type,Mac from Downloading where PlayTime>0 order by PlayTime desc");
		DBHelper db = DBHelper.getInstance("main.db");
		if(db != null) {
			ArrayList<HashMap<String, Object>> data = null;
			data = db.query(sql);
			db.close();
			if(data != null && data.size() != 0) {
				list = getDownloadingFromQueryResult(data);
			}
		}
		return list;
	}
	
	public static ArrayList<Downloading> getDownloading(DOWNLOADSTATUS status) {
		ArrayList<Downloading> list = null;
		String sql = String.format(Locale.US, "select Id,Name,Url,Referrer,Progress,Status,Size,Duration,MediaInfo,PlayPosition,Priority,PlayTime,Folder, WebVideoId, SeasonId, Episode,Type,Mac from Downloading where Status=%d", status.ordinal());
		StringBuilder sb = new StringBuilder(sql);
		// Finished items are sorted by name with the LOCALIZED collation that Android's SQLite
		// provides. Other statuses keep queue order.
		if(status == DOWNLOADSTATUS.DOWNLOADED)
			sb.append(" order by Name COLLATE LOCALIZED");
		else sb.append(" order by Priority,Id");
		DBHelper db = DBHelper.getInstance("main.db");
		if(db != null) {
			ArrayList<HashMap<String, Object>> data = null;
			data = db.query(sb.toString());
			db.close();
			if(data != null && data.size() != 0) {
				list = getDownloadingFromQueryResult(data);
			}
		}
		return list;
	}
	
	/**
	 * Unlike the other list getters, this one returns an empty list rather than null when nothing
	 * matches.
	 */
	public static ArrayList<Downloading> getDownloadedWithoutMediainfo() {
		ArrayList<Downloading> allDowned = getDownloading(DOWNLOADSTATUS.DOWNLOADED);
		ArrayList<Downloading> list = new ArrayList<Downloading>();
		if(allDowned != null) {
			for(Downloading item : allDowned) {
				if(Utility.stringIsEmpty(item.mediaInfo)) {
					list.add(item);
				}
			}
		}
		return list;
	}
	
	
	public static Downloading getDownloadingById(int id) {
		Downloading result = null;
		String sql = String.format(Locale.US, "select Id,Name,Url,Referrer,Progress,Status,Size,Duration,MediaInfo,PlayPosition,Priority,PlayTime,Folder, WebVideoId, SeasonId, Episode,Type,Mac from Downloading where Id=%d", id);
		DBHelper db = DBHelper.getInstance("main.db");
		if(db != null) {
			ArrayList<HashMap<String, Object>> data = null;
			data = db.query(sql);
			db.close();
			if(data != null && data.size() != 0) {
				result = parseFromDatabase(data.get(0));
			}
		}
		return result;
	}
	
	/**
	 * Exact match on Url. If several rows share the url, only the first row returned is used.
	 * Returns null when there is no match or the database is unavailable.
	 */
	public static Downloading getDownloadingByUrl(String url)
	{
		Downloading result = null;
		if(!Utility.stringIsEmpty(url))
			url = url.replace("'", "''");
		else url = "";
		String sql = String.format("select Id,Name,Url,Referrer,Progress,Status,Size,Duration,MediaInfo,PlayPosition,Priority,PlayTime,Folder, WebVideoId, SeasonId, Episode,Type,Mac from Downloading where Url='%s'", url);
		DBHelper db = DBHelper.getInstance("main.db");
		if(db != null)
		{
			ArrayList<HashMap<String, Object>> data = null;
			data = db.query(sql);
			db.close();
			if(data != null && data.size() != 0)
			{
				result = parseFromDatabase(data.get(0));
			}
		}
		return result;
	}
	/**
	 * Same lookup as getDownloadingByUrl, but on the Referrer column.
	 */
	public static Downloading getDownloadingByReferrer(String referrer)
	{
		Downloading result = null;
		if(!Utility.stringIsEmpty(referrer))
			referrer = referrer.replace("'", "''");
		else referrer = "";
		String sql = String.format("select Id,Name,Url,Referrer,Progress,Status,Size,Duration,MediaInfo,PlayPosition,Priority,PlayTime,Folder, WebVideoId, SeasonId, Episode,Type,Mac from Downloading where Referrer='%s'", referrer);
		DBHelper db = DBHelper.getInstance("main.db");
		if(db != null)
		{
			ArrayList<HashMap<String, Object>> data = null;
			data = db.query(sql);
			db.close();
			if(data != null && data.size() != 0)
			{
				result = parseFromDatabase(data.get(0));
			}
		}
		return result;
	}

	public static ArrayList<Downloading> getDownloadingByWebVideoId(int webVideoId)
	{
		ArrayList<Downloading> list = null;
		String sql = String.format(Locale.US, "select Id,Name,Url,Referrer,Progress,Status,Size,Duration,MediaInfo,PlayPosition,Priority,PlayTime,Folder, WebVideoId, SeasonId, Episode,Type,Mac from Downloading where WebVideoId=%d",webVideoId);
		DBHelper db = DBHelper.getInstance("main.db");
		if(db != null) {
			ArrayList<HashMap<String, Object>> data = null;
			data = db.query(sql);
			db.close();
			if(data != null && data.size() != 0) {
				list = getDownloadingFromQueryResult(data);
			}	
		}
		return list;
	}
	
	/**
	 * siteId is not part of the SQL. Each matching row's site is resolved from its referrer or
	 * url, and the first one with this siteId (0 for an unknown site) is returned, or null.
	 */
	public static Downloading getDownloadingByWebVideoId(int webVideoId, int seasonId, int episode, int siteId)
	{
		Downloading result = null;
		// Sites are compared after the query, so all rows for this episode are loaded and then
		// filtered in the loop below.
		String sql = String.format(Locale.US, "select Id,Name,Url,Referrer,Progress,Status,Size,Duration,MediaInfo,PlayPosition,Priority,PlayTime,Folder, WebVideoId, SeasonId, Episode ,Type,Mac from Downloading where WebVideoId=%d and SeasonId=%d and Episode=%d",webVideoId, seasonId, episode);
		DBHelper db = DBHelper.getInstance("main.db");
		if(db == null) return null;
		
		ArrayList<HashMap<String, Object>> data = null;
		data = db.query(sql);
		db.close();
		if(data == null || data.size() == 0)
			return null;
		
		ArrayList<Downloading> list = getDownloadingFromQueryResult(data);
		for(Downloading downloading : list) {
			Site site = getDownloadSite(downloading);
			if((site == null ? 0 : site.siteId) == siteId) {
				return downloading;
			}
		}
		return result;
	}
	
	/**
	 * Episodes inside a year are encoded as year*10000 plus an offset. For year 2015 the range is
	 * Episode from 20150000 up to, but not including, 20160000, sorted by episode.
	 */
	public static ArrayList<Downloading> getDownloadingByWebVideoIdAndYear(int webVideoId, int year)
	{
		ArrayList<Downloading> list = null;
		String sql = String.format(Locale.US, "select Id,Name,Url,Referrer,Progress,Status,Size,Duration,MediaInfo,PlayPosition,Priority,PlayTime,Folder, WebVideoId, SeasonId, Episode,Type,Mac from Downloading where WebVideoId=%d and Episode>=%d and Episode<%d order by Episode",webVideoId, year*10000, (year+1)*10000);
		DBHelper db = DBHelper.getInstance("main.db");
		if(db != null) {
			ArrayList<HashMap<String, Object>> data = null;
			data = db.query(sql);
			db.close();
			if(data != null && data.size() != 0)
			{
				list = getDownloadingFromQueryResult(data);
			}	
		}
		return list;
	}
	
	public static ArrayList<Downloading> getDownloadingByWebVideoIdAndSeasonId(int webVideoId, int seasonId) {
		ArrayList<Downloading> list = null;
		String sql = String.format(Locale.US, "select Id,Name,Url,Referrer,Progress,Status,Size,Duration,MediaInfo,PlayPosition,Priority,PlayTime,Folder, WebVideoId, SeasonId, Episode,Type,Mac from Downloading where WebVideoId=%d and SeasonId=%d order by Episode",webVideoId, seasonId);
		DBHelper db = DBHelper.getInstance("main.db");
		if(db != null) {
			ArrayList<HashMap<String, Object>> data = null;
			data = db.query(sql);
			db.close();
			if(data != null && data.size() != 0)
			{
				list = getDownloadingFromQueryResult(data);
			}	
		}
		return list;
	}
	
	/**
	 * The referrer is preferred over the download url when both are set. If neither is set,
	 * getDownloadSiteByUrl receives null and returns null.
	 */
	public static Site getDownloadSite(Downloading  downloading) {
		if(downloading == null) return null;
		String streamUrl = null;
		if(!Utility.stringIsEmpty(downloading.referrer))		streamUrl = downloading.referrer;
		else if(!Utility.stringIsEmpty(downloading.url))		streamUrl = downloading.url;
		return getDownloadSiteByUrl(streamUrl);
	}
	
	public static Site getDownloadSiteByUrl(String streamUrl) {
		if(Utility.stringIsEmpty(streamUrl)) return null;
		URL url = null;
		String host = "";
		// A stream url with this custom scheme prefix is given a fixed host without parsing,
		// because java.net.URL throws MalformedURLException for a protocol it does not know.
		if(streamUrl.indexOf("sohuvideo:") >= 0) {
			host = "sohu.com";
		}
		else {
			try {
				url = new URL(streamUrl);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			// A malformed url is logged and yields no site.
			if(url == null) return null;
			host = url.getHost();
			// map mobile/alternate hosts to the site urls they belong to
			if(host.indexOf("letv.cn") >= 0) {
				host = "letv.com";
			}
			else if(host.indexOf("dp.sina.cn") >= 0) {
				host = "sina.com.cn";
			}
			else if(host.indexOf("yunpan.360.cn") >= 0) {
				host = "yunpan.cn";
			}
			else if(host.indexOf("www.baidu.com") >= 0) {
				host = "pan.baidu.com";
			}
			else if(host.indexOf("m.fun.tv") >= 0) {
				host = "funshion.com";
			}
		}
		ArrayList<Site> sites = Site.getSites();
		if(sites == null || sites.size() == 0) return null;
		// Sites are matched by substring: the first site in Site.getSites order whose url occurs
		// anywhere in the host wins. For example, a site url "example.com" matches the host
		// "m.example.com".
		for(Site site : sites) {
			if(host.indexOf(site.url) >= 0) {
				return site;
			}
		}
		return null;
	}
	
	/**
	 * Rows that are DOWNLOADING or STOPPED are never picked, and neither are failed rows with 10
	 * or more failures. Each query takes one row, ordered by priority and then Id. The queries run
	 * in turn until one returns a row, and all use the same open helper before close.
	 */
	public static Downloading getNextDownloading()
	{
		Downloading result = null;
		String sql = null;
		DBHelper db = DBHelper.getInstance("main.db");
		if(db == null) return result;
		ArrayList<HashMap<String, Object>> data = null;
		
		// failed items still under the retry limit first, then pending, then failed items with more retries
		if ((data == null || data.size() == 0)) {
			sql = String.format(Locale.US, "select Id,Name,Url,Referrer,Progress,Status,Size,Duration,MediaInfo,PlayPosition,Priority,PlayTime,Folder, WebVideoId, SeasonId, Episode,Type,Mac from Downloading where Status=%d and FailedCount<%d order by Priority,Id limit 1", DOWNLOADSTATUS.FAILED.ordinal(), MAXTRYCOUNT);
			data = db.query(sql);
		}
		
		if (data == null || data.size() == 0) {
			sql = String.format(Locale.US, "select Id,Name,Url,Referrer,Progress,Status,Size,Duration,MediaInfo,PlayPosition,Priority,PlayTime,Folder, WebVideoId, SeasonId, Episode , Type,Mac from Downloading where Status=%d order by Priority,Id limit 1", DOWNLOADSTATUS.PENDING.ordinal());
			data = db.query(sql);
		}
		
		if (data == null || data.size() == 0) {
			sql = String.format(Locale.US, "select Id,Name,Url,Referrer,Progress,Status,Size,Duration,MediaInfo,PlayPosition,Priority,PlayTime,Folder, WebVideoId, SeasonId, Episode,Type,Mac from Downloading where Status=%d and FailedCount>=%d and FailedCount<10 order by Priority,Id limit 1", DOWNLOADSTATUS.FAILED.ordinal(), MAXTRYCOUNT);
			data = db.query(sql);
		}
					
		db.close();
		if(data == null || data.size() == 0) return result;
		// Returns null when no query found a row.
		result = parseFromDatabase(data.get(0));
		return result;
	}
	
	/**
	 * The term is matched as a substring of Name. The %% sequences become literal % in
	 * String.format, so "ab" gives Name like '%ab%'. Only downloaded rows are searched, sorted by
	 * name and capped at 20. A null term matches every downloaded name.
	 */
	public static ArrayList<Downloading> search(String q)
	{
		if(q == null) q = "";
		else {
			q = q.replace("'", "''");
		}
		String sql = String.format(Locale.US, "select * from Downloading where Name like '%%%s%%' and Status=%d order by Name limit(20)", q, DOWNLOADSTATUS.DOWNLOADED.ordinal());
		DBHelper db = DBHelper.getInstance("main.db");
		ArrayList<Downloading> list = null;
		if(db != null) {
			ArrayList<HashMap<String, Object>> data = null;
			data = db.query(sql);
			db.close();
			if(data != null && data.size() != 0) {
				list = getDownloadingFromQueryResult(data);
			}	
		}
		return list;
	}
	
	/**
	 * Returns null for null or empty input, otherwise one object per row in the same order.
	 */
	public static ArrayList<Downloading> getDownloadingFromQueryResult(ArrayList<HashMap<String, Object>> data)
	{
		ArrayList<Downloading> result = null;
		if(data != null && data.size() > 0) {
			result = new ArrayList<Downloading>();
			for(int i = 0; i < data.size(); i++) {
				HashMap<String, Object> dataItem = data.get(i);
				Downloading item = parseFromDatabase(dataItem);
				if (item != null) {
					result.add(item);
				}
			}
		}
		return result;
	}
	
	/**
	 * Every value in the row map is read as a String or parsed from one. An unrecognised status
	 * number falls back to DOWNLOADED. Size is parsed with Long.parseLong directly, so the column
	 * has to hold a numeric string.
	 */
	public static Downloading parseFromDatabase(HashMap<String, Object> dataItem)
	{
		Downloading item = new Downloading();
		item.id = Utility.parseInt(dataItem.get("Id"));
		item.name = (String)dataItem.get("Name");
		item.url = (String)dataItem.get("Url");
		item.referrer = (String)dataItem.get("Referrer");
		item.progress = Utility.parseInt(dataItem.get("Progress"));
		int status = Utility.parseInt(dataItem.get("Status"));
		DOWNLOADSTATUS dlStatus = DOWNLOADSTATUS.DOWNLOADED;
		if(status == 0)
			dlStatus = DOWNLOADSTATUS.PENDING;
		else if(status == 1)
			dlStatus = DOWNLOADSTATUS.DOWNLOADING;
		else if(status == 2)
			dlStatus = DOWNLOADSTATUS.STOPPED;
		else if(status == 3)
			dlStatus =  DOWNLOADSTATUS.DOWNLOADED;
		else if(status == 4)
			dlStatus =  DOWNLOADSTATUS.FAILED;
		item.status = dlStatus;
		String sizeStr = (String)dataItem.get("Size");
					
		long size = Long.parseLong(sizeStr);
		item.size = size;
		item.duration = Utility.parseInt(dataItem.get("Duration"));
		item.mediaInfo = (String)dataItem.get("MediaInfo");
		item.playPosition = Utility.parseInt(dataItem.get("PlayPosition"));
		item.priority = Utility.parseInt(dataItem.get("Priority"));
		// A stored 0 becomes Date(0), the epoch, so playTime is never null after parsing.
		item.playTime = new Date(Utility.parseLong(dataItem.get("PlayTime")));
		item.folder = (String)dataItem.get("Folder");
		item.webVideoId = Utility.parseInt(dataItem.get("WebVideoId"));
		item.seasonId = Utility.parseInt(dataItem.get("SeasonId"));
		item.episode = Utility.parseInt(dataItem.get("Episode"));
		item.dlType = Utility.parseInt(dataItem.get("Type"));
		item.dlMac = (String)dataItem.get("Mac");
		return item;
	}
	
	/**
	 * Builds one summary map per WebVideoId, with the keys Id, Name, TotalCount and
	 * DownloadedCount, all as strings from the query. Downloads whose web video no longer exists
	 * are folded into the -999 web-page group, both in the result and in the table.
	 */
	public static ArrayList<HashMap<String, Object>> getAggregateList() {
		ArrayList<HashMap<String, Object>> result = null;
		DBHelper db = DBHelper.getInstance("main.db");
		if(db == null) return result;
		String sql = "";
		// WebVideoId -999 groups downloads that come from plain web pages
		sql = String.format(Locale.US, "update Downloading set WebVideoId=%d where WebVideoId is null", -999);
		db.executeNonQuery(sql);
		// The correlated subquery counts the DOWNLOADED rows for each group. The null branch
		// matters only for rows the update above did not change.
		sql = String.format(Locale.US, "select ifnull(WebVideoId, %d) Id,'' Name, count(*) TotalCount, (select count(*) from Downloading where ((WebVideoId is null and a.WebVideoId is null) or WebVideoId=a.[WebVideoId]) and Status=%d) DownloadedCount from Downloading a group by WebVideoId order by WebVideoId", -999, DOWNLOADSTATUS.DOWNLOADED.ordinal());
		result = db.query(sql);
		db.close();
		
		HashMap<String, Object> webPageDlgHash = null;
		if(Utility.getContext() != null) {
			if(result != null && result.size() > 0) {
				HashMap<String, Object> dlgHash = result.get(0);
				int id = Utility.parseInt(dlgHash.get("Id"));
				// Because the groups are ordered by WebVideoId, the -999 web-page group is
				// expected to be the first row when it exists. If it is not, a zero-count group is
				// appended.
				if(id == -999) {
					dlgHash.put("Name",  Utility.getContext().getString(R.string.downloadlist_web_title));
					webPageDlgHash = dlgHash;
				}
			}
			if(webPageDlgHash == null) {
				webPageDlgHash = new HashMap<String, Object>();
				webPageDlgHash.put("Id", -999);
				webPageDlgHash.put("Name", Utility.getContext().getString(R.string.downloadlist_web_title));
				webPageDlgHash.put("TotalCount", "0");
				webPageDlgHash.put("DownloadedCount", "0");
				result.add(webPageDlgHash);
			}
		}
		
		if(result != null && result.size() > 0) {
			List<HashMap<String, Object>> deletes = new ArrayList<HashMap<String, Object>>();
			for(HashMap<String, Object> dlgHash : result) {
				int webVideoId = Utility.parseInt(dlgHash.get("Id"));
				// A group whose WebVideo record is gone is merged into the web-page group. For
				// example, group 42 with 3 total and 1 downloaded, added to a web group of 2 and
				// 2, gives 5 and 3. Its rows are reassigned to -999 in the table as well.
				if(webVideoId != -999) {
					WebVideo webVideo = WebVideo.getWebVideoById(webVideoId);
					if(webVideo == null) {
						int totalCount = Utility.parseInt(dlgHash.get("TotalCount"));
						int downloadedCount = Utility.parseInt(dlgHash.get("DownloadedCount"));
						webPageDlgHash.put("TotalCount", String.valueOf(Utility.parseInt(webPageDlgHash.get("TotalCount")) + totalCount));
						webPageDlgHash.put("DownloadedCount", String.valueOf(Utility.parseInt(webPageDlgHash.get("DownloadedCount")) + downloadedCount));
						deletes.add(dlgHash);
						db = DBHelper.getInstance("main.db");
						if(db != null) {
							sql = String.format(Locale.US, "update Downloading set WebVideoId=%d where WebVideoId=%d", -999, webVideoId);
							db.executeNonQuery(sql);
							db.close();
						}
					}
					else {
						dlgHash.put("Name", webVideo.name);
					}
				}
			}
			// Merged groups are removed after the loop, because removing them while iterating
			// would throw ConcurrentModificationException.
			result.removeAll(deletes);
		}
		return result;
	}
	
	/**
	 * A partially downloaded item (progress of 1 or more) counts as playable, not only a finished
	 * one.
	 */
	public boolean canPlay() {
		return this.progress >= 1 || this.status == DOWNLOADSTATUS.DOWNLOADED;
	}
	
	/**
	 * Sets WebVideoId to -999 on every row, so getAggregateList then reports all downloads under
	 * the single web-page group.
	 */
	public static void handleWebVideoDownloadingToWebPageDownloading() {
		String sql = String.format(Locale.US, "update Downloading set WebVideoId=%d", -999);
		DBHelper db = DBHelper.getInstance("main.db");
		if(db != null) {
			db.executeNonQuery(sql);
			db.close();
		}
	}
}
