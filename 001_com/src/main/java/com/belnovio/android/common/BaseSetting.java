/*
 * Holds the app's settings, folder paths and device identity as static helpers. Config values live
 * in a Config table, which is reached through the DBApi of BaseContentProvider.Default. getConfig
 * first looks in the _settings map, and setConfig updates that map, so values written here are
 * served from memory afterwards. The path getters build folders under the context's files or cache
 * dir and create them when missing. Device id, build type, channel and the request-argument string
 * are worked out on first use and kept in static fields, so they need a database or context at
 * that point.
 */
package com.belnovio.android.common;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.belnovio.android.model.LockHashMap;
import com.belnovio.android.util.DBApi;
import com.belnovio.android.util.MD5Util;
import com.belnovio.android.util.Utility;

import java.io.File;
import java.util.UUID;

public class BaseSetting {
	public static final String DEVICENAME = "android";
	
	/**
	 * The templates take the key as %1$s and the value as %2$s inside quoted SQL literals, so
	 * callers double single quotes in both before formatting.
	 */
	public static final String CMD_GetConfig = "select Value from Config where Name='%1$s'";
	public static final String CMD_SetConfig = "update Config set value='%2$s' where name='%1$s'";
	public static final String CMD_InsertConfig = "insert into Config (name,value) values ('%1$s','%2$s')";
	/**
	 * Map consulted before the database: getConfig puts each database lookup here and setConfig
	 * overwrites the entry with the raw, unescaped value.
	 */
	private static final LockHashMap<String, String> _settings = new LockHashMap<String, String>();

	// Doubles single quotes so a key can be placed inside a quoted SQL literal
	private static String escapeSql(String text) {
		return text == null ? null : text.replace("'", "''");
	}

	public static String getConfig(String key) {
		return getConfig(key, null);
	}
	/**
	 * Returns defaultValue when there is no provider or the value is null or empty. The database
	 * is queried only when the key is not yet in _settings, and each query opens and closes its
	 * own DBApi.
	 */
	public static String getConfig(String key, String defaultValue) {
		if (BaseContentProvider.Default == null) return defaultValue;
		String value = null;
		if (_settings.containsKey(key)) {
			value = _settings.get(key);
		} else {
			DBApi db = BaseContentProvider.Default.getDB();
			if (db != null) {
				value = db.executeScalar(String.format(CMD_GetConfig, escapeSql(key)));
				db.close();
				_settings.put(key, value);
			}
		}
		if (Utility.stringIsEmpty(value)) {
			value = defaultValue;
		}
		return value;
	}
	
	public static int getConfigInt(String key) {
		return getConfigInt(key, 0);
	}
	public static int getConfigInt(String key, int defaultValue) {
		// The default goes in as a string, so a missing or empty key parses back to it, e.g.
		// default 5 gives "5", which gives 5.
		return Utility.parseInt(getConfig(key, String.valueOf(defaultValue)));
	}
	public static boolean getConfigBoolean(String key) {
		return getConfigBoolean(key, false);
	}
	/**
	 * Boolean.parseBoolean gives true only for "true", ignoring case, so any other stored text,
	 * such as "1", gives false rather than the default.
	 */
	public static boolean getConfigBoolean(String key, boolean defaultValue) {
		try {
			defaultValue = Boolean.parseBoolean(getConfig(key, String.valueOf(defaultValue)));			
		} catch (Exception e) {

		}
		return defaultValue;
	}
	/**
	 * Queries the table directly and skips _settings, so the result shows whether a row exists
	 * right now.
	 */
	public static  boolean configExists(String key) {
		if (BaseContentProvider.Default == null) return false;
		boolean r = false;
		DBApi db = BaseContentProvider.Default.getDB();
		if (db != null) {
			r = db.executeIsExists(String.format(CMD_GetConfig, escapeSql(key)));
			db.close();
		}
		return r;
	}
	/**
	 * Picks UPDATE or INSERT from a separate configExists query. The raw value goes into _settings
	 * whenever a DB handle was obtained, whatever executeNonQuery returned.
	 */
	public static boolean setConfig(String key, String value) {
		if (BaseContentProvider.Default == null) return false;
		boolean result = false;
		boolean exists = configExists(key);
		DBApi db = BaseContentProvider.Default.getDB();
		if (db != null) {
			String valueTrim = "";
			// A null or empty value is written as an empty string, which getConfig then treats as
			// absent and replaces with the caller's default.
			if (!Utility.stringIsEmpty(value)) valueTrim = value.replace("'", "''"); 
			String keyTrim = escapeSql(key);
			String cmd = exists ? String.format(CMD_SetConfig, keyTrim, valueTrim) : String.format(CMD_InsertConfig, keyTrim, valueTrim);
			result = db.executeNonQuery(cmd);
			db.close();
			_settings.put(key, value);
		}
		return result;
	}
	
