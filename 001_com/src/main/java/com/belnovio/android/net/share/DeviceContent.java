package com.belnovio.android.net.share;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A folder (content type 0) or a file (content type 1) on a shared network device. A UPnP
 * server's folders are filled by the native layer; subclasses fetch their children themselves.
 */
public class DeviceContent implements Cloneable {
	protected int mContentType;
	protected String mResource;
	protected String mTitle;
	public List<DeviceContent> children = Collections.synchronizedList(new ArrayList<DeviceContent>());

	public DeviceContent(int contentType, String resource, String title) {
		mContentType = contentType;
		mResource = resource;
		mTitle = title;
	}

	public int getContentType() {
		return mContentType;
	}

	public String getResource() {
		return mResource;
	}

	public String getContentTitle() {
		return mTitle;
	}

	public List<DeviceContent> getChildren() {
		return children;
	}

	public boolean hasChild() {
		return !children.isEmpty();
	}

	public void fetchChild() {
	}

	/**
	 * A copy holding a snapshot of the children, safe to walk while the list changes.
	 */
	@Override
	public DeviceContent clone() {
		try {
			DeviceContent copy = (DeviceContent) super.clone();
			synchronized (children) {
				copy.children = new ArrayList<DeviceContent>(children);
			}
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
