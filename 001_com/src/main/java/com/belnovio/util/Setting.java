/*
 * Static accessors over the key/value store inherited from BaseSetting, which read and write it
 * through the getConfig/setConfig family. Most getters pass a fallback for unset keys, and a few
 * setters also start or stop sharing on the player activity or notify ObserverManager listeners.
 * Server URLs are built from getServerDomain plus the device UUID, app version name and the
 * "android" client tag. Working folders sit under the fixed path from getLocalFolder and are
 * created when first asked for. process stores settings JSON from the server, sync decides when to
 * request it, and a small URL-keyed file cache lives under the Cache folder.
 */
package com.belnovio.util;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.belnovio.android.activity.MReliPlayerActivity;
import com.belnovio.android.common.BaseSetting;
import com.belnovio.android.model.VideoDefinition;
import com.belnovio.android.net.util.JsonParser;
import com.belnovio.android.util.MD5Util;
import com.belnovio.android.util.ObserverManager;
import com.belnovio.android.util.Utility;
import com.belnovio.android.widget.MyDialog;
import com.belnovio.model.Downloading;
import com.belnovio.model.PlayList;
import com.belnovio.model.SortType;
import com.belnovio.model.WebVideoCategory;
import com.belnovio.model.WebVideoCondition;
import com.molivideo.android.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static, and the only state held here is the lazily filled _myResources and
 * _argument; all other state lives in the inherited config store.
 */
public class Setting extends BaseSetting {

	/**
	 * Store keys: a value saved under one of these names can only be read back through the same
	 * string, so renaming a constant orphans every value already stored under the old name.
	 */
	public static final String CONFIG_ISOPENSHARE = "config_isopenshare";
	public static final String CONFIG_MYFAVORITE_UPDATED = "MyFavoriteUpdated";
	public static final String CONFIG_SETTINGCATEGORY = "config_settingcategory";
	public static final String CONFIG_SETTINGSORT = "config_settingsort";
	public static final String CONFIG_SETTINGFILTER = "config_settingfilter";
	public static final String CONFIG_SETTINGSITE = "config_settingsite";
	public static final String CONFIG_MEDIAINFO_STARTID = "config_mediainfo_startid";
	public static final String CONFIG_BRIGHTNESS = "config_brightness";
	public static final String CONFIG_TAB_FILTER = "config_tab_filter";
	public static final String CONFIG_TAB_SORT = "config_tab_sort";
	public static final String CONFIG_EXITCLEARRECENT = "ExitClearRecent";
	public static final String CONFIG_AUTOPLAYNEXT = "AutoPlayNext";
	public static final String CONFIG_FASTBYCHOICE = "FastByChoice";
	public static final String CONFIG_FRISTTIMEUSE = "config_fristTimeUse";
	public static final String CONFIG_PLAYSTYLE = "PlayerStyle";
	public static final String CONFIG_PLAYFONTSIZE = "PlayerFontSize";
	public static final String CONFIG_PLAYFONTCOLOR = "PlayerFontColor";
	public static final String CONFIG_LOWERIMAGE = "LowerImage";
	public static final String CONFIG_MUTEAUDIO = "MuteAudio";
	public static final String CONFIG_ISHASEXCEPTION = "IsHasException";
	public static final String CONFIG_EXCEPTIONSTRING = "config_exception_string";
	public static final String CONFIG_SHARENAME = "config_sharename";
	public final static String CONFIG_VIDEOFOLDER = "VideoFolder";
	/**
	 * Holds the web cache lifetime in seconds; getCacheDataForUrl reads it with a fallback of 900.
	 */
	public final static String CONFIG_WEBVIDEOCACHE = "WebVideoCache";
	public final static String CONFIG_SCRIPTRERADY = "ScriptReady";
	public final static String CONFIG_APPVERSION = "config_appversion";
	public final static String CONFIG_VIEDOCAPTUERPATH = "config_videocapture_path";
	public final static String CONFIG_INCOMINGFOLDER = "config_incomingfolder";
	public final static String CONFIG_UPGRADE_INTERVAL = "config_upgrade_interval";
	/**
	 * Stored as the text of a long and read back through Utility.parseLong.
	 */
	public final static String CONFIG_UPGRADE_LASTTIME = "config_upgrade_lasttime";
	/**
	 * Besides setServerDomain-style writes, the "setting" array handled by process can overwrite
	 * this key, because it stores any key the server sends.
	 */
	public final static String CONFIG_SERVERDOMAIN = "ServerDomain";
	public final static String CONFIG_SEARCHENGINE_DEFAULT = "DefaultSearchEngine";
	public final static String CONFIG_SETTINGTOTALVIDEO = "config_settingtotalvideo";
	public final static String CONFIG_PLAY_RECENTCOUNT = "config_play_recentcount";
	public final static String CONFIG_PLAY_INTERVAL = "config_play_interval";
	public final static String CONFIG_UUID = "config_uuid";
	/**
	 * Private: it is reached only through getDownloadingFolder and setDownloadingFolder, which
	 * check the folder before it is stored.
	 */
	private final static String CONFIG_DOWNLOADFOLDER = "download_folder";
	public final static String CONFIG_DOWNLOAD = "config_download";
	public final static String CONFIG_PLAY_DECODE = "config_play_decode";
	public final static String CONFIG_PLAY_DEFINITION = "config_play_definition";
	public final static String CONFIG_LOCKED = "config_controlpanel_locked";
	/**
	 * Used directly by getWebVideoIconUrl, so unlike the server domain it cannot be changed
	 * through the config store.
	 */
	public final static String DOMAIN_IMAGES = "img.videoapp.example";
	private final static String CONFIG_PRIVACY = "Privacy";

