/*
 * Holds the upgrade check for one library, read from the entry named libName in a server JSON
 * object. The installed version is the larger of the stored config value and the default library
 * version. needUpgrade compares it with the offered version. setDownloadedFilePath accepts a
 * downloaded file only when its MD5 matches, and hasError reports an upgrade that was needed but
 * not verified.
 */
package com.belnovio.model;

import com.belnovio.android.LibraryManager;
import com.belnovio.android.util.MD5Util;
import com.belnovio.android.util.Utility;
import com.belnovio.util.Setting;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class LibData {
	public String libName;
	public String url;
	public String md5;
	public int newVersion;
	public int oldVersion;
	public String downloadedFilePath = null;
	public boolean isCompleted = false;
	public LibData(JSONObject checkData, String libName) {
		this.libName = libName;
		// Without an entry, the versions stay 0 and url and md5 stay null, so needUpgrade is
		// false.
		if (checkData == null || !checkData.has(libName)) {
			return;
		}
		try {
			JSONObject data = checkData.getJSONObject(libName);
			newVersion = Utility.parseInt(data.get("version"));
			oldVersion= Setting.getConfigInt(LibraryManager.getLibVersionConfigName(libName), 0);
			int defaultVersion = LibraryManager.getDefaultLibVersion();
			oldVersion = Math.max(oldVersion, defaultVersion);
			url = data.getString("url");
			md5 = data.getString("md5");
		}catch(JSONException e) {
			// A parse failure resets newVersion to 0, while fields set before the failure keep
			// their values.
			newVersion = 0;
		}
	}
	
	public boolean needUpgrade() {
		return newVersion > oldVersion && !Utility.stringIsEmpty(url) && !Utility.stringIsEmpty(md5);
	}
	
	public void setDownloadedFilePath(String path) {
		if(Utility.stringIsEmpty(path) || Utility.stringIsEmpty(md5))
			return;
		String newMD5 = MD5Util.getFileMD5Checksum(new File(path));
		// A file whose checksum differs leaves downloadedFilePath unchanged, so
		// isDownloadedSuccess stays false.
		if(md5.equals(newMD5))
			downloadedFilePath = path;
	}
	
	public boolean isDownloadedSuccess() {
		return !Utility.stringIsEmpty(downloadedFilePath);
	}
	
	public boolean hasError() {
		return needUpgrade() && !isDownloadedSuccess();
	}
}
