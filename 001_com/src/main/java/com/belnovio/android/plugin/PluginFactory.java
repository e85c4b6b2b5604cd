/*
 * Creates and caches one plugin manager per id and shares one resource manager rooted at the
 * plugin and temp directories. single() builds the process-wide instance lazily from the
 * application context. create() returns the cached manager for a known id, constructs and
 * registers it on first use, and returns null for an unknown id. The typed getters cast create's
 * result, and the convenience getters go through a manager to the plugin inside it, returning null
 * whenever a step is absent. destroyAll destroys each registered manager and empties the cache, so
 * later calls build fresh ones.
 */
package com.belnovio.android.plugin;

import android.content.Context;

import com.belnovio.android.common.BaseSetting;
import com.belnovio.android.resource.ResourceManager;
import com.belnovio.android.util.Utility;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public final class PluginFactory {
	public static final String kVideoParserId = "video_parser";
	public static final String kP2PPlayerId = "P2P_Player";
	public static final String kLuaParserId = "lua_parser";
	public static final String kDataPluginId = "dataplugin";
	public static final String kUIPluginId = "uiplugin";
	private static PluginFactory _instance = null;
	private HashMap<String, IPlugin> _pluginList = null;
	private Context _context = null;
	private ResourceManager mResManager = null;
	private File mWorkDir = null;
	private File mTempDir = null;

	/**
	 * Synchronized on the class so two threads calling it together do not build two instances.
	 */
	public static final synchronized PluginFactory single() {
		if (_instance == null)
			_instance = new PluginFactory(Utility.getContext());
		return _instance;
	}

	public PluginFactory(Context context) {
		_pluginList = new HashMap<String, IPlugin>();
		_context = context;
		mWorkDir = new File(BaseSetting.getPluginPath());
		mTempDir = new File(BaseSetting.getTempPath());
		// Only the temp directory is created here; the work directory is passed to ResourceManager
		// as is.
		if (false == mTempDir.exists()) {
			mTempDir.mkdirs();
		}
		mResManager = new ResourceManager(mWorkDir, mTempDir);
	}

	public void destroyAll() {
		// Each manager's destroy runs before the map is cleared; a later create builds a new
		// instance.
		for (Map.Entry<String, IPlugin> item : _pluginList.entrySet()) {
			IPlugin plugin = item.getValue();
			plugin.destroy();
		}
		_pluginList.clear();
	}

	public VideoParserPluginManager getParserPlugin() {
		// These casts rely on create mapping each id to its matching manager class.
		return (VideoParserPluginManager) create(kVideoParserId);
	}

	public P2PPlayerPluginManager getP2PPlugin() {
		return (P2PPlayerPluginManager) create(kP2PPlayerId);
	}

	public LuaPackageManager getLuaPkgManager() {
		return (LuaPackageManager) create(kLuaParserId);
	}

	public DataPluginManager getDataPluginManager() {
		return (DataPluginManager) create(kDataPluginId);
	}

	public UIPluginManager getUIPluginManager() {
		return (UIPluginManager) create(kUIPluginId);
	}

	public IDataPlugin getDataPlugin() {
		// Null when the manager or its plugin is absent.
		IDataPlugin plugin = null;
		DataPluginManager dpm = getDataPluginManager();
		if (dpm != null) {
			plugin = dpm.getPlugin();
		}
		return plugin;
	}

	public BaseUIPlugin getBaseUIPlugin(UIPluginManager.UIPluginType type) {
		BaseUIPlugin baseUIPlugin = null;
		UIPluginManager ui = getUIPluginManager();
		if (ui != null) {
			IUIPlugin manager = ui.getPluginManager();
			if (manager != null) {
				baseUIPlugin = manager.getUIPlugin(type);
			}
		}
		return baseUIPlugin;
	}

	public IPlayerUIPlugin getPlayerUIPlugin() {
		IPlayerUIPlugin playerUI = null;

		UIPluginManager ui = getUIPluginManager();
		if (ui != null) {
			playerUI = ui.getPlayerUIPlugin();
		}

		return playerUI;
	}

	public File getWorkDir() {
		return mWorkDir;
	}

	public File getTempDir() {
		return mTempDir;
	}

	public ResourceManager getResManager() {
		return mResManager;
	}

	public void resetPlugin(String pluginName) {
	}

	public synchronized boolean hasPlugin(String pluginName) {
		return _pluginList.containsKey(pluginName);
	}

	/**
	 * Construction runs under the factory lock, so for the P2P id the constructor's asset copy and
	 * jar load finish before any other create call proceeds.
	 */
	public synchronized IPlugin create(String pluginName) {
		IPlugin re = null;
		if (_pluginList.containsKey(pluginName)) {
			re = _pluginList.get(pluginName);
		} else if (pluginName.equals(kVideoParserId)) {
			re = new VideoParserPluginManager(_context);
			_pluginList.put(pluginName, re);
		} else if (pluginName.equals(kP2PPlayerId)) {
			re = new P2PPlayerPluginManager(_context);
			_pluginList.put(pluginName, re);
		} else if (pluginName.equals(kLuaParserId)) {
			re = new LuaPackageManager(_context);
			_pluginList.put(pluginName, re);
		} else if (pluginName.equals(kDataPluginId)) {
			re = new DataPluginManager(_context);
			_pluginList.put(pluginName, re);
		}else if (pluginName.equals(kUIPluginId)) {
			re = new UIPluginManager(_context);
			_pluginList.put(pluginName, re);
		}

		return re;
	}
}
