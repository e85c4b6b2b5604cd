package com.belnovio.android.net.share;

import java.util.List;

/**
 * A folder (content type 0) or a file (content type 1) on a shared network device.
 */
public abstract class DeviceContent {
	public abstract int getContentType();

	public abstract String getResource();

	public abstract String getContentTitle();

	public abstract List<DeviceContent> getChildren();
}
