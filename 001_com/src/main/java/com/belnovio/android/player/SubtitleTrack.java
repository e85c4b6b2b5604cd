package com.belnovio.android.player;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A subtitle track embedded in the open media: the index the player selects it by (-1 is off)
 * and its language.
 */
public class SubtitleTrack {
	public int index;
	public String language;

	/**
	 * Same JSON form as AudioStarck.getGetAudioTracks; null or unreadable data gives null.
	 */
	public static ArrayList<SubtitleTrack> getSubtitleTracks(byte[] data) {
		try {
			JSONArray array = new JSONArray(new String(data, "UTF-8"));
			ArrayList<SubtitleTrack> tracks = new ArrayList<SubtitleTrack>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				SubtitleTrack track = new SubtitleTrack();
				track.index = item.getInt("index");
				track.language = item.optString("language");
				tracks.add(track);
			}
			return tracks;
		} catch (Exception e) {
			return null;
		}
	}
}
