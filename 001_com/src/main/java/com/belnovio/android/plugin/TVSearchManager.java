/*
 * Runs keyword searches, special-content lookups and related lookups on a supplied thread pool,
 * each through a BaseTVSearchRunnable that reports to an ITVSearchCallback. For keyword searches,
 * getCachedResult keeps an accumulating entry in the shared TimeExpiringLruCache under
 * "TVSearchResult_" plus the keyword. It fetches from LuaParser, keeps only items whose domain
 * contains an entry of domainList, and fetches further batches until the requested page is covered
 * or the parser returns nothing. The keyword runnable turns the runnable-level cache off, while
 * the special and related runnables cache whole results unless Utility.DEBUG is set.
 */
package com.belnovio.android.plugin;

import android.util.Log;

import com.belnovio.android.util.TimeExpiringLruCache;
import com.belnovio.android.util.Utility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

public final class TVSearchManager {
	private static final String kLogTag = TVSearchManager.class.getSimpleName();
	public static final int kMaxCachedResult = 100;
	public static final int KSearchStep = 20; 
	/**
	 * getCachedResult may recurse with retry_count up to 10; a call with 11 throws.
	 */
	public static final int kMaxCacheRetry = 10;
	private ThreadPoolExecutor mWorkPool;
	private TimeExpiringLruCache<String, ITVSearchResult> mCache;
	/**
	 * Entries are lowercase and canParse lowercases the host, so the match ignores case in the
	 * host.
	 */
	static List<String> domainList = new ArrayList<String>();
    static { 
        domainList.add("youku.com");
        domainList.add("tudou.com");
        domainList.add("sohu.com");
        domainList.add("letv.com");
        domainList.add("iqiyi.com");
        domainList.add("pptv.com");
        domainList.add("qq.com");
        domainList.add("pps.tv");
        domainList.add("cntv.cn");
        domainList.add("sina.com");
        domainList.add("m1905.com");
        domainList.add("1905.com");
        domainList.add("wasu.cn");
        domainList.add("56.com");
        domainList.add("ku6.com");
        domainList.add("ifeng.com");
        domainList.add("yunpan.cn");
        domainList.add("yunpan.360.cn");
        domainList.add("pan.baidu.com");
        domainList.add("kankan.com");
        domainList.add("opss.tv");
        domainList.add("hunantv.com");
        domainList.add("jalronor.cn");
        domainList.add("moliv.cn");
        domainList.add("163.com");
        domainList.add("126.com");
        domainList.add("zjstv.com");
        domainList.add("mtime.com");
        domainList.add("yinyuetai.com");
    } 

	/**
	 * Matches a substring, not a suffix: host a.x.com.b matches entry x.com. A null or empty
	 * domain never matches.
	 */
	protected boolean canParse(ITVSearchResultItem item) {
		boolean ret = false;
		String host = item.getDomain();

		if (!Utility.stringIsEmpty(host)) {
			Iterator<String> it = domainList.iterator();
			while (it.hasNext()) {
				String domain = it.next();
				if (host.toLowerCase().indexOf(domain) > -1) {
					ret = true;
					break;
				}
			}
		}
		return ret;
	}
	
	/**
	 * getCachedResult grows this holder in place. mFiltered counts the items canParse has dropped
	 * so far, which lets the next fetch start at the unfiltered position.
	 */
	public static class CachedTVSearchResult implements ITVSearchResult{
		
		private long mTotal;
		private int mFiltered;
		private List<ITVSearchResultItem> mItems;	
	    
		public CachedTVSearchResult(long total, List<ITVSearchResultItem> items){
			this.mTotal = total;
			this.mItems = items;
		}
			
		@Override
		public long getTotal() {
			return this.mTotal;
		}


		@Override
		public List<ITVSearchResultItem> getItems() {
			return this.mItems;
		}
		
		/**
		 * The old list is cleared before it is replaced, so anyone still holding it sees it empty.
		 */
		public void setItems(List<ITVSearchResultItem> newItems){
			if(this.mItems != null){
				this.mItems.clear();
				this.mItems = null;
			}
			this.mItems = newItems;
		}
		
