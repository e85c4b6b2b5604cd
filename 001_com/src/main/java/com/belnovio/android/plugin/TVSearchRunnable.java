/*
 * Runs one background search as a template. run() checks the source, tags the worker thread's
 * name, and answers from getCache() when enableCache() allows it and the key is present. Otherwise
 * it calls getResult and reports through the callback. A new non-empty result is wrapped in a
 * snapshot of its total and items and stored for ten minutes, then passed to parseSuccess with
 * false as the third argument (a cache hit passes true).
 */
package com.belnovio.android.plugin;

import com.belnovio.android.util.TimeExpiringLruCache;
import com.belnovio.android.util.Utility;

import java.util.List;

public abstract class TVSearchRunnable implements Runnable{
	
	protected ITVSearchSource mSource;
	protected ITVSearchCallback mCallback;
	protected Thread _workThread;
	
	protected abstract boolean enableCache();
	
	protected abstract String getThreadName();
	
	protected abstract TimeExpiringLruCache<String, ITVSearchResult> getCache();
	protected abstract ITVSearchResult getResult(ITVSearchSource source)  throws ParserException;
	
	protected abstract String getCacheKey();
	
	public TVSearchRunnable(ITVSearchSource source, ITVSearchCallback callback){
		this.mSource = source;
		this.mCallback = callback;
	}
	
	@Override
	public void run(){
		// This check runs before any thread renaming, so the early return needs no name restore.
		if(mSource == null || Utility.stringIsEmpty(mSource.getKeyword())){
			if(mCallback != null){
				ParserException exception = new ParserException(
						5, 
						"parse source is empty");
				mCallback.parseFailed(mSource, exception);
			}
			return;
		}
		final String originalThreadName = Thread.currentThread().getName();
		final String threadName = getThreadName();
		try{
			// For example, pool-1-thread-2 becomes "TVSearchResult :pool-1-thread-2"; a name that
			// already has the prefix is left alone.
			if(!originalThreadName.startsWith(threadName)){
				Thread.currentThread().setName(threadName + " :" + originalThreadName);
			}
		}catch(Throwable error){
			throw error;
		}
		try{
			ITVSearchResult result = null;
			String cache_key = getCacheKey();
			TimeExpiringLruCache<String, ITVSearchResult> cache = getCache();
			if(enableCache() && cache != null){
				result = cache.get(cache_key);
				if(result != null){
					if(mCallback != null)
						mCallback.parseSuccess(mSource, result, true);
					return;
				}
			}
			try{
				result = getResult(mSource);
			}catch(ParserException pe){
                if(mCallback != null){
                    mCallback.parseFailed(mSource, pe);
                    return;
                }
			}
			
			if(mCallback != null){
				// A null or empty result is reported as a failure and is not cached, so the next
				// request searches again.
				if(result == null || result.getItems().size() == 0){
					mCallback.parseFailed(mSource, new ParserException( 13 /* search result zero */, "search result zero"));
				}else{
					final long totalNumber = result.getTotal();
					final List<ITVSearchResultItem> res = result.getItems();
					ITVSearchResult filterResult = new ITVSearchResult(){

						@Override
						public long getTotal(){
							return totalNumber;
						}

						@Override
						public List<ITVSearchResultItem> getItems() {
							return res;
						}
					};
					if(enableCache() && cache != null){
						// 1000*60*10 is 600,000 ms, ten minutes.
						this.getCache().put(cache_key, filterResult, 1000 * 60 * 10);
					}
					mCallback.parseSuccess(mSource, filterResult, false);
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
			if(mCallback != null){
				mCallback.parseFailed(mSource, new ParserException(13, String.valueOf(ex)));
			}
		}finally{
			// Runs after the early returns inside the try too, such as a cache hit, so a pooled
			// thread never keeps the search name.
			Thread.currentThread().setName(originalThreadName);
		}
	}

	public final void canncel(){
		
	}
}
