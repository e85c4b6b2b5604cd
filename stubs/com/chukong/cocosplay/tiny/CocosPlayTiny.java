/*
 * Stand-in for the CocosPlay game SDK (a game engine and its server, not rebuilt). init keeps the
 * cache root; this process is never the SDK's game process. Preparing makes the root folder and
 * fails when it cannot. The game list is read from games.json beside this file, by its path
 * relative to the project folder (the working directory of every run). runGame makes the game's
 * folder under the root, asks the launcher for a shortcut when that is on, and reports the game as
 * started and then left; there is no engine, so no loading screen, music or game shows. The
 * cache-clear calls delete under the root. Every callback comes on the main thread.
 */
package com.chukong.cocosplay.tiny;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.chukong.cocosplay.tiny.callback.CocosPlayAnalyseDownloadListener;
import com.chukong.cocosplay.tiny.callback.CocosPlayDemoGameEndedListener;
import com.chukong.cocosplay.tiny.callback.CocosPlayDownloadCancelListener;
import com.chukong.cocosplay.tiny.callback.CocosPlayDownloadInMobileNetworkListener;
import com.chukong.cocosplay.tiny.callback.CocosPlayGameExitListener;
import com.chukong.cocosplay.tiny.callback.CocosPlayIncompatibleListener;
import com.chukong.cocosplay.tiny.callback.CocosPlayLoadingGameFailedListener;
import com.chukong.cocosplay.tiny.callback.CocosPlayRequestGameInfoListListener;
import com.chukong.cocosplay.tiny.callback.OnCocosPlaySDKDownloadListener;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class CocosPlayTiny {
	static final String GAMES_FILE = "stubs/com/chukong/cocosplay/tiny/games.json";
	private static String sRootPath;
	private static boolean sAutoShortcut;
	private static List<CocosPlayGameInfo> sGames = new ArrayList<CocosPlayGameInfo>();
	private static CocosPlayAnalyseDownloadListener sAnalyseListener;
	private static CocosPlayDemoGameEndedListener sDemoEndedListener;
	private static CocosPlayGameExitListener sExitListener;
	private static CocosPlayLoadingGameFailedListener sLoadingFailedListener;

	public static void init(Context context, String channelId, String rootPath) {
		sRootPath = rootPath;
	}

	public static boolean isCocosPlayProcess(Context context) {
		return false;
	}

	public static String getRootPath() {
		return sRootPath;
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	public static void prepareCocosPlaySDK(final OnCocosPlaySDKDownloadListener listener) {
		post(new Runnable() {
			public void run() {
				File root = sRootPath == null ? null : new File(sRootPath);
				if (root != null && (root.isDirectory() || root.mkdirs()))
					listener.onSuccess(sRootPath);
				else
					listener.onFailed("cannot make the game folder " + sRootPath);
			}
		});
	}

	/** There is no engine to start. */
	public static void initCocosPlaySDK(Context context) {
	}

	public static void requestGameInfoList(final int offset, final int count, final CocosPlayRequestGameInfoListListener listener) {
		post(new Runnable() {
			public void run() {
				List<CocosPlayGameInfo> games = new ArrayList<CocosPlayGameInfo>();
				try {
					JSONArray array = new JSONArray(new String(Files.readAllBytes(Paths.get(GAMES_FILE)), "UTF-8"));
					for (int i = 0; i < array.length(); i++) {
						JSONObject o = array.getJSONObject(i);
						CocosPlayGameInfo game = new CocosPlayGameInfo();
						game.mGameKey = o.getString("key");
						game.mGameName = o.getString("name");
						game.mDescription = o.getString("description");
						game.mPackageName = o.getString("package");
						game.mIconLink = o.getString("icon");
						game.mStar = (float) o.getDouble("star");
						game.mOrientation = o.getInt("orientation");
						game.mGameMode = CocosPlayGameModeEnum.valueOf(o.getString("mode"));
						games.add(game);
					}
				} catch (Exception e) {
					listener.onFailureOfRequestGameInfoList();
					return;
				}
				sGames = games;
				int from = Math.min(offset, games.size());
				listener.onSuccessOfRequestGameInfoList(games.subList(from, (int) Math.min((long) from + count, games.size())));
			}
		});
	}

	public static void runGame(final Activity activity, final String gameKey, Drawable loadingBg) {
		post(new Runnable() {
			public void run() {
				CocosPlayGameInfo game = null;
				for (CocosPlayGameInfo g : sGames)
					if (g.mGameKey.equals(gameKey))
						game = g;
				File folder = new File(sRootPath, gameKey);
				if (game == null || !(folder.isDirectory() || folder.mkdirs())) {
					if (sLoadingFailedListener != null)
						sLoadingFailedListener.onFailed(gameKey);
					return;
				}
				if (sAnalyseListener != null) {
					sAnalyseListener.onDownloadStart(game.mPackageName);
					sAnalyseListener.onDownloadSuccess(folder.getPath());
				}
				if (sAutoShortcut)
					activity.sendBroadcast(new Intent("com.android.launcher.action.INSTALL_SHORTCUT")
							.putExtra(Intent.EXTRA_SHORTCUT_NAME, game.mGameName)
							.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_MAIN).setPackage(game.mPackageName)));
				if (game.mGameMode == CocosPlayGameModeEnum.TRY_FOR_2X) {
					if (sDemoEndedListener != null)
						sDemoEndedListener.onGameExit(gameKey);
				} else if (sExitListener != null) {
					sExitListener.onGameExit(gameKey);
				}
			}
		});
	}

	private static boolean delete(File file) {
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		return file.delete() || !file.exists();
	}

	public static boolean clearGameCache(String gameKey) {
		return sRootPath != null && delete(new File(sRootPath, gameKey));
	}

	/** Deletes everything under the root; the root stays. */
	public static boolean cleanAllGameCache() {
		File[] children = sRootPath == null ? null : new File(sRootPath).listFiles();
		if (children == null)
			return false;
		boolean ok = true;
		for (File child : children)
			ok &= delete(child);
		return ok;
	}

	public static void setAutoAddShortcutEnabled(boolean enabled) {
		sAutoShortcut = enabled;
	}

	/** Nothing is downloaded, so there is nothing to ask about on a mobile network. */
	public static void setNetworkStatusPromptEnabled(boolean enabled) {
	}

	/** No loading screen, so no loading music. */
	public static void setLoadingMusicPlayEnabled(String gameKey, boolean enabled, Object music) {
	}

	/** No loading screen, so no loading background. */
	public static void setLoadingBgShowEnabled(String gameKey, boolean enabled) {
	}

	/** The SDK's own dialogs are not shown, so they have no button text. */
	public static String getDemoEndedDialogBtnText() {
		return null;
	}

	public static String getIncompatibleDialogBtnText() {
		return null;
	}

	public static void setAnalyseDownloadListener(CocosPlayAnalyseDownloadListener listener) {
		sAnalyseListener = listener;
	}

	public static void setDemoGameEndedListener(CocosPlayDemoGameEndedListener listener) {
		sDemoEndedListener = listener;
	}

	public static void setOnGameExitListener(CocosPlayGameExitListener listener) {
		sExitListener = listener;
	}

	public static void setOnLoadingGameFailedListener(CocosPlayLoadingGameFailedListener listener) {
		sLoadingFailedListener = listener;
	}

	/** Downloads are not cancelled, games are never incompatible, nothing asks about mobile networks. */
	public static void setOnDownloadCancelListener(CocosPlayDownloadCancelListener listener) {
	}

	public static void setOnIncompatibleListener(CocosPlayIncompatibleListener listener) {
	}

	public static void setOnDownloadInMobileNetworkListener(CocosPlayDownloadInMobileNetworkListener listener) {
	}

	/** The game is left as soon as it starts, so there is nothing to pause, resume or tear down. */
	public static void pause() {
	}

	public static void resume() {
	}

	public static void destroy() {
	}
}