		public void setTotal(long total){
			this.mTotal = total;
		}

	}
	
	public TVSearchManager(ThreadPoolExecutor workPool, TimeExpiringLruCache<String, ITVSearchResult> cache){
		this.mWorkPool = workPool;
		this.mCache = cache;
	}
	
	public void ClearAllCache()
	{
		mCache.evictAll();
	}
	
	/**
	 * Uses the same key prefix as getCachedResult, so this drops the whole accumulated entry for
	 * the keyword.
	 */
	public void ClearCacheBySearchKey(String key, int pageCount)
	{
		String keyPrefix = "TVSearchResult_" + key;
		
		mCache.remove(keyPrefix);
	}
	
	/**
	 * Each call either returns the cached holder, or fetches one more batch and recurses with
	 * retry_count+1. filtered_count sums the items dropped during this top-level call, while the
	 * holder's mFiltered sums them across calls. The whole accumulated holder is returned, not a
	 * one-page slice.
	 */
	private ITVSearchResult getCachedResult(final ITVSearchSource source, int retry_count, int filtered_count)
			throws ParserException{
		Log.d(kLogTag, "begin call getCachedResult");
		if (retry_count > kMaxCacheRetry) {
			throw new ParserException(6,
					"max cache retry");
		}

		final String key = source.getKeyword();
		final int count = source.getPageCount();
		final int pageIndex = source.getPageNumber();

		if (Utility.stringIsEmpty(key)) {
			throw new ParserException(6, "key empty");
		}

		final String cacheKey = "TVSearchResult_" + key;
		Log.d(kLogTag, "Key: " + cacheKey + " index:" + pageIndex + " count:"
				+ count);

		int remove = filtered_count;

		Log.d(kLogTag, "be filtered count: " + filtered_count);
		Log.d(kLogTag, "retry: " + retry_count);

		CachedTVSearchResult cache = (CachedTVSearchResult) mCache.get(cacheKey);
		if (cache == null) {

			LuaParser parser = new LuaParser(PluginFactory.single().getLuaPkgManager());
			ITVSearchResult result = parser.getResult(source);

			remove = filtered_count;
			List<ITVSearchResultItem> items = new ArrayList<ITVSearchResultItem>();
			for (ITVSearchResultItem item : result.getItems()) {
				if(canParse(item)) {
					items.add(item);
				} else {
					remove++;
				}
			}

			cache = new CachedTVSearchResult(result.getTotal(), items);
			cache.mFiltered = remove;
			
			this.mCache.put(cacheKey, cache);
			
			// The recursive call immediately checks the new holder against the requested page.
			return getCachedResult(source, retry_count + 1, remove);	
		} else {

			List<ITVSearchResultItem> items = cache.getItems();

			if (items == null) {
				throw new ParserException(6,
						"cached search item null");
			}
			int cachedSize = items.size();

			Log.d(kLogTag, "cached size: " + cachedSize);
			// Example: index 0, count 20. The first fetch keeps 15 and drops 5, so 15 < 20 and the
			// next fetch starts at 20. It keeps 18 and drops 2, giving 33 cached and mFiltered 7;
			// then 33 >= 20 and the holder is returned.
			if (cachedSize - pageIndex >= count) {
				// enough results are already cached, nothing more to fetch
				Log.d(kLogTag, "-- end call getCachedResult");
				return cache;
			} else {
				// page number counts the filtered-out items as well, so fetch by the unfiltered position
				final int pageNumber = cachedSize + cache.mFiltered;
				ITVSearchSource realSource = new ITVSearchSource() {
					public String getKeyword() {
						return key;
					}

					public int getPageNumber() {
						return pageNumber;
					}

					public int getPageCount() {
						return count;
					}
				};

				LuaParser parser = new LuaParser(PluginFactory.single().getLuaPkgManager());
				ITVSearchResult result = parser.getResult(realSource);

				if (result == null || result.getItems() == null
						|| result.getItems().size() == 0) {
					// lua cannot return more results
					return cache;
				} else {
					if (pageNumber == 0) {
						items.clear();
					}

					remove = filtered_count;
					for (ITVSearchResultItem item : result.getItems()) {
						if(canParse(item)){
							items.add(item);
						} else {
							remove++;
						}
					}
					// remove - filtered_count is this batch's drop count alone, so mFiltered grows
					// by exactly that much.
					cache.mFiltered += remove - filtered_count;
					Log.d(kLogTag, remove + " is filterd by domain list");
					Log.d(kLogTag, "require more result");
					return getCachedResult(source, retry_count + 1, remove);
				}
			}
		}
	}
	
