/*
 * Schedules image loads: callers queue a request with setImage or loadImage, a repeating job on a
 * background HandlerThread takes the head of the queue, and a bounded thread pool reads the image
 * from its local path or downloads it first, then posts the bitmap to a listener on the main
 * thread. Each request carries an item index, and requests whose index falls outside the
 * start/stop limits are dropped at dequeue, before the download and again before display. start
 * must run first, because loadImage does nothing while the load handler is null. Requests in
 * flight are recorded by url#index, which stops duplicates from being queued and lets
 * getLoadStatus report pending work.
 */
package com.belnovio.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.belnovio.android.common.AppType;
import com.belnovio.android.model.LockLinkedList;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MRImageLoader {
	private static final String kLogTag = MRImageLoader.class.getName();

	/**
	 * Delay in ms between scheduler passes when the queue is empty or the pool is busy; otherwise
	 * the next pass runs after 300/15 = 20 ms.
	 */
	private static final int kDefaultJobInterval = 300;
	
	public static final int LoadImageUnComplete = 0;
	public static final int LoadImageComplete = 1;

	/**
	 * Inclusive index window checked by isInLoaderRegion. The defaults admit every int, so nothing
	 * is filtered until setLoadLimit narrows the window.
	 */
	private int mStartLoadLimit = Integer.MIN_VALUE;
	private int mStopLoadLimit = Integer.MAX_VALUE;
	/**
	 * When the queue already holds this many entries, loadImage evicts the oldest entry to make
	 * room for the new one.
	 */
	private int mMaxLoadQueueSize = Integer.MAX_VALUE;

	/**
	 * While this is true, handleLoadQueue keeps rescheduling itself but submits nothing.
	 */
	private boolean mLocked = false;

	private HandlerThread mHandlerThread = null;
	private Handler mDisplayHandler = null;
	/**
	 * Runs on mHandlerThread, so queue inserts from loadImage and dequeues from handleLoadQueue
	 * happen one at a time. mDisplayHandler targets the main looper, where the listener callbacks
	 * run.
	 */
	private Handler mLoadHandler = null;

	/**
	 * The scheduler pass. handleLoadQueue posts this runnable again at the end of each run, so a
	 * single post from start keeps it looping until the handler's callbacks are removed.
	 */
	final Runnable loadJob = new Runnable() {
		@Override
		public void run() {
			handleLoadQueue();
		}
	};

	class MRImageLoadRunnable implements Runnable {
		public LoadInfo mLoadInfo;

		public MRImageLoadRunnable(LoadInfo loadInfo) {
			mLoadInfo = loadInfo;
		}

		@Override
		public void run(){
			// The index window can change while the task waits or runs, so it is checked before
			// the local read, between the read and the download, and again in displayImage.
			if (mLoadInfo != null && isInLoaderRegion(mLoadInfo.index)) {
				Thread thread = Thread.currentThread();
				String threadname = thread.getName();
				try {
					// Pool threads are reused, so the prefix is added only once instead of piling
					// up on each task.
					if (!threadname.startsWith("MRImageLoadRunnable")) {
						thread.setName("MRImageLoadRunnable:" + threadname);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The local file is tried first. Only when it yields no bitmap is the image
				// downloaded to path; the file is then read again, and because isLoadfromUrl is
				// now true, that second read delivers through onImageLoadFromWeb.
				if (isInLoaderRegion(mLoadInfo.index) && !localLocalImage(mLoadInfo) && isInLoaderRegion(mLoadInfo.index)) {
					try {
						mLoadInfo.isLoadfromUrl = true;
						loadImageFromWeb(mLoadInfo.url, mLoadInfo.path);
						localLocalImage(mLoadInfo);
					} catch (IOException e) {
						// A failed download can leave a partial file at path. Deleting it makes
						// the next request for this image download again instead of decoding that
						// file.
						if (mLoadInfo != null && !Utility.stringIsEmpty(mLoadInfo.path)) {
							File file = new File(mLoadInfo.path);
							if (file != null && file.exists()) {
								Utility.deleteFile(file);
							}
						}
						displayImage(mLoadInfo, true, null);
					}
					catch (OutOfMemoryError e) {
						System.gc();
						displayImage(mLoadInfo, true, null);
					}
					catch(Exception e) {
						displayImage(mLoadInfo, true, null);
					}
				}
			}
		}
		
		public void handleRejectedExecution(ThreadPoolExecutor tpe){
			if(mLoadInfo!=null)
				// 当线程池中的线程都大于最大值时，该任务调用回调，得到默认图片。
				displayImage(mLoadInfo, true, null);
		}
	}

	/**
	 * The tag passed to each callback is the url joined directly to the index, with no separator.
	 * Callers must set that same tag on their ImageView, because the views are found by
	 * findViewWithTag.
	 */
	public interface OnImageLoadListener {
		public void onImageLoadError(String tag);
		public void onImageLoadFromLocal(String tag,Bitmap bitmap);
		public void onImageLoadFromWeb(String tag,Bitmap bitmap);
	}

	static class LoadInfo {
		public LoadInfo(String url, String path, int index, OnImageLoadListener listener) {
			this.url = url;
			this.path = path;
			this.index = index;
			this.listener = listener;
		}

		public String url;
		public String path;
		public int index;
		public boolean isLoadfromUrl;
		public OnImageLoadListener listener;
		
		/**
		 * Two requests are equal when both url and index match. A request with an empty url equals
		 * nothing, not even itself, so contains never finds it.
		 */
		public boolean equals(Object o){
			if(o!=null&&o instanceof LoadInfo){
				LoadInfo loadInfo = (LoadInfo)o;
				if(!Utility.stringIsEmpty(this.url)&&this.url.equals(loadInfo.url)&&this.index==loadInfo.index){
					return true;
				}
			}
			return false;
		}
	}


	private static volatile MRImageLoader mImageLoader = null;
	/**
	 * Lazy singleton built with double-checked locking on the volatile field. After destory clears
	 * the field, the next call builds a new instance.
	 */
	public static MRImageLoader getImageLoader(){
		if(mImageLoader == null){
			synchronized(MRImageLoader.class){
				if(mImageLoader == null){
					mImageLoader = new MRImageLoader();
				}
			}
		}
		return mImageLoader;
	}

	private static final int kMaxPoolSize = 6;
	private MRImageLoader(){
		ThreadPoolExecutor.AbortPolicy rejectedExecutHandler = new ThreadPoolExecutor.AbortPolicy() {
			@Override
			public void rejectedExecution(Runnable r, ThreadPoolExecutor executor){
				if(r!=null&&r instanceof MRImageLoadRunnable){
					MRImageLoadRunnable discardRunnable = (MRImageLoadRunnable)r;
					discardRunnable.handleRejectedExecution(executor);
				}
			}
		};
		// The pool has 0 core threads, at most 6 threads, and idle threads exit after 60 s. The
		// SynchronousQueue holds no tasks, so execute either hands the task to a thread or starts
		// a new one; once all 6 are busy, the rejection handler above reports an error for the
		// request.
		mImageLoaderThreadPool = new ThreadPoolExecutor(0, kMaxPoolSize, 60,TimeUnit.SECONDS, new SynchronousQueue<Runnable>(true),rejectedExecutHandler) {
			// 记录正在加载的Load信息
			@Override
			protected void beforeExecute(Thread t, Runnable r) {
				super.beforeExecute(t, r);
				if(mLoadingLoadInfos!=null && r != null && r instanceof MRImageLoadRunnable) {
					LoadInfo loadInfo = ((MRImageLoadRunnable)r).mLoadInfo;
					if(loadInfo != null){
						// url#index is the key that loadImage checks for duplicates and that
						// afterExecute removes once the task finishes.
						mLoadingLoadInfos.put(loadInfo.url+"#"+loadInfo.index, loadInfo);
					}
				}
			};
			// 删除记录正在加载的Load信息
			@Override
			protected void afterExecute(Runnable r, Throwable t) {
				super.afterExecute(r, t);
				if(mLoadingLoadInfos!=null && r != null && r instanceof MRImageLoadRunnable) {
					LoadInfo loadInfo = ((MRImageLoadRunnable)r).mLoadInfo;
					if(loadInfo != null && mLoadingLoadInfos.size()>0){
						mLoadingLoadInfos.remove(loadInfo.url+"#"+loadInfo.index);
					}
				}
			};
		};
	}

	// ThreadPool for image load request
	private ThreadPoolExecutor mImageLoaderThreadPool;
	// Track all image load queue
	private LockLinkedList<LoadInfo> mLoadQueue = new LockLinkedList<MRImageLoader.LoadInfo>();
	// 正在加载的记录  防止一种资源提交过多次("Load队列提交"与"正在加载队列"中判断)
	private ConcurrentHashMap<String, LoadInfo> mLoadingLoadInfos = new ConcurrentHashMap<String, MRImageLoader.LoadInfo>();

	// 开始图片加载调度线程
	public void start(){
		// Does nothing while the handlers exist, so calling start again does not create a second
		// scheduler thread.
		if(mHandlerThread == null && mDisplayHandler == null && mLoadHandler == null){
			mHandlerThread = new HandlerThread("ImageLoader");
			// Priority 3 is below Thread.NORM_PRIORITY (5).
			mHandlerThread.setPriority(3);
			mHandlerThread.start();
			mLoadHandler = new Handler(mHandlerThread.getLooper());
			mDisplayHandler = new Handler(Looper.getMainLooper());
			mLocked = false;
			mLoadHandler.post(loadJob);
		}
	}
	
	// 重置
	private void reset(){
		mLocked = false;
		if(mLoadHandler!=null) {
			// clearLoadQueue removes every pending callback, including loadJob, so loadJob must be
			// posted again here or the scheduler stops.
			mLoadHandler.post(loadJob);
		}
	}
	
	// 停止图片加载调度线程
	private void stop(){
		cancelAllLoadTask();
		if (mLoadHandler != null) {
			mLoadHandler.removeCallbacksAndMessages(null);
			mLoadHandler = null;
		}
		if (mDisplayHandler != null) {
			mDisplayHandler.removeCallbacksAndMessages(null);
			mDisplayHandler = null;
		}
		if (mHandlerThread != null) {
			mHandlerThread.quit();
			mHandlerThread = null;
		}
	}
	
	// 清除加载队列及待执行任务
	public void clearLoadQueue(){
		cancelAllLoadTask();
		if (mLoadHandler != null) {
			// This also drops loadImage inserts still waiting out their 30 ms delay, so those
			// requests are lost.
			mLoadHandler.removeCallbacksAndMessages(null);
		}
		if (mDisplayHandler != null) {
			mDisplayHandler.removeCallbacksAndMessages(null);
		}
		if(mLoadQueue!=null){
			mLoadQueue.clear();
		}
		reset();
	}

	public static void destoryInstance(){
		if(mImageLoader!=null){
			mImageLoader.destory();
		}
	}
	
	public void destory(){
		// stop runs first so no scheduling or display posts follow. The queue is then set to null,
		// which loadImage and handleLoadQueue check, and shutdown lets tasks already running
		// finish.
		stop();
		if(mLoadQueue!=null){
			mLoadQueue.clear();
			mLoadQueue = null;
		}
		if(mLoadingLoadInfos!=null&&mLoadingLoadInfos.size()>0){
			mLoadingLoadInfos.clear();
			mLoadingLoadInfos = null;
		}
		if(mImageLoaderThreadPool!=null){
			mImageLoaderThreadPool.shutdown();
			mImageLoaderThreadPool = null;
		}
		mImageLoader = null;
	}

	// 清理线程池中已取消的任务
	private synchronized void cancelAllLoadTask(){
		if(mImageLoaderThreadPool!=null){
			try{
				mImageLoaderThreadPool.purge();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	// 等待队列存在且为空
	public boolean isEmpty(){
		return mLoadQueue != null && mLoadQueue.size() == 0;
	}
	
	// 根据是否还有等待队列显示获取图片加载状态
	public int getLoadStatus(View parentView){
		// Reports complete unless requests are still queued, or a request in flight has a view
		// under parentView tagged url+index. For example, an in-flight request with url "u" and
		// index 3 counts only if a view tagged "u3" is found.
		int loadStatus = LoadImageComplete;
		if(mLoadQueue!=null&&mLoadQueue.size()>0){
			loadStatus = MRImageLoader.LoadImageUnComplete;
		}else if(parentView!=null&&mLoadingLoadInfos!=null&&mLoadingLoadInfos.size()>0){// 判断是否有正在加载中的图片，并且其对应的ImageView是在该界面上（用父类的findViewWithTag()方法查）
			ArrayList<MRImageLoader.LoadInfo> loadInfos = new ArrayList<MRImageLoader.LoadInfo>(mLoadingLoadInfos.values());
			for(MRImageLoader.LoadInfo loadInfo:loadInfos){
				if(parentView!=null&&loadInfo!=null){
					View view = parentView.findViewWithTag(loadInfo.url+loadInfo.index);
					if(view!=null){
						loadStatus = MRImageLoader.LoadImageUnComplete;
						break;
					}
				}
			}
		}
		return loadStatus;
	}

	public void setLoadLimit(int startLoadLimit, int stopLoadLimit) {
		// When start is greater than stop, the call is ignored and the previous limits stay.
		if (startLoadLimit <= stopLoadLimit) {
			mStartLoadLimit = startLoadLimit;
			mStopLoadLimit = stopLoadLimit;
			Utility.LogD(kLogTag, "set Image load Limit " + mStartLoadLimit +" " + mStopLoadLimit);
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

	public void setMaxLoadQueueSize(int size) {
		mMaxLoadQueueSize = size;
	}

	// 设置图片并淡入显示
	private void ImageViewAnimatedChange(Context c, final ImageView v, final Bitmap new_image) {
		if(v != null && new_image != null){
			final Animation anim_in = AnimationUtils.loadAnimation(c, android.R.anim.fade_in);
			v.setImageBitmap(new_image);
			v.startAnimation(anim_in);
		}
	}

	// load image from url to imageview
	// 加载图片  父View，显示图片的View，url地址，本地路径，对应第index个item，此图片默认位图
	public void setImage(final View parentView,final ImageView view, final String url, final String path, final int index,final int defaultImageResId) {
		setImage(parentView, view, url, path, index, defaultImageResId, true);
	}

	// load image from url to imageview
	// 加载图片
	public void setImage(final View parentView,final ImageView view, final String url, final String path, final int index,final int defaultImageResId,final boolean needAnimal) {
		if(view == null) {
			return;
		}
		view.setImageResource(defaultImageResId);
		if(Utility.stringIsEmpty(url)){
			return;
		}
		// 实例化load图片监听
		OnImageLoadListener listener = new OnImageLoadListener() {

			@Override
			public void onImageLoadFromLocal(String tag, Bitmap bitmap) {
				try {
					if (bitmap != null && parentView!=null){
						// 根据ImageView的tag获取对应的ImageView（页面已销毁时findViewWithTag会为null）
						View loadedView = parentView.findViewWithTag(tag);
						// 图片加载结束，显示
						if( loadedView!= null && loadedView instanceof ImageView){
							((ImageView) loadedView).setImageBitmap(bitmap);
						}else{
							// 否则回收图片内存
							bitmap.recycle();
						}
					}
				} catch (Exception e) {
				}
			}

			@Override
			public void onImageLoadFromWeb(String tag, Bitmap bitmap) {
				try {
					if (bitmap != null && parentView != null) {
						// 根据ImageView的tag获取对应的ImageView（页面已销毁时findViewWithTag会为null）
						View loadedView = parentView.findViewWithTag(tag);
						if (loadedView != null && loadedView instanceof ImageView) {
							// 图片加载结束，是否需要动画显示
							ImageView loadImg = (ImageView) loadedView;
							if (needAnimal) {
								ImageViewAnimatedChange(loadImg.getContext(), loadImg, bitmap);
							} else {
								loadImg.setImageBitmap(bitmap);
							}
						} else {
							// 否则回收图片内存
							bitmap.recycle();
						}
					}
				} catch (Exception e) {
				}
			}
			
			@Override
			public void onImageLoadError(String tag) {}
		};
		// 加载图片
		loadImage(url, path, index, listener);
	}

	// load image from url
	public void loadImage(final String url, final String path, final int index, final OnImageLoadListener listener) {
		// The queue insert runs 30 ms later on the load thread, so it is ordered with the dequeues
		// in handleLoadQueue. A request is skipped when an equal one is already queued or the same
		// url#index is in flight.
		if (mLoadHandler != null && mLoadQueue != null) {
			mLoadHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (mLoadQueue != null) {
						LoadInfo loadInfo = new LoadInfo(url, path, index, listener);
						if (!mLoadQueue.contains(loadInfo) && (mLoadingLoadInfos==null || mLoadingLoadInfos.size()<=0 || mLoadingLoadInfos.get(url+"#"+index) == null)) {
							try {
								if (mLoadQueue.size() < (mMaxLoadQueueSize)) {
									mLoadQueue.add(loadInfo);
								} else {
									// The queue is full, so the oldest request is dropped in
									// favour of the newest.
									mLoadQueue.removeFirst();
									mLoadQueue.add(loadInfo);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}, 30);
		}
	}


	/**
	 * Handles at most one request per pass. If the head is in range and fewer than 5 tasks are
	 * active, it is submitted; with 5 or more active, it stays queued and the next pass waits 300
	 * ms. A head outside the window is discarded. For example, with 3 queued and 2 active, one
	 * request is submitted and the next pass follows 20 ms later.
	 */
	private void handleLoadQueue() {
		try {
			long delay = kDefaultJobInterval;
			if(mLoadHandler != null&&mLoadQueue!=null){
				boolean isBusy = false;
				if (mLocked == false && mLoadQueue.size()>0) {
					LoadInfo loadInfo = mLoadQueue.getFirst();
					if (loadInfo != null && isInLoaderRegion(loadInfo.index)) {
						// The cap of 5 active tasks sits below the pool maximum of 6, so
						// submissions normally avoid the rejection path.
						if(mImageLoaderThreadPool != null && mImageLoaderThreadPool.getActiveCount()<5){
							mLoadQueue.removeFirst();
							mImageLoaderThreadPool.execute(new MRImageLoadRunnable(loadInfo));
						}else{
							isBusy = true;
						}
					} else {
						//  超出范围的直接移除
						mLoadQueue.removeFirst();
					}
				}
				if (mLoadHandler != null) {
					if(mLoadQueue.size()>0){
						mLoadHandler.postDelayed(loadJob, isBusy?delay:delay/15);
					}else{
						mLoadHandler.postDelayed(loadJob, kDefaultJobInterval);// 普通模式延时300
					}
				}
			}
		} catch (Exception e) {
		}
	}

	// 从本地加载图片并显示，未取到图片时返回false
	private boolean localLocalImage(LoadInfo loadInfo) {
		// Returns true when the request is settled, meaning either a bitmap or an error was
		// delivered, and false when no image was found and the caller should download. The error
		// paths return true so the runnable does not download as well.
		if(loadInfo == null || loadInfo.listener == null){
			return false;
		}
		boolean result = true;
		try {
			Bitmap bitmap = loadImageFromLocal(loadInfo.url, loadInfo.path);
			if (bitmap != null) {
				displayImage(loadInfo, false, bitmap);
				return result;
			}
			result = false;
		}catch(IOException ex) {
			result = true;
			displayImage(loadInfo, true, null);
		}
		catch (OutOfMemoryError e) {
			result = true;
			System.gc();
			displayImage(loadInfo, true, null);
		} catch (Exception e) {
			result = true;
			displayImage(loadInfo, true, null);
		}
		return result;
	}

	// 显示图片至对应的ImageView
	private void displayImage(final LoadInfo info, final boolean isError, final Bitmap bitmap) {
		// Runs on the main thread, and the callback is dropped if the index has since left the
		// window. An error calls onImageLoadError; a bitmap calls the web or local callback
		// depending on isLoadfromUrl; a null bitmap without an error calls nothing.
		if (mDisplayHandler != null && info != null && info.listener != null) {
			Utility.LogD(kLogTag, "display imageview:index= "+info.index + " isError  "+ isError );
			mDisplayHandler.post(new Runnable() {
				@Override
				public void run() {
					if (isInLoaderRegion(info.index)) {
						if (isError) {
							info.listener.onImageLoadError(info.url + info.index);
						}else if(info.isLoadfromUrl && bitmap != null){
							info.listener.onImageLoadFromWeb(info.url + info.index,bitmap);
						}else{
							if(bitmap != null){
								info.listener.onImageLoadFromLocal(info.url + info.index,bitmap);
							}
						}
					}
				}
			});
		}
	}

	// 加载图片（存储卡已挂载或为MoliTV时从本地路径读取，否则直接从网络读取）
	public static Bitmap loadImageFromLocal(String url, String path) throws IOException {
		Bitmap bitmap = null;
		// For every app type other than JalroNor, the file at path is read while external storage
		// is mounted. Otherwise the url is fetched directly with 1 s timeouts and nothing is
		// written to disk.
		if(Utility.getAppType() != AppType.JalroNor){
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) { 
			    bitmap = readLocalBitmap(path);
			} else {
				HttpURLConnection conn = null;
				InputStream inputStream = null;
				try{
					URL imgurl = new URL(url);
					if (imgurl != null) {
						conn = (HttpURLConnection)imgurl.openConnection();
					}
					if (conn != null) {
						conn.setReadTimeout(1000);
						conn.setConnectTimeout(1000);
						inputStream = (InputStream) conn.getContent();
						bitmap = BitmapFactory.decodeStream(inputStream);
					}
				}catch(Exception e){
					// Any fetch or decode failure yields a null bitmap instead of an exception,
					// and the caller then treats the image as not found.
					bitmap = null;
				}finally{
					Utility.closeStream(inputStream);
					try{
						// conn is still null if the URL was malformed, so disconnect is wrapped to
						// absorb that case.
						conn.disconnect();
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
		}else{
            bitmap = readLocalBitmap(path);
        }
		
		return bitmap;
    }
    
	// 根据本地路径，返回图片位图（只加载图片  返回图片为null也不抛异常）
	private static Bitmap readLocalBitmap(String path) throws IOException {
	    Bitmap bitmap = null;
		if (!Utility.stringIsEmpty(path)) {
	    	File ff = new File(path);
	    	if (ff.exists()) {
	    		FileInputStream fis = null;
	    	    try {
	    	    	fis = new FileInputStream(ff);
	    	    	bitmap = BitmapFactory.decodeStream(fis);
	    	    } finally {
	    	    	Utility.closeStream(fis);
	    	    }
	    	}
	    }
		return bitmap;
	}
	
	// 从网络上下载图片至本地
	public static void loadImageFromWeb(String url, String path) throws IOException{
		ImageUtil.downloadImageFromWeb(url, path);
	}

	/**
	 * Both bounds are inclusive.
	 */
	private boolean isInLoaderRegion(int index) {
		return (index >= mStartLoadLimit && index <= mStopLoadLimit);
	}
	
}
