/*
 * Events arrive either with a Session object or with a type number and session id, plus header,
 * query and text arguments.
 */
package com.belnovio.android.session;

import java.util.Map;

/**
 * Receives the events of a session.
 */
public interface ISessionTracker {
	void onEvent(Session session, SessionEvent event, Map<String, String> headerArgs, Map<String, String> queryArgs, String args);

	void onEvent(int nType, String sessionId, SessionEvent event, Map<String, String> headerArgs, Map<String, String> queryArgs, String args);
}
