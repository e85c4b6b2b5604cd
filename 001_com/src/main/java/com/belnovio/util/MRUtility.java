/*
 * Static helpers for the player app. They load the native codec libraries, turn storage paths into
 * display form, and clean up the temp, downloading and cache folders. They also show a periodic
 * rating prompt and react to network changes for playback and downloads. handleMediaUrl resolves a
 * web video into a media URL, either directly or through the parser plugin's async callback; both
 * routes end in parseDone, which offers play or download. Network prompts keep their state across
 * calls in _currentNetworkStatus, _hadPrompted and _lastShowTime, and the screen size is cached in
 * _width and _height once first read.
 */
package com.belnovio.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.belnovio.android.activity.DownloadListActivity;
import com.belnovio.android.activity.MRBaseActivity;
import com.belnovio.android.activity.MReliPlayerActivity;
import com.belnovio.android.activity.PlayerActivity;
import com.belnovio.android.net.util.Reachability;
import com.belnovio.android.net.util.Reachability.NetworkStatus;
import com.belnovio.android.plugin.IParseResult;
import com.belnovio.android.plugin.IParseSource;
import com.belnovio.android.plugin.IVideoParserCallback;
import com.belnovio.android.plugin.ParserException;
import com.belnovio.android.plugin.PluginFactory;
import com.belnovio.android.plugin.VideoParserPluginManager;
import com.belnovio.android.util.AnalyticsHelper;
import com.belnovio.android.util.ObserverManager;
import com.belnovio.android.util.Utility;
import com.belnovio.android.widget.MyDialog;
import com.belnovio.model.Bookmark;
import com.belnovio.model.Downloading;
import com.belnovio.model.FileItem;
import com.belnovio.model.PlayItem;
import com.belnovio.model.PlayList;
import com.belnovio.model.SpecialtopicData;
import com.belnovio.model.UrlParseSource;
import com.molivideo.android.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class MRUtility {
	/**
	 * Values stored under the LimitSpace config key. checkFreeSpace maps each one to a minimum
	 * free space of 2048, 1024, 500 or 200 MB, and the same value indexes the download_space_count
	 * string array.
	 */
	public static final int LIMITSPACETYPE2G = 0;
	public final static int LIMITSPACETYPE1G = 1;
	public final static int LIMITSPACETYPE500MB = 2;
	public final static int LIMITSPACETYPE200MB = 3;
	/**
	 * Last status seen by showNetworkInfo; a different status counts as a change and resets
	 * _hadPrompted. It starts at None, so a first call with no network is treated as unchanged.
	 */
	private static Reachability.NetworkStatus _currentNetworkStatus = Reachability.NetworkStatus.None;
	/**
	 * Set once a mobile-data alert has been sent for the current status, so later calls with the
	 * same status don't repeat it.
	 */
	private static boolean _hadPrompted = false;

	private static ArrayList<Context> _contextList = null;
	/**
	 * Time in ms of the last no-network message; showNetworkInfo sends another only after 10000 ms
	 * have passed.
	 */
	private static long _lastShowTime = 0;

	/**
	 * Returns false when no database instance exists, otherwise whatever the history clear
	 * reports; the database is closed after use.
	 */
	public static Boolean clearPlayVideoTrace() { // 清除播放痕迹
		DatabaseHelper db = DatabaseHelper.getInstance();
		if (db == null)
			return false;
		Boolean delete = db.clearVideoPlayHistory();
		db.close();
		return delete;
	}

	/**
	 * Clears recent-video records, then deletes the database row of each file reported outside any
	 * folder, refreshing the video list only if at least one such file existed. The return value
	 * reflects only the first clear, not the per-file deletes.
	 */
	public static boolean clearRecentVideo(){//删除最新播放记录
		DatabaseHelper db = DatabaseHelper.getInstance();
		if (db == null)
			return false;
		Boolean delete = db.clearRecentVideoFile();
		ArrayList<FileItem> listItem = VideoData.getVideoFileWithoutFolder();
		if (listItem.size() > 0) {
			for (FileItem item : listItem) {
				db.deleteVideoFile(item.FilePath);
			}
			VideoData.RefreshAllVideoFiles();
		}
		db.close();
		return delete;	
	}
 
 	//return value:
	//-2: no lib package or suffix configured.
	//-1: lib found, load failed.
	// 0: no lib load.
	// 1: lib load done.
	public static int checkNativeLibs() {
		if (Utility.getLibPackageName() == null || Utility.getLibSuffix() == null) {
			return -2;
		}
		// Otherwise the result is 1, -1 or 0 as returned by LoadLibsFromPkg.
		return LoadLibsFromPkg();
	}

	/**
	 * Tries locations in order and stops at the first that holds both libraries: the lib folder
	 * beside the files folder; then, for apps under /system/app, /system/lib, the files folder
	 * itself, and a fresh copy taken from the APK; and last, the separate lib package. Only that
	 * last step turns load errors into -1; earlier load errors are not caught here.
	 */
	public static int LoadLibsFromPkg() {
		int ret = 0;
		String pkg = Utility.getLibPackageName();
		String suffix = Utility.getLibSuffix();
		// Library names carry the configured suffix. loadLibrary takes the bare name, while the
		// directory checks and System.load need the full file name; for example, suffix X gives
		// ffmpegX and libffmpegX.so.
		String ffmpg = "ffmpeg"+suffix;
		String anchorjni = "anchor3jni"+suffix;
		String libffmpg = "lib"+ffmpg+".so";
		String libjni = "lib"+anchorjni+".so";
		
		int count = 0;
		//first: check & load internal lib folders (working built in BelnoVio)
		Context app = Utility.getContext();
		File appdir = app.getFilesDir();
		// The lib folder next to files under the app's data directory.
		File libdir = new File(appdir, "../lib");
		count = CheckLibsInDir(libdir, libffmpg, libjni);
		// count > 1 means both names were found, since CheckLibsInDir adds one per matching name
		// and a listing holds each name once.
		if (count > 1) {
			System.loadLibrary(ffmpg);
			System.loadLibrary(anchorjni);
			return 1; 
		}
		ApplicationInfo appinfo = app.getApplicationInfo();
		
		// system app load lib from /system/lib
		if (appinfo.sourceDir.startsWith("/system/app")) {
			libdir = new File("/system/lib");
			count = CheckLibsInDir(libdir, libffmpg, libjni);
			if (count > 1) {
				System.loadLibrary(ffmpg);
				System.loadLibrary(anchorjni);
				return 1; 
			}
			
			// Libraries copied out by an earlier run sit in the files folder and are loaded by
			// absolute path with System.load.
			File libdir1 = appdir;
			count = CheckLibsInDir(libdir1, libffmpg, libjni);
			if (count > 1) {
				String path = libdir1.getAbsolutePath() + File.separator;;
				System.load(path+libffmpg);
				System.load(path+libjni);
				return 1;
			}
			
			// Becomes true only when the whole APK was scanned without an IOException; a failed
			// copy skips the load below.
			boolean bDone = false;
			//make sure the data app folder existed
			if (!appdir.exists()) {
				appdir.mkdirs();
			}
			ZipInputStream zipins = null;
			try {
				// copy the libs out of the installed apk into the app folder
				zipins = new ZipInputStream(new FileInputStream(appinfo.sourceDir));
				ZipEntry zipent;
				byte[] buffer = new byte[8192];
				while((zipent = zipins.getNextEntry()) != null) {
					String filename = zipent.getName();
					// Only non-directory entries under lib/ qualify. The subfolder is stripped
					// next, so a matching name in any lib subfolder is copied, and a later entry
					// overwrites an earlier one because FileOutputStream truncates.
					if ( !filename.startsWith("lib/") || zipent.isDirectory()) {
						continue;
					}
					int sep = filename.lastIndexOf('/');
					if (sep > -1) {
						filename = filename.substring(sep+1);
					}
					if ( !(filename.equalsIgnoreCase(libjni) || filename.equalsIgnoreCase(libffmpg)) ) {
						continue;
					}
					File f = new File(appdir, filename);
					Utility.LogD("Trace", "copy " + filename + " to " + f.getAbsolutePath());
			        f.createNewFile();
			        FileOutputStream out = new FileOutputStream(f);
			        try {

			        int cb;
			        // On a ZipInputStream, read returns -1 at the end of the current entry, so
			        // this loop copies exactly one file.
			        while ( (cb = zipins.read(buffer))!= -1) {
			        	out.write(buffer, 0, cb);
			        }
			        } finally {
			        out.close();
			        }
				}
				zipins.close();
				bDone = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (zipins != null) {
					try {
						zipins.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			if (bDone) {
				// Re-checks instead of trusting the copy, since the APK may hold only one of the
				// two names.
				count = CheckLibsInDir(appdir, libffmpg, libjni);
				if (count > 1) {
					String path = appdir.getAbsolutePath() + File.separator;
					System.load(path+libffmpg);
					System.load(path+libjni);
					return 1; 
				}
			}
		}
		
		// Reached when no earlier location held both libraries; pkg names a separate installed
		// package that carries them.
		if (pkg != null)
		{
			boolean b_match = true;
			// Any package other than the named one must have a versionName that compareVersion
			// ranks at least MinPackageVersion. A lower version skips this step and leaves ret at
			// 0.
			if(!pkg.equalsIgnoreCase("com.belnovio.android.libv7aneon")){
				String mainVersion = Utility.getAppMetedata(Utility.getContext(), "MinPackageVersion");
				String packageVersion = getAppVersionName(app,pkg);
				if(Utility.compareVersion(packageVersion, mainVersion)<0){
					b_match = false;
				}
			}
			if(b_match){
				count = 0;
				// The libraries are loaded by absolute path from the lib folder inside the other
				// package's data directory.
				String path = "/data/data/"+pkg+"/lib/";
				//second: check & load the libs from the separate lib package
				File dir = new File(path);
				if (dir.exists())
				{
					String[] files = dir.list();
					// list() returns null on an I/O error or when the path is not a directory;
					// that case is treated as an empty listing.
					if (files == null) files = new String[0];
					for (String file : files) {
						if (file.equals(libjni)) {
							count++;
						}
						if (file.equals(libffmpg)) {
							count++;
						}
					}
	
					// Link or security errors become -1 instead of propagating. If the first load
					// succeeds and the second fails, the first library stays loaded.
					if (count > 1) {
						try {
							System.load(path+libffmpg);
							System.load(path+libjni);
							ret = 1;
						}
						catch (SecurityException e) {
							//occurs security exception
							System.err.println(e);
							ret = -1;
						}
						catch (UnsatisfiedLinkError e) {
							//library could not be linked
							System.err.println(e);
							ret = -1;
						}
					}
				}
			}
		}
		return ret;
	}
	
	/**
	 * Returns 0, 1 or 2: how many of the two names appear in libdir. A missing path, a
	 * non-directory or an empty listing gives 0, and callers treat 2 as both present.
	 */
	private static int CheckLibsInDir(File libdir, String libffmpg, String libjni) {
		int count = 0;
		if (libdir.exists() && libdir.isDirectory()) {
			String[] dirFiles = libdir.list();
			if (dirFiles != null && dirFiles.length > 0) {
				for (String file : dirFiles) {
					if (file.equals(libffmpg)) {
						count++;
					}
					if (file.equals(libjni)) {
						count++;
					}
					
				}
			}
		}
		return count;
	}

	/*
	 * get AppVersionName
	 */
	private static String getAppVersionName(Context context, String pkgneeded) {
		// Returns "" when the package is not installed, has no versionName, or the lookup throws;
		// all exceptions are swallowed.
		String appVersionName = "";
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(
					pkgneeded, 0);
			appVersionName = pi.versionName;
			if (appVersionName == null || appVersionName.length() <= 0) {
				return "";
			}
		} catch (Exception e) {
		}
		return appVersionName;
	}
	
	/**
	 * Strips any directory prefix and the last extension. For example, "/a/b.mp4" gives "b",
	 * "/a.b/c" gives "c" because the dot comes before the last slash, "b.mp4" gives "b", "mp4"
	 * comes back unchanged, and null or "" gives "".
	 */
	public static String getFileNameWithoutExt(String fileName){
		String nativeFileName = "";
		if (fileName != null && fileName.length() > 0){
			int point = fileName.lastIndexOf('.');
			int slash = fileName.lastIndexOf('/');
			if ((point <= 0 || point < slash) && slash >= 0) {
				nativeFileName = fileName.substring(slash + 1);
			} else if (point > slash && slash > -1) {
				nativeFileName = fileName.substring(slash + 1, point);
			} else if (point > slash && slash == -1) {
				nativeFileName = fileName.substring(0, point);
			} else {
				nativeFileName = fileName;
			}
		}
		return nativeFileName;
	}

	/**
	 * Converts a full storage folder path into its display form.
	 */
	public static String finalfolderPath(String folderPath) {
		// Replaces a full storage prefix with its label from string resources. The external-card
		// prefix is tested first, so it wins whenever both prefixes match.
		String finalfolderPath = "";
		if (null != folderPath && "" != folderPath) {
			String tempfolder = "";
			// The slash is added only for the prefix test, so a path equal to the prefix without
			// its slash still matches; the cut itself uses the original path.
			if (!folderPath.endsWith("/")) {
				tempfolder = folderPath.concat("/");
			} else {
				tempfolder = folderPath;
			}
			Resources resource = Setting.getResources();
			if (resource != null) {
				String folder_sdcard = resource.getString(R.string.prompt_folder_sdcard);
				String sdcard_external_sd = resource.getString(R.string.prompt_folder_sdcard_external_sd);
				String fullfolder_sdcard = resource.getString(R.string.prompt_fullfoldername_sdcard);
				String fullsdcard_external_sd = resource.getString(R.string.prompt_fullfoldername_sdcard_external_sd);

				if (tempfolder.startsWith(fullsdcard_external_sd)) {
					// When the prefix ends in a slash, cutting at its length minus one keeps that
					// slash. For example, prefix "/mnt/sdcard/" (12 chars) and path
					// "/mnt/sdcard/Movies" give the label plus "/Movies".
					finalfolderPath = sdcard_external_sd.concat(folderPath.substring(fullsdcard_external_sd.length() - 1));
				} else if (tempfolder.startsWith(fullfolder_sdcard)) {
					finalfolderPath = folder_sdcard.concat(folderPath.substring(fullfolder_sdcard.length() - 1));
				} else {
					finalfolderPath = folderPath;
				}
			} else {
				// Without resources, the path is returned as given.
				finalfolderPath = folderPath;
			}
		} else {
			finalfolderPath = "";
		}
		return finalfolderPath;
	}

	/**
	 * Rewrites mount-style paths into display form using string resources. A leading /mnt/ plus
	 * the card folder name becomes the card label; then the external-card folder name becomes the
	 * external label, and if the path already starts with the card label, that label and the
	 * following slash are absorbed. A null path or context gives "".
	 */
	public static String getCovertPath(String path, Context context) {
		if (path != null && context != null) {
			if (path.startsWith("/mnt/" + context.getString(R.string.prompt_foldername_sdcard))) {
				// replaceAll reads the resource text as a regular expression and replaces every
				// match, not only the leading one.
				path = path.replaceAll("/mnt/" + context.getString(R.string.prompt_foldername_sdcard), context.getString(R.string.prompt_folder_sdcard));
			}
			if (path.contains(context.getString(R.string.prompt_foldername_sdcard_external_sd))) {
				if (path.startsWith(context.getString(R.string.prompt_folder_sdcard))) {
					path = path.replace(context.getString(R.string.prompt_folder_sdcard) + "/" + context.getString(R.string.prompt_foldername_sdcard_external_sd),
							context.getString(R.string.prompt_folder_sdcard_external_sd));
				} else {
					path = path.replace(context.getString(R.string.prompt_foldername_sdcard_external_sd), context.getString(R.string.prompt_folder_sdcard_external_sd));
				}
			}
		} else {
			path = "";
		}
		return path;
	}

	/**
	 * Finishes each context in Utility's list except the main player activity, leaving that
	 * activity in place.
	 */
	public static void popToMainActivity() {
		if (Utility.getContextList() != null) {
			for (Context context : Utility.getContextList()) {
	            if (!(context instanceof MReliPlayerActivity)) {
	                ((Activity)context).finish();
	            }
	        }
		}
	}

	/**
	 * Returns the suffixes of subtitle files in the same folder that share the video's base name;
	 * for example, "/v/movie.mp4" with "movie.srt" beside it yields "srt". Each entry is the whole
	 * remainder after the base name and its dot, so a multi-part suffix is kept as one string.
	 */
	public static String[] getSubTitles(String filePath) {
		ArrayList<String> result = new ArrayList<String>();
		final String name = getFileNameWithoutExt(filePath);
		String ext = Utility.getExtension(filePath);
		StringBuffer buffer = new StringBuffer(filePath);
		String path = "";
		try {
			// The folder is the path minus base name, dot and extension, keeping the trailing
			// slash. An out-of-range cut is caught and leaves path as "".
			path = buffer.toString().substring(0,
					filePath.length() - name.length() - ext.length() - 1);
		} catch (StringIndexOutOfBoundsException ex) {
			ex.printStackTrace();
		}
		File folder = new File(path);
		File[] files = folder.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String fileName) {
				
				String curExt = Utility.getExtension(fileName);
				// Requiring name plus '.' as the prefix stops base name "a" from matching
				// "ab.srt".
				return Utility.isSubTitle(curExt) && fileName.startsWith(name + '.');
			}
		});
		if (files != null && files.length > 0) {
			for (File file : files) {
				String curExt = file.getName().substring(name.length() + 1);
				// Skips directories and any file whose remainder equals the video's own extension.
				if (!file.isDirectory() && !curExt.equalsIgnoreCase(ext)) {
					result.add(curExt);
				}
			}
		}
		return result.toArray(new String[0]);
	}
	/**
	 * Encodes with the platform default charset before passing the bytes on; null data throws
	 * here.
	 */
	public static void saveFile(String filePath, String data) {
		byte[] buffer = data.getBytes();
		Utility.saveFile(filePath, buffer);
	}
	/**
	 * Returns the text of an Integer or a String; null input or any other type, such as a Long,
	 * gives null.
	 */
	public static String parseString(Object value) {
		String ret = null;
		if (value != null) {
			try {
				if (value instanceof Integer) {
					ret = ((Integer)value).toString();
				}
				else if (value instanceof String) {
					ret = (String)value;
				}
			}
			catch (Exception e) {}
		}
		return ret;
	}
	
	public static void setMyFavoritesChanged(int fileId) {
	}
	
	/**
	 * The temp folder is emptied on every call. With no stored CleanTime, the downloading folder
	 * is deleted. Otherwise, when the weekly condition holds, history is trimmed and orphaned
	 * download folders and expired cache files are removed. Any exception is printed and ends the
	 * call.
	 */
	public static void clean() {
		try {
			long start = System.currentTimeMillis();
			int cleanTime = Utility.parseInt(Setting.getConfig("CleanTime", "0"));
			// Seconds since the epoch, the same unit as CleanTime.
			int currentTime = (int) (System.currentTimeMillis() / 1000);
			try {
				Utility.deleteFile(new File(Setting.getTempPath()), true);
			}
			catch (Exception ex) {}
			// CleanTime is in seconds and is restamped only when the first-run or weekly branch
			// completes, so this branch runs only when more than 604800 s passed since the previous
			// cleanup. The history cut uses
			// 1000L because 30 days is 2,592,000,000 ms, beyond the int range.
			if (cleanTime <= 0) Utility.deleteFile(new File(Setting.getDownloadingFolder()));
			else if (currentTime - cleanTime > 60*60*24*7/*a week*/) {
				// History is kept for 30 days.
				Bookmark.cleaHistory(System.currentTimeMillis() - 1000L*60*60*24*30);
				File folder = new File(Setting.getDownloadingFolder());
				if (folder.exists()) {
					DBHelper db = DBHelper.getInstance("main.db");
					// A missing database returns before CleanTime is restamped, so the weekly
					// branch runs again on the next call.
					if (db == null) return;
					// Ids still in the Downloading table; a folder named after any other positive
					// id is treated as leftover and deleted.
					ArrayList<HashMap<String, Object>> downloadingList = db.query("select Id from Downloading");
					db.close();
					ArrayList<Integer> idList = new ArrayList<Integer>();
					if (downloadingList != null) {
						for (HashMap<String, Object> item : downloadingList) {
							idList.add(Utility.parseInt(item.get("Id")));
						}
					}
					File[] folderFiles = folder.listFiles();
					if (folderFiles != null) {
						for (File file : folderFiles) {
							if (file.isDirectory()) {
								// Only folders whose parsed name is above 0 and absent from idList
								// are removed.
								int id = Utility.parseInt(file.getName());
								if (id > 0 && !idList.contains(id)) Utility.deleteFile(file);
							}
						}
					}
				}
				File cacheFolder = new File(Setting.getCacheFolder());
				Setting.cleanExpiredCacheFiles(cacheFolder, true);
			}
			if (cleanTime <= 0 || currentTime - cleanTime > 60*60*24*7) Setting.setConfig("CleanTime", String.valueOf(currentTime));
			long now = System.currentTimeMillis();
			Utility.LogD("Debug", "clean: " + String.valueOf(now - start));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows the rating dialog on at most one check per calendar day, and only on every maxTime-th
	 * day checked, until the user chooses to rate. The day stamp is built from Date's year (since
	 * 1900), zero-based month and day as year*10000 + month*100 + day, and is only ever compared
	 * for equality.
	 */
	public static void rate() {
		final MReliPlayerActivity instance = MReliPlayerActivity.getCurrentInstance();
		if (instance != null) {
			final int rated = Setting.getConfigInt("rate_rated");
			if (rated != 0) return;
			int rateDays = Setting.getConfigInt("rate_date");
			Date now = new Date();
			final int nowDays = now.getYear()*10000 + now.getMonth()*100 + now.getDate();
			if (nowDays == rateDays) return;
			int checkTimes = Setting.getConfigInt("rate_checktimes");
			int maxTime = Setting.getConfigInt("rate_maxtimes");
			// An unset, non-positive or over-1000 maxtimes falls back to 3. With that default, the
			// dialog appears on the third checked day, then the count restarts at 0.
			if (maxTime <= 0 || maxTime > 1000) maxTime = 3;
			checkTimes++;
			if (checkTimes < maxTime) {
				Setting.setConfig("rate_date", Integer.toString(nowDays));
				Setting.setConfig("rate_checktimes", Integer.toString(checkTimes));
				return;
			}
			else {
				checkTimes = 0;
				Setting.setConfig("rate_date", Integer.toString(nowDays));
				Setting.setConfig("rate_checktimes", Integer.toString(checkTimes));
			}
			AnalyticsHelper.onEvent(instance, "Others", "rate_showDialog");
			// The positive button only dismisses; the negative button opens the rating page.
			Dialog dialog = new MyDialog(instance)
			.setIcon(R.drawable.dialog_info)
			.setTitle(R.string.ratedialog_title)
			.setMessage(R.string.ratedialog_message)
			.setPositiveButton(R.string.ratedialog_button_next, new OnClickListener(){
				@Override
				public void onClick(View v) {}
			})
			.setNegativeButton(R.string.ratedialog_button_rate, new OnClickListener() {

				@Override
				public void onClick(View v) {
					AnalyticsHelper.onEvent(instance, "Others", "rate_clickOKButton");
					Uri uri = Uri.parse(instance.getString(R.string.comments_url));
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					try {
						instance.startActivity(intent);
					}
					catch (ActivityNotFoundException ex) {
						handleActivityNotFoundError(uri);
					}
					// Recorded even when no activity could open the link, so the prompt stops
					// after one rate attempt.
					Setting.setConfig("rate_rated", Integer.toString(nowDays));
				}
				
			})
			.create(new OnClickListener() {

				@Override
				public void onClick(View v) {

				}
				
			});
			try {
				// A failure to show is swallowed; the counters were already updated.
				dialog.show();
			}
			catch (Exception ex) {}
		}
	}
	
	/**
	 * Picks a toast text by URI scheme (market, http or any other). Nothing is shown for a null
	 * context, URI or scheme.
	 */
	public static void handleActivityNotFoundError(Uri uri) {
		Context context = Utility.getCurrentContext();
		if (context == null || uri == null) return;
		String msg = null;
		String scheme = uri.getScheme();
		if (scheme == null) return;
		if (scheme.equalsIgnoreCase("market")) msg = context.getString(R.string.notfound_market_message);
		else if (scheme.equalsIgnoreCase("http")) msg = context.getString(R.string.notfound_http_message);
		else msg = context.getString(R.string.notfound_activity_message);
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
	/**
	 * Builds one SpecialtopicData per array element from appname, appimg and appurl, fetching each
	 * image by URL inside the loop. On any error it returns the items parsed so far; a missing key
	 * in the third element, for instance, yields two entries.
	 */
	public static List<SpecialtopicData> parseJson(Context context, String json) {
		List<SpecialtopicData> listSpecialtopic = new ArrayList<SpecialtopicData>();
		try {
			JSONArray jsonArray = new JSONArray(json);
			for (int i = 0; i < jsonArray.length(); i++) {
				SpecialtopicData specialtopicData = new SpecialtopicData();
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				
				String appname = jsonObject.getString("appname");
				specialtopicData.setAppname(appname);

				String img = jsonObject.getString("appimg");
				Bitmap bitmap = Utility.GetBitmapByUrl(img);
				specialtopicData.setAppimg(bitmap);

				String appurl = jsonObject.getString("appurl");
				specialtopicData.setAppurl(appurl);
				
				listSpecialtopic.add(specialtopicData);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return listSpecialtopic;

	}
	
	public static void installApp(Context context, String apkPath) {
		Utility.installApk(new File(apkPath), context);
	}

	/**
	 * True only if the class named in the string can be loaded in this build.
	 */
	public static boolean isXIAOMI() {
		boolean isXIAOMI = true;
		try {
			Class.forName("com.belnovio.android.isXIAOMI");
		} catch (ClassNotFoundException e) {
			isXIAOMI = false;
		}

		if (isXIAOMI)
			return true;
		else
			return false;
	}
	
	public final static String[] MUSIC_EXTS = new String[] { "wma", "mp3", "aac", "m4a" };

	/**
	 * Expects a bare extension and compares it case-insensitively with MUSIC_EXTS; for example,
	 * "MP3" is true and "song.mp3" is false.
	 */
	public static boolean isMusic(String videoFile) {
		boolean isMusic = false;
		for (int i = 0; i < MUSIC_EXTS.length; i++) {
			if (videoFile.equalsIgnoreCase(MUSIC_EXTS[i])) {
				isMusic = true;
				break;
			}
		}
		return isMusic;
	}
	
	/**
	 * True for a WiFi connection or when the device's access point is enabled.
	 */
	public static boolean checkWifiwork(){
		Reachability reach = Reachability.getInstance();
		return reach.isWiFiConnected() || reach.isAPEnabled();
	}
	
	public static void showNetworkInfo() {
		showNetworkInfo(true);
	}

	/**
	 * Applies the current network status to the player and the download queue, and does nothing
	 * unless the main activity is alive. No network pauses downloads and flags the player. WiFi
	 * restarts downloads after a change. On mobile data, the NetworkConfig setting (default true)
	 * decides whether playback and downloads are blocked or allowed. Alerts go out through
	 * SendMessage on the main activity.
	 */
	public static void showNetworkInfo(boolean alertFor3G) {
		MReliPlayerActivity instance = MReliPlayerActivity.getCurrentInstance();
		PlayerActivity player = PlayerActivity.getInstance();
		if (instance == null || instance.isFinishing()) return;
		boolean isPlaying = (player != null && !player.isFinishing());
		NetworkStatus status = Reachability.getNetworkStatus();
		// The change test runs first, so the call that detects a switch behaves differently from
		// later calls: queue restarts and some alerts happen only then.
		boolean isNetworkStatusChanged = _currentNetworkStatus != status;
		if (isNetworkStatusChanged) {
			_currentNetworkStatus = status;
			_hadPrompted = false;
		}
		if (status == NetworkStatus.None) {
			// The no-network text appears only on a repeat call with the same status, while
			// nothing plays, and at most once per 10 s. The call that first detects the loss stays
			// silent.
			if (!isNetworkStatusChanged && !isPlaying) {
				if (System.currentTimeMillis() - _lastShowTime > 10000) {
					_lastShowTime = System.currentTimeMillis();
					instance.SendMessage(7, instance.getString(R.string.network_info_noreachable), null);
				}
			}
			if (isPlaying) player.setNetworkOK(false);
			// Downloads are paused on every no-network call, not only on a change.
			DownloadHelper.getInstance().pauseCurrent();
		} else if (status == NetworkStatus.WiFi) {
			if (isPlaying) player.setNetworkOK(true);
			if (isNetworkStatusChanged) {
				// Pausing and then calling downloadNext restarts the queue only on the switch to
				// WiFi, so repeat WiFi calls leave a running download alone.
				DownloadHelper.getInstance().pauseCurrent();
				DownloadHelper.getInstance().downloadNext();
			}
		} else if (status == NetworkStatus.WWAN) {
			// true means mobile data is blocked for playback and downloads.
			boolean networkConfig = Boolean.parseBoolean(Setting.getConfig("NetworkConfig", Boolean.toString(true)));

			if (networkConfig) {
				if (isPlaying) player.setNetworkOK(false);
				DownloadHelper.getInstance().pauseCurrent();
				boolean popAlert = false;
				// Alerts on the switch itself only if downloads exist and nothing plays. Otherwise
				// it waits for a later same-status call, and then alerts once.
				if (isNetworkStatusChanged && DownloadHelper.getInstance().hasDownloading() && !isPlaying) {
					popAlert = true;
				}
				else if (!isNetworkStatusChanged && !_hadPrompted) {
					popAlert = true;
				}
				else if (!isNetworkStatusChanged){
					popAlert = false;
				}
				
				// A nonzero nowifi_show_remind silences the alert; Integer.parseInt throws on a
				// non-numeric stored value.
				int nowifi_show_Checked = Integer.parseInt(Setting.getConfig("nowifi_show_remind", String.valueOf(0)));
				if (popAlert && alertFor3G && nowifi_show_Checked == 0) {
					_hadPrompted = true;
					instance.SendMessage(30, instance.getString(R.string.network_alert_title), instance.getString(R.string.network_alert_message_wwan_off));
				}
			} else {
				// Allowed branch: warns that mobile data is in use under the same once-per-status
				// rule but without the isPlaying condition. It then lets playback run and restarts
				// downloads on the switch.
				int nowifi_show_Checked = Integer.parseInt(Setting.getConfig("nowifi_show_remind", String.valueOf(0)));
				if (((isNetworkStatusChanged && DownloadHelper.getInstance().hasDownloading()) || (!isNetworkStatusChanged && !_hadPrompted)) && alertFor3G && nowifi_show_Checked == 0) {
					_hadPrompted = true;
					instance.SendMessage(30, instance.getString(R.string.network_alert_title), instance.getString(R.string.network_alert_message_wwan_on));
				}
				if (isPlaying) player.setNetworkOK(true);
				if (isNetworkStatusChanged) {
					DownloadHelper.getInstance().pauseCurrent();
					DownloadHelper.getInstance().downloadNext();
				}
			}
		}
	}
	
	/**
	 * Hooks a caller passes to handleMediaUrl. closeProgress hides its progress, finishActivity
	 * ends the calling screen, and resetCapture runs from the listener given to the choice
	 * dialog's create.
	 */
	public interface CloseProgressCallback {
		public void closeProgress();
		public void finishActivity();
		public void resetCapture();
	}
	/**
	 * Only MRBaseActivity contexts have a progress bar; this and the two methods below ignore any
	 * other context.
	 */
	public static void showProgress(Context context) {
		if (context != null && context instanceof MRBaseActivity) {
			((MRBaseActivity)context).showProgressBar();
		}
	}
	public static void closeProgress(Context context) {
		if (context != null && context instanceof MRBaseActivity) {
			((MRBaseActivity)context).closeProgressBar();
		}
	}

	public static void closeProgressNow(Context context) {
		if (context != null && context instanceof MRBaseActivity) {
			((MRBaseActivity)context).closeProgressBarNow();
		}
	}
	
	/**
	 * Eight digits in the default time zone, year first, so values also sort by date as strings.
	 */
	@SuppressLint("SimpleDateFormat")
	public static String getTodayString() {
		return new SimpleDateFormat("yyyyMMdd").format(new Date());
	}


	/**
	 * Turns a web video into a media URL and hands it to parseDone. A non-empty url is used
	 * directly; otherwise pageUrl goes to the parser plugin. With no plugin, the caller's progress
	 * is closed and its activity finished. A null activity, or both URLs empty, returns without
	 * touching the callback.
	 */
	public static void handleMediaUrl(
			final int pos,
			final String pageUrl,
			final String url,
			final String title,
			final CloseProgressCallback callback, final Activity activity
			) {
		if (activity == null)
			return;
		if (Utility.stringIsEmpty(pageUrl) && Utility.stringIsEmpty(url))
			return ;
		if (!Utility.stringIsEmpty(url)) {
			parseDone(pos, pageUrl, url, title, callback, activity);
			return;
		} else {
			final VideoParserPluginManager parserPlugin = PluginFactory.single().getParserPlugin();
			if (parserPlugin == null) {
				if (callback != null) {
					try {
						callback.closeProgress();
						callback.finishActivity();
					} catch (Throwable ex) {}
				}
				return;
			}
			parserPlugin.asyncParse2(new UrlParseSource(pageUrl), new IVideoParserCallback()
			{
				// Single-result success only closes progress and never reaches parseDone; the list
				// form below does the work.
				public void parseSuccess(IParseSource source,IParseResult result, boolean isCache)
				{
					if (callback != null) {
						try {
							callback.closeProgress();
						} catch (Throwable ex) {}
					}
				}
				public void parseSuccess2(IParseSource source, List<IParseResult> resultList, boolean isCache)
				{
					// Results are used only when source.equals(pageUrl) holds; otherwise nothing
					// happens, and progress stays open.
					if (pageUrl != null && source != null && source.equals(pageUrl)) {
						String mediaUrl = null;
						if (resultList != null && resultList.size() > 0) {
							// pick the exact definition, otherwise the closest one
							int definition = Setting.getPlayDefinition();
							IParseResult ret = null;
							for (IParseResult pr : resultList) {
								if (pr.getDefine().ordinal() == definition) {
									ret = pr;
									break;
								}
								if (ret == null) ret = pr;
								else {
									if ((pr.getDefine().ordinal() < definition && pr.getDefine().ordinal() > ret.getDefine().ordinal())
									||(ret.getDefine().ordinal() > definition && pr.getDefine().ordinal() < ret.getDefine().ordinal())) ret = pr;
								}		
							}
							mediaUrl = ret.getVideoUrl();
						}
						// An empty list gives a null mediaUrl, and parseDone then finishes the
						// caller's activity.
						parseDone(pos, pageUrl, mediaUrl, title, callback, activity);
					}
				}

				
				public void parseFailed(IParseSource source, ParserException ex)
				{
					// On failure only progress is closed; the caller's activity stays open.
					if (callback != null) {
						try {
							callback.closeProgress();
						} catch (Throwable ex1) {}
					}
				}
				
			}, true, null);
		}
	}
	
	
	/**
	 * Closes progress, then finishes the caller when there is no URL or no live main activity.
	 * Otherwise it looks up an existing download and shows a play-or-download dialog on the UI
	 * thread.
	 */
	private static void parseDone(int pos, final String pageUrl, final String videoUrl, final String title, final CloseProgressCallback callback, final Activity activity) {
		if (callback != null) {
			try {
				callback.closeProgress();
			} catch (Throwable ex) {}
		}
		if (Utility.stringIsEmpty(videoUrl))
		{
			if (callback != null) {
				callback.finishActivity();
			}
			return;
		}

		MReliPlayerActivity instance = MReliPlayerActivity.getCurrentInstance();
		if (instance == null || instance.isFinishing()) {
			if (callback != null) {
				callback.finishActivity();
			}
			return;
		};

		// Matches by referrer first, then by URL; either hit labels the button as already
		// downloaded and skips queueing.
		Downloading downloading = Downloading.getDownloadingByReferrer(videoUrl);
		if (downloading == null) {
			downloading = Downloading.getDownloadingByUrl(videoUrl);
		}

		final Downloading download = downloading;
		Utility.runInUIThread(new Runnable() {

			@Override
			public void run() {
				int negativeBtnTitle = R.string.capture_parser_download;
				if (download != null) {
					negativeBtnTitle = R.string.capture_parser_downloaded;
				}
				Dialog dialog = new MyDialog(activity)
						.setIcon(R.drawable.dialog_info)
						.setTitle(R.string.webvideo_msg_cache_play)
						.setMessage(title == null ? "" : title)
						.setPositiveButton(R.string.capture_parser_toplay, new OnClickListener() {

							@Override
							public void onClick(View v) {
								AnalyticsHelper.onEvent(Utility.getCurrentContext(), "HandleQR_V", "Play");
								// A started download whose m3u8 file exists plays from that local
								// copy; anything else falls through to online playback of
								// videoUrl.
								if (download != null && download.progress > 0) {
									File m3u8File = new File(Downloading.getM3u8FilePath(download.id));
									if (m3u8File.exists()) {
										PlayItem playItem = new PlayItem(download);
										ObserverManager.getInstance().notify("notify_playactivity_begin", null, playItem);
										if (callback != null) {
											callback.finishActivity();
										}
										return ;
									}
								}

								//online video
								int decodeType = 1;
								// Below API 14, the decode type stays 1 whatever the setting.
								if (Build.VERSION.SDK_INT >= 14) {
									decodeType = Setting.getPlayDecodeIndex();
								}
								final PlayItem playItem = new PlayItem(videoUrl, title, pos, decodeType);
								playItem.pageUrl = pageUrl;
								playItem.playItemType = PlayItem.PlayItemType.Http;
								playItem.playItemSubType = PlayItem.PlayItemSubType.Browser;
								playItem.parserDuration = String.valueOf("");
								ObserverManager.getInstance().notify("notify_playactivity_begin", null, playItem);
								if (callback != null) {
									callback.finishActivity();
								}
							}
						})
						.setNegativeButton(negativeBtnTitle, new OnClickListener() {

							@Override
							public void onClick(View v) {
								AnalyticsHelper.onEvent(Utility.getCurrentContext(), "HandleQR_V", "Download");
								// Queues only when no matching download exists, then opens the
								// download list in either case, passing -999 as WebVideoId.
								if (download == null) {
									DownloadHelper.getInstance().queue(videoUrl, title, pageUrl);
								}
								Intent i = new Intent(activity, DownloadListActivity.class);
								i.putExtra("WebVideoId", -999);//添加网页缓存列表
								activity.startActivity(i);
								if (callback != null) {
									callback.finishActivity();
								}
							}
						})
						.create(new OnClickListener() {

							@Override
							public void onClick(View v) {
								if (callback != null) {
									try {
										callback.resetCapture();
									} catch (Throwable ex){}
								}
							}
						});
				try {
					dialog.show();
				} catch (Exception ex) {}
			}

		});
	}


	/**
	 * Builds a playlist from the video files in the file's folder, with videoFile as the current
	 * item. The file is appended if the listing lacks it, compared case-insensitively by path.
	 * Returns null for an empty path, a missing file or a directory.
	 */
	public static PlayList getPlayList(String videoFile) {
		PlayList res = null;
		if (!Utility.stringIsEmpty(videoFile)) {
			File file = null;
			try {
				file = new File(videoFile);
			} catch (Exception ex) {}
			if (file == null || file.exists() ) {
				if (!file.isDirectory()) {
						String folder = file.getParent();
						List<FileItem> files = FileItem.getVideoFiles(folder);
						{
							boolean has = false;
							for (FileItem item:files) {
								if (item.FilePath.equalsIgnoreCase(videoFile)) {
									has = true;
									break;
								}
							}
							if (!has) {
								FileItem item = new FileItem();
								item.FilePath = videoFile;
								files.add(item);
							}
						}
						return new PlayList(files, videoFile);
				}
			}
		}
		return res;
	}

 	/**
 	 * Returns false when external storage is mounted and the downloading folder is missing or
 	 * below the configured limit; otherwise true, including when storage is not mounted. Below the
 	 * limit, it also posts a dialog to the main activity if anything is downloading, queued next
 	 * or pending.
 	 */
 	public static boolean checkFreeSpace() {
    	if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
    		String downLoadFolder = Setting.getDownloadingFolder();
    		if (!new File(downLoadFolder).isDirectory()) {
    			return false;
    		}
    		StatFs statfs = new StatFs(downLoadFolder);//检测分区的空闲空间
			long blockSize = statfs.getBlockSize();//获取块大小
			long availCount = statfs.getAvailableBlocks();//获取块个数
			// Free MB is available blocks × block size / 1 MiB, computed in long. For example,
			// 100000 blocks of 4096 bytes give 390, which fails the 500 MB and 1 GB limits but
			// passes 200 MB.
			long totalFreeSpace = availCount * blockSize / 1024 / 1024;
    		// The default limit is 1 GB; a type value outside the four constants matches no limit
    		// and counts as enough space.
    		int limitType = Utility.parseInt(Setting.getConfig("LimitSpace",String.valueOf(LIMITSPACETYPE1G)));

			if ((limitType == LIMITSPACETYPE200MB && totalFreeSpace < 200)
    			||(limitType == LIMITSPACETYPE500MB && totalFreeSpace < 500)
    			||( limitType == LIMITSPACETYPE1G && totalFreeSpace < 1024)
    			||(limitType == LIMITSPACETYPE2G && totalFreeSpace < 1024 * 2)
    		) {
				boolean needAlert = false;
    			ArrayList<Downloading> list = Downloading.getDownloading(Downloading.DOWNLOADSTATUS.DOWNLOADING);
    			if (list != null && list.size() > 0) {
    				needAlert = true;
				}
    			if (! needAlert) {
    				Downloading downloading = Downloading.getNextDownloading();
					if (downloading != null) {
						needAlert = true;
					} else {
						list = Downloading.getDownloading(Downloading.DOWNLOADSTATUS.PENDING);
						if (list != null && list.size() > 0) {
							needAlert = true;
						}
					}
				}
				if (needAlert) {
					MReliPlayerActivity instance = MReliPlayerActivity.getCurrentInstance();
					if (instance != null) {
						instance.messageListener.post(new Runnable(){

							@Override
							public void run() {
								Context context = Utility.getCurrentContext();
								String[] downloadSpace_count = context.getResources().getStringArray(R.array.download_space_count);
								String s;
								// Type values past the end of the array use the first label.
								if(limitType > downloadSpace_count.length-1){
									s = downloadSpace_count[0];
								}else {
									s = downloadSpace_count[limitType];
								}
								
								String msg = String.format(context.getString(R.string.limittype_nospace), s);
								MyDialog mydialog = new MyDialog(context)
								.setIcon(R.drawable.dialog_info)
								.setTitle(R.string.limittype_nospace_title)
								.setMessage(msg)
								.setPositiveButton(R.string.ok, null);
								
								Dialog dialog = mydialog.create(null);
								
								dialog.show();
							}
							
						});
					}
				}
				return false;
			}
    	}
		return true;
	}
 	
 	/**
 	 * Screen size, cached on the first lookup made while the current context is an Activity; it
 	 * stays 0 until then.
 	 */
 	private static int _width = 0;
	private static int _height = 0;
 	
	/**
	 * Either getter fills both fields, so the other getter is then served from the cache; later
	 * rotation or resize is not picked up.
	 */
	public static int getWidth() {
		if (_width == 0) {
			Context context = Utility.getCurrentContext();
			if (context != null && context instanceof Activity) {
				DisplayMetrics dm = new DisplayMetrics();
				((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);
				_width = dm.widthPixels;
				_height = dm.heightPixels;
			}
		}
		return _width;
	}
	
	public static int getHeigth() {
		if (_height == 0) {
			Context context = Utility.getCurrentContext();
			if (context != null && context instanceof Activity) {
				DisplayMetrics dm = new DisplayMetrics();
				((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);
				_width = dm.widthPixels;
				_height = dm.heightPixels;
			}
		}
		return _height;
	}
}
