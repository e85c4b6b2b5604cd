/*
 * Manages a video-parser plugin that is loaded from a jar, and runs parse requests on a thread
 * pool. The constructor copies the bundled jar out of the assets when it is missing or its MD5
 * differs. It then calls init(), which loads the parser class and builds the pool, the two result
 * caches, an hourly temp-file cleanup timer and a TVSearchManager. Each asyncParse2 wraps a
 * request in VideoParserRunnable, which checks the cache, may try a Lua parser, then calls a
 * plugin parser and reports through the callback. sync() downloads a newer jar and reloads, and
 * destroy() tears everything down.
 */
package com.belnovio.android.plugin;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;

import com.belnovio.android.common.BaseSetting;
import com.belnovio.android.common.BuildType;
import com.belnovio.android.resource.IResourceInfo;
import com.belnovio.android.resource.LibUrlResInfo;
import com.belnovio.android.util.AnalyticsHelper;
import com.belnovio.android.util.LuaEngine;
import com.belnovio.android.util.MD5Util;
import com.belnovio.android.util.TimeExpiringLruCache;
import com.belnovio.android.util.Utility;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class VideoParserPluginManager implements IPlugin ,RejectedExecutionHandler, IParserContext
{
	/**
	 * 1000 * 60 * 10 = 600000 ms, the lifetime passed with each parse result stored in
	 * _cachedResults2.
	 */
	public static final long kDefaultLifeTime = 1000 * 60 * 10;	//缓存最长时间
	public static final String kDefaultPluginName = "DefaultVideoParser";
	public static final String kLogTag = VideoParserPluginManager.class.getSimpleName();
	private final Context _context;
	/**
	 * Built lazily by getClassLoader; clearCachedClass sets it back to null so the next load
	 * builds it again from the jar files as they are now.
	 */
	private ClassLoader _classLoader = null;
	/**
	 * Resolved once per load by innerGetParser; getParser and isLoaded only look at this field and
	 * never load anything themselves.
	 */
	private Class<IVideoParser> _parserClass = null;
	private File _innerPlugin = null;			//内置包
	private File _downloadPlugin = null;	//补丁包
	private File _customLibPath = null;		//算法动态库目录
	private IPluginLoger _loger;

	public VideoParserPluginManager(Context context) {
		_context = context;
		
		// Patch jar written by sync(); load() deletes it when no parser can be created from it.
		String path = BaseSetting.getAppDataPath() + "/" + kDefaultPluginName + ".jar";
		_downloadPlugin = new File(path);
		
		// Bundled jar and native library directory both sit under the app's files/plugin
		// directory.
		path = context.getFilesDir().getPath() + "/plugin";
		_innerPlugin = new File(path + "/" + kDefaultPluginName + ".jar");
		
		_customLibPath = new File(path, "lib");
		if(!_customLibPath.exists())
			_customLibPath.mkdirs();
		
		// Must run before init() so that load() can find the bundled jar on first start.
		loadDefaultPlugin();
		
		//加载一次试试。
		init();
	}

	public void setLoger(IPluginLoger loger){
		_loger = loger;
	}
	
	private synchronized void loadDefaultPlugin()
	{
		String asset = kDefaultPluginName + ".jar";
		AssetManager assetManager = _context.getAssets();
		InputStream is = null;
		int size = 0;
	    try {
	    	is = assetManager.open(asset);
	        size = is.available();
		} catch (IOException e) {
			e.printStackTrace();
		}

	    // If the asset could not be opened, is stays null and nothing is copied.
	    if(is != null){ //判断更新标准：md5不同或者_innerPlugin 不存在。
	    	boolean ok = false;
	    	if(is != null && _innerPlugin.exists()){
			    String oldChecksum = MD5Util.getFileMD5Checksum(_innerPlugin);
			    String newChecksum = MD5Util.getAssetsMD5Checksum(asset, _context);
			    // ok becomes true only when the stored jar exists and its checksum equals the
			    // asset's; otherwise it stays false and the copy below runs.
			    ok = oldChecksum.equals(newChecksum);
	    	}
	    	
	    	try{
				if(is != null && !_innerPlugin.exists() || !ok){
					String dir = _innerPlugin.getParent();
					File _filesDir = new File(dir);
					if (!_filesDir.exists())
						_filesDir.mkdir();
					// false truncates any old copy instead of appending to it.
					FileOutputStream os = new FileOutputStream(_innerPlugin, false);
					try {
					
		            Utility.copyStream(is, os);
					} finally {
		            os.close();
					}
		            is.close();
		            is = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
				// Removes a partly written jar, so the next call sees it missing and copies again.
				Utility.deleteFile(_innerPlugin);
			} finally {
				if(is != null)
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
	    }
	}
	
	/**
	 * 获取插件版本
	 * @return 版本号
	 */
	public int getCurrentVersion()
	{
		// 0 means not yet known; it is reset by clearCachedClass, and when no parser can be
		// created, 0 is returned and the lookup is tried again on the next call.
		if(_currentVersion == 0){
			IVideoParser parser = getParser();
			if(parser != null)
				_currentVersion = parser.getVersion();
		}
		return _currentVersion;
	}

	/**
	 * Read by worker threads in VideoParserRunnable.run for both the cache lookup and the cache
	 * store.
	 */
	private boolean _enableCache = true;
	private int _currentVersion = 0;
	
	public void setCacheEnable(boolean enable){
		_enableCache = enable;
	}
	
	private String getPluginClassName(){
		return "com.belnovio.videoparser.DefaultVideoParser";
	}
	
	private ThreadPoolExecutor _workerPool;
	/**
	 * Core and maximum thread counts for the pool built in init; its LinkedBlockingQueue has no
	 * bound, so once the core threads are busy, new tasks wait in the queue.
	 */
	public static final int kMaxWorkers = 10;
	public static final int kMaxPoolSize = 60;
	public static final int kMaxCachedResult = 100;
	/**
	 * Hourly cleanup threshold: above this many "~.tmp" files, this many of the oldest are
	 * deleted.
	 */
	private static final int kMaxTmpFile = 100;
	TimeExpiringLruCache<String, List<IParseResult>> _cachedResults2;

	/**
	 * Each overload needs _workerPool, which init creates and destroy sets to null; the overloads
	 * differ only in which parser and context the runnable will use.
	 */
	public void asyncParse2(IParseSource iParseSource, IVideoParserCallback callback, boolean enableUrlTest) {
		Runnable worker = new VideoParserRunnable(iParseSource, callback, enableUrlTest);
		_workerPool.execute(worker);
	}
	
	public void asyncParse2(IParseSource iParseSource, IVideoParserCallback callback, boolean enableUrlTest, IPluginLoger loger) {
		Runnable worker = new VideoParserRunnable(iParseSource, callback, enableUrlTest, loger);
		_workerPool.execute(worker);
	}
	
	public void asyncParse2(IParseSource iParseSource, IVideoParserCallback callback, IParserContext parserContext) {
		Runnable worker = new VideoParserRunnable(iParseSource, callback, parserContext);
		_workerPool.execute(worker);
	}
	
	public void asyncParse2(IParseSource iParseSource, IVideoParserCallback callback, IParserContext parserContext, IVideoParser videoParser) {
		Runnable worker = new VideoParserRunnable(iParseSource, callback, parserContext, videoParser);
		_workerPool.execute(worker);
	}
	
	/**只用于插件内部操作，对外要用getParser。*/
	private synchronized IVideoParser innerGetParser()
	{
		// Builds or reuses the class loader, resolves the plugin class once, checks it implements
		// IVideoParser and creates a new instance on every call; a null result is reported as an
		// analytics event.
		IVideoParser result = null;
		ClassLoader cl = getClassLoader();
		if(cl != null) {
			if (_parserClass == null){
				_parserClass = PluginHelper.loadClass(cl, getPluginClassName());
				if(_parserClass == null || !IVideoParser.class.isAssignableFrom(_parserClass)){
					Utility.LogD(kDefaultPluginName, "can't load " + getPluginClassName());
					AnalyticsHelper.onEvent(Utility.getCurrentContext(), "PluginClass", kDefaultPluginName);
					return result;
				}
			}
			result = PluginHelper.getInstance(_parserClass, null);
			if(result == null)
				AnalyticsHelper.onEvent(Utility.getCurrentContext(), "PluginInstance", kDefaultPluginName);
		}
		return result;
	}
	
	/**
	 * 获取解析器
	 * @return 解析器
	 */
	//此处不要求ClassLoader不为空。
	public synchronized IVideoParser getParser()
	{
		// Never loads the class, so it returns null until load() has set _parserClass; each call
		// yields a new instance, giving each worker its own parser.
		IVideoParser parser = null;		
		if (_parserClass != null){
			parser = PluginHelper.getInstance(_parserClass, null);
			if(parser == null)
				AnalyticsHelper.onEvent(Utility.getCurrentContext(), "PluginInstance", kDefaultPluginName);
		}
		return parser;
	}
	
	/**
	 * Registered on the pool in init; a rejected parse task reports failure code 12 to its
	 * callback, and other runnables are ignored.
	 */
	@Override
	public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
		if(r instanceof VideoParserRunnable)
			((VideoParserRunnable) r).handleRejectedExecution(executor);
	}
	
	/**
	 * Shared with TVSearchManager, which receives this cache in init.
	 */
	TimeExpiringLruCache<String, ITVSearchResult> _cachedTVResults;
	/**
	 * Filled and emptied by the pool's beforeExecute/afterExecute hooks on the worker threads;
	 * cancelAll reads it.
	 */
	private List<Runnable> running = Collections.synchronizedList(new ArrayList<Runnable>());

	/**
	 * Queued tasks are drained and dropped without any callback, while running tasks are
	 * interrupted; for example, with 3 queued and 2 running, drainTo returns 3 and two interrupts
	 * are sent.
	 */
	public final void cancelAll()
	{
		Utility.LogD(kDefaultPluginName, "canncel all parser thread");
		int size = 0;
		if(_workerPool != null){
			BlockingQueue<Runnable> queue = _workerPool.getQueue();
			if(queue.size() > 0){
				List<Runnable> tmp = new ArrayList<Runnable>();
				size = queue.drainTo(tmp);
				tmp.clear();
				Utility.LogD(kDefaultPluginName, size + " of queued tasks has been cannceled");
			}
	
			if(running.size() > 0){
				size = running.size();
				// Iterating a synchronizedList requires holding its lock; only add/remove are
				// locked automatically.
				synchronized (running) {
				for (int i = 0; i < running.size(); i++) {
					Runnable run = running.get(i);
					if(run instanceof VideoParserRunnable)
						((VideoParserRunnable)run).canncel();
					else if(run instanceof TVSearchRunnable)
						((TVSearchRunnable)run).canncel();
				}
				}
				Utility.LogD(kDefaultPluginName, size + " of running tasks has been cannceled");
				// Later afterExecute calls for these tasks find nothing to remove.
				running.clear();
			}
		}
	}

	/**
	 * Tries the current jar set, then retries after deleting the downloaded jar, then re-copies
	 * the bundled jar from the assets and tries again. It returns true in every case; the outcome
	 * shows only through isLoaded and the analytics events, which compare the version with config
	 * "plugin_version_video_parser" (default 0).
	 */
	@Override
	public synchronized boolean load()
	{
		clearCachedClass();
		IVideoParser parser = innerGetParser();
		if(parser == null){
			//外部包不可用，尝试使用内置包。				
			clearCachedClass();
			// Deletes the downloaded jar so the retry sees only the bundled one.
			Utility.deleteFile(_downloadPlugin);
			parser = innerGetParser();
		}
		if(parser == null){
			clearCachedClass();
			// Deleting first forces loadDefaultPlugin to copy the asset again even if the
			// checksums matched.
			Utility.deleteFile(_innerPlugin);
			loadDefaultPlugin();
			parser = innerGetParser();
		}
		
		if(parser == null){
			AnalyticsHelper.onEvent(Utility.getContext(), "PluginLoadResult_Null", kDefaultPluginName);
		}
		else if(parser.getVersion() >= BaseSetting.getConfigInt("plugin_version_video_parser", 0)){
			AnalyticsHelper.onEvent(Utility.getContext(), "PluginLoadResult_Latest", kDefaultPluginName);
		}
		else{
			AnalyticsHelper.onEvent(Utility.getContext(), "PluginLoadResult_Old", kDefaultPluginName);
		}
		
		return true;
	}

	@Override
	public synchronized void unLoad()
	{
		clearCachedClass();
	}

	/**
	 * Not synchronized itself; unLoad and load each take the lock separately.
	 */
	@Override
	public void reload()
	{
		unLoad();
		load();
	}

	/**
	 * Resetting the version together with the class makes getCurrentVersion ask the new parser.
	 */
	private void clearCachedClass()
	{
		_parserClass = null;
		_classLoader = null;
		_currentVersion = 0;
	}

	@Override
	public void init()
	{		  
		// Each resource below is created only while its field is null, so a repeated init reloads
		// the plugin but keeps the existing pool, caches, timer and search manager.
		load();

		if(_workerPool == null){	//_workerPool如果不为空，应该是还在解析没有释放。
			// Idle threads above the core count exit after 60 seconds.
			_workerPool = new ThreadPoolExecutor(kMaxWorkers, kMaxPoolSize, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>()){
				@Override
				protected void beforeExecute(Thread t, Runnable r) {
					super.beforeExecute(t, r);

					// add runnable to running queue
					running.add(r);
					
					Utility.LogD(kDefaultPluginName, "new task " + t.getName() + " " + r.hashCode());
				}
	
				@Override
				protected void afterExecute(Runnable r, Throwable t) {
					super.afterExecute(r, t);
	
					// remove runnable from running queue
					running.remove(r);
	
					Utility.LogD(kDefaultPluginName, "task done " + r.hashCode());
				}
			};
	
			// allowCoreThreadTimeOut exists from API level 9; it lets core threads exit after the
			// same 60-second idle time.
			if(Build.VERSION.SDK_INT >= 9)
				_workerPool.allowCoreThreadTimeOut(true);
	
			_workerPool.setRejectedExecutionHandler(this);
			   
			// In Dev and Beta builds each pool thread runs inside LuaEngine.globalInitial and
			// tryRemoveCurrent, the same build types for which run() may use the Lua parser.
			if(BaseSetting.getBuildType() == BuildType.Dev || BaseSetting.getBuildType() == BuildType.Beta) {
				_workerPool.setThreadFactory(new ThreadFactory() {
					@Override
					public Thread newThread(final Runnable r) {
						Thread t = new Thread() {
							@Override
							public void run() {
								try {
									LuaEngine.globalInitial();
									r.run();
								} finally {
									LuaEngine.tryRemoveCurrent();									
								}
							}
						};
						return t;
					}
				});			
			}		
		}
		
		if(_cachedTVResults == null)
			_cachedTVResults = new TimeExpiringLruCache<String, ITVSearchResult>(kMaxCachedResult);
		
		if(_cachedResults2 == null)
			_cachedResults2 = new TimeExpiringLruCache<String, List<IParseResult>>(kMaxCachedResult);
		
		// On start, deletes every file ending in "~.tmp" in the app file path; if the directory
		// cannot be listed, the resulting exception is caught and printed.
		try{
			File dir = new File(BaseSetting.getAppFilePath());
			File[] files = dir.listFiles();
			for(int i=0; i<files.length; i++){
				String fileName = files[i].getName();
				if(fileName.endsWith(_tmpFileExt)){
					Utility.deleteFile(files[i]);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		if(_timer == null){
			// Daemon timer, so it does not keep the process's threads alive.
			_timer = new Timer(true);
			if(_cleanTask == null){
			_cleanTask = new TimerTask(){
				@Override
				public void run() {
					try{
						File dir = new File(BaseSetting.getAppFilePath());
						File[] files = dir.listFiles(_filter);
						List<File> list = Arrays.asList(files);
						// Sorted oldest first by lastModified, then the first 100 are deleted;
						// with 130 temp files, the 100 oldest go and the 30 newest stay.
						if(list.size()>kMaxTmpFile){
							Collections.sort(list, new Comparator<File>() {
								@Override
								public int compare(File lhs, File rhs) {
									long l = lhs.lastModified(), r = rhs.lastModified();
									return l > r ? 1 : (l < r ? -1 : 0);
								}
							});
							for(int i=0; i<kMaxTmpFile; i++){
								File f = list.get(i);
								Utility.deleteFile(f);
							}
						}
					}
					catch (Exception e) {						
						e.printStackTrace();
					}
				}};
			}
			// First run after 10 s, then every 1000*60*60 = 3600000 ms (one hour).
			_timer.schedule(_cleanTask, 10000, 1000*60*60);
		}
		
		// The search manager shares this pool and the TV result cache.
		if(mSearchManager == null)
			mSearchManager = new TVSearchManager(_workerPool, _cachedTVResults);
	}

	@Override
	public void destroy()
	{
		// Tears down in order: search manager, timer, caches, then cancelAll before shutdown so
		// queued parse tasks are dropped, then the cached class; every field is set to null, so
		// init can build them again.
		if(mSearchManager != null){
			mSearchManager.ClearAllCache();
			mSearchManager = null;
		}
			
		if(_timer != null){
			_timer.cancel();
			_timer.purge();
			_timer = null;
		}
		if(_cleanTask != null){
			_cleanTask.cancel();
			_cleanTask = null;
		}

		if(_cachedTVResults != null){
			_cachedTVResults.evictAll();
			_cachedTVResults = null;
		}
			
		if(_cachedResults2 != null){
			_cachedResults2.evictAll();
			_cachedResults2 = null;
		}
		if(_workerPool != null){
			cancelAll();	//取消所有任务
			_workerPool.shutdown();
			_workerPool = null;
		}
		unLoad();		
	}

	/**
	 * One parse request, run on a pool thread; every outcome goes to mCallback when it is
	 * non-null.
	 */
	private class VideoParserRunnable implements Runnable
	{
		protected IParseSource mSource;
		protected IVideoParserCallback mCallback;
		protected boolean mEnableUrlTest;
		protected IPluginLoger mLoger = null;
		protected IParserContext mParserContext = null;
		protected IVideoParser mDefaultParser = null;
		/**
		 * Set when run starts; while the task is still queued it is null and canncel does nothing.
		 */
		protected Thread _workThread;

		public VideoParserRunnable(IParseSource iParseSource, IVideoParserCallback callBack, IParserContext parserContext){
			mSource = iParseSource;
			mCallback =  callBack;
			mParserContext = parserContext;
			// The context constructors need a non-null parserContext, whose enableUrlTest supplies
			// the URL-test flag.
			mEnableUrlTest = mParserContext.enableUrlTest();
		}
		public VideoParserRunnable(IParseSource iParseSource, IVideoParserCallback callBack, IParserContext parserContext, IVideoParser videoParser){
			mSource = iParseSource;
			mCallback =  callBack;
			mParserContext = parserContext;
			mEnableUrlTest = mParserContext.enableUrlTest();
			mDefaultParser = videoParser;
		}
		public VideoParserRunnable(IParseSource iParseSource, IVideoParserCallback callBack, boolean enableUrlTest) {
			mSource = iParseSource;
			mCallback =  callBack;
			mEnableUrlTest = enableUrlTest;
		}
		public VideoParserRunnable(IParseSource iParseSource, IVideoParserCallback callBack, boolean enableUrlTest, IPluginLoger loger) {
			mSource = iParseSource; 
			mCallback =  callBack;
			mEnableUrlTest = enableUrlTest;
			mLoger = loger;
		}

		@Override
		public void run() {
			_workThread = Thread.currentThread();
			
			// An empty source fails with code 5 before the cache or any parser is touched.
			if(mSource == null || Utility.stringIsEmpty(mSource.getParseSource())){
				if(mCallback != null){
					ParserException pe = new ParserException(5, "parse source is empty");
					mCallback.parseFailed(mSource, pe);
				}
				return;
			}

			String threadName = Thread.currentThread().getName();
			// Pool threads are reused, so the prefix check keeps the name from gaining "Parser :"
			// again on every task.
			if(!threadName.startsWith("Parser"))	//在线程池里复用
				Thread.currentThread().setName("Parser :"+threadName);

			List<IParseResult> result = null;
			String url = mSource.getParseSource();
			if(_enableCache) {
				// Only the lookup is skipped for these three hosts; the store after a successful
				// parse still runs.
				if(url.indexOf("pan.baidu.com")>0 || url.indexOf("iqiyi.com")>0 || url.indexOf("yunpan.360.cn")>0){
					Utility.LogD(kDefaultPluginName, "baidu iqiyi not use cache");
				}
				else {
					result = _cachedResults2.get(url);
				}
				if (result != null) {
					// true marks the result as served from the cache.
					if(mCallback != null)
						mCallback.parseSuccess2(mSource, result, true);
					return;
				}
			}
			// The Lua parser is tried only with this config flag set in a Dev or Beta build; its
			// ParserException is only logged, leaving result null so the plugin parser runs next.
			boolean enableLua = BaseSetting.getConfigBoolean("config_enable_lua_parse", false);
			if(enableLua && (BaseSetting.getBuildType() == BuildType.Dev || BaseSetting.getBuildType() == BuildType.Beta)) {
				IVideoParser tmpParser = new LuaParser(PluginFactory.single().getLuaPkgManager());
				tmpParser.setTestZeroUrlEnable(mEnableUrlTest);
				try {
					result = tmpParser.parse2(mSource, VideoParserPluginManager.this);
				}
				catch(ParserException e) {
					Utility.LogD(kLogTag, "lua parser error " + e.getMessage());
				}
			}
			if(result == null) {
				// A parser passed to the constructor wins; otherwise a new instance comes from
				// getParser, which is null when no plugin is loaded.
				IVideoParser parser = mDefaultParser;
				if(parser == null)
					parser = getParser();
				if(parser != null){
					parser.setTestZeroUrlEnable(mEnableUrlTest);
					try {
						// Context precedence: the supplied context, else this manager, else an
						// inline context that carries the caller's logger.
						if (mParserContext != null)
							result = parser.parse2(mSource, mParserContext);
						else if(mLoger == null)
							result = parser.parse2(mSource, VideoParserPluginManager.this);	//使用默认
						else
							result = parser.parse2(mSource, new IParserContext(){
								@Override
								public Context getContext() {
									return _context;
								}

								@Override
								public ClassLoader getClassLoader() {
									// Returns the field as it stands, which is null while no class
									// loader has been built.
									return _classLoader;
								}

								@Override
								public IPluginLoger getLoger() {
									return mLoger;
								}

								@Override
								public Map<String, Object> getExtraInfo() {
									return new HashMap();
								}

								@Override
								public boolean enableUrlTest() {
									return true;
								}

								@Override
								public boolean isServerMod() {
									return false;
								}});
					} catch (ParserException e) {
						// A plugin ParserException is tagged with the source page, reported, and
						// not cached.
						if(mCallback != null){
							e.setSourcePage(mSource.getParseSource());
							mCallback.parseFailed(mSource, e);
						}
						return;
					}
				}
			}
			
			if(mCallback != null) {
				try {
					// A null result, including when no parser was available, fails with code
					// 65535.
					if (result == null)
						mCallback.parseFailed(mSource, new ParserException(65535, mSource.getParseSource(), "return null"));
					else {
						if(_enableCache) {
							_cachedResults2.put(url, result, kDefaultLifeTime);
						}
						mCallback.parseSuccess2(mSource, result, false);
					}
				}
				catch(Exception e) {
					// Exceptions thrown by the callback are caught here, so they do not escape
					// into the pool thread.
					e.printStackTrace();
				}
			}
		}

		public final void handleRejectedExecution(ThreadPoolExecutor executor){
			if(mCallback != null)
				mCallback.parseFailed(mSource, new ParserException(12, mSource.getParseSource(), "max parser thread "+executor.toString()));
		}

		public final void canncel(){
			// Interruption only takes effect if the parser code checks it or is blocked in an
			// interruptible call.
			if(_workThread != null && _workThread.isAlive())
			    _workThread.interrupt();
		}
	} 

	@Override
	public Context getContext() {
		// Uses Utility's context rather than the _context passed to the constructor.
		return Utility.getContext();
	}

	@Override
	public ClassLoader getClassLoader() {
		// Built from the bundled jar, the patch jar and the native library directory; a null
		// result is reported and retried on the next call.
		if(_classLoader == null){
			_classLoader = PluginHelper.getClassLoader(_context, _innerPlugin, _downloadPlugin, _customLibPath.getAbsolutePath());
			if(_classLoader == null)
				AnalyticsHelper.onEvent(Utility.getCurrentContext(), "PluginClassLoader", kDefaultPluginName);
		}
		return _classLoader;
	}

	@Override
	public IPluginLoger getLoger() {
		return _loger;
	}

	/**
	 * Guarded by the instance lock so only one sync runs at a time.
	 */
	private boolean _isSyncing = false;
	
	@Override
	public boolean sync(long serverVersion, String downloadUrl) {
		// A second concurrent sync returns false at once, without downloading.
		synchronized (this) {
			if(_isSyncing)
				return false;
			_isSyncing = true;
		}
		boolean ok  = true;
		try {
		
			int localVersion = getCurrentVersion();
			// For example, local 3 and server 5 give a download; with no parser loaded the local
			// version is 0, so any positive server version triggers one.
			boolean needSync =  localVersion < serverVersion ? true : false;
			
			
			if(needSync){
				if(_downloadPlugin.exists()){
					ok = _downloadPlugin.delete();
					if(!ok)
					{
						Utility.LogE(kLogTag, "can not delete download plugin file for downloading new one.");
					}
				}
				if(downloadUrl != null && downloadUrl.length() > 0){
					IResourceInfo resInfo = new LibUrlResInfo(downloadUrl);
					if(resInfo != null){
						// downloadSync returning 0 counts as success.
						ok = (PluginFactory.single().getResManager().getDownloader().downloadSync(_downloadPlugin, resInfo) == 0);
					}
				}
				// Reload rebuilds the class loader so the new jar is used and the version is read
				// again.
				if(ok)
				    reload();
			}
			else{
				// Already up to date, which counts as success.
				ok = true;
			}			
		
		if(!ok){
			AnalyticsHelper.onEvent(Utility.getCurrentContext(), "PluginUpgradeFailed", kDefaultPluginName);
		}
		} finally {
			synchronized (this) {
				_isSyncing = false;
			}
		}
		return ok;
	}

	private TVSearchManager mSearchManager = null;
	public TVSearchManager getSearchManager() {
		return mSearchManager;
	}

	@Override
	public Map<String, Object> getExtraInfo() {
		return new HashMap<String, Object>();
	}
	
	@Override
	public boolean enableUrlTest(){
		return true;
	}
	
	@Override
	public boolean isLoaded() {
		// True only after load has resolved the parser class; unLoad and clearCachedClass make it
		// false again.
		return _parserClass != null;
	}

	@Override
	public boolean isServerMod() {
		return false;
	}
	
	private Timer _timer = null;
	/**
	 * Matches only names ending in the "~.tmp" suffix; used by the hourly cleanup task.
	 */
	private FileFilter _filter = new FileFilter(){
		@Override
		public boolean accept(File pathname) {
			if(pathname.getName().endsWith(_tmpFileExt))
				return true;
			return false;
		}};
	private static final String _tmpFileExt = "~.tmp";
	private TimerTask _cleanTask = null;
}
