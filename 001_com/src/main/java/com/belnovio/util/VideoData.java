/*
 * Caches the video folders, video files and video extensions read through DatabaseHelper in static
 * fields, and answers queries on them: folder coverage, files per folder, name search, recent
 * files and next or previous video. Each cached getter loads from the database on its first call,
 * or after a Refresh method has cleared the cache and set its flag, then closes the helper and
 * returns a shallow clone. Callers can therefore add to or remove from the returned list without
 * touching the cache, though the FileItem objects are shared. addVideoFolder and deleteVideoFolder
 * write to the database and then either recompute folder totals through updateVideoFolder or clear
 * the file caches so the next read reloads them.
 */
package com.belnovio.util;

import com.belnovio.android.util.Utility;
import com.belnovio.model.FileItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.TreeSet;

public class VideoData {
	/**
	 * Folder cache, filled by getVideoFolder only while it is empty and _refreshFolder is true.
	 * After one load the flag stays false, so even an empty result is not queried again until
	 * RefreshVideoFolders.
	 */
	private static ArrayList<FileItem> _videoFolders = new ArrayList<FileItem>();
	private static ArrayList<FileItem> _videoFiles = new ArrayList<FileItem>();
	/**
	 * Has no flag: an empty set means not loaded, so getVideoFormats queries again on each call
	 * for as long as the database returns no formats.
	 */
	private static TreeSet<String> _videoFormats = new TreeSet<String>();
	private static boolean _refreshFolder = true;//is refresh video folder data
	private static boolean _refreshVideo = true;//is refresh video file data
	private static ArrayList<FileItem> _hiddenVideoFiles = new ArrayList<FileItem>();
	private static boolean _refreshHiddenVideo = true;//is refresh video file data including hidden files
	
	/**
	 * Built once by getVideoSimpleFormat; null means not built yet.
	 */
	private static TreeSet<String> _videoSimpleFormats = null;
	
	/**
	 * Both steps are needed, because getVideoFolder reloads only when the list is empty and the
	 * flag is set.
	 */
	public static void RefreshVideoFolders() {
		_videoFolders.clear();
		_refreshFolder = true;
	}
	
	/**
	 * Resets both file caches together, so that getAllVideoFiles and
	 * getAllVideoFilesIncludeHiddenFiles both reload on their next call.
	 */
	public static void RefreshAllVideoFiles() {
		_videoFiles.clear();
		_refreshVideo = true;
		_hiddenVideoFiles.clear();
		_refreshHiddenVideo = true;
	}
	
	public static TreeSet<String> getVideoFormats() {
		if(_videoFormats.size() == 0) {
			DatabaseHelper dbHelper = DatabaseHelper.getInstance();
			if(dbHelper == null)
				return new TreeSet<String>();
			_videoFormats = dbHelper.getVideoFormat();
			dbHelper.close();
		}
		// Returns a copy so that callers cannot change the cached set.
		return (TreeSet<String>)_videoFormats.clone();
	}
	
	/**
	 * A fixed extension list, used by isVideo when isInstert is false. Unlike the other getters it
	 * returns the cached set itself, so a caller that changes it also changes later isVideo
	 * results.
	 */
	public static TreeSet<String> getVideoSimpleFormat() {
		if(_videoSimpleFormats == null)
		{
			_videoSimpleFormats = new TreeSet<String>();
			_videoSimpleFormats.add("3gp");
			_videoSimpleFormats.add("asf");
			_videoSimpleFormats.add("asx");
			_videoSimpleFormats.add("avi");
			_videoSimpleFormats.add("flv");
			_videoSimpleFormats.add("m2t");
			_videoSimpleFormats.add("m2ts");
			_videoSimpleFormats.add("hlv");
			_videoSimpleFormats.add("mkv");
			_videoSimpleFormats.add("mov");
			_videoSimpleFormats.add("mp3");
			_videoSimpleFormats.add("mp4");
			_videoSimpleFormats.add("mpeg");
			_videoSimpleFormats.add("mpg");
			_videoSimpleFormats.add("rm");
			_videoSimpleFormats.add("rma");
			_videoSimpleFormats.add("rmvb");
			_videoSimpleFormats.add("swf");
			_videoSimpleFormats.add("ts");
			_videoSimpleFormats.add("vob");
			_videoSimpleFormats.add("wav");
			_videoSimpleFormats.add("webm");
			_videoSimpleFormats.add("wm");
			_videoSimpleFormats.add("wma");
			_videoSimpleFormats.add("wmv");
		}
		return _videoSimpleFormats;
	}
	
	public static boolean isVideo(String filePath) {
		return isVideo(filePath,false);
	}
	
