package com.jalronor.android;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Keeps the bitmap the splash screen last showed.
 */
public class SplashBitmapHelper {
	private static Bitmap sSplashBitmap;

	public static void setSplashBitmap(Context context, Bitmap bitmap) {
		sSplashBitmap = bitmap;
	}
}
