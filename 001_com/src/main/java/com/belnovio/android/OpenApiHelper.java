package com.belnovio.android;

/**
 * Rewrites a video URL of a partner's open API into a playable one. No partner API is joined to
 * this project, so every URL is kept as it is (null).
 */
public class OpenApiHelper {
	public static String parserVideoUrl(String videoSrc) {
		return null;
	}
}
