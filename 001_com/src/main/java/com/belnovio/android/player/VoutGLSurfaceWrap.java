/*
 * Holds the Java side of a native GL video output: a pointer to the native object, a surface
 * helper created from the application context, and a state value that resetState sets back to 1.
 * The native methods take the pointer as an argument, and setVideoAspect passes the stored one, so
 * setNativePtr has to be called before setVideoAspect; until then it passes 0.
 */
package com.belnovio.android.player;

import com.belnovio.android.surface.PlayerSurfaceHelper;
import com.belnovio.android.util.Utility;

/**
 * JNI wrapper around the native GL video output.
 */
public class VoutGLSurfaceWrap {
	/**
	 * Created by the first getInstance call and reused afterwards.
	 */
	private static VoutGLSurfaceWrap instance = null;
	
	private int state = 1;
	private PlayerSurfaceHelper helper;
	private long nativePtr = 0;

	public VoutGLSurfaceWrap(){
		helper = PlayerSurfaceHelper.create(Utility.getContext());
	}
	
	public static VoutGLSurfaceWrap getInstance(){
		if(instance == null)
			instance = new VoutGLSurfaceWrap();
		return instance;
	}
	
	public final void setVideoAspect(float ar) {
		nativeSetVideoAspect(nativePtr, ar);
	}
	
	public final void setNativePtr(long ptr) {
		nativePtr = ptr;
	}
	
	public final PlayerSurfaceHelper getHelper() {
		return helper;
	}
	
	public final void resetState() {
		state = 1;
	}
	
	public native void nativeOnSurfaceChanged(long ptr, int width, int height);
	public native void nativeOnDrawFrame(long ptr);
	public native long nativeOnCreate(int injectionId1, int injectionId2);
	public native void nativeSetVideoTexture(long ptr, int texObj);
	public native void nativeSetVideoAspect(long ptr, float ar);
	public native void nativeOnDestroy(long ptr);
	public native void nativeOnLastHeadView(long ptr, float [] headView);
}
