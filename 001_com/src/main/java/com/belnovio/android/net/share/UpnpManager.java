/*
 * Runs a single shared UPnP session that owns a control point, a local media server and an
 * out-of-band command thread, all bound to one local IP address. start copies the bundled web
 * assets into the web directory and reads the device identity from a config provider. It then
 * starts the media server and the control point on the bind address, searches for devices and
 * starts the command thread. RenderTo picks a discovered renderer, rewrites cached playlist paths
 * through the native helper and starts rendering. checkNetwork restarts everything when the IP
 * changes. Device, transport and command events arrive here, update shared state and are posted
 * through the main handler to a listener.
 */
package com.belnovio.android.net.share;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Handler;

import com.belnovio.android.common.BaseContentProvider;
import com.belnovio.android.common.BaseSetting;
import com.belnovio.android.util.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Acts as the handler for JSON messages from the out-of-band command server, and as a device
 * operator whose share devices come from the control point's server list.
 */
public class UpnpManager implements OOBCommandServer.OOBCommandServerHandler,
		NetShareDeviceProxy.NetShareDeviceOperator {

	/**
	 * Stays null until start, RenderTo or checkNetwork creates it, and stop sets it back to null.
	 * A Java thread can only be started once, so RenderTo builds a new one when the old one has
	 * TERMINATED.
	 */
	private OOBCommandServer _oobcmdThread = null;

	/**
	 * Listener callbacks are posted through this handler instead of being called on the thread
	 * that delivered the event.
	 */
	Handler handler = Utility.getMainHandler();

	private TransportStateChangedListener mTransportStateChangedListener = null;

	public void setTransportStateChangedListener(
			TransportStateChangedListener listener) {
		mTransportStateChangedListener = listener;
	}

	public static final String kUpnpLogTag = "UpnpTrace";
	/**
	 * TransportStateChanged and the out-of-band "state" field pass their int through unchanged.
	 * The only state this class produces itself is STOPPED, when the remote side says bye.
	 */
	public static final int UPNP_TRANSPORT_STOPPED = 0;
	public static final int UPNP_TRANSPORT_PLAYING = 1;
	public static final int UPNP_TRANSPORT_TRANSITIONING = 2;
	public static final int UPNP_TRANSPORT_PAUSED_PLAYBACK = 3;
	public static final int UPNP_TRANSPORT_PAUSED_RECORDING = 4;
	public static final int UPNP_TRANSPORT_RECORDING = 5;
	public static final int UPNP_TRANSPORT_NO_MEDIA_PRESENT = 6;
	public static final int UPNP_TRANSPORT_PLAYBACK_END = 7;

	/**
	 * volatile so that the double-checked locking in getInstance never hands out a partly built
	 * instance.
	 */
	private static volatile UpnpManager sInstance = null;

	/**
	 * The outer check skips locking once the instance exists. The inner check stops two racing
	 * threads from each building one.
	 */
	public static UpnpManager getInstance() {
		if (sInstance == null) {
			synchronized (UpnpManager.class) {
				if (sInstance == null) {
					sInstance = new UpnpManager();
				}
			}
		}
		return sInstance;
	}

	private UpnpControlPoint mCP;
	private UpnpLocalMediaServer mMediaServer;
	private RenderServer mCurrentRenderServer = null;
	public String content_dir;
	public String device_udn;
	public String host_name;

	private UpnpConfigProvider mConfigProvider;

	public UpnpControlPoint getControlPoint() {
		return mCP;
	}

	public UpnpLocalMediaServer getLocalMediaServer() {
		return mMediaServer;
	}

	/**
	 * Builds the components without starting them. The default config provider is used unless
	 * start receives another one.
	 */
	private UpnpManager() {
		mCP = new UpnpControlPoint();
		mMediaServer = new UpnpLocalMediaServer();
		mConfigProvider = new DefualtUpnpConfigProvider();
	}

	/**
	 * The address the servers were last started on; checkNetwork compares the current IP with it
	 * to decide whether to restart.
	 */
	private String _currentIP;

	public void start(Context context, UpnpConfigProvider configProvider) {
		// The whole setup is skipped while a command thread exists, so a repeated start does
		// nothing. If the bind IP was null or the control point failed to start, the thread stays
		// null and a later call tries again.
		if (_oobcmdThread == null) {
			if (configProvider != null)
				mConfigProvider = configProvider;
			content_dir = mConfigProvider.getWebDir();
			// copy file from assets to content_dir
			AssetManager assetManager = context.getAssets();
			try {
				// An IOException from listing or copying ends the loop early but does not stop the
				// server startup below.
				String[] subs = assetManager.list("web");
				for (String name : subs) {
					Utility.copyAssets(context, "web/" + name, new File(content_dir, name).getPath(), true);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			device_udn = "uuid:" + mConfigProvider.getMyUUID();
			host_name = mConfigProvider.getShareName();
			InetAddress ip = mConfigProvider.getBindIPAddress();
			if (ip == null)
				return;// do nothing...
			// The servers are started only when neither one is already running.
			if (!mMediaServer.isServerRunning() && !mCP.isServerRunning()) {
				String ipstr = ip.getHostAddress();
				Utility.LogD(kUpnpLogTag, "upnp using ip = " + ipstr);
				// A missing native library or any other start failure is swallowed. The
				// isServerRunning check below then decides whether the device search and the
				// command thread go ahead.
				try {
					mMediaServer.start(this, ipstr);
					mCP.start(this, ipstr);
				} catch (UnsatisfiedLinkError e) {
					Utility.LogD(kUpnpLogTag, "Error occurs ");
				} catch (Exception es) {

				}
				_currentIP = ipstr;
				if (mCP.isServerRunning()) {
					mCP.SearchDevice(3);
					try {
						if (_oobcmdThread == null) {
							_oobcmdThread = new OOBCommandServer(_currentIP);
						}
						_oobcmdThread.start();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * clear() comes before join so the thread can finish, and join blocks until it exits. finally
	 * nulls the field even when interrupted, and then the control point and media server are
	 * stopped.
	 */
	public void stop() {
		if (_oobcmdThread != null) {
			try {
				_oobcmdThread.clear();
				if (_oobcmdThread.is_running()) {
					_oobcmdThread.join();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} finally {
				_oobcmdThread = null;
			}
		}
		mCP.stop();
		mMediaServer.stop();
	}

	/**
	 * Returns false when there is no content provider, no renderer matches the title, or
	 * StartRendering returns 0. Otherwise it seeks to pos, starts playback and returns true.
	 */
	public boolean RenderTo(String renderer_title, String video_file,
			String filePath, String title, int pos, int use_cache,
			String cuid) {
		Utility.LogD(kUpnpLogTag, "RenderTo title=" + renderer_title
				+ ", video=" + video_file);
		if (BaseContentProvider.Default == null)
			return false;
		// Starts the command thread on demand when the control point is up but the thread is
		// missing or not running. A thread that was never started is reused instead of rebuilt.
		if (mCP.isServerRunning() && (_oobcmdThread == null || !_oobcmdThread.is_running())) {
			try {
				if (_oobcmdThread == null
						|| _oobcmdThread.getState() == Thread.State.TERMINATED) {
					_oobcmdThread = new OOBCommandServer(_currentIP);
				}
				_oobcmdThread.start();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			Utility.LogD(kUpnpLogTag, "--- start OOB-CommandServerThread - ondemand");
		}

		RenderServer render = (RenderServer) mCP.getRenders().get(renderer_title);
		if (render != null) {
			// For "m3u8cache/5/xxxx.m3u8", the split gives lines[1] = "5", so cache_id is 5. A
			// second segment that is not a number makes Integer.parseInt throw out of RenderTo.
			if (video_file.startsWith("m3u8cache")) {
				// m3u8cache/5/xxxx.m3u8
				String wrap_url = mMediaServer.getResourceURL(video_file);
				String wrap_url_decoded = new String();
				if (wrap_url.length() > 0) {
					// %2F is turned back into slashes. An empty resource URL leaves the decoded
					// URL empty.
					wrap_url_decoded = wrap_url.replaceAll("%2F", "/");
				}
				int cacheManager = BaseContentProvider.Default
						.getCacheManager();
				String[] lines = video_file.split("/");
				int cache_id = -1;
				if (lines.length > 1) {
					cache_id = Integer.parseInt(lines[1]);
				}
				if (cache_id != -1) {
					String item[] = BaseContentProvider.Default
							.getDownloading(cache_id);
					if (item != null) {
						UpnpNativeHelper.RenderingPlaylistOpen(cacheManager,
								video_file, item[0], item[1], wrap_url_decoded);
						int is_m3u8 = UpnpNativeHelper
								.RenderingPlaylistIsm3u8(cacheManager,
										video_file);
						// For a non-playlist cache, "m3u8cache/5/xxxx.m3u8" becomes
						// "m3u8cache/5/xxxx.mp4". Otherwise a host string h turns it into
						// "m3u8cache/5/xxxx_h.m3u8". String.replace rewrites every occurrence of
						// ".m3u8".
						if (is_m3u8 == 0) {// not .m3u8
							video_file = video_file.replace(".m3u8", ".mp4");
						} else {
							String uri_wrap = UpnpNativeHelper
									.RenderingPlaylistGetm3u8host(
											cacheManager, video_file);
							if (uri_wrap != null && uri_wrap.length() > 0) {
								uri_wrap += ".m3u8";
								uri_wrap = "_" + uri_wrap;
								video_file = video_file.replace(".m3u8",
										uri_wrap);
							}
						}
					}
				}

			}
			// Set before StartRendering, so it stays set even when rendering fails, and
			// RemoveCurrentRendererOnFail can then drop it.
			mCurrentRenderServer = render;
			String oobsrv = null;
			InetAddress ip = _oobcmdThread != null ? _oobcmdThread.server_ip() : null;
			int port = _oobcmdThread != null ? _oobcmdThread.server_pot() : -1;
			// oobsrv becomes "host:port" only when the thread reports both an address and a port
			// of at least zero. Otherwise null is passed.
			if (ip != null && port > -1) {
				oobsrv = ip.getHostAddress() + ":" + port;
			}
			int rendering_ok = mCurrentRenderServer.StartRendering(
					_oobcmdThread, mMediaServer.getNativeHandler(), device_udn,
					video_file, filePath, title,
					video_file.startsWith("http://") ? 1 : 0, oobsrv,
					use_cache, cuid);
			Utility.LogD(kUpnpLogTag, "RenderTo:: rendering_ok = "
					+ rendering_ok + ", oobsrv=" + oobsrv);
			if (rendering_ok != 0) {
				mCurrentRenderServer.seekTo(pos);
				mCurrentRenderServer.play();
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	public RenderServer getCurrentRenderServer() {
		return mCurrentRenderServer;
	}

	/**
	 * Drops the current renderer from the control point by its title and forgets it. Does nothing
	 * when there is no current renderer.
	 */
	public void RemoveCurrentRendererOnFail() {
		if (mCurrentRenderServer != null) {
			mCP.removeRendererDevice(mCurrentRenderServer.getDeviceTitle());
			mCurrentRenderServer = null;
		}
	}

	/**
	 * Keeps the servers running and only refreshes devices when the IP is unchanged, both servers
	 * run and the native mini server reports running. In every other case it does a full stop and
	 * restart. With no IP the servers stay stopped.
	 */
	public void checkNetwork() {
		Utility.LogD("Trace", "--- OnNetworkChange ::checkNetwork");
		InetAddress ip = Utility.getCurrentIp();
		if (ip != null)
		{
			if (_currentIP != null
					&& ip.getHostAddress().equals(_currentIP)
					&& mCP.isServerRunning() && mMediaServer.isServerRunning()) {
				boolean serverAlive = UpnpNativeHelper.IsMiniServerRunning() != 0;
				if (serverAlive) {
					try {
						mCP.refreshAllDevice();
					} catch (Exception es) {
						es.printStackTrace();
					}
					return;
				}
			}
		}
		this.stop();
		_currentIP = null;
		if (ip != null) {
			String ipstr = ip.getHostAddress();
			Utility.LogD(kUpnpLogTag, "upnp using ip = " + ipstr);
			// Unlike start, exceptions thrown while starting here are not caught.
			mMediaServer.start(this, ipstr);
			mCP.start(this, ipstr);

			_currentIP = ipstr;
			if (mCP.isServerRunning()) {
				mCP.SearchDevice(3);
				try {
					// stop has just cleared the field, so a fresh thread is built here.
					if (_oobcmdThread == null) {
						_oobcmdThread = new OOBCommandServer(_currentIP);
					}
					_oobcmdThread.start();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		} else {
			mCP.refreshAllDevice();
		}
	}

	@Override
	public void onHandleOOBCommand(String cmd) {
		if (cmd.length() == 0 || mCurrentRenderServer == null) {
			return;
		}
		try {
			JSONObject jsonObject = (JSONObject) new JSONTokener(cmd)
					.nextValue();
			int id = jsonObject.getInt("id");
			if (mCurrentRenderServer.getConnectionId() != id) {
				return;
			}
			if (jsonObject.has("bye")) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						// Checked again inside the task because the current renderer can be
						// cleared between post and run.
						if (mCurrentRenderServer == null)
							return;
						// turn off oob since the remote server said bye
						mCurrentRenderServer.setUseOOBService(false);
						if (mTransportStateChangedListener != null) {
							mTransportStateChangedListener
									.onTransportStateChanged(
											mCurrentRenderServer.getDeviceUDN(),
											UPNP_TRANSPORT_STOPPED);
						}
						Utility.LogD("Trace", "remote says byebye");
					}
				});
			}
			if (jsonObject.has("pos")) {
				final int pos = jsonObject.getInt("pos");
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (mCurrentRenderServer == null)
							return;
						mCurrentRenderServer.setPos(pos);
						mCurrentRenderServer.setUseOOBService(true); // trigger oob
					}
				});
			}
			if (jsonObject.has("state")) {
				final int state = jsonObject.getInt("state");
				handler.post(new Runnable() {

					@Override
					public void run() {
						if (mTransportStateChangedListener != null
								&& mCurrentRenderServer != null) {
							mTransportStateChangedListener
									.onTransportStateChanged(
											mCurrentRenderServer.getDeviceUDN(),
											state);
						}
					}
				});
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ClassCastException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns null only when no config provider is set.
	 */
	public String GetUpnpFileInfo(String file_id) {
		return mConfigProvider != null ? mConfigProvider
				.getUpnpFileInfo(file_id) : null;
	}

	public void TransportStateChanged(String r_udn, int state) {
		// Copied into finals so the posted task can use them. The listener is read when the task
		// runs, not when it is posted.
		final String r_udn_save = r_udn;
		final int state_save = state;
		handler.post(new Runnable() {

			@Override
			public void run() {
				if (mTransportStateChangedListener != null) {
					mTransportStateChangedListener.onTransportStateChanged(
							r_udn_save, state_save);
				}
			}
		});
	}

	/**
	 * Renderer and server additions and removals are ignored while the control point is not
	 * running.
	 */
	public void AddRenderer(String title, String udn) {
		if (mCP.isServerRunning()) {
			Utility.LogD(kUpnpLogTag, "add render " + title + " " + udn);
			mCP.AddRenderer(title, udn);
		}
	}

	public void RemoveRenderer(String title) {
		if (mCP.isServerRunning()) {
			Utility.LogD(kUpnpLogTag, "remove render " + title);
			mCP.RemoveRenderer(title);
		}
	}

	public Object AddServer(String title, String udn) {
		Object obj = null;
		if (mCP.isServerRunning()) {
			Utility.LogD(kUpnpLogTag, "add server " + title + " " + udn);
			obj = mCP.AddServer(title, udn);
			try {
				// The device is looked up by title after the control point adds it and is
				// registered with the proxy. A cast failure is caught and printed.
				NetShareDevice device = (NetShareDevice) mCP.getServers().get(title);
				NetShareDeviceProxy.getInstance().addDevice(device);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return obj;
	}

	public void RemoveServer(String title) {
		if (mCP.isServerRunning()) {
			Utility.LogD(kUpnpLogTag, "remove server " + title);
			try {
				// Removed from the proxy first, because the lookup by title needs the control
				// point entry to still exist.
				NetShareDevice device = (NetShareDevice) mCP.getServers().get(title);
				NetShareDeviceProxy.getInstance().removeDevice(device);
			} catch (Exception e) {
				e.printStackTrace();
			}
			mCP.RemoveServer(title);
		}
	}

	public void AddServerItem(Object obj, String title, String objectid,
			String res, int upnptype, String protocol, String time) {
		if (mCP.isServerRunning()) {
			Utility.LogD(kUpnpLogTag, "add server item " + title + " "
					+ objectid + " " + res);
			mCP.AddServerItem(obj, title, objectid, res, upnptype, protocol,
					time);
		}
	}

	/**
	 * Returns 0 when the media server is not running.
	 */
	public Integer BrowseChildren(String id, int start, int reqcount, int data) {
		if (mMediaServer.isServerRunning()) {
			Utility.LogD(kUpnpLogTag, "BrowseChildren " + id);
			return mMediaServer.BrowseChildren(id, start, reqcount, data);
		}
		return 0;
	}

	/**
	 * Supplies the device identity, share name, bind address, web directory and file lookup that
	 * start and GetUpnpFileInfo read.
	 */
	public interface UpnpConfigProvider {
		String getMyUUID();

		String getShareName();

		InetAddress getBindIPAddress();

		String getWebDir();

		String getUpnpFileInfo(String file_id);
	}

	public interface TransportStateChangedListener {
		public void onTransportStateChanged(String udn, int state);
	}

	private class DefualtUpnpConfigProvider implements UpnpConfigProvider {
		@Override
		public String getMyUUID() {
			return BaseSetting.getMyUUID();
		}

		@Override
		public String getShareName() {
			// Passes Build.MODEL as the default value for the "config_sharename" setting.
			return BaseSetting.getConfig("config_sharename", Build.MODEL);
		}

		@Override
		public InetAddress getBindIPAddress() {
			return Utility.getCurrentIp();
		}

		@Override
		public String getUpnpFileInfo(String file_id) {
			// Returns an empty string when there is no content provider, and throws for m3u8cache
			// ids. Any other id is parsed with Utility.parseInt and mapped to a file path.
			String foo = new String();
			if (BaseContentProvider.Default == null)
				return foo;
			if (file_id.startsWith("m3u8cache")) {

				throw new UnsupportedOperationException("not implement m3u8cache this version");

			} else {
				String f = BaseContentProvider.Default.getFilePathById(Utility
						.parseInt(file_id));
				return f;
			}

		}

		@Override
		public String getWebDir() {
			return BaseSetting.getWebDir();
		}

	}

	@Override
	public int getManagerType() {
		return 0;
	}

	@Override
	public void refreshShareDevice() {
		if (mCP.isServerRunning()) {
			mCP.refreshDeviceList(1);
		}
	}

	@Override
	public List<NetShareDevice> getShareDevice() {
		// Returns a new list that is empty when the control point is not running. Otherwise it
		// holds the server entries that are NetShareDevice instances.
		List<NetShareDevice> sds = new ArrayList<NetShareDevice>();
		if (mCP.isServerRunning()) {
			Object[]    devices = mCP.getServers().values().toArray(new Device[0]);
			for( Object obj : devices )
			{
				if( obj instanceof NetShareDevice )
				{
					sds.add((NetShareDevice)obj);
				}
			}
		}
		return sds;
	}
}
