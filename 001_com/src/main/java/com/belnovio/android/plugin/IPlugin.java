/*
 * Lifecycle of a plugin: load, unload, reload, init, destroy and sync.
 */
package com.belnovio.android.plugin;

public interface IPlugin {
	boolean load();
	void unLoad();
	void reload();
	void init();
	void destroy();
	boolean sync(long version, String pluginUrl);
	boolean isLoaded();
}
