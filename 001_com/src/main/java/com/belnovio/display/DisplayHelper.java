/*
 * Reads the width and height in pixels from the display metrics of the context Utility.getContext
 * returns, fresh on each call.
 */
package com.belnovio.display;

import com.belnovio.android.util.Utility;

/**
 * The screen size in pixels.
 */
public class DisplayHelper {
	public static int getScreenWidth() {
		return Utility.getContext().getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight() {
		return Utility.getContext().getResources().getDisplayMetrics().heightPixels;
	}
}
