/*
 * Contract for a dynamically loaded data plugin: a version, an init and destory lifecycle, and
 * calls made by integer type or by method name.
 */
package com.belnovio.android.plugin;

import java.util.Map;

public interface IDataPlugin {
	int getVersion();

	void init();

	void destory();

	void run(int type, Map<String, Object> params);
	Object getData(int type, Map<String, Object> params);
	Object callMethod(String methodName, Object[] params);
	boolean hasMethod(String methodName);

	Object callMethodWithMap(String methodName, Map params);
}
