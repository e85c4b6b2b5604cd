/*
 * Holds one session's state: a random UUID id fixed at construction, a type set by the caller, a
 * name/value cookie map and a weakly held tracker. onEvent passes the session itself to that
 * tracker, which reads its type, id and cookies from it. If no tracker was set, or the tracker has
 * been garbage collected, events are dropped silently.
 */
package com.belnovio.android.session;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class Session {
	private final String mSessionId = UUID.randomUUID().toString();
	private final HashMap<String, String> mExtraInfo = new HashMap<String, String>();
	private int mType;
	private WeakReference<ISessionTracker> mWeakTracer = null;
	public String getSessionId() { return mSessionId; }
	public int getType() { return mType; }
	public void setType(int nType) { mType = nType; }
	public void setTracker(ISessionTracker tracer) {
		mWeakTracer = new WeakReference<ISessionTracker>(tracer);
	}

	public void onEvent(SessionEvent evt, Map<String, String> headerArgs, Map<String, String> queryArgs, String args) {
		ISessionTracker tracker = mWeakTracer != null ? mWeakTracer.get() : null;
		if (tracker != null) {
			tracker.onEvent(this, evt, headerArgs, queryArgs, args);
		}
	}
	
	public void setCookie(String name, String value) {
		mExtraInfo.put(name, value);
		
	}
	
	public Map<String, String> getCookie() {
		// Returns the live map, not a copy, so later setCookie calls show up in it.
		return mExtraInfo;
	}
	
	public String GetCookieToJSON() {
		JSONObject cookie = new JSONObject();
		if (mExtraInfo.size() > 0) {
		}
		return cookie.toString();
	}
}