	public static String getOnlineConfig(String key, String defaultValue) {
		// Online settings share the Config table under a prefix, e.g. key "ad" is stored and read
		// as "online_ad".
		return getConfig("online_" + key, defaultValue);
	}
	
	public static boolean setOnlineConfig(String key, String value) {
		Utility.LogD("Debug", String.format("set online config: name=%s, value=%s", key, value));
		return setConfig("online_" + key, value);
	}
	
	public static String getWebDir() {
		Context context = Utility.getContext();
		// Returns null without a context, while getAppFilePath and getCachePath return "" in that
		// case.
		if (context == null)
			return null;
		File webDir = new File(context.getFilesDir(), "web");
		if (!webDir.exists()) {
			webDir.mkdirs();
		}
		return webDir.getPath();
	}
	
	public static String getAppFilePath() {
		Context context = Utility.getContext();
		// The folder getters below pass this "" on to Utility.combinePath when no context is
		// available.
		return context == null ? "" : context.getFilesDir().getPath();
	}
	
	public static String getAppDataPath() {
		// Each folder getter calls mkdirs when the folder is missing and returns the path whether
		// or not that call succeeded.
		String path = Utility.combinePath(getAppFilePath(), "appdata");
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return path;
	}
	
	public static String getUserPath() {
		String path = Utility.combinePath(getAppDataPath(), "user");
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return path;
	}
	
	public static String getAppLogPath() {
		String path = Utility.combinePath(getAppFilePath(), "log");
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return path;
	}
	
	public static String getAppDataWeiboPath(){
		String path = Utility.combinePath(getAppFilePath(), "appdata/weibo");
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return path;
	}
	
	public static String getTempPath() {
		String path = Utility.combinePath(getAppFilePath(), "temp");
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return path;
	}

	public static String getPluginPath() {
		String path = Utility.combinePath(getAppFilePath(), "plugin");
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return path;
	}
	
	public static String getCachePath() {
		Context context = Utility.getContext();
		return context == null ? "" : context.getCacheDir().getPath();
	}
	
	public static String getMoliVideoWebJS() {
		// The current time as the r parameter makes each script URL different from the last.
		return String.format("https://%s/js/mv_web_android.js?r=%d", getServerDomain(), System.currentTimeMillis());
	}
	
	public static String getServerDomain() {
		return "api.videoportal.example";
	}
	private static String _packageName = null;
	public static String getPackageName() {
		String pn = "";
		if (!Utility.stringIsEmpty(_packageName)) {
			pn = _packageName;
		} else {
			Context context = Utility.getContext();
			if (context != null) {
				// Without a context the result is "".
				pn = context.getPackageName();
			}
		}
		return pn;
	}
	
	public static String getUserAgent() 
	{
		return "Mozilla/5.0 (iPhone; CPU iPhone OS 7_0 like Mac OS X) AppleWebKit/537.51.1 (KHTML, like Gecko) Version/7.0 Mobile/11A465 Safari/9537.53";
	}

