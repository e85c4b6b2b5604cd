/*
 * Describes one peer found over multicast DNS (JmDNS) and builds this device's own advertised
 * name. The service name carries a display name followed by a ten-character tail: a device-type
 * digit, an app-type digit, and the IPv4 address as eight hex characters in reversed byte order.
 * getServiceName writes that format and setName reads it back. Each instance also holds a
 * five-minute expiry, which callers renew with resetExpired and test with isExpired.
 */
package com.belnovio.share;

import android.os.Build;

import com.belnovio.android.net.util.Reachability;
import com.belnovio.android.util.Utility;
import com.belnovio.util.Setting;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URLDecoder;

import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;

public class RemoteService
{
	private String _ip;
	private int _port;
	private String _name;
	private String _id;
	private String _token;
	private String _deviceType;
	private String _appType;
	private String _version;
	private boolean _offline;
	private boolean _connected;
	private String _nick;
	private long _expired;
	public RemoteService()
	{
		resetExpired();
	}
	public RemoteService(ServiceEvent event)
	{
		ServiceInfo info = event.getInfo();
		if (info != null)
		{
			setName(info.getName());

			// setName above may already have set _ip from the name's hex tail, but the first IPv4
			// address from the service info overrides it. InetAddress.toString gives
			// "hostname/literal", and setIP strips only a leading slash.
			Inet4Address[] addresses = info.getInet4Addresses();
			if (addresses != null && addresses.length > 0)
			{
				_ip = addresses[0].toString();
				setIP(_ip);
			}
			_port = info.getPort();
		}
		resetExpired();
	}
	public void resetExpired()
	{
		// The expiry is five minutes ahead: 1000 * 60 * 5 = 300000 ms.
		_expired = System.currentTimeMillis() + 1000*60*5;
	}
	public boolean isExpired()
	{
		return _expired <= System.currentTimeMillis();
	}
	public String getName()
	{
		return _name;
	}
	public String getNick()
	{
		return _nick;
	}
	public void setNick(String nick)
	{
		_nick = nick;
	}
	public String getId()
	{
		return _id;
	}
	public int getPort()
	{
		return _port;
	}
	public void setPort(int port)
	{
		_port = port;
	}
	public String getIP()
	{
		return _ip;
	}
	public void setIP(String ip)
	{
		if ((ip!=null)&&(ip.startsWith("/")))
		{
			_ip = ip.substring(1);
			Utility.LogD("test", "_ip1="+_ip);
		}
		else 
		{
			_ip=ip;
			Utility.LogD("test", "_ip2="+_ip);
		}
	}
	public String getToken()
	{
		return _token;
	}
	public void setToken(String token)
	{
		_token = token;
	}
	public String getDeviceType()
	{
		return _deviceType;
	}
	public void      setDeviceType(String value)
	{
		_deviceType = value;
	}
	public String getAppType()
	{
		return _appType;
	}
	public String getVersion()
	{
		return _version;
	}
	public void setVersion(String value)
	{
		_version = value;
	}
	public boolean getOffline()
	{
		return _offline;
	}
	public void setOffline(boolean offline)
	{
		_offline = offline;
	}
	public boolean getConnected()
	{
		return _connected;
	}
	public void setConnected(boolean value)
	{
		_connected = value;
	}	
	public void setName(String sname)
	{
		if (Utility.stringIsEmpty(sname))
			return ;

		// _id always keeps the full decoded name. When a tail exists, _name drops it and is cut to
		// 13 characters plus "..." if it is 14 or longer.
		String obj = URLDecoder.decode(sname);
		_id = obj;
		// The last 10 characters hold the device type, the app type and the IP as reversed hex bytes
		if (obj.length() > 10)
		{
			int index = obj.length() - 10 ;	
			String servername = obj.substring(0, index);
			if((servername!=null)&&(servername.length()>=14))
			{
				servername=servername.substring(0,13)+"...";
			}
			_name=servername;		
			
			String rightSubStr = obj.substring(index);

			String deviceType = "";
			if (!Utility.stringIsEmpty(rightSubStr))
				deviceType = rightSubStr.substring(0,1);
			if(deviceType.equals("1"))
				_deviceType="iPad";
			else if(deviceType.equals("3"))
				_deviceType="Android";
			else if(deviceType.equals("2"))
				_deviceType="iPhone";
			
			String appType = "";
			if (!Utility.stringIsEmpty(rightSubStr))
				appType = rightSubStr.substring(1,2);
			if(appType.equals("1"))
				_appType="belnoVio";
			else if(appType.equals("2"))
				_appType="belnoVioPro";
			else if(appType.equals("3"))
				_appType="moliVideo";
			// For example, the tail "310101A8C0" gives device digit 3, app digit 1, and hex pairs
			// 01 01 A8 C0, which are read in reverse as 192.168.1.1. A non-hex pair leaves _ip
			// unchanged.
			if((rightSubStr!=null)&&(rightSubStr.length()==10))
			{
				String ipString=rightSubStr.substring(2);
				String num1=ipString.substring(0,2);
				String num2=ipString.substring(2,4);
				String num3=ipString.substring(4,6);
				String num4=ipString.substring(6,8);
				try{
				_ip=Long.parseLong(num4,16)+"."+Long.parseLong(num3,16)+"."+Long.parseLong(num2,16)+"."+Long.parseLong(num1,16);
				}
				catch(java.lang.NumberFormatException ex)
				{
					ex.printStackTrace();
				}
			}

		}
		else {
		    _name = obj;
		}
		
	}
	public static String getServiceName()
	{
		// The model name, capped at 15 characters, is followed by the fixed two digits that
		// setName reads as the device and app types, and then by eight hex characters.
		String deviceName = Build.MODEL;
		if (deviceName.length() > 15)
			deviceName = deviceName.substring(0, 15);
		deviceName = deviceName + "33";

		String ipString;
		InetAddress localhost = Reachability.getInstance().getWifiIp();
		// Without a Wi-Fi address, the first eight characters of the stored UUID, right-padded
		// with zeros, are used instead. With no UUID, eight zeros are used.
		if (localhost != null)
			ipString = ipToStrAddress(localhost.getHostAddress());
		else
		{
			ipString = Setting.getMyUUID();
			if (ipString != null)
			{
				if (ipString.length() > 8)
					ipString = ipString.substring(0, 8);
				else
				{
					int len = 8 - ipString.length();
					for (int i=0;i<len;i++)
						ipString += "0";
				}
			}
			else
				ipString = "00000000"; 
		}
		deviceName = deviceName + ipString;
		// With two hex digits per octet, the name is at most 15 + 2 + 8 = 25 characters. Any dots,
		// such as those in a model name, become underscores.
		if (deviceName.length() > 25)
			deviceName = deviceName.substring(0, 25);
		deviceName = deviceName.replace('.', '_');
		return deviceName;
	}
	private static String ipToStrAddress(String ipaddress) {
		StringBuffer ipAddress = new StringBuffer();
		int[] ip = new int[4];
		int position1 = ipaddress.indexOf(".");
		int position2 = ipaddress.indexOf(".", position1 + 1);
		int position3 = ipaddress.indexOf(".", position2 + 1);
		if ( ( position1 != -1 ) && ( position2 != -1 )
		        && ( position3 != -1 ) ) {
         ip[ 0 ] = Integer.parseInt( ipaddress.substring( 0, position1 ) );
         ip[ 1 ] = Integer.parseInt( ipaddress.substring( position1 + 1,
         		position2 ) );
         ip[ 2 ] = Integer.parseInt( ipaddress.substring( position2 + 1,
         		position3 ) );
         ip[ 3 ] = Integer.parseInt( ipaddress.substring( position3 + 1 ) );
         
         for (int i = ip.length - 1; i >= 0; i--)
         {
        	 ipAddress.append(IntToHex(ip[i]));
         }
         
         return ipAddress.toString();
     } else {
         return "00000000";
     }

	}
	/**
	 * Left-pads single-digit hex with a zero, so each octet from 0 to 255 gives two characters.
	 */
	private static String IntToHex(int ipItem) {
		String ipItemStr = "00";
		try {
			ipItemStr = Integer.toHexString(ipItem);
		} catch (Exception e) {
			return ipItemStr;
		}
		if (ipItemStr.length() == 1) {
			ipItemStr = "0" + ipItemStr;
		}
		return ipItemStr;
	}

}
