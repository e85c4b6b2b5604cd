package com.belnovio.android.player;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.view.Surface;

/**
 * The external GL texture a VrSystemPlayer's MediaPlayer renders into (must be made on the GL
 * thread): init() creates the texture and its SurfaceTexture, draw() latches the newest frame.
 */
public class VrSurfaceView {
	public Surface surface;
	public SurfaceTexture mSurfaceTexture;
	private int mTextureId;

	public void init() {
		int[] ids = new int[1];
		GLES20.glGenTextures(1, ids, 0);
		mTextureId = ids[0];
		mSurfaceTexture = new SurfaceTexture(mTextureId);
	}

	public int getTextureId() {
		return mTextureId;
	}

	public void draw() {
		if (mSurfaceTexture != null)
			mSurfaceTexture.updateTexImage();
	}

	/** Stops the stream into the texture: the surface the player was given is released. */
	public void StopStm() {
		if (surface != null)
			surface.release();
		surface = null;
	}

	public void release() {
		StopStm();
		if (mSurfaceTexture != null)
			mSurfaceTexture.release();
		mSurfaceTexture = null;
		if (mTextureId != 0)
			GLES20.glDeleteTextures(1, new int[] { mTextureId }, 0);
		mTextureId = 0;
	}
}
