/*
 * Downloads images to local file paths for callers identified by url and index, merging repeat
 * requests for the same image. loadImage posts to a handler thread that owns the pending queue.
 * handleLoadQueue runs there on a timer, moves one request at a time to a pool of up to six
 * workers, and drops requests whose index is outside the setLoadLimit range. Workers register in
 * mLoadingLoadInfos while running, skip the download when the file already exists, and notify
 * through LoadInfo.takeListeners. start must run before loadImage does anything.
 */
package com.belnovio.android.util;

import android.os.Handler;
import android.os.HandlerThread;

import com.belnovio.android.model.LockLinkedList;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Cocos2dImageLoader {

	public interface OnImageLoadListener {
		public void onImageLoadSuccess(String path);

		public void onImageLoadError();
	}
	/**
	 * Upper bound on worker threads; handleLoadQueue itself stops dispatching at five active
	 * workers.
	 */
	private static final int kMaxPoolSize = 6;
	private static volatile Cocos2dImageLoader mImageLoader;
	private static final String kLogTag = Cocos2dImageLoader.class.getName();

	private static final int kDefaultJobInterval = 300;
	/**
	 * Inclusive index range, widest by default so every index loads until setLoadLimit narrows it.
	 */
	private int mStartLoadLimit = Integer.MIN_VALUE;
	private int mStopLoadLimit = Integer.MAX_VALUE;
	/**
	 * While true, handleLoadQueue keeps polling but dispatches nothing.
	 */
	private boolean mLocked = false;
	private HandlerThread mHandlerThread = null;
	private Handler mLoadHandler = null;
	private ThreadPoolExecutor mImageLoaderThreadPool;

	/**
	 * handleLoadQueue re-posts this job each time, which forms the dispatch loop on the handler
	 * thread.
	 */
	final Runnable loadJob = new Runnable() {
		@Override
		public void run() {
			handleLoadQueue();
		}
	};

	/**
	 * Pending requests. Additions, removals and clearing all run on the handler thread.
	 */
	private LockLinkedList<LoadInfo> mLoadQueue = new LockLinkedList<LoadInfo>();
	/**
	 * Loads currently on a worker, keyed by url#index, so later requests for the same image can
	 * join them.
	 */
	private ConcurrentHashMap<String, LoadInfo> mLoadingLoadInfos = new ConcurrentHashMap<String, LoadInfo>();


	private Cocos2dImageLoader() {
		// A rejected load is not thrown; its listeners get onImageLoadError instead.
		RejectedExecutionHandler rejectedExecutHandler = new ThreadPoolExecutor.AbortPolicy(){
			@Override
			public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
				if(r != null && r instanceof MRImageLoadRunnable) {
					MRImageLoadRunnable discardRunnable = (MRImageLoadRunnable)r;
					discardRunnable.handleRejectedExecution(executor);
				}
			}			
		};

		// No core threads, idle threads end after 60 s, and the SynchronousQueue holds nothing. So
		// execute hands the task straight to an idle or new thread, and rejects it once six are
		// busy.
		mImageLoaderThreadPool = new ThreadPoolExecutor(0, kMaxPoolSize, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(true),rejectedExecutHandler){
			@Override
			protected void beforeExecute(Thread t, Runnable r) {
				super.beforeExecute(t, r);
				if(mLoadingLoadInfos != null && r != null && r instanceof MRImageLoadRunnable){
					LoadInfo info = ((MRImageLoadRunnable)r).mLoadInfo;
					if(info != null){
						// The key is url, '#', then index, e.g. "img" and 3 give "img#3".
						// loadImage uses this key to attach listeners to a load in flight.
						mLoadingLoadInfos.put(info.url + "#" + info.index, info);
					}
				}
			}
			
			@Override
			protected void afterExecute(Runnable r, Throwable t) {
				// This removal runs whether the task finished or threw, so the key does not
				// outlive the load.
				super.afterExecute(r, t);
				if(mLoadingLoadInfos != null && r != null && r instanceof MRImageLoadRunnable){
					LoadInfo info = ((MRImageLoadRunnable)r).mLoadInfo;
					if(info != null && mLoadingLoadInfos.size() > 0){
						mLoadingLoadInfos.remove(info.url + "#" + info.index);
					}
				}
			}
			
		};
	}

	/**
	 * Double-checked locking on the volatile field creates the single instance lazily.
	 */
	public static Cocos2dImageLoader getImageLoader() {
		if (mImageLoader == null) {
			synchronized (Cocos2dImageLoader.class) {
				if (mImageLoader == null) {
					mImageLoader = new Cocos2dImageLoader();
				}
			}
		}
		return mImageLoader;
	}

	public void start() {
		// Only the first call sets up the thread; later calls while it exists are ignored.
		if (mHandlerThread == null && mLoadHandler == null) {
			mHandlerThread = new HandlerThread("Cocos2dImageLoader");
			mHandlerThread.setPriority(3);
			mHandlerThread.start();
			mLoadHandler = new Handler(mHandlerThread.getLooper());
			mLocked = false;
			mLoadHandler.post(loadJob);
		}
	}

	private void reset() {
		mLocked = false;
		if (mLoadHandler != null)
			mLoadHandler.post(loadJob);
	}

	private void stop() {
		cancelAllLoadTask();
		if (mLoadHandler != null)
			mLoadHandler.removeCallbacksAndMessages(null);
		if (mHandlerThread != null)
			mHandlerThread.quit();
	}

	public void clearLoadQueue() {
		// The clear is posted to the handler thread, so it does not race with queue changes there.
		// It is posted before reset re-posts loadJob, so the queue is empty before the next
		// dispatch. removeCallbacksAndMessages also drops loadImage requests still in their 20 ms
		// delay.
		cancelAllLoadTask();
		if (mLoadHandler != null)
			mLoadHandler.removeCallbacksAndMessages(null);
		if (mLoadQueue != null && mLoadQueue.size() > 0 && mLoadHandler != null) {
			mLoadHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mLoadQueue != null)
						mLoadQueue.clear();
				}
			});
		}
		reset();
	}

	public static void destoryInstance() {
		if (mImageLoader != null)
			mImageLoader.destory();
	}

	/**
	 * Also clears the singleton field, so the next getImageLoader builds a fresh loader that needs
	 * start again.
	 */
	public void destory() {
		stop();
		if (mLoadQueue != null && mLoadQueue.size() > 0 && mLoadHandler != null) {
			mLoadHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mLoadQueue != null)
						mLoadQueue.clear();
				}
			});
		}
		mLoadHandler = null;
		mHandlerThread = null;
		mLoadQueue = null;
		if(mLoadingLoadInfos != null && mLoadingLoadInfos.size() > 0){
			mLoadingLoadInfos.clear();
			mLoadingLoadInfos = null;
		}
		if(mImageLoaderThreadPool != null){
			mImageLoaderThreadPool.shutdown();
			mImageLoaderThreadPool = null;
		}
		mImageLoader = null;
	}

	synchronized private void cancelAllLoadTask() {
		if (mImageLoaderThreadPool != null) {
			try {
				mImageLoaderThreadPool.purge();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A pair with start greater than stop is ignored. E.g. setLoadLimit(10, 20) keeps indices 10
	 * to 20, and a queued index 25 is later removed without calling its listeners.
	 */
	public void setLoadLimit(int start, int stop) {
		if (start <= stop) {
			mStartLoadLimit = start;
			mStopLoadLimit = stop;
			Utility.LogD(kLogTag, "set Image load Limit " + mStartLoadLimit + " " + mStopLoadLimit);
		}
	}

	public void lock() {
		Utility.LogD(kLogTag, "lock");
		mLocked = true;
	}

	public void unlock() {
		Utility.LogD(kLogTag, "unlock");
		mLocked = false;
	}

	/**
	 * Lookups and queue changes happen in a runnable on the handler thread 20 ms later. Nothing
	 * happens if start has not run or the loader was destroyed.
	 */
	public void loadImage(String url, String path, int index, OnImageLoadListener listener) {
		if (mLoadHandler != null && mLoadQueue != null) {
			mLoadHandler.postDelayed(new Runnable() {
				public void run() {
					if (mLoadQueue == null)
						return;
					try {
						// join a request already waiting in the queue
						if (mLoadQueue != null && mLoadQueue.size() > 0) {
							for (LoadInfo loadInfoInQueueInfo : mLoadQueue) {
								if (loadInfoInQueueInfo.equalTo(url, index)) {
									if (listener != null)
										loadInfoInQueueInfo.addImageLoadListener(listener);
									return;
								}
							}
						}			
						// A running load accepts the listener only until it has notified. After
						// that a new LoadInfo is queued, and its worker finds the file on disk and
						// notifies without downloading. A null listener never queues a duplicate
						// of a running load.
						LoadInfo loadingInfo = mLoadingLoadInfos != null ? mLoadingLoadInfos.get(url + "#" + index) : null;
						if (loadingInfo != null && (listener == null || loadingInfo.addListenerIfPending(listener))){
							// joined a load in flight
						}

						else {
							mLoadQueue.add(new LoadInfo(url, path, index, listener));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, 20);
		}
	}

	/**
	 * One request per tick: the head is dispatched when in range and fewer than five workers are
	 * active, dropped when out of range, and left in place when busy.
	 */
	private void handleLoadQueue() {
		try {
			if (mLoadHandler == null || mLoadQueue == null)
				return;

			long delayMillis = 300;
			boolean isBusy = false;

			if (!mLocked && mLoadQueue.size() > 0) {
				LoadInfo loadInfo = mLoadQueue.getFirst();
				if (loadInfo != null && isInLoaderRegion(loadInfo.index)) {
					if (mImageLoaderThreadPool != null && mImageLoaderThreadPool.getActiveCount() < 5) {
						mLoadQueue.removeFirst();
						mImageLoaderThreadPool.execute(new MRImageLoadRunnable(loadInfo));
					}else{
						isBusy = true;
					}
				} else {
					mLoadQueue.removeFirst();
				}
			}

			if (mLoadHandler != null) {
				if (mLoadQueue.size() > 0) {
					// With more work waiting, the next tick comes after 10 ms, or 300 ms when
					// workers are busy. An empty queue is polled every 300 ms.
					mLoadHandler.postDelayed(loadJob, isBusy ? delayMillis : 10);
				} else {
					mLoadHandler.postDelayed(loadJob, 300);
				}
			}
		}catch(Exception e){}
	}

	/**
	 * Returns true whenever the file exists, but notifies only inside the load range.
	 * takeListeners marks the info as notified, so loadImage stops attaching listeners to it.
	 */
	private boolean checkImageIsLoaded(LoadInfo info) {
		if (info != null && Utility.isFileExists(info.path)) {
			if(isInLoaderRegion(info.index)){
				ArrayList<OnImageLoadListener> toNotify = info.takeListeners();
				if(toNotify.size() > 0)Utility.LogD(kLogTag,  "load image success: url = " + info.url);
				for(OnImageLoadListener listener: toNotify){
					if(listener != null)listener.onImageLoadSuccess(info.path);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Logs only when someone is listening, and, like the success path, notifies only inside the
	 * load range.
	 */
	private void handleImageLoadError(LoadInfo info, String errorMsg) {
		if(info != null){
			if(info.hasListener())Utility.LogD(kLogTag, "load image error: url = " + info.url + "  errorMsg =  " + errorMsg);		
			if(isInLoaderRegion(info.index)){
				for(OnImageLoadListener listener: info.takeListeners()){
					if(listener != null)listener.onImageLoadError();
				}
			}
		}
	}

	private boolean isInLoaderRegion(int index) {
		return index >= mStartLoadLimit && index <= mStopLoadLimit;
	}

	/**
	 * One request: listener comes from the first caller, listeners holds those who joined later,
	 * and notified flips when the listeners are taken.
	 */
	private static class LoadInfo {
		public String url;
		public String path;
		public int index;
		public OnImageLoadListener listener;
		public ArrayList<OnImageLoadListener> listeners;
		private boolean notified = false;

		public LoadInfo(String _url, String _path, int _index,
				OnImageLoadListener _listener) {
			url = _url;
			path = _path;
			index = _index;
			listener = _listener;
		}
		
		/**
		 * Requires a non-empty url, so requests with an empty url never merge.
		 */
		public boolean equalTo(String url, int index){
			return !Utility.stringIsEmpty(this.url) && this.url.equals(url) && this.index == index;
		}
		
		synchronized public void addImageLoadListener(OnImageLoadListener listener){
			if(listener != null){
				if(listeners == null) listeners = new ArrayList<OnImageLoadListener>();
				listeners.add(listener);
			}
		}

		synchronized public boolean addListenerIfPending(OnImageLoadListener listener){
			if(notified) return false;
			addImageLoadListener(listener);
			return true;
		}

		synchronized public ArrayList<OnImageLoadListener> takeListeners(){
			notified = true;
			ArrayList<OnImageLoadListener> all = new ArrayList<OnImageLoadListener>();
			if(listener != null) all.add(listener);
			if(listeners != null) all.addAll(listeners);
			return all;
		}
		
		public boolean hasListener(){
			return listener != null || (listeners != null && listeners.size() > 0);
		}

		public boolean equals(Object o) {
			boolean result = false;
			if (o != null && o instanceof LoadInfo) {
				LoadInfo info = (LoadInfo) o;
				if (!Utility.stringIsEmpty(url)
						&& url.equals(info.url)
						&& index == info.index)
					result = true;
			}
			return result;
		}

	}

	class MRImageLoadRunnable implements Runnable {

		public LoadInfo mLoadInfo;

		public MRImageLoadRunnable(LoadInfo loadInfo) {
			mLoadInfo = loadInfo;
		}

		@Override
		public void run() {
			// The range is checked again before downloading, since setLoadLimit may move while the
			// task waits.
			if(mLoadInfo != null && Cocos2dImageLoader.this.isInLoaderRegion(mLoadInfo.index)){
				Thread currentThread = Thread.currentThread();
				try{
					String name = currentThread.getName();
					// Prefixes the pool thread's name once; a reused thread already carries the
					// prefix.
					if(!name.startsWith("Cocos2dImageLoaderRunnable")){
						currentThread.setName("Cocos2dImageLoaderRunnable:" + name);
					}
				}catch(Exception e){}
				// An existing file counts as loaded, and the download is skipped.
				if (Cocos2dImageLoader.this.isInLoaderRegion(mLoadInfo.index) && !checkImageIsLoaded(mLoadInfo)) {
					try {
						if(Cocos2dImageLoader.this.isInLoaderRegion(mLoadInfo.index)){
							ImageUtil.downloadImageFromWeb(mLoadInfo.url, mLoadInfo.path);
							// Success is judged by the file existing after the download returns.
							if (!checkImageIsLoaded(mLoadInfo)) {
								handleImageLoadError(mLoadInfo, "save image error!");
							}
						}
					} catch (IOException e) {
						// drop a partly written file
						if(mLoadInfo != null && !Utility.stringIsEmpty(mLoadInfo.path)){
							File imageFile = new File(mLoadInfo.path);
							
							if(imageFile != null && imageFile.exists()){
								Utility.deleteFile(imageFile);
							}
						}
						handleImageLoadError(mLoadInfo, e.getMessage());
					} catch (OutOfMemoryError e) {
						// Catching OutOfMemoryError lets a large image report an error instead of
						// ending the worker thread.
						System.gc();
						handleImageLoadError(mLoadInfo, e.getMessage());
					}catch(Exception e){
						handleImageLoadError(mLoadInfo,  e.getMessage());
					}
				}
			}
		}
		
		/**
		 * Called from the pool's rejection handler when six workers are busy.
		 */
		public void handleRejectedExecution(ThreadPoolExecutor executor){
			handleImageLoadError(mLoadInfo, "job Rejected!");
		}

	}
}
