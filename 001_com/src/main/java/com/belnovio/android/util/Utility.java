/*
 * Gathers static helpers for an Android media player: time, string and path formatting; file copy,
 * delete, zip and asset handling; subtitle discovery and re-encoding to UTF-8; URL, XML and JSON
 * helpers; and device, network and CPU detection. Shared state lives in static fields. These hold
 * a stack of registered contexts kept by addContext and removeContext and read by
 * getCurrentContext and getContext, an application context and main-thread Handler set by
 * setContext, a cached thread pool, and lazily cached device flags. setContext should run early:
 * the main-thread posting helpers use its Handler, and the device and package queries go through
 * getContext, which falls back to the newest registered context. Subtitle handling chains
 * getFileNameWithoutExt and getExtension to find sidecar files beside a video, then
 * convertSubTitle rewrites non-UTF-8 files into the temp folder.
 */
package com.belnovio.android.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.belnovio.android.common.AppType;
import com.belnovio.android.common.BaseSetting;
import com.belnovio.android.common.LibType;
import com.belnovio.android.net.util.Reachability;
import com.belnovio.android.player.Anchor3JNICpudetect;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Utility{
	/**
	 * Gates LogW, LogD and LogE; while false nothing reaches the log, including the stack traces
	 * passed to LogUnhandledException.
	 */
	public static boolean DEBUG = false;
	public static boolean _isList = false;
	public static boolean PUSH_ENABLED = true;
	public static final String NOTIFY_CONTEXT_EMPTY = "notify_context_empty";
	/**
	 * Extensions without the dot, matched case-insensitively by isSubTitle; the subtitle listing
	 * methods use it to decide which neighbouring files count as subtitles.
	 */
	public static final String[] SUBTITLE_EXTS = { "idx", "sub", "srt", "ssa",
			"ass", "smi", "utf", "utf8", "utf-8", "rt", "aqt", "txt", "usf",
			"jss", "cdg", "psb", "mpsub", "mpl2", "pjs", "dks", "lrc" };
	
	/**
	 * Audio extensions without the dot, compared case-insensitively by isMusicExt.
	 */
	public static final String[] MUSIC_EXTS = {"mp3","wav","wma","flac","ape","mp1","mp2","midi","mid","ra","ram","au","aac","m4a","alac","aiff","cda","vqf","aif","aiff","adts","latm","amr","pcm"};
	/**
	 * Stack of registered contexts, newest last; every method in this class that reads or changes
	 * it synchronizes on the list itself.
	 */
	private static final ArrayList<Context> _contextList = new ArrayList<Context>();
	/**
	 * Set by setContext, or filled lazily by getContext from the newest registered context.
	 */
	private static Context _applicationContext = null;
	/**
	 * Created only in setContext and null until then, so getMainHandler, postInUIThread and
	 * runInUIThread called off the main thread need setContext to have run first.
	 */
	private static Handler _mainHandler = null;
	/**
	 * With no core threads, no upper bound and a SynchronousQueue, each task starts at once on an
	 * idle worker or a new thread; workers idle for 60 seconds end.
	 */
	private static ThreadPoolExecutor _threadPool = new ThreadPoolExecutor(0,Integer.MAX_VALUE, 60L, TimeUnit.SECONDS,new SynchronousQueue<Runnable>());
	private static AppType _appType = AppType.Unknown;
	/**
	 * Null means not yet computed; isTV, isPad and the OS check fill these on their first call
	 * that has a context, and fixIsTV overwrites the TV flag.
	 */
	private static Boolean _isTV = null;
	private static Boolean _isPad = null;
	/**
	 * Unknown means undetected, so getLibType reruns detection on every call while detection still
	 * yields Unknown.
	 */
	private static LibType _libType = LibType.Unknown;
	private static Boolean _isAliYunOS = null;
	
	/**
	 * Picks a step from the duration in seconds, with exclusive bounds: 4000 gives 2, 600 gives 5,
	 * and exactly 300 gives 20.
	 */
	public static int getPxPerSecond(int duration)
	{
		return duration > 3600 ? 2 : (duration > 300 ? 5 : 20);
	}
	
	/**
	 * Parses an XML string into a DOM; null or empty input, or any parse or configuration failure,
	 * yields null.
	 */
	public static Document getDocument(String mediaInfo)
	{
		Document document = null;
		if(mediaInfo != null && mediaInfo != "")
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();  
		    try {  
		        // refuse external entities where the parser supports it
		        try {
		            // If the factory rejects either feature the exception is ignored and parsing
		            // still goes ahead with the factory's defaults.
		            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		        } catch (Exception ignored) {
		        }
		        DocumentBuilder builder = factory.newDocumentBuilder();  
		        document = (Document) builder.parse(new InputSource(new StringReader(mediaInfo))); 
		    } catch (Exception e) {  
		        e.printStackTrace();  
		    }
		}
		return document;
	}
	
	/**
	 * Returns the first element with this tag anywhere in the document, in document order, or null
	 * when the document is null, the tag is blank or nothing matches.
	 */
	public static Node getNode(Document doc,String tagName)
	{
		Node node = null;
		if(doc == null || stringIsEmpty(tagName))
			return node;
		NodeList list = doc.getElementsByTagName(tagName);
		if(list.getLength() != 0)
			node = list.item(0);
		return node;
	}
	
	/**
	 * A null node or an absent attribute both yield an empty string, so callers cannot tell a
	 * missing attribute from an empty one.
	 */
	public static String getAttribute(Node node, String attName)
	{
		if(node == null)
			return "";
		Node att = node.getAttributes().getNamedItem(attName);
		return att == null ? "" : att.getNodeValue();
	}
	
	/**
	 * Formats seconds as mm:ss, adding an hh: part only when there is at least one hour: 125 gives
	 * "02:05", 3725 gives "01:02:05", and zero or negative gives "00:00".
	 */
	public static String getTimeString(int totalSeconds) {
		
		String timeString = "";

		if (totalSeconds <= 0) 
			return "00:00";

		int hours = totalSeconds / 3600;
		int minutes = totalSeconds / 60 % 60;
		int seconds = totalSeconds % 60;

		if(hours > 0)
		{
			timeString += (hours >= 10 ? hours : ("0" + hours));
			timeString += ":";
		}
		timeString += (minutes >= 10 ? minutes : ("0" + minutes));
		timeString += ":";
		timeString += (seconds >= 10 ? seconds : ("0" + seconds));
		
		return timeString;
	}
	
	/**
	 * Always includes the hour part, unlike getTimeString: 125 gives "00:02:05" and 3725 gives
	 * "01:02:05". Negative input has no guard and produces negative parts.
	 */
	public static String getTimeToString(int totalSeconds) {

		int hours = totalSeconds / 3600;
		int minutes = totalSeconds % 3600 / 60;
		int seconds = (totalSeconds % 3600) % 60;
		
		String timeString = "";
		if (hours > 0) {
			timeString += (hours >= 10 ? hours : ("0" + hours));
			timeString += ":";
		} else {
			timeString += "00:";
		}
		timeString += (minutes >= 10 ? minutes : ("0" + minutes));
		timeString += ":";
		timeString += (seconds >= 10 ? seconds : ("0" + seconds));
		return timeString;
	}
	
	/**
	 * "hh" is the 12-hour clock with no AM/PM marker, so 13:05:09 and 01:05:09 both print
	 * "01:05:09". A new formatter is built per call because SimpleDateFormat is not thread-safe.
	 */
	@SuppressLint("SimpleDateFormat")
	public static String getTime_12ToString(Date date) {
		if(date == null)
			return "";
		SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss");
		return sdf.format(date);
	}
	
	/**
	 * 24-hour form of the same time; null gives an empty string and the formatter is again created
	 * per call.
	 */
	@SuppressLint("SimpleDateFormat")
	public static String getTime_24ToString(Date date) {
		if(date == null)
			return "";
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		return sdf.format(date);
	}	
	/**
	 * Replaces every "$1" in format with content: "Found $1 files" with "3" gives "Found 3 files".
	 * A blank format is returned unchanged.
	 */
	public static String getStringFromFormat(String format, String content) {

		if (stringIsEmpty(format))
			return format;
		else {
			return format.replace("$1", content);
		}
	}
	
	/**
	 * Puts the separator only between elements: {"a","b","c"} with "," gives "a,b,c". A null
	 * element is appended as the text "null".
	 */
	public static String joinString(String[] s, String spliter) {
		if (s == null || s.length == 0)
			return "";
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < s.length; i++) {
			builder.append(s[i]);
			if (i != s.length - 1) {
				builder.append(spliter);
			}
		}
		return builder.toString();
	}
	
	/**
	 * Blank paths count as absent; otherwise this defers to File.exists, which is true for
	 * directories as well as files.
	 */
	public static boolean isFileExists(String filePath) {
		if(Utility.stringIsEmpty(filePath)) 
			return false;
		File file = new File(filePath);
		return file.exists();
	}
	
	/**
	 * Shortens a path by dropping leading segments until it fits, prefixing "...". Lengths are
	 * byte counts from getLength. For "/aa/bb/cc" with length 5: 9 bytes exceeds 5+3, so "/aa"
	 * then "/bb" are removed, giving ".../cc". Paths within length+3 bytes, or with only a leading
	 * slash, are returned as-is.
	 */
	public static String cutFolderPath(String folderPath, int length) {
		if (Utility.getLength(folderPath) <= length + 3
				|| folderPath.lastIndexOf("/") == 0)
			return folderPath;
		String newPath = folderPath;
		while(Utility.getLength(newPath) > length && newPath.lastIndexOf("/") != 0) {
			newPath = newPath.substring(1);
			newPath = newPath.substring(newPath.indexOf("/"));
		}
		return "..." + newPath;
	}
	
	@SuppressLint("DefaultLocale")
	public static String getExtension(String fileName) {
		String decodeFileName = fileName;
		if (decodeFileName != null
				&& fileName.toLowerCase(Locale.getDefault()).startsWith("http://")) {

			try {
				decodeFileName = URLDecoder.decode(fileName, "utf-8");
			} catch (UnsupportedEncodingException e) {
				decodeFileName = fileName;
				e.printStackTrace();
			} catch (IllegalArgumentException ex) {
				decodeFileName = fileName;
				ex.printStackTrace();
			}
		}
		String ext = "";
		if (decodeFileName != null && decodeFileName.length() > 0) {
			int dotIndex = decodeFileName.lastIndexOf('.');
			int slashIndex = decodeFileName.lastIndexOf('/');
			// The dot must come after the last slash, so "/dir.v/file" yields "" rather than
			// "v/file".
			if (dotIndex > -1 && dotIndex > slashIndex) {
				ext = decodeFileName.substring(dotIndex + 1);
			}
		}
		return ext;
	}
	
	/**
	 * Text after the last slash, or the whole string when it has no slash; null or empty gives "".
	 */
	public static String getFileName(String fileFullPath) {
		String name = "";
		if (fileFullPath != null && fileFullPath.length() > 0) {
			int slashIndex = fileFullPath.lastIndexOf('/');
			name = fileFullPath.substring(slashIndex + 1);
		}
		return name;
	}

	/**
	 * "/m/a.mkv" gives "a" and "/m/a" gives "a", but a bare name without any slash, such as
	 * "a.mkv", gives "" because the second branch needs both a slash and a dot.
	 */
	public static String getFileNameWithoutExt(String fileName) {
		String name = "";
		if (fileName != null && fileName.length() > 0) {
			int dotIndex = fileName.lastIndexOf('.');
			int slashIndex = fileName.lastIndexOf('/');
			if (dotIndex < slashIndex) {
				name = fileName.substring(slashIndex + 1);
			} else if (slashIndex >= 0 && dotIndex >= 0) {
				name = fileName.substring(slashIndex + 1, dotIndex);
			}
		}
		return name;
	}

	/**
	 * Gives the same result as getFileName: the text after the last slash, extension kept.
	 */
	public static String getVideoName(String fileName) {
		String name = "";
		if (fileName != null && fileName.length() > 0) {
			int slashIndex = fileName.lastIndexOf('/');
			name = fileName.substring(slashIndex + 1);
		}
		return name;
	}
	
	/**
	 * Lists subtitle suffixes beside a video. For "/v/movie.mkv" with files "movie.srt" and
	 * "Movie.chs.ass", it returns "chs.ass" and "srt" after "name." is stripped. Files whose
	 * suffix equals the video's own extension are dropped. defaultSubtitle is appended last, and
	 * only when at least one file was found.
	 */
	public static String[] getSubTitles(String filePath, String defaultSubtitle) {
		ArrayList<String> results = new ArrayList<String>();
		if (stringIsEmpty(filePath))
			return results.toArray(new String[0]);
		final String name = getFileNameWithoutExt(filePath).toLowerCase();
		String ext = Utility.getExtension(filePath);
		StringBuffer buffer = new StringBuffer(filePath);
		String path = "";
		
		try {
			// Folder path is the input minus "name.ext" from its end; if the lengths do not fit
			// the exception is printed and path stays empty.
			path = buffer.toString().substring(0, filePath.length() - name.length() - ext.length() - 1);
		} catch (StringIndexOutOfBoundsException e)
		{
			e.printStackTrace();
		}
		File folder = new File(path);
		// Matches on the lowercased file name, so the video name's case does not have to match the
		// subtitle's.
		File[] files = folder.listFiles(new FilenameFilter() {
			public boolean accept(File arg0, String arg1) {
				String curExt = Utility.getExtension(arg1);
				return Utility.isSubTitle(curExt)
						&& arg1.toLowerCase(Locale.getDefault()).startsWith(name + ".");
			}
		});
		if (files != null && files.length > 0) {
			for (File file : files) {
				// Keeps everything after "name.", so a language tag such as "chs." stays part of
				// the returned entry.
				String curExt = file.getName().substring(name.length() + 1);
				if (!file.isDirectory()
						&& !curExt.equalsIgnoreCase(ext)) {
					results.add(curExt);
				}
			}
		}
		if (results != null && results.size() > 0) {
			// Sorted with the default locale's Collator on lowercased text, so order follows the
			// device language rather than raw character codes.
			Collections.sort(results, new Comparator<String>() {

				@Override
				public int compare(String object1, String object2) {
					if (TextUtils.isEmpty(object1)
							|| TextUtils.isEmpty(object2)) {
						return -1;
					}
					Collator callator = Collator.getInstance(Locale.getDefault());

					return callator.compare(object1.toLowerCase(), object2.toLowerCase());
				}

			});
			if (!stringIsEmpty(defaultSubtitle))
				results.add(defaultSubtitle);
		}
		return results.toArray(new String[0]);
	}
	
	/**
	 * Same discovery as getSubTitles but returns absolute paths, unsorted, with no default entry.
	 */
	public static String[] getSubTitleFullPaths(String filePath) {
		ArrayList<String> results = new ArrayList<String>();
		if (stringIsEmpty(filePath))
			return results.toArray(new String[0]);
		final String name = getFileNameWithoutExt(filePath).toLowerCase(Locale.getDefault());
		String ext = Utility.getExtension(filePath);
		StringBuffer buffer = new StringBuffer(filePath);
		String path = "";
		
		try {
			path = buffer.toString().substring(0, filePath.length() - name.length() - ext.length() - 1);
		} catch (StringIndexOutOfBoundsException e)
		{
			e.printStackTrace();
		}
		File folder = new File(path);
		File[] files = folder.listFiles(new FilenameFilter() {
			public boolean accept(File arg0, String arg1) {
				String curExt = Utility.getExtension(arg1);
				return Utility.isSubTitle(curExt)
						&& arg1.toLowerCase(Locale.getDefault()).startsWith(name + ".");
			}
		});
		if (files != null && files.length > 0) {
			for (File file : files) {
				String curExt = file.getName().substring(name.length() + 1);
				if (!file.isDirectory()
						&& !curExt.equalsIgnoreCase(ext)) {
					results.add(file.getAbsolutePath());
				}
			}
		}
		return results.toArray(new String[0]);
	}
	
	/**
	 * Swaps everything after the video's last dot for the subtitle suffix: "/v/movie.mkv" with
	 * "chs.ass" gives "/v/movie.chs.ass". With no dot the result is just the suffix.
	 */
	public static String getSubTtileFullPath(String filePath, String subTitle) {
		if (stringIsEmpty(subTitle) || stringIsEmpty(filePath))
			return "";

		return filePath.substring(0, filePath.lastIndexOf(".") + 1) + subTitle;
	}
	
	/**
	 * Returns a path to UTF-8 subtitle text. A missing file gives "". A file with a UTF-8 byte
	 * order mark, or any failure, gives the original path. Other files are decoded with the
	 * charset picked from their first bytes and rewritten as UTF-8 into a new temp file, whose
	 * path is returned.
	 */
	public static String convertSubTitle(String subTitleFullPath)
	{
		String temp_subtitle = null;
		if (!isFileExists(subTitleFullPath))
			return "";// don't found file
		try {
			File file = new File(subTitleFullPath);

			FileInputStream fis = new FileInputStream(file);

			// Reads the whole file in one call into a buffer sized from File.length, so the file
			// must fit in memory.
			byte[] fileContent = new byte[(int) file.length()];

			int i_readed;
			try {
				i_readed = fis.read(fileContent);
			} finally {
				fis.close();
			}
			if (i_readed == -1)// read error
			{
				LogD("subtitle", "read file error!\n");
			}

			String psz_encode;

			// The four-byte FF FE 00 00 mark is tested before the two-byte FF FE mark because the
			// shorter test would also match it.
			if (fileContent.length >= 3 && fileContent[0] == (byte) 0xEF
					&& fileContent[1] == (byte) 0xBB
					&& fileContent[2] == (byte) 0xBF) {
				psz_encode = "UTF8";
			} else if (fileContent.length >= 4 && fileContent[0] == (byte) 0xFF
					&& fileContent[1] == (byte) 0xFE
					&& fileContent[2] == (byte) 0x00
					&& fileContent[3] == (byte) 0x00) {
				psz_encode = "UTF32";
			} else if (fileContent.length >= 2 && fileContent[0] == (byte) 0xFF
					&& fileContent[1] == (byte) 0xFE) {
				psz_encode = "UTF16";
			} else if (fileContent.length >= 2 && fileContent[0] == (byte) 0xFE
					&& fileContent[1] == (byte) 0xFF) {
				psz_encode = "UTF16";
			} else if (fileContent.length >= 4 && fileContent[0] == (byte) 0x00
					&& fileContent[1] == (byte) 0x00
					&& fileContent[2] == (byte) 0xFE
					&& fileContent[3] == (byte) 0xFF) {
				psz_encode = "UTF32";
			} else {
				// no byte order mark found, assume GBK
				psz_encode = "GBK";
			}

			if (psz_encode != null && psz_encode.length() > 0
					&& !psz_encode.equalsIgnoreCase("UTF8")) {
				// Named from the current time in milliseconds, so each conversion writes a fresh
				// file and never overwrites an earlier one.
				temp_subtitle = combinePath(BaseSetting.getTempPath(), String.valueOf(System.currentTimeMillis()) + ".msub");
				
				LogD("Debug", "subtitle=" + temp_subtitle);

				File o_file = new File(temp_subtitle);

				o_file.createNewFile();

				FileOutputStream fos = new FileOutputStream(o_file);
				Writer w = new BufferedWriter(new OutputStreamWriter(fos,
						"UTF8"));
				try {
					String str_encoded = new String(fileContent, psz_encode);
					w.write(str_encoded);
					w.flush();
				} finally {
					w.close();
				}
				return temp_subtitle;
			}
		} catch (Exception e) {
		}

		return subTitleFullPath;
	}
	
	/**
	 * True when the path has at least two slashes, not counting a trailing one: "/a/b" qualifies,
	 * while "/a/" and "/" do not.
	 */
	public static boolean isApplicableFolder(String folderPath) {
		int nCount = 0;
		boolean ret = false;
		if (!stringIsEmpty(folderPath)) {
			for (int i = 0; i < folderPath.length(); i++)
				if (folderPath.charAt(i) == '/')
					nCount++;
			if (folderPath.length() == 1) // root path
				ret = false;
			else {
				if (folderPath.endsWith("/"))
					nCount--;

				ret = nCount >= 2;
			}
		}
		return ret;
	}
	
	public static boolean isSubTitle(String ext) {
		if (ext == null || ext == "")
			return false;
		for (String st : SUBTITLE_EXTS) {
			if (st.equalsIgnoreCase(ext)) {
				return true;
			}
		}
		return false;
	}
	
	public static boolean isMusicExt(String videoFile)
	{
		if(!stringIsEmpty(videoFile))
		{
			for(int i=0;i<MUSIC_EXTS.length;i++)
			{
				if(videoFile.equalsIgnoreCase(MUSIC_EXTS[i]))
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Counts bytes in the platform default charset, so multi-byte characters weigh more than one;
	 * blank strings count as 0.
	 */
	public static int getLength(String s) {
		return stringIsEmpty(s) ? 0 : s.getBytes().length;
	}
	
	/**
	 * LogW, LogD and LogE write only when DEBUG is on and the message is not blank.
	 */
	public static void LogW(String tag, String msg) {
		if (DEBUG && !stringIsEmpty(msg)) {
			Log.w(tag, msg);
		}
	}
	public static void LogD(String tag, String msg) {
		if (DEBUG && !stringIsEmpty(msg)) {
			Log.d(tag, msg);
		}
	}
	public static void LogE(String tag, String msg) {
		if (DEBUG && !stringIsEmpty(msg)) {
			Log.e(tag, msg);
		}
	}

	public static MediaPlayer CreateMediaPlayer() {
		return new MediaPlayer();
	}

	/** The throwable's stack trace as printed. */
	public static String getCallStackInfo(Throwable e) {
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	/**
	 * Routes the stack trace through LogE, so nothing is logged unless DEBUG is set.
	 */
	public static void LogUnhandledException(Throwable e) {
		LogE("Unhandled", getCallStackInfo(e));
	}
	
	/**
	 * Whitespace-only strings count as empty as well as null and "".
	 */
	public static boolean stringIsEmpty(String str)
	{
		return str == null || str.length() == 0 || str.trim().length() == 0;
	}
	
	public static int parseInt(Object o)
	{
		return parseInt(o, 0);
	}
	
	/**
	 * Only Integer and String are converted; any other type, such as a Long, or unparsable text
	 * gives defaultValue.
	 */
	public static int parseInt(Object o, int defaultValue)
	{
		int d = defaultValue;
		if(o != null)
		{
			try
			{
				if(o instanceof Integer)
					d = (Integer)o;
				else if(o instanceof String)
					d = Integer.parseInt((String)o);
			}catch(Exception e)
			{
			}
		}
		return d;
	}
	
	/**
	 * Converts only Long and String; an Integer or bad text gives 0.
	 */
	public static long parseLong(Object o)
	{
		long l = 0;
		if(o != null)
		{
			try
			{
				if(o instanceof Long)
					l = (Long)o;
				else if(o instanceof String)
					l = Long.parseLong((String)o);
			}catch(Exception e)
			{
			}
		}
		return l;
	}
	
	/**
	 * Converts only Float and String; a Double or bad text gives 0.
	 */
	public static float parseFloat(Object o)
	{
		float d = 0;
		if(o != null)
		{
			try
			{
				if(o instanceof Float)
					d = (Float)o;
				else if(o instanceof String)
					d = Float.parseFloat((String)o);
			}catch(Exception e)
			{
			}
		}
		return d;
	}
	
	/**
	 * As parseBoolean(Object), with defaultValue for a null object.
	 */
	public static boolean parseBoolean(Object o, boolean defaultValue)
	{
		return o == null ? defaultValue : parseBoolean(o);
	}

	/**
	 * Doubles single quotes so that the text can stand inside a quoted SQL literal.
	 */
	public static String getDBString(String text)
	{
		return text == null ? "" : text.replace("'", "''");
	}

	/**
	 * Any non-null object starts as true. Strings are false only for "0" or "false" (any case), so
	 * "no" is true. Integers are false only for 0, and other types stay true.
	 */
	public static boolean parseBoolean(Object o)
	{
		boolean result = false;
		if (o != null) {
			result = true;
			try {
				if (o instanceof Boolean)
					result = (Boolean) o;
				else if (o instanceof String) {
					if (((String) o).equalsIgnoreCase("0")
							|| ((String) o).equalsIgnoreCase("false"))
						result = false;
					else
						result = true;
				} else if (o instanceof Integer) {
					if (((Integer) o) != 0)
						result = true;
					else
						result = false;
				}
			} catch (Exception e) {
			}
		}
		return result;
	}
	
	/**
	 * Returns a value in [0, max) when max is positive; zero or a negative max is returned
	 * unchanged.
	 */
	public static int getRnd(int max)
	{
		if(max > 0)
		{
			Random rnd = new Random();
			max = rnd.nextInt(max);
		}
		return max;
	}
	
	/**
	 * Returns the live list without locking; callers that iterate it must synchronize on it as the
	 * methods here do.
	 */
	public static ArrayList<Context> getContextList()
	{
		return _contextList;
	}
	
	public static String SESSIONID_APP = null;

	/**
	 * True in the app's own process, whose name is the package name.
	 */
	public static boolean isMainProcess() {
		Context context = getContext();
		if (context == null)
			return false;
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		int pid = android.os.Process.myPid();
		// If the current process is not in the running list, the method returns true.
		if (am != null && am.getRunningAppProcesses() != null)
			for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses())
				if (info.pid == pid)
					return context.getPackageName().equals(info.processName);
		return true;
	}

	/**
	 * Needs getContext to be non-null; with no application context this throws.
	 */
	public static ActivityManager.MemoryInfo getMemoryInfo() {
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		((ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
		return info;
	}

	public static int getContextSize() {
		synchronized (_contextList) {
			return _contextList.size();
		}
	}
	
	/**
	 * True when any registered Activity is finishing; non-Activity contexts are ignored.
	 */
	public static boolean hasContextFinishing() {
		synchronized (_contextList) {
			for (Context context : _contextList) {
				if ((context instanceof Activity)
						&& ((Activity) context).isFinishing()) {
					return true;
				}
			}
			return false;
		}
	}
	
	public static void addContext(Context context)
	{
		synchronized (_contextList) {
			_contextList.add(context);
		}
	}
	
	/**
	 * When the last context leaves, observers get NOTIFY_CONTEXT_EMPTY through ObserverManager
	 * while the list lock is still held.
	 */
	public static void removeContext(Context context)
	{
		synchronized (_contextList) {
			_contextList.remove(context);
			
			if (_contextList.size() == 0 ){
				ObserverManager.getInstance().notify(NOTIFY_CONTEXT_EMPTY, null, null);
			}
		}
	}
	
	public static Context getCurrentContext(){
		return getCurrentContext(true);
	}
	
	/**
	 * Returns the newest registered context, or null when none is registered.
	 */
	private static Context getCurrentContext(boolean verifyIsFinishing)
	{
		synchronized (_contextList) {
			if (_contextList.size() == 0) {
				return null;
			}
			Context context = null;
			try {
				context = _contextList.get(_contextList.size() - 1);
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
				return null;
			}

			if (context == null) {
				return null;
			}
			// A finishing top Activity is skipped in favour of the one below it. That second entry
			// is not itself checked, and a lone finishing entry gives null.
			if (verifyIsFinishing && context instanceof Activity
					&& ((Activity) context).isFinishing()) {
				if (_contextList.size() <= 1) {
					return null;
				}
				int index = _contextList.size() - 2;
				if (index >= 0) {
					context = _contextList.get(index);
				} else {
					context = null;
				}
			}
			return context;
		}
	}
	
	/**
	 * Caches the application context of the newest registered context, taken without the finishing
	 * check, so later calls return the cache even after that context goes.
	 */
	public static Context getContext()
	{
		if(_applicationContext == null)
		{
			Context context = getCurrentContext(false);
			if(context != null)
			{
				_applicationContext = context.getApplicationContext();
			}
		}
		
		return _applicationContext;
	}
	
	/**
	 * Sets the application context and, on the first call only, creates the main-thread Handler
	 * used by the posting helpers.
	 */
	public static void setContext(Context context)
	{
		_applicationContext = context;
		if(_mainHandler == null)
			_mainHandler = new Handler(Looper.getMainLooper());
	}
	
	public static Handler getMainHandler()
	{
		return _mainHandler;
	}
	
	/**
	 * Joins with exactly one slash: "a/" with "/b" and "a" with "b" both give "a/b". A blank part
	 * returns the other part unchanged.
	 */
	public static String combinePath(String path1, String path2)
	{
		String result = "";
		if(stringIsEmpty(path1))
			result = path2;
		else if(stringIsEmpty(path2))
			result = path1;
		else{
			result = path1;
			if(!result.endsWith("/"))
				result = result + "/";
			if(path2.startsWith("/"))
				result = result + path2.substring(1);
			else
				result = result + path2;
		}
		// Turns a null or whitespace-only result from the blank-part branches into "".
		if(stringIsEmpty(result))
			result = "";
		return result;
	}
	
	/**
	 * Both paths must be existing directories that are readable and writable.
	 */
	public static boolean isExtendSDAvaiable()
	{
		return isPathAvaiable("/mnt/sdcard") && isPathAvaiable("/mnt/sdcard2");
	}
	
	
	/**
	 * Any exception from the file checks is swallowed and reported as false.
	 */
	public static boolean isPathAvaiable(String path)
	{
		boolean result = false;
		try
		{
			File file = new File(path);
			if(file.exists() && file.isDirectory() && file.canRead() && file.canWrite())
				result = true;
		}
		catch(Exception e)
		{
			
		}
		return result;
	}
	
	/**
	 * Issues an HTTP GET and returns the body decoded as gb2312. Any status other than 200, or a
	 * protocol or I/O error, gives null. The context is only checked for null.
	 */
	public static String connectNetWork(Context context, String url) {
		String result = null;
		if (context == null || stringIsEmpty(url))
			return null;

		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(url);
		try {
			HttpResponse httpResponse = httpClient.execute(httpGet);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				StringBuilder stringBuilder = new StringBuilder();
				
				BufferedReader bufferedReader = new BufferedReader(
						new InputStreamReader(
								httpResponse.getEntity().getContent(), "gb2312"));
				// Lines are appended without separators, so line breaks in the body are lost.
				String line = bufferedReader.readLine();
				while (line != null) {

					stringBuilder.append(line);
					line = bufferedReader.readLine();
				}
				result = stringBuilder.toString();
				closeStream(bufferedReader);
			}
		} catch (ClientProtocolException e) {
			result = null;
		} catch (IOException | IllegalStateException e) {
			result = null;
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return result;
	}
	
	/**
	 * Returns null when the stream cannot be opened or the data does not decode to an image; the
	 * stream is always closed here.
	 */
	public static Bitmap GetBitmapByUrl(String imgUrl)
	{
		Bitmap bm = null;
		InputStream is = null;
		try {
			is = getImageByUrl(imgUrl);
		} finally {
			//every situation must judge
			if (is != null){
				bm = BitmapFactory.decodeStream(is);
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}	
		return bm;
	}
	/**
	 * The caller owns the returned stream and must close it; any failure gives null.
	 */
	public static InputStream getImageByUrl(String imgUrl) {
		try {
			URL url = new URL(imgUrl);
			URLConnection conn = url.openConnection();
			conn.connect();
			InputStream is = conn.getInputStream();
			return is;
		} catch (IOException e) {
			e.printStackTrace();
		}catch(Exception e){
		}
		return null;
	}
	
	/**
	 * Builds the address low byte first: 0x0100A8C0 gives bytes C0, A8, 00, 01, that is
	 * 192.168.0.1.
	 */
	public static InetAddress intToInet(int value) {
		byte[] bytes = new byte[4];
		for (int i = 0; i < 4; i++) {
			bytes[i] = byteOfInt(value, i);
		}
		try {
			return InetAddress.getByAddress(bytes);
		} catch (UnknownHostException e) {
		}
		return null;
	}

	/** 根据byte位置返回int中的一个byte。 */
	public static byte byteOfInt(int value, int which) {
		// which = 0 is the lowest byte; the cast keeps the low 8 bits after the shift, so byte 1
		// of 0x0100A8C0 is A8.
		int shift = which * 8;
		return (byte) (value >> shift);
	}
	
	public static void deleteFile(File file)
	{
		deleteFile(file, 0);
	}
	
	/**
	 * Recursion stops at depth 10: entries ten levels below the start are left alone. File.delete
	 * fails on a directory that still has content, so their parent directories remain too.
	 */
	private static void deleteFile(File file, int depth)
	{
		if(depth < 10)
		{
			if(file != null && file.exists())
			{
				if(file.isFile())
				{
					try {
						file.delete();
					} catch (Exception e) {
					}
				}
				else if(file.isDirectory())
				{
					File[] files = file.listFiles();
					if(files != null && files.length > 0)
					{
						for(int i=0;i<files.length;i++)
						{
							deleteFile(files[i], depth+1);
						}
					}
					try {
						file.delete();
					} catch (Exception e) {
					}
				}
			}
		}
		
	}
	
	/**
	 * With onlyFile true, files are removed but every directory stays, so the tree's shape
	 * survives.
	 */
	public static void deleteFile(File file, boolean onlyFile)
	{
		deleteFile(file, onlyFile, 0);
	}
	
	private static void deleteFile(File file, boolean onlyFile, int depth)
	{
		if(depth < 10)
		{
			if(file != null && file.exists())
			{
				if(file.isFile())
				{
					try {
						file.delete();
					} catch (Exception e) {
					}
				}
				else if(file.isDirectory())
				{
					File[] files = file.listFiles();
					if(files != null && files.length > 0)
					{
						for(int i=0;i<files.length;i++)
						{
							deleteFile(files[i], onlyFile, depth+1);
						}
					}
					if(!onlyFile)
					{
						try {
							file.delete();
						} catch (Exception e) {
						}
					}
				}
			}
		}
		
	}
	
	/**
	 * Deletes everything inside the folder but keeps the folder itself.
	 */
	public static void clearFolder(String folderPath)
	{
		if(!Utility.stringIsEmpty(folderPath))
		{
			File folder = new File(folderPath);
			if(folder.exists() && folder.isDirectory())
			{
				File[] files = folder.listFiles();
				if(files != null && files.length > 0)
				{
					for(int i=0;i<files.length;i++)
					{
						deleteFile(files[i]);
					}
				}
			}
		}
	}
	
	/**
	 * Deletes files whose modification time differs from now by more than interval milliseconds.
	 * The absolute difference means future-dated files count as old too. There is no depth limit
	 * here.
	 */
	public static void deleteFile(File file, long interval)
	{
		if(file != null && file.exists())
		{
			if(file.isFile())
			{
				long mt = file.lastModified();
				if(Math.abs(System.currentTimeMillis() - mt) > interval)
				{
					try {
						file.delete();
					} catch (Exception e) {
					}
				}
			}
			else{
				// Directory time is read before its children are deleted, because removing
				// children would update it.
				long mt = file.lastModified();
				File[] files = file.listFiles();
				if(files != null && files.length > 0)
				{
					for(int i=0;i<files.length;i++)
					{
						deleteFile(files[i], interval);
					}
				}
				if(Math.abs(System.currentTimeMillis() - mt) > interval)
				{
					files = file.listFiles();
					// An old directory is removed only if its listing is empty after the children
					// pass.
					if(files == null || files.length == 0)
					{
						try {
							file.delete();
						} catch (Exception e) {
						}
					}
				}
			}
		}
		
	}
	
	/**
	 * Ages out the folder's contents by interval but always keeps the folder itself.
	 */
	public static void clearFolder(String folderPath,long interval)
	{
		if(!Utility.stringIsEmpty(folderPath))
		{
			File folder = new File(folderPath);
			if(folder.exists() && folder.isDirectory())
			{
				File[] files = folder.listFiles();
				if(files != null && files.length > 0)
				{
					for(int i=0;i<files.length;i++)
					{
						deleteFile(files[i], interval);
					}
				}
			}
		}
	}
	
	/**
	 * destPath is a directory, created if missing. Files are copied into it under their own names,
	 * overwriting existing ones, and subdirectories recurse into destPath/name.
	 */
	public static void copyFile(String srcPath,String destPath)
	{
		if(stringIsEmpty(srcPath) || stringIsEmpty(destPath))
			return;
		File file = new File(srcPath);
		if(file != null && file.exists())
		{
			File destPathFile = new File(destPath);
			if(!destPathFile.exists())
				destPathFile.mkdirs();
			if(file.isDirectory())
			{
				File[] files = file.listFiles();
				if(files != null)
				{
					for (File f : files) {
						if (f.isDirectory())
							copyFile(f.getAbsolutePath(), combinePath(destPath,
									f.getName()));
						else
							copyFile(f.getAbsolutePath(), destPath);
					}
				}
			}
			else
			{
				String destFile = combinePath(destPath, file.getName());
				
				FileOutputStream fos = null;
				FileInputStream is = null;
				try {
					is = new FileInputStream(srcPath);
					fos = new FileOutputStream(destFile);
					byte[] buffer = new byte[8192];
					int count = 0;
					while ((count = is.read(buffer)) > 0) {
						fos.write(buffer, 0, count);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						if (fos != null)
							fos.close();
						if (is != null)
							is.close();
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
				
			}
		}
	}
	
	/**
	 * destFilePath is the target file itself; with overwrited false, an existing target is left
	 * untouched. Parent folders are created first.
	 */
	public static void copyFile(String srcFilePath, String destFilePath, boolean overwrited) {
		if (stringIsEmpty(srcFilePath) || stringIsEmpty(destFilePath))
			return;
		File file = new File(srcFilePath);
		if (file != null && file.exists()) {
			File destFile = new File(destFilePath);
			if (overwrited || !destFile.exists()) {
				File folder = destFile.getParentFile();
				if (!folder.exists())
					folder.mkdirs();
				FileInputStream is = null;
				FileOutputStream fos = null;
				try {
					is = new FileInputStream(srcFilePath);
					fos = new FileOutputStream(destFile);
					byte[] buffer = new byte[8192];
					int count = 0;
					while ((count = is.read(buffer)) > 0) {
						fos.write(buffer, 0, count);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						if (fos != null)
							fos.close();
						if (is != null)
							is.close();
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
				
			}
		}
	}
	
	/**
	 * Returns 0 when there is no context or the package lookup fails.
	 */
	public static int getVersionCode()
	{
		int versionCode = 0;
		Context context = getContext();
		if(context != null)
		{
			String pkName = context.getPackageName();
			try {
				PackageInfo pi = context.getPackageManager().getPackageInfo(pkName, 0);
				versionCode = pi.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return versionCode;
	}
	
	public static String getVersionName() {
		String versionName = "";
		Context context = getContext();
		if (context != null) {
			try {
				String pkName = context.getPackageName();
				PackageInfo pi = context.getPackageManager().getPackageInfo(
						pkName, 0);
				versionName = pi.versionName;
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		return versionName;
	}
	
	public static String getMoliVersionName() {
		String version = getVersionName();
		String[] ss = version.split("\\.");
		if (ss.length > 3) {
			version = ss[0] + "." + ss[1] + "." + ss[2];
		}
		version += "("
				+ BaseSetting.getBuildType().name() + ")";
		return version;
	}
	
	/**
	 * String.valueOf turns a missing key into the text "null". Without a context, a blank name or
	 * metadata, the result is null.
	 */
	public static String getAppMetedata(Context context, String name)
	{
		String s = null;
		if(context != null && !stringIsEmpty(name))
		{
			ApplicationInfo info = null;
			try {
				info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			if(info != null && info.metaData != null)
				s = String.valueOf(info.metaData.get(name));
		}
		return s;
	}
	
	/**
	 * Compares numerically per segment: "1.10" against "1.9" gives 1. Comparison stops when v2
	 * runs out, so "1.2.1" against "1.2" gives 0, and non-numeric segments count as 0. A blank v2
	 * gives 1 even if v1 is blank too.
	 */
	public static int compareVersion(String v1, String v2)
	{
		if (stringIsEmpty(v2))
			return 1;
		if (stringIsEmpty(v1)) {
			return -1;
		}
		String[] v1s = v1.split("\\.");
		String[] v2s = v2.split("\\.");
		for (int i = 0; i < v1s.length; i++) {
			if (v2s.length <= i) {
				return 0;
			}
			int intv1 = Utility.parseInt(v1s[i]);
			int intv2 = Utility.parseInt(v2s[i]);
			if (intv1 == intv2) {
				continue;
			} else if (intv1 > intv2) {
				return 1;
			} else {
				return -1;
			}
		}
		return 0;
	}
	
	/**
	 * Uses exact float equality: {"0.5","1.0","1.5"} with 1.5f gives 2. Blank entries are skipped,
	 * but a non-numeric entry makes Float.valueOf throw out of this method.
	 */
	public static int getSpeedSelectedIndex(String[] playSpeedList, float selectedObject)
	{
		int selectedIndex = -1;
		
		if(playSpeedList == null || playSpeedList.length == 0)
			return selectedIndex;
		
		
		for (int i = 0; i < playSpeedList.length; i++)
		{
			String speed = playSpeedList[i];
			if(stringIsEmpty(speed))
				continue;
			float selectSpeed = Float.valueOf(speed);
			if (selectSpeed == selectedObject) {
				selectedIndex = i;
				break;
			}
		}	
		return selectedIndex;
	}
	
	public static boolean checkRealNetwork() {
		Reachability.NetworkStatus status = Reachability.getNetworkStatus();
		return status != Reachability.NetworkStatus.None;
	}
	
	/**
	 * When the NetworkConfig setting is true (its default), a mobile WWAN connection counts as no
	 * network; only a non-mobile connection then passes.
	 */
	public static boolean checkNetwork() {
		 Reachability.NetworkStatus status = Reachability.getNetworkStatus();
		 boolean state = Boolean.parseBoolean(BaseSetting .getConfig("NetworkConfig",String.valueOf(true)));
		return(status != Reachability.NetworkStatus.None && (!(status == Reachability.NetworkStatus.WWAN && state)));
	}
	/**
	 * Case-insensitive scheme check; null gives false.
	 */
	public static boolean isHttpUrl(String path)
	{
		return path != null && (path.toLowerCase().startsWith("http://")||path.toLowerCase().startsWith("https://"));
	}
	
	public static boolean isInUIThread()
	{
		return Looper.getMainLooper().getThread() == Thread.currentThread();
	}
	
	/**
	 * Runs at once on the main thread, otherwise posts to the main Handler, which needs setContext
	 * first.
	 */
	public static void runInUIThread(Runnable runnable)
	{
		if(isInUIThread())
			runnable.run();
		else
			getMainHandler().post(runnable);
	}
	
	/**
	 * Always posts, even from the main thread, so the runnable runs no earlier than the delay.
	 */
	public static void postInUIThread(Runnable runnable, long delayMillis)
	{
		getMainHandler().postDelayed(runnable, delayMillis);
	}

	public static ThreadPoolExecutor getCachedThreadPool()
	{
		return _threadPool;
	}
	
	/**
	 * From the main thread, runs through an AsyncTask on the shared cached pool (a plain Thread
	 * below API 11); from any other thread it runs synchronously on the caller.
	 */
	public static void runInBackgroundOnNewCachedThreadPool(Runnable runnable)
	{
		if(isInUIThread())
		{
			if(Build.VERSION.SDK_INT >= 11)
			{
				AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>(){

					@Override
					protected Void doInBackground(Void... params) {
						runnable.run();
						return null;
					}
					
				};
				task.executeOnExecutor(_threadPool, new Void[] {});
			}
			else
				new Thread(runnable).start();
		}
		else
			runnable.run();
	}
	
	/**
	 * From the main thread, uses AsyncTask's shared pool; a rejected task is printed and dropped.
	 * Off the main thread it runs synchronously.
	 */
	public static void runInBackground(Runnable runnable)
	{
		if(isInUIThread())
		{
			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>(){

				@Override
				protected Void doInBackground(Void... params) {
					runnable.run();
					return null;
				}
				
			};
			try {
				if (Build.VERSION.SDK_INT >= 11) {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							new Void[] {});
				} else
					task.execute();
			} catch (RejectedExecutionException e) {
				e.printStackTrace();
			}
		}
		else
			runnable.run();
	}
	
	/**
	 * Always returns before the work starts, even from a background thread. The AsyncTask is
	 * created and executed on the main thread, which AsyncTask requires.
	 */
	public static void runInBackgroundAsync(final Runnable runnable)
	{
		runInUIThread(new Runnable(){
			@Override
			public void run() {
				AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>(){

					@Override
					protected Void doInBackground(Void... params) {
						runnable.run();
						return null;
					}};
				try {
					if (Build.VERSION.SDK_INT >= 11) {
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
					}
					else
						task.execute();
				} catch (RejectedExecutionException e)
				{
					e.printStackTrace();
				}
			}
		});
	}
	
	
	/**
	 * Writes PNG; the quality argument has no effect for this lossless format. False when the file
	 * cannot be opened, compression fails, or flush or close fails.
	 */
	public static Boolean saveBitmap(Bitmap Icon, String IconPath)
			throws IOException {
		Boolean isSucc = false;
		if (Icon != null && IconPath != null) {
			File f = new File(IconPath);
			BufferedOutputStream bos;
			try {
				bos = new BufferedOutputStream(new FileOutputStream(f));
			} catch (FileNotFoundException e) {
				return false;
			}
			boolean compressed = false;
			try {
				compressed = Icon.compress(Bitmap.CompressFormat.PNG, 100, bos);
			} catch (Exception e) {
			}
			try {
				bos.flush();
				bos.close();
			} catch (IOException e) {
				return false;
			}
			isSucc = compressed;
		}
		return isSucc;
	}
	
	/**
	 * Scales to the exact size without keeping the aspect ratio: 200x100 to 100x100 uses factors
	 * 0.5 and 1.0. A zero target dimension or null source returns src unchanged.
	 */
	public static Bitmap resizeBitmap(Bitmap src, int newWidth, int newHeight){  
        int srcWidth = 0, srcHeight = 0;  
        float scaleWidth = 0.f, scaleHeight = 0.f;  
        Bitmap des = null;  
        if(src == null || newHeight == 0 || newWidth == 0)  
            return src;  
        srcWidth = src.getWidth();  
        srcHeight = src.getHeight();  
  
        scaleWidth = ((float) newWidth)/srcWidth;  
        scaleHeight = ((float) newHeight)/srcHeight;  
        Matrix matrix = new Matrix();  
        matrix.postScale(scaleWidth, scaleHeight);  
  
        des=Bitmap.createBitmap(src, 0, 0, srcWidth, srcHeight, matrix, true);  
        return des != null ? des:src;  
    } 
	
	/**
	 * Form-style encoding in UTF-8, so a space becomes "+"; null gives "".
	 */
	public static String encode(String s) {
		if (s == null)
			return "";
		else {
			try {
				s = URLEncoder.encode(s, "UTF-8");
			} catch (Exception e) {
			}
			return s;
		}
	}
	/**
	 * Uri.encode leaves letters, digits and "_-!.~'()*" as they are and escapes the rest, so a
	 * space becomes "%20".
	 */
	public static String encodeURI(String s) {
		if (s == null)
			return "";
		else {
			try {
				s = Uri.encode(s);
			} catch (Exception e) {
			}
			return s;
		}
	}
	/**
	 * Also leaves the listed punctuation unescaped, so separators such as "/", "?", "=" and "&"
	 * pass through.
	 */
	public static String encodeURIComponent(String s) {
		if (s == null)
			return "";
		else {
			try {
				s = Uri.encode(s, "~!@#$&*()_+:?-=;',./");
			} catch (Exception e) {
			}
			return s;
		}
	}
	/**
	 * Turns "+" into a space and decodes %XX as UTF-8; malformed escapes leave the string
	 * unchanged.
	 */
	public static String decode(String s) {
		if (s == null)
			return "";
		else {
			try {
				s = URLDecoder.decode(s, "UTF-8");
			} catch (Exception e) {
			}
			return s;
		}
	}
	/**
	 * Unlike decode, keeps "+" as-is; null gives "".
	 */
	public static String decodeURI(String s) {
		if (s == null)
			return "";
		else {
			try {
				s = Uri.decode(s);
			} catch (Exception e) {
			}
			return s;
		}
	}
	/**
	 * Builds 11 characters from the clock plus 1 to 11. time % 3 of 1 adds an uppercase letter and
	 * 2 a lowercase letter. For 0, the char cast binds before % 9, so a decimal digit 0 to 8 is
	 * appended.
	 */
	public static String getBoundry() {
		StringBuffer _sb = new StringBuffer();
		for (int t = 1; t < 12; t++) {
			long time = System.currentTimeMillis() + t;
			if (time % 3 == 0) {
				_sb.append((char) time % 9);
			} else if (time % 3 == 1) {
				_sb.append((char) (65 + time % 26));
			} else {
				_sb.append((char) (97 + time % 26));
			}
		}
		return _sb.toString();
	}
	
	/**
	 * Maps three specific codes to the GB charset names; every other value, including 134217984,
	 * gives "UTF-8".
	 */
	public static String getEncoding(int encoding) {

		return encoding == 1584 ? "GB2312" : encoding == 1585 ? "GBK"
				: encoding == 1586 ? "GB18030" : encoding == 134217984 ? "UTF-8"
						: "UTF-8";

	}
	
	/**
	 * Replaces any existing file. A failure is printed and may leave an empty file behind.
	 */
	public static void saveFile(String filePath, byte[] data)
	{
		if(stringIsEmpty(filePath) || data == null)
			return;
		FileOutputStream fos = null;
		
		File file = new File(filePath);
		if(file.exists())
			file.delete();
		try {
			file.createNewFile();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		try {
			fos = new FileOutputStream(filePath);
			fos.write(data);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally
		{
			if(fos != null)
			{
				try {
					fos.flush();
					fos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Encodes with the platform default charset before writing.
	 */
	public static void saveFile(String filePath, String data)
	{
		if(stringIsEmpty(filePath) || data == null)
			return;
		byte[] bytes = data.getBytes();
		saveFile(filePath, bytes);
	}
	
	/**
	 * Decodes the whole file with the platform default charset. A blank path gives "". A missing
	 * file, an I/O error or running out of memory gives null.
	 */
	public static String readFile(String filePath)
	{
		String result = null;
		if(stringIsEmpty(filePath))
			return "";
		File file = new File(filePath);
		if(file.exists() && file.isFile())
		{
			FileInputStream inStream = null;
			ByteArrayOutputStream outStream = null;
			try {
				inStream = new FileInputStream(filePath);
				outStream = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int len = -1;
				while ((len = inStream.read(buffer)) != -1) {
					outStream.write(buffer, 0, len);
				}
				result =  new String(outStream.toByteArray());
				outStream.close();
				inStream.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e)
			{
				System.gc();
			}
			finally
			{
				if(inStream != null)
				{
					try {
						inStream.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				if(outStream != null)
				{
					try {
						outStream.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Deletes the destination, recursively if it is a directory, before renaming; the result of
	 * renameTo is not checked.
	 */
	public static void RenameFile(String srcFilePath, String destFilePath)
	{
		try {
			File srcFile = new File(srcFilePath);
			File destFile = new File(destFilePath);
			if(srcFile.exists())
			{
				if(destFile.exists())
					deleteFile(destFile);
				srcFile.renameTo(destFile);
			}
		} catch (Exception e) {
			
		}		
	}
	
	/**
	 * Sizes under 1024 bytes round up to "1KB" and 1536 gives "1.5KB". String.format uses the
	 * default locale, so the decimal mark can be a comma.
	 */
	public static String getFileSizeString(long fileSizeBytes)
	{
		if(fileSizeBytes == 0)
			return "0KB";
		else if(fileSizeBytes < 1024)
			return "1KB";
		else if(fileSizeBytes < 1024*1024)
			return String.format("%.1fKB", fileSizeBytes/1024.0f);
		else if(fileSizeBytes < 1024*1024*1024)
			return String.format("%.1fMB", fileSizeBytes/1024.0f/1024.0f);
		return String.format("%.1fGB", fileSizeBytes/1024.0f/1024.0f/1024.0f);
	}
	
	/**
	 * Values under 1024 are printed whole with B/s; 2048 gives "2.0 KB/s".
	 */
	public static String getSpeedString(int bitsPerSecond)
	{
		if(bitsPerSecond == 0)
			return "0 KB/s";
		else if(bitsPerSecond < 1024)
			return String.format("%d B/s", bitsPerSecond);
		else if(bitsPerSecond < 1024*1024)
			return String.format("%.1f KB/s", bitsPerSecond/1024.0f);
		else
			return String.format("%.1f MB/s", bitsPerSecond/1024.0f/1024.0f);
	}
	
	public static Bitmap getBitmap(String path)
	{
		Bitmap bitmap = null;
		if(!stringIsEmpty(path) && isFileExists(path))
			bitmap = BitmapFactory.decodeFile(path);
		return bitmap;
	}
	
	/**
	 * A null or undecodable array gives null because every exception is swallowed.
	 */
	public static Bitmap getBitmap(byte[] bytes)
	{
		Bitmap bitmap = null;
		try
		{
			bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		}catch(Exception e)
		{
			
		}
		return bitmap;
	}
	
	/**
	 * Parses the span from the first "{" or "[" to the last "}" or "]", so "cb({\"a\":1});" yields
	 * a JSONObject with a = 1. Text with no brackets is returned as the string itself; a parse
	 * error gives null.
	 */
	public static Object parseJSONObject(String jsonString) {

		Object json = null;
		if (jsonString != null && jsonString.length() > 0) {
			LogD("Debug", "jsonString=" + jsonString);
			try {
				int first, last;
				if (jsonString.indexOf("{") < 0)
					first = jsonString.indexOf("[");
				else if (jsonString.indexOf("[") < 0)
					first = jsonString.indexOf("{");
				else
					first = Math.min(jsonString.indexOf("{"),
							jsonString.indexOf("["));

				if (jsonString.lastIndexOf("}") < 0)
					last = jsonString.lastIndexOf("]");
				else if (jsonString.lastIndexOf("]") < 0)
					last = jsonString.lastIndexOf("}");
				else
					last = Math.max(jsonString.lastIndexOf("}"),
							jsonString.lastIndexOf("]"));

				if (first == -1 || last == -1)

					json = jsonString;
				else {
					String s = jsonString.substring(first, last + 1);
					JSONTokener tokener = new JSONTokener(s);
					json = tokener.nextValue();
				}

			} catch (Throwable e) {
			}
		}
		return json;

	}
	
	public static String checkNullString(String s){
		return s == null ? "" : s;
	}
	
	/**
	 * Treats the literal text "null", in any case, as empty.
	 */
	public static String correctNullString(String s){
		return (s == null || s.equalsIgnoreCase("null")) ? "" : s;
	}
	
	/**
	 * Also treats an empty JSON array "[]" or object "{}" as empty.
	 */
	public static boolean checkWebCacheStringIsEmpty(String s) {
		return stringIsEmpty(s)||"[]".equals(s)||"{}".equals(s);
	}
	
	/**
	 * Decodes with the platform default charset; null stays null.
	 */
	public static String bytesToString(byte[] buffer)
	{
		return buffer == null ? null : new String(buffer, 0, buffer.length);
	}
	
	/**
	 * The same URL always maps to the same file in the temp folder, named by its MD5Util digest; a
	 * null URL gives the folder path.
	 */
	public static String getTempFullPath(String url)
	{
		String folder = BaseSetting.getTempPath();
		String fileName = (url == null ? "" : MD5Util.getMD5String(url));
		String fullPath = combinePath(folder, fileName);
		return fullPath;
	}
	
	/**
	 * Concatenates the query values in order ("id=7&t=x" gives "7x") and digests them with
	 * MD5Util. It then appends "&pcount=2&code=N", where N sums the characters at the digest's odd
	 * positions. Malformed URLs or empty queries are returned unchanged.
	 */
	public static String appendUrlVerifyCode(String originalUrl)
	{
		URL url = null;
		try {
			url = new URL(originalUrl);
		} catch (MalformedURLException e) {
			url = null;
		}
		
		if(url != null)
		{
			String queryString = url.getQuery();
			if (!stringIsEmpty(queryString)
					&& !queryString.equalsIgnoreCase("?")) {
				String valueString = "";
				String[] args = queryString.split("&");
				for (String s : args) {
					// A pair without "=" still counts toward pcount but adds no value; for a value
					// containing "=", only the text up to the next "=" is used.
					String[] nv = s.split("=");
					if (nv.length > 1) {
						valueString += nv[1];
					}
				}
				String md5 = MD5Util.getMD5String(valueString);
				if (!stringIsEmpty(md5)) {
					int code = 0;
					// Starts at index 1 and steps by two, so only odd positions contribute their
					// character codes.
					for (int i = 1; i < md5.length(); i = i + 2) {
						code = code + md5.charAt(i);
					}
					originalUrl = String.format("%s&pcount=%d&code=%d",
							originalUrl, args.length, code);
				}
			}
		}
		
		return originalUrl;
	}
	
	public static AppType getAppType()
	{
		return _appType;
	}
	
	public static void setAppType(AppType appType)
	{
		_appType = appType;
	}
	
	/**
	 * copy file from asset dir to destFile
	 * @param file
	 * @param destFile
	 * @param overwrited 覆盖
	 */
	public static void copyAssets(String file,String destFile, boolean overwrited){
		Context context = getContext();
		copyAssets(context, file, destFile, overwrited);
	}
	
	/**
	 * copy file from asset dir to destFile
	 * @param file
	 * @param destFile
	 * @param overwrited 覆盖
	 */
	public static void copyAssets(Context context,String file,String destFile, boolean overwrited){
		// Copies only when overwriting is allowed or the destination does not exist yet; parent
		// folders are created as needed.
		if(context != null && !stringIsEmpty(file) && (overwrited || !isFileExists(destFile)))
		{
			AssetManager assets = context.getAssets();
			try {
				InputStream is = assets.open(file);
				FileOutputStream fos = null;
				try {
					File out = new File(destFile);
					File dir = out.getParentFile();
					if(!dir.exists())
						dir.mkdirs();
					fos = new FileOutputStream(out, false);
					copyStream(is, fos);
				} finally {
					closeStream(is);
					closeStream(fos);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	}
	
	/**
	 * Copies in to out until in ends. Neither stream is closed.
	 */
	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) != -1)
			out.write(buffer, 0, len);
	}

	/**
	 * Sizes the buffer from available() and reads once; any failure is printed and gives null.
	 */
	public static String readAssets(String file)
	{
		String result = null;
		Context context = getContext();
		if(context != null && !stringIsEmpty(file))
		{
			AssetManager assets = context.getAssets();
			try {
				InputStream is = assets.open(file);
				int totalLength = is.available();
				byte[] buffer = new byte[totalLength];
				int len = is.read(buffer);
				result = new String(buffer,0,len);
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * 解压缩zip文件
	 * @param file 待解压文件
	 * @param output 解压后存放路径
	 * @return
	 */
	public static boolean unZipFile(String file, String output)
	{
		ZipFile zfile = null;
		try {
			if(!isFileExists(file))
				return false;
			File outputFile = new File(output);
			if(!outputFile.exists())
				outputFile.mkdirs();
			// Canonical paths resolve ".." and links, so each entry's real location can be
			// compared with the output root.
			String outputRoot = outputFile.getCanonicalPath();
			
			zfile = new ZipFile(file);
			Enumeration<?> zList = zfile.entries();
			ZipEntry ze = null;
			byte[] buf = new byte[1024];
			while(zList.hasMoreElements()){
				ze = (ZipEntry)zList.nextElement();
				String filePath = combinePath(output, ze.getName());
				// Entries that resolve outside the output folder, such as "../x", are skipped
				// silently and do not make the result false.
				if(!isInsideFolder(outputRoot, new File(filePath).getCanonicalPath()))
					continue;
				if(ze.isDirectory()){
					File f = new File(filePath);
					if(!f.exists())
						f.mkdirs();
					continue;
				}
				File file2 = new File(filePath);
				File folder = file2.getParentFile();
				if(!folder.exists())
					folder.mkdirs();
				OutputStream os = new BufferedOutputStream(new FileOutputStream(filePath));  
				InputStream is = null;
				try {
					is = new BufferedInputStream(zfile.getInputStream(ze));
					int readLen = 0;
					while ((readLen=is.read(buf, 0, 1024))!=-1) {
					    os.write(buf, 0, readLen);
					}
					os.close();
				} finally {
					closeStream(is);
					closeStream(os);
				}
			}
			zfile.close();
			
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if(zfile != null)
				try {
					zfile.close();
				} catch (IOException e) {
				}
		}
		return true;
	}
	
	/**
	 * Adds a separator before the prefix test so "/out2/x" is not taken as inside "/out"; the
	 * folder itself counts as inside.
	 */
	private static boolean isInsideFolder(String folderPath, String path)
	{
		if(path.equals(folderPath))
			return true;
		String prefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
		return path.startsWith(prefix);
	}
	
	/**
     * 收集设备参数信息
     */
    public static Map<String,String> collectDeviceInfo() {
    	Map<String,String> infos = new HashMap<String,String>();
        infos.put("versionName", getVersionName());
    	infos.put("versionCode", String.valueOf(getVersionCode()));
    	infos.put("uuid", BaseSetting.getMyUUID());
    	infos.put("device", "android");
		infos.put("app", BaseSetting.getAppArg());
        // Adds every declared field of Build by name through reflection. Fields whose value is
        // null throw on toString and are skipped; a field named like an earlier key would
        // overwrite it.
        Field[] fields = Build.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                infos.put(field.getName(), field.get(null).toString());
            } catch (Exception e) {
            }
        }
        return infos;
    }
    
    /**
     * Recursively turns Maps into JSONObject and ArrayLists into JSONArray; other List types and
     * leaf values come back unchanged, as does the input when any put fails.
     */
    public static Object toJSONObject(Object object)
	{
		try{
			Object json = null;
	    	if(object instanceof Map)
	    	{
	    		json = new JSONObject();
	    		Map<?,?> map = (Map<?,?>)object;
	    		for(Object key : map.keySet())
	    			((JSONObject)json).put(String.valueOf(key), toJSONObject(map.get(key)));
	    	}
	    	else if(object instanceof ArrayList)
	    	{
	    		json = new JSONArray();
	    		for(int i=0;i<((ArrayList<?>)object).size();i++)
	    			((JSONArray)json).put(toJSONObject(((ArrayList<?>)object).get(i)));
	    	}
	    	else
	    		return object;
	    	return json;
		}catch(Exception e)
		{
			
		}
    	return object;
	}
    
    /**
     * Takes the hardware address of the interface holding getCurrentIp's address as lowercase hex
     * with no separators. If that is empty, it falls back to the interface files read by
     * getMacAddress.
     */
    public static String getLocalMacAddress() {
		String mac_s= "";
		try {
			InetAddress address = Utility.getCurrentIp();
			if(address != null)
			{
				NetworkInterface ne = NetworkInterface.getByInetAddress(address);
				if(ne != null)
				{
					try{
						byte[] mac = ne.getHardwareAddress();
						mac_s = byte2hex(mac);
					}catch(NoSuchMethodError e)
					{
						
					}catch(Exception e)
					{
						
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(stringIsEmpty(mac_s)) {
			mac_s = getMacAddress();
		}
		return mac_s;
	}
    
    /**
     * Reads eth0's address file first, then wlan0's; the contents are only trimmed, so their
     * format is kept.
     */
    private static String getMacAddress() {
    	String mac = checkNullString(readFile("/sys/class/net/eth0/address")).trim();
    	if(stringIsEmpty(mac)) 
    		mac = checkNullString(readFile("/sys/class/net/wlan0/address")).trim();
    	return mac;
	}
    
    /**
     * Looks only at eth0 and wlan0 and returns the first IPv4 address that is neither loopback nor
     * wildcard. If none qualifies, the last address examined is returned, whether it qualifies or
     * not, or null when there were none.
     */
    public static InetAddress getCurrentIp() {
		InetAddress ipaAddress = null;
		try {
			Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces();
			while (en.hasMoreElements()) {
				NetworkInterface intf = en.nextElement();
				if(intf == null || (!"eth0".equalsIgnoreCase(intf.getName()) && !"wlan0".equalsIgnoreCase(intf.getName())) )
					continue;
				Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
				while (enumIpAddr.hasMoreElements()) {
					ipaAddress = enumIpAddr.nextElement();
					if (ipaAddress != null
							&& ipaAddress.getAddress().length == 4
							&& !ipaAddress.isLoopbackAddress()
							&& !ipaAddress.isAnyLocalAddress()) {
						return ipaAddress;
					}
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ipaAddress;
	}
    
    /**
     * Two lowercase hex digits per byte, zero-padded: {0x0A, 0xFF} gives "0aff"; null gives "".
     */
    public static String byte2hex(byte[] b) {
		if (b == null) {
			return "";
		} else {
			StringBuffer hs = new StringBuffer(b.length);
			String stmp = "";
			int len = b.length;
			for (int n = 0; n < len; n++) {
				stmp = Integer.toHexString(b[n] & 0xFF); // 0xFF为11111111
				if (stmp.length() == 1) {
					hs = hs.append("0").append(stmp);

				} else {
					hs = hs.append(stmp);
				}
			}
			return String.valueOf(hs);
		}
	}
    
    /**
     * Null-tolerant close; a failure to close is printed, not thrown.
     */
    public static void closeStream(Closeable stream)
    {
    	if (null != stream) {
			try {
				stream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    }
    
    /**
     * A stored choice of "1" or "0" wins. Otherwise, from API 14, a television UI mode or no
     * touchscreen means TV, and older devices are not TV. The result is cached.
     */
    public static boolean isTV()
    {
    	if(_isTV == null)
    	{
    		Context context = getContext();
    		if (context != null) {
    			int savedValue = Utility.parseInt(AccessTokenKeeper.getAccessToken(context, "app", "key_istv"), -1);
    			if (savedValue == 1) {
        			_isTV = true;
        		} else if (savedValue == 0) {
        			_isTV = false;
        		} else if (Build.VERSION.SDK_INT >= 14) { // ICE_CREAM_SANDWICH
        			_isTV = (((context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION) ||
        					(context.getResources().getConfiguration().touchscreen == Configuration.TOUCHSCREEN_NOTOUCH));
        		} else {
        			_isTV = false;
        		}
    		}
    	}
    	
    	// Without a context nothing is cached and the answer is true.
    	return _isTV != null ? _isTV.booleanValue() : true;
    }

    /**
     * A changed value also clears the pad flag and resets BaseSetting arguments so both are
     * recomputed; the choice is always persisted.
     */
    public static void fixIsTV(boolean isTV) { // fix to isTV when user's choice
    	if (_isTV == null || _isTV.booleanValue() != isTV) {
    		_isTV = isTV;
    		_isPad = null;
        	BaseSetting.resetArguments();
    	}
    	AccessTokenKeeper.keepAccessToken(getContext(), "app", "key_istv", isTV ? "1":"0");
    }
    
    /**
     * Never a pad on a TV; otherwise a large or bigger screen layout with a touchscreen. Without a
     * context the result is false and not cached.
     */
    @SuppressWarnings("deprecation")
	public static boolean isPad()
    {
    	if(_isPad == null)
    	{
    		Context context = getContext();
    		if(context != null)
    		{
    			if (isTV()) {
    				_isPad = false;
    			} else {
    				_isPad = (((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) &&
    						(context.getResources().getConfiguration().touchscreen != Configuration.TOUCHSCREEN_NOTOUCH));
    			}
    		}
    	}
    	
    	return _isPad != null ? _isPad.booleanValue() : false;
    }
    
    /**
     * Chooses the native library variant from the CPU's architecture and features via
     * Anchor3JNICpudetect, caching any result other than Unknown.
     */
    public static LibType getLibType()
    {
    	if(_libType == LibType.Unknown)
		{
			Anchor3JNICpudetect cpu_info = new Anchor3JNICpudetect();
			String cpuprocessor = cpu_info.getCPUProcessor();
			String cpu_arch = cpu_info.getCPUArch();
			boolean b_armv6 = false;
			// An architecture starting with "7" whose processor text contains " (v6l)" is handled
			// as the v6 case.
			if (cpu_arch.startsWith("7")
					&& cpuprocessor.matches(".*\\s+\\(v6l\\).*")) {
				b_armv6 = true;
			}
			// An architecture starting with "8" needs armeabi-v7a support and then prefers neon,
			// vfpv3, vfp in that order; with none of them the type stays Unknown.
			if (cpu_arch.startsWith("8")) {
				LogD("cpu_info", "arm64 cpu");
				if (!cpu_info.isSupportCpu("armeabi-v7a")) {
					_libType = LibType.Unknown;
					return _libType;
				}
				if (cpu_info.isSupportNeon()) {
					LogD("cpu_info", "support Neon");
					_libType = LibType.Libv7aneon;

				} else if (cpu_info.isSupportVFPV3()) {
					LogD("cpu_info", "support vfpv3");
					_libType = LibType.Libv7avfpv3;
				} else if (cpu_info.isSupportVFP()) {
					LogD("cpu_info", "support vfp");
					_libType = LibType.Libv7a;
				}
			} else if (cpu_arch.startsWith("7") && !b_armv6) {
				LogD("cpu_info", "armv7 cpu");
				if (cpu_info.isSupportX86()) {
					LogD("cpu_info", "support x86");
					_libType = LibType.Libx86;
				} else if (cpu_info.isSupportNeon()) {
					LogD("cpu_info", "support Neon");
					_libType = LibType.Libv7aneon;

				} else if (cpu_info.isSupportVFPV3()) {
					LogD("cpu_info", "support vfpv3");
					_libType = LibType.Libv7avfpv3;
				} else {
					LogD("cpu_info", "support vfp");
					_libType = LibType.Libv7a;
				}
			} else if (cpu_arch.startsWith("6") || b_armv6) {
				LogD("cpu_info", "armv6");
				if (cpu_info.isSupportVFP()) {
					LogD("cpu_info", "support vfp");
					_libType = LibType.Libv6vfp;
				} else
					_libType = LibType.Libv6;
			} else if (cpu_arch.startsWith("5")) {
				LogD("cpu_info", "armv5");
				if (cpu_info.isSupportVFP()) {
					LogD("cpu_info", "support vfp");
					_libType = LibType.Libv5tevfp;
				} else
					_libType = LibType.Libv5te;
			} else {
				// Any other architecture becomes Libx86 only when x86 is supported, else it stays
				// Unknown.
				if (cpu_info.isSupportX86()) {
					LogD("cpu_info", "support x86");
					_libType = LibType.Libx86;
				}
			}
		}
    	return _libType;
    }
    
    /**
     * Maps the detected type to a package name; Unknown gives "".
     */
    public static String getLibPackageName() {
		LibType type = getLibType();
		String s = "";
		switch (type) {
		case Libv7aneon:
			s = "com.belnovio.android.libv7aneon"; break;
		case Libv7avfpv3:
			s = "com.belnovio.android.libv7avfpv3"; break;
		case Libv7a:
			s = "com.belnovio.android.libv7a"; break;
		case Libv6vfp:
			s = "com.belnovio.android.libv6vfp"; break;
		case Libv6:
			s = "com.belnovio.android.libv6"; break;
		case Libv5tevfp:
			s = "com.belnovio.android.libv5tevfp"; break;
		case Libv5te:
			s = "com.belnovio.android.libv5te"; break;
		case Libx86:
			s = "com.belnovio.android.libx86"; break;
		}
		return s;
	}

    /**
     * Maps the detected type to a suffix such as "_v7neon"; Unknown gives "".
     */
    public static String getLibSuffix() {
		LibType type = getLibType();
		String s = "";
		switch (type) {
		case Libv7aneon:
			s = "_v7neon"; break;
		case Libv7avfpv3:
			s = "_v7vfpv3"; break;
		case Libv7a:
			s = "_v7a"; break;
		case Libv6vfp:
			s = "_v6vfp"; break;
		case Libv6:
			s = "_v6"; break;
		case Libv5tevfp:
			s = "_v5tevfp"; break;
		case Libv5te:
			s = "_v5te"; break;
		case Libx86:
			s = "_x86"; break;
		}
		return s;
	}
    
    /**
     * Opens the system installer view for the file. The result is true once startActivity returns
     * without throwing, not when installation finishes.
     */
    public static boolean installApk(File apkFile, Context context) {
		boolean isOpenSuc = false;
		if (apkFile != null && apkFile.exists() && context != null) {
			try {
				Settings.Secure.getInt(
						context.getContentResolver(),
						"install_non_market_apps");
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
			}
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setDataAndType(Uri.fromFile(apkFile),
					"application/vnd.android.package-archive");
			// NEW_TASK lets a non-Activity context, such as the application context, start the
			// installer.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				context.startActivity(i);
				isOpenSuc = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return isOpenSuc;
	}
    
    public static boolean startApp(Context context, PackageInfo info) {
		return startApp(context, info, null);
	}
    
    /**
     * Launches the package's launcher activity, adding extras only when non-empty. Any failure,
     * including a package with no launcher activity, gives false.
     */
    @SuppressWarnings("deprecation")
	public static boolean startApp(Context context, PackageInfo info,
			Bundle extras) {
		boolean bl_result = false;
		try {
			if (context != null && info != null) {
				Intent resolveIntent = new Intent("android.intent.action.MAIN",
						null);
				resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				resolveIntent.setPackage(info.packageName);
				List<ResolveInfo> resolveinfoList = context
						.getPackageManager().queryIntentActivities(
								resolveIntent, 0);
				// Takes the first launcher activity found; an empty list throws here and ends up
				// as false.
				ResolveInfo resolveinfo = resolveinfoList.iterator().next();
				if (resolveinfo != null) {
					String packageName = resolveinfo.activityInfo.packageName;
					String className = resolveinfo.activityInfo.name;
					Intent intent2 = new Intent(Intent.ACTION_MAIN);
					intent2.addCategory(Intent.CATEGORY_LAUNCHER);
					ComponentName cn = new ComponentName(packageName, className);
					intent2.setComponent(cn);
					if (extras != null && extras.size() > 0)
						intent2.putExtras(extras);
					context.startActivity(intent2);
					bl_result = true;
				}
			}
		} catch (Exception e) {
			bl_result = false;
		}
		return bl_result;
	}
    
    /**
     * Null when the context is null, the name is blank or the package is not installed.
     */
    public static PackageInfo getPackageInfo(Context context, String pkg)
    {
    	PackageInfo info = null;
    	if(context != null && !stringIsEmpty(pkg))
    	{
    		try {
    			info = context.getPackageManager().getPackageInfo(pkg, 0);
    		} catch (PackageManager.NameNotFoundException e) {
    			info = null;
    		}
    	}
    	return info;
    }
    
    public static boolean isAppInstalled(String pkg)
    {
    	Context context = getContext();
    	return getPackageInfo(context, pkg) != null;
    }
    
    /**
     * Returns -1 when the package is not installed or there is no context.
     */
    public static int getVersionCode(String pkg)
    {
    	Context context = getContext();
    	PackageInfo info = getPackageInfo(context, pkg);
    	return info != null ? info.versionCode : -1;
    }
    
	/**
	 * Errors from show, such as a window that is already gone, are printed and not rethrown.
	 */
	public static void showDialog(Dialog dialog) {
		try {
			dialog.show();
		} catch (Exception e) {
			if (e != null)
				e.printStackTrace();
		}
	}
	
	/**
	 * data holds 4 bytes per pixel in R, G, B, A order and must cover width times height pixels
	 * for createBitmap to succeed.
	 */
	public static Bitmap createMyBitmap(byte[] data, int width, int height)
	{
		Bitmap bitmap = null;
		int[] colors = convertByteToColor(data);
		if(colors != null)
		{
			bitmap = Bitmap.createBitmap(colors, 0, width, width, height, Bitmap.Config.ARGB_8888);
		}
		return bitmap;
	}
	
	/**
	 * Gives the unsigned value 0 to 255: byte -1 (0xFF) gives 15 times 16 plus 15, that is 255.
	 */
	public static int convertByteToInt(byte data) {
		int heightBit = (int) ((data >> 4) & 0x0F);
		int lowBit = (int) (0x0F & data);
		return heightBit * 16 + lowBit;
	}
	
	/**
	 * Packs each R, G, B, A byte quadruple into an ARGB int. Bytes 0x10, 0x20, 0x30, 0xFF give
	 * 0xFF102030. Trailing bytes beyond a multiple of 4 are ignored, and an empty array gives
	 * null.
	 */
	public static int[] convertByteToColor(byte[] data){
		int size = data.length;
		if (size == 0) {
			return null;
		}
 
		int[] color = new int[size/4];
		int red, green, blue,alpha;
 
		for (int i = 0; i < size/4; i++) {
			red = data[i*4];
			red = red << 16 & 0x00FF0000;
 
			green = data[i*4 + 1];
			green = green << 8 & 0x0000FF00;
 
			blue = data[i*4 + 2];
			blue = blue & 0x000000FF; 
			
			alpha = data[i*4+3];
			alpha = alpha << 24 & 0xFF000000;
 
			color[i] = red | green | blue;
			color[i] = color[i] & 0x00FFFFFF; 
			color[i] = color[i] | alpha;
		}
		return color;
	}
	
	/**
	 * Cached after the first call: true only when a specific package is installed and a specific
	 * URI intent resolves to at least one activity; any error counts as false.
	 */
	public static boolean isAliYunOS() {
		if(_isAliYunOS == null) {
			_isAliYunOS = false;
			try {
				if(Utility.isAppInstalled("com.ali.tv.gamecenter")) {
		    		PackageManager pm = getContext().getPackageManager();
		    		Intent intent= new Intent(Intent.ACTION_VIEW, Uri.parse("gamecenter://home?from=moli"));
		    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    		List<ResolveInfo>  infos = pm.queryIntentActivities(intent, 32);
		    		if (infos != null && infos.size() > 0)
		    			_isAliYunOS = true;
		    	}
			} catch (Throwable e) {
			}
			LogD("Debug", "isAliYunOS=" + _isAliYunOS);
		}
		
		return _isAliYunOS;
	}
	
	/**
	 * Appends with "&" when the URL already has a "?", else with "?"; a blank URL or query leaves
	 * the URL unchanged.
	 */
	public static String appendUrlQuery(String url, String query)
	{
		if (!stringIsEmpty(url) && !stringIsEmpty(query)) {
			if (url.contains("?"))
				url += ("&" + query);
			else
				url += ("?" + query);
		}
		return url;
	}
	
	/**
	 * Stores one shared Handler for later callers of getMessageHandler; a new call replaces the
	 * previous one.
	 */
	public static void setMessageHandler(Handler handler) {
		mMessageHandler = handler;
	}
	private static Handler mMessageHandler = null;
	public static Handler getMessageHandler() {
		return mMessageHandler;
	}

}
