/*
 * Loads a data plugin from a jar through a dynamic class loader and keeps two copies on disk: a
 * default jar extracted from the app's assets into the files directory, and a downloaded jar in
 * the app data path. The constructor extracts the asset copy and then loads. load builds the class
 * loader, resolves a fixed delegate class and creates one cached instance, falling back step by
 * step when that fails. sync downloads a newer jar and reloads. The loader, class, instance and
 * version are cached fields that clearCachedClass resets together, so every reload starts from
 * scratch.
 */
package com.belnovio.android.plugin;

import android.content.Context;
import android.content.res.AssetManager;

import com.belnovio.android.common.BaseSetting;
import com.belnovio.android.resource.IResourceInfo;
import com.belnovio.android.resource.LibUrlResInfo;
import com.belnovio.android.util.AnalyticsHelper;
import com.belnovio.android.util.MD5Util;
import com.belnovio.android.util.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DataPluginManager implements IPlugin {
	public final static String kLogTag = DataPluginManager.class.getSimpleName();
	public final static String kDefaultPluginName = "DataPlugin";
	private ClassLoader _classLoader = null;
	private Class<IDataPlugin> _pluginClass = null;
	private IDataPlugin _plugin;
	private File _defaultPlugin = null;
	private File _downloadPlugin = null;
	/**
	 * Keeps sync to one download at a time; it is set and cleared under the instance lock.
	 */
	private boolean _isSyncing = false;
	/**
	 * Zero means not yet known, and getCurrentVersion then asks the loaded plugin.
	 */
	private int _currentVersion;
	private Context _context;
	public DataPluginManager(Context context)
	{
		_context = context;
		String downloadFolder = BaseSetting.getAppDataPath();
		String downloadPath = downloadFolder + "/" + kDefaultPluginName + ".jar";
		_downloadPlugin = new File(downloadPath);

		String defaultFolder = context.getFilesDir().getPath() + "/plugin";
		String defaultPath = defaultFolder + "/" + kDefaultPluginName
				+ ".jar";
		_defaultPlugin = new File(defaultPath);
		// Extraction comes before init, since loading needs the default jar on disk.
		loadDefaultPlugin();
		init();
	}
	@Override
	public boolean load() {
		
		// Drops any previous instance, calling its destory, so a fresh class loader picks up the
		// current files.
		clearCachedClass();
		IDataPlugin plugin = innerGetPlugin();
		if (plugin == null) {
			
			// First fallback: delete the downloaded jar and retry, so the loader is rebuilt
			// without it.
			clearCachedClass();
			Utility.deleteFile(_downloadPlugin);
			plugin = innerGetPlugin();
		}
		if (plugin == null) {
			
			// Last fallback: delete the extracted default jar, extract it again from assets and
			// retry.
			clearCachedClass();
			Utility.deleteFile(_defaultPlugin);
			loadDefaultPlugin();
			plugin = innerGetPlugin();
		}
		if (plugin == null) {
			AnalyticsHelper.onEvent(
					Utility.getContext(),
					"PluginLoadResult_Null",
					kDefaultPluginName);
			
		} else {
			// Compares against the configured expected version, which defaults to 0. For example,
			// plugin 3 against config 4 reports Old, and against config 3 reports Latest. Only
			// analytics depend on this.
			if (plugin.getVersion() >= BaseSetting.getConfigInt("plugin_version_dataplugin", 0))
			{
				AnalyticsHelper.onEvent(
						Utility.getContext(),
						"PluginLoadResult_Latest",
						kDefaultPluginName);
			}
			else
			{
				AnalyticsHelper.onEvent(
						Utility.getContext(),
						"PluginLoadResult_Old",
						kDefaultPluginName);
				
			}
		}
		return plugin != null;
	}

	public void unLoad() {
		
		clearCachedClass();
	}

	public void reload() {
		unLoad();
		load();
	}

	public boolean isLoaded()
	{
		return (_plugin != null);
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
		// Only the flag check is locked, so a second concurrent call returns false at once instead
		// of waiting; the finally block always clears the flag.
		synchronized (this) {
			if(_isSyncing) return optSuccess;
			_isSyncing = true;
		}
		try {
		optSuccess = true;
		int currentVersion = getCurrentVersion();
		// Example: current 5 and online 7 trigger a download; a current version of 7 or higher
		// returns true with no work.
		boolean needUpdate = (currentVersion < version);
		Utility.LogD(
				kLogTag,
				"IDataPlugin version: " + currentVersion
						+ " version_online: " + version);
		if (needUpdate) {
			if (_downloadPlugin.exists()) {
				boolean success = _downloadPlugin.delete();
				if (!success) {
					Utility.LogE(
							kLogTag,
							"can not delete download plugin file for downloading new one.");
					optSuccess = false;
				}
			}
			IResourceInfo info = null;
			if (pluginUrl != null && pluginUrl.length() > 0) {
				info = new LibUrlResInfo(pluginUrl);
			}
			if (info != null) {
				int errorCode = PluginFactory.single()
						.getResManager().getDownloader()
						.downloadSync(_downloadPlugin, info);
				if (errorCode == 0) {
					optSuccess = true;
				} else {
					optSuccess = false;
				}
			} else {
				optSuccess = false;
			}
			if (optSuccess) {
				// reload resets _currentVersion to 0, so the online version is stored after it;
				// otherwise the next read would query the plugin again.
				reload();
				_currentVersion = (int) version;
			}
			else
			{
				AnalyticsHelper.onEvent(
						Utility.getCurrentContext(),
						"PluginUpgradeFailed",
						kDefaultPluginName);
			}
		}
		} finally {
			synchronized (this) {
				_isSyncing = false;
			}
		}
		return optSuccess;
	}
	private String getPluginClassName() {
		return "com.belnovio.dataplugin.DataPluginDelegate";
	}


	public ClassLoader getClassLoader() {
		// Built lazily from both jar paths and cached until clearCachedClass runs. A null loader
		// is reported to analytics and retried on the next call.
		if(_classLoader== null)
		{
			_classLoader = PluginHelper.getClassLoader(_context,
					 _defaultPlugin,  _downloadPlugin);
			if(_classLoader == null)
			{
				AnalyticsHelper.onEvent(
						Utility.getCurrentContext(),
						"PluginClassLoader",
						kDefaultPluginName);
			}
		}
		return _classLoader;
	}

	/**
	 * Synchronized so concurrent callers share one cached instance, and init runs right after that
	 * instance is created.
	 */
	private synchronized IDataPlugin innerGetPlugin() {
		ClassLoader classLoader = getClassLoader();
		if (classLoader != null) {
			if(_pluginClass == null)
			{
				_pluginClass = PluginHelper
						.loadClass(classLoader, getPluginClassName());
				// A class that exists but does not implement IDataPlugin is treated like a missing
				// one.
				if (_pluginClass == null
						|| !IDataPlugin.class
								.isAssignableFrom(_pluginClass)) {
					Utility.LogD(kLogTag,
							"can't load " + getPluginClassName());
					AnalyticsHelper.onEvent(
							Utility.getCurrentContext(),
							"PluginClass",
							kDefaultPluginName);
					return null;
				}
			}
			if (_plugin == null) {
				_plugin = PluginHelper
						.getInstance(_pluginClass, null);
				if (_plugin != null)
				{
					_plugin.init();
				}
				else
				{
					AnalyticsHelper.onEvent(
							Utility.getCurrentContext(),
							"PluginInstance",
							kDefaultPluginName);
				}
			}
			return _plugin;
		}
		return null;
	}
	/**
	 * Returns only the cached instance; unlike innerGetPlugin, it never triggers loading.
	 */
	public synchronized IDataPlugin getPlugin()
	{
		
		return _plugin;
	}
	public int getCurrentVersion() {
		// If the plugin itself reports 0, the query repeats on each call.
		if (_currentVersion == 0) {
			IDataPlugin plugin = getPlugin();
			if (plugin != null) {
				
				_currentVersion = plugin.getVersion();
			}
		}
		return _currentVersion;
	}

	private synchronized void loadDefaultPlugin() {
		if (_context == null)
			return;
		String defName = kDefaultPluginName + ".jar";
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
		if (_defaultPlugin == null)
			return;
		boolean md5Success = false;
		// The extracted copy is reused only when its MD5 matches the asset's; a missing or
		// differing copy is overwritten.
		if (pluginReader != null && _defaultPlugin.exists()) {
			String left = MD5Util.getFileMD5Checksum(_defaultPlugin);
			String right = MD5Util.getAssetsMD5Checksum(defName, _context);
			md5Success = left.equals(right);
		}
		FileOutputStream writer = null;
		try {
			if ((pluginReader != null && !_defaultPlugin.exists())
					|| !md5Success) {
				String folder = _defaultPlugin.getParent();
				File folderFile = new File(folder);
				if (!folderFile.exists()) {
					folderFile.mkdir();
				}
				writer = new FileOutputStream(
						_defaultPlugin, false);
				Utility.copyStream(pluginReader, writer);
				pluginReader.close();
				pluginReader = null;
				writer.close();
				writer = null;
			}
		} catch (IOException e) {
			// On a failed copy the partial jar is deleted, so a truncated file is not loaded
			// later.
			e.printStackTrace();
			Utility.closeStream(writer);
			writer = null;
			Utility.deleteFile(_defaultPlugin);
		} finally {
			if (pluginReader != null)
				try {
					pluginReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			Utility.closeStream(writer);
		}
	}

	/**
	 * The live plugin's destory is called before the reference is dropped.
	 */
	private void clearCachedClass() {
		_pluginClass = null;
		_classLoader = null;
		_currentVersion = 0;
		if (_plugin != null) {

			_plugin.destory();
			_plugin = null;
		}
	}
}
