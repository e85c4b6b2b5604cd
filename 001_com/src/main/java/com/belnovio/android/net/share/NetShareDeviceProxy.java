package com.belnovio.android.net.share;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Collects the share devices that the UPnP and Samba managers find.
 */
public class NetShareDeviceProxy {
	private static NetShareDeviceProxy sInstance;
	private final List<NetShareDevice> mDevices = new CopyOnWriteArrayList<NetShareDevice>();

	public static synchronized NetShareDeviceProxy getInstance() {
		if (sInstance == null)
			sInstance = new NetShareDeviceProxy();
		return sInstance;
	}

	public void addDevice(NetShareDevice device) {
		if (device != null && !mDevices.contains(device))
			mDevices.add(device);
	}

	public void removeDevice(NetShareDevice device) {
		mDevices.remove(device);
	}

	/**
	 * A manager of one kind of share device (0 UPnP, 1 Samba).
	 */
	public interface NetShareDeviceOperator {
		int getManagerType();

		void refreshShareDevice();

		List<NetShareDevice> getShareDevice();
	}
}
