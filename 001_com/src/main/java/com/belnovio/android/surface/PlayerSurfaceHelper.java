package com.belnovio.android.surface;

import android.content.Context;

/**
 * The helper the GL video output (VoutGLSurfaceWrap) is created with; it keeps the context the
 * output draws for.
 */
public class PlayerSurfaceHelper {
	private final Context mContext;

	private PlayerSurfaceHelper(Context context) {
		mContext = context;
	}

	public static PlayerSurfaceHelper create(Context context) {
		return new PlayerSurfaceHelper(context);
	}
}
