/*
 * Holds a brightness level out of maxBrightness, which defaults to 10. setCurrentBrightness saves
 * the level to the config_brightness setting unless it is called with isPlayerStart true. toString
 * shows the level times ten, e.g. 7 gives 70.
 */
package com.belnovio.model;

import android.content.Context;

import com.belnovio.android.util.Utility;
import com.belnovio.util.Setting;
import com.molivideo.android.R;

public class Brightness {
	private int maxBrightness = 10;
	private int currentBrightness = 0;

	public void setMaxBrightness(int brightness) {
		maxBrightness = brightness;
	}

	public void setCurrentBrightness(boolean isPlayerStart, int brightness) {
		currentBrightness = brightness;
		if (!isPlayerStart)
			Setting.setConfig("config_brightness", String.valueOf(currentBrightness));
	}

	public int getMaxBrightness() {
		return maxBrightness;
	}

	public int getCurrentBrightness() {
		return currentBrightness;
	}

	@Override
	public String toString() {
		String title = "";
        Context context = Utility.getContext();
        if(context != null) {
			title = String
					.format(context.getString(R.string.angleinfo_brightness_title),
							currentBrightness * 10);
		}
		return title;
	}
}
