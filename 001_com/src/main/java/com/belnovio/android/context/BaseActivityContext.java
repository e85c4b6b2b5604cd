/*
 * Holds per-activity state: the key/value maps inherited from BaseContext plus an LRU cache of
 * bitmaps held through soft references, so the collector can reclaim them under memory pressure.
 * ActivityContextManager creates one for each activity and calls the lifecycle hooks. onDestroy
 * empties and drops the cache and forgets the activity.
 */
package com.belnovio.android.context;

import android.app.Activity;
import android.graphics.Bitmap;

import com.belnovio.android.util.SimpleLruCache;
import com.belnovio.android.util.Utility;

import java.lang.ref.SoftReference;

public class BaseActivityContext extends BaseContext {
	private final String LOG_TAG = "BaseActivityContext";
	private Activity mActivity = null;

	public BaseActivityContext(Activity activity) {
		super();
		mActivity = activity;
		// Field initializers run before this body even though they are declared below it. So
		// cacheSize is already 50 here, and the null initializer of mLruCache cannot overwrite
		// this assignment.
		mLruCache = new ActivityBitmapCache(this, cacheSize);
	}

	private int cacheSize = 50;
	private SimpleLruCache mLruCache = null;

	@Override
	public void clear() {
		super.clear();
		if (mLruCache != null) {
			mLruCache.evictAll();
			mLruCache = null;
		}
	}

	public Activity getActivity() {
		return mActivity;
	}

	public Bitmap getLruCache(String key) {
		// Returns null for an empty key, a dropped cache, a missing key, or a bitmap that has
		// already been collected.
		if (!Utility.stringIsEmpty(key) && mLruCache != null && mLruCache.get(key) != null) {
			return (Bitmap) ((SoftReference) mLruCache.get(key)).get();
		}
		return null;
	}

	public boolean isDestroyed() {
		return this.mActivity == null;
	}

	protected void onCreate() {
		Utility.LogD(LOG_TAG, "onCreate");
	}

	protected void onDestroy() {
		// After this, the cache is gone and getActivity returns null, so isDestroyed is true and
		// later puts and gets do nothing.
		Utility.LogD(LOG_TAG, "onDestroy");
		clear();
		mActivity = null;
	}

	protected void onPause() {
		Utility.LogD(LOG_TAG, "onPause");
	}

	protected void onRestart() {
		Utility.LogD(LOG_TAG, "onRestart");
	}

	protected void onResume() {
		Utility.LogD(LOG_TAG, "onResume");
	}

	protected void onStart() {
		Utility.LogD(LOG_TAG, "onStart");
	}

	protected void onStop() {
		Utility.LogD(LOG_TAG, "onStop");
	}

	public void putToLruCache(String key, Bitmap bitmap) {
		// An existing key is replaced only when its soft reference has already been
		// cleared.
		if (!Utility.stringIsEmpty(key) && bitmap != null && mLruCache != null
				&& (mLruCache.get(key) == null || ((SoftReference) mLruCache.get(key)).get() == null)) {
			SoftReference bitmapCache = new SoftReference(bitmap);
			mLruCache.put(key, bitmapCache);
		}
	}

	/**
	 * Does nothing for an empty key or after onDestroy has dropped the cache.
	 */
	public void removeLruCache(String key) {
		if (!Utility.stringIsEmpty(key) && mLruCache != null)
			mLruCache.remove(key);
	}
}
