/*
 * Keeps two independent string-keyed maps, one for context values and one for extra values, which
 * clear empties together; access is not synchronized.
 */
package com.belnovio.android.context;

import java.util.HashMap;
import java.util.Map;

public class BaseContext {

	public Map mExtraInfo = new HashMap();
	public Map mContextInfo = new HashMap();

	public void clear() {
		mExtraInfo.clear();
		mContextInfo.clear();
	}

	public Object getContextValue(String Key) {
		return mContextInfo.get(Key);
	}


	public Object getExtraValue(String Key) {
		return mExtraInfo.get(Key);
	}

	public void setContextValue(String Key, Object obj) {
		mContextInfo.put(Key, obj);
	}


	public void setExtraValue(String Key, Object obj) {
	   mExtraInfo.put(Key, obj);
	}
}
