/*
 * Owns the native control-point handle and two device lists, filled through AddRenderer, AddServer
 * and AddServerItem. Searching and refreshing reach the stack only after start has returned true.
 * stop closes the handle and empties both lists, and a later start opens a fresh one. Servers are
 * kept as NetShareDevice entries whose root content collects the items reported for them.
 */
package com.belnovio.android.net.share;

/**
 * The UPnP control point: opens the native one and keeps the renderers and media servers it
 * reports (device types: 1 servers, 2 renderers).
 */
public class UpnpControlPoint {
	/**
	 * Zero means no control point is open.
	 */
	private int mHandle = 0;
	private final DeviceList mRenders = new DeviceList();
	private final DeviceList mServers = new DeviceList();

	public boolean start(Object manager, String ip) {
		// A second start while a control point is open keeps the existing handle.
		if (mHandle == 0)
			mHandle = UpnpNativeHelper.OpenControlPoint(manager, ip);
		return mHandle != 0;
	}

	public void stop() {
		if (mHandle != 0) {
			UpnpNativeHelper.CloseControlPoint(mHandle);
			mHandle = 0;
		}
		mRenders.clear();
		mServers.clear();
	}

	public boolean isServerRunning() {
		return mHandle != 0;
	}

	int getHandle() {
		return mHandle;
	}

	public void SearchDevice(int deviceTypes) {
		UpnpNativeHelper.SearchDevice(mHandle, deviceTypes);
	}

	public void refreshDeviceList(int deviceTypes) {
		if (mHandle != 0)
			UpnpNativeHelper.RefreshDeviceList(mHandle, 5, deviceTypes);
	}

	public void refreshAllDevice() {
		// Type 1 refreshes media servers and type 2 refreshes renderers.
		refreshDeviceList(1);
		refreshDeviceList(2);
	}

	public DeviceList getRenders() {
		return mRenders;
	}

	public DeviceList getServers() {
		return mServers;
	}

	public void removeRendererDevice(String title) {
		// Lists are keyed by title; the stack is told to drop the renderer only when one was
		// listed under that title.
		Device render = mRenders.remove(title);
		if (render != null)
			UpnpNativeHelper.RemoveRendererDevice(mHandle, render.getDeviceUDN());
	}

	public void AddRenderer(String title, String udn) {
		mRenders.addDevice(new RenderServer(this, title, udn));
	}

	public void RemoveRenderer(String title) {
		mRenders.remove(title);
	}

	/**
	 * A server seen again keeps its entry but loses its listed items, which the stack then sends
	 * anew.
	 */
	public Object AddServer(String title, String udn) {
		NetShareDevice server = (NetShareDevice) mServers.get(title);
		if (server == null) {
			// The root content's resource is "0", the object id of a UPnP content directory's
			// root.
			server = new NetShareDevice(title, udn, new DeviceContent(0, "0", title));
			mServers.addDevice(server);
		} else
			server.getContent(null).children.clear();
		return server;
	}

	public void RemoveServer(String title) {
		mServers.remove(title);
	}

	/**
	 * upnpType 1 becomes content type 0 and every other type becomes 1; objectId, protocol and
	 * time are not stored.
	 */
	public void AddServerItem(Object server, String title, String objectId, String res, int upnpType, String protocol, String time) {
		((NetShareDevice) server).getContent(null).children.add(new DeviceContent(upnpType == 1 ? 0 : 1, res, title));
	}
}
