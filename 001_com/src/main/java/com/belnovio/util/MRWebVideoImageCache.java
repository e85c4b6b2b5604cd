/*
 * Adds a disk layer for web-video icons on top of the in-memory cache, which keys each bitmap by
 * the video's icon string. Reading tries memory first, then decodes a file whose path
 * WebVideo.getIconPath builds from the icon string for posters or from the video id otherwise.
 * Writing saves the bitmap as PNG to that path and puts it in memory only after the file is
 * closed. The overloads without isPoster use the id-based path.
 */
package com.belnovio.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.belnovio.android.util.Utility;
import com.belnovio.model.WebVideo;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class MRWebVideoImageCache extends MRImageCache {
	public Bitmap getImageByWebVideo(WebVideo webVideo){
		return getImageByWebVideo(webVideo, false);
	}

	public Bitmap getImageByWebVideo(WebVideo webVideo, boolean isPoster) {
		Bitmap bmp = null;
		// Returns null at once for a video with no icon, since the icon string is the memory key.
		if(webVideo.icon == null || webVideo.icon.length() <=0)
			return bmp;
		bmp = getImage(webVideo.icon);
		// A bitmap decoded from disk is returned but not stored in memory here. Only
		// setImageByWebVideo fills the memory cache.
		if (bmp == null) {
			try {
				String path = null;
				if (isPoster) {
					path = WebVideo.getIconPath(webVideo.icon);
				} else {
					path = WebVideo.getIconPath(webVideo.id);
				}
				File file = new File(path);
				if (file.exists()) {
					bmp = BitmapFactory.decodeFile(path);
				}
			} catch (OutOfMemoryError err) {
				err.printStackTrace();
				System.gc();
				recycle();
			} catch (Exception ex) {
			}
		}
		
		return bmp;
	}

	public boolean setImageByWebVideo(WebVideo webVideo, Bitmap bmp) {
		return setImageByWebVideo(webVideo, bmp, false);
	}

	public boolean setImageByWebVideo(WebVideo webVideo, Bitmap bmp, boolean isPoster) {
		boolean successed = false;
		String path = null;
		if (isPoster) {
			path = WebVideo.getIconPath(webVideo.icon);
		} else {
			path = WebVideo.getIconPath(webVideo.id);
		}
		File file = new File(path);

		BufferedOutputStream stream;
		try {
			stream = new BufferedOutputStream(new FileOutputStream(file));
		} catch (FileNotFoundException e) {
			return successed;
		}

		// PNG is lossless, so the quality value of 100 has no effect.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
		try {
			stream.flush();
		} catch (IOException e) {
			Utility.closeStream(stream);
			return successed;
		}
		try {
			stream.close();
			// Stored under the icon string even when the file path was built from the id, so
			// getImageByWebVideo finds it either way.
			setImage(webVideo.icon, bmp);
			successed = true;
		} catch (IOException e1) {
		}
		return successed;
	}
}
