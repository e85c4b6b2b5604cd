/*
 * Wraps a set of native UPnP methods that share a media folder, play media on network renderers
 * and send downloads to a bound box. start() copies the web assets, then opens a native media
 * server and control point on the Wi-Fi address, searches for devices and starts a TCP thread that
 * receives out-of-band JSON status from renderers. RenderTo stores the renderer UDN and connection
 * id, and every later playback control reuses them. Playback controls do nothing while
 * rendering_ok is zero. The download side keeps remoteDLList and shouldWatchedRemoteDLList, both
 * guarded by remoteDLList's lock, and polls the box's UDP port for progress, which it passes to
 * DownloadHelper. Get the object through getInstance(), and call start() first, because every
 * native call takes handles that start() opens.
 */
package com.belnovio.android;

import android.content.Context;
import android.content.res.AssetManager;
import android.widget.Toast;

import com.belnovio.android.activity.BrowserActivity;
import com.belnovio.android.activity.RenderControlActivity;
import com.belnovio.android.activity.WebVideoInfoBrowerActivity;
import com.belnovio.android.net.util.Reachability;
import com.belnovio.android.util.Utility;
import com.belnovio.model.Downloading;
import com.belnovio.model.FileItem;
import com.belnovio.util.DBHelper;
import com.belnovio.util.DownloadHelper;
import com.belnovio.util.Setting;
import com.belnovio.util.VideoData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class upnpHelper 
{
	public static final String DEFAULT_TIME_STRING = "2012-01-01T00:00:00";
	public static final String DEFAULT_VIDEO_PROTOCOL_INFO = "http-get:*:video/mp4:*";	
	/**
	 * Object kinds for content-directory entries; the shown code does not read them itself.
	 */
	public static final int  CDS_OBJECT_TYPE_CONTAINER = 1;
	public static final int  CDS_OBJECT_TYPE_ITEM_VIDEO = 2;
	public static final int  CDS_OBJECT_TYPE_ITEM_AUDIO = 3;
	public static final int  CDS_OBJECT_TYPE_ITEM_IMAGE = 4;
	public static final int  CDS_OBJECT_TYPE_ITEM_TEXT = 5;
	public static final int  CDS_OBJECT_TYPE_ITEM_ANY = 6;
	/**
	 * Five seconds in milliseconds (1000*5 = 5000).
	 */
	private static final int CHECKINTERVAL = 1000*5;
	
	/**
	 * Return value of the last StartRendering call. A nonzero value lets RenderStop, volume,
	 * pause, play, seek, position and duration reach the renderer.
	 */
	private int rendering_ok = 0;
	private String LOGTAG = "MoliVideo_upnp";
	public String host_name;
	/**
	 * Set true by RenderStop and set false again at the start of every render attempt.
	 */
	public boolean mIsRenderStop = false;
	
	/**
	 * Accepts out-of-band status connections. stop() replaces it with a new object because a Java
	 * Thread can be started only once.
	 */
	private OOBCommandServerThread _oobcmdThread = new OOBCommandServerThread();
	/**
	 * Created lazily by getInstance; the constructor is private, so this is the only instance.
	 */
	private static upnpHelper sInstance = null; /* singleton instance */
	/**
	 * Native handles, where 0 means not open. start() and checkNetwork open them, and stop()
	 * closes them and resets them to 0.
	 */
	private int handle_controlpoint;
	private int handle_mediaserver;
	private String _currentRendererTitle;
	/**
	 * Connection id for the current renderer. Incoming OOB messages are accepted only when their
	 * "id" equals this value.
	 */
	private int _current_connection_id = -1;
	/**
	 * Position pushed by the renderer over the OOB socket. -1 means none has arrived yet, so
	 * GetPos asks the native layer instead.
	 */
	private int _current_pos = -1;
	/**
	 * Cached duration. Values of 0 or below make GetDuration ask the native layer again.
	 */
	private int _current_duration = -1;
	private String current_renderer_udn;
	/**
	 * The accepted OOB connection whose first matching message carried the current connection id.
	 * Volume commands are written to it.
	 */
	private Socket _current_oob_sock = null;
	/**
	 * Address the native handles were opened on. checkNetwork compares the current Wi-Fi address
	 * with it to decide between a refresh and a full restart.
	 */
	private String _currentIP;
	private boolean _isStarted = false;
	

	private native int StartMediaServer(String ipaddr);
	private native void StopMediaServer(int handle);
	private native int OpenControlPoint(String ipaddr);
	private native void CloseControlPoint(int handle);
	private native int IsMiniServerRunning();
	private native int SearchDevice(int handle, int devtype);
	private native void RefreshDeviceList(int handle, int msec, int devtype);
	private native byte[] refreshRenderList(int handle, String udn);
	private native void refreshServerList(int handle, String udn, String objectid, Object server);
	private native int  IsUdnRenderable(int handle, String udn);

	private native int  StartRendering(int hControl, 
			int hServer, 
			String rend_udn, 
			String serv_udn,
			String res_url,
			String wrapUrl,
			String path,
			int catched,
			String oobdestination,
			int use_cache,
			String mac);
	private native void RemoveRendererDevice(int handle, String udn);
	private native void RenderingStop(int handle, String udn, int connection_id);
	private native void RenderingPause(int handle, String udn, int connection_id);
	private native void RenderingPlay(int handle, String udn, int connection_id);
	private native void RenderingSetVolumeRel(int handle, String udn, int connection_id, int volume);
	private native int  RenderingSeek(int handle, String udn, int connection_id, int pos_ms);
	private native int  RenderingGetDuration(int handle, String udn, int connection_id);
	private native int  RenderingGetConnectionId(int handle, String udn);
	private native int  RenderingGetPos(int handle, String udn, int connection_id);
    
	private native int  RenderingPlaylistIsm3u8(int handle, String url);
	private native String  RenderingPlaylistGetm3u8host(int handle, String url);
	private native void RenderingPlaylistOpen(int handle, String uri, String wrapurl , String dest , String wrap_url_decoded);
	private native void RenderingPlaylistClose(int handle, String uri);
    private native String  RenderingResourceAbsURL(int handle, String url);
	
	private native void AddCDSItem(int handle, int parentObj, String Title, String ObjectID, String ResURL,String ProtocolInfo, String Date);
	
	public String content_dir;
	public String device_udn;

	/**
	 * Cancelled and cleared only by killRemoteDLStatusWatchTimer.
	 */
	private Timer _checkStatusTimer;//定时使用
	
	private static final int WebVideo_WEBVIDEO_UNKNOWNPARENT = -999;
	
	private native int StartDownloading(int hControl, 
			int hServer, 
			String rend_udn, 
			String serv_udn,
			String url,
			String wrapUrl,
			String path,
			int catched,
			String oobdestination,
			int seasonId,
			String mac);
	
	/**
	 * Device-type flags. SearchDevice gets their sum, 3, to look for servers and renderers in one
	 * search.
	 */
	private final int DEVICETYPE_MEDIA_SERVER = 1;
	private final int DEVICETYPE_MEDIA_RENDERER = 2;
	private native String MediaDownloadGetMac(int handle, String udn);//获取小米盒子的mac
	private native String GetRomoteDownloadInfos(int handle, String udn);// get remote download status on start
	private native int DownLoadPause(int handle, String udn, String nUID);//点击远程下载停止按钮
	private native int DownLoadRusume(int handle, String udn, String nUID);//点击远程下载开始按钮
	private native int DownloadRemove(int handle, String udn, String nUID);//点击远程下载删除按钮
	
	/**
	 * UDN of the bound box. The empty string means nothing is bound, and the download paths test
	 * length() > 0 before using it.
	 */
	private String binded_xiaomi_hezi_udn = "";
	/**
	 * UDP endpoint of the box, read from "sock_info". Until both the host and the port are set,
	 * setRemoteDLStatusWatchTimer falls back to fetchDownloadInfoSync.
	 */
	private String xiaomiBoxIP = "";
	private int xiaomiBoxUDPPort = 0;
	
	/**
	 * Tasks handed to the box. Its monitor also guards shouldWatchedRemoteDLList, so both lists
	 * change under one lock.
	 */
	private ArrayList<Downloading> remoteDLList = new ArrayList<Downloading>();
	/**
	 * URLs whose progress still has to be polled. The first entry is the one
	 * sendHeadRemoteDLTaskAgain resends.
	 */
	private ArrayList<String> shouldWatchedRemoteDLList = new ArrayList<String>();
	/**
	 * Maps the first 17 characters of a renderer's MAC to its UDN, so that binding by MAC can find
	 * the device.
	 */
	private HashMap<String, String> macUuidMap = new HashMap<String, String>();
	/**
	 * Set once the box's "download_state" list has been applied, so later fetches skip it. Cleared
	 * when the bound renderer is removed.
	 */
	private boolean bRemoteDLSync = false;
	/**
	 * When true, the polling loop in Download_GetProgress_oob stops before its next iteration.
	 */
	private boolean bCanGetRemoteDLDownloadingThreadExit;
		
	private upnpHelper() {
	
	}
	
	/**
	 * Both maps are keyed by device title. Servers map to uPnpDeviceListItem objects and renderers
	 * map to UDN strings, so a second device with the same title replaces the first.
	 */
	public Hashtable<String, Object> MediaServerList = new Hashtable<String, Object>();
	public Hashtable<String,String> MediaRendererList = new Hashtable<String,String>();	
	
	
	/**
	 * Lazy creation. Two threads calling this together before the first assignment could each
	 * build an object.
	 */
	public static upnpHelper getInstance()
	{
		if(sInstance == null)
			sInstance = new upnpHelper();
		return sInstance;
	}
	
	public String getCurrentRendererTitle()
	{
		return _currentRendererTitle;
	}
	
	/**
	 * Runs only while _isStarted is false. Even when there is no Wi-Fi address, the flag ends up
	 * true, and the native side stays closed until checkNetwork opens it.
	 */
	public void start(Context context)
	{
        if(!_isStarted)
        {
        	// The assets go into a "web" folder under the app's private files directory, which is
        	// created if missing. content_dir keeps its path.
        	File extcache = new File(context.getFilesDir(), "web");
        	if (!extcache.exists()){
        		extcache.mkdirs();
        	}
        	content_dir = new String(extcache.getPath());
        	
            // copy the web assets out of the APK into the files dir
            AssetManager assets = context.getAssets();
            // Each file under the "web" asset folder is copied with overwrite set to true. An
            // IOException is only logged, and startup goes on with whatever was copied.
            try {
                String[] files = assets.list("web");
                for (String f : files) {
                    Utility.copyAssets(context, "web/" + f, new File(extcache, f).getPath(), true);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The local device UDN is the stored UUID with the "uuid:" prefix, for example "uuid:"
            // followed by the UUID text.
            device_udn = "uuid:" + Setting.getMyUUID();        	
        	host_name = Setting.getShareName();
			// get the not yet downloaded remote tasks from main.db
        	ArrayList<Downloading> taskListFromDB = GetRomoteUnDownloadedTask();
        	// Tasks still pending from the database are added to remoteDLList under its lock, so
        	// the watch and resend code can find them by URL.
        	if(taskListFromDB != null && taskListFromDB.size()>0){
        		Utility.LogD(LOGTAG, "start->GetRomoteUnDownloadedTask 1");
        		synchronized (remoteDLList) {
        		for (Downloading downloading : taskListFromDB) {
					remoteDLList.add(downloading);
				}
        		}
        	}
            InetAddress ip = Reachability.getInstance().getWifiIp();		
            if(ip != null) {
                // Opens the native side only when neither handle is open, so a repeated start
                // cannot leak handles.
                if(handle_mediaserver == 0 && handle_controlpoint == 0) {
                	String ipstr = ip.getHostAddress();
                    Utility.LogD(LOGTAG, "upnp using ip = " + ipstr);
                    try {
    					handle_mediaserver = StartMediaServer(ipstr);
    					handle_controlpoint = OpenControlPoint(ipstr);
    				} catch (UnsatisfiedLinkError e) {
    					Toast.makeText(context, "Error occurs !", Toast.LENGTH_SHORT).show();
    				}
        			
                    _currentIP = ipstr;
                    // Device search and the OOB listener need a control point, so a failed
                    // OpenControlPoint leaves both out.
                    if(handle_controlpoint != 0) {
                        SearchDevice(handle_controlpoint, DEVICETYPE_MEDIA_SERVER + DEVICETYPE_MEDIA_RENDERER);
	                    // Thread.start throws IllegalThreadStateException on a thread that was
	                    // already started; it is caught and logged.
	                    try {
	                    	_oobcmdThread.start();
	                    } catch (Exception ex) {
	                    	ex.printStackTrace();
	                    }
                    }
                }
            }
            _isStarted = true;
        }
    }

	/**
	 * Closes the OOB listener and socket and clears both device maps when started. The native
	 * handles are closed whenever they are nonzero, even if _isStarted was false.
	 */
	public void stop() 
	{
		if(_isStarted){
			_oobcmdThread.clear();
			// A fresh thread object is needed so that a later start() or RenderTo can call start()
			// on it again.
			_oobcmdThread = new OOBCommandServerThread();
			CloseOOBSock();
	    	if(MediaServerList != null) {
	    		MediaServerList.clear();
	    	}
	    	if(MediaRendererList != null) {
	    		MediaRendererList.clear();
	    	}
	    	_isStarted = false;
		}
		if(handle_controlpoint != 0) {
			CloseControlPoint(handle_controlpoint);
			handle_controlpoint = 0;
		}
		if(handle_mediaserver != 0) {
			StopMediaServer(handle_mediaserver);
			handle_mediaserver = 0;
		}
    }
	
	/**
	 * Finds the UDN for the title and asks the native layer. An unknown title gives false without
	 * a native call.
	 */
	public boolean IsRenderable(String title)
	{
		if (MediaRendererList.containsKey(title)) {
			String udn = MediaRendererList.get(title);
			return (IsUdnRenderable(handle_controlpoint, udn) != 0);
		}
		return false;
	}
	
	public boolean isStarted() {
		return _isStarted;
	}
	/**
	 * Stops the renderer and drops the OOB socket, then closes the playlist opened for file_id in
	 * the download helper's cache manager.
	 */
	public void RenderStop()
	{
		if(rendering_ok != 0) {
			RenderingStop(handle_controlpoint, current_renderer_udn, _current_connection_id);
			CloseOOBSock();
			int cacheManager = DownloadHelper.getInstance().getCatcherPtr();
			RenderingPlaylistClose(cacheManager , file_id);
			mIsRenderStop = true;
			_currentRendererTitle = null;
		}
	}
	
	/**
	 * First sends a JSON volume command over the OOB socket. It falls back to the UPnP volume call
	 * when there is no socket or the write fails.
	 */
	public void RenderVolumeRel(int rel)
	{
		if(rendering_ok != 0) {
			
			Utility.LogD(LOGTAG, "RenderVolumeRel=" + rel);
			if(_current_oob_sock != null) {	
				String cmd = CreateVolumeRelCommand(rel);
				if(SendOOBCommand(cmd))
				{
					return;
				}
			}
			Utility.LogD(LOGTAG, "-->RenderingSetVolumeRel=");
			RenderingSetVolumeRel(handle_controlpoint, current_renderer_udn, _current_connection_id, rel);
		}		
	}
	
	/**
	 * URL passed to the last successful StartRendering. RenderStop uses it to close the matching
	 * playlist.
	 */
	private String file_id = "";

	/**
	 * Plays video_file on the renderer with the given title, starting at pos. It returns true only
	 * when StartRendering succeeds, and an unknown title returns false with no change. "m3u8cache"
	 * URLs are first resolved through the cache manager into an mp4 path or a host-tagged m3u8
	 * path.
	 */
	public boolean RenderTo(String renderer_title, String video_file, String filePath, String title, int pos, int use_cache, String cuid)
	{
		Utility.LogD(LOGTAG, "RenderTo title=" + renderer_title + ", video=" + video_file);
		_current_pos = -1;
		_current_duration = -1;
		
		// the OOB socket thread may not be running yet on the first playback
		if(handle_controlpoint != 0){
			// The OOB listener is started here if it is not running, so its address can go to the
			// renderer as oobsrv.
			if(!_oobcmdThread.is_running())
			{
		        try {
		        	_oobcmdThread.start();
		        } catch (Exception ex) {
		        	ex.printStackTrace();
		        }
		        Utility.LogD(LOGTAG, "--- start OOB-CommandServerThread - ondemand");
			}
		}
		
		if(MediaRendererList.containsKey(renderer_title)) {
			// Cached streams have the form "m3u8cache/<id>/...". For "m3u8cache/12/index.m3u8",
			// lines[1] is "12", so cache_id is 12.
			if (video_file.startsWith("m3u8cache")){
				String wrap_url = RenderingResourceAbsURL(handle_mediaserver , video_file);
				String wrap_url_decoded = new String();
				if(wrap_url.length() > 0){
					// Only encoded slashes are decoded. For example, "a%2Fb" becomes "a/b"; other
					// percent escapes stay as they are.
					wrap_url_decoded = wrap_url.replaceAll("%2F", "/");
				}
				int cacheManager = DownloadHelper.getInstance().getCatcherPtr();
				
				int cache_id = -1;
				
				String[]  lines = video_file.split("/");
				if(lines.length>1){
					cache_id = Integer.parseInt(lines[1]);
				}
				if(cache_id != -1){
					Downloading item = Downloading.getDownloadingById(cache_id);
					if(item!=null){
						RenderingPlaylistOpen(cacheManager ,  video_file ,  item.url , Downloading.getM3u8Folder(cache_id) , wrap_url_decoded);
						int is_m3u8 = RenderingPlaylistIsm3u8(cacheManager , video_file);
						// When the native side reports a plain file, ".m3u8" becomes ".mp4".
						// Otherwise, with host "h", "index.m3u8" becomes "index_h.m3u8".
						if(is_m3u8 == 0){
							video_file = video_file.replace(".m3u8", ".mp4");//替换
						}else{
							String uri_wrap = RenderingPlaylistGetm3u8host(cacheManager, video_file);
							if(uri_wrap !=null && uri_wrap.length()>0){
								uri_wrap = uri_wrap+".m3u8";
								uri_wrap = "_"+uri_wrap;
								video_file = video_file.replace(".m3u8", uri_wrap);//替换
							}
							
						}
					}
				}
			}
			_currentRendererTitle = renderer_title;
			
			// oobsrv is "address:port" only while the OOB server socket is bound; otherwise null
			// is passed to StartRendering.
			String oobsrv = null;
			InetAddress ip = _oobcmdThread.server_ip();
			int port = _oobcmdThread.server_pot();
			if((ip != null) && (port > -1)) {
				oobsrv = ip.getHostAddress() + ":" + port;
			}		
			current_renderer_udn = MediaRendererList.get(renderer_title);

				rendering_ok = StartRendering(handle_controlpoint, 
						handle_mediaserver, 
						current_renderer_udn, 
						device_udn, 
						video_file,
						filePath,
						title,
						video_file.startsWith("http://") ? 1 : 0,
						oobsrv,
						use_cache,
						cuid);

			Utility.LogD(LOGTAG, "RenderTo:: rendering_ok = " + rendering_ok + ", oobsrv=" + oobsrv);
			mIsRenderStop = false;
			// On success the connection id is fetched first, because seek and play both need it.
			// The stream then seeks to pos and plays, and file_id records the URL that was
			// rendered.
			if(rendering_ok != 0) {
				_current_connection_id = RenderingGetConnectionId(handle_controlpoint, current_renderer_udn);
				RenderingSeek(handle_controlpoint, current_renderer_udn, _current_connection_id, pos);
				RenderingPlay(handle_controlpoint, current_renderer_udn, _current_connection_id);
				file_id = video_file;
				return true;
			}
			
		}
		return false;
	}

	
	
	/**
	 * Returns 0 when not rendering. Otherwise it returns the last OOB-pushed position, or asks the
	 * native layer while none has arrived (_current_pos is -1).
	 */
	public int GetPos()
	{
		return ((rendering_ok != 0)?((_current_pos>-1)?_current_pos:
										RenderingGetPos(handle_controlpoint, current_renderer_udn, _current_connection_id)):0);
	}
	
	/**
	 * The first positive native result is stored in _current_duration and returned from then on.
	 * RenderTo resets it to -1, and a result of 0 or below is asked for again on the next call.
	 */
	public int GetDuration()
	{
		if (rendering_ok != 0) {
			return (_current_duration>0)?_current_duration
					:(_current_duration=RenderingGetDuration(handle_controlpoint, current_renderer_udn, _current_connection_id));
		} else {
			return 0;
		}
	}
	
	/**
	 * Removes the current renderer from the native device list, but only after a successful
	 * StartRendering.
	 */
	public void RemoveCurrentRendererOnFail()
	{
		if(rendering_ok != 0) {
			RemoveRendererDevice(handle_controlpoint, current_renderer_udn);
		}
	}
	public void RenderPause()
	{
		if(rendering_ok != 0) {
			RenderingPause(handle_controlpoint, current_renderer_udn, _current_connection_id);
		}
	}
	public void RenderPlay()
	{
		if(rendering_ok != 0) {
			RenderingPlay(handle_controlpoint, current_renderer_udn, _current_connection_id);
		}
	}
	
	public void RenderSeekTo(int pos)
	{
		if(rendering_ok != 0) {
			RenderingSeek(handle_controlpoint, current_renderer_udn, _current_connection_id, pos);
		}
	}
	
	
	/**
	 * Registers or replaces the renderer under its title. When a MAC is bound in the database, a
	 * thread reads this device's MAC to see whether it is the bound box.
	 */
	public void AddRenderer(String title, String udn)
	{
		Utility.LogD(LOGTAG, "AddRenderer title=" + title + ", udn=" + udn);
		MediaRendererList.put(title, udn);
		if(isAnyBoxBinded())
			new GetConnectBoxMacThread(udn).start();
	}
	
	/**
	 * Removing the renderer that is playing stops playback and closes the control activity.
	 * Removing the bound box ends UDP polling and allows a fresh sync when it comes back.
	 */
	public void RemoveRenderer(String title)
	{
		Utility.LogD(LOGTAG, "RemoveRenderer title=" + title);
		if(MediaRendererList.containsKey(title)) {
			if(_currentRendererTitle != null && _currentRendererTitle.equals(title)) {
				if(rendering_ok > 0)
					RenderStop();
				RenderControlActivity instance = RenderControlActivity.getInstance();
				if(instance != null)
					instance.finish();
			}
			String uuid = MediaRendererList.get(title);
			if(uuid.equals(binded_xiaomi_hezi_udn)){
				// The exit flag ends Download_GetProgress_oob's loop. Clearing bRemoteDLSync lets
				// the next fetchDownloadInfoSync apply "download_state" again.
				bCanGetRemoteDLDownloadingThreadExit = true;
				bRemoteDLSync = false;
				killRemoteDLStatusWatchTimer();
			}
			MediaRendererList.remove(title);
		}
	}
	
	/**
	 * A known title keeps its uPnpDeviceListItem but clears its children, and the UDN and title
	 * are restored after clear(). A new title with a null udn creates nothing and returns null.
	 */
	public Object AddServer(String title, String udn)
	{
		Utility.LogD(LOGTAG, "AddServer title=" + title + ", udn=" + udn);
		uPnpDeviceListItem server = null;
		if(MediaServerList.containsKey(title)) {
			server = (uPnpDeviceListItem) MediaServerList.get(title);
			String szudn = server.get_udn();
			String sztitle = server.get_title();
			server.clear();
			server.set_udn(szudn);
			server.set_title(sztitle);
		} else {
			if (udn != null) {
				server = new uPnpDeviceListItem(null, udn, title);
				MediaServerList.put(title, server);
			}
		}
		return server;
	}
	
	public void RemoveServer(String title)
	{
		Utility.LogD(LOGTAG, "RemoveServer title=" + title);
		if(MediaServerList.containsKey(title)) {
			MediaServerList.remove(title);
		}
	}
	
	/**
	 * obj must be a uPnpDeviceListItem as returned by AddServer; anything else throws
	 * ClassCastException here.
	 */
	public void AddServerItem(Object obj, String title, String objectid, String res, int upnptype, String protocol, String time)
	{
		uPnpDeviceListItem server = (uPnpDeviceListItem)obj;
		server.addChild("", title, objectid, res, upnptype, protocol, time);
	}
	
	/**
	 * Ignores its arguments and always returns 0.
	 */
	public Integer BrowseChildren(String id, int start, int reqcount, int data)
	{
		int count = 0;
		return count ;
	}
	
	/**
	 * Forwards the state to the control activity's handler as a message code. A null or empty UDN
	 * sends 7 instead, which is how the OOB "bye" message (passed with a null UDN) turns into
	 * message 7.
	 */
	public void TransportStateChanged(String r_udn, int state)
	{
		RenderControlActivity instance = RenderControlActivity.getInstance();
		if(instance != null && instance.mRenderHandler != null) {
			if(!Utility.stringIsEmpty(r_udn) && MediaRendererList != null) {
				instance.mRenderHandler.sendEmptyMessage(state);
			} else {
				instance.mRenderHandler.sendEmptyMessage(7);
			}
		}
	}
	
	/**
	 * Maps a file id to a local path. "m3u8cache/<id>/..." resolves to the cached m3u8 file, and a
	 * numeric id is matched against every video file's Id. An unmatched id returns the empty
	 * string.
	 */
	public String GetUpnpFileInfo(String file_id)
	{
		String path = new String();
		if (file_id.startsWith("m3u8cache")){
			String[]  lines = file_id.split("/");
			int cache_id = -1;
			if(lines.length>1){
				cache_id = Utility.parseInt(lines[1]);
			}
			if(cache_id != -1){
				Downloading item = Downloading.getDownloadingById(cache_id);
				if(item!=null){
					path = Downloading.getM3u8FilePath(cache_id);
				}
			}
		}else{
			ArrayList<FileItem> list = VideoData.getAllVideoFiles();
			for(FileItem file :list){
				if(file.Id == Utility.parseInt(file_id)){
					path = file.FilePath;
					break;
				}
			}
		}
		return path;
	}

	/**
	 * If the Wi-Fi address is unchanged and the handles and mini server are all up, it only
	 * refreshes the device lists. Otherwise it stops everything and reopens the native side on the
	 * new address, or leaves it closed when there is no address.
	 */
	public void checkNetwork()
	{	
	    Utility.LogD("Trace", "--- OnNetworkChange ::checkNetwork");
        InetAddress ip = Reachability.getInstance().getWifiIp();
        if(ip != null && _currentIP != null && ip.getHostAddress().equals(_currentIP)
        	   && handle_controlpoint != 0
        	   && handle_mediaserver != 0
        	   && IsMiniServerRunning() != 0) {
			    try {
                    // Servers and renderers are refreshed with separate calls, with 5 passed as
                    // the msec argument each time.
                    RefreshDeviceList(handle_controlpoint, 5, DEVICETYPE_MEDIA_SERVER);
                    RefreshDeviceList(handle_controlpoint, 5, DEVICETYPE_MEDIA_RENDERER);
                } catch (Exception e) {
                    e.printStackTrace();
                }
		} else {
			/** close make upnp server first **/
			this.stop();
			if(MediaServerList != null) {
	    		MediaServerList.clear();
	    	}
	    	if(MediaRendererList != null) {
	    		MediaRendererList.clear();
	    	}
	    	_currentIP = null;
			/** restart make upnp server **/
			if(ip != null) {
            	String ipstr = ip.getHostAddress();
                Utility.LogD(LOGTAG, "upnp using ip = " + ipstr);
				handle_mediaserver = StartMediaServer(ipstr);
    			handle_controlpoint = OpenControlPoint(ipstr);
    			_currentIP = ipstr;
                if(handle_controlpoint != 0) {
                	SearchDevice(handle_controlpoint, DEVICETYPE_MEDIA_SERVER + DEVICETYPE_MEDIA_RENDERER);
                	try {
                		// This is the new thread that stop() created when it ran while started; a
                		// thread that was already started makes start() throw, which is caught.
                		_oobcmdThread.start();
                	} catch (Exception ex) {
                		ex.printStackTrace();
                	}
                }
            }
		}
	}
	
	
	/**
	 * Writes the command's bytes without a terminator; the receiver has to split the commands
	 * itself. The result is true only when the write completes. A failed write closes the socket,
	 * so later calls fall back to UPnP.
	 */
	private boolean SendOOBCommand(String cmd)
	{
		boolean ret = false;
		if(cmd != null && _current_oob_sock != null) {
			if(_current_oob_sock.isConnected() && !_current_oob_sock.isOutputShutdown()) {
				try {
					OutputStream out = _current_oob_sock.getOutputStream();
			        out.write(cmd.getBytes());
			        ret = true;
				} catch (IOException e) {
					e.printStackTrace();
					/* closeOOBSock == broken pipe */
					CloseOOBSock();	
				}
			}
		}
		return ret;
	}
	
	/**
	 * Closing the socket also ends its receiverThread's reads. The field is set to null so the
	 * next matching OOB message can adopt a new connection.
	 */
	private void CloseOOBSock()
	{
	    Utility.LogD("Trace", "CloseOOBSock");
	    if(_current_oob_sock != null) {
	    	try {
				_current_oob_sock.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			_current_oob_sock = null;
	    }
	}

	/**
	 * With connection id 3 and rel -5, it builds a JSON object holding "id" 3 and "vol" -5. On a
	 * JSONException it returns null, and SendOOBCommand then returns false.
	 */
	private String CreateVolumeRelCommand(int rel)
	{
		JSONObject json = new JSONObject();
		String cmd = null;
		try {
			json.put("id", _current_connection_id);
			json.put("vol", rel);
			cmd = json.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return cmd;
	}	
	
	/**
	 * Asks the native side to browse objectid on the server with this UDN; server is the item
	 * object AddServer returned for it.
	 */
	public void fetchServerList(String udn, String objectid, Object server){
		refreshServerList(handle_controlpoint, udn ,  objectid,  server);
	}
	
    public byte[] fetchRenderList ( String udn){
		return refreshRenderList(handle_controlpoint, udn);
    	
    }
    
    /**
     * 发送到小盒子远程下载
     */
    public boolean DownloadTo(final Downloading dl)
    {
    	final Downloading downloading = dl;
		Thread remoteDLThread = new Thread(new Runnable(){
			@Override
			public void run() {
				
				// The URL doubles as the task's unique id. It goes in the last native argument,
				// and later progress replies and pause or remove calls use it.
				String uniqueID = new String(downloading.url);
				boolean canRemoteDL = (binded_xiaomi_hezi_udn.length()>0 && isRemoteBoxConnected());
				if(canRemoteDL){
					StartDownloading(handle_controlpoint,
							handle_mediaserver ,
							binded_xiaomi_hezi_udn ,
							device_udn ,
							downloading.url ,
							downloading.name ,
							downloading.referrer ,
							downloading.url.startsWith("http://") ? 1 : 0 ,
							"",
							downloading.seasonId ,
							uniqueID);
					// The task is recorded and its URL watched, with no duplicates, so the pollers
					// can match the box's replies to it.
					synchronized (remoteDLList) {
					if(!remoteDLList.contains(downloading))
						remoteDLList.add(downloading);
					if(!shouldWatchedRemoteDLList.contains(downloading.url))
						shouldWatchedRemoteDLList.add(downloading.url);
					}
					Utility.LogD(LOGTAG, "DownloadTo 1");
					setRemoteDLStatusWatchTimer();
				}else{
					Utility.LogD(LOGTAG, "DownloadTo 2 not bind or device not on line");
				}
			}
		});
		remoteDLThread.start();
		return true;
    }
    
    /**
     * Pausing also stops watching the URL, which ends its watcher thread at the next check. It
     * returns false without a call when the box is not connected.
     */
    public boolean RemoteDownLoadPause(String nUID)
    {
    	boolean canRemoteDL = isRemoteBoxConnected();
		if (canRemoteDL) {
			Utility.LogD(LOGTAG, "RemoteDownLoadPause 1");
			DownLoadPause(handle_controlpoint, binded_xiaomi_hezi_udn, nUID);
			Utility.LogD(LOGTAG, "RemoteDownLoadPause 2");
			synchronized (remoteDLList) {
			if(shouldWatchedRemoteDLList.contains(nUID))
				shouldWatchedRemoteDLList.remove(nUID);
			}
			return true;
		}
    	return false;
    }
    
    /**
     * Resuming puts the URL back on the watch list. Only a later poll starts a watcher thread for
     * it.
     */
    public boolean RemoteDownLoadRusume(String nUID)
    {
    	boolean canRemoteDL = isRemoteBoxConnected();
		if (canRemoteDL) {
			Utility.LogD(LOGTAG, "RemoteDownLoadRusume 1");
			DownLoadRusume(handle_controlpoint, binded_xiaomi_hezi_udn, nUID);
			Utility.LogD(LOGTAG, "RemoteDownLoadRusume 2");
			synchronized (remoteDLList) {
			if(!shouldWatchedRemoteDLList.contains(nUID))
				shouldWatchedRemoteDLList.add(nUID);
			}
			return true;
		}
    	return false;
    }

	/**
	 * Removes the task on the box, then from the watch list and the database. The watch timer is
	 * cancelled if that empties the list.
	 */
	public boolean RemoteDownLoadRemove(String nUID)
    {
    	boolean canRemoteDl = isRemoteBoxConnected();
		if (canRemoteDl) {
			DownloadRemove(handle_controlpoint, binded_xiaomi_hezi_udn, nUID);
			deleteRemoteDLTaskFromWatcherByTaskURL(nUID);
			deleteRemoteDLTaskFromDBByTaskURL(nUID);
			return true;
		}
    	return false;
    }
    
    /**
     * Reads the first row's "adresse" column from the MacAdresse table. It returns null when the
     * table is empty or the database cannot be opened.
     */
    public String getBindBoxMacFromDB(){
    	String macString = null;
    	DBHelper database = DBHelper.getInstance("main.db");
        if (database != null) {
        	String sql = String.format("select * from MacAdresse");
    		ArrayList<HashMap<String, Object>> record = database.query(sql);
    		if(record.size()>0){
    			macString = (String) record.get(0).get("adresse");
    		}
            database.close();
    	}
		return macString;
    }
    
    public boolean isAnyBoxBinded(){
    	String macString = getBindBoxMacFromDB();
    	if(macString !=null && macString.length()>0){
    		return true;
    	}
    	return false;
    }
    
    /**
     * True when some listed renderer's UDN equals the bound UDN. With nothing bound, only a
     * renderer whose UDN is itself empty would match.
     */
    public boolean isRemoteBoxConnected(){
    	Iterator<Map.Entry<String, String>> i = MediaRendererList.entrySet().iterator(); 
    	while (i.hasNext()) {
            Map.Entry<String, String> e = i.next();
            String udn = e.getValue();
            if(udn.equals(binded_xiaomi_hezi_udn)){
            	return true;
            }
        }
    	return false;
    }
    
    /**
     * Resends the task whose URL is first on the watch list, then restarts polling. If the head
     * URL is in no task, nothing is resent.
     */
    private void sendHeadRemoteDLTaskAgain(){
    	if(shouldWatchedRemoteDLList.size()>0){
    		Downloading retryDL = null;
    		synchronized (remoteDLList) {
    		String url = shouldWatchedRemoteDLList.isEmpty() ? "" : shouldWatchedRemoteDLList.get(0);
        	for(Downloading dl: remoteDLList){
        		if(dl.url.equals(url)){
        			retryDL = dl;
        			break;
        		}
        	}
    		}
        	if(retryDL != null){
        		StartDownloading(handle_controlpoint,
						handle_mediaserver ,
						binded_xiaomi_hezi_udn ,
						device_udn ,
						retryDL.url ,
						retryDL.name ,
						retryDL.referrer ,
						retryDL.url.startsWith("http://") ? 1 : 0 ,
						"",
						retryDL.seasonId ,
						retryDL.url);
        		setRemoteDLStatusWatchTimer();
        	}
        	
    	}
    }
    
    // doubles single quotes so the value can sit inside a SQL string literal
    private static String escapeSql(String value){
    	// For example, it's becomes it''s; null stays null.
    	return value == null ? null : value.replace("'", "''");
    }
    
    /**
     * Deletes rows of the macadresse table whose RemoteDLID equals the escaped task id.
     */
    private void deleteRemoteDLTaskFromDBByTaskID(String taskID){
    	//操作数据库
    	String deleteSql = String.format("delete from macadresse where RemoteDLID='%s'",escapeSql(taskID));
    	execDBsql(deleteSql);
    }
    
    /**
     * Remote tasks are the Downloading rows with type 1. Locale.US keeps %d in ASCII digits
     * whatever the device locale.
     */
    private void deleteRemoteDLTaskFromDBByTaskURL(String url){
    	//操作数据库
    	String deleteSql = String.format(Locale.US, "delete from downloading where type=%d and url='%s'",Integer.valueOf(1),escapeSql(url));
    	execDBsql(deleteSql);
    }
    
    /**
     * Opens main.db for each statement and closes it afterwards; the statement is skipped when the
     * database is unavailable.
     */
    private void execDBsql(String sql){
    	DBHelper database = DBHelper.getInstance("main.db");
        if (database != null) {
    		database.executeNonQuery(sql);
        	database.close();
    	}
    }
    
    /**
     * Cancels the watch timer once the last watched URL is removed.
     */
    private void deleteRemoteDLTaskFromWatcherByTaskURL(String url){
    	synchronized (remoteDLList) {
    	if(shouldWatchedRemoteDLList.contains(url)){
    		shouldWatchedRemoteDLList.remove(url);
    	}
    	if(shouldWatchedRemoteDLList.isEmpty()){
    		killRemoteDLStatusWatchTimer();
    	}
    	}
    }
    
    /**
     * Loads type 1 rows whose status is anything but DOWNLOADED. It returns null both when the
     * database is missing and when no rows match, so callers test for null.
     */
    private ArrayList<Downloading> GetRomoteUnDownloadedTask(){
    	ArrayList<Downloading> list = null;
    	
    	String sql = String.format("select Id,Name,Url,Referrer,Progress,Status,Size,Duration,"
                + "MediaInfo,PlayPosition,Priority,PlayTime,Folder, WebVideoId, SeasonId, Episode,Type,Mac from Downloading "
                + "where Type=%d and Status<>%d ",Integer.valueOf(1),Integer.valueOf(Downloading.DOWNLOADSTATUS.DOWNLOADED.ordinal()));
    	DBHelper database = DBHelper.getInstance("main.db");
        if (database != null) {
        	ArrayList<HashMap<String, Object>> queryResult = database.query(sql);
        	database.close();
            if (queryResult == null || queryResult.size() == 0)
                return null;
            list = Downloading.getDownloadingFromQueryResult(queryResult);
        }
        return list;
    }
    
    /**
     * Binding works only for a MAC already recorded by GetConnectBoxMacThread; an unknown MAC
     * changes nothing. On success the box's task state is fetched at once.
     */
    public void upnpBindXiaoMiHezi(String mac){
    	if(mac != null && mac.length()>0){
    		if(macUuidMap.containsKey(mac)){
    			String udn = macUuidMap.get(mac);
        		binded_xiaomi_hezi_udn = udn;
        		fetchDownloadInfoSync(binded_xiaomi_hezi_udn);
    		}
    	}
    }
    
    /**
     * Clears only the bound UDN. The task lists and the UDP endpoint stay as they are.
     */
    public void upnpUnBindXiaoMiHezi(){
    	binded_xiaomi_hezi_udn = "";
    }
    
    /**
     * Rebuilds the watch list from remoteDLList, then reads the box's JSON status. It takes the
     * UDP endpoint from "sock_info", applies "download_state" once, and fills in missing sizes
     * from "dl_info". An empty reply schedules another attempt two seconds later on a new thread.
     */
    public void fetchDownloadInfoSync(final String udn){
    	synchronized (remoteDLList) {
    	if(shouldWatchedRemoteDLList.size()>0)
    		shouldWatchedRemoteDLList.clear();
    	if (remoteDLList.size()>0) {
    		for (Downloading downloading : remoteDLList) {
    			shouldWatchedRemoteDLList.add(downloading.url);
			}
		}
    	}
    	String infos = GetRomoteDownloadInfos(handle_controlpoint , udn);
		
		if(infos.length()>0){
			try { 
				JSONObject object = (JSONObject)new JSONTokener(infos).nextValue();
	    		// JSONObject.get throws JSONException for a missing key, so a reply without
	    		// "sock_info" or "download_state" skips every step after it.
	    		JSONObject socket_info = (JSONObject)object.get("sock_info");
	            if(socket_info != null) {
	        		xiaomiBoxUDPPort = socket_info.getInt("port");
	        		xiaomiBoxIP= socket_info.getString("host");
	        		Utility.LogD("fetchDownloadInfoSync IP:",xiaomiBoxIP + xiaomiBoxUDPPort);
	    		}
	            
	            JSONArray state_info = (JSONArray)object.get("download_state");
	    		ArrayList<String> downloadedUrl = new ArrayList<String>();
	        	// download_state is applied only while bRemoteDLSync is false, so it runs once per
	        	// binding or reconnection.
	        	if(state_info != null && (state_info.length() > 0) && !bRemoteDLSync) {
	        		bRemoteDLSync = true;
	        		
                    for(int i=0; i<state_info.length(); i++) {
        				JSONObject dlfile_info = (JSONObject)state_info.get(i);
        				String url = dlfile_info.getString("url");
        				int state = dlfile_info.getInt("state");
        				// Pending or downloading entries are watched only when a local Downloading
        				// row has the same URL.
        				if(state == Downloading.DOWNLOADSTATUS.PENDING.ordinal() || state == Downloading.DOWNLOADSTATUS.DOWNLOADING.ordinal()) {
        					if(!(Downloading.getDownloadingByUrl(url) == null)){
        						synchronized (remoteDLList) {
        						if(!shouldWatchedRemoteDLList.contains(url))
        							shouldWatchedRemoteDLList.add(url);
        						}
        					}
        					
        				} else if(state == Downloading.DOWNLOADSTATUS.DOWNLOADED.ordinal()) {
        					downloadedUrl.add(url);
        				}
          		 		int status = state;
        				DownloadHelper helper = DownloadHelper.getInstance();
        				// Every entry, whatever its state, is passed to DownloadHelper with its
        				// raw state value.
        				helper.notifyStatusChangedWithNoOtherInfo(url, status);
        			}
                    // Polling starts only when something is left to watch.
                    if (shouldWatchedRemoteDLList.isEmpty()) {
                    	killRemoteDLStatusWatchTimer();
					} else {
						setRemoteDLStatusWatchTimer();
					}
                }
                
                // For finished tasks with no recorded duration or size, the box's values are
                // stored. Duration comes in seconds, so 90 becomes 90000 ms, and progress is set
                // to 100.
                JSONArray file_info = (JSONArray)object.get("dl_info");
                if (file_info != null) {
                	for(int i=0; i<file_info.length(); i++) {
                		JSONObject obj = file_info.getJSONObject(i);
            			String url = obj.getString("uid");
            			if(url != null && url.length()>0 && downloadedUrl.contains(url)){
       						Downloading dl = Downloading.getDownloadingByUrl(url);
        					if(dl != null && (dl.duration==0 || dl.size==0L)){
        						int duration = obj.getInt("duration");
        						int size = obj.getInt("dl_bytes");
        						Downloading.updateProgress(dl.id,100,size,duration*1000);
        						DownloadHelper helper = DownloadHelper.getInstance();
        						helper.notifyStatusChangedWithNoOtherInfo(url, Downloading.DOWNLOADSTATUS.DOWNLOADED.ordinal());
        					}
            			}
            		}
                } 
        	} catch (JSONException e) {
		        e.printStackTrace();
		    } catch (ClassCastException e){
		    	e.printStackTrace();
		    }
		}else{
			// 定时2秒后执行,获取所有远程下载列表的状态
			Thread timer = new Thread(new Runnable(){
				@Override
				public void run() {
					try {
						Thread.sleep(2000);
						fetchDownloadInfoSync(udn);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			});
			timer.start();
		}
    }
    
    /**
     * Despite the name, no Timer is used. A thread waits one second and then runs the UDP poll.
     * Without a known endpoint, it fetches the box info instead, which may call back here once the
     * endpoint is known.
     */
    private void setRemoteDLStatusWatchTimer(){
    	Utility.LogD("setRemoteDLStatusWatchTimer", "ENTER");
		if(xiaomiBoxIP.length()>0 && xiaomiBoxUDPPort > 0){    		
			Thread sendThread = new Thread(new Runnable(){
				@Override
				public void run() {
					try {
						Utility.LogD("setRemoteDLStatusWatchTimer", "run");
						Thread.sleep(1000);
						Download_GetProgress_oob();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			sendThread.start();
		}else{
			Utility.LogD("setRemoteDLStatusWatchTimer", "fetchDownloadInfoSync");
			fetchDownloadInfoSync(binded_xiaomi_hezi_udn);
		}
    }
    
    /**
     * Safe to call repeatedly, because it does nothing once the field is null.
     */
    private void killRemoteDLStatusWatchTimer(){
    	if(_checkStatusTimer!=null){
    		_checkStatusTimer.cancel();
    		_checkStatusTimer.purge();
    		_checkStatusTimer = null;
    	}
    }
 
    /**
     * Runs for each added renderer while a MAC is bound in the database. When nothing is bound
     * yet, it records the device's MAC and binds the device if that MAC matches the database. When
     * this device is already the bound box, it resyncs pending tasks.
     */
    private class GetConnectBoxMacThread extends Thread {
    	private String udnKeeper;
    	GetConnectBoxMacThread(String udn){
    		super (String.format("Tread_%s", udn));
    		udnKeeper = udn;
    	}
    	
		@Override
		public void run() {
			if(binded_xiaomi_hezi_udn.length() == 0){		
		    	String macString = MediaDownloadGetMac(handle_controlpoint,udnKeeper);
		    	if(macString !=null && macString.length()>0){
		    		// The MAC is cut to 17 characters, the length of "aa:bb:cc:dd:ee:ff", so any
		    		// trailing text is dropped before comparing.
		    		macString = macString.substring(0, 17);
		    		// A UDN already in the map keeps its first MAC.
		    		if(!macUuidMap.containsValue(udnKeeper))
		    			macUuidMap.put(macString, udnKeeper);
		    		String bindBoxMac = getBindBoxMacFromDB();
		    		// The comparison ignores case, so an upper-case MAC in the database still
		    		// matches a lower-case one from the device.
		    		if(bindBoxMac != null && bindBoxMac.length()>0 && bindBoxMac.equalsIgnoreCase(macString)){
		    			bCanGetRemoteDLDownloadingThreadExit = false;
		    			binded_xiaomi_hezi_udn = udnKeeper;
		    			if (!bRemoteDLSync) {
		    				fetchDownloadInfoSync(binded_xiaomi_hezi_udn);
						}
		    		}
		    	}
			} else {
				if (binded_xiaomi_hezi_udn.equalsIgnoreCase(udnKeeper) && remoteDLList.size() > 0 && !bRemoteDLSync ) {
					fetchDownloadInfoSync(binded_xiaomi_hezi_udn);
				}
			}
		}
    }
    
    /**
     * Asks the box over UDP, about every two seconds, which task it is running, and each kind of
     * reply chooses what happens next. A watched URL or an error hands off to a watcher thread,
     * "notask" resends the head task, and a failure list marks tasks FAILED. Each of these ends
     * the poll, and an unknown URL waits five seconds before asking again.
     */
    public void Download_GetProgress_oob()
    {
    	Utility.LogD(LOGTAG, "Download_GetProgress_oob 1");
    	InetAddress ipAddress = null;
    	DatagramSocket udpSocket = null;
    	// Each receive waits at most three seconds.
    	int n_timeout = 3000;
        byte[] buf = new byte[1024];
		// Get Adress
		try {
			ipAddress = InetAddress.getByName(xiaomiBoxIP);
			udpSocket = new DatagramSocket();
			udpSocket.setSoTimeout(n_timeout);
		} catch (SocketException e2) {
			e2.printStackTrace();
		} catch (UnknownHostException e2) {
			e2.printStackTrace();
		}
		
		// The command is plain ASCII, so its char count below equals its byte count.
		final String kGetDownloadingTaskCMDFormat = "{\"cmd\":\"downloading\",\"args\":{\"id\":\"nouse\"}}";
		
		// Number of timeouts allowed before the endpoint is read again from the native layer.
		int iTry = 5;

		try {
		while(!bCanGetRemoteDLDownloadingThreadExit){
			Utility.LogD(LOGTAG, "Download_GetProgress_oob 2");
			
			String cmd = kGetDownloadingTaskCMDFormat;

			DatagramPacket cmdPacket = new DatagramPacket(cmd.getBytes(), cmd.length()  , ipAddress, xiaomiBoxUDPPort);
			try {
				udpSocket.send(cmdPacket);
			} catch (IOException e2) {
				e2.printStackTrace();
			}
    		
	    	// Replies longer than the 1024-byte buffer are truncated by DatagramPacket.
	    	DatagramPacket receivedCmdPacket = new DatagramPacket(buf, buf.length);
	    	Utility.LogD(LOGTAG, "Download_GetProgress_oob 3 with remote ip:" + ipAddress + " and port:" + xiaomiBoxUDPPort );
    		try {
				udpSocket.receive(receivedCmdPacket);
				int iState = receivedCmdPacket.getLength();
				String cmd_buffer = new String(buf, 0, iState);
				Utility.LogD(LOGTAG, "Download_GetProgress_oob 4" );
				if(cmd_buffer.length()>0){
					Utility.LogD(LOGTAG, "Download_GetProgress_oob 5");
					try {//解析box传回来的json字符串
						JSONObject json = (JSONObject)(new JSONTokener(cmd_buffer).nextValue());
						if(json != null){
							Object dl_obj = json.get("dl_result");
									if(dl_obj instanceof JSONObject){
										Utility.LogD(LOGTAG, "Download_GetProgress_oob 6.1");
										json = (JSONObject) dl_obj;
										String downloadingUrl = json.getString("url");
										Utility.LogD(LOGTAG, "Download_GetProgress_oob 6.1.1 :shouldWatchedRemoteDLList->url:" + (shouldWatchedRemoteDLList.isEmpty() ? "" : shouldWatchedRemoteDLList.get(0)));
										Utility.LogD(LOGTAG, "Download_GetProgress_oob 6.1.1 :shouldWatchedRemoteDLList->size:" + shouldWatchedRemoteDLList.size());
										Utility.LogD(LOGTAG, "Download_GetProgress_oob 6.1.1 :returned -> task url\t   ->size:" + downloadingUrl);
										// The box is idle but tasks remain, so the head task is
										// resent after two seconds on another thread and this poll
										// ends.
										if(downloadingUrl.equals("notask") && shouldWatchedRemoteDLList.size()>0){
											new Thread(new Runnable(){
												@Override
												public void run() {
													try {
														Thread.sleep(2000);
														sendHeadRemoteDLTaskAgain();
													} catch (InterruptedException e) {
													}
												}
											}).start();
											return;
										}
										else if(downloadingUrl.startsWith("err:")){											
											Utility.LogD(LOGTAG, "Download_GetProgress_oob 6.2");
											String errString = downloadingUrl.substring(4);
											int messageIndex = -1;
											if(errString.equalsIgnoreCase("sdcardnotready")){
												messageIndex = 104;
											} else if(errString.equalsIgnoreCase("noenoughspace")){
												messageIndex = 105;
											}
											WebVideoInfoBrowerActivity activity1 = WebVideoInfoBrowerActivity.getInstance();
											if(activity1 !=null){
												activity1.SendMessage(messageIndex);
											}
											BrowserActivity activity2 = BrowserActivity.get_instance();
											if(activity2 !=null){
												activity2.SendMessage(messageIndex);
											}
											new remoteDownloadWatherThread(downloadingUrl).start();
											return;
										}else if(shouldWatchedRemoteDLList.contains(downloadingUrl)){
											Utility.LogD(LOGTAG, "Download_GetProgress_oob 6.3");
											new remoteDownloadWatherThread(downloadingUrl).start();
											return;
										}else{ 	
											Utility.LogD(LOGTAG, "Download_GetProgress_oob 6.4");
											try {
												Thread.sleep(1000*5);
											} catch (InterruptedException e) {
												return;
											}
											continue;
										}
									}else if(dl_obj instanceof JSONArray){
										// list of failed remote downloads
										Utility.LogD(LOGTAG, "Download_GetProgress_oob 7");
										JSONArray list = (JSONArray) dl_obj;
										ArrayList<String> table = new ArrayList<String>();
										for(int i=0;i<list.length();i++){
											JSONObject item = (JSONObject)list.get(i);
											String url = item.getString("url");
											table.add(url);
										}
										synchronized (remoteDLList) {
										Iterator<String> watched = shouldWatchedRemoteDLList.iterator();
										while(watched.hasNext()){
											String url = watched.next();
											if(table.contains(url)){
												watched.remove();
												Downloading dl = null;
												for(Downloading downloading : remoteDLList){
													if(downloading.url.equals(url)){
														dl = downloading;
														break;
													}
												}
												if(dl!=null){
													remoteDLList.remove(dl);
													Downloading.updateStatus(dl.id,Downloading.DOWNLOADSTATUS.FAILED);
													DownloadHelper.getInstance().refreshDownloadList();
												}
											}
										}
										}
										if(shouldWatchedRemoteDLList.size()>0){
											sendHeadRemoteDLTaskAgain();
										}
										return;
									}
							// A "dl_result" of any other type ends polling.
							return;
						}
					} catch (Exception e) {
					}
				}
			 
    		} catch (IOException e) {// timeout
    			iTry--;
    			if(iTry > 0){
					Utility.LogD(LOGTAG, "Download_GetProgress_oob 8, timeout...");
					udpSocket.close();
					udpSocket = null;
					try {
						udpSocket = new DatagramSocket();
						udpSocket.setSoTimeout(n_timeout);
					} catch (SocketException e1) {
					}
    			}else{
					Utility.LogD(LOGTAG, "Download_GetProgress_oob 9.0, refresh...");
    				// re-fetch the box's socket info
					String infos =  GetRomoteDownloadInfos(handle_controlpoint , binded_xiaomi_hezi_udn);
			    	if(infos.length()>0){
			    		try {
			    			JSONObject object = (JSONObject)new JSONTokener(infos).nextValue();
			        		JSONObject socket_info = (JSONObject)object.get("sock_info");
			            	if(socket_info != null) {
			            		Utility.LogD(LOGTAG, "Download_GetProgress_oob 9.1, refresh...");
			            		xiaomiBoxUDPPort = socket_info.getInt("port");
			            		xiaomiBoxIP= socket_info.getString("host");
			        		}
						} catch (Exception e2) {
						}
			    	}
    				iTry = 5;

    			}
    		}

    		// Pause between polls after a send, a timeout or an unusable reply.
    		try {
				Thread.sleep(1000*2);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
    	}
		} finally {
			// The socket is closed on every exit from the loop, including the early returns above.
			if(udpSocket != null)
				udpSocket.close();
		}
    	
    }

    /**
     * Polls the progress of a single task URL once a second for as long as the URL stays on the
     * watch list, and passes each reply to DownloadHelper.
     */
    private class remoteDownloadWatherThread extends Thread { 
    	private String shoulWatchedID = "";
    	InetAddress ipAddress = null;
    	DatagramSocket udpSocket = null;
    	
    	remoteDownloadWatherThread(String watchId){
    		super ( String.format("RDL_WatherTh_%s", watchId));
    		shoulWatchedID = watchId;
    	}
    	
    	@Override
        public void run(){
    		Utility.LogD(LOGTAG, "remoteDownloadWatherThread 1 " );
    		//Get Adress
			try {
				ipAddress = InetAddress.getByName(xiaomiBoxIP);
				try {
					udpSocket = new DatagramSocket();
				} catch (SocketException e) {
					e.printStackTrace();
				}
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
			// The id goes into the JSON as it is, so the box replies with that same string in
			// "id".
			final String kDownloadProgressCMDFormat = "{\"cmd\":\"progress\",\"args\":{\"id\":\"%s\"}}";
        	String cmd = String.format(kDownloadProgressCMDFormat, shoulWatchedID);
			DatagramPacket cmdPacket = new DatagramPacket(cmd.getBytes(), cmd.length()  , ipAddress, xiaomiBoxUDPPort);
        	// The thread does nothing at all when the URL is no longer watched at start.
        	boolean flag = shouldWatchedRemoteDLList.contains(shoulWatchedID);
        	byte[] receivebuf = new byte[1024];
        	int retry = 3;
        	Utility.LogD(LOGTAG, "remoteDownloadWatherThread 2 with flag: " + flag );
			while(flag){
				Utility.LogD(LOGTAG, "remoteDownloadWatherThread 2.1 with flag: " + flag );
				try {
					udpSocket.send(cmdPacket);
				} catch (IOException e) {
					e.printStackTrace();
				}
				Utility.LogD(LOGTAG, "remoteDownloadWatherThread 2.2 with flag: " + flag);
            	DatagramPacket receivedCmdPacket = new DatagramPacket(receivebuf, receivebuf.length);
            	try {
            		udpSocket.setSoTimeout(3000);
					udpSocket.receive(receivedCmdPacket);
					int iState = receivedCmdPacket.getLength();
					String cmd_buffer = new String(receivebuf, 0, iState);
					Utility.LogD(LOGTAG, "remoteDownloadWatherThread 2.3 with retval: " + cmd_buffer);// retval是box传回的json
					if(cmd_buffer.length()>0){
						try {
							JSONObject json = (JSONObject)(new JSONTokener(cmd_buffer).nextValue());//解析json字符串得到具体信息
							if(json !=null){
									String backID = json.getString("id");
									// Replies for other ids are ignored, and the same command is
									// sent again after the one-second pause.
									if(backID.equals(shoulWatchedID)){
										int time =-1;
										String timeString = json.getString("time");
										int dlSize = -1;
										String dlSizeString = json.getString("downloaded");
										int dlProgress = -1;
										String percent = json.getString("percent");
										
										Utility.LogD("Remote DL status:","id:"+backID+"==wachedid:"+shoulWatchedID+"---time:"+timeString+"---dlSize:" + dlSizeString + "---percent:"+percent);
										// The box sends the numbers as strings: "time" in seconds,
										// "downloaded" as a size and "percent" as progress.
										time = Integer.valueOf(timeString);
										dlProgress = Integer.valueOf(percent);
										dlSize = Integer.valueOf(dlSizeString);
										
										// Percent maps to a status: -1 is FAILED, 0 PENDING, 1–99
										// DOWNLOADING and 100 or more DOWNLOADED. For example, 42
										// gives DOWNLOADING, and any other negative leaves the
										// status at -1.
										int orignalStatus = -1;
										if(dlProgress == -1){
											orignalStatus = Downloading.DOWNLOADSTATUS.FAILED.ordinal();
										}else if(dlProgress ==0){
											orignalStatus = Downloading.DOWNLOADSTATUS.PENDING.ordinal();
										}else if(dlProgress <100 && dlProgress>0){
											orignalStatus = Downloading.DOWNLOADSTATUS.DOWNLOADING.ordinal();
										}else if(dlProgress >= 100){
											orignalStatus = Downloading.DOWNLOADSTATUS.DOWNLOADED.ordinal();
										}
										DownloadHelper helper = DownloadHelper.getInstance();
										helper.notifyStatusChanged(shoulWatchedID, orignalStatus,0, dlProgress, time*1000, dlSize);
										// When a task finishes or fails, it is unwatched and
										// removed from remoteDLList, polling restarts for any
										// others, and the loop ends.
										if ( (orignalStatus == Downloading.DOWNLOADSTATUS.DOWNLOADED.ordinal()) 
												|| (orignalStatus == Downloading.DOWNLOADSTATUS.FAILED.ordinal())) {
											deleteRemoteDLTaskFromWatcherByTaskURL(shoulWatchedID);
											Downloading retryDL = null;
											synchronized (remoteDLList) {
											for(Downloading dl: remoteDLList){
												if(dl.url.equals(shoulWatchedID)){
													retryDL = dl;
													break;
												}
											}
											if(retryDL != null)
												remoteDLList.remove(retryDL);
											}
											if(shouldWatchedRemoteDLList.size()>0)
												setRemoteDLStatusWatchTimer();
											break;
										}
									}
							
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (ClassCastException e){
				    		e.printStackTrace();
				    	}
					} 
				} catch (SocketException e) {// The socket closed
					e.printStackTrace();
				}
				catch (SocketTimeoutException e) {
					retry --;
					if(retry>=0){
						udpSocket.close();
						try {
							udpSocket = new DatagramSocket();
						} catch (SocketException e1) {
						}
					}
				}catch (IOException e) {
				e.printStackTrace();
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Checking again each time lets a pause, removal or completion made elsewhere end
				// this thread.
				flag = shouldWatchedRemoteDLList.contains(shoulWatchedID);
			}//end while
			if(udpSocket != null)
				udpSocket.close();
			udpSocket = null;
  			ipAddress = null;

    	}
    }
	
    /**
     * Plays a task on the bound box rather than on a titled renderer. It always passes use_cache 1
     * and does not seek. An "m3u8cache" URL is rewritten in place on the given Downloading object,
     * in the same way RenderTo does.
     */
    public boolean RemoteDownLoadRender(Downloading downloading)
    {
    	_current_pos = -1;
		_current_duration = -1;
		
		if(handle_controlpoint != 0){
			if(!_oobcmdThread.is_running())
			{
		        try {
		        	_oobcmdThread.start();
		        } catch (Exception ex) {
		        	ex.printStackTrace();
		        }
		        Utility.LogD(LOGTAG, "--- start OOB-CommandServerThread - ondemand");
			}
		}
		
		if(downloading.url.startsWith("m3u8cache")){

			String wrap_url = RenderingResourceAbsURL(handle_mediaserver , downloading.url);
			String wrap_url_decoded = new String();
			if(wrap_url.length() > 0){
				wrap_url_decoded = wrap_url.replaceAll("%2F", "/");
			}
			int cacheManager = DownloadHelper.getInstance().getCatcherPtr();
			
			int cache_id = -1;
			
			String[]  lines = downloading.url.split("/");
			if(lines.length>1){
				cache_id = Integer.parseInt(lines[1]);
			}
			if(cache_id != -1){
				Downloading item = Downloading.getDownloadingById(cache_id);
				if(item!=null){
					RenderingPlaylistOpen(cacheManager,  downloading.url ,  item.url , Downloading.getM3u8Folder(cache_id) , wrap_url_decoded);
					int is_m3u8 = RenderingPlaylistIsm3u8(cacheManager , downloading.url);
					if(is_m3u8 == 0){
						downloading.url = downloading.url.replace(".m3u8", ".mp4");//替换
					}else{
						String uri_wrap = RenderingPlaylistGetm3u8host(cacheManager, downloading.url);
						if(uri_wrap !=null && uri_wrap.length()>0){
							uri_wrap = uri_wrap+".m3u8";
							uri_wrap = "_"+uri_wrap;
							downloading.url = downloading.url.replace(".m3u8", uri_wrap);//替换
						}
						
					}
				}
			}
			
		}
		
		String oobsrv = null;
		InetAddress ip = _oobcmdThread.server_ip();
		int port = _oobcmdThread.server_pot();
		if((ip != null) && (port > -1)) {
			oobsrv = ip.getHostAddress() + ":" + port;
		}
		
		String uniqueID = new String(downloading.url);
		// With nothing bound, StartRendering is skipped, and the check below returns false even if
		// rendering_ok is still nonzero from before.
		if (binded_xiaomi_hezi_udn.length()>0){
			rendering_ok = StartRendering(handle_controlpoint, 
					handle_mediaserver, 
					binded_xiaomi_hezi_udn, 
					device_udn, 
					downloading.url, "", downloading.name,
					downloading.url.startsWith("http://") ? 1 : 0,
					oobsrv,
					1,
					uniqueID);
			current_renderer_udn = binded_xiaomi_hezi_udn;
		}
		
		mIsRenderStop = false;
		if(binded_xiaomi_hezi_udn.length()>0 && rendering_ok != 0) {
			_current_connection_id = RenderingGetConnectionId(handle_controlpoint, binded_xiaomi_hezi_udn);
			RenderingPlay(handle_controlpoint, binded_xiaomi_hezi_udn, _current_connection_id);
			file_id = downloading.url;
			return true;
		}
		
		return false;
		
	}
	
	//===============OOB-CommandServerThread====================
	
    private class OOBCommandServerThread extends Thread {
		
		/**
		 * The fixed name tells this thread apart in thread listings.
		 */
		OOBCommandServerThread() {
    		super("OOB-CommandServerThread");
    	}
    	
    	/**
    	 * Non-null while listening. clear() closes it and sets it to null, which ends the accept
    	 * loop and makes is_running false.
    	 */
    	private ServerSocket _oobServerSock = null;
    	
    	@Override
    	public void run() {
    		// Tries ports from 9000 upward on _currentIP with a backlog of 100, and keeps the
    		// first that binds. For example, if 9000 and 9001 are taken, it listens on 9002.
    		int port = 9000;
            InetAddress localAddress = null;
            ServerSocket srv = null;
            Utility.LogD(LOGTAG, "--- OOBCommandServerThread - run - enter");
            
		    try {
				localAddress = Inet4Address.getByName(_currentIP);
			} catch (UnknownHostException e1) {
				e1.printStackTrace();
			}
	    	if(localAddress != null) {
	            /* assign socket */
		        do {
		            try {
		                srv = new ServerSocket(port, 100, localAddress);
		                break;
		            }
		            // An IOException is thrown if the port is not available. Just increment to the next one.
		            catch (IOException e) {
		                port++;
		            }
		            catch (Exception e) {
		            	break;
		            }
		        }
		        while (srv == null && port <= 65535);
		        
			    _oobServerSock = srv;
			    Utility.LogD(LOGTAG, "--- OOBCommandServerThread - run - sock=" + srv);
			    // When clear() closes the socket, accept throws and the field becomes null, which
			    // ends the loop.
			    while(_oobServerSock != null) 
			    {
			    	Socket connection;
					try {
						connection = srv.accept();
						// Each new connection drops the previous OOB socket. The new receiver
						// adopts its own connection once a message with the current connection id
						// arrives.
						CloseOOBSock();
		                new receiverThread(connection).start();
					} catch (IOException e) {
						e.printStackTrace();
					}
			    }
			    Utility.LogD(LOGTAG, "--- OOBCommandServerThread - run - exit");
	        }
    	}
    	
    	public void clear()
    	{
    		if(_oobServerSock != null) {
				try {
					_oobServerSock.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				_oobServerSock = null;
			}
    	}
    	
		/**
		 * Returns -1 when not listening, which RenderTo reads as having no OOB address.
		 */
		public int server_pot() 
		{
			return (_oobServerSock!=null)?_oobServerSock.getLocalPort(): -1;
		}
		
		/**
		 * The address the server socket was bound to, which is the _currentIP interface.
		 */
		public InetAddress server_ip()
		{
			return (_oobServerSock!=null)?_oobServerSock.getInetAddress(): null;
		}

		public boolean is_running() {
			return (_oobServerSock!=null);
		}
	   
	}
	    
	/**
	 * Reads up to 100 bytes at a time into a growing string and cuts one command at each '}', so
	 * it handles only flat JSON objects. For example, with a buffer of {"id":3,"pos":1200}{"id" it
	 * handles the first object and keeps {"id" for the next read.
	 */
	private class receiverThread extends Thread {
		Socket _conn = null;
	    
		receiverThread(Socket sock)
		{
	    	super("OOB-receiverThread");
	    	_conn = sock;
	    }
	    
	    @Override
		public void run() {
    		byte[] cmd_buffer = new byte[100];
    		int iState = 0;
    		String ps = "";
    		InputStream in = null;
			while(_conn != null && _conn.isConnected() && !_conn.isInputShutdown()) {
	    		try {
					in = _conn.getInputStream();
					iState = in.read(cmd_buffer);
					if (iState >= 1 ) {
						ps  = ps + new String(cmd_buffer,0,iState);
						int endindex = ps.indexOf('}');
						while(endindex != -1) {
							String cmd = ps.substring(0,endindex+1);
							try {
								JSONObject json = (JSONObject)(new JSONTokener(cmd).nextValue());
								int id = json.getInt("id");
								// Messages for other connection ids are ignored. The first
								// matching one makes this connection the socket used for volume
								// commands.
								if(_current_connection_id == id) {
									if(_current_oob_sock == null) {
										_current_oob_sock = _conn;
							            Utility.LogD("Trace", "OOBSock assigned");
									}
									// "bye" reaches TransportStateChanged with a null UDN, so the
									// activity gets message 7.
									if(json.has("bye")) {
										TransportStateChanged(null, 7);
							            Utility.LogD("Trace", "remote says byebye");
									}
									if(json.has("pos")) {
										// A pushed position replaces native polling in GetPos
										// until the next RenderTo resets it.
										_current_pos = json.getInt("pos");
							            Utility.LogD("Trace", "current_pos: " + _current_pos);
									}
									if(json.has("state")) {
										int state = json.getInt("state");
	            						TransportStateChanged("state", state);
									}
								}
					        } catch (JSONException e) {
					        	/* bad chunk */
					        	e.printStackTrace();
					        } catch (ClassCastException e) {
					        	/* wrong type of JSON object */
					        	e.printStackTrace();
					        }
							ps = ps.substring(endindex+1);
							endindex = ps.indexOf('}');
						}
					} else {
						// At end of stream the connection is closed unless it is the adopted OOB
						// socket, which CloseOOBSock closes instead.
						if(_conn != _current_oob_sock) {
							try {
								_conn.close();
							} catch (IOException e1) {
								e1.printStackTrace();
							}
						}
						break;
					}
	    		} catch (SocketException se) {
	    			/* socket is closed */
	    			se.printStackTrace();
	    			// A socket error closes the connection and sets _conn to null, which ends the
	    			// loop.
	    			if(_conn != null) {
	    				try {
							_conn.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
	    				_conn = null;
	    			}
		        } catch (IOException ex) {
		        	ex.printStackTrace();
		        }
			}
    	}
    }
    
    /**
     * Plain holder whose string fields default to empty and whose int fields default to 0.
     */
    public final class UpnpFileInfo {
    	public String uri;
    	public String dest;
    	public String wrap_url_decoded;
    	public String path;
    	int is_m3u8;
    	int cacheManager;
    	public UpnpFileInfo(){
    		uri = "";
    		dest = "";
    		wrap_url_decoded = "";
    		path = "";
    		this.is_m3u8 = 0;
    		this.cacheManager  = 0;
    	}
    }
    


}
