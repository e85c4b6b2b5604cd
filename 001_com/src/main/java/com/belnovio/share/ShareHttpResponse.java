/*
 * Routes share-protocol HTTP requests from a peer device to handlers for pairing, upload
 * negotiation, resume sizes, preview images and downloaded-file transfer. handleResponse picks the
 * handler from the last path segment of the URL. Most handlers first pass verifyRequest, which
 * needs a RemoteService already stored by connect or askAP and a token equal to ShareHelper's own,
 * so a connection request has to come before the other actions. Shared state is the ShareHelper
 * singleton (remote service, message handler, upload queues) and the current MReliPlayerActivity.
 * Answers go back as Response headers such as Connect-Result and File-Size, or as asynchronous GET
 * requests to the peer's own action URLs.
 */
package com.belnovio.share;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.os.StatFs;
import android.view.View;
import android.widget.ImageView;

import com.belnovio.android.activity.MReliPlayerActivity;
import com.belnovio.android.activity.SendListActivity;
import com.belnovio.android.activity.ShareActivity;
import com.belnovio.android.net.util.HttpRequest;
import com.belnovio.android.net.util.Reachability;
import com.belnovio.android.util.Utility;
import com.belnovio.android.view.MainDownloadView;
import com.belnovio.model.Downloading;
import com.belnovio.model.FileItem;
import com.belnovio.share.NanoHTTPD.Response;
import com.belnovio.util.MRUtility;
import com.belnovio.util.Setting;
import com.molivideo.android.R;

import java.io.File;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Properties;

public class ShareHttpResponse {
	
	/**
	 * Action names are matched case-insensitively against the last URL path segment. They are also
	 * used to build the URLs of requests sent back to the peer.
	 */
	public static final String MOLIURL_CONNECTION = "_moli_connection";
	public static final String MOLIURL_CONNECTION_ANSWER = "_moli_connection_answer";
	public static final String MOLIURL_CONNECTION_CANCEL = "_moli_connection_cancel";
	public static final String MOLIURL_POKE = "_moli_poke";
	public static final String MOLIURL_UPLOAD = "_moli_upload";
	public static final String MOLIURL_UPLOAD_ANSWER = "_moli_upload_answer";
	public static final String MOLIURL_UPLOAD_CANCEL = "_moli_upload_cancel";
	public static final String MOLIURL_DISCONNECTION = "_moli_disconnection";
	public static final String MOLIURL_DISALLOW = "_moli_disallow";
	public static final String MOLIURL_GETFILESIZE = "_moli_getfilesize";
	public static final String MOLIURL_SAMPLE = "_moli_sample";
	public static final String MOLIURL_GETINFO = "_moli_getinfo";
	public static final String MOLIURL_ASKAP = "_moi_askap";
	public static final String MOLIURL_MOVE_DOWNLOADEDFILE = "_moli_move_downloadedfile";
	public static final String MOLIURL_DELETE_DOWNLOADEDFLODER = "_moli_delete_downloadedfloder";
	public static final String MOLIURL_DONOTRETRY_DOWNLOADED = "_moli_donotretry_downloaded";
	
	/**
	 * Holds the file name of the latest upload offer that passed every check in upload. Each such
	 * offer replaces it with a new one-element list.
	 */
	private static ArrayList<String> _incomingFiles;
	/**
	 * These codes are sent to the peer as Connect-Result header values and to ShareHelper's
	 * messageListener as message codes. CONNECTIONBUSY is sent to the listener after refusals,
	 * cancels, disconnects and finished answers, not only when the device is busy.
	 */
	public static final int SHAREMESSAGE_CONNECTIONREFUSE = 0;
	public static final int SHAREMESSAGE_CONNECTIONAGREE = 1;
	public static final int SHAREMESSAGE_CONNECTIONBUSY = 2;
	
	public static final int SHAREMESSAGE_UPLOADREFUSE = 3;
	public static final int SHAREMESSAGE_UPLOADAGREE = 4;
	public static final int SHAREMESSAGE_DISCONNECT = 5;
	public static final int SHAREMESSAGE_LOGCHANGED = 6;
	public static final int SHAREMESSAGE_GETINFO = 7;
	public static final int SHAREMESSAGE_DEVICECHANGED = 8;
	public static final int SHAREMESSAGE_UPLOADREFUSE_COMPLETED = 9;
	
