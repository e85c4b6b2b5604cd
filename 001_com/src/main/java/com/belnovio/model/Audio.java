/*
 * Wraps the system music-stream volume behind a small cache. The getters ask AudioManager only
 * while their cached value is still zero. setCurrentVolume writes straight through to the system,
 * and toString turns the level into a localized percent label. If there was no context at
 * construction, every system call is skipped and only cached values come back.
 */
package com.belnovio.model;

import android.content.Context;
import android.media.AudioManager;

import com.belnovio.android.util.Utility;
import com.molivideo.android.R;

public class Audio {
	/**
	 * Zero means the maximum has not been read from the system yet.
	 */
	private int maxVolume = 0;
	private int currentVolume = 0;
	private AudioManager mAudioManager = null;

	public Audio() {
        Context context = Utility.getContext();
        if(context != null)
			mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	public void setMaxVolume(int volume) {
		maxVolume = volume;
	}

	/**
	 * Flags 0 changes the level without showing the system volume UI or playing a sound.
	 */
	public void setCurrentVolume(int volume) {
		currentVolume = volume;
		if (mAudioManager != null)
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					currentVolume, 0);
	}

	public int getMaxVolume() {
		if (maxVolume == 0 && mAudioManager != null)
			maxVolume = mAudioManager
					.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		return maxVolume;
	}

	public int getCurrentVolume() {
		// A cached level of zero or less is read again on every call, so a muted stream queries
		// the system each time.
		if (currentVolume <= 0 && mAudioManager != null)
			currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		return currentVolume;
	}

	@Override
	protected void finalize() throws Throwable {
		mAudioManager = null;
		super.finalize();
	}

	@Override
	public String toString() {
		String title = "";
        Context context = Utility.getContext();
        if(context != null) {
			// Uses getMaxVolume(), reading it if needed; 7 of 15 gives (int)46.67 = 46.
			if (currentVolume > 0)
				title = String
						.format(context.getString(R.string.angleinfo_volume_title),
								(int) (currentVolume * 100.0f / getMaxVolume()));
			else
				title = context
						.getString(R.string.angleinfo_volume_title_slient);
		}
		return title;
	}
}
