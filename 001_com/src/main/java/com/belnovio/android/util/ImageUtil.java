/*
 * Loads images as Bitmaps from a local file path or an HTTP URL, with the local file acting as a
 * cache. setImage and getBitmap share one lookup order: decode the local file if it exists.
 * Failing that, they decode straight from the URL when no local path is given, or download the URL
 * to the local path and then decode that file. All network and disk work runs on the calling
 * thread; only setImage's final setImageBitmap is handed to Utility.runInUIThread.
 */
package com.belnovio.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageUtil {
	/**
	 * Copies the URL's body to localImage with 10-second connect and read timeouts, and returns
	 * without touching the file when Utility.checkRealNetwork reports no network.
	 */
	public static void downloadImageFromWeb(String imageUrl, String localImage) throws IOException {
		if(!Utility.checkRealNetwork()){
			return;
		}
		File localFile = new File(localImage);
		InputStream in = null;
		DataInputStream dis = null;
		FileOutputStream fos = null;
		HttpURLConnection conn = null;
		boolean success = false;
		try {
			URL url = new URL(imageUrl);
			conn = (HttpURLConnection) url.openConnection();
			if (conn != null) {
				conn.setReadTimeout(10000);
				conn.setConnectTimeout(10000);
				Object obj = conn.getContent();
				in = (InputStream) obj;
			}
			dis = new DataInputStream(in);
			fos = new FileOutputStream(localFile);
			if (fos != null && dis != null) {
				int contentLen = conn.getContentLength();
				int readLen = 0;
				byte[] bt = new byte[1024];
				int byteread = 0;
				while ((byteread = dis.read(bt)) != -1) {
					fos.write(bt, 0, byteread);
					readLen += byteread;
				}
				// The copy counts as complete only when the bytes read equal the server's
				// Content-Length exactly; for example, 2048 bytes read against a declared 2048
				// keeps the file, and any other total leads to the deletion below.
				if (readLen == contentLen) {
					success = true;
				}
			}
		} finally {
			Utility.closeStream(fos);
			Utility.closeStream(dis);
			Utility.closeStream(in);
			if(conn != null){
				try{
					conn.disconnect();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			// A copy that fell short of the declared length, or that an IOException cut off, is
			// deleted here, so no partial image stays at the local path.
			if (!success) {
				Utility.deleteFile(localFile);
			}
		}
	}

	/**
	 * Returns null for an empty path or a missing file, and passes on the null BitmapFactory
	 * yields for data it cannot decode; the stream is closed in either case.
	 */
	public static Bitmap readBitmapFromLocal(String localImage) throws IOException {
		if (!Utility.stringIsEmpty(localImage)) {
			File image = new File(localImage);
			if (image.exists()) {
				FileInputStream fis = null;
				Bitmap result = null;
				try {
					fis = new FileInputStream(image);
					result = BitmapFactory.decodeStream(fis);
				} finally {
					Utility.closeStream(fis);
				}
				return result;
			}
		}
		return null;
	}

	/**
	 * Decodes directly from the response without caching, using 1-second timeouts; any exception
	 * in the try block, such as a timeout or a malformed URL, is caught and turned into a null
	 * result.
	 */
	public static Bitmap readBitmapFromWeb(String imageUrl) throws IOException {
		Bitmap imageBitmap = null;
		InputStream in = null;
		HttpURLConnection con = null;
		try {
			URL url = new URL(imageUrl);
			if (null != url) {
				con = (HttpURLConnection) url.openConnection();
			}
			if (con != null) {
				con.setReadTimeout(1000);
				con.setConnectTimeout(1000);
				Object obj = con.getContent();
				in = (InputStream) obj;
				imageBitmap = BitmapFactory.decodeStream(in);
			}
		} catch (Exception e) {
			imageBitmap = null;
		} finally {
			Utility.closeStream(in);
			if (con != null) {
				try {
					con.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return imageBitmap;
	}

	/**
	 * Does nothing for a null view and leaves the view unchanged when no bitmap could be loaded;
	 * load errors are printed, not thrown.
	 */
	public static void setImage(final ImageView imageView, String imageUrl, String localImage) {
		if (imageView != null) {
			Bitmap bitmap = null;
			try {
				if (Utility.isFileExists(localImage)) {
					bitmap = ImageUtil.readBitmapFromLocal(localImage);
				}
				if (bitmap == null) {
					if (Utility.stringIsEmpty(localImage)) {
						bitmap = ImageUtil.readBitmapFromWeb(imageUrl);
					} else {
						ImageUtil.downloadImageFromWeb(imageUrl, localImage);
						bitmap = ImageUtil.readBitmapFromLocal(localImage);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			final Bitmap finalBitmap = bitmap;
			if (finalBitmap != null && imageView != null)
				Utility.runInUIThread(new Runnable() {
					@Override
					public void run() {
						imageView.setImageBitmap(finalBitmap);
					}
				});
			else if (finalBitmap != null)
				finalBitmap.recycle();
		}
	}

	/**
	 * Same lookup as setImage, but returns the bitmap to the caller, or null when every source
	 * failed.
	 */
	public static Bitmap getBitmap(String imageUrl, String localImage) {
		Bitmap bitmap = null;
		try {
			if (Utility.isFileExists(localImage)) {
				bitmap = ImageUtil.readBitmapFromLocal(localImage);
			}
			if (bitmap == null) {
				if (Utility.stringIsEmpty(localImage)) {
					bitmap = ImageUtil.readBitmapFromWeb(imageUrl);
				} else {
					ImageUtil.downloadImageFromWeb(imageUrl, localImage);
					bitmap = ImageUtil.readBitmapFromLocal(localImage);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}
}
