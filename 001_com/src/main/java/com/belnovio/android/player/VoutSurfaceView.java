package com.belnovio.android.player;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

/**
 * The surface a player draws into. Surface changes go to the player's OnSurfaceChange (a null
 * holder when the surface is destroyed); destory() detaches it from its player and its parent.
 */
public class VoutSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	public SurfaceHolder holder;
	private BasePlayer _player;

	public VoutSurfaceView(Context context, BasePlayer player) {
		super(context);
		_player = player;
		holder = getHolder();
		holder.addCallback(this);
	}

	public void destory() {
		holder.removeCallback(this);
		_player = null;
		if (getParent() instanceof ViewGroup)
			((ViewGroup) getParent()).removeView(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
		if (_player != null)
			_player.OnSurfaceChange(surfaceHolder, width, height);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		if (_player != null)
			_player.OnSurfaceChange(null, 0, 0);
	}
}
