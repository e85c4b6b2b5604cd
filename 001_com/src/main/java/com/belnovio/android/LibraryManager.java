/*
 * Keeps the native decoder libraries (ffmpeg and anchor3jni) downloaded, upgraded and loaded. sync
 * fetches the upgrade JSON, builds one LibData per library and either downloads at once or first
 * asks the user through a warning dialog. Each download reports through _callBack, and once every
 * entry is completed onAllCompleted stages each new file as a .bak copy and records its version.
 * loadLib later renames that .bak over the real .so before loading it. The static progress, dialog
 * and loaded-flag state is shared between the download callbacks and the UI thread.
 */
package com.belnovio.android;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belnovio.android.common.LibType;
import com.belnovio.android.net.util.HttpRequest;
import com.belnovio.android.plugin.LuaLibManager;
import com.belnovio.android.util.AnalyticsHelper;
import com.belnovio.android.util.ObserverManager;
import com.belnovio.android.util.Utility;
import com.belnovio.android.widget.MyDialog;
import com.belnovio.model.LibData;
import com.belnovio.util.MRUtility;
import com.belnovio.util.Setting;
import com.molivideo.android.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * 动态库的管理
 */
public class LibraryManager {

	public static final String FFMPEG = "ffmpeg";
	public static final String ANCHOR3JNI = "anchor3jni";

	/**
	 * Set true by downloadLib and cleared at the end of onAllCompleted. While it is true, sync
	 * does nothing and showDecoderWarning only reopens the progress dialog.
	 */
	private static boolean _isDownloading = false;

	/**
	 * Rebuilt by each sync with one entry per library. Completion is tracked through each entry's
	 * isCompleted flag, which isAllLibsComplted and needRestart read.
	 */
	private static ArrayList<LibData> _libDataList = null;

	/**
	 * Per-library download percentage, holding only libraries that need an upgrade. The dialog
	 * shows the average, and onAllCompleted sets the map back to null.
	 */
	private static HashMap<String, Integer> _progressMap = null;
	private static HashMap<String, Float> _speedMap = null; 
	/**
	 * Guards the pair "mark completed, then test all completed", so download callbacks running on
	 * other threads see each other's flags.
	 */
	private static Object _lockObj = new Object();
	
	/**
	 * Loaded flag per library name. A false entry means a load was attempted and failed, which
	 * isUsingWrongLib reports as a wrong library.
	 */
	private static Map<String,Boolean> _isLibsLoaded = new HashMap<String, Boolean>();
	
	private interface DownloadLibCallback {
		public void onCompleted(LibData data);
	}

	private static final DownloadLibCallback _callBack = new DownloadLibCallback() {

		public void onCompleted(final LibData data) {
			if (data == null)
				return;
			synchronized (_lockObj) {
				data.isCompleted = true;
				if (isAllLibsComplted()) {
					onAllCompleted();
				}
			}
		}
	};
	
