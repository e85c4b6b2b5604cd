/*
 * Holds decoded bitmaps keyed by URI in soft references, so the garbage collector may drop them
 * under memory pressure. A separate map keeps a request status for each URI. getImage returns null
 * both for URIs never stored and for bitmaps already collected. recycle empties both maps but does
 * not recycle the bitmaps themselves.
 */
package com.belnovio.util;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;

public class MRImageCache {
	public static final int IMAGESTATUS_UNKNOWN = 0;
	public static final int IMAGESTATUS_REQUESTING = 1;
	public static final int IMAGESTATUS_REQUESTED = 2;
	/**
	 * Static, so every instance shares this one lock.
	 */
	private static Object _lockobj = new Object();
	ConcurrentHashMap<String, SoftReference<Bitmap>> _imageCache;
	ConcurrentHashMap<String, Integer> _imageStatus;
	public MRImageCache()
	{
		_imageCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>();
		_imageStatus = new ConcurrentHashMap<String, Integer>();
	}
	public Bitmap getImage(String uri)
	{
		SoftReference<Bitmap> ref = _imageCache.get(uri);
		if(ref != null)
		{
			Bitmap value = ref.get();
			if(value != null)
				return value;
		}
		return null;
	}
	public void setImage(String uri, Bitmap bmp)
	{
		if(bmp != null)
		{
			synchronized (_lockobj) {
				if(!_imageCache.contains(uri))
					_imageCache.put(uri, new SoftReference<Bitmap>(bmp));
			}
		}
	}
	public void setImageStatus(String uri, int status)
	{
		_imageStatus.put(uri, status);
	}
	public Integer getImageStatus(String uri)
	{
		// The UNKNOWN default is overwritten at once. The null check on return is what supplies
		// UNKNOWN for URIs that were never set.
		Integer status = Integer.valueOf(IMAGESTATUS_UNKNOWN);
		status = _imageStatus.get(uri);
		return status == null ? IMAGESTATUS_UNKNOWN : status;
	}
	public void recycle()
	{
		_imageCache.clear();
		_imageStatus.clear();
	}
}
