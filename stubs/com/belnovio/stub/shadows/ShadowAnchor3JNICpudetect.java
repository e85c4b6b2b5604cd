/*
 * Stand-in for the native CPU probe (a Robolectric shadow): reports an ARMv7 CPU with NEON, the
 * flavour whose player libraries the other native stand-ins serve.
 */
package com.belnovio.stub.shadows;

import com.belnovio.android.player.Anchor3JNICpudetect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Anchor3JNICpudetect.class)
public class ShadowAnchor3JNICpudetect {
	@Implementation
	protected String getCPUProcessor() {
		return "ARMv7 Processor rev 0 (v7l)";
	}

	@Implementation
	protected String getCPUArch() {
		return "7";
	}

	@Implementation
	protected String getCPUFeature() {
		return "neon vfpv3 vfp";
	}

	@Implementation
	protected boolean isSupportCpu(String abi) {
		return "armeabi-v7a".equals(abi);
	}

	@Implementation
	protected boolean isSupportNeon() {
		return true;
	}

	@Implementation
	protected boolean isSupportVFPV3() {
		return true;
	}

	@Implementation
	protected boolean isSupportVFP() {
		return true;
	}

	@Implementation
	protected boolean isSupportX86() {
		return false;
	}
}