	/**
	 * Values stored under the "LimitSpace" key and also used as indexes into
	 * R.array.download_space_count by checkFreeSpace; the thresholds they select are 2048, 1024,
	 * 500 and 200 MB in that order.
	 */
	public static final int LIMITSPACETYPE2G = 0;
	public static final int LIMITSPACETYPE1G = 1;
	public static final int LIMITSPACETYPE500MB = 2;
	public static final int LIMITSPACETYPE200MB = 3;
	public static final int PARSERVERSION_SETTING = 0;
	/**
	 * Fixed base returned by getLocalFolder; the Lua, Download, SearchEngineIcon, VideoIcon,
	 * LiveIcon, Apk and Cache folders are all created under it.
	 */
	private static final String _moliFolder = "/mnt/sdcard/MoliVideo/";
	private static Resources _myResources = null;

	/**
	 * Query string built by the first getArguments call and reused for the life of the process.
	 */
	private static String _argument = null;

	/**
	 * Stays null until Utility.getContext returns a context, so callers such as getPlayStyle check
	 * for null before using the result.
	 */
	public static Resources getResources() {
		if (_myResources == null && Utility.getContext() != null)
			_myResources = Utility.getContext().getResources();
		return _myResources;
	}

	/**
	 * The path comes from File.getAbsolutePath, so it carries no trailing slash unless the
	 * platform adds one.
	 */
	public static String getDefaultFolder() {
		File root = Environment.getExternalStorageDirectory();
		String rootPath = root.getAbsolutePath();
		return rootPath;
	}

	public static boolean isSDCardOK() {
		File file = Environment.getExternalStorageDirectory();
		return file.exists() && file.canRead();
	}
	
	public static boolean isSDCardCanWrite(){
		File file =Environment.getExternalStorageDirectory();
		return file.exists()&& file.canWrite();
	}

	/**
	 * Scripts and icons share the app file path from BaseSetting with no subfolder of their own.
	 */
	public static String getScriptFolder() {
		return getAppFilePath();
	}

	public static String getIconFolder() {
		return getAppFilePath();
	}
	
	
	public static int getMediaInfoStartId() {
		return getConfigInt(CONFIG_MEDIAINFO_STARTID);
	}

	public static void setMediaInfoStartId(int mediaInfoStartId) {
		setConfig(CONFIG_MEDIAINFO_STARTID, String.valueOf(mediaInfoStartId));
	}

	public static int getBrightness() {
		// 6 is the fallback passed for an unset brightness.
		return getConfigInt(CONFIG_BRIGHTNESS, 6);
	}

	public static void setBrightness(int brightness) {
		setConfig(CONFIG_BRIGHTNESS, String.valueOf(brightness));
	}

	/**
	 * One key per tab index, formed by appending the number, e.g. index 3 reads
	 * "config_tab_filter3".
	 */
	public static boolean getFilterSelected(int filterIndex) {
		return getConfigBoolean(CONFIG_TAB_FILTER + filterIndex);
	}

	/**
	 * Returns a two-element array holding a SortType and a Boolean ascending flag, so callers must
	 * cast both. An unset or empty key gives (None, true), a stored "X" gives (X, true) and a
	 * stored "-X" gives (X, false). SortType.valueOf throws IllegalArgumentException if the stored
	 * text is not a constant name.
	 */
	public static Object[] getSortSelected(int sortIndex) {
		
		String config = getConfig(CONFIG_TAB_SORT + sortIndex);
		SortType sortType = SortType.None;
		Boolean aesc = true;
		if (config != null && config.length() > 0) {
			// a leading "-" marks descending order
			if (config.startsWith("-")) {
				sortType = SortType.valueOf(config.substring(1));
				aesc = false;
			} else
				sortType = SortType.valueOf(config);
		}
		return new Object[] { sortType, aesc };
	}

	public static void setFilterSelected(int filterIndex, boolean value) {
		setConfig(CONFIG_TAB_FILTER + filterIndex, String.valueOf(value));
	}

	/**
	 * Inverse of getSortSelected: the stored text is the enum's string form, with "-" in front for
	 * a descending order.
	 */
	public static void setSortSelected(int sortIndex, SortType sortType, boolean ascSort) {
		if (ascSort)
			setConfig(CONFIG_TAB_SORT + sortIndex, String.valueOf(sortType));
		else
			setConfig(CONFIG_TAB_SORT + sortIndex, "-" + sortType);
	}

	/**
	 * The Boolean setters here call value.toString(), so a null argument throws
	 * NullPointerException before anything is stored.
	 */
	public static void setExitClearRecent(Boolean value) {
		setConfig(CONFIG_EXITCLEARRECENT, value.toString());
	}

	public static Boolean getExitClearRecent() {
		return getConfigBoolean(CONFIG_EXITCLEARRECENT);
	}

	public static void setAutoPlayNext(Boolean value) {
		setConfig(CONFIG_AUTOPLAYNEXT, value.toString());
	}

	public static Boolean getAutoPlayNext() {
		return getConfigBoolean(CONFIG_AUTOPLAYNEXT);
	}

	/**
	 * Starts or stops sharing on the player activity before the choice is persisted, so the side
	 * effect happens even though the value is written afterwards.
	 */
	public static void setIsOpenShare(Boolean value) {
		if (value)
			MReliPlayerActivity.startShare();
		else
			MReliPlayerActivity.stopShare();
		setConfig(CONFIG_ISOPENSHARE, value.toString());
	}

	/**
	 * Reports false whenever MRUtility.checkWifiwork() fails, whatever is stored; otherwise it
	 * reads the stored flag with true as the fallback.
	 */
	public static boolean getIsOpenShare() {
		if (!MRUtility.checkWifiwork())
			return false;
		else
			return getConfigBoolean(CONFIG_ISOPENSHARE, true);
	}

