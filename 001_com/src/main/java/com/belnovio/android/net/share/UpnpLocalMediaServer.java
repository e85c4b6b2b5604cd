/*
 * Wraps a native UPnP media server identified by an integer handle, where 0 means not running.
 * start() launches the server only when no handle exists. stop() releases the handle and drops the
 * cached web root, which getMediaWebRoot fetches from native code only while the server is
 * running.
 */
package com.belnovio.android.net.share;

import com.belnovio.android.util.Utility;

public class UpnpLocalMediaServer {
	private int mNativeHandler = 0;	
	private String _mediaWebRoot = null;
	/**
	 * Set only while stop() runs. start() refuses during that time and nested stop() calls return
	 * at once.
	 */
	private boolean _isStoping = false;
	
	public boolean start(Object mgr, String ip)
	{
		if (_isStoping)
			return false;
		_mediaWebRoot = null;
		if(mNativeHandler == 0)
		{
			mNativeHandler = UpnpNativeHelper.StartMediaServer(mgr, ip);
		}
		// Also true when a server was already running, since no new one is started.
		return mNativeHandler != 0 ? true : false;
	}
	
	public void stop()
	{
		if (_isStoping)
			return;
		_isStoping = true;
		if(mNativeHandler != 0)
		{
			UpnpNativeHelper.StopMediaServer(mNativeHandler);
			mNativeHandler = 0;
		}
		_mediaWebRoot = null;
		_isStoping = false;
	}
	
	public boolean isServerRunning()
	{
		return mNativeHandler != 0 ? true : false;
	}
	
	/**
	 * Ignores its arguments and always returns 0.
	 */
	public int BrowseChildren(String lpcContentID,int nReqSeq,int nReqCount,int nNetWriteState)
	{
		return 0;
	}
	
	public String getResourceURL(String sContentID)
	{
		return UpnpNativeHelper.RenderingResourceAbsURL(mNativeHandler, sContentID);
	}
	
	public int getNativeHandler()
	{	
		return mNativeHandler;
	}
	
	public String getMediaWebRoot()
	{
		if (isServerRunning()) {
			// Fetched once per run and cached until stop() or the next start() clears it.
			if (Utility.stringIsEmpty(_mediaWebRoot))
				_mediaWebRoot = UpnpNativeHelper.GetMediaWebRoot(mNativeHandler);
			return _mediaWebRoot;
		}
		return null;
	}
}
