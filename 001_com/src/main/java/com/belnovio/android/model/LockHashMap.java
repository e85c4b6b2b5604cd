/*
 * Only containsKey, get and put take the map's lock. Remove, iteration and the other inherited
 * methods stay unsynchronized.
 */
package com.belnovio.android.model;

import java.util.HashMap;

/**
 * A HashMap whose reads and writes are synchronized.
 */
public class LockHashMap<K, V> extends HashMap<K, V> {
	@Override
	public synchronized boolean containsKey(Object key) {
		return super.containsKey(key);
	}

	@Override
	public synchronized V get(Object key) {
		return super.get(key);
	}

	@Override
	public synchronized V put(K key, V value) {
		return super.put(key, value);
	}
}
