package com.belnovio.android.resource;

/**
 * Describes a downloadable resource: its file name, URL, MD5, version and kind.
 */
public interface IResourceInfo {
	String getName();

	String getUrl();

	String getMd5();

	long getVersion();

	ResourceType getType();
}
