package com.belnovio.android.player;

/**
 * The native CPU probe that picks the flavour of the player libraries.
 */
public class Anchor3JNICpudetect {
	static {
		System.loadLibrary("anchor3jni_cpudetect");
	}

	public native String getCPUProcessor();

	public native String getCPUArch();

	public native String getCPUFeature();

	public native boolean isSupportCpu(String abi);

	public native boolean isSupportNeon();

	public native boolean isSupportVFPV3();

	public native boolean isSupportVFP();

	public native boolean isSupportX86();
}
