package com.belnovio.android.ad.model;

/**
 * Where an ad is shown.
 */
public enum AdPosition {
	Startup
}