	/**
	 * Returns null when no action matches or the chosen handler builds no reply. For example,
	 * "/x/_moli_poke" gives the action "_moli_poke", and a URL without a slash is used whole.
	 */
	public static Response handleResponse (InetAddress address, String url, Properties headers, Properties params,byte[] data)
	{
		Response response = null;
		String action = url;
		// A URL that ends in a slash leaves an empty action, so no branch matches and null is
		// returned.
		if(action.indexOf("/") > -1){
			action = action.substring(action.lastIndexOf("/")+1);
		}
		if(action == null){
			// do nothing...
		}
		else if(action.equalsIgnoreCase(MOLIURL_CONNECTION))
			response = connect(address, url, headers, params);
		else if(action.equalsIgnoreCase(MOLIURL_CONNECTION_ANSWER))
			response = connectAnswer(address, url, headers, params);
		else if(action.equalsIgnoreCase(MOLIURL_CONNECTION_CANCEL))
			response = connectCancel(address, url, headers, params);
		else if(action.equalsIgnoreCase(MOLIURL_UPLOAD))
			response = upload(address, url, headers, params,data);
		else if(action.equalsIgnoreCase(MOLIURL_UPLOAD_ANSWER))
			response = uploadAnswer(address, url, headers, params);
		else if(action.equalsIgnoreCase(MOLIURL_UPLOAD_CANCEL))
			response = uploadCancel(address, url, headers, params);
		else if(action.equalsIgnoreCase(MOLIURL_DISCONNECTION))
			response = disconnect(address, url, headers, params);
		else if(action.equalsIgnoreCase(MOLIURL_DISALLOW))
			response = disallow(address, url, headers, params);
		else if(action.equalsIgnoreCase(MOLIURL_GETFILESIZE))
			response = getFileSize(address, url, headers, params);
		else if(action.equalsIgnoreCase(MOLIURL_SAMPLE))
			response = sample(address, url, headers, params, data);
		else if(action.equalsIgnoreCase(MOLIURL_POKE))
			response = poke(address, url, headers, params);
		else if(action.equalsIgnoreCase(MOLIURL_GETINFO))
			response = getInfo(address, url, headers, params);
		else if(action.equalsIgnoreCase(MOLIURL_ASKAP))
			response = askAP(address, url, headers, params);
		else if(action.equalsIgnoreCase(MOLIURL_MOVE_DOWNLOADEDFILE))
			response = moveDownloadedFile(address, url, headers, params);
		else if(action.equalsIgnoreCase(MOLIURL_DELETE_DOWNLOADEDFLODER))
			response = deleteDownloadedFloder(address, url, headers, params);
		else if(action.equalsIgnoreCase(MOLIURL_DONOTRETRY_DOWNLOADED)){
			// After verification this only sets _uploadDownloadedRetryCount to 3, and the response
			// stays null.
			ShareHelper helper = ShareHelper.getInstance();
			if(helper != null && verifyRequest(address, url, params))
				helper._uploadDownloadedRetryCount=3;
		}
	
	
		return response;
	}
	/**
	 * Needs no token, because this is how a peer first registers. If a peer is already connected
	 * under the same id, the connection is restored: the offline flag is cleared, the peer token
	 * is updated and the reply is AGREE with our token. A different id gets BUSY. Otherwise a new
	 * RemoteService is stored and an agree/refuse dialog is shown, and the reply is null because
	 * the real answer goes out from the dialog buttons.
	 */
	private static Response connect(final InetAddress address, String url, Properties headers, Properties params)
	{
		Response response = null;
		final ShareHelper helper = ShareHelper.getInstance();
		if(helper == null)
			return null;
		final MReliPlayerActivity instance = MReliPlayerActivity.getCurrentInstance();
		if(instance == null)
			return null;
		String name = params.getProperty("name");
		String token = params.getProperty("token");
		
		RemoteService service = helper.getRemoteService();
		if(service != null && service.getConnected()){
			// The stored service id is compared with the peer's "name" parameter.
			if(service.getId().equalsIgnoreCase(name)){
				if(service.getOffline()){
					helper.createShareLogs(instance.getString(R.string.share_message_restoreconnected), 0);
				}
				service.setToken(token);
				service.setOffline(false);
				response = new Response("200 OK", "text/plain", "OK");
				response.header.setProperty("Connect-Result", Integer.toString(SHAREMESSAGE_CONNECTIONAGREE));
				response.header.setProperty("Connect-Token", helper.getToken());
				
			}else{
				response = new Response("200 OK", "text/plain", "OK");
				response.header.setProperty("Connect-Result", Integer.toString(SHAREMESSAGE_CONNECTIONBUSY));
			}
			
		}else{
			// BUSY is returned without replacing the stored remote service.
			if(ShareHelper.shouldIgnoreRequest()){
				response = new Response("200 OK", "text/plain", "OK");
				response.header.setProperty("Connect-Result", Integer.toString(SHAREMESSAGE_CONNECTIONBUSY));
				return response;
			}
			String port = params.getProperty("port");
			RemoteService remoteService = new RemoteService();
			remoteService.setName(name);
			remoteService.setToken(token);
			// A missing or non-numeric port throws NumberFormatException.
			remoteService.setPort(Integer.parseInt(port));
			String ip=address.toString();
			remoteService.setIP(ip);
			// The service is stored before the user answers, because the dialog listeners read it
			// back through helper.getRemoteService.
			helper.setRemoteService(remoteService);
			// On agree, result=1 is sent to the peer, the service is marked connected, the
			// activity gets message 15, and a log entry is added.
			View.OnClickListener deleteOnClickListener = new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(SendListActivity.getInstance()!=null)
					{
						SendListActivity.getInstance().MessageListener.sendEmptyMessage(202);
					}
					RemoteService service = helper.getRemoteService();
					// "token" carries the peer's own token, so the peer's verifyRequest accepts
					// it. "_token" carries ours, which the peer's connectAnswer stores as its
					// remote token.
					HttpRequest.asyncGet(String.format("http://%1$s:%2$d/%3$s?result=1&token=%4$s&_token=%5$s", 
							service.getIP(), service.getPort(), MOLIURL_CONNECTION_ANSWER, service.getToken(),helper.getToken()));
					service.setConnected(true);
					MReliPlayerActivity instance = MReliPlayerActivity.getCurrentInstance();
					if(instance != null)
						instance.SendMessage(15,0,0);
					if(ShareHelper.getInstance()!=null && instance != null){
						ShareHelper.getInstance().createShareLogs(instance.getString(R.string.share_message_connected), 0);
					}
				}
			};
			// On refuse, only result=0 is sent, with the peer's token, before the current
			// connection is closed.
			View.OnClickListener cancelOnClickListener = new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					RemoteService service = helper.getRemoteService();
					HttpRequest.asyncGet(String.format("http://%1$s:%2$d/%3$s?result=0&token=%4$s", 
							service.getIP(), service.getPort(), MOLIURL_CONNECTION_ANSWER, service.getToken()));
					helper.closeCurrentConnection();
				}
			};
			
			String message = instance.getString(R.string.share_connection_message);
			message = String.format(message, remoteService.getName());
			ShareHelper.createDialog(R.string.share_connection_title, message, true, null, deleteOnClickListener, cancelOnClickListener, R.string.agree, R.string.refuse);
		}
		return response;
	}
	
	/**
	 * Handles the peer's answer to our connection request and always returns null. For result "1",
	 * the peer token is taken from "_token" and the service is marked connected and online. If the
	 * auto status is 1, it moves to 2 and the pending uploads are offered; otherwise the UI is
	 * notified and an "agreed" dialog is shown. Any other result sends BUSY, shows a "refused"
	 * dialog, and also sends UPLOADREFUSE when the auto status is not 0.
	 */
	private static Response connectAnswer(InetAddress address, String url, Properties headers, Properties params)
	{
		if (verifyRequest(address, url, params) == false)
			return null;
		
		String result = params.getProperty("result");
		String message = null;
		ShareHelper helper = ShareHelper.getInstance();
		if(result.equalsIgnoreCase("1")){
			String token=params.getProperty("_token");
			RemoteService remoteService = helper.getRemoteService();
			remoteService.setConnected(true);
			remoteService.setOffline(false);
			remoteService.setToken(token);
			MReliPlayerActivity instance = MReliPlayerActivity.getCurrentInstance();
			if(instance == null)
				return null;
			if(instance != null) {
				instance.SendMessage(15,0,0);
			}
			if(helper!=null)
			{
				if(helper.getAutoRemoteSericeStatus()!=1)
				{
					if(helper != null && helper._closableDialog != null)
						helper.messageListener.sendEmptyMessage(SHAREMESSAGE_CONNECTIONBUSY);
					if(helper != null)
						helper.createShareLogs(instance.getString(R.string.share_message_connected),0);
					if(ShareActivity.getInstance() != null){
						ShareActivity.getInstance().MessageListener.sendEmptyMessage(200);
					}
					message = instance.getString(R.string.share_connectionanswer_agree);						
				}
				else
				{
					helper.setAutoRemoteSericeStatus(2);
					// askForUploading runs on a new thread, so this request handler returns
					// without waiting for it.
					new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							ShareHelper helper = ShareHelper.getInstance();
							if(helper != null){
								helper.askForUploading(helper.getPendingForUplaod());
							}
						}
						
					}).start();
				}
			}
		}else{
			if(helper != null){
				helper.messageListener.sendEmptyMessage(SHAREMESSAGE_CONNECTIONBUSY);
			}
			MReliPlayerActivity instance = MReliPlayerActivity.getCurrentInstance();
			if(instance == null)
				return null;
				message = instance.getString(R.string.share_connectionanswer_refused);
			if(helper!=null&&helper.getAutoRemoteSericeStatus()!=0)
			{
				helper.messageListener.sendEmptyMessage(SHAREMESSAGE_UPLOADREFUSE);
			}
		}
		// A dialog appears only when a message was set, so the auto-upload path shows none.
		RemoteService remoteService = helper.getRemoteService();
		if(remoteService != null && message != null){
			// The peer's nick is used when it is set; otherwise its name is used.
			message = String.format(message, remoteService.getNick() == null ? remoteService.getName() : remoteService.getNick());
			ShareHelper.createDialog(R.string.share_connectionanswer_title, message, false, null, null, null, R.string.ok, 0);
		}
		return null;
	}
	
	/**
	 * Checks a file offered by the peer. In order, it checks that an incoming folder is
	 * configured, the SD card is ready and writable, the folder exists or can be created, the
	 * folder is writable, and there is enough space. The first failure is logged, shown in a
	 * dialog and answered with UPLOADREFUSE. If the file is already complete, the reply is
	 * UPLOADREFUSE_COMPLETED. Otherwise a dialog with an optional preview is shown and the reply
	 * is null; the peer learns the outcome from the upload-answer request sent by a button.
	 */
	private static Response upload(final InetAddress address, String url, Properties headers, final Properties params, byte[] data)
	{
		if (verifyRequest(address, url, params) == false){
			return null;
		}
		Response response = null;
		String message = null;
		final ShareHelper helper = ShareHelper.getInstance();
		// While requests are ignored, an upload offer gets BUSY before any file checks.
		if(ShareHelper.shouldIgnoreRequest()){
			Response response0 = null;
			response0 = new Response("200 OK", "text/plain", "OK");
			response0.header.setProperty("Connect-Result", Integer.toString(SHAREMESSAGE_CONNECTIONBUSY));
			return response0;
		}
		String name = helper.getRemoteService().getName();
		final String currentFile = params.getProperty("file");
		// A missing or empty name, or any name containing "/", is passed to disallow instead of
		// being checked.
		if(currentFile == null || currentFile.length() == 0 || currentFile.indexOf("/") > -1){
			response = disallow(address, url, headers, params);
			return response;
		}
		MReliPlayerActivity instance = MReliPlayerActivity.getCurrentInstance();
		if(instance == null)
			return null;
		String incomingFolder;
		incomingFolder = Setting.getIncomingFolder();
		// Each later check runs only while message is still null, so only the first failure is
		// reported. The empty folder string lets the later File and path code run without a null.
		if(incomingFolder == null || incomingFolder.length() == 0){
			incomingFolder = "";
			message = instance.getString(R.string.share_dialog_upload_missingfolder);
			message = String.format(message, name, currentFile);
		}
		if(message == null && (!Setting.isSDCardOK() || !Setting.isSDCardCanWrite())){
			message = instance.getString(R.string.share_dialog_upload_sdcardnotready);
			message = String.format(message, name, currentFile);
		}
		File folder = new File(incomingFolder);
		if(message == null && !folder.exists() && !folder.mkdirs()){
			message = instance.getString(R.string.share_dialog_upload_failedtomkfolder);
			message = String.format(message, name, currentFile);				
		}
		if(message == null && !folder.canWrite()){
			message = instance.getString(R.string.share_dialog_upload_readonlyfolder);
			message = String.format(message, name, currentFile);
		}
		
		// A missing or non-numeric "size" parameter throws here.
		long incomingFileSize = Long.parseLong(params.getProperty("size"));
		String url1=params.getProperty("url");
		String url_str = "";
		try{
			// If decoding throws, for example when "url" is absent, url_str stays empty and the
			// plain-file branch below is taken.
			url_str = URLDecoder.decode(url1);
		}
		catch(Exception e)
		{
			
		}
		long fileExistedSize=0;
		// Without a URL, the bytes already present are the length of the same-named file in the
		// incoming folder. With a URL, they are the size recorded in the Downloading entry for
		// that URL, or 0 when there is none.
		if(Utility.stringIsEmpty(url_str))
		{
			if(!incomingFolder.endsWith("/"))
				incomingFolder += "/";
			String currentFileUrl=incomingFolder+currentFile;
			File currentFileTemp=new File(currentFileUrl);
			if (currentFileTemp.exists()) {
				fileExistedSize=currentFileTemp.length();
			}else{
				fileExistedSize=0;
			}
		}
		else
		{
			Downloading downloading = Downloading
					.getDownloadingByUrl(url_str);
			if (downloading!=null) {
				fileExistedSize=downloading.size;
			}
		}
		
		if(message == null){
			// Free space is available blocks times block size, and it must be larger than the
			// bytes still missing. For example, 1000 blocks of 4096 bytes give 4,096,000 bytes. A
			// 10,000,000-byte file with 7,000,000 bytes present needs 3,000,000, so the check
			// passes.
			StatFs statFs = new StatFs(folder.getPath());
			long blockSize = statFs.getBlockSize();
			if(statFs.getAvailableBlocks() * blockSize <= incomingFileSize-fileExistedSize){
				message = instance.getString(R.string.share_dialog_upload_noenoughspace);
				message = String.format(message, name, currentFile);
			}
		}
		if(message != null){
			helper.createShareLogs(message, 1);
			ShareHelper.createDialog(R.string.share_upload_title, message, false, null, null, null, R.string.ok, 0);
			response = new Response("200 OK", "text/plain", "OK");
			response.header.setProperty("Connect-Result", Integer.toString(SHAREMESSAGE_UPLOADREFUSE));
			return response;
		}
		// This final copy is captured by the agree listener and sent to the peer as the resume
		// offset "fileSize".
		final long currentFileSize=fileExistedSize;
		_incomingFiles = new ArrayList<String>(1);
		_incomingFiles.add(currentFile);
		if(helper!=null&&instance!=null)
		{
			helper.createShareLogs(instance.getString(R.string.share_message_askforuploading, currentFile),0);
		}
		// Only an exact size match counts as already complete; a larger local file falls through
		// to the normal dialog.
		if(currentFileSize==incomingFileSize){
			message = instance.getString(R.string.share_dialog_upload_samefileexists);
			message = String.format(message,name,currentFile);
			ShareHelper.createDialog(R.string.share_upload_title, message, false, null, null, null, R.string.ok, 0);
			response = new Response("200 OK", "text/plain", "OK");
			response.header.setProperty("Connect-Result", Integer.toString(SHAREMESSAGE_UPLOADREFUSE_COMPLETED));
			return response;
		}
		
		ImageView sampleImage = null;
		// The request body is shown as the preview image. BitmapFactory returns null for bytes it
		// cannot decode, and the view then shows no image.
		if(data != null && data.length > 0){
			Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
			sampleImage = new ImageView(instance);
			sampleImage.setImageBitmap(bmp);
		}
		
		message = instance.getString(R.string.share_dialog_upload_message);
		message = String.format(message, name,currentFile);
		// On agree, result=1 is sent along with the bytes already present, and startFtp is called
		// so the transfer can begin.
		View.OnClickListener deleteOnClickListener = new View.OnClickListener()
		{
			//agree
			@Override
			public void onClick(View v)
			{
				RemoteService service = helper.getRemoteService();
				HttpRequest.asyncGet(String.format("http://%1$s:%2$d/%3$s?result=1&token=%4$s&fileSize=%5$d",
						service.getIP(), service.getPort(), MOLIURL_UPLOAD_ANSWER, service.getToken(),currentFileSize));
				ShareHelper helper = ShareHelper.getInstance();
				if(helper != null){
					ShareHelper.getInstance().startFtp();
					MReliPlayerActivity instance = MReliPlayerActivity.getCurrentInstance();
					if(instance != null && helper != null)
					{
						String str=instance.getString(R.string.share_message_agreeuploading);
						if(currentFile!=null)
							helper.createShareLogs(String.format(str, currentFile),1);
					}
				}		
			}
		};
		// On refuse, result=0 is sent and a log entry is added; no FTP is started.
		View.OnClickListener cancelOnClickListener = new View.OnClickListener()
		{
			
			//disagree
			@Override
			public void onClick(View v)
			{
				RemoteService service = helper.getRemoteService();
				HttpRequest.asyncGet(String.format("http://%1$s:%2$d/%3$s?result=0&token=%4$s", 
						service.getIP(), service.getPort(), MOLIURL_UPLOAD_ANSWER, service.getToken()));
				MReliPlayerActivity instance = MReliPlayerActivity.getCurrentInstance();
				if(instance != null)
				{
					String str=instance.getString(R.string.share_message_refuseduploading);
					if(currentFile!=null)
						helper.createShareLogs(String.format(str, currentFile),1);
				}
			}
		};
		
		// The dialog is cancelable with the agree/refuse buttons. The null response means the peer
		// waits for the button's GET request.
		ShareHelper.createDialog(R.string.share_upload_title, message, true, sampleImage, deleteOnClickListener, cancelOnClickListener, R.string.agree, R.string.refuse);

		
		return response;
	}
	
	/**
	 * The "_token" parameter is compared with the token stored for the remote, not with our own as
	 * verifyRequest does. Only on a match is BUSY sent and the connection closed.
	 */
	private static Response connectCancel(InetAddress address, String url, Properties headers, Properties params)
	{
		ShareHelper helper = ShareHelper.getInstance();
		if(helper != null && helper.getRemoteService()!=null && helper.getRemoteService().getToken()!=null&&helper.getRemoteService().getToken().equalsIgnoreCase(params.getProperty("_token")))
		{
			helper.messageListener.sendEmptyMessage(SHAREMESSAGE_CONNECTIONBUSY);
			helper.closeCurrentConnection();
		}
		
		return null;
	}
	
	/**
	 * Handles the peer's answer to our upload offer; the offered file is the first entry of
	 * getUploadingFiles. "0" means refused and "2" means the peer already has the file; both show
	 * a dialog and log. Any other result carries "fileSize", the bytes the peer already holds. The
	 * file, plus any matching subtitle files, is queued, and an FTP upload starts from that offset
	 * unless a queue was already in progress.
	 */
	private static Response uploadAnswer(InetAddress address, String url, Properties headers, Properties params)
	{
		if (verifyRequest(address, url, params) == false)
			return null;
		ShareHelper helper = ShareHelper.getInstance();
		RemoteService service = null;
		if(helper != null)
			service = helper.getRemoteService();
		String result = params.getProperty("result");
		// A missing result or remote service sends BUSY and stops before the uploading files are
		// removed.
		if(service == null || Utility.stringIsEmpty(result) ){
			helper.messageListener.sendEmptyMessage(SHAREMESSAGE_CONNECTIONBUSY);
			return null;
		}
		String name = service.getName();
		MReliPlayerActivity instance = MReliPlayerActivity.getCurrentInstance();
		if(instance == null){
			helper.messageListener.sendEmptyMessage(SHAREMESSAGE_CONNECTIONBUSY);
			return null;
		}
		
		ArrayList<FileItem> uploadingFiles = helper.getUploadingFiles();
		if(uploadingFiles == null||uploadingFiles.size()==0)
		{
			helper.messageListener.sendEmptyMessage(SHAREMESSAGE_CONNECTIONBUSY);
			return null;
		}
		String message = null;
		if(result.equals("0"))
		{
			helper.messageListener.sendEmptyMessage(SHAREMESSAGE_CONNECTIONBUSY);
			message = instance.getString(R.string.share_uploadanswer_refused);
			String unknown = instance.getString(R.string.unknown);
			if(name == null || name.length() <= 0)
				name = unknown;
			message = String.format(message, name);
			ShareHelper.createDialog(R.string.share_uploadanswer_title, message, false, null, null, null, R.string.ok, 0);
			FileItem fileItem = uploadingFiles.get(0);
			if(helper != null)
			{
				String str=instance.getString(R.string.share_message_refuseduploading);
				if(fileItem!=null)
					helper.createShareLogs(String.format(str, fileItem.getFileName()), 0);
			}
			if(helper.getAutoRemoteSericeStatus()!=0)
			{
				helper.messageListener.sendEmptyMessage(SHAREMESSAGE_UPLOADREFUSE);
			}
		}
		else if(result.equals("2")){
					helper.messageListener.sendEmptyMessage(SHAREMESSAGE_CONNECTIONBUSY);
					message = instance.getString(R.string.share_uploadanswer_completed);
					String unknown = instance.getString(R.string.unknown);
					if(name == null || name.length() <= 0)
						name = unknown;
					message = String.format(message, name);
					ShareHelper.createDialog(R.string.share_uploadanswer_title, message, false, null, null, null, R.string.ok, 0);
					FileItem fileItem = uploadingFiles.get(0);
					if(helper != null)
					{
						String str=instance.getString(R.string.share_message_refuseduploading);
						if(fileItem!=null)helper.createShareLogs(String.format(str, fileItem.getFileName()), 0);
					}
					if(helper.getAutoRemoteSericeStatus()!=0)
						helper.messageListener.sendEmptyMessage(SHAREMESSAGE_UPLOADREFUSE);
		}else{
			
			// isUploading is read before new files are added, so it shows whether something was
			// already queued.
			ArrayList<FileItem> listNoneUploading = helper.getUploadingQueue();
			boolean isUploading = false;
			if (listNoneUploading!=null && listNoneUploading.size()>0) {
				isUploading = true;
			}
			String fileSize = params.getProperty("fileSize");
			FileItem fileItem = uploadingFiles.get(0);
			if(helper != null)
			{
				String str=instance.getString(R.string.share_message_agreeuploading);
				if(fileItem!=null)helper.createShareLogs(String.format(str,fileItem.getFileName()),0);
			}
			// For example, if the peer holds 5,000 bytes of a 5,000-byte file, there is nothing to
			// send and the "larger" dialog is shown. If it holds 2,000 bytes, the upload resumes
			// at 2,000.
			if (Long.parseLong(fileSize)>=fileItem.FileSize) {
				helper.messageListener.sendEmptyMessage(SHAREMESSAGE_CONNECTIONBUSY);
				if(helper != null)
				{
					String str=instance.getString(R.string.share_message_refuseduploading);
					if(fileItem!=null)
						helper.createShareLogs(String.format(str, fileItem.getFileName()), 0);
					
					ShareHelper.createDialog(R.string.share_uploadanswer_title, instance.getString(R.string.share_uploadanswer_larger), false, null, null, null, R.string.ok, 0);

				}
			}else
			{
				if (listNoneUploading!= null) {
					listNoneUploading.addAll(uploadingFiles);	
					
					// For a file that is not itself a subtitle, each string from
					// MRUtility.getSubTitles is tried as an extension on the same base name in the
					// same folder. For example, "/v/movie.mp4" with "srt" checks "/v/movie.srt",
					// and every match that exists is queued too.
					String videoExt = fileItem.getExt().toLowerCase();
					if (Utility.isSubTitle(videoExt) == false) {
						String[] subtitles = MRUtility.getSubTitles(fileItem.FilePath);
						if (subtitles != null && subtitles.length > 0) {
							String fileFolder = fileItem.getFolderPath();
							String fileName = Utility.getFileNameWithoutExt(fileItem.FilePath);
							if(!fileFolder.endsWith("/"))
								fileFolder += "/";
							for (String string : subtitles) {
								File file = new File(fileFolder + fileName+"."+string);
								if (file.exists()) {
									FileItem fi = new FileItem();
									fi.FilePath = file.getAbsolutePath();
									fi.FileSize = file.length();
									listNoneUploading.add(fi);
								}
							}
						}
					}
				}
				// When an upload was already queued, the new files stay in the queue and no new
				// FTP upload is started here.
				if (isUploading) {
					helper.messageListener.sendEmptyMessage(SHAREMESSAGE_CONNECTIONBUSY);
					if(helper.getAutoRemoteSericeStatus()!=0)
						helper.messageListener.sendEmptyMessage(SHAREMESSAGE_UPLOADREFUSE);

				}else {
					if (listNoneUploading!= null && listNoneUploading.size()>0 ) {
						// The auto status moves from 2 to 3 only when this answer starts the FTP
						// upload.
						if(helper.getAutoRemoteSericeStatus()==2)
							helper.setAutoRemoteSericeStatus(3);
						helper.startFtpUploading(Long.parseLong(fileSize));
					}else {
						// An empty or missing queue returns here, so removeUploadingFiles is
						// skipped on this path.
						return null;
					}
				}
			}
		}
		// The offered files are cleared on every path that reaches this line, whatever the result
		// was.
		helper.removeUploadingFiles();
		
		if(result.equals("1")){
		}

		return null;
	}
	
	/**
	 * After verification, this only sends BUSY to ShareHelper's listener.
	 */
	private static Response uploadCancel(InetAddress address, String url, Properties headers, Properties params)
	{
		if (verifyRequest(address, url, params) == false)
			return null;
		
		ShareHelper helper=ShareHelper.getInstance();
		if(helper!=null)
			helper.messageListener.sendEmptyMessage(SHAREMESSAGE_CONNECTIONBUSY);
		return null;
	}
	
	/**
	 * Runs only when an activity instance and a helper exist. It sends BUSY, shows a dialog naming
	 * the peer, and then closes the connection.
	 */
	private static Response disconnect(InetAddress address, String url, Properties headers, Properties params)
	{
		if (verifyRequest(address, url, params) == false)
			return null;
		MReliPlayerActivity instance = MReliPlayerActivity.getCurrentInstance();
		if(instance != null){
			ShareHelper helper = ShareHelper.getInstance();
			if(helper != null){
				helper.messageListener.sendEmptyMessage(SHAREMESSAGE_CONNECTIONBUSY);
				RemoteService service = helper.getRemoteService();
				String name = service.getName();
				String message = instance.getString(R.string.share_disconnection_message);
				message = String.format(message, name);
				View.OnClickListener okOnClickListener = new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						
					}
				};
				ShareHelper.createDialog(R.string.share_disconnection_title, message, false, null, okOnClickListener, null, R.string.ok, 0);
				helper.closeCurrentConnection();
			}
		}
		return null;
	}
	
	/**
	 * Not token-verified through verifyRequest. Instead the "token" parameter must equal the token
	 * stored for the remote peer. That is the value verifyRequest puts in the disallow request it
	 * sends back, so the peer that sent a bad token finds a match here.
	 */
	private static Response disallow(InetAddress address, String url, Properties headers, Properties params)
	{
		ShareHelper helper = ShareHelper.getInstance();
		if(helper == null)
			return null;
		RemoteService service = helper.getRemoteService();
		String token = params.getProperty("token");
		if(service == null || Utility.stringIsEmpty(token) || token.equals(service.getToken()) == false)
			return null;
		String name = service.getName();
		MReliPlayerActivity instance = MReliPlayerActivity.getCurrentInstance();
		if(instance == null)
			return null;
		if(name == null || name.length() <= 0){
			String unknown = instance.getString(R.string.unknown);
			name = unknown;
		}
		String message = instance.getString(R.string.share_disallow_message);
		message = Utility.getStringFromFormat(message, name);
		ShareHelper.createDialog(R.string.share_disallow_title, message, false, null, null, null, R.string.ok, 0);
		return null;
	}
	
	/**
	 * Tells the peer how many bytes of the offered file are already here, so it can resume. Unlike
	 * upload, a folder or SD card failure returns null with no headers and no dialog. The
	 * plain-file and URL branches measure the existing bytes the same way upload does.
	 */
	private static Response getFileSize(InetAddress address, String url, Properties headers, Properties params)
	{
		if (verifyRequest(address, url, params) == false)
			return null;
		String currentFile = params.getProperty("file");
		if(currentFile == null || currentFile.length() == 0 || currentFile.indexOf("/") > -1){
			return disallow(address, url, headers, params);
		}
		final MReliPlayerActivity instance = MReliPlayerActivity.getCurrentInstance();
		if(instance == null)
			return null;
		long currentFileSize = 0;
		String url1=params.getProperty("url");
		String url_str = "";
		try{
			url_str = URLDecoder.decode(url1);
		}
		catch(Exception e)
		{
			
		}
		if(Utility.stringIsEmpty(url_str))
		{
			String incomingFolder = Setting.getIncomingFolder();
			if(incomingFolder == null || incomingFolder.length() == 0)
			  return null;
			if(!Setting.isSDCardOK() || !Setting.isSDCardCanWrite())
				return null;
			File folder = new File(incomingFolder);
			if(!folder.exists() && !folder.mkdirs())
				return null;
			if(!folder.canWrite())
				return null;
		   if(!incomingFolder.endsWith("/"))
			   incomingFolder += "/";
		  String currentFileUrl=incomingFolder+currentFile;
		  File currentFileTemp=new File(currentFileUrl);
		  if (currentFileTemp.exists()) {
				currentFileSize=currentFileTemp.length();
		  }else{
				currentFileSize=0;
		  }
		}else
			{
				Downloading downloading = Downloading
						.getDownloadingByUrl(url_str);
				if (downloading!=null) {
					currentFileSize=downloading.size;
				} 
			}
	
		
		long incomingFileSize = Long.parseLong(params.getProperty("size"));
		Response response = new Response("200 OK", "text/plain", "OK");
		// For example, 3,000 bytes present of a 3,000-byte offer gives "-1", and 1,000 bytes
		// present gives "1000".
		if(currentFileSize >= incomingFileSize ){
			response.header.setProperty("File-Size", "-1");
		}else{
			response.header.setProperty("File-Size", Long.toString(currentFileSize));
		}
		ShareHelper helper=ShareHelper.getInstance();
		helper.startFtp();
		return response;
	}
	
	/**
	 * Passes the preview bytes and the "x" and "y" parameters to the activity's handler as message
	 * 16. A missing or non-numeric x or y throws NumberFormatException.
	 */
	private static Response sample(InetAddress address, String url, Properties headers, Properties params, byte[] data)
	{
		if(verifyRequest(address, url, params) == false)
			return null;
		MReliPlayerActivity instance = MReliPlayerActivity.getCurrentInstance();
		if(instance != null){			
			Message message = new Message();
			message.what = 16;
			message.obj = data;
			message.arg1 = Integer.parseInt((String)params.get("x"));
			message.arg2 = Integer.parseInt((String)params.get("y"));
			Utility.LogD("Debug", String.format("Response sample x=%d y=%d", message.arg1, message.arg2));
			instance.messageListener.sendMessage(message);
		}
		return null;
	}
	
	
	/**
	 * Records a download finished on the peer as a local Downloading entry: status DOWNLOADED,
	 * progress 100, placed in the downloading folder. The staged "temp" directory is then renamed
	 * to that entry's m3u8 folder. Size and duration are parsed before anything else, so missing
	 * values throw before insertion. The text fields fall back to "" when decoding fails.
	 */
	public static Response moveDownloadedFile(InetAddress address, String url, Properties headers, Properties params)
	{
		if (verifyRequest(address, url, params) == false)
			return null;
		String incomingFilename = params.getProperty("filename");
		String incomingUrl = params.getProperty("url");
		String incomingReferrer = params.getProperty("referrer");
		String incomingMediaInfo = params.getProperty("mediaInfo");
		String incomingFilesizString= params.getProperty("size");
		long incomingFilesize=Long.parseLong(incomingFilesizString);
		String incomingDurationString= params.getProperty("duration");
		int incomingDuration=Integer.parseInt(incomingDurationString);
		
		String filename = "";
		String url_str = "";
		String referrer = "";
		String mediaInfo = "";
		try{
			filename = URLDecoder.decode(incomingFilename);
		}
		catch(Exception e)
		{
			
		}
		try{
			url_str = URLDecoder.decode(incomingUrl);
		}
		catch(Exception e)
		{
			
		}
		try{
			referrer = URLDecoder.decode(incomingReferrer);
		}
		catch(Exception e)
		{
			
		}
		try{
			mediaInfo = URLDecoder.decode(incomingMediaInfo);
		}catch(Exception e)
		{
			
		}
		Downloading downloading=new Downloading();
		downloading.url=url_str;
		downloading.referrer=referrer;
		downloading.name=filename;
		downloading.mediaInfo=mediaInfo;
		downloading.status=Downloading.DOWNLOADSTATUS.DOWNLOADED;
		downloading.progress=100;
		downloading.size=incomingFilesize;
		downloading.priority=0;
		downloading.playPosition=0;
		downloading.duration=incomingDuration;
		downloading.folder=Setting.getDownloadingFolder();
		Downloading.insert(downloading);
		try {
			// The entry is looked up again by referrer to get the id that names its m3u8 folder.
			Downloading downloading1=Downloading.getDownloadingByReferrer(referrer);
			File dwonloadingM3u8=new File(Downloading.getM3u8Folder(downloading1.id));
			File incomingFilenameTemp=new File(Setting.getIncomingFolder()+"/temp");
			// The boolean from renameTo is not checked. Any exception in this block is swallowed,
			// and the inserted entry stays.
			incomingFilenameTemp.renameTo(dwonloadingM3u8);
			if (MReliPlayerActivity.getCurrentInstance()!=null &&MainDownloadView.getInstance()!=null) {
				MReliPlayerActivity.getCurrentInstance().SendMessage(2);
			}
        } catch (Exception e) {
        	
    	}
		return null;
	}
	
	/**
	 * Deletes the incoming folder's "temp" directory, which moveDownloadedFile renames into place.
	 */
	public static Response deleteDownloadedFloder( InetAddress address, String url, Properties headers, Properties params)
	{
		if (verifyRequest(address, url, params) == false)
			return null;
		String incomFolder=Setting.getIncomingFolder()+"/temp";
		File incomUploadDownloadedFile=new File(incomFolder);
		Utility.deleteFile(incomUploadDownloadedFile);
		return null;
	}
	
	/**
	 * Needs no token. It returns JSON with the platform, the URL-encoded nick, the app version and
	 * the echoed "id". For example, the nick "My Phone" is sent as "My+Phone", and version stays
	 * "" when no activity exists.
	 */
	public static Response getInfo( InetAddress address, String url, Properties headers, Properties params)
	{
		String id = params.getProperty("id");
		String nick = Setting.getConfig("config_sharename");
		if(nick == null || nick.length() <= 0)
			nick = "";
		nick = URLEncoder.encode(nick);
		final MReliPlayerActivity instance = MReliPlayerActivity.getCurrentInstance();
		String version="";
		if(instance!=null)
			version=instance.getMainAppVersionName(instance);
		String info = String.format("{\"type\":\"%s\", \"nick\":\"%s\", \"version\":\"%s\", \"id\":\"%s\"}", "Android", nick, version, id);
		Response response = new Response("200 OK", "text/plain", info);
		response.addHeader("Content-Type", "text/json");
		return response;
	}
	
	/**
	 * Accepted only when the sender's address equals the gateway IP. The sender is stored as the
	 * AP service and added to the AP list. The reply carries our service name, our token and the
	 * fixed port 8070; any other sender gets null.
	 */
	private static Response askAP(InetAddress address, String url, Properties headers, Properties params)
	{
		Response response = null;
		ShareHelper helper = ShareHelper.getInstance();
		if(helper == null)
			return null;
		final MReliPlayerActivity instance = MReliPlayerActivity.getCurrentInstance();
		if(instance == null)
			return null;
		
		// only the gateway may announce itself as the access point
		if(address != null && address.getHostAddress() != null &&
				Reachability.getInstance().getGatewayIp() != null &&
				address.getHostAddress().equals(Reachability.getInstance().getGatewayIp().getHostAddress())){
			String name = params.getProperty("name");
			String token = params.getProperty("token");
			String port = params.getProperty("port");
			RemoteService remoteService = new RemoteService();
			remoteService.setName(name);
			remoteService.setToken(token);
			remoteService.setPort(Integer.parseInt(port));
			String ip=address.toString();
			remoteService.setIP(ip);
			helper.setApService(remoteService);
			helper.addApService(remoteService);
			response = new Response("200 OK", "text/plain", "OK");
			response.header.setProperty("name", RemoteService.getServiceName());
			response.header.setProperty("token", helper.getToken());
			response.header.setProperty("port", String.valueOf(8070));
		}
		return response;
	}
	
	/**
	 * A verified keep-alive. If the remote was marked offline, the flag is cleared and one
	 * "restored" log entry is written.
	 */
	private static Response poke(InetAddress address, String url, Properties headers, Properties params)
	{
		if(!verifyRequest(address, url, params))
			return null;
		ShareHelper helper = ShareHelper.getInstance();
		if(helper != null){
			RemoteService remoteService = helper.getRemoteService();
			if(remoteService != null && remoteService.getOffline()){
				remoteService.setOffline(false);
				final MReliPlayerActivity instance = MReliPlayerActivity.getCurrentInstance();
				if(instance != null){
					helper.createShareLogs(instance.getString(R.string.share_message_restoreconnected), 0);
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns true only when a remote service exists, both tokens are non-empty, and the received
	 * token equals ShareHelper's token. On a mismatch, a disallow request is sent to the sender's
	 * address at the "port" parameter. A missing token or remote service simply returns false.
	 */
	private static boolean verifyRequest(InetAddress address, String url, Properties params)
	{
		boolean result = false;
		String token = params.getProperty("token");
		ShareHelper helper = ShareHelper.getInstance();
		RemoteService remoteService = null;
		if(helper != null)
			remoteService = helper.getRemoteService();
		if(remoteService != null && token != null && !Utility.stringIsEmpty(token) && !Utility.stringIsEmpty(helper.getToken())){
			if(token.equals(helper.getToken()) == false){
				// a mismatching token is answered with a disallow request
				Utility.LogD("Debug", "token mismatch");
				String ip = address.getHostAddress();
				String port = params.getProperty("port");
				String name = remoteService.getName();
				// The received token is echoed back, so the peer's disallow handler can match it
				// against the token it stored for us.
				String verifyUrl = String.format("http://%s:%s/%s?name=%s&token=%s", ip, port, MOLIURL_DISALLOW, name, token);
				HttpRequest.asyncGet(verifyUrl);
			}else{
				result = true;
			}
		}
		return result;
	}

}
