package com.belnovio.android.player;

import android.view.SurfaceView;

/**
 * What a player tells its screen: the surface to show, play, pause, close, errors and the video
 * aspect. onSetProgress has an empty default, since only VrSystemPlayer reports progress.
 */
public interface OnPlayerEventListener {
	void onPlayerPlay(BasePlayer player, String name);

	void onPlayerPause();

	void onPlayerClose();

	void onPlayerError(int code);

	void onCreateSurfaceView(SurfaceView view);

	void onSetVideoAspect(BasePlayer player);

	default void onSetProgress(BasePlayer player) {
	}
}
