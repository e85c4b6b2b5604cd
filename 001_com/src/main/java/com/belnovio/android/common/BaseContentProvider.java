package com.belnovio.android.common;

import android.content.Context;

import com.belnovio.android.net.share.SambaAuthorizeManager;
import com.belnovio.android.util.DBApi;

import java.io.InputStream;

/**
 * The app's data source for the shared layers; Default is set by the app at start.
 */
public abstract class BaseContentProvider {
	public static BaseContentProvider Default;

	public abstract DBApi getDB();

	public abstract String getFilePathById(int id);

	public abstract void loadPlayerLibrary();

	public abstract int getCacheManager();

	public abstract String[] getDownloading(int id);

	public abstract InputStream getSmbConf();

	public abstract void showSambaAuthoDialog(Context context, String path, SambaAuthorizeManager.SambaAuthorizeCallback callback);

	public abstract void showSambaErrorDialog(Context context, int errorCode, Runnable callback);
}
