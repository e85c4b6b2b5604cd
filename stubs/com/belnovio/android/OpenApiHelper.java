/*
 * Stand-in for a partner's open video API (outside service, not to be had): it would turn a partner's
 * video URL into a playable one; here every URL is kept as it is (null).
 */
package com.belnovio.android;

public class OpenApiHelper {
	public static String parserVideoUrl(String videoSrc) {
		return null;
	}
}