	private static String _uuid = null;
	/**
	 * The first call reads config_uuid, or else makes a random UUID and saves it there, so the id
	 * stays the same across launches. Later calls return the static copy.
	 */
	public static String getMyUUID() {
		if (_uuid == null) {
			_uuid = BaseSetting.getConfig("config_uuid");
			if (_uuid == null || _uuid.length() == 0) {
				_uuid = UUID.randomUUID().toString();
				BaseSetting.setConfig("config_uuid", _uuid);
			}
		}
		return _uuid;
	}

	private static String _deviceid = null;
	/**
	 * Tries each source in turn: the stored config_deviceid, then "mac" plus the MAC address with
	 * colons removed (e.g. "aa:bb:cc:dd:ee:ff" gives "macaabbccddeeff"), then ANDROID_ID, then
	 * getMyUUID. A placeholder value is dropped at each step. A newly chosen id is saved so later
	 * launches skip the chain.
	 */
	public static String getDeviceID() {
		if (_deviceid == null) {
			_deviceid = BaseSetting.getConfig("config_deviceid");
			if (_deviceid != null && _deviceid.equals("mac000000000000")) {
				_deviceid = null;
			}
			if (Utility.stringIsEmpty(_deviceid)) {
				String mac = Utility.getLocalMacAddress();
				if (!Utility.stringIsEmpty(mac)) {
					_deviceid = "mac" + mac.replace(":", "");
					if (_deviceid.equals("mac000000000000"))
						_deviceid = null;
				}
				if (Utility.stringIsEmpty(_deviceid)) {
					Context context = Utility.getContext();
					if (context != null) {
						_deviceid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
						// This one ANDROID_ID value is rejected, so the chain falls through to the
						// UUID.
						if ("9774d56d682e549c".equals(_deviceid))
							_deviceid = null;
					}
				}
				if (Utility.stringIsEmpty(_deviceid))
					_deviceid = getMyUUID();
				setConfig("config_deviceid", _deviceid);
			}
		}
		return _deviceid;
	}
	
	public static String getUserID() {
		return getDeviceID();
	}
	
	public static String getAppArg() {
		// Maps the current AppType to the short code sent as app= in getArguments; a type not
		// listed gives "none".
		AppType appType = Utility.getAppType();
		String str = "none";
		if (appType == AppType.BelnoVio) {
			str = "mp";
		} else if (appType == AppType.MoliVideo) {
			str = "mv";
		} else if (appType == AppType.JalroNor) {
			str = "mt";
		} else if (appType == AppType.BelnoVioTV) {
			str = "mptv";
		} else if (appType == AppType.MoliNetTest) {
			str = "mnt";
		} else if (appType == AppType.MoliTVHD) {
			str = "mthd";
		} else if (appType == AppType.JalroNorBaby) {
			str = "mtbb";
		} else if (appType == AppType.JalroNorBabyHD) {
			str = "mtbbhd";
		} else if (appType == AppType.MoliExercise) {
			str = "me";
		}
		return str;
	}
	
	public static String getPackageName(AppType appType) {
		// A type not listed gives "".
		String str = "";
		if (appType == AppType.BelnoVio) {
			str = "com.belnovio.android";
		} else if (appType == AppType.MoliVideo) {
			str = "com.molivideo.android";
		} else if (appType == AppType.JalroNor) {
			str = "com.jalronor.android";
		} else if (appType == AppType.BelnoVioTV) {
			str = "com.belnovio.android.tv";
		} else if (appType == AppType.MoliNetTest) {
			str = "com.videocesu.android";
		} else if (appType == AppType.MoliTVHD) {
			str = "com.molitvhd.android";
		} else if (appType == AppType.JalroNorBaby) {
			str = "com.molibaby.android";
		} else if (appType == AppType.JalroNorBabyHD) {
			str = "com.molibabyhd.android";
		} else if (appType == AppType.MoliExercise) {
			str = "com.moliexercise.android";
		}
		return str;
	}
	
