package com.belnovio.android.common;

/**
 * The CPU flavour of the native libraries; name() is sent to the servers.
 */
public enum LibType {
	Unknown, Libv7aneon, Libv7avfpv3, Libv7a, Libv6vfp, Libv6, Libv5tevfp, Libv5te, Libx86
}
