/*
 * Holds one shared registry of observer lists keyed by notification name. Adding and removing
 * synchronize on the instance. notify copies the list under the lock and calls observers outside
 * it, so an observer may add or remove observers during delivery without a concurrent-modification
 * error.
 */
package com.belnovio.android.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Event bus by name. notify delivers synchronously on the caller's thread, in registration order.
 */
public class ObserverManager {
	private static final ObserverManager _instance = new ObserverManager();
	private final HashMap<String, List<MRObserver>> _observers = new HashMap<String, List<MRObserver>>();

	public static ObserverManager getInstance() {
		return _instance;
	}

	public synchronized void addObserver(String name, MRObserver observer) {
		List<MRObserver> list = _observers.get(name);
		if (list == null) {
			list = new ArrayList<MRObserver>();
			_observers.put(name, list);
		}
		// An observer is kept once per name; a repeat add is ignored.
		if (!list.contains(observer))
			list.add(observer);
	}

	/**
	 * Drops every observer of that name at once.
	 */
	public synchronized void removeObserver(String name) {
		_observers.remove(name);
	}

	/**
	 * Removes the observer under every name; lists left empty stay in the map.
	 */
	public synchronized void removeObserver(MRObserver observer) {
		for (List<MRObserver> list : _observers.values())
			list.remove(observer);
	}

	public void notify(String name, Object sender, Object data) {
		List<MRObserver> list;
		synchronized (this) {
			list = _observers.get(name);
			if (list == null)
				return;
			// Delivery uses this snapshot, so an observer removed during a round is still called
			// in that round.
			list = new ArrayList<MRObserver>(list);
		}
		for (MRObserver observer : list)
			observer.notify(name, sender, data);
	}
}
