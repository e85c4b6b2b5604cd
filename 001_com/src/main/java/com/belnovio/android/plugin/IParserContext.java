/*
 * What a parser gets from its host: context, class loader, logger, extras and flags.
 */
package com.belnovio.android.plugin;

import android.content.Context;

import java.util.Map;

public interface IParserContext {
	Context getContext();
	ClassLoader getClassLoader();
	IPluginLoger getLoger();
	Map<String, Object> getExtraInfo();
	boolean enableUrlTest();
	boolean isServerMod();
}
