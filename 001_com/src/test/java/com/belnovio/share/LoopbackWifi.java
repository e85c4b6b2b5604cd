package com.belnovio.share;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.belnovio.android.MoliContentProvider;
import com.belnovio.android.common.BaseContentProvider;
import com.belnovio.android.net.util.Reachability;
import com.belnovio.android.util.Utility;
import com.belnovio.util.Setting;

import java.net.InetAddress;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Test set-up: Wi-Fi connected with the address 127.0.0.1, and the remote search sent there. The host JVM has no wlan0, so
 * Utility.getCurrentIp (wlan0's address on a phone) answers the Wi-Fi address here.
 */
@Implements(Utility.class)
public class LoopbackWifi {
	@Implementation
	public static InetAddress getCurrentIp() {
		return Reachability.getInstance().getWifiIp();
	}

	public static void up() {
		Context app = RuntimeEnvironment.getApplication();
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(connectivity).setActiveNetworkInfo(wifi);
		WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifiManager.setWifiEnabled(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
		shadowOf(wifiManager).setConnectionInfo(info);
		// The remote control's search datagram goes to this machine too.
		if (BaseContentProvider.Default == null)
			BaseContentProvider.Default = new MoliContentProvider();
		Setting.setConfig("RemoteSearchAddress", "127.0.0.1");
	}
}
