package com.belnovio.android.player;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.function.Supplier;

/**
 * An audio track of the open media: the index the player selects it by and its language.
 */
public class AudioStarck {
	public int index;
	public String language;

	/**
	 * The player's track list is JSON text: an array of {"index", "language"} objects. Null or
	 * unreadable data gives null, which means no track menu.
	 */
	public static ArrayList<AudioStarck> getGetAudioTracks(byte[] data) {
		return parseTracks(data, AudioStarck::new);
	}

	static <T extends AudioStarck> ArrayList<T> parseTracks(byte[] data, Supplier<T> make) {
		try {
			JSONArray array = new JSONArray(new String(data, "UTF-8"));
			ArrayList<T> tracks = new ArrayList<T>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				T track = make.get();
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