	/**
	 * isInstert chooses the database format list (true) or the fixed set (false). The extension is
	 * lower-cased before the lookup, so "MP4" matches "mp4".
	 */
	public static boolean isVideo(String filePath,boolean isInstert) {
		boolean isVideo = false;
		String format = Utility.getExtension(filePath);
		if(format != null && format != "") {
			format = format.toLowerCase();
			TreeSet<String> formats=isInstert?getVideoFormats():getVideoSimpleFormat();
			isVideo = formats.contains(format);
		}
		return isVideo;
	}

	/**
	 * Reports the stored FileItem's isMusic flag. It returns false when no helper is available or
	 * the path is not stored.
	 */
	public static boolean isAudio(String filePath){
		boolean isAudio = false;
		DatabaseHelper db = DatabaseHelper.getInstance();
		if(db != null){
			FileItem file = db.getVideoFileByName(filePath);
			db.close();
			if(file != null){
				isAudio = file.isMusic();
			}
		}
		return isAudio;
	}
	
	public static ArrayList<FileItem> getVideoFolder() {
		if(_videoFolders.size() == 0 && _refreshFolder) {
			DatabaseHelper dbHelper = DatabaseHelper.getInstance();
			if(dbHelper == null)
				return new ArrayList<FileItem>();
			_videoFolders = dbHelper.getVideoFolder();
			dbHelper.close();
			_refreshFolder = false;
		}
		return (ArrayList<FileItem>)_videoFolders.clone();
	}
	
	public static ArrayList<FileItem> getAllVideoFiles() {
		if(_videoFiles.size() == 0 && _refreshVideo) {
			DatabaseHelper dbHelper = DatabaseHelper.getInstance();
			if(dbHelper == null)
				return new ArrayList<FileItem>();
			_videoFiles = dbHelper.getVideoFile();
			dbHelper.close();
			_refreshVideo = false;
		}
		return (ArrayList<FileItem>)_videoFiles.clone();
	}
	
	/**
	 * This keeps its own cache, _hiddenVideoFiles and _refreshHiddenVideo, which RefreshAllVideoFiles
	 * resets together with the cache of getAllVideoFiles.
	 */
	public static ArrayList<FileItem> getAllVideoFilesIncludeHiddenFiles() {
		if(_hiddenVideoFiles.size() == 0 && _refreshHiddenVideo) {
			DatabaseHelper dbHelper = DatabaseHelper.getInstance();
			if(dbHelper == null)
				return new ArrayList<FileItem>();
			_hiddenVideoFiles = dbHelper.getVideoFile(true);
			dbHelper.close();
			_refreshHiddenVideo = false;
		}
		return (ArrayList<FileItem>)_hiddenVideoFiles.clone();
	}
	
	/**
	 * Keeps the cached files for which FileItem.isSubFolder(folderPath, file folder path) holds,
	 * in the order the database returned them. Null entries are skipped.
	 */
	public static ArrayList<FileItem> getVideoFiles(String folderPath) {
		ArrayList<FileItem> files = new ArrayList<FileItem>();
		
		ArrayList<FileItem> allFiles = getAllVideoFiles();
		FileItem file;
		int count = allFiles.size();
		for(int i = 0; i < count; i++) {
			file = allFiles.get(i);
			if(file != null && FileItem.isSubFolder(folderPath, file.getFolderPath()))
				files.add(file);
		}
		
		return files;
	}
	
	/**
	 * True as soon as any registered folder passes isSubFolder(registered path, folderPath). May
	 * load the folder cache as a side effect.
	 */
	public static boolean isContainsFolder(String folderPath) {
		boolean isContains = false;
		ArrayList<FileItem> existFolders = getVideoFolder();
		FileItem existFolder;
		for(int j = 0; j < existFolders.size(); j++) {
			existFolder = existFolders.get(j);
			if(FileItem.isSubFolder(existFolder.FilePath, folderPath)) {
				isContains = true;
				break;
			}
		}
		return isContains;
	}
	
	/**
	 * Matches the path case-insensitively against the cached files. getContainsVideo below uses
	 * the same test but returns the item itself.
	 */
	public static boolean isContainsVideo(String filePath) {
		boolean isContains = false;
		FileItem file;
		
		ArrayList<FileItem> existFiles = getAllVideoFiles();
		for(int j = 0; j < existFiles.size(); j++) {
			file = existFiles.get(j);
			if(file != null && file.FilePath != null && file.FilePath.equalsIgnoreCase(filePath)) {
				isContains = true;
				break;
			}
		}
		return isContains;
	}
	
