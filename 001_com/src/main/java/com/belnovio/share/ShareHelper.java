/*
 * Coordinates file sharing between devices on the local network. It advertises this device over
 * multicast DNS through JmDNS and runs an embedded NanoHTTPD server on port 8070. It finds peers
 * through a JmDNS service listener, or by polling tethered clients when the device runs a hotspot.
 * It then drives a connection handshake, an upload offer and an FTP transfer through small HTTP
 * requests to the peer. One lazily created instance holds the shared state: the current peer, the
 * discovered-service map, the pending, waiting and queued file lists, the FTP client, resume
 * counters and two timers. The usual order is start, connectTo, askForUploading, then upload and
 * startFtpUploading, while poke keeps the connection alive and dialogs are posted to
 * messageListener on the main looper.
 */
package com.belnovio.share;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.belnovio.android.activity.MReliPlayerActivity;
import com.belnovio.android.activity.PlayerActivity;
import com.belnovio.android.activity.RenderControlActivity;
import com.belnovio.android.activity.SendListActivity;
import com.belnovio.android.activity.ShareActivity;
import com.belnovio.android.net.util.HttpRequest;
import com.belnovio.android.net.util.Reachability;
import com.belnovio.android.util.Utility;
import com.belnovio.android.widget.MyDialog;
import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPProgressMonitor;
import com.enterprisedt.net.ftp.FTPTransferType;
import com.belnovio.ftpserver.Defaults;
import com.belnovio.ftpserver.FTPServerService;
import com.belnovio.model.Downloading;
import com.belnovio.model.FileItem;
import com.belnovio.util.MRUtility;
import com.belnovio.util.Setting;
import com.molivideo.android.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import org.json.JSONObject;

/**
 * Kept as a lazily created singleton. Its messageListener field is built during construction from
 * the current MReliPlayerActivity's main looper, so an instance can only exist while that activity
 * does, and getInstance enforces this. Dialogs are shown by posting to that handler rather than
 * directly, because many callers run on timer, HTTP-callback or FTP worker threads.
 */
public class ShareHelper {
	/**
	 * DNS-SD service type used both when registering this device in start and when listening in
	 * startBrowsing; a peer is found over mDNS only if it advertises exactly this type.
	 */
	public final static String REMOTE_TYPE = "_moli._tcp.local.";
	/**
	 * Sent to the ShareActivity and SendListActivity handlers when the discovered-service map
	 * gains, loses or re-confirms an entry, so their device lists can be rebuilt from
	 * getServiceList.
	 */
	public final static int MESSAGE_GETDEVICELIST = 100;
	/**
	 * Posted to ShareActivity by createShareLogs after a new ShareLog is appended.
	 */
	public final static int MESSAGE_SHOWLOG = 101;
	/**
	 * Codes handled by messageListener. The same numbers also appear as _autoRemoteServiceStatus
	 * values: askForUploading stores TASK_SHOWALERT (1, connecting) and compares against
	 * TASK_CLOSEALERT (2, asking for upload), so renumbering these constants also changes that
	 * state machine.
	 */
	public final static int TASK_SHOWALERT = 1;
	public final static int TASK_CLOSEALERT = 2;
	public final static int TASK_AUTO_COMPLETED = 3;

	/**
	 * Values for _shareStatus; within this class only CLOSED, WAITING and CONNECTED are ever
	 * assigned.
	 */
	public final static int SHARESTATUS_CLOSED = 1;
	public final static int SHARESTATUS_WAITING = 2;
	public final static int SHARESTATUS_CONNECTING = 3;
	public final static int SHARESTATUS_CONNECTED = 4;
	public final static int SHARESTATUS_ASKFORUPLOADING = 5;
	public final static int SHARESTATUS_UPLOADING = 6;
	public final static int SHARESTATUS_DOWNLOADING = 7;

	/**
	 * Listen port of the embedded HTTP server and port of the mDNS registration. It is also sent
	 * as the port parameter of every peer request built below except getInfo, and the hotspot poll
	 * contacts clients on this same fixed port.
	 */
	public final static int HTTPSERVER_PORT = 8070;
	private static ShareHelper _instance;
	private NanoHTTPD _httpServer;
	/**
	 * Null when JmDNS.create failed or after stop; while it is null, registration and browsing are
	 * skipped, and start treats a non-null value as already started.
	 */
	private JmDNS _jmdns;
	/**
	 * Random per start and regenerated by connectCancel; sent as the token parameter of the
	 * _moli_connection and hotspot-poll requests. stop resets it to null.
	 */
	private String _token;
	private BonjourListener _serviceListener;
	private WifiManager.MulticastLock _multicastLock;
	/**
	 * Discovered peers keyed by advertised service name. BonjourListener and addApService fill it,
	 * and stopBrowsing empties it. serviceRemoved keeps the connected peer in it marked offline,
	 * while removeApService marks that peer offline but still removes it.
	 */
	public HashMap<String, RemoteService> _serviceList = new HashMap<String, RemoteService>();
	/**
	 * Peer of the current or pending connection. connectTo assigns it with connected=false before
	 * the handshake answers, so a non-null value alone does not mean connected; check
	 * getConnected. closeCurrentConnection, connection errors and busy answers reset it to null.
	 */
	private RemoteService _remoteService;
	/**
	 * View embedded in the upload dialog; messageListener case 18 writes the percentage into it.
	 * It is replaced whenever a new upload dialog is inflated.
	 */
	private ProgressBar _currentProgressBar;
	/**
	 * Files offered to the peer by askForUploading and not yet answered. While it is non-null
	 * further offers are ignored, so a path that ends an offer has to clear it through
	 * removeUploadingFiles or TASK_AUTO_COMPLETED.
	 */
	private ArrayList<FileItem> _waitingForUpload;
	private ArrayList<ShareLog> _shareLogs = new ArrayList<ShareLog>();
	/**
	 * Files to transfer by FTP. The head is the file startFtpUploading sends; it is removed when
	 * that transfer ends, and the next head is then started through upload.
	 */
	private ArrayList<FileItem> _uploadingQueue = new ArrayList<FileItem>();
	/**
	 * List handed to the three-argument askForUploading while no connection existed; the accept
	 * callback offers it, and TASK_AUTO_COMPLETED clears it. It is the caller's own list object,
	 * so clearing it also empties the caller's list.
	 */
	private ArrayList<FileItem> _pendingForUpload;
	private FTPClient _ftpClient;
	/**
	 * Resume state for items with DownloadId > 0, which are sent as a folder of segment files:
	 * bytes sent in earlier segments, index of the next segment, and retries used. A retry count
	 * of 3 also acts as a stop signal: cancel handlers set it to 3 so the segment loop and the
	 * retry path end.
	 */
	private long _uploadDownloadedPosition = 0;
	private int _uploadDownloadedIndex = 0;
	public int _uploadDownloadedRetryCount = 0;

	private Intent _ftpServerIntent;

	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<FileItem> getPendingForUplaod() {
		return _pendingForUpload;
	}

	// 0: idle, 1: connecting, 2: asking for upload, 3: ftp uploading
	private int _autoRemoteServiceStatus;

	public int getAutoRemoteSericeStatus() {
		return _autoRemoteServiceStatus;
	}

	public void setAutoRemoteSericeStatus(int autoRemoteStatus) {
		this._autoRemoteServiceStatus = autoRemoteStatus;
	}
	
	private RemoteService _apService;
	/**
	 * A service with the same name (compared case-insensitively) only has its expiry reset, so the
	 * stored object and its address are kept; any other name replaces the stored service.
	 * stopBrowsing later decides whether this service stays in _serviceList.
	 */
	public void setApService(RemoteService apService){
		if(_apService!=null && _apService.getName().equalsIgnoreCase(apService.getName()))
			_apService.resetExpired();
		else{
			_apService = apService;
		}
	}

	public ArrayList<FileItem> getUploadingQueue() {
		return _uploadingQueue;
	}

	/**
	 * A null argument clears the whole queue, which the poke failure path uses; otherwise one
	 * matching entry is removed by equals.
	 */
	public void removeUploadingQueue(FileItem fileItem) {
		if (fileItem != null)
			_uploadingQueue.remove(fileItem);
		else
			_uploadingQueue.clear();
	}

	public ArrayList<FileItem> getUploadingFiles() {
		return _waitingForUpload;
	}

	/**
	 * Clears before nulling, and the list may be the very list a caller passed to askForUploading,
	 * so that caller's list is emptied too. Nulling lets askForUploading accept a new offer.
	 */
	public void removeUploadingFiles() {
		if (_waitingForUpload != null) {
			_waitingForUpload.clear();
			_waitingForUpload = null;
		}
	}

	public ArrayList<ShareLog> getShareLogs() {
		return _shareLogs;
	}

	/**
	 * Creates the instance only while MReliPlayerActivity has a current instance, because building
	 * messageListener needs its main looper; otherwise it returns null or the existing instance,
	 * so callers must check for null.
	 */
	public static ShareHelper getInstance() {
		if (_instance == null && MReliPlayerActivity.getCurrentInstance() != null)
			_instance = new ShareHelper();
		return _instance;
	}

	/**
	 * Only drops the static reference; it neither stops servers nor cancels timers, so stop has to
	 * run first. The next poke run then finds _instance null and schedules nothing further.
	 */
	public void dispose() {
		_instance = null;
	}

	public HashMap<String, RemoteService> getServiceList() {
		return _serviceList;
	}

	private void clearServiceList() {
		if (_serviceList != null && _serviceList.size() > 0)
			_serviceList.clear();
	}

