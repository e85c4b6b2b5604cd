package com.belnovio.android.net.share;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Devices by title; the native layer adds and removes them from its own threads.
 */
public class DeviceList extends ConcurrentHashMap<String, Device> {
	private static final long serialVersionUID = 1L;

	public void addDevice(Device device) {
		put(device.getDeviceTitle(), device);
	}

	public void removeDevice(Device device) {
		remove(device.getDeviceTitle());
	}
}
