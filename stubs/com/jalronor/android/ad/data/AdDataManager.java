/*
 * Stand-in for the ad data service (not rebuilt): there is never an ad to show.
 */
package com.jalronor.android.ad.data;

import com.belnovio.android.ad.model.AdItem;
import com.belnovio.android.ad.model.AdPosition;

public class AdDataManager {
	public static AdItem getAd(AdPosition position) {
		return null;
	}
}
