package com.belnovio.android.model;

/** Ordered by rising quality; the int value is the ordinal. */
public enum VideoDefinition {
	VideoDefinition_None, VideoDefinition_SD, VideoDefinition_HD, VideoDefinition_HD2, VideoDefinition_BluRay;

	public static int intValue(VideoDefinition vd) {
		return vd.ordinal();
	}

	public static VideoDefinition valueOfInt(int value) {
		return value > 0 && value < values().length ? values()[value] : VideoDefinition_None;
	}
}
