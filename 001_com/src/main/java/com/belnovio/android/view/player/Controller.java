package com.belnovio.android.view.player;

import android.os.Message;

import com.belnovio.model.PlayItem;

/**
 * What the player's panels ask of the screen they control: the local player (PlayerController)
 * or a remote render (RenderControlActivity). Operation codes are the player's 1000-1031.
 */
public interface Controller {
	void onOperationClickListener(int operation, Object obj);

	int getVideoaspect();

	int getPos();

	int getDuration();

	void seek(int pos);

	void handleTouchEvent();

	boolean isLocked();

	boolean isRender();

	void updateBright(int bright);

	void updateVolume(int volume);

	boolean isPlaying();

	void sendMessage(Message msg);

	boolean hasBufferingEvent();

	boolean isInBackground();

	boolean isZooming();

	PlayItem getCurrentPlayItem();

	boolean isPlayerBuffering();
}