	/**
	 * The runnable-level cache is off here because getCachedResult keeps its own accumulated
	 * entry, so getCacheKey below is never used to read or write the cache.
	 */
	public void asyncGetTVSearchResult(final ITVSearchSource source, final ITVSearchCallback callback){
		if(mWorkPool.isShutdown() && callback != null){
			callback.parseFailed(source, 
					new ParserException(6, "thread pool is down"));
		}
		mWorkPool.execute(new BaseTVSearchRunnable(source, callback){

			@Override
			protected boolean enableCache() {
				return false;
			}

			@Override
			protected String getThreadName() {
				return "TVSearchResult";
			}

			@Override
			protected ITVSearchResult getResult(ITVSearchSource source)
					throws ParserException {
				return getCachedResult(source, 0, 0);
			}

			@Override
			protected String getCacheKey() {
				String keyword = mSource.getKeyword();
				int pn = mSource.getPageNumber();
				return "TVSearchResult_" + keyword + "_" + pn;
			}
		});
	}
	
	/**
	 * Results are cached per keyword under "TVSepcialResult_" when enabled, with the ten-minute
	 * expiry applied in TVSearchRunnable.run.
	 */
	public void asyncGetTVSpecialSearchResult(final ITVSearchSource source, final ITVSearchCallback callback){
		if(mWorkPool.isShutdown() && callback != null){
			callback.parseFailed(source, 
					new ParserException(6, "thread pool is down"));
		}
		mWorkPool.execute(new BaseTVSearchRunnable(source, callback){
			
			@Override
			protected String getThreadName() {
				return "TVSepcialResult";
			}

			@Override
			protected ITVSearchResult getResult(ITVSearchSource source)
					throws ParserException {
				LuaParser parser = new LuaParser(PluginFactory.single().getLuaPkgManager());
				return parser.getSepcialContent(mSource);
			}

			@Override
			protected String getCacheKey() {
				String keyword = mSource.getKeyword();
				return "TVSepcialResult_" + keyword;
			}
		});
	}
	
	/**
	 * Same scheme as the special search, keyed "TVRelatedResult_" plus the keyword.
	 */
	public void asyncGetTVRelatedResult(final ITVSearchSource source, final ITVSearchCallback callback){
		if(mWorkPool.isShutdown() && callback != null){
			callback.parseFailed(source, 
					new ParserException(6, "thread pool is down"));
		}
		mWorkPool.execute(new BaseTVSearchRunnable(source, callback){
			
			@Override
			protected String getThreadName() {
				return "TVRelatedResult";
			}

			@Override
			protected ITVSearchResult getResult(ITVSearchSource source)
					throws ParserException {
				LuaParser parser = new LuaParser(PluginFactory.single().getLuaPkgManager());
				return parser.getRelatedResult(mSource);
			}

			@Override
			protected String getCacheKey() {
				String keyword = mSource.getKeyword();
				return "TVRelatedResult_" + keyword;
			}
		});
	}
	
	/**
	 * This is an inner class so it can hand the manager's mCache to run(). Caching is on whenever
	 * Utility.DEBUG is false, unless a subclass overrides enableCache.
	 */
	private abstract class BaseTVSearchRunnable extends TVSearchRunnable{
		
		protected TimeExpiringLruCache<String, ITVSearchResult> getCache(){
			return mCache;
		}

		protected boolean enableCache(){
			return !Utility.DEBUG;
		}
		
		public BaseTVSearchRunnable(ITVSearchSource source, ITVSearchCallback callback){
			super(source, callback);
		}
	}
	
	
}
