package com.belnovio.android.net.share;

/**
 * The native UPnP stack (in the player library): the local media server, the control point and
 * rendering. Handles are non-zero when valid; the stack calls the manager object it is opened with
 * back on its own threads (AddRenderer, AddServer, AddServerItem, TransportStateChanged, ...).
 */
public class UpnpNativeHelper {
	public static native int StartMediaServer(Object manager, String ip);

	public static native void StopMediaServer(int handle);

	public static native String RenderingResourceAbsURL(int handle, String contentId);

	public static native String GetMediaWebRoot(int handle);

	public static native void RenderingPlaylistOpen(int cacheManager, String uri, String url, String dest, String wrapUrlDecoded);

	public static native int RenderingPlaylistIsm3u8(int cacheManager, String uri);

	public static native String RenderingPlaylistGetm3u8host(int cacheManager, String uri);

	public static native int IsMiniServerRunning();

	public static native int OpenControlPoint(Object manager, String ip);

	public static native void CloseControlPoint(int handle);

	public static native int SearchDevice(int handle, int deviceTypes);

	public static native void RefreshDeviceList(int handle, int seconds, int deviceTypes);

	public static native void RemoveRendererDevice(int handle, String udn);

	public static native int StartRendering(int hControl, int hServer, String rendererUdn, String serverUdn, String resUrl, String filePath,
			String title, int isHttp, String oobDestination, int useCache, String cuid);

	public static native int RenderingGetConnectionId(int handle, String udn);

	public static native int RenderingSeek(int handle, String udn, int connectionId, int seconds);

	public static native void RenderingPlay(int handle, String udn, int connectionId);
}
