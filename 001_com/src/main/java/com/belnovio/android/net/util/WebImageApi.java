/*
 * Downloads images over HTTP on a shared pool, then posts the bytes to the main looper so the
 * callback can touch the ImageView. A failed download, a non-200 answer or a null callback
 * produces no call at all. clearQueue drops only queued work, so downloads already running still
 * finish and deliver.
 */
package com.belnovio.android.net.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Fetches images on a background queue and hands the bytes to the callback on the main thread. */
public class WebImageApi {
	public interface ImageCallback {
		void imageLoaded(ImageView imageView, byte[] buffer, String imageUrl);
	}

	/**
	 * Core and maximum size are both 2 and the queue has no bound, so at most two downloads run at
	 * once and the rest wait.
	 */
	private static final ThreadPoolExecutor _queue = new ThreadPoolExecutor(2, 2, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

	public static void downloadImage(final ImageView imageView, final String url, final ImageCallback callback) {
		_queue.execute(new Runnable() {
			@Override
			public void run() {
				final byte[] data = download(url);
				if (data != null && callback != null) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							callback.imageLoaded(imageView, data, url);
						}
					});
				}
			}
		});
	}

	/** Drops the downloads not yet started. */
	public static void clearQueue() {
		_queue.getQueue().clear();
	}

	private static byte[] download(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection)new URL(url).openConnection();
			// Any code other than 200 counts as failure and returns null.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) > 0)
				out.write(buffer, 0, len);
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// disconnect runs on every path, including the early null return and the exception.
			if (conn != null)
				conn.disconnect();
		}
	}
}