	/**
	 * With any error, it only reports analytics and closes the dialog. Otherwise each successful
	 * download is copied to "<full name>.bak", its newVersion is saved under "<name>_version" and
	 * the temporary file is deleted. The download state is reset in both cases.
	 */
	private static void onAllCompleted() {
		if (_libDataList == null)
			return; 

		boolean hasError = false;
		int i = 0;
		for (i = 0; i < _libDataList.size(); ++i) {
			if (_libDataList.get(i).hasError()){
				hasError = true;
				break;
			}
		}
		if (hasError) {
			AnalyticsHelper.onEvent(Utility.getCurrentContext(), "LibDownloadError", Utility.getLibType().name());
			//失败了，关闭对话框就OK
			if (_downloadDialog != null)
				Utility.runInUIThread(new Runnable() {
					public void run() {
						if (_downloadDialog != null) {
							_downloadDialog.dismiss();
							_downloadDialog = null;
						}
					}
				});
			//如果使用了错误的库，再个提示，下载失败
			if (isUsingWrongLib())
				Utility.runInUIThread(new Runnable() {
					public void run() {
						Context context = Utility.getCurrentContext();	
						if (context != null) {
							Utility.showDialog(new MyDialog(context)
							.setTitle(R.string.dialog_download_defaultTitle)
							.setMessage(R.string.dialog_downloaderror_title)
							.setPositiveButton(R.string.ok, null)
							.create(null));
						}
					}
				});
		} else {
			//OK，别过早的下结论
			boolean downloadSuccess = false;
			for (i = 0;i < _libDataList.size(); ++i) {
				LibData data = _libDataList.get(i);
				if (data.isDownloadedSuccess()) {
					downloadSuccess = true;
					// The copy is written as .bak rather than the live .so name, so the new
					// library is swapped in by the next loadLib call.
					Utility.copyFile(data.downloadedFilePath, Utility.combinePath(Setting.getLibDataFolder(), getFullLibName(data.libName) + ".bak"), true);
					Setting.setConfig(getLibVersionConfigName(data.libName), String.valueOf(data.newVersion));
					Utility.deleteFile(new File(data.downloadedFilePath));
				}
				
			}
			if (downloadSuccess)
				AnalyticsHelper.onEvent(Utility.getCurrentContext(), "LibDownloadSuccess", Utility.getLibType().name());

			//应该是下载完了。 
			if (_downloadDialog != null)
				Utility.runInUIThread(new Runnable() {
					public void run() {
						if (_downloadDialog != null) {
							_downloadDialog.dismiss();
							_downloadDialog = null;
						}
					}
				});
			//如果使用了错误的库，那么提示
			if (isUsingWrongLib() && downloadSuccess) {
				Utility.runInUIThread(new Runnable() {
					public void run() {
						if (Utility.getCurrentContext() != null)
							Utility.showDialog(new MyDialog(Utility.getCurrentContext())
							.setTitle(R.string.dialog_download_defaultTitle)
							.setMessage(R.string.dialog_lib_downloadfinish_msg)
							.setPositiveButton(R.string.ok, null)
							.create(null));
					}
				});
				// The libraries are reloaded here only when one failed to load. Otherwise the
				// staged .bak waits for the next start, which needRestart reports.
				reloadLibs();
			}
		}
		// Clearing these lets a later sync start again and stops showProgress from recording into
		// stale maps.
		_isDownloading = false;
		_progressMap = null;
		_speedMap = null;
	}

	private static MyDialog _downloadDialog = null;

	/**
	 * Any dialog already showing is replaced. "Download in background" only dismisses it, and the
	 * downloads keep running while showProgress stops drawing because _downloadDialog is null.
	 */
	private static void showDownloadDialog() {
		Utility.runInUIThread(new Runnable() {
			public void run() {
				if (Utility.getCurrentContext() != null) {
					if (_downloadDialog != null && _downloadDialog.isShowing())
						_downloadDialog.dismiss();
					_downloadDialog = new MyDialog(Utility.getCurrentContext())
					.setTitle(R.string.dialog_download_title)
					.addView(R.layout.download_lib_item);
					_downloadDialog.setPositiveButton(R.string.downloadinbackground, new View.OnClickListener() {
						public void onClick(View v) {
							if (_downloadDialog != null) {
								_downloadDialog.dismiss();
								_downloadDialog = null;
							}
						}
					});
					Utility.showDialog(_downloadDialog.create(null));

					// A null name stores nothing and just redraws from the current maps, so a
					// reopened dialog shows the progress so far.
					showProgress(0,0, null);
				}
			}

		});
	}

