package com.belnovio.android.context;

import com.belnovio.android.util.SimpleLruCache;

/**
 * The bitmap cache of one activity context.
 */
class ActivityBitmapCache extends SimpleLruCache {
	ActivityBitmapCache(BaseActivityContext context, int maxSize) {
		super(maxSize);
	}
}
