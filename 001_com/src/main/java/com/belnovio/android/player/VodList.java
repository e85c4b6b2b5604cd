package com.belnovio.android.player;

/**
 * One segment of a segmented video, filled in by the native segment list (TrsGetItemByIndex).
 */
public class VodList {
	public String url;
}
