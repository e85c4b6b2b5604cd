package com.belnovio.android.net.share;

/**
 * A device on the network, known by its title and its unique device name.
 */
public class Device {
	protected String mTitle;
	protected String mUDN;

	public Device(String title, String udn) {
		mTitle = title;
		mUDN = udn;
	}

	public String getDeviceTitle() {
		return mTitle;
	}

	public String getDeviceUDN() {
		return mUDN;
	}
}
