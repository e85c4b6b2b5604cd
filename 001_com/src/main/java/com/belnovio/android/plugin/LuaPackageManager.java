/*
 * Manages the Lua video parser package, a .pkg archive kept in two places: a default copy
 * extracted from assets into the files directory, and a downloaded copy in the app data path. The
 * constructor refreshes the default copy and then loads, preferring the downloaded package and
 * falling back to the default. sync downloads a newer package and switches to it.
 * getCurrentVersion and doMain read the current package under the instance lock.
 */
package com.belnovio.android.plugin;

import android.content.Context;
import android.content.res.AssetManager;

import com.belnovio.android.common.BaseSetting;
import com.belnovio.android.resource.IResourceInfo;
import com.belnovio.android.resource.LibUrlResInfo;
import com.belnovio.android.util.AnalyticsHelper;
import com.belnovio.android.util.LuaEngine;
import com.belnovio.android.util.LuaPackage;
import com.belnovio.android.util.MD5Util;
import com.belnovio.android.util.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipException;

public class LuaPackageManager implements IPlugin {
	public final static String kLogTag = LuaPackageManager.class
			.getSimpleName();
	public final static String kDefaultPkgName = "LuaVideoParser";
	public final static String kZipSuffix = ".pkg";

	public LuaPackageManager(Context context) {
		_context = context;
		String downloadFolder = BaseSetting.getAppDataPath();
		String downloadPath = downloadFolder + "/" + kDefaultPkgName + kZipSuffix;
		_downloadPkgFile = new File(downloadPath);

		String defaultFolder = context.getFilesDir().getPath() + "/plugin";
		String defaultPath = defaultFolder + "/" + kDefaultPkgName
				+ kZipSuffix;
		_defaultPkgFile = new File(defaultPath);
		loadDefaultPkg();
		// Extraction runs first, so the default package exists when init looks for it.
		init();
		if (mCurPkg == null) {

			Utility.LogE(kLogTag, "can not load lua parser plugin");
		}
	}

	private File _downloadPkgFile = null;
	private File _defaultPkgFile = null;
	/**
	 * Null when neither file opened as a package; doMain then returns false and the version reads
	 * as 0.
	 */
	private LuaPackage mCurPkg = null;
	private boolean _isSyncing = false;
	private final Context _context;

	public synchronized LuaPackage getCurrentPkg() {
		return mCurPkg;
	}

	private void loadDefaultPkg() {
		String defName = kDefaultPkgName + kZipSuffix;
		AssetManager assetManager = _context.getAssets();
		InputStream pluginReader = null;
		int pluginSize = 0;
		try {
			pluginReader = assetManager.open(defName);
			pluginSize = pluginReader.available();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		if (pluginReader == null)
			return;
		boolean md5Success = false;
		// The asset is copied only when no extracted copy exists or its MD5 differs from the
		// asset's.
		if (pluginReader != null && _defaultPkgFile.exists()) {
			String left = MD5Util.getFileMD5Checksum(_defaultPkgFile);
			String right = MD5Util.getAssetsMD5Checksum(defName, _context);
			md5Success = left.equals(right);
		}
		boolean loadSuccess = true;
		try {
			if ((pluginReader != null && !_defaultPkgFile.exists())
					|| !md5Success) {
				String folder = _defaultPkgFile.getParent();
				File folderFile = new File(folder);
				if (!folderFile.exists()) {
					folderFile.mkdir();
				}
				FileOutputStream writer = new FileOutputStream(
						_defaultPkgFile, false);
				// The inner finally closes the output even when the copy throws, before the outer
				// handler runs.
				try {
					Utility.copyStream(pluginReader, writer);
				} finally {
					writer.close();
				}
				pluginReader.close();
				pluginReader = null;
			}
		} catch (IOException e) {
			loadSuccess = false;
			Utility.LogE(kLogTag, e.getMessage());
		} finally {
			if (pluginReader != null)
				try {
					pluginReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		// A failed copy deletes the default file, so a partial package is not left on disk.
		if (!loadSuccess && _defaultPkgFile.exists()) {
			_defaultPkgFile.delete();
		}
	}

	private synchronized  boolean setCurrentPackage() 
	{
		// The downloaded package wins; the default is tried only when the download is missing or
		// fails to open.
		mCurPkg = tryGetPkgFile(_downloadPkgFile);
		if (mCurPkg == null) {
			mCurPkg = tryGetPkgFile(_defaultPkgFile);
		}
		return (mCurPkg != null);
	}

	public synchronized  int getCurrentVersion() {
		// A missing package counts as version 0, so any positive online version triggers a
		// download in sync.
		return (mCurPkg != null ? mCurPkg.getInfo().getVersion() : 0);
	}

	synchronized  public boolean doMain(LuaEngine engine) {
		return mCurPkg == null ? false : mCurPkg.doMain(engine);
	}

	public boolean load() {
		return setCurrentPackage();
	}

	public void unLoad() {
		mCurPkg = null;

	}

	public void reload() {
		unLoad();
		load();
	}

	public void init() {
		load();
	}

	public void destroy() {
		unLoad();
	}

	@Override
	public boolean sync(long version, String pluginUrl) {

		boolean optSuccess = false;
		synchronized (this) {
			// A concurrent call returns false at once instead of waiting; the finally block clears
			// the flag.
			if (_isSyncing)
				return optSuccess;
			_isSyncing = true;
		}
		try {
		optSuccess = true;
		int currentVersion = getCurrentVersion();
		// Example: package version 2 and online 3 trigger a download; an online version of 2 or
		// less returns true without work.
		boolean needUpdate = (currentVersion < version);
		if (needUpdate) {
			if (_downloadPkgFile.exists()) {
				boolean success = _downloadPkgFile.delete();
				if (!success) {
					Utility.LogE(kLogTag,
							"can not delete download plugin file for downloading new one.");
					optSuccess = false;
				}
			}
			IResourceInfo info = null;
			if (pluginUrl != null && pluginUrl.length() > 0) {
				info = new LibUrlResInfo(pluginUrl);
				if (info != null) {
					int errorCode = PluginFactory.single()
							.getResManager().getDownloader()
							.downloadSync(_downloadPkgFile, info);
					if (errorCode == 0) {
						optSuccess = true;
					} else {
						optSuccess = false;
					}
				}
				if (optSuccess) {
					// After a successful download the package is reopened from disk, again falling
					// back to the default if the new file does not open.
					setCurrentPackage();
				} 
				else
				{
					AnalyticsHelper.onEvent(
							Utility.getCurrentContext(),
							"PluginUpgradeFailed",
							kDefaultPkgName);
					
				}
			}
		}
		} finally {
			synchronized (this) {
				_isSyncing = false;
			}
		}
		return optSuccess;
	}

	private final static LuaPackage tryGetPkgFile(File dFile) {
		if (dFile == null)
			return null;
		// Any zip, I/O or argument error while opening is printed and treated as no package, which
		// lets the caller fall back.
		if (dFile.exists() && !dFile.isDirectory()) {
			try {
				return new LuaPackage(dFile);
			} catch (ZipException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	public boolean isLoaded() 
	{
		return (mCurPkg != null);
	}
}
