package com.belnovio.android.net.share;

/**
 * The native Samba client (in the player library that BaseContentProvider.loadPlayerLibrary
 * loads). Directory listings are JSON arrays of {type, name}; handles above 0 are valid.
 */
public class SambaNativeHelper {
	public static native int sambaInit(SambaManager manager, String appPath);

	public static native void sambaDestroy();

	public static native int sambaOpendir(String url, String user, String password);

	public static native String sambaGetdents(int dir);

	public static native void sambaClosedir(int dir);

	public static native int sambaGetLastError();

	public static native String sambaWrapfile(String encodedUri, String mediaWebRoot);
}
