/*
 * Holds one stream's upstream url and request headers, along with the segment URL list and its
 * first media sequence number from the latest playlist build.
 */
package com.playlist;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CachedPlaylist {
	public int skipOffset = 0;
	public long sequenceStart = 0;
	private final String url;
	private final HashMap headers;
	private List<String> segments = new ArrayList<String>();

	public CachedPlaylist(String url, HashMap headers) {
		this.url = url;
		this.headers = headers;
	}

	public String getUrl() {
		return url;
	}

	public HashMap getHeaders() {
		return headers;
	}

	public synchronized String getSegmentUrl(int index) {
		return segments.get(index);
	}

	public synchronized int getSegmentCount() {
		return segments.size();
	}

	/**
	 * Keeps the caller's list itself rather than a copy.
	 */
	public synchronized void setSegments(long sequenceStart, List<String> segments) {
		this.sequenceStart = sequenceStart;
		this.segments = segments;
	}
}
