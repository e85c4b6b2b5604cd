/*
 * Measures download rate in KB per second, either for the whole device from the interface table in
 * /proc/self/net/dev or for one uid through TrafficStats. A start call records a baseline byte
 * count and timestamp. Each rate call compares the current count with that baseline and, only when
 * both bytes and time have increased, returns the rate and moves the baseline forward. The stop
 * calls zero the baselines.
 */
package com.belnovio.android.util;

import android.net.TrafficStats;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class NetSpeedMonitor {
	private long orgTotalTracfics = 0;
	private long newTotalTracfics = 0;
	private long orgTotalTime = 0;
	private long newTotalTime = 0;

	private long orgAppTracfics = 0;
	private long newAppTracfics = 0;
	private long orgAppTime = 0;
	private long newAppTime = 0;

	private final String DEV_FILE = "/proc/self/net/dev";

	/**
	 * Sums received bytes over the rmnet0, eth0 and wlan0 lines and ignores other interfaces:
	 * after the colon, the first field that parses as a long is added. For example, "wlan0: 1500
	 * 20 0" adds 1500. Returns -1 if the file cannot be read.
	 */
	private long parseTraficFile(String fileName) {
		long received = 0;
		try (FileReader fr = new FileReader(fileName);
				BufferedReader in = new BufferedReader(fr, 500)) {
			String line = null;
			String[] item;
			String[] segs;
			String str_item;
            int i;
			long tmp = 0;
			boolean isInt = false;
			do {
				line = in.readLine();
				if (line == null) {
					break;
				}
				line = line.trim();
				if (line.startsWith("rmnet0") || line.startsWith("eth0")|| line.startsWith("wlan0")) {
					item = line.split(":");
					if (item.length > 1) {
						str_item = item[1].trim();
						if ((str_item.length() > 0) && (str_item != null)) {
							// Splitting on a single space leaves empty strings where spaces
							// repeat; those fail to parse and are skipped, so the loop stops at
							// the first number.
							segs = str_item.split(" ");
							// 取第一个数值字段（接收字节数）
							for (i = 0; i < segs.length; i++) {
                                
                                isInt = true;
                                try {
                                	tmp = Long.parseLong(segs[i]);
                                } catch (Exception e) {
                                    isInt = false;
                                }
                                if (isInt) {
                                	received += tmp;
                                	break;
                                }
							}
						}
						
					}
				}
			} while (true);
			
		} catch (java.io.IOException e) {
			received = -1;
		}
		
		return received;
	}

	private long getTotalReceivedBytes() {
		return parseTraficFile(DEV_FILE);
	}

	/**
	 * The argument is the app's uid. TrafficStats counts only what that uid received, and gives -1
	 * where the device does not support it.
	 */
	private long getUidReceivedBytes(int uid) {
		return TrafficStats.getUidRxBytes(uid);
	}

	private void startTotalMonitor() {
		orgTotalTracfics = getTotalReceivedBytes();
		orgTotalTime = System.currentTimeMillis();
	}

	private void startAppMonitorByUID(int uid) {
		orgAppTracfics = getUidReceivedBytes(uid);
		orgAppTime = System.currentTimeMillis();
	}

	public void startTotalTraficMonitor() {
		startTotalMonitor();
	}

	public void stopTotalTraficMonitor() {
		newTotalTracfics = 0;
		orgTotalTracfics = 0;
		newTotalTime = 0;
		orgTotalTime = 0;
	}

	public void startAppTraficMonitor(int uid) {
		startAppMonitorByUID(uid);
	}

	public void stopAppTraficMonitor() {
		newAppTracfics = 0;
		orgAppTracfics = 0;
		newAppTime = 0;
		orgAppTime = 0;
	}

	public double getTotalNetSpeedBytesPerSec() {
		newTotalTime = System.currentTimeMillis();
		newTotalTracfics = getTotalReceivedBytes();
		double retval = 0.0;
		// Example: 2,048,000 bytes over 2000 ms gives 1,024,000 bytes/s, divided by 1024 to return
		// 1000.0. When nothing changed, 0.0 is returned and the baseline is kept, so the next
		// measurement covers the longer span.
		if ( (newTotalTracfics - orgTotalTracfics) > 0 && (newTotalTime - orgTotalTime) > 0) {
			double timing = (double) ((double) (newTotalTime - orgTotalTime) / 1000.0);
			retval = ((newTotalTracfics - orgTotalTracfics) / timing) / 1024.0;
			orgTotalTracfics = newTotalTracfics;
			orgTotalTime = newTotalTime;
		}
		
		return retval;
	}

	public double getAppNetSpeedBytesPerSec(int uid) {
		newAppTime = System.currentTimeMillis();
		newAppTracfics = getUidReceivedBytes(uid);
		double retval = 0.0;
		// If the uid counter is unsupported, both readings are -1, the check fails, and 0.0 is
		// returned.
		if (newAppTracfics > orgAppTracfics && newAppTime > orgAppTime ) {
			double trafficing = (double) (newAppTracfics - orgAppTracfics);
			double timing = (double) ((double) (newAppTime - orgAppTime) / 1000.0);
	
			retval = (trafficing / timing) / 1024.0;
			orgAppTracfics = newAppTracfics;
			orgAppTime = newAppTime;
		}
		return retval;
	}
}