	/**
	 * Records one library's figures and then shows the averages over all tracked libraries. For
	 * example, progress 40 and 80 gives a bar of 60, and speeds 100 and 50 give "75.0 KB/s".
	 */
	private static void showProgress(int progress, float speed, String libName) {
		if (_progressMap != null && libName != null)
			_progressMap.put(libName, progress);
		if (_speedMap != null && libName != null)
			_speedMap.put(libName, speed);
		if (_downloadDialog != null)
			Utility.runInUIThread(new Runnable() {
				public void run() {
					// The fields are copied to locals because onAllCompleted can set them to null
					// from another thread while this runnable waits.
					HashMap<String, Integer> progressMap = _progressMap;
					HashMap<String, Float> speedMap = _speedMap;
					if (_downloadDialog == null || progressMap == null || speedMap == null)
						return;

					TextView tv = (TextView) _downloadDialog
					.findViewById(R.id.downloadItem_speed);
					ProgressBar progress = (ProgressBar) _downloadDialog
					.findViewById(R.id.downloadItem_progress);
					
					if (tv != null) {
						float speed = 0;
						for (float v : speedMap.values())
							speed += v;
						speed = speed / speedMap.size();
						tv.setText(String.format("%.1f KB/s", speed));
					}
					if (progress != null) {
						int total = 0;
						for(int p : progressMap.values())
							total += p;
						total = total / progressMap.size();
						progress.setProgress(total);
					}
				}
			});
	}

	/**
	 * It first deletes leftovers except .so and .so.bak files. It requests the upgrade JSON only
	 * when the network is up, and the result may be null yet is still passed to LuaLibManager and
	 * LibData.
	 */
	public static void sync() {
		if (!_isDownloading) {
			AnalyticsHelper.onEvent(Utility.getCurrentContext(), "LibType", Utility.getLibType().name());
			clean(false);
			String[] libsToUpgrade = null;
			JSONObject result = null;
			if (Utility.checkNetwork())
				result = HttpRequest.httpRequestJSONObject(Setting.getLibUpgradeUrl());

			LuaLibManager.sync(result);
			libsToUpgrade = new String[] { FFMPEG, ANCHOR3JNI };

			_libDataList = new ArrayList<LibData>();
			int count = 0;
			for (int i = 0; i < libsToUpgrade.length; ++i) {
				LibData data = new LibData(result, libsToUpgrade[i]);
				_libDataList.add(data);
				if (data.needUpgrade()) {
					++count;
					if (_progressMap == null)
						_progressMap = new HashMap<String, Integer>();
					_progressMap.put(data.libName, 0);
					
					if (_speedMap == null)
						_speedMap = new HashMap<String, Float>();
					_speedMap.put(data.libName, 0.0f);
				}
			}
			
			if (count > 0)
				AnalyticsHelper.onEvent(Utility.getCurrentContext(), "LibUpgrade", Utility.getLibType().name());
			
			//如果有镜像不一致，然后自己的库用的不是需要的库
			//提示
			if (count > 0 && (isUsingWrongLib() && Utility.getCurrentContext() != null))
				showDecoderWarning();
			else {
				for (int i = 0; i < _libDataList.size(); ++i) {
					LibData data = _libDataList.get(i);
					if (data.needUpgrade()) {
						downloadLib(data, _callBack);								
					} else {
						// Libraries with nothing to download are completed at once, so the
						// all-completed check covers the whole list. With no upgrades, the last
						// call runs onAllCompleted, which only resets the state.
						_callBack.onCompleted(data);
					} 
				}
			}
		}
	}

	/**
	 * The zip gets a timestamped name in the library folder. Both the success and the error path
	 * call the callback, so the list can always reach completion.
	 */
	public static void downloadLib(final LibData data, final DownloadLibCallback callback) {
		_isDownloading = true;
		final String tmpZipFile = Utility.combinePath(
				Setting.getLibDataFolder(), data.libName + "_"
				+ String.valueOf(System.currentTimeMillis()) + ".zip");
		HttpRequest.downloadFile(data.url,
				tmpZipFile,
				false, new HttpRequest.OnDownloadProgress() {
			public void onProgressChanged(int progress, float speed) {
				LibraryManager.showProgress(progress, speed, data.libName);
			}

			public void onCompleted(long length) {
				// The download is accepted only if the archive unpacks to exactly one regular
				// file. Otherwise the downloaded path is set to null.
				if (length > 0) {
					String tmpFilePath = null;
					final String tmpFolderPath = Utility.combinePath(Setting.getLibDataFolder(), data.libName + "_" + String.valueOf(System.currentTimeMillis())); 
					Utility.unZipFile(tmpZipFile, tmpFolderPath);
					final File tmpFolder = new File(tmpFolderPath);
					File[] files = tmpFolder.listFiles();
					if (files != null && files.length == 1 && files[0].isFile())
						tmpFilePath = files[0].getAbsolutePath();
					Utility.deleteFile(new File(tmpZipFile));
					data.setDownloadedFilePath(tmpFilePath);
				}
				if (callback != null)
					callback.onCompleted(data);
			}

			public void onError(Exception e) {
				if (callback != null)
					callback.onCompleted(data);
			}
				});
	}