	public RemoteService getRemoteService() {
		return _remoteService;
	}

	/**
	 * Resets the poke failure counter so failures against an earlier peer do not count toward
	 * MAX_POKEFAILEDTIMES for the new one.
	 */
	public void setRemoteService(RemoteService remoteService) {
		_remoteService = remoteService;
		pokeFailedTimes = 0;
	}

	public String getToken() {
		return _token;
	}
	
	/**
	 * True from NanoHTTPD creation in start until stop has seen the server finish and cleared the
	 * field.
	 */
	public boolean isStarted(){
		return _httpServer!=null;
	}
	
	/**
	 * Reentry guards for start and stop. isBrowsing remembers a browse request: startBrowsing
	 * called before start finds no JmDNS and only sets the flag, and start then sees it and calls
	 * startBrowsing again once JmDNS exists.
	 */
	public boolean isStarting;
	public boolean isStopping;
	public boolean isBrowsing;
	public int _shareStatus;
	/**
	 * Brings sharing up in this order: stops a running FTP server service, creates JmDNS and a
	 * fresh token, takes a multicast lock and registers the service, then starts the HTTP server.
	 * The first guard makes repeated calls do nothing while any of those resources exists or a
	 * start is in progress.
	 */
	public void start(Context context) {
		try {
			if(_jmdns!=null || isStarting || _httpServer!=null)
				return;
			isStarting = true;
			if(FTPServerService.isRunning()){
				MReliPlayerActivity mainActivity = MReliPlayerActivity.getCurrentInstance();
				if(mainActivity!=null){
					Intent ftpServerService = new Intent(mainActivity, FTPServerService.class);
					mainActivity.stopService(ftpServerService);
				}
			}
			if(_multicastLock!=null)
				return;
			try {
				// A failure here is swallowed: _jmdns stays null and registration and browsing are
				// skipped, but the HTTP server is still started and poke still runs.
				_jmdns = JmDNS.create();
			} catch (Exception ex) {
			}
			// 64-bit random value from SecureRandom, rendered as a decimal string that may start
			// with a minus sign.
			Random num = new SecureRandom();
			_token = Long.toString(num.nextLong());
			if (_jmdns != null) {
				try {
					WifiManager wifiManager = (WifiManager) context.getSystemService(android.content.Context.WIFI_SERVICE);
					// Android Wi-Fi filters incoming multicast packets unless a MulticastLock is
					// held, and mDNS depends on them. The lock is reference-counted, so each
					// acquire needs one release; stop releases it once and nulls it.
					_multicastLock = wifiManager.createMulticastLock("HeeereDnssdLock");
					_multicastLock.setReferenceCounted(true);
					_multicastLock.acquire();
					// Advertises RemoteService.getServiceName() on HTTPSERVER_PORT with an empty
					// text record; a listener for REMOTE_TYPE on another device builds its
					// RemoteService from this registration.
					ServiceInfo serviceInfo = ServiceInfo.create(ShareHelper.REMOTE_TYPE, RemoteService.getServiceName(), HTTPSERVER_PORT, "");
					_jmdns.registerService(serviceInfo);
				} catch (Exception ex) {
				}
			}
			// Creating the server may throw IOException. The catch below only logs it, and the
			// steps after it (browsing, poke, status WAITING) still run with _httpServer null.
			_httpServer = new NanoHTTPD(HTTPSERVER_PORT);
			// Starting while a peer is still marked connected (start without an intervening stop,
			// since stop clears the peer) asks the user what to do: OK reconnects through
			// connectTo, and Cancel disconnects.
			if(_remoteService!=null && _remoteService.getConnected()){
				MReliPlayerActivity mainActivity = MReliPlayerActivity.getCurrentInstance();
				if(mainActivity!=null){
					String txt = mainActivity.getString(R.string.share_connection_reconnect);
					txt = String.format(txt, _remoteService.getNick()==null ? _remoteService.getName() : _remoteService.getNick());
					View.OnClickListener reconnect = new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							connectTo(_remoteService);
						}
						
					};
					View.OnClickListener close = new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							disconnect();
						}
						
					};
					this.createDialog(R.string.share_disconnection_title, txt, true, null, reconnect, close,
							R.string.ok, R.string.cancel);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(isBrowsing)
			startBrowsing();
		// Schedules the first keep-alive three seconds later; with no peer the poke cycle only
		// reschedules itself.
		poke(null);
		_shareStatus = SHARESTATUS_WAITING;
		isStarting = false;
		// Posts message 201 to an open ShareActivity that is not finishing, after the status has
		// been set.
		if(ShareActivity.getInstance()!=null && !ShareActivity.getInstance().isFinishing())
			ShareActivity.getInstance().MessageListener.sendEmptyMessage(201);
	}

	/**
	 * Tears down roughly in reverse of start. It stops browsing and both timers first, so no
	 * scheduled task uses the token or JmDNS being released, then closes JmDNS, releases the
	 * multicast lock, and stops the HTTP server and the FTP server service. The finally block
	 * clears the logs and the current connection and sets CLOSED even when IOException is thrown.
	 */
	public void stop() {
		try {
			if(isStopping)
				return;
			isStopping = true;
			stopBrowsing();
			if(_pokeTimer!=null){
				_pokeTimer.cancel();
				if(_pokeTimer != null)
					_pokeTimer.purge();
				_pokeTimer = null;
			}
			stopApTimer();
			_token = null;
			if (_jmdns != null) {
				_jmdns.close();
				_jmdns = null;
			}
			if (_multicastLock != null) {
				_multicastLock.release();
				_multicastLock = null;
			}
			if (_httpServer != null) {
				_httpServer.stop();
				// Blocks the calling thread in 500 ms sleeps until NanoHTTPD reports isStoped, so
				// a server that never stops keeps stop waiting here.
				while (_httpServer != null && !_httpServer.isStoped) {
					try {
						Utility.LogD("Debug", "_httpServer is stopping...");
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				_httpServer = null;
			}
			stopFtp();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (_shareLogs != null)
				_shareLogs.clear();
			closeCurrentConnection();
			_shareStatus = SHARESTATUS_CLOSED;
		}
		isStopping = false;
	}

	/**
	 * Adds at most one listener; when JmDNS is missing, only the hotspot polling timer and the
	 * flag take effect.
	 */
	public void startBrowsing() {
		if (_serviceListener == null && _jmdns != null) {
			_serviceListener = new BonjourListener();
			_jmdns.addServiceListener(ShareHelper.REMOTE_TYPE, _serviceListener);
		}
		startApTimer();
		isBrowsing = true;
	}
	
	/**
	 * Empties the discovered list. When it removes a live JmDNS listener, it puts back the hotspot
	 * service if that service has not expired and its IP equals the Wi-Fi gateway address, meaning
	 * this device is a client of that host; otherwise that service is forgotten. Afterwards the
	 * map holds at most that one entry.
	 */
	public void stopBrowsing(){
		stopApTimer();
		clearServiceList();
		if (_jmdns != null && _serviceListener != null) {
			try {
				InetAddress address = Reachability.getInstance().getGatewayIp();
				if(_apService!=null && !_apService.isExpired() && address!=null && _apService.getIP().equals(address.getHostAddress()))
					_serviceList.put(_apService.getName(), _apService);
				else
					_apService = null;
				_jmdns.removeServiceListener(ShareHelper.REMOTE_TYPE, _serviceListener);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			_serviceListener = null;
		}
		isBrowsing = false;
	}

	/**
	 * Points the FTP server's root at the incoming folder before starting its service, and does so
	 * only when it is not already running; the intent is kept so that stopFtp stops only a service
	 * started here.
	 */
	public void startFtp() {
		if (!FTPServerService.isRunning()) {
			Defaults.chrootDir = Setting.getIncomingFolder();
			MReliPlayerActivity mainActivity = MReliPlayerActivity.getCurrentInstance();
			if(mainActivity!=null){
				_ftpServerIntent = new Intent(mainActivity, FTPServerService.class);
				mainActivity.startService(_ftpServerIntent);
			}
		}
	}
	
	public void stopFtp(){
		if(FTPServerService.isRunning()){
			MReliPlayerActivity mainActivity = MReliPlayerActivity.getCurrentInstance();
			if(mainActivity!=null && _ftpServerIntent!=null){
				mainActivity.stopService(_ftpServerIntent);
				_ftpServerIntent=null;
			}
		}
	}
	
	private Timer _apTimer;
	/**
	 * While this device runs a hotspot, polls tethered clients, first after 1 s and then every 60
	 * s. Each client with an IP gets an HTTP request; a reply whose headers carry name, token and
	 * port becomes a RemoteService through addApService, and an error removes every service at
	 * that IP. Any earlier timer is stopped first so only one runs.
	 */
	public void startApTimer(){
		stopApTimer();
		if(Reachability.getInstance().isAPEnabled()==false)
			return;
		_apTimer = new Timer();
		_apTimer.schedule(new TimerTask(){
			@Override
			public void run() {
				ArrayList<Reachability.ClientScanResult> clientList = Reachability.getInstance().getClientList(true);
				// Fallback name used if encoding fails; Java guarantees UTF-8 support, so
				// URLEncoder normally succeeds.
				String name = "Android";
				try {
					name = URLEncoder.encode(RemoteService.getServiceName(), "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				for(Reachability.ClientScanResult client : clientList){
					final String ip = client.getIpAddress();
					if(Utility.stringIsEmpty(ip))
						continue;
					String url = String.format("http://%1$s:%2$d/%3$s?name=%4$s&port=%5$d&token=%6$s", 
							ip,
							HTTPSERVER_PORT,
							"_moi_askap",
							name,
							HTTPSERVER_PORT,
							_token);
					HttpRequest.asyncRequest(url, null, new HttpRequest.OnRequestComplete() {
						@Override
						public void onComplete(int statusCode,
								Map<String, List<String>> headers, byte[] data) {
							if(headers==null)
								return;
							// A missing header makes getHeader return null, and
							// Integer.parseInt(null) then throws NumberFormatException; the catch
							// discards the half-built service, so only complete replies are added.
							RemoteService remoteService = null;
							try{
								String remoteName = getHeader(headers, "name");
								String remoteToken = getHeader(headers, "token");
								String remotePort = getHeader(headers, "port");
								remoteService = new RemoteService();
								remoteService.setName(remoteName);
								remoteService.setToken(remoteToken);
								remoteService.setPort(Integer.parseInt(remotePort));
								remoteService.setIP(ip);
							}catch(Exception ex){
								remoteService = null;
							}
							if(remoteService!=null)
								addApService(remoteService);
						}

						@Override
						public void onError(Exception ex) {
							removeApService(ip);
						}
						
					});
				}
			}
			
		}, 1000, 60*1000);
	}
	
	/**
	 * For a new name, the service is stored, its details are fetched with getInfo, and both device
	 * lists are notified. For a known name, the stored object is only marked online again, without
	 * being replaced or notifying anyone.
	 */
	public void addApService(RemoteService remoteService){
		if(remoteService!=null){
			String name = remoteService.getName();
			if(!_serviceList.containsKey(name)){
				_serviceList.put(name, remoteService);
				getInfo(remoteService);
				ShareActivity shareInstance = ShareActivity.getInstance();
				SendListActivity sendlistInstance = SendListActivity.getInstance();
				if(shareInstance!=null)
					shareInstance.MessageListener.sendEmptyMessage(MESSAGE_GETDEVICELIST);
				if(sendlistInstance!=null)
					sendlistInstance.MessageListener.sendEmptyMessage(MESSAGE_GETDEVICELIST);					
			}
			else{
				RemoteService service = _serviceList.get(name);
				if(service!=null)
					service.setOffline(false);
			}
		}
	}
	
	/**
	 * Walks the map with the key iterator so entries can be removed mid-loop without
	 * ConcurrentModificationException. Every service at the IP is removed; if one is the connected
	 * peer, it is first marked offline and logged, and a poke is rescheduled. The screens are
	 * notified once, and only if something was removed.
	 */
	public void removeApService(String ip){
		boolean removed = false;
		Iterator<String> iterator = _serviceList.keySet().iterator();
		while(iterator.hasNext()){
			String key = iterator.next();
			RemoteService remoteService = _serviceList.get(key);
			if(remoteService.getIP().equals(ip)){
				RemoteService currentonnection = ShareHelper.getInstance().getRemoteService();
				if(currentonnection!=null && currentonnection.getConnected() && currentonnection.getName().equals(remoteService.getName())){
					remoteService.setOffline(true);
					MReliPlayerActivity mainActivity = MReliPlayerActivity.getCurrentInstance();
					if(mainActivity!=null){
						String name = mainActivity.getString(R.string.share_message_offline);
						createShareLogs(name, 0);
					}
					poke(null);
				}
				removed = true;
				iterator.remove();
			}
		}
		if(removed){
			ShareActivity shareInstance = ShareActivity.getInstance();
			SendListActivity sendlistInstance = SendListActivity.getInstance();
			if(shareInstance!=null)
				shareInstance.MessageListener.sendEmptyMessage(MESSAGE_GETDEVICELIST);
			if(sendlistInstance!=null)
				sendlistInstance.MessageListener.sendEmptyMessage(MESSAGE_GETDEVICELIST);
		}
	}
	/**
	 * Returns the first value for an exact-case key, or null when the map is null or empty, the
	 * key is absent, or its list is empty.
	 */
	private String getHeader(Map<String, List<String>> headers, String key){
		String value = null;
		if (headers != null && headers.size() != 0) {
			List<String> values = headers.get(key);
			if (values != null && values.size() > 0)
				value = values.get(0);
		}
		return value;
	}

	/**
	 * Does nothing when no timer is running; purge drops cancelled tasks from the timer queue.
	 */
	public void stopApTimer(){
		if(_apTimer!=null){
			_apTimer.cancel();
			_apTimer.purge();
			_apTimer = null;
		}
	}
	
	/**
	 * Starts the connection handshake and does nothing without a main activity. In manual mode
	 * (status 0), any closable dialog is replaced by a cancelling dialog. The request carries this
	 * device's encoded name, HTTP port and token, and the answer arrives on the HTTP callback.
	 */
	public void connectTo(final RemoteService remoteService) {
		final MReliPlayerActivity mainActivity = MReliPlayerActivity.getCurrentInstance();
		if (mainActivity == null)
			return;
		if(_autoRemoteServiceStatus==0){
			if(_closableDialog!=null && _closableDialog.isShowing()){
				_closableDialog.dismiss();
				_closableDialog = null;
			}
			String txt = mainActivity.getString(R.string.share_connection_cancel);
			if(txt!=null)
				txt = String.format(txt, remoteService.getName());
			View.OnClickListener clickCancel = new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					connectCancel();
				}
			};
			this.createDialog(R.string.share_connection_title, txt, true, null, clickCancel, clickCancel,R.string.cancel,0);
		}
		String name = "Android";
		try {
			name = URLEncoder.encode(RemoteService.getServiceName(), "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Utility.LogD("test", "connecting to remote service");
		String url = String.format("http://%1$s:%2$d/%3$s?name=%4$s&port=%5$d&token=%6$s", 
				remoteService.getIP(), 
				remoteService.getPort(),
				"_moli_connection",
				name,
				HTTPSERVER_PORT,
				_token);
		HttpRequest.asyncRequest(url, null, new HttpRequest.OnRequestComplete() {
			@Override
			public void onComplete(int statusCode,
					Map<String, List<String>> headers, byte[] data) {
				// A reply without headers or without a connect-result value is ignored, leaving
				// _remoteService set but unconnected and the dialog open.
				if(headers==null)
					return;
				List<String> result = headers.get("connect-result");
				if (result == null || result.size() <= 0 || result.get(0) == null)
					return;
				int connectResult = Integer.parseInt(result.get(0));
				// 2: busy, 1: accepted
				if (connectResult == 2) {
					_remoteService = null;
					_shareStatus=SHARESTATUS_CLOSED;
					MReliPlayerActivity mainActivity = MReliPlayerActivity.getCurrentInstance();
					if(mainActivity != null){
						String text = mainActivity.getString(R.string.share_connection_busy);
						createDialog(R.string.share_connectionanswer_title, text,false, null,null,null,R.string.ok, 0);
					}
					// In automatic mode a busy answer ends the whole task: TASK_AUTO_COMPLETED
					// clears the pending, waiting and queued files and resets the status to 0.
					if(_autoRemoteServiceStatus!=0)
						messageListener.sendEmptyMessage(TASK_AUTO_COMPLETED);
				} else if (connectResult == 1) {
					// If the attempt was cancelled or closed in the meantime, the field is null
					// and the acceptance is ignored.
					if(_remoteService==null)
						return;
					// A connect-token header from the peer replaces the stored token, and
					// disconnect, upload, poke and the other peer requests send that value.
					List<String> connectToken = headers.get("connect-token");
					if(connectToken!=null && connectToken.size()>0)
						_remoteService.setToken(connectToken.get(0));
					_remoteService.setConnected(true);
					MReliPlayerActivity mainActivity = MReliPlayerActivity.getCurrentInstance();
					if(mainActivity != null){
						mainActivity.SendMessage(15, 0, 0);
					}
					// Automatic mode started by the three-argument askForUploading (status 1): the
					// queue is emptied, the status becomes 2, and the stored pending files are
					// offered from a new thread.
					if(_autoRemoteServiceStatus == ShareHelper.TASK_SHOWALERT){
						_uploadingQueue.clear();
						_autoRemoteServiceStatus = 2;
						Thread thread = new Thread(new Runnable(){
							public void run() {
								askForUploading(getPendingForUplaod());
							}
						});
						thread.start();
					} else{
						if (_uploadingQueue != null && _uploadingQueue.size() > 0)
							upload(_uploadingQueue.get(0));
						if(mainActivity!=null){
							String text = mainActivity.getString(R.string.share_message_connected);
							createShareLogs(text, 0);
						}
						_shareStatus = SHARESTATUS_CONNECTED;
						Utility.LogD("Debug", "sendEmptyMessage TASK_CLOSEALERT");
						messageListener.sendEmptyMessage(TASK_CLOSEALERT);
					}
				}
			}

			@Override
			public void onError(Exception ex) {
				// A transport failure drops the peer and reports an error; automatic mode ends the
				// same way as after a busy answer.
				_remoteService = null;
				_shareStatus=SHARESTATUS_CLOSED;
				MReliPlayerActivity mainActivity = MReliPlayerActivity.getCurrentInstance();
				if(mainActivity != null){
					String text = mainActivity.getString(R.string.share_connection_error);
					createDialog(R.string.share_connectionanswer_title, text,false, null,null,null,R.string.ok, 0);
				}
				if(_autoRemoteServiceStatus!=0)
					messageListener.sendEmptyMessage(TASK_AUTO_COMPLETED);
			}
		});
		// Assigned after the request is issued. The callbacks read _remoteService, not the
		// parameter, and a cancel during the wait nulls that field, which the accept branch
		// checks.
		remoteService.setConnected(false);
		_remoteService = remoteService;
	}
	
	/**
	 * Aborts a pending handshake. It notifies the peer without waiting for an answer, drops the
	 * local connection state, creates a new token so later handshakes carry a different value, and
	 * closes the dialog. _remoteService must still be set when this runs, because the URL is built
	 * from it before closeCurrentConnection clears it.
	 */
	private void connectCancel(){
		ShareHelper instance = ShareHelper.getInstance();
		if (instance != null) {
			String name = "Android";
			try {
				name = URLEncoder.encode(RemoteService.getServiceName(),"utf-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			String url = String.format("http://%1$s:%2$d/%3$s?name=%4$s&port=%5$s&_token=%6$s",
					this._remoteService.getIP(), 
					this._remoteService.getPort(),
					"_moli_connection_cancel",
					name,
					HTTPSERVER_PORT,
					instance.getToken());
			HttpRequest.asyncGet(url);
			closeCurrentConnection();
			
			Random num = new SecureRandom();
			_token = Long.toString(num.nextLong());
			messageListener.sendEmptyMessage(TASK_CLOSEALERT);
			if(_autoRemoteServiceStatus!=0)
				messageListener.sendEmptyMessage(TASK_AUTO_COMPLETED);
		}
	}

	/**
	 * Only a connected peer is notified. The request is fire-and-forget, and local state is
	 * cleared at once without waiting for the peer. It sends the peer's token, not this device's.
	 */
	public void disconnect() {
		if (_remoteService != null && _remoteService.getConnected()) {
			String url = String.format("http://%1$s:%2$d/%3$s?port=%4$d&token=%5$s", 
					_remoteService.getIP(), 
					_remoteService.getPort(), 
					"_moli_disconnection",
					HTTPSERVER_PORT,
					_remoteService.getToken());
			HttpRequest.asyncGet(url); 
			this._shareStatus=SHARESTATUS_CLOSED;
			closeCurrentConnection();
		}
	}

	/**
	 * Fetches a peer's details asynchronously and writes them onto the given object, which is the
	 * one already stored in _serviceList. The reply body is parsed as JSON; getString throws for a
	 * missing key, so if any of type, nick or version is absent, none of them is set. Failures are
	 * only logged.
	 */
	public void getInfo(final RemoteService remoteService) {
		if(remoteService == null)
			return;
		String url = String.format("http://%1$s:%2$d/%3$s?id=%4$s", 
				remoteService.getIP(), 
				remoteService.getPort(),
				"_moli_getinfo",
				remoteService.getId());
		HttpRequest.asyncRequest(url, null, new HttpRequest.OnRequestComplete() {
			@Override
			public void onComplete(int statusCode,
					Map<String, List<String>> headers, byte[] data) {
				try {
					String dataXml = new String(data,"utf-8");
					JSONObject jsonObject = new JSONObject(dataXml);
					if (remoteService != null) {
						String type = jsonObject.getString("type");
						String nick = jsonObject.getString("nick");
						String version = jsonObject.getString("version");
						remoteService.setDeviceType(type);
						if(nick!=null && !nick.equals("")) {
							// The one-argument URLDecoder.decode uses the platform default
							// charset.
							nick=URLDecoder.decode(nick);
							remoteService.setNick(nick);
						}
						remoteService.setVersion(version);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			@Override
			public void onError(Exception ex) {						
			}
		});
	}

	/**
	 * Entry point for sending files to a chosen peer. With no connected peer, it stores the files
	 * as pending, clears earlier offers and the queue, sets automatic status 1, shows a cancel
	 * dialog with a progress bar and calls connectTo; the accept callback then offers the pending
	 * files. With a connected but offline peer, it asks whether to wait or close. A connected,
	 * online peer or an empty list leads to nothing here.
	 */
	public void askForUploading(ArrayList<FileItem> fileItems, RemoteService remoteService) {
		MReliPlayerActivity mainActivity = MReliPlayerActivity.getCurrentInstance();
		if (mainActivity != null && mainActivity.isFinishing() == false && fileItems != null && fileItems.size() != 0) {
			if (_remoteService == null || _remoteService.getConnected() == false) {
				_pendingForUpload = fileItems;
				if (_waitingForUpload != null) {
					_waitingForUpload.clear();
					_waitingForUpload = null;
				}
				this._uploadingQueue.clear();
				this._autoRemoteServiceStatus = ShareHelper.TASK_SHOWALERT;
				String text = mainActivity.getString(R.string.share_uploading_cancel);
				text = String.format(text, fileItems.get(0).getFileName());
				_currentProgressBar = (ProgressBar) LayoutInflater.from(Utility.getCurrentContext()).inflate(R.layout.progressbar, null);
				View.OnClickListener clickCancel = new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						// Setting the retry count to 3 stops segment retries. The cancel action
						// depends on the automatic stage: 1 aborts the handshake, 2 withdraws the
						// offer, and 3 cancels the FTP transfer. Any other value cancels nothing
						// but still ends the task.
						_uploadDownloadedRetryCount=3;
						if(_autoRemoteServiceStatus==1)
							connectCancel();
						else if(_autoRemoteServiceStatus==2)
							uploadCancel();
						else if(_autoRemoteServiceStatus==3)
							cancelFtpUploading();
						messageListener.sendEmptyMessage(TASK_AUTO_COMPLETED);
					}
				};
				this.createDialog(R.string.share_uploading_title, text, true, _currentProgressBar, clickCancel,clickCancel,R.string.cancel,0);
				connectTo(remoteService);
			} else if (_remoteService.getOffline()) {
				// The Wait button's listener is empty, so the dialog just closes and the
				// connection stays; Close calls disconnect.
				String txt = String.format(
						mainActivity.getString(R.string.share_connection_offline_message),
						this._remoteService.getName());
				View.OnClickListener clickWait = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
							// wait
					}
				};
				View.OnClickListener clickClose = new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						disconnect();
					}
				};
				this.createDialog(R.string.share_connection_offline_title, txt,false, null, clickWait, clickClose,R.string.wait, R.string.closeconnect);
			}
		}
	}
	
	/**
	 * Offers files to the connected peer over _moli_upload, and sends nothing while an earlier
	 * offer is unanswered. Files whose Id already appears in _uploadingQueue are dropped, and one
	 * file is chosen as the preview. Its name, size and url plus the count of offered files go in
	 * the URL, with its sample image as the request body when one exists.
	 */
	public void askForUploading(ArrayList<FileItem> fileItems) {
		if (fileItems == null || fileItems.size() == 0 || _remoteService == null || _remoteService.getConnected() == false)
			return;
		if(_waitingForUpload != null)
			return;
		ArrayList<FileItem> newFileItems;
		FileItem previewSampleFileItem = null;
		if(_uploadingQueue!=null && _uploadingQueue.size() > 0){
			newFileItems = new ArrayList<FileItem>(fileItems.size());
			// Example: the queue holds Id 5, the offered Ids are 5, 7 and 9, and only 9 has a
			// Sample. newFileItems becomes [7, 9], the preview is 9, and count=2. Ids are compared
			// with ==.
			for(FileItem fileItem : fileItems){
				boolean hasExists = false;
				for(FileItem uploading : _uploadingQueue){
					if(fileItem.Id == uploading.Id){
						hasExists = true;
						break;
					}
				}
				// 判断当前要发送的文件，是不是颁过截图过来
				if(hasExists==false){
					if(previewSampleFileItem==null && !Utility.stringIsEmpty(fileItem.Sample))
						previewSampleFileItem = fileItem;	
					newFileItems.add(fileItem);
				}
			}
		} else
			newFileItems = fileItems;
		
		// Every offered file is already queued, so nothing is sent and automatic mode is ended.
		if(newFileItems.size()==0){
			if(_autoRemoteServiceStatus!=0)
				messageListener.sendEmptyMessage(TASK_AUTO_COMPLETED);
			return;
		}
		
		// No new file has a sample, so the first new file supplies the name and size in the
		// request.
		if(previewSampleFileItem==null)
			previewSampleFileItem = newFileItems.get(0);
		byte[] sampleFileData = null;
		if(previewSampleFileItem!=null && !Utility.stringIsEmpty(previewSampleFileItem.Sample)){
			File sampleFile = new File(previewSampleFileItem.Sample);
			if(sampleFile.exists()){
				try {
					// The whole sample is read into a buffer sized from File.length, which is cast
					// to int; read errors are only logged.
					sampleFileData = new byte[(int)sampleFile.length()];
					FileInputStream inputStream=new FileInputStream(sampleFile);
					inputStream.read(sampleFileData);
					inputStream.close();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}
		String fileName = "";
		
		try {
			fileName = URLEncoder.encode(previewSampleFileItem.getFileName(), "utf-8");  
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		String httpUrl = "";
		if(!Utility.stringIsEmpty(previewSampleFileItem.url)){
			try {
				httpUrl = URLEncoder.encode(previewSampleFileItem.url, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}  
		}
		// size is the preview file's size, not the total; count tells the peer how many files are
		// offered.
		String url = String.format(
				"http://%1$s:%2$d/%3$s?port=%4$d&file=%5$s&size=%6$d&url=%7$s&count=%8$s&token=%9$s",
				_remoteService.getIP(), 
				_remoteService.getPort(), 
				"_moli_upload", 
				HTTPSERVER_PORT,
				fileName,
				previewSampleFileItem.FileSize,
				httpUrl,
				newFileItems.size(),
				_remoteService.getToken());
		// An empty sample is replaced by null so no empty body is sent.
		if(sampleFileData!=null && sampleFileData.length==0)
			sampleFileData = null;
		HttpRequest.asyncRequest(url, sampleFileData, new HttpRequest.OnRequestComplete() {
			@Override
			public void onComplete(int statusCode,
					Map<String, List<String>> headers, byte[] data) {
				// Only a positive connect-result is handled here. The dialog closes, a message is
				// shown for 2, 3 and 9, a refusal is logged for the first waiting file, the offer
				// is cleared and automatic mode ends. A result of 0 or a missing header changes
				// nothing, so _waitingForUpload stays set.
				if(headers==null || headers.size()==0)
					return;
				List<String> result = headers.get("connect-result");
				if(result==null || result.size()<=0 || result.get(0)==null)
					return;
				MReliPlayerActivity mainActivity = MReliPlayerActivity.getCurrentInstance();
				if(mainActivity==null)
					return;
				int connectResult = Integer.parseInt(result.get(0));
				if(connectResult > 0){
					messageListener.sendEmptyMessage(TASK_CLOSEALERT);
					String text = null;
					// 2: busy, 3: refused, 9: already completed
					if (connectResult == 2)
						text = mainActivity.getString(R.string.share_message_busy);
					else if(connectResult == 3 && _remoteService != null){
						text = mainActivity.getString(R.string.share_uploadanswer_refused);
						text = String.format(text, 
								_remoteService.getNick()==null ? _remoteService.getName() : _remoteService.getNick());
					}
					else if(connectResult == 9)
						text = mainActivity.getString(R.string.share_uploadanswer_completed);
					if(text!=null)
						createDialog(R.string.share_uploadanswer_title, text, true, null,null,null,R.string.ok,0);
					if(_waitingForUpload!=null && _waitingForUpload.size()>0){
						text = mainActivity.getString(R.string.share_message_refuseduploading,
								_waitingForUpload.get(0).getFileName());
						createShareLogs(text, 0);
					}
					removeUploadingFiles();
					if(_autoRemoteServiceStatus!=0)
						messageListener.sendEmptyMessage(TASK_AUTO_COMPLETED);
				}
				
			}
			
			@Override
			public void onError(Exception ex) {
			}
		});
		// Records the offered files, so the guard at the top blocks further offers until an answer
		// or a cancel clears them.
		if(_waitingForUpload==null)
			_waitingForUpload = newFileItems;
		else
			_waitingForUpload.addAll(newFileItems);

		MReliPlayerActivity mainActivity = MReliPlayerActivity.getCurrentInstance();
		if(mainActivity!=null){
			String logMessage = mainActivity.getString(R.string.share_message_askforuploading, previewSampleFileItem.getFileName());
			createShareLogs(logMessage,1);
		}
		// The upload dialog is skipped when the status equals TASK_CLOSEALERT (2), which the
		// accept callback sets in automatic mode, where the earlier dialog with its progress bar
		// is still open. Manual mode (0) gets a new cancel dialog.
		if(_autoRemoteServiceStatus!=ShareHelper.TASK_CLOSEALERT){
			String txt = mainActivity.getString(R.string.share_upload_cancel);
			txt = String.format(txt, fileItems.get(0).getFileName());
			View.OnClickListener clickCancel = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ShareHelper instance = ShareHelper.getInstance();
					if (instance != null) {
						_uploadDownloadedRetryCount=3;
						instance.uploadCancel();
					}
				}
			};
			this.createDialog(R.string.share_upload_title, txt, true,null,clickCancel, clickCancel, R.string.cancel,0);
		}
	}

	/**
	 * Appends a line to the share log and asks an open ShareActivity to show it. Callers here pass
	 * direction 1 for this device's own sending steps and 0 for connection status and peer
	 * answers.
	 */
	public void createShareLogs(String message, int direction){
		ShareLog shareLog = new ShareLog();
		shareLog.message = message;
		shareLog.direction = direction;
		_shareLogs.add(shareLog);
		ShareActivity shareView = ShareActivity.getInstance();
		if(shareView!=null)
			shareView.MessageListener.sendEmptyMessage(MESSAGE_SHOWLOG);
	}
	
	/**
	 * Withdraws an offer or stops a running transfer. It notifies the peer and clears the waiting
	 * list; when segment upload has made progress, it also cancels FTP, which asks the peer to
	 * delete its partial folder. _remoteService must be set.
	 */
	public void uploadCancel() {
		String url = String.format("http://%1$s:%2$d/%3$s?port=%4$d&token=%5$s", 
				this._remoteService.getIP(), 
				this._remoteService.getPort(), 
				"_moli_upload_cancel",
				HTTPSERVER_PORT,
				_remoteService.getToken());
		HttpRequest.asyncGet(url);
		removeUploadingFiles();
		if(_uploadDownloadedPosition>0){
			cancelFtpUploading(); 
		}
		if(this._autoRemoteServiceStatus!=0)
			this.messageListener.sendEmptyMessage(TASK_AUTO_COMPLETED);
	}

	/**
	 * Asks the peer how many bytes of the file it already holds, then starts the FTP thread from
	 * that offset. The transfer always takes the head of _uploadingQueue, so fileItem should be
	 * that head.
	 */
	public void upload(final FileItem fileItem) {
		String fileName="";
		try {
			fileName = URLEncoder.encode(fileItem.getFileName(), "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}  
		String httpUrl = "";
		if(!Utility.stringIsEmpty(fileItem.url)){
			try {
				httpUrl = URLEncoder.encode(fileItem.url, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}  
		}
		
		String url = String.format(
			"http://%1$s:%2$d/%3$s?port=%4$d&file=%5$s&size=%6$d&url=%7$s&token=%8$s",
				this._remoteService.getIP(), 
				this._remoteService.getPort(), 
				"_moli_getfilesize", 
				HTTPSERVER_PORT,
				fileName,
				fileItem.FileSize,
				httpUrl,
				this._remoteService.getToken());
		HttpRequest.asyncRequest(url, null, new HttpRequest.OnRequestComplete() {
			@Override
			public void onComplete(int statusCode,
					Map<String, List<String>> headers, byte[] data) {
				if(headers==null || headers.size()==0)
					return;
				List<String> result = headers.get("file-size");
				if(result==null || result.get(0)==null)
					return;
				// The header value becomes the resume offset: 0 sends from the start, and 1048576
				// skips the first 1 MiB. A value of -1 ends the attempt without a transfer.
				long fileSize = Long.parseLong(result.get(0));
				if(fileSize==-1){
					if(_autoRemoteServiceStatus!=0)
						messageListener.sendEmptyMessage(TASK_AUTO_COMPLETED);
					return;
				}
				startFtpUploading(fileSize);
			}

			@Override
			public void onError(Exception ex) {
				if(_autoRemoteServiceStatus!=0)
					messageListener.sendEmptyMessage(TASK_AUTO_COMPLETED);
			}
		});
	}
	
	/**
	 * Interrupts the active transfer. When segment upload has made progress and a peer exists, the
	 * peer is asked to delete its partial folder and the resume counters go back to zero;
	 * otherwise the counters are left as they are.
	 */
	public void cancelFtpUploading(){
		if(_ftpClient!=null){
			_ftpClient.cancelTransfer();
			if(_uploadDownloadedPosition>0 && _remoteService!=null){
				String url = String.format("http://%1$s:%2$d/%3$s?port=%4$d&token=%5$s", 
						_remoteService.getIP(), 
						_remoteService.getPort(), 
						"_moli_delete_downloadedfloder",
						HTTPSERVER_PORT,
						_remoteService.getToken());
				HttpRequest.asyncGet(url);
				_uploadDownloadedIndex=0;_uploadDownloadedPosition=0;
			}
		}
	}

	/**
	 * Sends the head of _uploadingQueue on a new thread. A positive postion resumes a single file
	 * by skipping that many bytes and appending on the peer. With 0, items with DownloadId > 0 are
	 * sent segment by segment from _uploadDownloadedIndex, and other items as one file. Afterwards
	 * the item leaves the queue and the next upload starts; segment items also get a move request
	 * and a success dialog.
	 */
	public void startFtpUploading(final long postion) { 
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				if(_uploadingQueue.size()==0)
					return;
				boolean occurError = false;
				final FileItem fileItem = _uploadingQueue.get(0);
				MReliPlayerActivity mainActivity = MReliPlayerActivity.getCurrentInstance();
				if(mainActivity!=null){
					String txt = mainActivity.getString(R.string.share_message_uploading);
					txt = String.format(txt, fileItem.getFileName());
					createShareLogs(txt, 1);
				}
				// Quits a client left from an earlier run, such as a retry, which returns before
				// its own quit.
				if (_ftpClient != null) {
					try {
						_ftpClient.quit();
					} catch (IOException e2) {
						e2.printStackTrace();
					} catch (FTPException e2) {
						e2.printStackTrace();
					}
					_ftpClient = null;
				}

				try {
					// Connects to the peer's FTP server on port 2101 with timeout 5000 and UTF-8
					// control encoding, logs in anonymously and uses binary mode. A failure only
					// sets occurError; if the constructor failed, _ftpClient stays null and no
					// data is sent.
					_ftpClient = new FTPClient(_remoteService.getIP(),
							2101, 5000,
							"UTF-8");
					_ftpClient.login("anonymous","anonymous");
					_ftpClient.setType(FTPTransferType.BINARY);
					_ftpClient.setProgressMonitor(new FTPProgressMonitor() {
						public void fileUploadFinish() {
						}
						@Override
						public void bytesTransferred(long transferedSize) {
							// The percentage counts bytes sent before this transfer: resume offset
							// plus earlier segments plus this transfer. Example: offset 0, earlier
							// segments 3000000, 1000000 transferred now and FileSize 8000000 give
							// 4000000*100/8000000 = 50. Multiplying in long before dividing avoids
							// int overflow; FileSize must be non-zero.
							long currentPostion = postion + _uploadDownloadedPosition;
							long uploadedSize = currentPostion + transferedSize;
							int progress = (int) (uploadedSize * (long)100/ fileItem.FileSize);
							Utility.LogD("Debug", String.format("progress: %d",progress));
							//---update player progressbar---
							MReliPlayerActivity mainActivity = MReliPlayerActivity.getCurrentInstance();
							// Progress goes to SendListActivity when it is open, otherwise to the
							// main activity, and in both cases to this class's handler for the
							// dialog bar.
							if(SendListActivity.getInstance()!=null && !SendListActivity.getInstance().isFinishing()){
								Message msg = new Message();
								msg.what = 18;
								msg.arg1 = progress;
								SendListActivity.getInstance().MessageListener.sendMessage(msg);
							} else if(mainActivity!=null)
								mainActivity.SendMessage(18, progress, 0);
							//---update dialog progressbar---
							ShareHelper instance = ShareHelper.getInstance();
							if (instance != null) {
								Message msg = new Message();
								msg.what = 18;
								msg.arg1 = progress;
								instance.messageListener.sendMessage(msg);
							}
						}
					});
				} catch (IOException e1) {
					e1.printStackTrace();
					occurError = true;
				} catch (FTPException e1) {
					e1.printStackTrace();
					occurError = true;
				}
				// Without a main activity the rest is skipped: nothing is sent, and the item stays
				// at the head of the queue.
				if(mainActivity!=null){
					// Manual uploads get their own cancel dialog here; automatic ones reuse the
					// dialog that askForUploading opened.
					if(_autoRemoteServiceStatus==0){
						String text = mainActivity.getString(R.string.share_uploading_cancel);
						text = String.format(text, fileItem.getFileName());
						_currentProgressBar = (ProgressBar) LayoutInflater.from(Utility.getCurrentContext()).inflate(R.layout.progressbar, null);
						View.OnClickListener clickCancel = new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								_uploadDownloadedRetryCount=3;
								cancelFtpUploading();
							}
						};
						createDialog(R.string.share_uploading_title, text, true, _currentProgressBar, clickCancel,clickCancel,R.string.cancel,0);
					}
					mainActivity.SendMessage(22, 1, 0);
					InputStream input = null;
					// Opens the local file and skips the bytes the peer already reported holding.
					if(postion>0){
						try {
							input = new java.io.FileInputStream(new java.io.File(fileItem.FilePath));
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
						if(input!=null){
							try {
								input.skip(postion);
							} catch (NumberFormatException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					try {
						if (_ftpClient != null) {
							// The append flag makes the peer add to its existing partial file.
							// Segment items use their file name, and other files the name derived
							// from the path.
							if(postion>0){
								_uploadDownloadedRetryCount=0;
								String fileName;
								if(fileItem.DownloadId>0){
									fileName = fileItem.getFileName();
								} else{
									fileName = Utility.getVideoName(fileItem.FilePath);
								}
								_ftpClient.put(input, fileName,true);
							} else{
								if(fileItem.DownloadId>0){
									File[] downFiles = (new File(Downloading.getM3u8Folder(fileItem.DownloadId)).listFiles());
									// Resumes at the first unsent segment; the remote name is the
									// segment name plus a fixed suffix. File.listFiles guarantees
									// no order, so the index only points at the same file if the
									// listing order stays the same between attempts. The counters
									// advance after each completed put, and a retry count of 3 set
									// by a cancel stops the loop.
									for(int i=_uploadDownloadedIndex;i<downFiles.length;i++){
										File file = downFiles[i];
										if(_uploadDownloadedRetryCount>=3)
											break;
										if (_ftpClient != null) {
											_ftpClient.put(
													file.getAbsolutePath(),
													file.getName()+"?MoliVideoDownLoadFile");
											_uploadDownloadedPosition+=file.length();
											_uploadDownloadedIndex=i+1;
										}
									}
								} else{
									String fileName = Utility.getVideoName(fileItem.FilePath);
									_ftpClient.put(fileItem.FilePath, fileName);
								}
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
						occurError = true;
					} catch (FTPException e) {
						e.printStackTrace();
						occurError = true;
					}
					// cancelTransfer runs after every attempt, finished or failed, before the
					// client is quit below.
					if(_ftpClient!=null){
						_ftpClient.cancelTransfer();
					}
					if(occurError){
						// Segment items retry through uploadDownloadedFileRetry while fewer than
						// three retries are used, returning before the item is removed from the
						// queue. Counting from 0, failures raise the count to 1, 2 and 3; the
						// fourth failure finds 3 and shows the error dialog, so at most three
						// retries follow the first attempt.
						if(fileItem.DownloadId>0 && _uploadDownloadedRetryCount<3){
							_uploadDownloadedRetryCount+=1;
							uploadDownloadedFileRetry(fileItem);
							return;
						} else{
							_uploadDownloadedIndex=0;_uploadDownloadedPosition=0;_uploadDownloadedRetryCount=0;
							String text = mainActivity.getString(R.string.share_uploading_error);
							createDialog(R.string.share_uploading_title, text, false, null,null,null,R.string.ok, 0);
						}
					}
					// Messages 22 bracket the transfer, with 1 before it and 0 after it, and the
					// progress display is reset to 0.
					mainActivity.SendMessage(22, 0, 0);
					if(SendListActivity.getInstance()!=null && !SendListActivity.getInstance().isFinishing()){
						Message msg = new Message();
						msg.what = 18;
						msg.arg1 = 0;
						SendListActivity.getInstance().MessageListener.sendMessage(msg);
					} else
						mainActivity.SendMessage(18, 0, 0);
					// A completed segment upload is followed by _moli_move_downloadedfile, unless
					// a cancel set the retry count to 3.
					if (occurError == false && fileItem.DownloadId > 0) {
						if(_uploadDownloadedRetryCount<3)
							moveUploadedFileRequest(fileItem);
					}
					if (_ftpClient != null) {
						try {
							_ftpClient.quit();
						} catch (Exception e2) {
							e2.printStackTrace();
						}
						_ftpClient = null;
					}
				
					// Removes the finished item and chains to the next queued file through upload;
					// when the queue is empty and the automatic status is 3, the whole task ends.
					ShareHelper instance = ShareHelper.getInstance();
					if (instance != null) {
						instance.removeUploadingQueue(fileItem);
						instance.messageListener.sendEmptyMessage(TASK_CLOSEALERT);
						ArrayList<FileItem> uploadingQueue = instance.getUploadingQueue();
						if (uploadingQueue.size() > 0)
							instance.upload(uploadingQueue.get(0));
						else{
							if(instance.getAutoRemoteSericeStatus()==3){
								instance.messageListener.sendEmptyMessage(TASK_AUTO_COMPLETED);
							}
						}
					}
					// Shows the success dialog only for segment items that were not cancelled; the
					// last line resets all resume counters for the next item.
					if(occurError==false && fileItem.DownloadId>0 && _uploadDownloadedRetryCount<3){
						_uploadDownloadedIndex=0;_uploadDownloadedPosition=0;
						String txt = mainActivity.getString(R.string.share_uploading_sucess);
						createDialog(R.string.share_uploading_title, String.format(txt, fileItem.getFileName()), false, null,null,null,R.string.ok, 0);
					}
					_uploadDownloadedIndex=0;_uploadDownloadedPosition=0;_uploadDownloadedRetryCount=0;
				}
			}
		});
		thread.start();
	}
	
	/**
	 * A connected peer gets a fresh FTP thread with offset 0, so the segment loop resumes at
	 * _uploadDownloadedIndex. An unconnected but online peer gets a new offer of this one file,
	 * and an offline peer only gets a poke rescheduled.
	 */
	private void uploadDownloadedFileRetry(final FileItem fileItem){
		if (_remoteService != null && _remoteService.getConnected()) {
			startFtpUploading(0);
		} else if (_remoteService != null && !_remoteService.getOffline()) {
			ArrayList<FileItem> fileList = new ArrayList<FileItem>();
			fileList.add(fileItem);
			askForUploading(fileList);
		} else{
			poke(null);
		}
	}
	
	/**
	 * Fire-and-forget notice to the peer, sent only when a peer is set.
	 */
	public void uploadDownloadedDonotRetry(){
		if(_remoteService!=null){
			String url = String.format("http://%1$s:%2$d/%3$s?port=%4$d&token=%5$s",
					_remoteService.getIP(),
					_remoteService.getPort(),
					"_moli_donotretry_downloaded",
					HTTPSERVER_PORT,
					_remoteService.getToken());
			HttpRequest.asyncGet(url);
		}
	}

	/**
	 * Sends the metadata of a finished segment upload to the peer. Text fields are URL-encoded,
	 * and blank ones become empty. Size and duration are formatted with %d, so FileSize and
	 * Duration must be integral types.
	 */
	private void moveUploadedFileRequest(final FileItem fileItem) {
		if(fileItem==null || _remoteService==null)
			return;
		String filename="";
		if(!Utility.stringIsEmpty(fileItem.Name) && fileItem!=null){
			try {
				filename = URLEncoder.encode(fileItem.Name, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}  
		}
		String url="";
		if(!Utility.stringIsEmpty(fileItem.url) && fileItem != null){
			try {
				url = URLEncoder.encode(fileItem.url, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}  
		}
		String referrer="";
		if(!Utility.stringIsEmpty(fileItem.referrer) && fileItem != null){
			try {
				referrer = URLEncoder.encode(fileItem.referrer, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}  
		}
		String mediaInfo="";
		if(!Utility.stringIsEmpty(fileItem.MediaInfo) && fileItem != null){
			try {
				mediaInfo = URLEncoder.encode(fileItem.MediaInfo, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}  
		}
		String requestUrl = String.format(
				"http://%1$s:%2$d/%3$s?port=%4$d&filename=%5$s&url=%6$s&referrer=%7$s&mediaInfo=%8$s&size=%9$d&duration=%10$d&token=%11$s",
				_remoteService.getIP(), 
				_remoteService.getPort(), 
				"_moli_move_downloadedfile",
				HTTPSERVER_PORT,
				filename,
				url,
				referrer,
				mediaInfo,
				fileItem.FileSize,
				fileItem.Duration,
				this._remoteService.getToken());
		HttpRequest.asyncGet(requestUrl);
	}

	public void sample(Point point) {
		sample(point, null, null);
	}

	/**
	 * Sends screen coordinates to the peer, optionally with file data. With data, the data is
	 * posted and the callback sends message 17 to the main activity. With both coordinates at
	 * 65535, it is a plain GET without a callback; otherwise it is a request without a body but
	 * with the callback. _remoteService and point must not be null.
	 */
	public void sample(Point point, byte[] filedata, FileItem fileItem) {
		String filename = "";
		if(fileItem!=null){
			try {
				filename = URLEncoder.encode(fileItem.getFileName(), "utf-8"); 
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		String url = String.format("http://%1$s:%2$d/%3$s?port=%4$d&file=%5$s&size=%6$d&x=%7$d&y=%8$d&token=%9$s",
				_remoteService.getIP(), 
				_remoteService.getPort(), 
				"_moli_sample", 
				HTTPSERVER_PORT,
				filename,
				fileItem==null ? 0 : fileItem.FileSize,
				point.x,
				point.y,
				_remoteService.getToken());
		HttpRequest.OnRequestComplete callback = new HttpRequest.OnRequestComplete(){
			@Override
			public void onComplete(int statusCode,Map<String, List<String>> headers, byte[] data) {
				MReliPlayerActivity mainActivity = MReliPlayerActivity.getCurrentInstance();
				if(mainActivity!=null){
					mainActivity.SendMessage(17);
				}
			}
			@Override
			public void onError(Exception ex) {
			}
		};	
		if(filedata!=null && filedata.length>0)
			HttpRequest.asyncRequest(url, filedata, callback);
		else if(point.x==65535 && point.y==65535)
			HttpRequest.asyncGet(url);
		else {
			HttpRequest.asyncRequest(url, null, callback);
		}
	}

	/**
	 * Resets the automatic status in every case. Only when a peer exists does it drop the peer,
	 * the queue and the waiting list and notify the screens. _remoteService is nulled before
	 * cancelFtpUploading runs, so that call only cancels the transfer: it sends no delete request
	 * and leaves the resume counters unchanged.
	 */
	public void closeCurrentConnection() {
		this._autoRemoteServiceStatus = 0;
		if (_remoteService != null) {
			_remoteService = null;
			if(_uploadingQueue!=null)
				_uploadingQueue.clear();
			_waitingForUpload=null;
			MReliPlayerActivity mainActivity = MReliPlayerActivity.getCurrentInstance();
			if(mainActivity!=null){
				mainActivity.SendMessage(15, 1, 0);
				if(_shareLogs.size()>0)
					_shareLogs.clear();
				this.cancelFtpUploading();
				ShareActivity share = ShareActivity.getInstance();
				if(share!=null){
					share.MessageListener.sendEmptyMessage(15);
				}
			}
		}
	}

	/**
	 * The one dialog that TASK_CLOSEALERT may dismiss and that a new dialog replaces; non-closable
	 * dialogs are not tracked. shouldIgnoreRequest treats a showing one as busy.
	 */
	public Dialog _closableDialog;

	/**
	 * Callable from any thread: the dialog is described in a map and built on the main looper by
	 * messageListener. Nothing happens without a main activity or an instance. A
	 * negativeButtonResId of 0 shows no negative button, and closable decides whether the dialog
	 * is tracked in _closableDialog.
	 */
	public static void createDialog(int titleResId, String message, boolean closable, View customView, View.OnClickListener positiveButtonListener, View.OnClickListener negativeButtonListener,int positiveButtonResId,int negativeButtonResId) {
		MReliPlayerActivity instance = MReliPlayerActivity.getCurrentInstance();
		if(instance==null)
			return;
		ShareHelper shareInstance = ShareHelper.getInstance();
		if (shareInstance == null)
			return;
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("title", titleResId);
		params.put("message", message);
		if (positiveButtonListener != null)
			params.put("yes_click", positiveButtonListener);
		if (negativeButtonListener != null)
			params.put("no_click", negativeButtonListener);
		params.put("closable", closable);
		params.put("yes", positiveButtonResId);
		params.put("no", negativeButtonResId);
		if(customView!=null)
			params.put("view", customView);
		Message msg = new Message();
		msg.what = TASK_SHOWALERT;
		msg.obj = params;
		shareInstance.messageListener.sendMessage(msg);
	}

	/**
	 * Bound at construction to the main looper of the current MReliPlayerActivity; construction
	 * throws NullPointerException without one, which getInstance avoids.
	 */
	public Handler messageListener = new Handler(MReliPlayerActivity.getCurrentInstance().getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TASK_SHOWALERT:
				Utility.LogD("Debug","TASK_SHOWALERT");
				HashMap<String,Object> params = (HashMap<String, Object>)msg.obj;
				
				int titleResId = (Integer)params.get("title");
				String message = (String)params.get("message");
				View.OnClickListener positiveButtonListener = null,negativeButtonListener = null;
				if(params.containsKey("yes_click"))
					positiveButtonListener = (View.OnClickListener)params.get("yes_click");
				if(params.containsKey("no_click"))
					negativeButtonListener = (View.OnClickListener)params.get("no_click");
				
				int positiveButtonResId = (Integer)params.get("yes");
				int negativeButtonResId = 0;
				if(params.containsKey("no"))
					negativeButtonResId = (Integer)params.get("no");
				
				// Without a current context, the dialog request is dropped.
				final Context context = Utility.getCurrentContext();
				if(context==null)
					break;
				MyDialog builder = new MyDialog(context)
				.setIcon(R.drawable.dialog_info)
				.setTitle(titleResId)
				.setMessage(message)
				.setPositiveButton(positiveButtonResId, positiveButtonListener);
				if(negativeButtonResId!=0)
					builder.setNegativeButton(negativeButtonResId, negativeButtonListener);
				View customView = null;
				if(params.containsKey("view"))
					customView = (View)params.get("view");
				if(customView!=null)
					builder.addView(customView);
				boolean closable = false;
				if(params.containsKey("closable"))
					closable = (Boolean)params.get("closable");
				// A closable dialog already showing is dismissed before the new one appears,
				// whether or not the new one is closable, so at most one tracked dialog exists at
				// a time.
				if(_closableDialog!=null && _closableDialog.isShowing())
					_closableDialog.dismiss();
				_closableDialog = null;
				Dialog dialog = builder.create(negativeButtonListener);
				if(closable)
					_closableDialog = dialog;
				dialog.show();
				break;
			case TASK_CLOSEALERT:
				Utility.LogD("Debug","TASK_CLOSEALERT");
				if(_closableDialog!=null && _closableDialog.isShowing())
					_closableDialog.dismiss();
				_closableDialog = null;
				break;
			// Ends an automatic send: disconnects a connected peer, empties and drops the pending
			// and waiting lists (the callers' own lists), empties the queue and returns to status
			// 0.
			case TASK_AUTO_COMPLETED:
				if(_remoteService != null && _remoteService.getConnected())
					disconnect();
				if(_pendingForUpload != null){
					_pendingForUpload.clear();
					_pendingForUpload = null;
				}
				if(_waitingForUpload != null){
					_waitingForUpload.clear();
					_waitingForUpload = null;
				}
				_uploadingQueue.clear();
				_autoRemoteServiceStatus=0;
				break;
			// Percentage from the FTP progress monitor, carried in arg1.
			case 18:
				if(_currentProgressBar!=null){
					_currentProgressBar.setProgress(msg.arg1);
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Sets or clears FLAG_KEEP_SCREEN_ON on the current activity unless it is a PlayerActivity;
	 * the current context must be an Activity for the cast.
	 */
	public static void keepScreenOn(boolean on){
		Context context = Utility.getCurrentContext();
		if(context!=null && !(context instanceof PlayerActivity)) {
			if(on)
				((Activity)context).getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			else
				((Activity)context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}	
	}
	
	/**
	 * Returns false only when neither PlayerActivity nor RenderControlActivity is open, an
	 * instance exists, and no closable dialog is showing. Examples: with the player open it
	 * returns true; with no player but a connecting dialog showing it returns true; with no player
	 * and no dialog it returns false.
	 */
	public static boolean shouldIgnoreRequest(){
		boolean result = true;
		if(PlayerActivity.getInstance()==null && RenderControlActivity.getInstance()==null){
			ShareHelper instance = ShareHelper.getInstance();
			if(instance!=null && (instance._closableDialog==null || instance._closableDialog.isShowing()==false)){
				result = false;
			}
		}
		return result;
	}

	/**
	 * JmDNS callbacks for REMOTE_TYPE, run on JmDNS threads; they keep _serviceList in step with
	 * the network and ask both device screens to refresh.
	 */
	class BonjourListener implements ServiceListener {
		@Override
		public void serviceAdded(ServiceEvent event) {
			Utility.LogD("test","Service added   : " + event.getName() + "." + event.getType());
			ShareActivity shareInstance = ShareActivity.getInstance();
			SendListActivity sendlistInstance = SendListActivity.getInstance();
			ShareHelper instance = ShareHelper.getInstance();
			HashMap<String, RemoteService> serviceList = instance.getServiceList();
			if (serviceList.containsKey(event.getName()) == false) {
				// When the added event has no usable IP or port yet, the screens are asked to
				// start their refresh timers and nothing is stored; serviceResolved can add the
				// service once it resolves. This device's own advertisement is skipped by name.
				RemoteService remoteService = new RemoteService(event);
				if(remoteService==null || Utility.stringIsEmpty(remoteService.getIP()) || remoteService.getPort()<=0){
					if(shareInstance!=null)
						shareInstance.startRefreshServiceTimer();
					if(sendlistInstance!=null)
						sendlistInstance.startRefreshServiceTimer();
					return;
				}
				if(!event.getName().equals(RemoteService.getServiceName())){
					serviceList.put(event.getName(), remoteService);
					getInfo(remoteService);
				}				
			} else{
				// A known name is only marked online again; the stored object, with any details
				// from getInfo, is kept.
				RemoteService service = serviceList.get(event.getName());
				if(service!=null)
					service.setOffline(false);
			}
			if(shareInstance!=null)
				shareInstance.MessageListener.sendEmptyMessage(MESSAGE_GETDEVICELIST);
			if(sendlistInstance!=null)
				sendlistInstance.MessageListener.sendEmptyMessage(MESSAGE_GETDEVICELIST);
		}

		@Override
		public void serviceRemoved(ServiceEvent event) {
			Utility.LogD("test","Service removed : " + event.getName() + "." + event.getType());
			ShareHelper instance = ShareHelper.getInstance();
			HashMap<String, RemoteService> serviceList = instance.getServiceList();
			if (serviceList.containsKey(event.getName())) {
				RemoteService remoteService = serviceList.get(event.getName());
				// The current peer is matched by object identity. It stays in the map marked
				// offline, is logged, and a poke is rescheduled, so serviceAdded can later mark it
				// online again. Other entries are removed.
				if(remoteService == instance.getRemoteService()){
					remoteService.setOffline(true);
					MReliPlayerActivity mainActivity = MReliPlayerActivity.getCurrentInstance();
					if(mainActivity!=null){
						String name = mainActivity.getString(R.string.share_message_offline);
						createShareLogs(name, 0);
					}
					poke(null);
				} else
					serviceList.remove(event.getName());
				if (ShareActivity.getInstance() != null)
					ShareActivity.getInstance().MessageListener.sendEmptyMessage(MESSAGE_GETDEVICELIST);
				if (SendListActivity.getInstance() != null)
					SendListActivity.getInstance().MessageListener.sendEmptyMessage(MESSAGE_GETDEVICELIST);
			}
		}

		@Override
		public void serviceResolved(ServiceEvent event) {
			Utility.LogD("test","Service resolved: " + event.getInfo());
			ShareHelper instance = ShareHelper.getInstance();
			HashMap<String, RemoteService> serviceList = instance.getServiceList();
			// Same as serviceAdded, except that an unresolved event is simply ignored.
			if (serviceList.containsKey(event.getName()) == false) {
				RemoteService remoteService = new RemoteService(event);
				if(remoteService==null || Utility.stringIsEmpty(remoteService.getIP()) || remoteService.getPort()<=0)
					return;
				if(!event.getName().equals(RemoteService.getServiceName())){
					serviceList.put(event.getName(), remoteService);
					getInfo(remoteService);
				}
			} else{
				RemoteService service = serviceList.get(event.getName());
				if(service!=null)
					service.setOffline(false);
			}
			if (ShareActivity.getInstance() != null)
				ShareActivity.getInstance().MessageListener.sendEmptyMessage(MESSAGE_GETDEVICELIST);
			if (SendListActivity.getInstance() != null)
				SendListActivity.getInstance().MessageListener.sendEmptyMessage(MESSAGE_GETDEVICELIST);
		}
	}

	/**
	 * Number of consecutive poke failures after which the peer is treated as offline.
	 */
	public static final int MAX_POKEFAILEDTIMES = 3;
	public int pokeFailedTimes;
	private Timer _pokeTimer;
	/**
	 * Keep-alive loop. With a null token, it schedules one run three seconds later, replacing any
	 * pending one. That run calls poke with a token, which cancels the timer and, when a peer is
	 * set, checks Wi-Fi and then sends _moli_poke; success and failure both reschedule. The loop
	 * stops once _instance is null.
	 */
	public void poke(Object token){
		if(token==null){
			if(_pokeTimer!=null){
				_pokeTimer.cancel();
				_pokeTimer.purge();
				_pokeTimer = null;
			}
			_pokeTimer = new Timer();
			_pokeTimer.schedule(new TimerTask(){
				@Override
				public void run() {
					poke("_moli_poke");
				}
			}, 1000*3);
		} else{
			if(_pokeTimer!=null){
				_pokeTimer.cancel();
				_pokeTimer.purge();
				_pokeTimer = null;
			}
			if(_instance!=null){
				final ShareHelper instance = ShareHelper.getInstance();
				if(instance!=null && instance.getRemoteService()!=null){
					final RemoteService remoteService = instance.getRemoteService();
					// A connected peer with Wi-Fi not working is disconnected locally and
					// reported, and no poke request is sent.
					if(remoteService.getConnected() && !MRUtility.checkWifiwork()){
						instance.disconnect();
						MReliPlayerActivity mainActivity = MReliPlayerActivity.getCurrentInstance();
						if(mainActivity!=null){
							String name = remoteService.getNick()==null ? remoteService.getName() : remoteService.getNick();
							String txt = mainActivity.getString(R.string.share_disconnectionwifi_message);
							txt = String.format(txt, name);
							createDialog(R.string.share_disconnection_title, txt, false, null, null, null, R.string.ok, 0);
						}
						poke(null);
						return;
					}
					String url = String.format("http://%s:%d/%s?port=%d&token=%s", 
							instance.getRemoteService().getIP(), 
							instance.getRemoteService().getPort(), 
							"_moli_poke",
							HTTPSERVER_PORT,
							instance.getRemoteService().getToken());
					HttpRequest.asyncRequest(url,null, new HttpRequest.OnRequestComplete(){
						@Override
						public void onComplete(int statusCode,
								Map<String, List<String>> headers, byte[] data) {
							ShareHelper instance = ShareHelper.getInstance();
							if(instance!=null) {
								// Any answer counts as alive: the failure counter resets
								// regardless of the status code.
								instance.pokeFailedTimes = 0;
							}
							poke(null);
						}
						
						@Override
						public void onError(Exception ex) {
							ShareHelper instance = ShareHelper.getInstance();
							MReliPlayerActivity mainActivity = MReliPlayerActivity.getCurrentInstance();
							if(instance!=null && mainActivity!=null){
								// Each failed poke adds one and reschedules. With cycles of about
								// 3 s plus request time, the third consecutive failure runs the
								// teardown below, and the counter restarts at 0.
								instance.pokeFailedTimes+=1;
								if(instance.pokeFailedTimes>=ShareHelper.MAX_POKEFAILEDTIMES){
									// Teardown: stops segment retries and resets the resume
									// counters, deletes the temp folder under the incoming folder,
									// marks the peer offline once, closes the dialog, cancels FTP
									// and empties the queue.
									if(_uploadDownloadedPosition>0){
										_uploadDownloadedRetryCount=3;
										_uploadDownloadedIndex=0;_uploadDownloadedPosition=0;
									} 
									String mUploadingFolder = Setting.getIncomingFolder()+"/temp";
									File uploadingTempFile = new File(mUploadingFolder);
									Utility.deleteFile(uploadingTempFile);
									instance.pokeFailedTimes=0;
									RemoteService remoteService = instance.getRemoteService();
									if (remoteService != null && !remoteService.getOffline()) {
										remoteService.setOffline(true);
										String name = mainActivity.getString(R.string.share_message_offline);
										instance.createShareLogs(name, 0);
									}
									// A peer that never finished the handshake is dropped. A
									// connected one is kept and marked offline, so askForUploading
									// offers to wait or close instead of reconnecting.
									if(remoteService!=null && !remoteService.getConnected())
										instance.setRemoteService(null);
									instance.messageListener.sendEmptyMessage(ShareHelper.TASK_CLOSEALERT);
									instance.cancelFtpUploading();
									instance.removeUploadingQueue(null);
									if(SendListActivity.getInstance()!=null && !SendListActivity.getInstance().isFinishing()){
										Message msg = new Message();
										msg.what = 18;
										msg.arg1 = 0;
										SendListActivity.getInstance().MessageListener.sendMessage(msg);
									} else
										mainActivity.SendMessage(18, 0, 0);
									ShareActivity shareInstance = ShareActivity.getInstance();						
									if(shareInstance!=null)
										shareInstance.MessageListener.sendEmptyMessage(15);
								}
								poke(null);
							}
						}
					});
				} else
					poke(null);
			}
		}
	}
}
