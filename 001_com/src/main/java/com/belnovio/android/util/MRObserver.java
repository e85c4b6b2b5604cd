package com.belnovio.android.util;

/**
 * Receives the named notifications it registered for with ObserverManager.
 */
public interface MRObserver {
	void notify(String name, Object sender, Object data);
}