	/**
	 * Flags are reset to false because loadLib skips any name already marked true. UPnP is started
	 * only when every registered library loaded.
	 */
	public static void reloadLibs() {
		Set<String> libNames = _isLibsLoaded.keySet();
		for (String name: libNames)
			_isLibsLoaded.put(name, false);
		
		LibraryManager.loadLib(LibraryManager.FFMPEG);
		LibraryManager.loadLib(LibraryManager.ANCHOR3JNI);
		
		if (!LibraryManager.isUsingWrongLib()) {
			ObserverManager.getInstance().notify("notify_start_upnp", null, null);
		}
	}
	
	/**
	 * 动态库只加载一次
	 * @param libName
	 */
	public static void loadLib(String libName) {
		//不仅要只load一次；更有可能要区分neno-v7的
		if (!LibraryManager.isLibLoaded(libName)) {
			// The false entry is stored before loading, so a return or failure below leaves the
			// library counted as not loaded.
			if (!_isLibsLoaded.containsKey(libName))
				_isLibsLoaded.put(libName, false);
			String bakFilePath = Utility.combinePath(Setting.getLibDataFolder(), LibraryManager.getFullLibName(libName) + ".bak");
			String filePath = Utility.combinePath(Setting.getLibDataFolder(), LibraryManager.getFullLibName(libName));
			// A staged upgrade is renamed onto the live name first, so it replaces the previously
			// installed file.
			if (Utility.isFileExists(bakFilePath))
				Utility.RenameFile(bakFilePath, filePath);
			if (Utility.isFileExists(filePath))
				System.load(filePath);
			else {
				//neno lib， native加载
				if (Utility.getLibType() != LibType.Libv7aneon)
					return; //不带库，又不是neno，啥都不好使，重启有可能有用 
				System.loadLibrary(getDefaultLibName(libName));
			}
			_isLibsLoaded.put(libName, true);
		}
	}

	/**
	 * For example, "ffmpeg" gives "ffmpeg_v7neon", which System.loadLibrary resolves as a bundled
	 * library. Unknown names give "".
	 */
	public static String getDefaultLibName(String libName) {
		if (LibraryManager.FFMPEG.equals(libName))
			return LibraryManager.FFMPEG + "_v7neon";
		else if (LibraryManager.ANCHOR3JNI.equals(libName))
			return LibraryManager.ANCHOR3JNI + "_v7neon";
		return "";
	}
	
	/**
	 * For example, "ffmpeg" gives "libffmpeg" plus the build's suffix plus ".so".
	 */
	public static String getFullLibName(String libName) {
		return "lib" + libName + Utility.getLibSuffix() + ".so";
	}

	public static String getLibVersionConfigName(String libName) {
		return libName + "_version";
	}

	/**
	 * A name that was never loaded counts as not loaded.
	 */
	public static boolean isLibLoaded(String libName) {
		return _isLibsLoaded != null && _isLibsLoaded.containsKey(libName) ? _isLibsLoaded.get(libName) : false;
	}
	
	/**
	 * Returns false when no load has been attempted yet.
	 */
	public static boolean isUsingWrongLib() {
		Collection<Boolean> loaded = _isLibsLoaded.values();
		for (Boolean b : loaded) {
			if (!b)
				return true;
		}
		return false;
	}
	
