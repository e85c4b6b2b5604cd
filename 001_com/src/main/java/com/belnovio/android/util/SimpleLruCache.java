package com.belnovio.android.util;

import android.util.LruCache;

/**
 * A least-recently-used cache of values by string key, counted by entries.
 */
public class SimpleLruCache extends LruCache<String, Object> {
	public SimpleLruCache(int maxSize) {
		super(maxSize);
	}
}
