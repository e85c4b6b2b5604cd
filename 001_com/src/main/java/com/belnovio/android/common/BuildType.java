package com.belnovio.android.common;

/**
 * The ordinal is compared with the BUILD_TYPE manifest metadata, so the order is fixed.
 */
public enum BuildType {
	None, Official, Beta, Dev;

	public static BuildType parse(String s) {
		for (BuildType t : values())
			if (t.name().equalsIgnoreCase(s))
				return t;
		return None;
	}
}
