package com.belnovio.android.net.share;

import android.content.Context;

import com.belnovio.android.common.BaseContentProvider;
import com.belnovio.android.common.BaseSetting;
import com.belnovio.android.net.util.HttpRequest;
import com.belnovio.android.util.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SambaManager implements NetShareDeviceProxy.NetShareDeviceOperator {
	private static final String TAG_LOG = "Samba";
	
	/**
	 * Volatile so the double-checked locking in getInstance never hands another thread a partly
	 * built instance.
	 */
	private static volatile SambaManager sInstance;
	/**
	 * Static because the static fetchChildren and isAuthValid must serialize their native calls
	 * with start() and stop().
	 */
	private static Object _lockSmbObject = new Object();
	/**
	 * Result of sambaInit. A negative value means not initialised, which is the state start()
	 * works from and stop() returns to.
	 */
	private int _initRet = -1;
	private DeviceList mSambaDevice = new DeviceList();
	/**
	 * Address recorded by the last start(). checkNetwork compares it with the current one.
	 */
	private String _currentIP = null;
	public static final int SAMBA_ERRORCODE_EPERM = 1;
	public static final int SAMBA_ERRORCODE_EACCESS = 13;
	public static final int SAMBA_ERRORCODE_ECONNREFUSED = 61;
	public static final int SAMBA_ERRORCODE_ETIMEDOUT = 60;
	/**
	 * Shared by all callers and overwritten by each isAuthValid call, so read it straight after
	 * that call. 0 means no error was recorded.
	 */
	public static int ErrorCode = 0;
	
	public static SambaManager getInstance()
	{
		if(sInstance == null)
		{
			synchronized(SambaManager.class) {
				// Checked again inside the lock because another thread may have created the
				// instance while this one waited.
				if(sInstance == null)
					sInstance = new SambaManager();
			}
		}
		return sInstance;
	}
	
	private SambaManager()
	{
		SambaAuthorizeManager.getInstance();
	}
	
	
	public void start()
	{
		synchronized(_lockSmbObject) {
			// Already initialised, so start is a no-op until stop() resets _initRet.
			if (_initRet >= 0)
				return;
			InetAddress ip = Utility.getCurrentIp();
			_currentIP = ip == null ? null : ip.getHostAddress();
			// With no address, this returns before init and before refreshShareDevice, so
			// isRunning() stays false and the device list stays empty.
			if (Utility.stringIsEmpty(_currentIP))
				return;
			// The config is written before sambaInit, which is given the same app file path.
			copySmbConfig();
			try {
				_initRet = SambaNativeHelper.sambaInit(this, BaseSetting.getAppFilePath());
			}
			catch (Throwable e) {
				// If the native library is not loaded yet, load it and retry once. Other
				// throwables are swallowed and leave _initRet at -1. A failure of the retry is not
				// caught.
				if(e instanceof UnsatisfiedLinkError && BaseContentProvider.Default != null)
				{
					BaseContentProvider.Default.loadPlayerLibrary();
					_initRet = SambaNativeHelper.sambaInit(this, BaseSetting.getAppFilePath());
				}
			}
			if(_initRet < 0)
				Utility.LogD(TAG_LOG, "failed to call sambaInit: " + String.valueOf(_initRet));
		}
		// Runs even when init failed. fetchChildren then returns null, so only devices saved in
		// the database are listed.
		refreshShareDevice();
	}
	
	public void stop()
	{
		synchronized(_lockSmbObject) {
			// Devices are cleared even if init never succeeded, so the proxy keeps no entries from
			// an earlier run.
			clearSambaDevice();
			if (_initRet >= 0) {
				SambaNativeHelper.sambaDestroy();
				_initRet = -1;
			}
		}
	}
	
	public boolean isRunning() {
		return _initRet >= 0;
	}
	
	/**
	 * Restarts when either address is missing or they differ. For example, a change of Wi-Fi
	 * address triggers stop then start, and a start with no address leaves the client stopped.
	 */
	public void checkNetwork()  {
		Utility.runInBackground(new Runnable() {
			@Override
			public void run() {
				InetAddress ip = Utility.getCurrentIp();
				String currentIp = ip == null ? null : ip.getHostAddress();
				if (currentIp == null || _currentIP == null || !(currentIp.equals(_currentIP)))
					reStart();
			}
		});
	}
	
	public void reStart()
	{			
		// stop() must come first to reset _initRet to -1. Otherwise the guard in start() returns
		// at once.
		stop();
		start();
	}
	
	private void copySmbConfig()
	{
		if(BaseContentProvider.Default == null)
			return;
		String folder = Utility.combinePath(BaseSetting.getAppFilePath(), ".smb");
		String filePath = Utility.combinePath(folder, "smb.conf");
		// In debug builds the config is deleted, so it is copied afresh on every start.
		if (Utility.DEBUG)
			Utility.deleteFile(new File(filePath));
		if (Utility.isFileExists(filePath))
			return;
		Context context = Utility.getContext();
		if (context == null)
			return;
		FileOutputStream out = null;
		InputStream in = null;
    	
    	File dir = new File(folder);
    	if (!dir.exists())
    		dir.mkdirs();
    	
    	File smbFile = new File(filePath);
    	boolean success = false;
		try {
			// If the empty file cannot be created, nothing is copied.
			smbFile.createNewFile();
		}
		catch(Exception e)
		{
			return;
		}
		try
		{
			in = BaseContentProvider.Default.getSmbConf();
			if (in == null) {
				// The empty file is removed so the exists check above does not skip the copy on
				// the next start.
				smbFile.delete();
				return;
			}

			out = new FileOutputStream(filePath);
			byte[] buf = new byte[1024];
			int read;
			while(in != null && (read = in.read(buf)) > 0)
				out.write(buf, 0, read);
			success = true;
			Utility.LogD(TAG_LOG, "copy smb.conf successfully :" + filePath);
		}
		catch (Exception e){
			e.printStackTrace();
		}
		finally
		{   
			try {
				if(out != null)
					out.close();
				if(in != null)
					in.close();
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		// A partly written file is deleted for the same reason, so a later start retries the copy.
		if (!success)
		{
			try {
				smbFile.delete();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns the existing device when its path matches, ignoring case, without touching the
	 * database. Otherwise it saves and registers a new device, or returns null if saving gave
	 * null.
	 */
	public SambaDevice addNewDevice(String smbPath)
	{
		SambaDevice device = findDevice(smbPath);
		if(device == null)
		{
			device = SambaDevice.addDeviceToDB(smbPath);
			if(device != null)
			{
				mSambaDevice.addDevice((SambaDevice)device);
				NetShareDeviceProxy.getInstance().addDevice((SambaDevice)device);
			}
		}
		return device;
	}
	
	public void removeSambaDeviceFromDB(SambaDevice device)
	{
		if (device != null) {
			SambaDevice.removeDeviceFromDB(device);
			if (device != null) {
				mSambaDevice.removeDevice(device);
				NetShareDeviceProxy.getInstance().removeDevice((SambaDevice)device);
			}			
		}
	}
	
	public SambaDevice findDevice(String smbPath)
	{
		// Loops over an array copy of the values rather than the live collection.
		for(Device device : mSambaDevice.values().toArray(new Device[0]))
		{
			if(device instanceof SambaDevice && ((SambaDevice)device).getSambaPath().equalsIgnoreCase(smbPath))
				return (SambaDevice) device;
		}
		return null;
	}
	
	/**
	 * Matches the server name, ignoring case, against each top-level device and its first-level
	 * children.
	 */
	public boolean existServer(String server)
	{
		for(Device device : mSambaDevice.values().toArray(new Device[0]))
		{
			if (device instanceof SambaDevice)
			{
				if (((SambaDevice)device).getServerName().equalsIgnoreCase(server))
					return true;
				if (((SambaDevice)device).getContent(null).hasChild())
				{
					for (DeviceContent content: ((SambaDevice)device).getContent(null).clone().children)
						if (((SambaDeviceContent)content).getServerName().equalsIgnoreCase(server))
							return true;
				}
			}
		}
		return false;
	}
	
	public void fetchDevices()
	{
		List<SambaDevice> devices = SambaDevice.getDeviceFromDB();
		if(devices != null)
		{
			for(SambaDevice device : devices)
			{
				mSambaDevice.addDevice((SambaDevice)device);
				NetShareDeviceProxy.getInstance().addDevice((SambaDevice)device);
				if (!device.getContent(null).hasChild())
					device.getContent(null).fetchChild();
			}
		}
		
		String result = fetchChildren("smb://", null);
		Object json = Utility.parseJSONObject(result);
		// A null result, meaning not running or the open failed, produces no JSON, so only
		// database devices are added.
		if(json != null && json instanceof JSONArray)
		{
			JSONArray array = (JSONArray) json;
			for(int i = 0; i < array.length(); i++)
			{
				try
				{
					Object typeObj = array.get(i);
					if(!(typeObj instanceof JSONObject))
						continue;
					JSONObject obj = (JSONObject) typeObj;
					
					// Entries with missing fields or bad values throw and are skipped by the empty
					// catch below.
					int type = Utility.parseInt(obj.getString("type"));
					String name = obj.getString("name");
					SambaDevice device = new SambaDevice(name, type);
					mSambaDevice.addDevice((SambaDevice)device);
					NetShareDeviceProxy.getInstance().addDevice((SambaDevice)device);
					if (!device.getContent(null).hasChild())
						device.getContent(null).fetchChild();
				}
				catch(Exception e)
				{}
					
			}
		}
	}
	
	/**
	 * Returns the listing as JSON text, "[]" when the directory opened but had no entries, and
	 * null when not running or the open failed.
	 */
	public static String fetchChildren(String file, SambaAuthorize auth) {
		String result = null;
		synchronized(_lockSmbObject) {
			if (!getInstance().isRunning())
				return result;
			int dir = 0;
			try {
				dir = SambaNativeHelper.sambaOpendir(file, Utility.checkNullString(auth == null ? null : auth.UserName), Utility.checkNullString(auth == null ? null : auth.Password));
			}
			catch (Throwable e) {
				if(e instanceof UnsatisfiedLinkError && BaseContentProvider.Default != null)
				{
					BaseContentProvider.Default.loadPlayerLibrary();
					dir = SambaNativeHelper.sambaOpendir(file, Utility.checkNullString(auth == null ? null : auth.UserName), Utility.checkNullString(auth == null ? null : auth.Password));
				}
			}
			if(dir > 0)
			{
				result = SambaNativeHelper.sambaGetdents(dir);
				if (Utility.stringIsEmpty(result))
					result = "[]";
			}
			// Called for every outcome, including a handle of 0 after a failed open.
			SambaNativeHelper.sambaClosedir(dir);
		}
		Utility.LogD(TAG_LOG, "fetchChildren: " + result);
		return result;
	}
	
	/**
	 * Credentials count as valid when the path opens with them. ErrorCode receives the native last
	 * error, or ECONNREFUSED when not running.
	 */
	public static boolean isAuthValid(String file, SambaAuthorize auth)
	{
		int dir = 0;
		ErrorCode = 0;
		synchronized(_lockSmbObject) {
			if (!getInstance().isRunning()) { 
				ErrorCode = SAMBA_ERRORCODE_ECONNREFUSED;
				return false;
			}
			try {
				dir = SambaNativeHelper.sambaOpendir(file, Utility.checkNullString(auth == null ? null : auth.UserName), Utility.checkNullString(auth == null ? null : auth.Password));
			}
			catch (Throwable e) {
				if(e instanceof UnsatisfiedLinkError && BaseContentProvider.Default != null)
				{
					BaseContentProvider.Default.loadPlayerLibrary();
					dir = SambaNativeHelper.sambaOpendir(file, Utility.checkNullString(auth == null ? null : auth.UserName), Utility.checkNullString(auth == null ? null : auth.Password));
				}
			}
			// Read right after the open attempt and before the close.
			ErrorCode = SambaNativeHelper.sambaGetLastError();
			SambaNativeHelper.sambaClosedir(dir);
		}
		return dir > 0 ? true : false;
	}
	
	public static boolean isFileConnected(String file) {
		boolean ret = false;
		synchronized(_lockSmbObject) {
			ret = HttpRequest.checkHttpConnected(file);
		}
		return ret;
	}
	
	public static boolean isAuthValid(String file)
	{
		if (Utility.stringIsEmpty(file) || file.length() <= 6 || !file.startsWith("smb://")) {
			ErrorCode = SAMBA_ERRORCODE_ECONNREFUSED; 
			return false;
		}
		// Uses any stored credentials for this path. A null result is passed on, and the call then
		// sends the helper's result for null.
		SambaAuthorize auth = SambaAuthorizeManager.getInstance().findSambaAuthorize(file, false);
		return isAuthValid(file, auth);
		
	}

	@Override
	public int getManagerType() {
		// Fixed type value reported to NetShareDeviceProxy.
		return 1;
	}

	@Override
	public void refreshShareDevice() {
		// Clearing first stops fetchDevices from adding duplicates of devices already listed.
		clearSambaDevice();
		fetchDevices();
	}

	@Override
	public List<NetShareDevice> getShareDevice() {
		List<NetShareDevice> lst = new ArrayList<NetShareDevice>();
		for(Device device : mSambaDevice.values().toArray(new Device[0]))
		{
			if(device instanceof NetShareDevice)
				lst.add((NetShareDevice)device);
		}
		return lst;
	}

	private void clearSambaDevice() {
		for(Device device: mSambaDevice.values().toArray(new Device[0]))
			NetShareDeviceProxy.getInstance().removeDevice((NetShareDevice)device);
		mSambaDevice.clear();
		
	}
}
