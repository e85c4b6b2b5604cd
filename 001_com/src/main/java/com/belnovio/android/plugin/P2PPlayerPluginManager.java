/*
 * Manages a peer-to-peer player that is loaded at runtime from a jar. The constructor copies the
 * bundled asset jar into the app files directory and then calls load(). load() builds a class
 * loader over the bundled and downloaded jars, creates the player class and calls its init,
 * falling back step by step when no player comes out. sync() downloads a newer jar when the online
 * version is higher than the current one, then reloads. For playback, isP2P stores the url,
 * prepareP2PPlayer starts the channel and a 500 ms polling timer, and the timer passes the ready
 * url to the callback. load, unLoad and player creation lock the instance, while the timer fields
 * use their own lock.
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
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class P2PPlayerPluginManager implements IPlugin {
	public static final String kLogTag = P2PPlayerPluginManager.class.getSimpleName();
    public final static String      kDefaultPluginName = "MoliTVP2PPlayer";
    /**
     * Copy of the asset jar under the app files directory; loadDefaultPlugin rewrites it when it
     * is missing or its MD5 differs from the asset.
     */
    private File                    _defaultPlugin = null;//local path
    /**
     * Jar written by sync into the app data path; load deletes it when loading yields no player,
     * then retries.
     */
    private File                    _downloadPlugin = null;
    private ClassLoader             _classLoader = null;
    private final Context           _context;
    private String                  _p2pUrl = null;
    private Class<IP2PPlayer>       _p2pPlayerClass = null;
    private IP2PPlayerReadyCallback _callback = null;
    private IP2PPlayer              _mPlayer = null;
    /**
     * Cached plugin version, where 0 means unknown, so getCurrentVersion asks the live player;
     * clearCachedClass resets it and a successful sync sets it.
     */
    private int                     _currentVersion = 0;
    private Object        			_timerLock = new Object();
    /**
     * Set while a sync runs so a concurrent sync call returns false at once instead of downloading
     * twice.
     */
    private boolean					_isSyncing = false;
    /**
     * Polling timer for the current channel; it is read and replaced only under _timerLock.
     */
    private Timer   				_mLoadTimer = null;
    
    public P2PPlayerPluginManager(Context context) {
    	_context = context;
    	
    	String downloadFolder = BaseSetting.getAppDataPath();
    	String downloadPath = downloadFolder + "/" + kDefaultPluginName + ".jar";
    	_downloadPlugin = new File(downloadPath); 
        
        String pluginFolder = context.getFilesDir().getPath() + "/plugin";
        String pluginPath = pluginFolder + "/" + kDefaultPluginName + ".jar";
        _defaultPlugin = new File(pluginPath);
        
        // Order matters: the bundled jar must be on disk before load builds the class loader over
        // it.
        loadDefaultPlugin();
        load();
    }
    
    public synchronized boolean load()
    {
    	// Clearing the loader and class makes innerGetP2PPlayer rebuild them from the files now on
    	// disk; an existing _mPlayer is kept, which is why reload calls unLoad first.
    	clearCachedClass();
    	IP2PPlayer plugin = innerGetP2PPlayer();
    	if(plugin == null)
    	{
    		// First fallback: drop the downloaded jar and retry with only the bundled copy.
    		clearCachedClass();
    		Utility.deleteFile(_downloadPlugin);
    		plugin = innerGetP2PPlayer();
    	}
    	if(plugin == null)
    	{
    		// Second fallback: delete the bundled copy, copy it again from assets and retry.
    		clearCachedClass();
    		Utility.deleteFile(_defaultPlugin);
    		loadDefaultPlugin();
    		plugin = innerGetP2PPlayer();
    	}
		
		// Reports Null when every attempt failed, Latest when the loaded version is at least the
		// configured plugin_version_P2P_Player (default 0), and Old otherwise.
		if(plugin==null){
			AnalyticsHelper.onEvent(Utility.getContext(),"PluginLoadResult_Null",P2PPlayerPluginManager.kDefaultPluginName);
		}
		else if(plugin.getVersion()>=BaseSetting.getConfigInt("plugin_version_P2P_Player", 0)){
			AnalyticsHelper.onEvent(Utility.getContext(),"PluginLoadResult_Latest",P2PPlayerPluginManager.kDefaultPluginName);
		}
		else{
			AnalyticsHelper.onEvent(Utility.getContext(),"PluginLoadResult_Old",P2PPlayerPluginManager.kDefaultPluginName);
		}
		return (plugin != null);
    }

    @Override public synchronized void unLoad()
    {
    	clearCachedClass();
    	// Stops polling before destroy so no further timer runs call into the destroyed player.
    	stopLoadTimer();
    	if(_mPlayer != null)
    		_mPlayer.destroy();
    	_mPlayer = null;
    }
    
    @Override public void reload()
    {
    	// Used by sync after a download so the new jar is read with a fresh class loader and a new
    	// player instance.
    	unLoad();
    	load();
    }
    
    @Override public void init()
    {
    	
    }
    
    @Override public void destroy()
    {
    	unLoad();
    }
    
    private void clearCachedClass()
    {
    	_p2pPlayerClass = null;
        _classLoader = null;
        _currentVersion = 0;
    }
    
    /**
     * optSuccess starts true, so a call that needs no update reports success; when an update is
     * needed, the download result decides. Example: current version 5 and online version 7 means
     * download, reload, then record 7.
     */
    public boolean sync(long version, String pluginUrl)
    {
    	boolean optSuccess = false;
    	// Only the flag check is locked; the download runs outside the lock, so load and the
    	// player calls are not held up meanwhile.
    	synchronized (this) {
    		if(_isSyncing)
    			return optSuccess;
    		_isSyncing = true;
    	}
    	try
    	{
    		optSuccess = true;
    		
    		int currentVersion = getCurrentVersion();
    		boolean needUpdate = currentVersion < version;
    		
    		Utility.LogD(kLogTag, "p2pplayer plugin version: " + currentVersion + " version_online: " + version);
    		if(needUpdate)
    		{
    			if(_downloadPlugin.exists())
    			{
    				boolean success = _downloadPlugin.delete();
    				if(!success)
    				{
    					Utility.LogE(kLogTag, "can not delete download plugin file for downloading new one.");
    					optSuccess = false;
    				}
    			}
    			
    			if(pluginUrl != null && pluginUrl.length() > 0)
				{
					IResourceInfo info = new LibUrlResInfo(pluginUrl);
					if(null != info)
			        {
						// Downloads through the factory's shared resource manager; a return of 0
						// counts as success.
						int ret = PluginFactory.single().getResManager().getDownloader().downloadSync(_downloadPlugin, info );
						optSuccess = ret == 0;
			        }
				}
				else
				{
					optSuccess = false;
				}
    			
    			if(optSuccess)
    			{
    				reload();
    				// Set after reload because clearCachedClass inside it resets _currentVersion
    				// to 0; the long version is narrowed to int.
    				_currentVersion = (int)version;
    				
    			}else
    			{
    				AnalyticsHelper.onEvent(Utility.getCurrentContext(),"PluginUpgradeFailed",P2PPlayerPluginManager.kDefaultPluginName);
    			}
    		}
    	}
    	finally
    	{
    		// Cleared in finally so an exception in the download or reload does not leave every
    		// later sync refused.
    		synchronized (this) {
    			_isSyncing = false;
    		}
    	}
    	
    	return optSuccess;
    }
    
	public int getCurrentVersion()
	{
		// Reads the version from the player lazily and caches it; returns 0 when there is neither
		// a cached value nor a player.
		if(_currentVersion == 0 && _mPlayer != null)
		{
			_currentVersion = _mPlayer.getVersion();
		}
		return _currentVersion;
	}

    public void stopP2PPlayer()
    {
    	stopLoadTimer();
    	// Stops the channel only if the stored url is still one the player accepts.
    	if(_mPlayer != null&&_mPlayer.isP2PUrl(_p2pUrl))
			_mPlayer.stopChannel(_p2pUrl);
    }
    
    public boolean isP2P(String url)
    {
    	// Also cancels any pending readiness poll; the url is stored only when the player accepts
    	// it, otherwise the previous one stays.
    	stopLoadTimer();
    	boolean result = false;
    	if (_mPlayer != null && _mPlayer.isP2PUrl(url))
    	{
    		_p2pUrl = url;
    		result = true;
    	}
    	return result;
    }
    
    public void setPreparedCallback(IP2PPlayerReadyCallback callback)
    {
    	_callback = callback;
    }
    
    public void prepareP2PPlayer()
    {
    	// Needs isP2P to have stored a url and a loaded player; otherwise nothing happens.
    	if(_p2pUrl != null && _p2pUrl.length() > 0 && _mPlayer != null)
    	{
    		stopLoadTimer();
    		_mPlayer.startChannel(_p2pUrl);
    		starLoadTimer(_mPlayer);
    	}
    }
    
    /**
     * Replaces any earlier timer and polls the player every 500 ms, after a first 500 ms delay,
     * until it reports the url ready.
     */
    private void starLoadTimer(final IP2PPlayer p2p)
	{
    	synchronized (_timerLock) {
    		if(_mLoadTimer != null)
    		{
    			_mLoadTimer.cancel();
    			_mLoadTimer.purge();
    			_mLoadTimer = null;
    		}
    		final Timer timer = new Timer();
    		// Captured at start so later isP2P calls do not change the url this task polls.
    		final String url = _p2pUrl;
    		_mLoadTimer = timer;
    		_mLoadTimer.schedule(new TimerTask() {
    			public void run() {
    				try {
    					if (p2p.isP2PUrlReady(url)) {

    						Map<String, String> header = p2p.getHttpHeader(url);
    						String readyUrl = p2p.getP2PUrl(url);
    						synchronized (_timerLock) {
    							// The identity check drops a run whose timer was replaced or
    							// stopped after the readiness check, so a stale channel never
    							// reaches the callback.
    							if (_mLoadTimer != timer)
    								return;
    							stopLoadTimer();
    							// _p2pUrl now holds the playable url, which stopP2PPlayer and
    							// getP2PLog use afterwards.
    							P2PPlayerPluginManager.this._p2pUrl = readyUrl;
    						}
    						if (P2PPlayerPluginManager.this._callback != null) {
    							// Players with a version above 201409210 get the header-aware
    							// callback, with an empty header map passed as null; older ones
    							// get the url only.
    							if (getCurrentVersion() > 201409210) {
    								if (header != null&&header.size() > 0)
    									P2PPlayerPluginManager.this._callback.P2PPlayerReadyCallbackWithHttpHeader(readyUrl, header);
    								else
    									P2PPlayerPluginManager.this._callback.P2PPlayerReadyCallbackWithHttpHeader(readyUrl, null);
    							}
    							else
    								P2PPlayerPluginManager.this._callback.P2PPlayerReadyCallback(readyUrl);
    						}
    					}


    				} catch (Exception e) {
    				}
    			}
    		}, 500L, 500L);
		}
	}
    
    private void stopLoadTimer()
    {
    	// May be called from inside the timer task while it already holds _timerLock; Java
    	// monitors are reentrant, so the same thread enters again.
    	synchronized (_timerLock) {
    		if(_mLoadTimer != null)
    		{
    			_mLoadTimer.cancel();
    			_mLoadTimer.purge();
    			_mLoadTimer = null;
    		}
		}
    }

    private String getPluginClassName() {
        return "com.belnovio.p2pplayer.P2PPlayerDelegate";
    }

    public ClassLoader getClassLoader()
    {
    	// Built once over both jar files and cached until clearCachedClass; a null result is
    	// reported and tried again on the next call.
    	if (null == _classLoader) {
    		_classLoader = PluginHelper.getClassLoader(_context, _defaultPlugin, _downloadPlugin);
    		if(_classLoader == null)
    		{
    			AnalyticsHelper.onEvent(Utility.getCurrentContext(),"PluginClassLoader",P2PPlayerPluginManager.kDefaultPluginName);
    		}
    	}
    	return _classLoader;
    }
    
    
    /**
     * Returns null when there is no loader, or the class is missing or does not implement
     * IP2PPlayer; otherwise it creates the player with no arguments and inits it once, then reuses
     * it.
     */
    public synchronized IP2PPlayer innerGetP2PPlayer() {
    	IP2PPlayer player = null;
        ClassLoader loader = getClassLoader();
        if (loader != null) {
        	if(_p2pPlayerClass == null)
        	{
        		_p2pPlayerClass = PluginHelper.loadClass(loader, getPluginClassName());
        		// The type check backs the Class<IP2PPlayer> that loadClass returns.
        		if (_p2pPlayerClass == null || !IP2PPlayer.class.isAssignableFrom(_p2pPlayerClass)) {
        			Utility.LogD("MoliTVP2PPlayer", "can't load " + getPluginClassName());
        			AnalyticsHelper.onEvent(Utility.getCurrentContext(),"PluginClass",P2PPlayerPluginManager.kDefaultPluginName);
        			return player;
        		}   		
        	}
        	
        	if(_mPlayer == null)
        	{
        		_mPlayer = PluginHelper.getInstance(_p2pPlayerClass, new Object[0]);
        		if(_mPlayer == null){
        			AnalyticsHelper.onEvent(Utility.getCurrentContext(),"PluginInstance",P2PPlayerPluginManager.kDefaultPluginName);
        		}
        		else
        		{
        			_mPlayer.init();
        		}
        	}
        	player = _mPlayer;
        }
        return player;
    }
    
    public synchronized IP2PPlayer getP2PPlayer()
    {
    	return _mPlayer;
    }
    
    /**
     * Copies the asset jar to _defaultPlugin unless an existing file already has the same MD5 as
     * the asset.
     */
    private synchronized void loadDefaultPlugin()
    {
    	if(_context == null) return;
    	String defName = kDefaultPluginName + ".jar";
    	AssetManager assetManager = _context.getAssets(); 
		InputStream pluginReader = null; 
		int pluginSize = 0;
		try {
			pluginReader = assetManager.open(defName);
			pluginSize = pluginReader.available();
		} catch (Exception ex) {
			ex.printStackTrace();
		} 
		// If the asset could not be opened there is nothing to copy.
		if (pluginReader == null || _defaultPlugin == null)
			return;
		
		boolean md5Success = false;
		if (pluginReader != null && _defaultPlugin.exists()) {
			// check md5 checksum 			
			String left = MD5Util.getFileMD5Checksum(_defaultPlugin); 
			String right = MD5Util.getAssetsMD5Checksum(defName, _context); 
			if (left == null || !left.equals(right)) {
				md5Success = false;
			} else {
				md5Success = true;
			}
		}

		FileOutputStream writer = null; 
		try {
			// Because pluginReader is non-null here and md5Success stays false for a missing file,
			// a copy happens whenever the checksum check did not pass.
			if (pluginReader != null && !_defaultPlugin.exists() || !md5Success) {
				String folder = _defaultPlugin.getParent();
				if (folder != null) {
					File folderFile = new File(folder);
					if (!folderFile.exists()) {
						// Only the plugin folder is created; its parent is the app files
						// directory.
						folderFile.mkdir();
					}
					writer = new FileOutputStream(_defaultPlugin, false);
					Utility.copyStream(pluginReader, writer);
					pluginReader.close();
					pluginReader = null;
					writer.close();
					writer = null;
				}
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			// A partial copy is deleted so a later checksum check or load does not use it.
			Utility.deleteFile(_defaultPlugin);
		} finally {
			// Closes streams left open when the copy was skipped or failed.
			try{
				if (null != pluginReader) {
					pluginReader.close();
					pluginReader = null;
				}
			}catch(IOException e){
				e.printStackTrace();
			}
			
			try{
				if( null != writer){
					writer.close();
					writer = null;
				}
			}catch(IOException e){
				e.printStackTrace();
			}
		}
    }
	public JSONObject getP2PLog(){
		// Returns null for players older than 201410150, or when there is no stored url or no
		// player.
		if (getCurrentVersion() < 201410150 || _p2pUrl == null || _p2pUrl.length() <= 0 || _mPlayer == null)
			return null;
		return _mPlayer.getLog(_p2pUrl);
	}
	@Override
	public boolean isLoaded() {
		return _mPlayer != null;
	}
}
