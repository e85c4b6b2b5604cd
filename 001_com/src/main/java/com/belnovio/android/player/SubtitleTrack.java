package com.belnovio.android.player;

import java.util.ArrayList;

/**
 * A subtitle track embedded in the open media: the index the player selects it by (-1 is off)
 * and its language.
 */
public class SubtitleTrack extends AudioStarck {
	/**
	 * Same JSON form as AudioStarck.getGetAudioTracks; null or unreadable data gives null.
	 */
	public static ArrayList<SubtitleTrack> getSubtitleTracks(byte[] data) {
		return parseTracks(data, SubtitleTrack::new);
	}
}