	public static FileItem getContainsVideo(String filePath) {
		FileItem file = null;
		ArrayList<FileItem> existFiles = getAllVideoFiles();
		for(int j = 0; j < existFiles.size(); j++) {
			if(existFiles.get(j) != null && existFiles.get(j).FilePath != null && existFiles.get(j).FilePath.equalsIgnoreCase(filePath)) {
				file = existFiles.get(j);
				break;
			}
		}
		return file;
	}
	
	/**
	 * Inserts the folder with a file count and a total size. If no registered folder covers it
	 * yet, the disk is scanned and only files not already cached are inserted. Otherwise the
	 * cached files under the folder are used as they are.
	 */
	public static void addVideoFolder(String folderPath) {
		FileItem newFolder = FileItem.getFileItem(folderPath);
		if(newFolder != null) {
			DatabaseHelper dbHelper = DatabaseHelper.getInstance();
			if(dbHelper != null) {
				//is quick fresh list
				int addedFileCount = 0;
				ArrayList<FileItem> videos;
				if(!isContainsFolder(folderPath)) {
					videos = FileItem.getVideoFiles(folderPath);
					ArrayList<FileItem> addedVideos = getAddedFileItems(videos);
					addedFileCount = addedVideos.size();
					dbHelper.insertVideoFile(addedVideos);
				} else {
					videos = getVideoFiles(folderPath);
				}
				
				newFolder.FileCount = videos.size();
				for(FileItem video:videos) {
					newFolder.FileSize += video.FileSize;
				}
				dbHelper.insertVideoFolder(newFolder);
				dbHelper.close();
				
				// Appends straight to the in-memory cache instead of reloading it.
				_videoFolders.add(newFolder);
				
				// If nothing new was inserted, the file cache is still current, so only the totals
				// are recomputed. Example: a covered folder with 3 cached files gives 0 added and
				// FileCount 3, so updateVideoFolder runs. A new folder with 2 new files gives 2
				// added, so the file caches are cleared to pick up the inserted rows.
				if(addedFileCount == 0 && newFolder.FileCount > 0) {
					updateVideoFolder();
				} else {
					RefreshAllVideoFiles();
				}
			}
		}
	}
	
	public static void deleteVideoFolder(String folderPath) {
		//delete list
		int i = 0;
		// Removes every case-insensitive match. The i-- keeps the index on the element that moved
		// into the removed slot.
		for(i = 0; i < _videoFolders.size(); i++) {
			if(_videoFolders.get(i).FilePath.equalsIgnoreCase(folderPath)) {
				_videoFolders.remove(i);
				i--;
			}
		}

		//refresh list
		DatabaseHelper dbHelper = DatabaseHelper.getInstance();
		if(dbHelper != null) {
			// The database delete must come before getDeletedVideoFolder. If the folder cache is
			// empty it reloads, and it has to see the folder already gone.
			dbHelper.deleteVideoFolder(folderPath);
			
			// Every path returned by getAllVideoFolder that is no longer covered by a registered
			// folder has its files cleared from the database.
			ArrayList<String> deletedFolder = getDeletedVideoFolder();
			if(deletedFolder.size() > 0) {
				for(i = 0; i < deletedFolder.size(); i++)
					dbHelper.clearVideoFile(deletedFolder.get(i));
			}
			dbHelper.close();
			
			//refresh list
			RefreshAllVideoFiles();
		}
	}
	
	/**
	 * Returns the cached files that no registered folder covers under isSubFolder(folder path,
	 * file path).
	 */
	public static ArrayList<FileItem> getVideoFileWithoutFolder() {
		ArrayList<FileItem> videos = new ArrayList<FileItem>();
		ArrayList<FileItem> allFiles = getAllVideoFiles();
		ArrayList<FileItem> folders = getVideoFolder();
		for(FileItem video:allFiles) {
			boolean isInclude = false;
			for(FileItem dir:folders) {
				if(FileItem.isSubFolder(dir.FilePath, video.FilePath)) {
					isInclude = true;
					break;
				}
			}
			if(!isInclude) {
				videos.add(video);
			}
		}
		return videos;
	}
	
