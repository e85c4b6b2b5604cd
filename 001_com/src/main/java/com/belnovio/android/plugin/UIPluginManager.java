/*
 * Manages a UI plugin that is loaded from a jar at run time. The constructor copies a jar bundled
 * in the app assets into the app files folder, then loads a delegate class through a class loader
 * built from that copy and from a downloaded jar. If loading fails, load() first deletes the
 * downloaded jar, then re-copies the bundled jar, and reports the outcome through analytics.
 * sync() downloads a newer jar when the online version is higher, and it refuses to start while
 * another sync runs or the player plugin is working. The class loader, class, instance and version
 * are cached together and reset together by clearCachedClass.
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

public class UIPluginManager implements IPlugin{
    /**
     * Copy of the bundled asset jar under the app files folder; loadDefaultPlugin rewrites it
     * whenever its MD5 differs from the asset.
     */
    private File _defaultPlugin = null;
    /**
     * Target of sync downloads under the app data path; load deletes it when no plugin can be
     * built with it.
     */
    private File _downloadPlugin = null;
    private ClassLoader _classLoader = null;
    private Class<IUIPlugin> _pluginClass = null;
    private IUIPlugin _plugin;
    /**
     * Zero means not yet known; getCurrentVersion fills it from the plugin, and clearCachedClass
     * resets it.
     */
    private int _currentVersion;
    private Context _context;
    /**
     * Read and written only under synchronized(this), so at most one sync runs at a time.
     */
    private boolean _isSyncing = false;

    public final static String kDefaultPluginName = "UIPlugin";
    public final static String kLogTag = UIPluginManager.class.getSimpleName();

    public UIPluginManager(Context context) {
        _context = context;
        String downloadFolder = BaseSetting.getAppDataPath();
        String downloadPath = downloadFolder + "/" + "UIPlugin" + ".jar";
        _downloadPlugin = new File(downloadPath);

        String pluginFolder = context.getFilesDir().getPath() + "/plugin";
        String pluginPath = pluginFolder + "/" + "UIPlugin" + ".jar";
        _defaultPlugin = new File(pluginPath);

        // The jar copy must exist before init, because init builds the class loader from that
        // file.
        loadDefaultPlugin();
        this.init();
    }

    @Override
    public boolean load() {
        // Clearing the cache first forces a new class loader, so files changed since the last load
        // are picked up.
        clearCachedClass();
        IUIPlugin pm = this.innerGetPluginManager();
        // First fallback: without the downloaded jar, the loader is built again from the bundled
        // copy.
        if(pm == null) {
            clearCachedClass();
            Utility.deleteFile(_downloadPlugin);
            pm = this.innerGetPluginManager();
        }
        // Second fallback: the copy is deleted and written again from the asset, in case the file
        // on disk is damaged.
        if(pm == null) {
            clearCachedClass();
            Utility.deleteFile(_defaultPlugin);
            this.loadDefaultPlugin();
            pm = this.innerGetPluginManager();
        }
        // Example: a plugin at version 3 with config value 5 is reported as Old; if the config key
        // is absent, the default of 0 makes any non-negative version count as Latest.
        if (pm == null)
            AnalyticsHelper.onEvent(Utility.getContext(), "PluginLoadResult_Null", "UIPlugin");
        else if (pm.getVersion() >= BaseSetting.getConfigInt("plugin_version_uiplugin", 0))
            AnalyticsHelper.onEvent(Utility.getContext(), "PluginLoadResult_Latest", "UIPlugin");
        else
            AnalyticsHelper.onEvent(Utility.getContext(), "PluginLoadResult_Old", "UIPlugin");
        return pm!=null;
    }

    @Override
    public void unLoad() {
        clearCachedClass();
    }

    @Override
    public void reload() {
        // clearCachedClass would destroy the instance, so the reload is skipped while the player
        // plugin is working.
        if(!this.isWorking()) {
            this.unLoad();
            this.load();
        }
    }

    @Override
    public void init() {
        this.load();
    }

    @Override
    public void destroy() {
        this.unLoad();
    }

    @Override
    public boolean sync(long version, String pluginUrl) {
        boolean optSuccess = false;
        // The check and the set happen under one lock, so a second caller gets false instead of
        // starting a parallel download.
        synchronized (this) {
            if(_isSyncing || this.isWorking()) {
                return optSuccess;
            }
            else {
                _isSyncing = true;
            }
        }
        try {
        // Starts as true so that no update counts as success: current 5 against online 5 gives
        // needUpdate false and returns true.
        optSuccess = true;
        int currentVersion = this.getCurrentVersion();
        boolean needUpdate = currentVersion < version;
        Utility.LogD(kLogTag, "UIPlugin version: " + currentVersion + " version_online: " + version);
        if (needUpdate) {
            if (_downloadPlugin.exists()) {
                boolean success = _downloadPlugin.delete();
                if (!success) {
                    Utility.LogE(kLogTag, "can not delete download plugin file for downloading new one.");
                    optSuccess = false;
                }
            }
            if (pluginUrl != null && pluginUrl.length() > 0) {
                IResourceInfo info = new LibUrlResInfo(pluginUrl);
                if(info != null) {
                    // A downloader result of 0 means success; this result replaces any earlier
                    // failure from the delete.
                    int err = PluginFactory.single().getResManager().getDownloader().downloadSync(_downloadPlugin, info);
                    optSuccess = (err == 0);
                }
            } else {
                optSuccess = false;
            }
            if (optSuccess) {
                this.reload();
                // Set after reload, because reload clears the cached version to 0 and nothing
                // reads the version back from the new plugin.
                _currentVersion = (int)version;
            } else {
                AnalyticsHelper.onEvent(Utility.getCurrentContext(), "PluginUpgradeFailed", "UIPlugin");
            }
        }
        } finally {
            // The flag is cleared in finally, so a thrown download error does not block every
            // later sync.
            synchronized (this) {
                _isSyncing = false;
            }
        }
        return optSuccess;
    }

    private String getPluginClassName() {
        return "com.belnovio.uiplugin.UIPluginDelegate";
    }

    public ClassLoader getClassLoader() {
        // Built lazily and cached until clearCachedClass sets it to null.
        if (_classLoader == null) {
            _classLoader = PluginHelper.getClassLoader(_context, _defaultPlugin, _downloadPlugin);
            if(_classLoader == null) {
                AnalyticsHelper.onEvent(Utility.getCurrentContext(), "PluginClassLoader", "UIPlugin");
            }
        }
        return _classLoader;
    }

    /**
     * Returns null if there is no loader, if the class is missing, or if the class does not
     * implement IUIPlugin; otherwise it creates the instance once and calls init on it.
     */
    private synchronized IUIPlugin innerGetPluginManager() {
        IUIPlugin pManager = null;
        ClassLoader cLoader = this.getClassLoader();
        if (cLoader != null) {
            if (_pluginClass == null) {
                _pluginClass = PluginHelper.loadClass(cLoader,
                        this.getPluginClassName());
                if (_pluginClass == null
                        || !IUIPlugin.class
                                .isAssignableFrom(_pluginClass)) {
                    Utility.LogD(kLogTag, "can't load " + this.getPluginClassName());
                    AnalyticsHelper.onEvent(Utility.getCurrentContext(), "PluginClass", "UIPlugin");
                    return pManager;
                }
            }
            if (_plugin == null) {
                _plugin = PluginHelper.getInstance(_pluginClass, null);
                if(_plugin != null) {
                    _plugin.init();
                } else {
                    AnalyticsHelper.onEvent(Utility.getCurrentContext(), "PluginInstance", "UIPlugin");
                }
            }
            pManager = _plugin;
        }
        return pManager;
    }

    /**
     * Returns only the cached instance and never triggers a load.
     */
    public synchronized IUIPlugin getPluginManager() {
        return _plugin;
    }

    public IPlayerUIPlugin getPlayerUIPlugin() {
        // Plugin code comes from a loaded jar, so any Throwable is caught and the method returns
        // null.
        try {
            IUIPlugin manager = this.getPluginManager();
            if(manager != null) {
                BaseUIPlugin pp = manager.getUIPlugin(UIPluginType.Player);
                if(pp!=null && pp instanceof IPlayerUIPlugin) {
                    return (IPlayerUIPlugin)pp;
                }
            }
        } catch (Throwable t) {
            if(t != null) {
                t.printStackTrace();
            }
        }
        return null;
    }

    public int getCurrentVersion() {
        // While the plugin is absent or reports 0, each call queries it again.
        if (_currentVersion == 0) {
            IUIPlugin u = this.getPluginManager();
            if (u != null) {
                _currentVersion = u.getVersion();
            }
        }
        return _currentVersion;
    }

    /**
     * Writes the asset jar to disk only when the copy is missing or its MD5 checksum differs from
     * the asset's.
     */
    synchronized private void loadDefaultPlugin() {
        if(_context == null) {
            return;
        }
        String defName = kDefaultPluginName + ".jar";
        AssetManager am = _context.getAssets();
        // read source
        InputStream reader = null;
        int bufferSize = 0;
        try {
            reader = am.open(defName);
            bufferSize = reader.available();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (reader!=null && _defaultPlugin!=null) {
            boolean md5Check = false;
            if (reader!=null && _defaultPlugin.exists()) {
                String source = MD5Util.getFileMD5Checksum(_defaultPlugin);
                String target = MD5Util.getAssetsMD5Checksum(defName, _context);
                md5Check = source.equals(target);
            }
            // write to files
            try {
                // An unchanged copy is left alone; in that case the still-open reader is closed in
                // finally.
                if ((reader!=null && !_defaultPlugin.exists()) || !md5Check) {
                    String folder = _defaultPlugin.getParent();
                    File folderFile = new File(folder);
                    if (!folderFile.exists()) {
                        folderFile.mkdir();
                    }
                    FileOutputStream writer = new FileOutputStream(_defaultPlugin, false);
                    try {
                        Utility.copyStream(reader, writer);
                    } finally {
                        writer.close();
                    }
                    reader.close();
                    // Setting reader to null keeps the finally block from closing it a second
                    // time.
                    reader = null;
                }
            } catch (IOException e) {
                // the reader is closed below
                e.printStackTrace();
                // The copy may be partly written, so it is deleted and not left for the class
                // loader.
                Utility.deleteFile(_defaultPlugin);
            } finally
            {
                if(reader!=null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Resets everything together, because a class or instance from the old loader must not outlive
     * that loader.
     */
    private void clearCachedClass() {
        this._pluginClass = null;
        this._classLoader = null;
        this._currentVersion = 0;
        if(this._plugin!=null) {
            this._plugin.destory();
            this._plugin = null;
        }
    }

    /**
     * Only the Player plugin is checked; its isWorking result blocks reload and sync.
     */
    private boolean isWorking() {
        if(this._plugin!=null) {
            BaseUIPlugin bup = this._plugin.getUIPlugin(UIPluginType.Player);
            if(bup!=null && bup.isWorking()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isLoaded() {
        return this._plugin != null;
    }

    public static enum UIPluginType {
        Player,
    }
}
