/*
 * Keeps a downloadable copy of the native mlua library under the plugin path and loads it, falling
 * back to the bundled library. sync reads the library's version, URL and MD5 from JSON and
 * downloads a zip in the background. The callback unzips it, checks the MD5 and stages the file
 * under a .new name, while recording the version and MD5 in config. On the next loadLib,
 * checkNewLib moves a staged file that still matches the recorded MD5 into place before loading.
 * All members are static.
 */
package com.belnovio.android.plugin;

import com.belnovio.android.common.BaseSetting;
import com.belnovio.android.net.util.HttpRequest;
import com.belnovio.android.util.JsonUtil;
import com.belnovio.android.util.MD5Util;
import com.belnovio.android.util.Utility;

import java.io.File;

import org.json.JSONObject;

public class LuaLibManager {
	public final static String NativeLibName = "mlua";
	public static final int kMinVerision = 201502050;
	public static String getLibPath()
	{
		String dir = Utility.combinePath(BaseSetting.getPluginPath(), "lua");
		File outDir = new File(dir);
		if(!outDir.exists())
		{
			outDir.mkdirs();
		}
		// Also creates the lua folder, so callers can write to the returned path directly.
		return Utility.combinePath(dir, getFullLibName());
		
		
	}
	public static String getNewLibPath() {

		String dir = Utility.combinePath(BaseSetting.getPluginPath(), "lua");
		File outDir = new File(dir);
		if(!outDir.exists())
		{
			outDir.mkdirs();
		}
		return Utility.combinePath(dir, getFullLibName() + ".new");
		
	}
	public static int getCurrentVersion() {
		return BaseSetting.getConfigInt("mlua_version", 0);
	}
	public static String getDefaultLibName() 
	{
		// System.loadLibrary adds the lib prefix and .so suffix, so this name resolves to the same
		// file name that getFullLibName builds.
		return NativeLibName + Utility.getLibSuffix();
	}
	public static String getFullLibName() 
	{
		return "lib" + NativeLibName+ Utility.getLibSuffix() + ".so";
	}
	public static boolean loadLib() {
		boolean r = true;
		checkNewLib();
		String libPath = getLibPath();
		// The downloaded copy is used only when the recorded version is at least kMinVerision.
		// Otherwise the bundled library is loaded by name if BaseSetting reports one.
		if(Utility.isFileExists(libPath) && kMinVerision <= getCurrentVersion()) 
		{
			//Android use absolutpath 
			System.load(libPath);
		} 
		else 
		{
			if(BaseSetting.hasDefaultLibs())
			{
				System.loadLibrary(getDefaultLibName());
			}
			else
			{
				r = false;
			}
		}
		return r;
	}
	public static void sync(JSONObject jsonData) 
	{
		JSONObject jsonLib = JsonUtil.getJsonObject(jsonData, NativeLibName);
		if (jsonLib != null) {
			int version = getCurrentVersion();
			final int newVersion = JsonUtil.getJsonInt(jsonLib, "version", 0);
			final String url = JsonUtil.getJsonString(jsonLib, "url");
			final String md5 = JsonUtil.getJsonString(jsonLib, "md5");
			// Example: recorded 3 and JSON 4 trigger a download; recorded 4 and JSON 4 download
			// only if the library file is missing. Both URL and MD5 must be non-empty.
			if ((newVersion > version || !Utility.isFileExists(getLibPath()))  && !Utility.stringIsEmpty(url) && !Utility.stringIsEmpty(md5)) 
			{
				// The timestamp gives each download its own temporary zip name.
				final String tmpZipFile = Utility.combinePath(BaseSetting.getCachePath(), NativeLibName + "_" + 
						String.valueOf(System.currentTimeMillis() + ".zip"));
				HttpRequest.downloadFile(url, tmpZipFile, false,new HttpRequest.OnDownloadProgress() {
					@Override
					public void onProgressChanged(int progress, float downloadRate) {
						
					}
					@Override
					public void onCompleted(long length) {
						onSyncCompleted(newVersion, md5, tmpZipFile, length);
					}
					@Override
					public void onError(Exception e) {
						// A length of -1 makes onSyncCompleted skip installation and only delete
						// the temporary zip.
						onSyncCompleted(newVersion, md5, tmpZipFile, -1);
					}
				});
			}
		}
	}
	private static synchronized void onSyncCompleted(int newVersion, String md5, String tmpZipFile, long length)
	{
		
		if(length > 0 && Utility.isFileExists(tmpZipFile))
		{
			String tmpFilePath = null;
			String tmpFolderPath = Utility.combinePath(BaseSetting.getCachePath(), NativeLibName + "_" + 
					String.valueOf(System.currentTimeMillis()));
			if(Utility.unZipFile(tmpZipFile, tmpFolderPath))
			{
				File tmpFolder = new File(tmpFolderPath);
				File[] files = tmpFolder.listFiles();
				// The zip must hold exactly one regular file; anything else stages nothing.
				if(files != null && files.length == 1 && files[0].isFile())
				{
					tmpFilePath = files[0].getAbsolutePath();
				}
				if(!Utility.stringIsEmpty(tmpFilePath))
				{
					File file = new File(tmpFilePath);
					String newMD5 = MD5Util.getFileMD5Checksum(file);
					if(md5.equals(newMD5))
					{
						Utility.copyFile(tmpFilePath, getNewLibPath(), true);
						// The version is recorded when the file is staged, before checkNewLib
						// installs it.
						BaseSetting.setConfig("mlua_version", String.valueOf(newVersion));
						BaseSetting.setConfig("mlua_md5", md5);
					}
				}
			}
			Utility.deleteFile(new File(tmpFolderPath));
			
		}
		Utility.deleteFile(new File(tmpZipFile));
	}
	
	/**
	 * Shares the class lock with onSyncCompleted, so installing never overlaps staging. The .new
	 * file is deleted whether or not its MD5 matched.
	 */
	public static synchronized void checkNewLib()
	{
		String filePath = getNewLibPath();
		if(Utility.isFileExists(filePath))
		{
			String md5 = BaseSetting.getConfig("mlua_md5");
			if(!Utility.stringIsEmpty(md5))
			{
				String newMD5 = MD5Util.getFileMD5Checksum(new File(filePath));
				if(md5.equals(newMD5))
				{
					Utility.RenameFile(filePath, getLibPath());
				}
			}
			Utility.deleteFile(new File(filePath));
		}
	}
}
