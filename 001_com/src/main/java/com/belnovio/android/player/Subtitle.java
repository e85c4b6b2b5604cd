/*
 * Base for subtitles, holding start, duration and a type code, with constants for string and image
 * kinds.
 */
package com.belnovio.android.player;

public abstract class Subtitle  {
	public static final int STRING_SUBTITLE = 0;
	public static final int IMG_SUBTITLE = 1;
	public long start;
	public long duration;
	public int type;
}
