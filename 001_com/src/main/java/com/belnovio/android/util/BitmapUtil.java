package com.belnovio.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;

public class BitmapUtil {
	/**
	 * Decodes an image file, keeping one pixel in sampleSize along each side.
	 */
	public static Bitmap decodeFile(String path, int sampleSize, Bitmap.Config config) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		options.inPreferredConfig = config;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null)
			throw new IOException("cannot decode " + path);
		return bitmap;
	}
}
