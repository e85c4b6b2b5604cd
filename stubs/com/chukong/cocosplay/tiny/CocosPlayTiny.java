/*
 * Stand-in for the CocosPlay game SDK (a game engine and its server, not rebuilt). init keeps the
 * cache root; this process is never the SDK's game process.
 */
package com.chukong.cocosplay.tiny;

import android.content.Context;

public class CocosPlayTiny {
	private static String sRootPath;

	public static void init(Context context, String channelId, String rootPath) {
		sRootPath = rootPath;
	}

	public static boolean isCocosPlayProcess(Context context) {
		return false;
	}

	public static String getRootPath() {
		return sRootPath;
	}
}