	/**
	 * Only after every library has completed: true if a library failed to load or any library
	 * needed an upgrade.
	 */
	public static boolean needRestart() {
		if (_libDataList == null)
			return false;
		else {
			if (isAllLibsComplted()) {
				if (isUsingWrongLib())
					return true; //如果使用了错误的镜像，而且商议下载了，那么需要重启
				
				//有一个需要下载就需要重启
				for(int i = 0; i < _libDataList.size(); ++i)
					if (_libDataList.get(i).needUpgrade()) {
						return true;
					}
			}
		}
		return false;
	}
	
	/**
	 * A null list gives false, and an empty list gives true.
	 */
	public static boolean isAllLibsComplted() {
		if (_libDataList != null) {
			for (int i = 0; i < _libDataList.size(); ++i)
				if (!_libDataList.get(i).isCompleted)
					return false;

			return true;
		}
		return false;
	}

	/**
	 * A full clean deletes every entry. Otherwise files ending in .so or .so.bak survive, and
	 * other entries such as temporary zips and unzip folders go to Utility.deleteFile.
	 */
	private static void clean(boolean full) {
		File[] files = new File(Setting.getLibDataFolder()).listFiles();
		ArrayList<File> cleanFiles = new ArrayList<File>();
		if (files != null)
			for (File f : files) {
				if (full) 
					cleanFiles.add(f);
				else {
					//clean. not clean so bak file
					if (!(f.getName().endsWith(".so") || f.getName().endsWith(".so.bak"))) {
						cleanFiles.add(f);
					}
				}
			}
		for (File f : cleanFiles) {
			Utility.deleteFile(f);
		}
		
	}	

	public static int getDefaultLibVersion() {
		return 0; 
	}

	/**
	 * The NEON build always reports version 0. Other builds read the version saved by
	 * onAllCompleted, which is also 0 when none is stored.
	 */
	public static int getCurrentLibVersion(String libName) {
		return Utility.getLibType() == LibType.Libv7aneon ? 
				getDefaultLibVersion()
				: Setting.getConfigInt(getLibVersionConfigName(libName),
				0);
	}
	
	public static void showDecoderWarning() {
		if (_isDownloading)
			LibraryManager.showDownloadDialog();
		else
			Utility.runInUIThread(new Runnable() {
				public void run() {
					if (Utility.getCurrentContext() == null)
						return;
					if(LibraryManager._warningDialog != null && LibraryManager._warningDialog.isShowing()) {
						LibraryManager._warningDialog.dismiss();
					}
					LibraryManager._warningDialog = new MyDialog(Utility.getCurrentContext())
					.setTitle(R.string.dialog_download_defaultTitle)
					.setMessage(R.string.dialog_upgradelib_title);
					LibraryManager._warningDialog.setPositiveButton(R.string.startdownload, new View.OnClickListener() {
						public void onClick(View v) {
							// Without a network or a synced list, it only shows the network
							// notice. Otherwise it runs the same start loop as sync.
							if (!Utility.checkNetwork() || _libDataList == null) {
								MRUtility.showNetworkInfo();
								return;
							}
							showDownloadDialog();
							for (int i = 0; i < _libDataList.size(); ++i) {
								LibData data = _libDataList.get(i);
								if (data.needUpgrade()) {
									downloadLib(data, _callBack);								
								} else {
									_callBack.onCompleted(data);
								} 
							}
						}
					});
					Utility.showDialog(LibraryManager._warningDialog.create(null));
				}

			});
	}
	
	private static MyDialog _warningDialog = null;
	
	/**
	 * Returns false when there is no list or when any entry's newVersion is 0. An empty list gives
	 * true.
	 */
	public static boolean checkLibdatas() {
		if (_libDataList != null) {
			for (int i = 0; i< _libDataList.size(); ++i) {
				LibData data = _libDataList.get(i);
				if (data.newVersion == 0)
					return false;
			}
			return true;
		}
		return false;
	}
}
