package com.belnovio.android.net.share;

/**
 * A device that shares files (a UPnP media server or a Samba server), with its root folder.
 */
public class NetShareDevice extends Device {
	protected DeviceContent mRoot;

	public NetShareDevice(String title, String udn, DeviceContent root) {
		super(title, udn);
		mRoot = root;
	}

	/**
	 * The root folder for a null resource, else the root's child with that resource, or null.
	 */
	public DeviceContent getContent(String resource) {
		if (resource == null)
			return mRoot;
		for (DeviceContent content : mRoot.clone().children)
			if (resource.equals(content.getResource()))
				return content;
		return null;
	}
}
