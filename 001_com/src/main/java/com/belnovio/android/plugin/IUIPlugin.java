/*
 * UI plugin contract: lifecycle plus a BaseUIPlugin for each UIPluginType.
 */
package com.belnovio.android.plugin;

public interface IUIPlugin {
	int getVersion();
	void init();
	void destory();
	BaseUIPlugin getUIPlugin(UIPluginManager.UIPluginType type);
}
