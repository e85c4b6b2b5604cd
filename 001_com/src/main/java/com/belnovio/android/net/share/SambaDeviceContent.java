/*
 * Lists a Samba folder by asking SambaManager for its children. It uses the credentials saved for
 * that path or for the nearest folder above it, then rebuilds the child list from the JSON reply.
 * A reply that is not a JSON array leaves the existing children as they were.
 */
package com.belnovio.android.net.share;

import com.belnovio.android.util.Utility;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A folder or file on a Samba share; a folder lists its children through the native client.
 */
public class SambaDeviceContent extends DeviceContent {
	private static final int SMBC_SERVER = 2;
	private static final int SMBC_FILE = 8;
	private String mServerName;

	public SambaDeviceContent(String serverName, int contentType, String resource, String title) {
		super(contentType, resource, title);
		mServerName = serverName;
	}

	public String getServerName() {
		return mServerName;
	}

	@Override
	public void fetchChild() {
		Object json = Utility.parseJSONObject(SambaManager.fetchChildren(mResource, SambaAuthorizeManager.getInstance().findSambaAuthorize(mResource, false)));
		if (!(json instanceof JSONArray))
			return;
		JSONArray array = (JSONArray) json;
		children.clear();
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.optJSONObject(i);
			if (obj == null)
				continue;
			int type = Utility.parseInt(obj.optString("type"));
			String name = obj.optString("name");
			// Every entry not of type SMBC_FILE gets a trailing slash, so it is listed later as a
			// folder path.
			String path = Utility.combinePath(mResource, name) + (type == SMBC_FILE ? "" : "/");
			// A server entry becomes the server name for its own children, while other entries
			// inherit this one's; files get content type 1 and all others 0.
			children.add(new SambaDeviceContent(type == SMBC_SERVER ? name : mServerName, type == SMBC_FILE ? 1 : 0, path, name));
		}
	}
}
