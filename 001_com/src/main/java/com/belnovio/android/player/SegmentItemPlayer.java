/*
 * Wraps one MediaPlayer whose preparation starts asynchronously in the constructor, so Play,
 * Pause, Seek and the getters may arrive before it is ready. The _playing flag records the wish to
 * play, and onPrepared starts playback if it is set. Until the player is prepared, Seek is ignored
 * and GetPos and GetDuration return 0.
 */
package com.belnovio.android.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.belnovio.android.util.Utility;

/**
 * Plays one segment of a SegmentPlayer with the system MediaPlayer on its own SurfaceView. It
 * tells the SegmentPlayer the video size (EVENT_VIDEOSIZE_CHANGED) and the segment's end
 * (EVENT_PLAYNEXT_ITEM). Positions are in milliseconds.
 */
public class SegmentItemPlayer implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnVideoSizeChangedListener {
	public SurfaceView mSurfaceView;
	private MediaPlayer _player = new MediaPlayer();
	private boolean _prepared = false;
	private boolean _playing = false;
	/**
	 * Set when the data source cannot be set; the next Play then reports the segment as finished
	 * so the next segment is taken.
	 */
	private boolean _failed = false;

	public SegmentItemPlayer(String url, Context context) {
		mSurfaceView = new SurfaceView(context);
		mSurfaceView.getHolder().addCallback(this);
		_player.setOnPreparedListener(this);
		_player.setOnCompletionListener(this);
		_player.setOnVideoSizeChangedListener(this);
		try {
			_player.setDataSource(url);
			_player.prepareAsync();
		} catch (Exception e) {
			Utility.LogE("SegmentItemPlayer", e.toString());
			_failed = true;
		}
	}

	public void Play() {
		_playing = true;
		if (_failed) {
			_failed = false;
			// The flag is cleared first, so a repeated Play sends only one EVENT_PLAYNEXT_ITEM for
			// a segment that failed to open.
			send(SegmentPlayer.EVENT_PLAYNEXT_ITEM, 0, 0);
		}
		if (_prepared)
			_player.start();
	}

	public void Pause() {
		_playing = false;
		if (_prepared)
			_player.pause();
	}

	public void Close() {
		mSurfaceView.getHolder().removeCallback(this);
		// Cleared before release, so later Play, Pause, Seek and getter calls skip the released
		// player.
		_prepared = false;
		_player.release();
	}

	public void Seek(int msec) {
		if (_prepared)
			_player.seekTo(msec);
	}

	public int GetPos() {
		return _prepared ? _player.getCurrentPosition() : 0;
	}

	public int GetDuration() {
		return _prepared ? _player.getDuration() : 0;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		_prepared = true;
		if (_playing)
			mp.start();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		send(SegmentPlayer.EVENT_PLAYNEXT_ITEM, 0, 0);
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		send(SegmentPlayer.EVENT_VIDEOSIZE_CHANGED, width, height);
	}

	private void send(int what, int arg1, int arg2) {
		SegmentPlayer owner = SegmentPlayer.getInstance();
		// Events are dropped when no SegmentPlayer instance exists.
		if (owner != null)
			owner.mSegmentPlayerHander.obtainMessage(what, arg1, arg2).sendToTarget();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The display is attached once the surface exists and is detached when the surface is
		// destroyed.
		_player.setDisplay(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		_player.setDisplay(null);
	}
}