	private static BuildType _buildType = BuildType.None;
	/**
	 * Tries the "BuildType" config first, then the BUILD_TYPE manifest metadata, matched against
	 * ordinals. Metadata "2" picks whichever of Official, Beta or Dev has ordinal 2. If neither
	 * source matches, the value stays None and is looked up again on the next call.
	 */
	public static BuildType getBuildType() {
		if (_buildType == BuildType.None) {
			String buildType = getConfig("BuildType");
			_buildType = BuildType.parse(buildType);
		}
		if (_buildType == BuildType.None) {
			int buildType = Utility.parseInt(Utility.getAppMetedata(Utility.getContext(), "BUILD_TYPE"));
			if (buildType == BuildType.Official.ordinal()) {
				_buildType = BuildType.Official;
			}
			if (buildType == BuildType.Beta.ordinal()) {
				_buildType = BuildType.Beta;
			}
			if (buildType == BuildType.Dev.ordinal()) {
				_buildType = BuildType.Dev;
			}
		}
		return _buildType;
	}
	
	
	private static String _marketChannel = null;
	/**
	 * A missing channel is cached as "", so the metadata is read only once.
	 */
	public static String getMarketChannel() {
		if (_marketChannel == null)
			_marketChannel = Utility.getAppMetedata(Utility.getContext(), "UMENG_CHANNEL");
		if (_marketChannel == null)
			_marketChannel = "";
		return _marketChannel;
	}
	
	private static String _argument = null;
	/**
	 * Builds the query string once and caches it. resetArguments clears it so the next call picks
	 * up new values. uid, md and bd go through Utility.encode, while u and did are inserted as
	 * they are.
	 */
	public static String getArguments() {
		String result = null;
		if (_argument == null) {
			_argument = String.format("v=%d&u=%s&app=%s&os=%s&c=%s&bt=%s&vn=%s&did=%s&uid=%s&vb=%s&md=%s&mc=%s&bd=%s&tv=%d&bus=%s", 
					Utility.getVersionCode(),
					getMyUUID(),
					getAppArg(),
					android.os.Build.VERSION.RELEASE,
					BaseSetting.DEVICENAME,
					getBuildType().ordinal(), 
					Utility.getVersionName(),
					getDeviceID(),
					Utility.encode(getUserID()),
					Utility.getMoliVersionName(),
					Utility.encode(android.os.Build.MODEL),
					getMarketChannel(),
					Utility.encode(android.os.Build.BOARD),
					(Utility.isTV() ? 1 : 0),
					(Utility.isAliYunOS() ? "yunos" : ""));	
			result = _argument;
		} else {
			result = _argument;
		}
		return result;
	}
	
	public static void resetArguments() {
		_argument = null;
	}
	
	public static boolean hasDefaultLibs() {
		// True for the Libv7aneon lib type, for the Market_Full channel on any lib, or for Libx86
		// on either of two named channels.
		return Utility.getLibType() == LibType.Libv7aneon || "Market_Full".equalsIgnoreCase(getMarketChannel())
				|| (Utility.getLibType() == LibType.Libx86 && "Market_Teclast".equalsIgnoreCase(getMarketChannel())) 
				|| (Utility.getLibType() == LibType.Libx86 && "Market_Teclast_HD".equalsIgnoreCase(getMarketChannel())) ;
	}
	
	public static String getTempM3u8(String url) {
		// Names the temp file with the MD5 of the URL plus "~.tmp", inside the app files dir. A
		// null URL joins the files path with an empty name.
		String filePath = getAppFilePath();
		filePath = Utility.combinePath(filePath, url == null ? "" 
				: MD5Util.getMD5String(url) + "~.tmp");
		return filePath;
	}
	
	public static String getTemPlaylistPath() {
		String path = Utility.combinePath(getTempPath(), "playlist");
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return path; 
	}
	
	public static boolean isUpgradeEnabled() {
		// Upgrades are on for every channel except one, which needs the upgrade_enabled config set
		// to true.
		String market = getMarketChannel();
		if ("Market_Changhong".equals(market)) {
			return getConfigBoolean("upgrade_enabled", false);
		} else {
			return true;
		}
	}
}
