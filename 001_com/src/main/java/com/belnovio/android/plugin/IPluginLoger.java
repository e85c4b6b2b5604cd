/*
 * Logger type handed to parsers; it declares no methods.
 */
package com.belnovio.android.plugin;

public interface IPluginLoger {
}