	/**
	 * For each registered folder it sums, over the cached files under it, the count, the size and
	 * the positive durations, and takes the first non-empty sample. It writes the result when any
	 * duration or sample is found, or when the count or size differs from the stored values. After
	 * any write it clears the folder cache so the next read reloads it. Example: stored FileCount
	 * 2 with durations 30, -1 and 0 gives count 3 and duration 30, so the folder is written.
	 */
	public static void updateVideoFolder() {
		ArrayList<FileItem> videos = getAllVideoFiles();	//get all video files
		// Sorts the clone, not the cache, so the sample comes from the first file by name that has
		// one.
		Collections.sort(videos, FileItem.compareByName);	//sort file list by name
		ArrayList<FileItem> videoFolders = getVideoFolder();	//get all subfolders with videos
		String videoPath;	//video path
		int totalDuration;	//video total duration
		String videoSample;	//video sample
		int videoCount;
		long videoSize;
		
		boolean folderChanged = false;
		
		FileItem video;
		FileItem folder;
		DatabaseHelper dbHelper = DatabaseHelper.getInstance();
		if(dbHelper != null) {
			for(int i = 0; i < videoFolders.size(); i++) {
				folder = videoFolders.get(i);
				videoPath = folder.FilePath;
				totalDuration = 0;
				videoCount = 0;
				videoSize = 0;
				videoSample = null;
				for(int j = 0; j < videos.size(); j++) {
					video = videos.get(j);
					if(FileItem.isSubFolder(videoPath, video.FilePath)) {
						videoCount++;
						if(video.Duration > 0)
							totalDuration += video.Duration;
						videoSize += video.FileSize;
						if(videoSample == null && video.Sample != null && !video.Sample.equals(""))
							videoSample = video.Sample;
					}
				}
				if(totalDuration > 0
						|| videoSample != null
						|| videoCount != folder.FileCount
						|| videoSize != folder.FileSize) {
					dbHelper.updateVideoFolder(videoPath, totalDuration, videoSample, videoCount, videoSize);
					folderChanged = true;
				}
			}
			dbHelper.close();
			if(folderChanged)
				RefreshVideoFolders();
		}
	}

	/**
	 * Keeps the first Setting.getRecentCount() rows in database order. Example: 12 rows with a
	 * limit of 10 gives rows 0 to 9. At or below the limit, the database list is returned whole.
	 */
	public static ArrayList<FileItem> getRecentVideoFile() {
		ArrayList<FileItem> sortList = null;
		
		DatabaseHelper dbHelper = DatabaseHelper.getInstance();
		if(dbHelper == null)
			return new ArrayList<FileItem>();
		
		sortList = dbHelper.getRecentVideoFile();
		dbHelper.close();
		int count = sortList.size();
		int recentCount = Setting.getRecentCount();
		if(count > recentCount)
		{
			ArrayList<FileItem> outList = new ArrayList<FileItem>();
			for(int i=0;i<recentCount;i++)
			{
				outList.add(sortList.get(i));
			}
			return outList;
		}
		
		return sortList;
	}
	
	/**
	 * Returns the paths from getAllVideoFolder that isContainsFolder no longer accepts.
	 */
	private static ArrayList<String> getDeletedVideoFolder() {
		ArrayList<String> historySubPath = new ArrayList<String>();
		DatabaseHelper dbHelper = DatabaseHelper.getInstance();
		if(dbHelper != null) {
			ArrayList<String> folders = dbHelper.getAllVideoFolder();
			dbHelper.close();
			for(int i = 0; i < folders.size(); i++) {
				if(!isContainsFolder(folders.get(i)))
					historySubPath.add(folders.get(i));
			}
		}
		return historySubPath;
	}
	
	/**
	 * Keeps only the videos whose path is not already cached. Each check scans the whole cache.
	 */
	private static ArrayList<FileItem> getAddedFileItems(ArrayList<FileItem> videos) {
		ArrayList<FileItem> addedVideos = new ArrayList<FileItem>();
		int count = videos.size();
		for(int i = 0; i < count; i++) {
			if(!isContainsVideo(videos.get(i).FilePath))
				addedVideos.add(videos.get(i));
		}
		
		return addedVideos;
	}
	
	/**
	 * Compares file names case-insensitively. If either argument is null the result is -1,
	 * whatever the order of the arguments.
	 */
	public static Comparator<File> compareByName = new Comparator<File>() {	

		@Override
		public int compare(File object1, File object2) {
			int result = 0;
			if(object1 != null && object2 != null) {
				String name1 = object1.getName();
				String name2 = object2.getName();
				result =  name1.toLowerCase().compareTo(name2.toLowerCase());
			} else {
				result = -1;
			}
			return result;
		}
	};
	
