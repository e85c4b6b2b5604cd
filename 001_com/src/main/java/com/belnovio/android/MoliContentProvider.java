/*
 * Supplies the MoliVideo data behind a shared content-provider base: the database instance, video
 * file paths looked up by id, the download cache pointer, m3u8 download details and player library
 * reloads.
 */
package com.belnovio.android;

import android.content.Context;

import com.belnovio.android.common.AppType;
import com.belnovio.android.common.BaseContentProvider;
import com.belnovio.android.net.share.SambaAuthorizeManager;
import com.belnovio.android.util.DBApi;
import com.belnovio.android.util.Utility;
import com.belnovio.model.Downloading;
import com.belnovio.model.FileItem;
import com.belnovio.util.DatabaseHelper;
import com.belnovio.util.DownloadHelper;
import com.belnovio.util.VideoData;

import java.io.InputStream;
import java.util.ArrayList;

public class MoliContentProvider extends BaseContentProvider {
	/**
	 * Fills the global context and app type only when they are missing or different, so repeated
	 * calls leave an already set state alone.
	 */
	public void check(Context context) {
			if (Utility.getContext() == null && context != null)
				Utility.setContext(context.getApplicationContext());
			if (Utility.getAppType() != AppType.MoliVideo)
				Utility.setAppType(AppType.MoliVideo);
	}

	@Override
	public DBApi getDB() {
		return DatabaseHelper.getInstance();
	}

	@Override
	public String getFilePathById(int id) {
		String filePath =  new String();
		ArrayList<FileItem> files = VideoData.getAllVideoFiles();
		for(FileItem file : files)
		{
			if(file.Id == id)
			{
				filePath = file.FilePath;
				break;
			}
		}
		return filePath;
	}

    @Override
    public void loadPlayerLibrary() {
        LibraryManager.reloadLibs();
    }

	@Override
	public int getCacheManager() {
		return DownloadHelper.getInstance().getCatcherPtr();
	}

	@Override
	public String[] getDownloading(int id) {
		String[] downloading = null;
		Downloading d = Downloading.getDownloadingById(id);
		if (d != null)
			downloading = new String[] {d.url, Downloading.getM3u8Folder(id)};
		return downloading;
	}

	@Override
	public InputStream getSmbConf() {
		return null;
	}

    @Override
    public void showSambaAuthoDialog(Context context, String path, SambaAuthorizeManager.SambaAuthorizeCallback callback) {
    }

    @Override
    public void showSambaErrorDialog(Context context, int errorCode, Runnable callback) {
    }
}
