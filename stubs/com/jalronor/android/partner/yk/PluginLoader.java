/*
 * Stand-in for the partner's plugin loader (outside code, not to be had): it keeps the URL it was
 * asked to load and loads nothing.
 */
package com.jalronor.android.partner.yk;

public class PluginLoader {
	private static final PluginLoader sInstance = new PluginLoader();
	private String mUrl;

	public static PluginLoader instance() {
		return sInstance;
	}

	public void load(String url) {
		mUrl = url;
	}
}
