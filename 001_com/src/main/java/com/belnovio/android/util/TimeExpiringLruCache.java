/*
 * Wraps an LruCache whose entries carry an expiry on the elapsedRealtime clock, which keeps
 * counting in deep sleep and ignores wall-clock changes. Expired entries are removed only when get
 * finds them; until then they still count toward maxSize and take part in LRU eviction.
 */
package com.belnovio.android.util;

import android.os.SystemClock;
import android.util.LruCache;

/** An LruCache whose entries also expire: put without a life time keeps the entry until evicted. */
public class TimeExpiringLruCache<K, V> {
	private final LruCache<K, Entry<V>> mCache;

	private static class Entry<V> {
		final V value;
		final long expiry;

		Entry(V value, long expiry) {
			this.value = value;
			this.expiry = expiry;
		}
	}

	public TimeExpiringLruCache(int maxSize) {
		mCache = new LruCache<K, Entry<V>>(maxSize);
	}

	public V get(K key) {
		Entry<V> entry = mCache.get(key);
		if (entry == null)
			return null;
		// Expiry is inclusive, so put with lifeMs 0 is already gone on the next get.
		if (SystemClock.elapsedRealtime() >= entry.expiry) {
			mCache.remove(key);
			return null;
		}
		return entry.value;
	}

	public void put(K key, V value) {
		// Long.MAX_VALUE is never reached by the clock, so only eviction or remove drops this
		// entry.
		mCache.put(key, new Entry<V>(value, Long.MAX_VALUE));
	}

	public void put(K key, V value, long lifeMs) {
		mCache.put(key, new Entry<V>(value, SystemClock.elapsedRealtime() + lifeMs));
	}

	public V remove(K key) {
		Entry<V> entry = mCache.remove(key);
		// Returns the value even if it had already expired.
		return entry == null ? null : entry.value;
	}

	public void evictAll() {
		mCache.evictAll();
	}
}
