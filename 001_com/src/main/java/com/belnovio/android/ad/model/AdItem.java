package com.belnovio.android.ad.model;

/**
 * An ad image stored on the device and how long it shows, in milliseconds.
 */
public class AdItem {
	public String imagePath;
	public int duration;
}
