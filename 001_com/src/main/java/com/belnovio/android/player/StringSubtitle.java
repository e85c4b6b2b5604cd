/*
 * Subtitle whose text is raw bytes with a start and a duration; type keeps its default 0, which
 * equals STRING_SUBTITLE.
 */
package com.belnovio.android.player;

import java.util.Arrays;

public class StringSubtitle extends Subtitle {
	public byte[] string;
	public StringSubtitle(byte[] string, long start, long duration) {
		this.string = string;
		this.start = start;
		this.duration = duration;
	}
	
	@Override
	public String toString() {
		return "StringSubtitle [string=" + Arrays.toString(string) + ", start=" + start + ", duration=" + duration + ", type=" + type + "]";
	}
}