	public static void setShareName(String name) {
		setConfig(CONFIG_SHARENAME, name);
	}

	public static String getShareName() {
		// Falls back to the device model name when no share name has been saved.
		return getConfig(CONFIG_SHARENAME, Build.MODEL);
	}

	public static void setFastByChoice(Boolean value) {
		setConfig(CONFIG_FASTBYCHOICE, value.toString());
	}

	public static Boolean getFastByChoice() {
		return getConfigBoolean(CONFIG_FASTBYCHOICE, true);
	}

	public static void setFristTimeUse(Boolean value) {
		setConfig(CONFIG_FRISTTIMEUSE, value.toString());
	}

	public static Boolean getFristTimeUse() {
		return getConfigBoolean(CONFIG_FRISTTIMEUSE, true);
	}

	public static void setRecentCount(int value) {
		setConfig(CONFIG_PLAY_RECENTCOUNT, String.valueOf(value));
	}

	public static int getRecentCount() {
		// Fallback of 10 when unset.
		return getConfigInt(CONFIG_PLAY_RECENTCOUNT, 10);
	}

	public static void setPlayInterval(int value) {
		setConfig(CONFIG_PLAY_INTERVAL, String.valueOf(value));
	}

	public static int getPlayInterval() {
		// Fallback of 2 when unset.
		return getConfigInt(CONFIG_PLAY_INTERVAL, 2);
	}

	public static void setPlayStyle(String name) {
		setConfig(CONFIG_PLAYSTYLE, name);
	}

	public static String getPlayStyle() {
		// The fallback is the first entry of setting_playstyle_items, or "black" when resources
		// are not yet available.
		return getConfig(CONFIG_PLAYSTYLE,getResources()!=null ? getResources().getStringArray(R.array.setting_playstyle_items)[0] : "black");
	}

	public static void setPlayFontSize(int value) {
		setConfig(CONFIG_PLAYFONTSIZE, String.valueOf(value));
	}

	public static int getPlayFontSize() {
		// Zero and negative values are treated as unset and replaced by the default size, which is
		// getFontSizeByIndex(2) = 27 - 2*3 = 21.
		int size = getConfigInt(CONFIG_PLAYFONTSIZE);
		if (size <= 0)
			size = getDefaultFontSize();
		return size;
	}

	public static void setPlayFontColor(String name) {
		setConfig(CONFIG_PLAYFONTCOLOR, name);
	}

	public static String getPlayFontColor() {
		// The fallback is the first colour in setting_playfontcolor_items, or an empty string when
		// resources are unavailable.
		return getConfig(CONFIG_PLAYFONTCOLOR,getResources()!=null ? getResources().getStringArray(R.array.setting_playfontcolor_items)[0] : "");
	}

	public static void setLowerImage(Boolean value) {
		setConfig(CONFIG_LOWERIMAGE, value.toString());
	}

	public static Boolean getLowerImage() {
		return getConfigBoolean(CONFIG_LOWERIMAGE);
	}
	
	public static void setMuteAudio(Boolean value) {
		setConfig(CONFIG_MUTEAUDIO, value.toString());
	}

	public static Boolean getMuteAudio() {
		return getConfigBoolean(CONFIG_MUTEAUDIO);
	}

