/*
 * Drives playback on one renderer through the native UPnP stack, passing the control point's
 * handle and this device's UDN on every call. seekTo and play send the connection id that a
 * successful StartRendering stores; before that they send -1.
 */
package com.belnovio.android.net.share;

/**
 * A UPnP renderer, and the rendering on it: the connection, the position its out-of-band
 * channel last reported and whether that channel is in use.
 */
public class RenderServer extends Device {
	private final UpnpControlPoint mCP;
	private int mConnectionId = -1;
	private int mPos = -1;
	private boolean mUseOOBService = false;

	public RenderServer(UpnpControlPoint cp, String title, String udn) {
		super(title, udn);
		mCP = cp;
	}

	public int StartRendering(OOBCommandServer oob, int mediaServer, String serverUdn, String videoFile, String filePath, String title,
			int isHttp, String oobsrv, int useCache, String cuid) {
		// A position reported for an earlier rendering is dropped before the new one starts.
		mPos = -1;
		int ok = UpnpNativeHelper.StartRendering(mCP.getHandle(), mediaServer, mUDN, serverUdn, videoFile, filePath, title, isHttp,
				oobsrv, useCache, cuid);
		// A non-zero result counts as success, and only then is the connection id fetched, so a
		// failed start keeps the previous id.
		if (ok != 0)
			mConnectionId = UpnpNativeHelper.RenderingGetConnectionId(mCP.getHandle(), mUDN);
		return ok;
	}

	public void seekTo(int seconds) {
		UpnpNativeHelper.RenderingSeek(mCP.getHandle(), mUDN, mConnectionId, seconds);
	}

	public void play() {
		UpnpNativeHelper.RenderingPlay(mCP.getHandle(), mUDN, mConnectionId);
	}

	public int getConnectionId() {
		return mConnectionId;
	}

	public void setUseOOBService(boolean use) {
		mUseOOBService = use;
	}

	public void setPos(int pos) {
		mPos = pos;
	}
}