	/**
	 * Uses the cached files of the parent folder and looks for an exact, case-sensitive path
	 * match. It returns the next path and wraps from the last to the first. Example with 3 files:
	 * a match at index 2 gives index 0. If the path is not found, i ends at size and the result is
	 * null.
	 */
	public static String getNextVideo(String filePath) {
		String videoPath = null;
		if(Utility.stringIsEmpty(filePath)) {
			return null;
		}

		File file = new File(filePath);
		ArrayList<FileItem> folderFiles = getVideoFiles(file.getParent());	//get next video file in same folder
		if(folderFiles == null || folderFiles.size() == 0) {
			return null;
		}

		int size = folderFiles.size();
		int i;
		for(i = 0; i < size; i++) {
			if(folderFiles.get(i) != null && filePath.equals(folderFiles.get(i).FilePath)) {
				break;
			}
		}
		if(i < size - 1 && folderFiles.get(i + 1) != null) {
			videoPath = folderFiles.get(i + 1).FilePath;
		} else if(i == size - 1 && folderFiles.get(0) != null) {
			videoPath = folderFiles.get(0).FilePath;
		}
		
		return videoPath;
	}
	
	/**
	 * Same lookup as getNextVideo, but steps backward. A match at index 0 wraps to the last file.
	 * A path that is not found also falls to the else branch and returns the last file.
	 */
	public static String getPreVideo(String filePath){
		String videoPath = null;
		if(Utility.stringIsEmpty(filePath)) {
			return null;
		}

		File file = new File(filePath);
		ArrayList<FileItem> folderFiles = getVideoFiles(file.getParent());	//get previous video file in same folder
		if(folderFiles == null || folderFiles.size() == 0) {
			return null;
		}

		int size = folderFiles.size();
		int i;
		for(i = 0; i < size; i++) {
			if(folderFiles.get(i) != null && filePath.equals(folderFiles.get(i).FilePath)) {
				break;
			}
		}
		if(i > 0 && folderFiles.get(i - 1) != null) {
			videoPath = folderFiles.get(i - 1).FilePath;
		} else if(folderFiles.get(size -1) != null){
			videoPath = folderFiles.get(size - 1).FilePath;
		}
		return videoPath;
	}
	
	/**
	 * Lists the directory on disk rather than the cache, keeps the files that pass the fixed-set
	 * isVideo, and sorts them with compareByName. isNextVideo 1 gives the next file and 2 the
	 * previous, both wrapping; any other value gives null. filePath must contain '/', because a
	 * lastIndexOf of -1 makes substring throw.
	 */
	public static String getNextVideoFile(String filePath, int isNextVideo) {
		String videoPath = null;
		ArrayList<File> videoList = null;
		if(filePath != null) {
			String folderPath = filePath.substring(0, filePath.lastIndexOf("/"));
			if(folderPath != null) {
				File file = new File(folderPath);
				File[] files = file.listFiles();
				if(files != null) {
					videoList = new ArrayList<File>();
					for(int i = 0; i < files.length; i++) {
						if(files[i] != null && isVideo(files[i].getAbsolutePath())) {
							videoList.add(files[i]);
						}
					}
				}
			} 
			if(videoList != null) {
				Collections.sort(videoList, compareByName);
					int size = videoList.size();
					int i;
					for(i = 0; i < size; i++) {
						if(videoList.get(i) == null) {
							continue;
						}
						if(filePath.equals(videoList.get(i).getAbsolutePath())) {
							break;
						}
					}
					// 1: next video, 2: previous video
					if(isNextVideo == 1) {
						if(i < size - 1 && videoList.get(i + 1) != null) {
							videoPath = videoList.get(i + 1).getAbsolutePath();
						} 
					
						// A separate if rather than an else-if. If the path is not found, i equals
						// size, neither branch matches, and the result is null.
						if(i == size - 1 && videoList.get(0) != null){
							videoPath = videoList.get(0).getAbsolutePath();
						}
					}else if(isNextVideo == 2) {
						// If the path is not found, i equals size, which is greater than 0, so the
						// previous file is the last one.
						if(i > 0 && videoList.get(i - 1) != null) {
							videoPath = videoList.get(i - 1).getAbsolutePath();
						}else if(size > 0 && videoList.get(size -1) != null){
							videoPath = videoList.get(size - 1).getAbsolutePath();
						}
					}
			}
		}
		return videoPath;
	}
	
	/**
	 * Returns null for empty text. Otherwise it returns the cached files whose name contains the
	 * text, ignoring case, and an empty list when none match.
	 */
	public static ArrayList<FileItem> search(String searchText) {
		if(Utility.stringIsEmpty(searchText)) {
			return null;
		}
		ArrayList<FileItem> result = getAllVideoFiles();
		ArrayList<FileItem> filterResult = new ArrayList<FileItem>();
		if(result != null) {
			for(FileItem file : result) {
				if(file.getFileName().toLowerCase().contains(searchText.toLowerCase())) {
					filterResult.add(file);
				}
			}
		}
		return filterResult;
	}
}
