/*
 * Keeps a process-wide registry of sessions keyed by their UUID id, reached through a lazily
 * created singleton. open creates and stores a session with the given tracker, or the default one,
 * and returns the session's id. setCookie, onEvent and cookies look that id up and do nothing, or
 * return null, when the id is empty or unknown. close removes the session. Instance methods
 * synchronize on the singleton, and clearAll locks that same object.
 */
package com.belnovio.android.session;

import com.belnovio.android.util.Utility;

import java.util.HashMap;
import java.util.Map;

public class SessionManager {
	private static final HashMap<String, Session> mSessionList = new HashMap<String, Session>();
	
	
	private static SessionManager mInstance = null;
	public static synchronized final SessionManager single() {
		if (mInstance == null) {
			mInstance = new SessionManager();
		}
		return mInstance;
	}
	
	/**
	 * Held statically so that each session's WeakReference to the default tracker never loses its
	 * target.
	 */
	private static DefaultTracker mDefaultTracker = new DefaultTracker();
	public synchronized String open(int nType, ISessionTracker tracker) {
		Session session = new Session();
		session.setType(nType);
		if (tracker == null) {
			session.setTracker(mDefaultTracker);
		} else {
			session.setTracker(tracker);
		}
		mSessionList.put(session.getSessionId(), session);
		return session.getSessionId();
	}
	
	public synchronized void close(String sessionId) {
		if (!Utility.stringIsEmpty(sessionId))
			mSessionList.remove(sessionId);
	}
	
	public synchronized void setCookie(String sessionId, String name, String value) {
		Session sesssion = get(sessionId);
		if (sesssion != null) {
			sesssion.setCookie(name, value);
		}
	}

	public synchronized void onEvent(String sessionId, SessionEvent evt, Map<String, String> headerArgs, 
			Map<String, String> queryArgs, String args) {
		if (Utility.DEBUG) {
			Utility.LogD("session", String.format("sessionId=%s,evt=%s", sessionId, evt.name()));
		}
		Session session = get(sessionId);
		if (session != null) {
			session.onEvent(evt, headerArgs, queryArgs, args);
		}
	}
	
	public synchronized void onEvent(int nType, String sessionId, SessionEvent evt, Map<String, String> headerArgs, 
			Map<String, String> queryArgs, String args) {
		if (Utility.DEBUG) {
			Utility.LogD("session", String.format("sessionId=%s,evt=%s", sessionId, evt.name()));
		}
		// Bypasses the registry and sends the event straight to the default tracker, so this
		// sessionId need not come from open.
		mDefaultTracker.onEvent(nType, sessionId, evt, headerArgs, queryArgs, args);
	}
	
	public synchronized Map<String, String> cookies(String sessionId) {
		Session sesssion = get(sessionId);
		return sesssion != null ? sesssion.getCookie() : null;
	}
	
	private Session get(String sessionId) {
		return Utility.stringIsEmpty(sessionId) ? null : mSessionList.get(sessionId);
	}
	
	public static void clearAll() {
		synchronized (single()) {
			mSessionList.clear();
		}
	}
}
