/*
 * Forwards session events to the data plugin from PluginFactory by calling its "sessionTracker"
 * method with the session type, the session id, the event's numeric value, the cookie map, the
 * header map, the query map and the raw args. Nothing is sent when no plugin exists or the plugin
 * lacks that method.
 */
package com.belnovio.android.session;

import com.belnovio.android.plugin.IDataPlugin;
import com.belnovio.android.plugin.PluginFactory;

import java.util.Map;

public class DefaultTracker implements ISessionTracker {

	private static final String kDefaultPluginMethodName = "sessionTracker";
	@Override
	public void onEvent(Session owner, SessionEvent evt,
			Map<String, String> headerArgs, Map<String, String> queryArgs, String args) {
		IDataPlugin plugin = PluginFactory.single().getDataPlugin();
		if (plugin != null && plugin.hasMethod(kDefaultPluginMethodName)) {
			plugin.callMethod(kDefaultPluginMethodName, 
					new Object[]{owner.getType(), owner.getSessionId(),
						evt.getValue(),owner.getCookie(), headerArgs, queryArgs, args});
		}
	}

	@Override
	public void onEvent(int nType, String sessionId, SessionEvent evt, Map<String, String> headerArgs, Map<String, String> queryArgs, String args) {
		IDataPlugin plugin = PluginFactory.single().getDataPlugin();
		if (plugin != null && plugin.hasMethod(kDefaultPluginMethodName)) {
			plugin.callMethod(kDefaultPluginMethodName, 
					new Object[]{nType, sessionId, evt.getValue(), null, headerArgs, queryArgs, args});
		}
	}
}
