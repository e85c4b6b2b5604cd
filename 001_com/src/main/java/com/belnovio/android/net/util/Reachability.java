/*
 * Reports the device's network state and drives its Wi-Fi radio: client connection, the hidden
 * hotspot API reached by reflection, scans filtered to open networks with the "Moli." SSID prefix,
 * and ARP-table clients. Connectivity queries go through ConnectivityManager from
 * Utility.getContext(). Radio and hotspot control go through the WifiManager captured when an
 * instance is built. The hotspot name and the snapshot of the user's prior Wi-Fi are static, so
 * they outlive the fresh instance that each getInstance call creates. checkOriginalWifi must run
 * before revertOriginalWifi, and setApName before setWifiApEnabled(true).
 */
package com.belnovio.android.net.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import com.belnovio.android.util.Utility;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Reachability {
	public static enum NetworkStatus {None, WiFi, WWAN, Ethernet, Unknown};
	/**
	 * Wi-Fi link states, collapsed from NetworkInfo.DetailedState by getWifiNetWorkStatus.
	 */
	public static enum WifiNetworkStatus {None,Connecting,Connected,Disconnected,Idle,SCANNING}; 
	/**
	 * Hotspot state codes matching the integers getAPState returns after normalising; -1 means the
	 * state could not be read.
	 */
	public static final int WIFI_AP_STATE_DISABLING = 0;
	public static final int WIFI_AP_STATE_DISABLED = 1;
	public static final int WIFI_AP_STATE_ENABLING = 2;
	public static final int WIFI_AP_STATE_ENABLED = 3;
	public static final int WIFI_AP_STATE_FAILED = 4;
	public static final int WIFI_AP_STATE_UNKNOWN = -1;
	
	/**
	 * Prefers the active network and maps its type. Before API 13, any type numbered above
	 * TYPE_WIMAX counts as Ethernet. An active network of another type falls through to a direct
	 * check of the Wi-Fi NetworkInfo. A missing context or any exception yields None.
	 */
	public static NetworkStatus getNetworkStatus() {
		
		Context ctx = Utility.getContext();
		if(ctx == null)
			return NetworkStatus.None;
		
		try {
			ConnectivityManager connec = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = connec.getActiveNetworkInfo();
			if(activeNetwork != null && activeNetwork.isAvailable()
					&& activeNetwork.isConnectedOrConnecting()) {
					if(activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
						return NetworkStatus.WWAN;
					else if(Build.VERSION.SDK_INT>= 13 &&
							activeNetwork.getType() == ConnectivityManager.TYPE_ETHERNET)
						return NetworkStatus.Ethernet;
					else if(Build.VERSION.SDK_INT < 13 &&
							activeNetwork.getType() > ConnectivityManager.TYPE_WIMAX)
						return NetworkStatus.Ethernet;
					else if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
						return NetworkStatus.WiFi;
			}
			
			NetworkInfo wifi = connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if(wifi != null && wifi.isAvailable() && wifi.isConnectedOrConnecting())
				return NetworkStatus.WiFi;
			
		} catch(Exception e) {
			return NetworkStatus.None;
		}
		return NetworkStatus.None;
	}
	
	/**
	 * Returns the RSSI in dBm of the current Wi-Fi connection, or -101 when there is no context,
	 * no manager or info, or any Throwable.
	 */
	public static int getWifiSignalLevel(Context context) {
		int rssi = -101;
		if(context != null) {
			try {
				WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
				if(wm != null) {
					WifiInfo wifiInfo = wm.getConnectionInfo();
					if(wifiInfo != null) {
						rssi = wifiInfo.getRssi();
					}
				}
			} catch (Throwable t) {
			}
		}
		return rssi;
	}
	/**
	 * Builds a new instance on every call; no instance is cached or shared.
	 */
	public static Reachability getInstance() {
		Reachability ret = null;
			ret = new Reachability();
		return ret;
	}
	/**
	 * Captures WifiManager once; without a context _wifiMgr stays null, so only the methods that
	 * check it for null work on such an instance.
	 */
	Reachability() {
		Context ctx = Utility.getContext();
		if(ctx != null) {
			_wifiMgr = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
		}
	}
	
	private WifiManager _wifiMgr;
	/**
	 * Hotspot name appended to the SSID prefix by setWifiApEnabled(true).
	 */
	private static String _apName;
	/**
	 * Snapshot taken by checkOriginalWifi and read by revertOriginalWifi; static so it survives
	 * across instances.
	 */
	private static boolean _isWifiEnabled_Original;
	private static String _isWifiSSID_Original;
	
	public static void setApName(String apName) {
		_apName = apName;
	}
	public boolean isWiFiConnected(){
		return getWifiNetWorkStatus() == WifiNetworkStatus.Connected; 
	}
	public boolean isWifiConnecting(){
		return getWifiNetWorkStatus() == WifiNetworkStatus.Connecting;
	}
	
	/**
	 * Checks isConnected first, so a connected network is reported as Connected whatever its
	 * detailed state. Other states map to the enum, and any unmapped state, such as FAILED, gives
	 * None.
	 */
	public WifiNetworkStatus getWifiNetWorkStatus() {
		Context ctx = Utility.getContext();
		NetworkInfo wifi = null;
		if(ctx != null) {
			ConnectivityManager connec = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			if(connec != null)
				wifi = connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		}
		if(wifi == null)
			return WifiNetworkStatus.None;
		if(wifi != null && wifi.isAvailable() && wifi.isConnected())
			return WifiNetworkStatus.Connected;
		NetworkInfo.DetailedState state = wifi.getDetailedState();
		Utility.LogD("Debug","state="+state);
		if(state == NetworkInfo.DetailedState.AUTHENTICATING || state == NetworkInfo.DetailedState.CONNECTING
				|| state == NetworkInfo.DetailedState.OBTAINING_IPADDR)
			return WifiNetworkStatus.Connecting;
		if(state == NetworkInfo.DetailedState.SCANNING)
			return WifiNetworkStatus.SCANNING;
		if(state == NetworkInfo.DetailedState.DISCONNECTED || state == NetworkInfo.DetailedState.DISCONNECTING)
			return WifiNetworkStatus.Disconnected;
		if(state == NetworkInfo.DetailedState.IDLE)
			return WifiNetworkStatus.Idle;
		return WifiNetworkStatus.None;
	}
	
	/**
	 * Fires the runnable 5000 ms later whether or not the scan has finished, and the runnable is
	 * expected to call getNetworkList. The Handler binds to the calling thread, which therefore
	 * needs a Looper.
	 */
	public void startScan(Runnable runnable) {
		_wifiMgr.startScan();
		Handler h = new Handler();
		h.postDelayed(runnable, 5000);
		
	}
	
	/**
	 * Each entry holds SSID, BSSID and Name, where Name drops the five-character prefix. For
	 * example, "Moli.Room1" gives "Room1". An empty capabilities string or exactly "[ess]" marks
	 * an open network, so any secured network is skipped.
	 */
	public ArrayList<HashMap<String, String>> getNetworkList() {
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		List<ScanResult> scanResultList = _wifiMgr.getScanResults();
		if(scanResultList != null) {
			HashMap<String, String> map;
			for (ScanResult sr : scanResultList) {
				
				Utility.LogD("Debug", String.format("SSID=%s, BSSID=%s, capabilities=%s", sr.SSID, sr.BSSID, sr.capabilities));
				
				// only open networks carrying the "Moli." prefix
				if(sr.SSID.startsWith("Moli.") && 
						(sr.capabilities.length() <= 0 || sr.capabilities.equalsIgnoreCase("[ess]")))
				{
					map = new HashMap<String, String>();
					map.put("SSID", sr.SSID);
					map.put("BSSID", sr.BSSID);
					map.put("Name", sr.SSID.substring(5));
					list.add(map);
				}
			}
		}
		return list;
	}
	
	public int getWiFiState() {
		if(_wifiMgr == null)
			return WifiManager.WIFI_STATE_UNKNOWN;
		return _wifiMgr.getWifiState();
	}
	
	public boolean isWiFiEnabled() {
		return getWiFiState() == WifiManager.WIFI_STATE_ENABLED;
	}
	
	/**
	 * True only if getWifiApState exists and can be invoked; the returned value is ignored.
	 */
	public boolean isAPExists() {
		boolean bIsAPExists = false;
		if(_wifiMgr != null) {
	        try {
				@SuppressWarnings("rawtypes")
				Class[] cArg = new Class[0];
				String methodName = "getWifiApState";
				java.lang.reflect.Method method = _wifiMgr.getClass().getMethod(methodName, cArg);
				method.invoke(_wifiMgr);
				bIsAPExists = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return bIsAPExists;
	}
	
	public boolean isAPEnabled() {
		return getAPState() == WIFI_AP_STATE_ENABLED; 
	}
	
	/**
	 * Example: a raw value of 13 becomes 13 % 10 = 3, which is WIFI_AP_STATE_ENABLED, and a raw
	 * value of 3 is unchanged.
	 */
	public int getAPState() {
		int state = WIFI_AP_STATE_UNKNOWN;
		if(_wifiMgr != null) {
	        try {
				@SuppressWarnings("rawtypes")
				Class[] cArg = new Class[0];
				String methodName = "getWifiApState";
				java.lang.reflect.Method method = _wifiMgr.getClass().getMethod(methodName, cArg);
				state = (Integer)method.invoke(_wifiMgr);
				// some firmwares report the AP states offset by 10
				if(state < 0)
					state = WIFI_AP_STATE_UNKNOWN;
				else
					state %= 10;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return state;
	}
	
	public boolean checkWifiwork()
	{
		// Wi-Fi counts as usable if the device is either a client on a network or currently
		// hosting a hotspot.
		return isWiFiConnected()||isAPEnabled();
	}
	public InetAddress getWifiIp() {
		// Returns null unless the radio is enabled and the IP is nonzero, because an IP of 0 means
		// no address has been assigned yet.
		if(_wifiMgr != null && _wifiMgr.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
			WifiInfo info = _wifiMgr.getConnectionInfo();
			if(info != null) {
				int ipaddress = info.getIpAddress();
				if(ipaddress != 0)
					return Utility.intToInet(ipaddress);
			}
		}
		return null;
	}
	
	public InetAddress getGatewayIp() {
		InetAddress ret = null;
		if(_wifiMgr != null && _wifiMgr.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
			DhcpInfo info = _wifiMgr.getDhcpInfo();
			int gateway = info.gateway;
			if(gateway != 0)
				ret = Utility.intToInet(gateway);
		}
		return ret;
	}
	
	/**
	 * Disabling passes the hotspot's current configuration back with false. Enabling first turns
	 * off client Wi-Fi, or restarts the hotspot if one is already running. It then starts an open
	 * network whose SSID is the prefix plus _apName. Reflection failures return false.
	 */
	public boolean setWifiApEnabled(boolean enable) {
		if(_wifiMgr == null)
			return false;
		try  
		{  
			if(!enable)
			{
				Method method  = _wifiMgr.getClass().getMethod("getWifiApConfiguration");
		        WifiConfiguration config = (WifiConfiguration)method.invoke(_wifiMgr);
		        method = _wifiMgr.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
		        return (Boolean)method.invoke(_wifiMgr, config, false);
			}
			else
			{
				if(isWiFiEnabled())
				{
					_wifiMgr.setWifiEnabled(false);
				}
				else if(isAPEnabled())
				{
					Method method = _wifiMgr.getClass().getMethod("getWifiApConfiguration");
					WifiConfiguration config = (WifiConfiguration)method.invoke(_wifiMgr);
					method = _wifiMgr.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
					method.invoke(_wifiMgr, config, false);
				}
		        
		        WifiConfiguration config = new WifiConfiguration();
		        config.allowedAuthAlgorithms.clear();
		        config.allowedGroupCiphers.clear();
		        config.allowedKeyManagement.clear();
		        config.allowedPairwiseCiphers.clear();
		        config.allowedProtocols.clear();
		        // If setApName was never called, string concatenation makes the SSID "Moli.null".
		        config.SSID = "Moli." + _apName;
		        config.wepKeys[0] = "";
		        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		        config.wepTxKeyIndex = 0;
		        
		        if(config != null)
		        {
		        	Method method  = _wifiMgr.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
		        	return (Boolean)method.invoke(_wifiMgr, config, true);
		        }
			}
		}  
		catch(Exception e)  
		{  
			e.printStackTrace();
		}  
		return false;
	}
	
	public boolean isMoliWifiAp() {
		return getMoliWifApName() != null;
	}
	
	/**
	 * Returns the hotspot name without its prefix only if the running hotspot uses the prefix and
	 * bit 0 of allowedKeyManagement is set, which is KeyMgmt.NONE, as setWifiApEnabled(true) sets
	 * it.
	 */
	public String getMoliWifApName(){
		if(isAPEnabled()){
			try {
				Method method = _wifiMgr.getClass().getMethod("getWifiApConfiguration");
		        WifiConfiguration config = (WifiConfiguration)method.invoke(_wifiMgr);
		        if(config != null && config.SSID.startsWith("Moli.") && config.allowedKeyManagement.get(0))
		        	return config.SSID.substring(5);
			} catch (Exception e) {
			}
		}
		return null;
	}
	
	public String getWifiApName(){
		if(isAPEnabled()){
			try {
				Method method = _wifiMgr.getClass().getMethod("getWifiApConfiguration");
		        WifiConfiguration config = (WifiConfiguration)method.invoke(_wifiMgr);
		        if(config != null)
		        	return config.SSID;
			} catch (Exception e) {
			}
		}
		return null;
	}
	
	public boolean isMoliWifi(){
		boolean result = false;
		if(isWiFiEnabled()){
			WifiInfo i = _wifiMgr.getConnectionInfo();
			if(i != null){
				String SSID = i.getSSID();
				if(!Utility.stringIsEmpty(SSID)){
					result = SSID.startsWith("Moli."); 
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns "" when Wi-Fi is off, there is no connection info, or the SSID is empty. A
	 * SecurityException shows a toast instead of propagating.
	 */
	public String getCurrentSSID(){
		String result = "";
		if(isWiFiEnabled()){
			try{
				WifiInfo i = _wifiMgr.getConnectionInfo();
				if(i==null)
					return result;
				String SSID = i.getSSID();
				if(!Utility.stringIsEmpty(SSID)){
					result = SSID;
				}
			}catch(SecurityException e){
				Context context = Utility.getContext();
				if(context!=null)
					Toast.makeText(context, "Can't get wifi info..", Toast.LENGTH_SHORT).show();
			}
		}
		return result;
	}
	
	public void checkOriginalWifi(){
		_isWifiEnabled_Original = isWiFiEnabled();
		if(_isWifiEnabled_Original)
			_isWifiSSID_Original = getCurrentSSID();
	}
	
	/**
	 * Acts only while the prefixed open hotspot is running, and shuts it down first. Wi-Fi that
	 * was originally off is turned back off. If the device is now on a prefixed network, it
	 * rejoins the saved SSID. If Wi-Fi was originally on but is now off, it is re-enabled and then
	 * rejoins.
	 */
	public void revertOriginalWifi(){
		if(isMoliWifiAp()){
			setWifiApEnabled(false);
			if(!_isWifiEnabled_Original && isWiFiEnabled())
				setWifiEnabled(false);
			else
			if(_isWifiEnabled_Original && isMoliWifi()){
				if(!Utility.stringIsEmpty(_isWifiSSID_Original))
					setNetwork(_isWifiSSID_Original);
				return;
			}else if(_isWifiEnabled_Original && !isWiFiEnabled()){
				setWifiEnabled(true);
				// Polls at most 10 times × 500 ms, so the calling thread can block for about 5
				// seconds while the radio comes up.
				for(int i=0;!isWiFiEnabled() && i<10;i++){
					Utility.LogD("Debug", "wifi enabling...");
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if(isWiFiEnabled()){
					Utility.LogD("Debug", "wifi enabled");
				}
				if(!Utility.stringIsEmpty(_isWifiSSID_Original)){
					setNetwork(_isWifiSSID_Original);
				}
			}
		}
	}
	
	/**
	 * Enabling stops the hotspot first. A SecurityException is logged and leaves the result false.
	 */
	public boolean setWifiEnabled(boolean enable) {
		boolean ret = false;
		if(_wifiMgr != null){
			try {
				if(enable) {
					if(isAPEnabled()) {
						setWifiApEnabled(false);
					}
					ret = _wifiMgr.setWifiEnabled(true);
				}
				else
					ret = _wifiMgr.setWifiEnabled(false);
			} catch (SecurityException e) {
				System.out.println("java.lang.SecurityException:Reachability.setWifiEnabled()");
			}
		}
		return ret;
	}
	
	/**
	 * Returns true without changes when name already equals the current SSID. Otherwise it adds an
	 * open network pinned to BSSID bind and enables it, with true also disabling the other
	 * configured networks. addNetwork returns a negative ID on failure, which gives false.
	 */
	public boolean setNetwork(String name, String bind) {
		boolean ret = true;
		if(!name.equals(getCurrentSSID())) {
			WifiConfiguration config = new WifiConfiguration();
			// Literal SSIDs in WifiConfiguration must be wrapped in double quotes.
			config.SSID = "\"" + name + "\"";
			config.BSSID = bind;
			config.status = WifiConfiguration.Status.ENABLED;
			config.allowedAuthAlgorithms.clear();
			config.allowedGroupCiphers.clear();
			config.allowedKeyManagement.clear();
			config.allowedPairwiseCiphers.clear();
			config.allowedProtocols.clear();
			config.wepKeys[0] = "";
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.wepTxKeyIndex = 0;
			int nid = _wifiMgr.addNetwork(config);
			if(nid >= 0)
				ret = _wifiMgr.enableNetwork(nid, true);
			else
				ret = false;
		}
		return ret;
	}
	
	/**
	 * Looks up an already configured network by exact SSID string equality and enables it; returns
	 * false if none match or the list is null or empty.
	 */
	public boolean setNetwork(String name) {
		List<WifiConfiguration> wifilist = _wifiMgr.getConfiguredNetworks();
		if(wifilist != null && wifilist.size() > 0) {
			for(WifiConfiguration net : wifilist) {
				if(net.SSID.equals(name)) {
					return _wifiMgr.enableNetwork(net.networkId, true);
				}
			}
		}
		return false;
	}
	
	public ArrayList<ClientScanResult> getClientList(boolean onlyReachables) {
		return getClientList(onlyReachables, 300);
	}
	
	/**
	 * Reads the kernel ARP table. The columns are IP (0), MAC (3) and device (5). The header
	 * line's fourth token, "address", fails the MAC pattern, so it is skipped. Each entry is
	 * probed in turn with isReachable, so the total time can reach entries × reachableTimeout. Any
	 * exception ends the read but keeps the entries collected so far.
	 */
	public ArrayList<ClientScanResult> getClientList(boolean onlyReachables, int reachableTimeout) {

        BufferedReader br = null;
        ArrayList<ClientScanResult> result = new ArrayList<ClientScanResult>();

        try {
            br = new BufferedReader(new FileReader("/proc/net/arp"));
            String line;
            while ((line = br.readLine()) != null) {
               String[] splitted = line.split(" +");
               if ((splitted != null) && (splitted.length >= 4)) {
                    String mac = splitted[3];
                    if (mac.matches("..:..:..:..:..:..")) {
                    	InetAddress ip = InetAddress.getByName(splitted[0]);
                    	boolean isReachable = ip.isReachable(reachableTimeout);
                    	if(!onlyReachables || isReachable)
                    		result.add(new ClientScanResult(splitted[0], splitted[3], ip, splitted[5], isReachable));
                    }
                }
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }
        finally {
        	if(br != null)
				try {
					br.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
        }
        return result;
    }
	
	/**
	 * ARP entry produced by getClientList, in which name holds the IP text. As an inner class, it
	 * needs a Reachability instance to be created.
	 */
	public class ClientScanResult {
		private String _name;
		private String _mac;
		private InetAddress _address;
		private String _network;
		private boolean _isReachable;
		
		public ClientScanResult(String name, String mac, InetAddress address, String network, boolean isReachable) {
			_name = name;
			_mac = mac;
			_address = address;
			_network = network;
			_isReachable = isReachable;
			// Dereferences address, so the constructor needs a non-null InetAddress.
			Utility.LogD("Debug", String.format("ClientScanResult: %s, %s, %s, %s, %s", _name, _mac, _address.getHostAddress(),
					_network, String.valueOf(_isReachable)));
		}
		
		public String getName() {
			return _name;
		}
		
		public String getMAC() {
			return _mac;
		}
		
		public String getIpAddress() {
			return _address != null ? _address.getHostAddress() : null;
		}
		
		public String getNetwork() {
			return _network;
		}
		
		public boolean isReachable() {
			return _isReachable;
		}
		
		
	}
}