	/**
	 * Gives 0 when there is no current player activity or when the package lookup throws
	 * NameNotFoundException.
	 */
	public static int getVersionCode() {
		int versionCode = 0;
		MReliPlayerActivity currentActivity = MReliPlayerActivity
				.getCurrentInstance();
		if (currentActivity != null) {
			String pkName = currentActivity.getPackageName();
			try {
				versionCode = currentActivity.getPackageManager()
						.getPackageInfo(pkName, 0).versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return versionCode;
	}

	public static void setIsHasException(Boolean value) {
		setConfig(CONFIG_ISHASEXCEPTION, value.toString());
	}

	public static Boolean getIsHasException() {
		return getConfigBoolean(CONFIG_ISHASEXCEPTION);
	}

	public static void setExceptionString(String value) {
		setConfig(CONFIG_EXCEPTIONSTRING, value);
	}

	public static String getExceptionString() {
		return getConfig(CONFIG_EXCEPTIONSTRING);
	}

	public static void setVideoCapturePath(String folder) {
		setConfig(CONFIG_VIEDOCAPTUERPATH, folder);
	}

	public static String getVideoCapturePath() {
		String path = getConfig(CONFIG_VIEDOCAPTUERPATH, "");
		return path;
	}

	/**
	 * Picks a folder called "incoming" at the storage root, or "incoming0", "incoming1" and so on
	 * when a plain file already takes a name. Because n is post-incremented, the first alternative
	 * tried is "incoming0". The chosen folder is added to VideoData's folder list if it is not
	 * there yet.
	 */
	public static String getIncomingFolder() {
		String incomingfolder = null;
		String rootpath = Environment.getExternalStorageDirectory().getAbsolutePath();
		if (!rootpath.endsWith("/"))
			rootpath += "/";
		String path = rootpath + "incoming";
		int n = 0;
		// pick the first "incoming[n]" name that is a directory or can be created
		while (incomingfolder == null) {
			File folder = new File(path);
			if (folder.exists()) {
				if (folder.isDirectory())
					incomingfolder = path;
				else
					path = rootpath + "incoming" + String.valueOf(n++);
			} else {
				// The result of mkdirs is not checked, so the path is returned even if creation
				// failed.
				folder.mkdirs();
				incomingfolder = path;
			}
		}
		
		if(!VideoData.isContainsFolder(incomingfolder)){
			VideoData.addVideoFolder(incomingfolder);
		}
		return incomingfolder;
	}

	public static Boolean getScriptState() {
		return getConfigBoolean(CONFIG_SCRIPTRERADY);
	}

	public static void setScriptState(Boolean value) {
		setConfig(CONFIG_SCRIPTRERADY, value.toString());
	}

	public static int getUpgradeIntervalIndex() {
		return getConfigInt(CONFIG_UPGRADE_INTERVAL);
	}

	/**
	 * Maps the stored index to a value: 1 gives 12*60 = 720, 2 gives -1, and every other index,
	 * including 0, gives 0.
	 */
	public static int getUpgradeInterval(int upgradeIndex) {
		int interval = 0;
		switch (upgradeIndex) {
		case 1:
			interval = 12 * 60;
			break;
		case 2:
			interval = -1;
			break;
		}
		return interval;
	}

	public static void setUpgradeIntervalIndex(int value) {
		setConfig(CONFIG_UPGRADE_INTERVAL, String.valueOf(value));
	}

	
	public static void setPlayDecodeIndex(int decodeIndex) {
		setConfig(CONFIG_PLAY_DECODE, String.valueOf(decodeIndex));
	}

	public static int getPlayDecodeIndex() {
		return getConfigInt(CONFIG_PLAY_DECODE);
	}

	public static void setPlayDefinition(int definition) {
		setConfig(CONFIG_PLAY_DEFINITION, String.valueOf(definition));
	}

	public static int getPlayDefinition() {
		// Falls back to the ordinal of VideoDefinition_HD.
		return getConfigInt(CONFIG_PLAY_DEFINITION, VideoDefinition.VideoDefinition_HD.ordinal());
	}
	
	public static void setLockedState(int state) {
		setConfig(CONFIG_LOCKED, String.valueOf(state));
	}

	public static int getLockedState() {
		return getConfigInt(CONFIG_LOCKED);
	}

	public static long getLastUpgradeTime() {
		return Utility.parseLong(getConfig(CONFIG_UPGRADE_LASTTIME));
	}

	public static void setLastUpgradeTime(long value) {
		setConfig(CONFIG_UPGRADE_LASTTIME, String.valueOf(value));
	}

	/**
	 * The font scale runs down from 27 in steps of 3.
	 */
	public static int getMaxFontSize() {
		return 27;
	}

	public static int getDefaultFontSize() {
		return getFontSizeByIndex(2);
	}

	/**
	 * Indexes 0 to 4 give 27, 24, 21, 18 and 15.
	 */
	public static int getFontSizeByIndex(int index) {
		int max = getMaxFontSize();
		return max - (index * 3);
	}

	/**
	 * Inverse of getFontSizeByIndex using integer division, clamped to 0..4. For example, 20 gives
	 * (27-20)/3 = 2, which maps back to 21; 30 gives -1, clamped to 0; 10 gives 5, clamped to 4.
	 */
	public static int getFontSizeIndex(int fontsize) {
		int index = 0;
		int max = getMaxFontSize();
		index = (max - fontsize) / 3;
		if (index < 0)
			index = 0;
		if (index > 4)
			index = 4;
		return index;
	}

	/**
	 * Like the other builders, this inserts the UUID and version name as they are, with no URL
	 * encoding.
	 */
	public static String getKeywordUrl(int version) {
		String url = String.format(
				"http://%s/getkeywords?version=%d&u=%s&_v=%s&c=%s",
				getServerDomain(), version, getMyUUID(),Utility.getVersionName(),"android");
		return url;
	}

	public static String getServerDomain() {
		// The stored ServerDomain value overrides this fallback host for every URL built from
		// getServerDomain.
		return getConfig(CONFIG_SERVERDOMAIN, "v2.videoapp.example");

	}

	public static String getSettingJsonUrl(int version) {
		String url = String.format(
				"http://%s/moli20/setting-iphone?u=%s&_v=%s&v=%d&c=%s",
				getServerDomain(), getMyUUID(),Utility.getVersionName(),version,"android");
		return url;
	}

	public static String getLuaJsonUrl(int version) {
		String url = String.format(
				"http://%s/getrules?version=%d&u=%s&_v=%s&c=%s",
				getServerDomain(), version, getMyUUID(),Utility.getVersionName(),"android");
		return url;
	}
	
	public static String getLuaRulePath(){
		// Created under the local folder when missing; the path is returned either way.
		String path = Utility.combinePath(getLocalFolder(), "Lua");
		File file = new File(path);
		if(!file.exists()){
			file.mkdirs();
		}
		return path;
	}

	public static String getLuaRuleUrl(int id, int luaversion) {
		String url = String.format(
				"http://%s/getrule?id=%d&v=%d&u=%s&_v=%s&c=%s",
				getServerDomain(), id, luaversion, getMyUUID(),Utility.getVersionName(),"android");
		return url;
	}
	/**
	 * Uses the configured folder if it exists or mkdirs creates it, otherwise "<local>/Download",
	 * creating that too. Only existence is checked here; checkFreeSpace later returns false when
	 * the path is not a directory.
	 */
	public static String getDownloadingFolder(){		
	    String folder =null;
		String config = getConfig(CONFIG_DOWNLOADFOLDER);
		if(config !=null && config.length()>0){
			File fileTmp = new File(config);
			if(!fileTmp.exists()){
				try{
					boolean ret = fileTmp.mkdirs();
					if(ret)
						folder = config;
				}catch(SecurityException ex){
					ex.printStackTrace();
				}
		
			}else{
				folder = config;
			}
		
		}
		if(folder ==null){
			folder = Utility.combinePath(Setting.getLocalFolder(), "Download");
			File fileTmp = new File(folder);
			if (!fileTmp.exists())
				fileTmp.mkdirs();
		}
		return folder;
		
	}
	
	/**
	 * A null or empty path is ignored, and a path is saved only when it already exists or mkdirs
	 * succeeds, so a failed creation leaves the previous setting in place.
	 */
	public static void setDownloadingFolder(String folderPath){
		if(folderPath !=null && folderPath.length()>0){
			File fileTmp = new File(folderPath);
			if(!fileTmp.exists()){
				try{
					boolean ret = fileTmp.mkdirs();
					if(ret)
						setConfig(CONFIG_DOWNLOADFOLDER, folderPath);
				}catch(SecurityException ex){
					ex.printStackTrace();
				}
		
			}else{
				setConfig(CONFIG_DOWNLOADFOLDER, folderPath);
			}
		
		}
	}
	
	public static int getDownloadCount(){
		// Stored as text and parsed on each call, with "2" as the fallback.
		String config = getConfig(CONFIG_DOWNLOAD,"2");
		return Utility.parseInt(config);
	}
	
	public static void setDownloadCount(int value){
		setConfig(CONFIG_DOWNLOAD, String.valueOf(value));
	}

	public static String getSearchEngineJsonUrl(int searchengineversion) {
		String url = String
				.format("http://%s/getsearchengine?version=%d&u=%s&_v=%s&c=%s",
						getServerDomain(), searchengineversion, getMyUUID(), Utility.getVersionName(),"android");
		return url;
	}

	public static String getSearchEngineUrl(int searchEngineId) {
		String url = String.format(
				"http://%s/getsearchengineicon?id=%d&u=%s&_v=%s&c=%s",
				getServerDomain(), searchEngineId, getMyUUID(), Utility.getVersionName(),"android");
		return url;
	}

	/**
	 * Gives "<local>/SearchEngineIcon/<id>.png", e.g. id 7 ends in "7.png", and creates the folder
	 * if needed.
	 */
	public static String getSearchEngineIconPath(int searchEngineId) {
		String path = Utility.combinePath(getLocalFolder(), "SearchEngineIcon");
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}
		String fileName = String.format("%d.png", searchEngineId);
		return Utility.combinePath(path, fileName);
	}

	public static String getMoliVideoWebJS() {
		// The r parameter is the current time in milliseconds, so each call yields a different
		// URL.
		String url = String.format("http://%s/js/mv_web_android.js?r=%d",
				getServerDomain(), System.currentTimeMillis());
		return url;
	}

	/**
	 * The doubled %%d turns into literal %d markers, so the result is itself a format string whose
	 * first %d takes the parent and the second the version, e.g. String.format(getWebVideoUrl(),
	 * parent, version).
	 */
	public static String getWebVideoUrl() {
		String url = String.format(
				"http://%s/getvideo?parent=%%d&v=%%d&u=%s&_v=%s&c=%s",
				getServerDomain(), getMyUUID(), Utility.getVersionName(),"android");
		return url;
	}

	public static String getWebVideoDBUrl(int localVersion, int serverVersion) {
		String url = String.format(
				"http://%s/getvideodb?id=%d&v=%d&u=%s&_v=%s&c=%s",
				getServerDomain(), localVersion, serverVersion,getMyUUID(), Utility.getVersionName(),"android");
		return url;
	}
	public static int getPageSize(){
		return 18;
	}
	
	/**
	 * The condition query string is appended straight after the source number with no separator,
	 * and Utility.appendUrlVerifyCode then adds to the finished URL.
	 */
	public static String getWebVideoUrl(int pageIndex, List<WebVideoCondition> conditionList, int channel) {
		String url = String.format("http://%s/moli20/videolist?page=%d&size=%d&source=%d%s",
				getServerDomain(),
				pageIndex,
				getPageSize(),
				channel,
				WebVideoCondition.getQueryString(conditionList)
				);
		
		return Utility.appendUrlVerifyCode(url);
	}
	
	/**
	 * Images are grouped by id/1000, so id 123456 maps to images/123/123456.jpg on the fixed image
	 * host.
	 */
	public static String getWebVideoIconUrl(int videoId){
		return String.format("http://%s/moli20/images/%d/%d.jpg",
				DOMAIN_IMAGES,
				videoId/1000,
				videoId);
	}

	public static String getWebSiteLogoUrl(String siteLogoUrl) {
		String url = String.format("http://%s/moli20/%s",
				getServerDomain(), siteLogoUrl);
		return url;
	}

	public static String getRecommendWebVideoUrl() {
		String url = String.format("http://%s/moli20/recommend?tsize=6&hsize=4",
				getServerDomain());
		return url;
	}

	public static String getPosterWebVideoUrl() {
		String url = String.format("http://%s/moli20/poster",
				getServerDomain());
		return url;
	}

	public static String getWebVideoIntroUrl(int videoId) {
		String url = String.format("http://%s/moli20/videointro?vid=%d",
				getServerDomain(), videoId);
		return url;
	}

	public static String getWebVideoUrlByIds(String ids) {
		String url = String.format("http://%s/moli20/postdata?method=videos&vids=%s",getServerDomain(), ids);
		return url;
	}

	/**
	 * The page URL is URL-encoded as UTF-8 so it can travel as the vurl parameter; if encoding
	 * throws, the raw text is used.
	 */
	public static String getWebVideoIntorUrlByPageUrl(String pageUrl) {
		try
		{
			pageUrl = URLEncoder.encode(pageUrl,"UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		String url = String.format("http://%s/moli20/videointro?vurl=%s",getServerDomain(), pageUrl);
		return url;
	}
	
	/**
	 * parseVer is sent as the cid parameter.
	 */
	public static String getEpisodeUrl(int vid,int parseVer,int siteid){
		String url = String.format("http://%s/moli20/videonav?vid=%d&cid=%d&siteid=%d",getServerDomain(),vid,parseVer,siteid);
		return url;
	}

	/**
	 * The keyword is URL-encoded as UTF-8; paging uses the shared page size of 18, and dull=1 is
	 * fixed.
	 */
	public static String getSearchWebVideoUrl(String keyword, int page) {
		try
		{
			keyword = URLEncoder.encode(keyword, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		String url = String.format("http://%s/moli20/search?page=%d&size=%d&kw=%s&dull=1",getServerDomain(), page,getPageSize(), keyword);
		return url;
	}

	public static String getMyFavoriteUpgradeUrl() {
		String url = String.format("http://%s/moli20/postdata?method=mycare_video10",
				getServerDomain());
		return url;
	}

	public static String getWebFolder() {
		return Utility.combinePath(getAppFilePath(), "Web");
	}

	public static String getHomeUrl() {
		return "file://" + Utility.combinePath(getWebFolder(), "guide.html");
	}

	public static String getWebVideoIconFolder(){
		String path = Utility.combinePath(getLocalFolder(), "VideoIcon");
		File file = new File(path);
		if(!file.exists())
			file.mkdirs();
		return path;
	}

	public static String getLiveRoomIconFolder(){
		String path = Utility.combinePath(getLocalFolder(), "LiveIcon");
		// mkdirs is called unconditionally, and it simply returns false when the folder already
		// exists.
		new File(path).mkdirs();
		return path;
	}

	public static String getDownLoadApkFolder(){
		String path = Utility.combinePath(getLocalFolder(), "Apk");
		new File(path).mkdirs();
		return path;
	}

	public static int getPrivacyMask() {
		// 0xFFFF is the fallback when no mask has been stored.
		return getConfigInt(CONFIG_PRIVACY, 0xFFFF);
	}

	public static boolean setPrivacyMask(int value) {
		String str = String.format("%d", value);
		setConfig(CONFIG_PRIVACY, str);
		return false;
	}
	

	public static String getLocalFolder() {
		return _moliFolder;
	}

	public static String getMediaRootFolder(){
		return "";
	}


	/**
	 * Returns true when storage is not mounted or StatFs cannot be built, and false when the
	 * download folder is not a directory or free space is below the chosen limit. A dialog is
	 * posted only when a download is running or queued; the false result is returned either way.
	 */
	public static boolean checkFreeSpace() {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			String downLoadFolder = Setting.getDownloadingFolder();
			File file = new File(downLoadFolder);
			if(!file.isDirectory())return false;
			StatFs statfs = null;
			try{
				statfs = new StatFs(downLoadFolder);
			}catch(Exception e){
				e.printStackTrace();
			}
			
			if(statfs==null)return true;
			// Both values are held as long before they are multiplied, so the byte count does not
			// overflow int.
			long blocSize = statfs.getBlockSize();
			long availavleBlock = statfs.getAvailableBlocks();
			// free space in MB
			long totalFreeSpace = ((availavleBlock * blocSize)/1024)/1024;
			// The limit type falls back to LIMITSPACETYPE1G when unset. With that default, 800 MB
			// free fails the 1024 MB test.
			final int limitType = Utility.parseInt(Setting.getConfig("LimitSpace",String.valueOf(Setting.LIMITSPACETYPE1G)));
			// A limit type outside 0..3 matches no clause, so the space check passes.
			if ((limitType == Setting.LIMITSPACETYPE200MB && totalFreeSpace < 200) || (limitType == Setting.LIMITSPACETYPE500MB && totalFreeSpace < 500)
					|| (limitType == Setting.LIMITSPACETYPE1G && totalFreeSpace < 1024) || (limitType == Setting.LIMITSPACETYPE2G && totalFreeSpace < 2048)) {
				boolean showLimitSpace = false;
				ArrayList<Downloading> downloadingArrayList = Downloading.getDownloading(Downloading.DOWNLOADSTATUS.DOWNLOADING);
				if (downloadingArrayList != null && downloadingArrayList.size() > 0) {
					showLimitSpace = true;
				}
				if(!showLimitSpace){
					Downloading downloading = Downloading.getNextDownloading();
					if(downloading !=null){
						showLimitSpace = true;
					}
				}
				if (showLimitSpace) {
					MReliPlayerActivity currentActivity = MReliPlayerActivity.getCurrentInstance();
					if (currentActivity != null) {
						// The dialog is built later inside the posted Runnable, using whatever
						// context Utility.getCurrentContext returns at that time.
						currentActivity.messageListener.post(new Runnable() {
							public void run() {
								Context context = Utility.getCurrentContext();
								if (context != null) {
									String[] downloadSpace_count = context.getResources().getStringArray(R.array.download_space_count);
									String space = "";
									// Falls back to the first label if the resource array has
									// fewer entries than the limit constants.
									if (limitType > downloadSpace_count.length - 1) {
										space = downloadSpace_count[0];
									} else {
										space = downloadSpace_count[limitType];
									}
									String msg = String.format(context.getString(R.string.limittype_nospace), space);
									MyDialog mydialog = new MyDialog(context).setIcon(R.drawable.dialog_info).setTitle(R.string.limittype_nospace_title).setMessage(msg).setPositiveButton(R.string.ok, null);
									Dialog dialog = mydialog.create(null);
									dialog.show();
								}
							}
						});
					}
				}
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Asks for settings only when at least 60 seconds have passed since the time stored in
	 * "setting_rt", which is compared in seconds. For example, with rt=1000 a request is sent at
	 * 1060 but not at 1059; an unset rt parses to 0, so the request goes out. The stored
	 * "setting_version" is sent with it.
	 */
	public static void sync(){
		int version = Utility.parseInt(getConfig("setting_version","0"));
		int RequestTime = Utility.parseInt(getConfig("setting_rt","0"));
		if (RequestTime+60 <= System.currentTimeMillis()/1000) {
			String url = getSettingJsonUrl(version);
			WebApi.getSettings(url);
		}
	}
	
	/**
	 * Each section of the JSON is optional and handled in a fixed order. Any exception is caught
	 * once at the end, so a failure in one section skips all later sections while values already
	 * stored stay written.
	 */
	public static void process(String jsonString) {
		if(Utility.stringIsEmpty(jsonString))return;
		Object json=JsonParser.parseJSONObject(jsonString);
		if(json==null || !(json instanceof JSONObject))
			return;
		try{
			JSONObject data = (JSONObject)json;
			if (data.has("setting")) {
				// Entries may carry any key, including ServerDomain. A missing "key" or "value"
				// makes getString throw and stops processing, while empty strings are only
				// skipped.
				JSONArray settingData = (JSONArray)data.get("setting");
				for(int i=0;i<settingData.length();i++){
					JSONObject setting = settingData.getJSONObject(i);
					if(setting==null)continue;
					String key = setting.getString("key");
					String value = setting.getString("value");
					if(Utility.stringIsEmpty(key) || Utility.stringIsEmpty(value))continue;
					// Single quotes are doubled before storing, so "it's" is saved as "it''s".
					key=key.replace("'", "''");
					value=value.replace("'", "''");
					Setting.setConfig(key, value);
				}
			}
			
			if(data.has("sort")){
				JSONArray array = data.getJSONArray("sort");
				if(array != null){
					// Sort, site and total-video data are stored as raw JSON text for other code
					// to parse.
					Setting.setConfig(CONFIG_SETTINGSORT, array.toString());
				}
			}
			
			if(data.has("filter")){
				JSONArray array = data.getJSONArray("filter");
				for(int i=0;i<array.length();i++){
					JSONObject channelJson = array.getJSONObject(i);
					if(channelJson !=null && channelJson.has("channel") && channelJson.has("filter")){
						int channel_id = Utility.parseInt(channelJson.get("channel"));
						JSONArray jsonarray = channelJson.getJSONArray("filter");
						// One key per channel, e.g. channel 3 is stored under
						// "config_settingfilter_3".
						if(jsonarray != null)Setting.setConfig(CONFIG_SETTINGFILTER+"_"+String.valueOf(channel_id), jsonarray.toString());
					}
				}
			}
			
			if(data.has("site")){
				JSONArray array = data.getJSONArray("site");
				if(array!=null)Setting.setConfig(CONFIG_SETTINGSITE, array.toString());
			}
			
			
			if(data.has("category")){
				JSONArray array = data.getJSONArray("category");
				if(array !=null)WebVideoCategory.setWebVideoCategory(array);
			}
			
			if(data.has("totalVideo")){
				// Unlike the other sections, totalVideo is read as a JSON object rather than an
				// array.
				JSONObject array = data.getJSONObject("totalVideo");
				if(array != null) Setting.setConfig(CONFIG_SETTINGTOTALVIDEO, array.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String getCacheFolder(){
		String path = Utility.combinePath(getLocalFolder(), "Cache");
		File file = new File(path);
		if(!file.exists()){
			file.mkdirs();
		}
		return path;
	}
	/**
	 * Maps a URL to "<Cache>/<first md5 char>/<md5>", e.g. a hash starting "a3" lands in the "a"
	 * folder, which is created if missing. Returns null when the hash is empty.
	 */
	public static String getCacheFile(String url){
		String path = null;
		String md5 = MD5Util.getMD5String(url);
		if(!Utility.stringIsEmpty(md5)){
			// cache files are grouped into subfolders by the first md5 character
			String folder = md5.substring(0, 1);
			String folderPath = Utility.combinePath(getCacheFolder(), folder);
			File folderFile = new File(folderPath);
			if(!folderFile.exists()){
				folderFile.mkdirs();
			}
			path = Utility.combinePath(folderPath,md5);
		}
		return path;
	}
	
	/**
	 * Empty data is not written. An existing file is overwritten because append is false, and IO
	 * errors are only printed.
	 */
	public static void saveCacheDataForUrl(String url,String data){
		if(Utility.stringIsEmpty(data))return;
		String filePath = getCacheFile(url);
		if(!Utility.stringIsEmpty(filePath)){
			try {
				FileWriter writer = new FileWriter(filePath,false);
				try {
					writer.write(data);
				} finally {
					writer.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
	}
	
	/**
	 * With the check on, a file is read only if its age in whole seconds is within the configured
	 * lifetime. With the default of 900, a file written 600 seconds ago is returned and one
	 * written 901 seconds ago gives null; integer division counts 900.9 seconds as 900.
	 */
	public static String getCacheDataForUrl(String url,boolean isNeedCheckExpiried){
		String result = null;
		String filePath = getCacheFile(url);
		if(!Utility.stringIsEmpty(filePath)){
			if(isNeedCheckExpiried){
				File file = new File(filePath);
				if(file.exists()){
					long lastTime = file.lastModified();
					long nowTime = System.currentTimeMillis();
					int expiriedSeconds = Utility.parseInt(getConfig(CONFIG_WEBVIDEOCACHE,"900"));//15分钟
					
					if((nowTime-lastTime)/1000<=expiriedSeconds){
						result = Utility.readFile(filePath);
					}
				}
			}else{
				result = Utility.readFile(filePath);
			}
		}
		return result;
	}
	
	/**
	 * Walks the tree recursively and deletes files but not directories. With the check off it
	 * deletes every file found; with it on, only files older than 60*60*24*30*12 = 31,104,000
	 * seconds (360 days).
	 */
	public static void cleanExpiredCacheFiles(File file,boolean needCeckExpiredTime){
		if (file != null) {
			if (file.exists()) {
				if (file.isFile()) {
					long lastTime = file.lastModified();
					long nowTime = System.currentTimeMillis();

					if (!needCeckExpiredTime || (nowTime-lastTime)/1000>60*60*24*30*12) {
						Utility.deleteFile(file);
					}
				} else if (file.isDirectory()) {
					File[] files = file.listFiles();
					if (files != null) {
						for (File tmpFile : files) {
							cleanExpiredCacheFiles(tmpFile, needCeckExpiredTime);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Parses the stored comma list into ints through Utility.parseInt. When nothing is stored, or
	 * parsing leaves an empty array, the default eight operations are used in the order shown.
	 */
	public static int[] getPlayerOperationList(){
		String operationList = getConfig("config_playeroperationlist");
		int[] ret = null;
		if(!Utility.stringIsEmpty(operationList)){
			// operation 1007 is always part of a stored list
			if(!operationList.contains(String.valueOf(1007))){
				operationList+=","+String.valueOf(1007);
			}
			String[] operationArray = operationList.split(",");
			ret = new int[operationArray.length];
			for(int i=0;i<operationArray.length;i++){
				ret[i] = Utility.parseInt(operationArray[i]);
			}
		}
		if(ret==null || ret.length==0){
			ret = new int[]{
					1002,
					1003,
					1004,
					1005,
					1008,
					1009,
					1006,
					1007
			};
		}
		return ret;
	}
	
	/**
	 * A null or empty array is ignored. Listeners are notified before the list is saved, so a
	 * listener that reads getPlayerOperationList at that point still sees the old list.
	 */
	public static void setPlayerOperationList(int[] value){
		if(value==null || value.length==0)return;
		ObserverManager.getInstance().notify("notify_playeroperationlist_changed", null, value);
		String[] operationArray = new String[value.length];
		for(int i=0;i<value.length;i++){
			operationArray[i] = String.valueOf(value[i]);
		}
		String operationList = Utility.joinString(operationArray, ",");
		setConfig("config_playeroperationlist", operationList);
	}

	/**
	 * Unlike setPlayerOperationList, this saves the value first and then notifies, so listeners
	 * read the new style.
	 */
	public static void setPlayListStyle(PlayList.PlayListStyle playListStyle){
		setConfig("config_playliststyle", playListStyle.name());
		ObserverManager.getInstance().notify("notify_player_playliststyle_changed", null, playListStyle);
	}
	
	/**
	 * Enum valueOf throws IllegalArgumentException if the stored name is not a PlayListStyle
	 * constant; the fallback when unset is Single.
	 */
	public static PlayList.PlayListStyle getPlayListStyle(){
		String styleString = getConfig("config_playliststyle",PlayList.PlayListStyle.Single.name());
		PlayList.PlayListStyle playListStyle = PlayList.PlayListStyle.valueOf(styleString);
		return playListStyle;
	}
	
	public static PlayList.PlayInBackgroundStyle getPlayInBackgroundStyle(){
		// Falls back to Forbidden when unset; the stored text must be a constant name or valueOf
		// throws.
		String styleString = getConfig("config_playinbackground",PlayList.PlayInBackgroundStyle.Forbidden.name());
		PlayList.PlayInBackgroundStyle playInBackgroundStyle = PlayList.PlayInBackgroundStyle.valueOf(styleString);
		return playInBackgroundStyle;
	}
	
	public static void setPlayInBackgroundStyle(PlayList.PlayInBackgroundStyle style){
		setConfig("config_playinbackground", style.name());
	}
	
	/**
	 * Uses a fixed host rather than getServerDomain and appends the cached argument string.
	 */
	public static String getLibUpgradeUrl(){
		return String.format("http://%s/moli20/moli-tv/libupgrade?type=%s&%s", 
				"api.tv.videoapp.example", 
				Utility.getLibType().name(),
				getArguments());
	}
	
	/**
	 * The version code, UUID, app argument, OS release, build type ordinal and version name are
	 * captured on the first call and reused afterwards.
	 */
	public static String getArguments(){
		if(_argument==null)
			_argument = String.format("v=%d&u=%s&app=%s&os=%s&c=%s&bt=%s&vn=%s", 
					Utility.getVersionCode(), getMyUUID(), getAppArg(), Build.VERSION.RELEASE, "android",getBuildType().ordinal(), Utility.getVersionName());
		return _argument;
	}
	
	public static String getLibDataFolder(){
		// Sits under the app data path from BaseSetting, not under the local folder, and is
		// created if missing.
		File folder = new File(Utility.combinePath(Setting.getAppDataPath(), "libs"));
		if (!folder.exists())
			folder.mkdirs();
		return folder.getAbsolutePath();
	}

	/**
	 * Once the server flag "game_enabled" reads 1, "game_enabled_local" is set to 1 and games stay
	 * enabled even if the server flag later returns to 0. Until then the result follows the server
	 * flag.
	 */
	public static boolean isGameEnabled(){
		boolean ret = true;
		if(getConfigInt("game_enabled_local", 0)!=1){
			if(getConfigInt("game_enabled", 0)==1){
				setConfig("game_enabled_local", "1");
			}else ret = false;
		}
		
		return ret;
	}
}
