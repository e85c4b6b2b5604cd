/*
 * Describes one local or downloaded media entry as a serializable record of public fields, and
 * turns those fields into display strings such as size, duration, date and extension. Static
 * helpers build entry lists by walking a folder tree recursively through VideoFileFilter. The walk
 * stops past depth 25 and skips either the configured local folder or a fixed folder prefix.
 * Comparators order entries by name, extension, duration, size or count, while compare and sort
 * put directories first, then videos, then other files. Download entries are built from a
 * Downloading record, and getFileName then derives their name from Name.
 */
package com.belnovio.model;

import com.belnovio.android.VideoFileFilter;
import com.belnovio.android.util.Utility;
import com.belnovio.util.Setting;
import com.belnovio.util.VideoData;
import com.molivideo.android.R;

import java.io.File;
import java.io.FileFilter;
import java.io.Serializable;
import java.text.Collator;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.w3c.dom.Document;

public class FileItem implements Serializable {
	private static final long serialVersionUID = 1L;
	public int    Id;
	public String FilePath;
	public String Name;
	public int    Duration;
	public long   FileSize;
	public long   ModifiedDate;
	public int    FileCount;
	public boolean IsDirectory;
	public int	  PlayPosition;
	public int    DownloadId;
	public String MediaInfo;
	public String Sample;
	public String url;
	public String referrer;
	public int Decode;
	public String subtitle;
	public String getDuration() {
		// Duration is in milliseconds, so it is divided by 1000 to give seconds; zero or negative
		// values, such as the -1 set by the scanners, give an empty string.
		return Duration <= 0 ? "" : Utility.getTimeString(Duration / 1000);
	}
	public String getSize() {
		DecimalFormat dft = new DecimalFormat("#.#");
		// Picks a unit by threshold: under 1024 bytes shows 1K, under 1 MiB truncated K, under 1
		// GiB truncated M, otherwise G with one decimal. For example, 3,500,000 bytes gives
		// 3500000/1024/1024 = 3, so 3M, and 1,610,612,736 bytes gives 1.5G.
		return FileSize < 1024 ? "1K" : FileSize < 1024 * 1024 ? (int)(FileSize / 1024) + "K" : FileSize < 1024 * 1024 * 1024 ? (int)(FileSize / 1024 / 1024) + "M" : dft.format((double)FileSize / 1024 / 1024 / 1024) + "G";
	}
	public String getDate() {
		// ModifiedDate is epoch milliseconds; 0 or less means unknown and yields an empty string.
		if(ModifiedDate > 0){
			final Date date = new Date(ModifiedDate);   
			final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			return sdf.format(date);
		}
		return "";
	}
	
	public String getFileCount() {
		// Needs an application context to look up the localized suffix, and returns an empty
		// string rather than a bare number without one.
		return Utility.getContext() == null ? "" : FileCount + Utility.getContext().getString(R.string.video_count);
	}
	
	public String getPosition() {
		// Shows a resume point only when both position and duration are positive, converted to
		// seconds like getDuration.
		return PlayPosition <= 0 || Duration <= 0 ? "" : Utility.getTimeString(PlayPosition / 1000);
	}
	
	public String getFileName() {
		String ret = FilePath;
		// Download entries point at a playlist path, so their name is Name plus .m3u8; all others
		// take the text after the last slash.
		if (DownloadId > 0) {
			ret = Name + ".m3u8";
		}
		else {
			ret = ret.substring(ret.lastIndexOf("/") + 1);
		}
		return ret;
	}
	
	public String getFolderPath() {
		String ret = "";
		if (IsDirectory) {
			ret = FilePath;
		}
		else {
			// A file directly under root, such as /a.mp4, cuts down to an empty string, which is
			// replaced by /.
			ret = FilePath.substring(0, FilePath.lastIndexOf("/"));	
			if (ret.length() == 0)
				ret = "/";
		}
		return ret;
	}
	
	public String getExt() {
		String fileName = getFileName();
		// Returns the text after the last dot; a name with no dot comes back whole, because
		// lastIndexOf gives -1 and the substring starts at 0.
		return fileName.substring(fileName.lastIndexOf(".") + 1);
	}
	
	public int getDefaultIcon() {
		return IsDirectory ? R.drawable.icon_folder : (VideoData.isVideo(FilePath) ? R.drawable.bg_localvideo_default : R.drawable.file);
	}
	
	public boolean isAudio() {
		// MediaInfo is parsed as an XML document, and the entry counts as audio when it has an
		// audio node but no video node.
		Document doc = Utility.getDocument(MediaInfo);
		return (Utility.getNode(doc, "video") == null && Utility.getNode(doc, "audio") != null);
	}
	
	/**
	 * Delegates to the static compare, so File arrays sort directories first, then videos.
	 */
	public static Comparator<File> compareFile = new Comparator<File>() {  
		@Override  
		public int compare(File object1, File object2) {
			return FileItem.compare(object1, object2);
		}  
	};
	
	public static Comparator<FileItem> compareByName = new Comparator<FileItem>() {  
		@Override  
		public int compare(FileItem file1, FileItem file2) {
			// Compares lower-cased names with a Locale.CHINA collator, so the order follows that
			// locale's collation rather than raw char values.
			Collator cmp= Collator.getInstance(Locale.CHINA);
			if(cmp == null || file1 == null || file2 == null || file1.getFileName() == null || file2.getFileName() == null)
				return -1;
			return cmp.compare(file1.getFileName().toLowerCase(), file2.getFileName().toLowerCase());
		}
	};
	
	public static Comparator<FileItem> compareByDuration = new Comparator<FileItem>() {  
		@Override  
		public int compare(FileItem file1, FileItem file2)
		{  
			return file1.Duration > file2.Duration ? 1 : (file1.Duration < file2.Duration ? -1 : 0);
		}  
	};  
	
	public static Comparator<FileItem> compareBySize = new Comparator<FileItem>() {  
		@Override  
		public int compare(FileItem file1, FileItem file2)
		{  
			return file1.FileSize > file2.FileSize ? 1 : (file1.FileSize < file2.FileSize ? -1 : 0);
		}  
	};  
	
	public static Comparator<FileItem> compareByCount = new Comparator<FileItem>() {  
		@Override  
		public int compare(FileItem file1, FileItem file2)
		{  
			return file1.FileCount > file2.FileCount ? 1 : (file1.FileCount < file2.FileCount ? -1 : 0);
		}  
	}; 
	
	public static Comparator<FileItem> compareByExt = new Comparator<FileItem>() {  
		@Override  
		public int compare(FileItem file1, FileItem file2)
		{  
			Collator cmp = Collator.getInstance(Locale.CHINA);
			// An empty extension on either side returns -1 without comparing.
			if(cmp == null || Utility.stringIsEmpty(file1.getExt()) || Utility.stringIsEmpty(file2.getExt()))
				return -1;
			return cmp.compare(file1.getExt().toLowerCase(), file2.getExt().toLowerCase());
		}  
	}; 
	
	/**
	 * Copies the array into a list, sorts it with compareFile and writes the order back, so the
	 * caller's array is reordered in place.
	 */
	public static void sort(File[] fileArray) {  
		ArrayList<File> list = new ArrayList<File>();  
		for (File f : fileArray) {
			list.add(f);
		}  
		Collections.sort(list, compareFile);  
		for (int i = 0; i < list.size(); i++) {  
			fileArray[i] = list.get(i);  
		}  
	}
	
	/**
	 * Starts the recursive scan at depth 0; the overload increments the depth on entry, so the top
	 * folder is level 1.
	 */
	public static ArrayList<FileItem> getVideoFiles(String path) {
		return getVideoFiles(path, 0);
	}
	
	private static ArrayList<FileItem> getVideoFiles(String path, int deep) {
		ArrayList<FileItem> ret = new ArrayList<FileItem>();
		File folder = new File(path);
		// A missing path, or any path under the configured local folder, gives an empty list, so
		// that tree is never scanned.
		if(!folder.exists() || IsLocalFolder(path))
			return ret;
		deep = deep + 1;
		// Returning once past 25 levels bounds the recursion depth.
		if(deep > 25)
			return ret;
		VideoFileFilter fileFilter = new VideoFileFilter();
		// listFiles returns null when the path is not a readable directory, hence the null check.
		File[] files = folder.listFiles(fileFilter);
		if(files != null && files.length > 0){
			for(int i = 0; i < files.length; i++)
			{
				FileItem fileItem = new FileItem();
				fileItem.FilePath = files[i].getAbsolutePath();
				fileItem.IsDirectory = files[i].isDirectory();
				try
				{
					// length() may throw SecurityException; it is logged and FileSize stays 0.
					fileItem.FileSize = files[i].length();
				}
				catch (SecurityException e)
				{
 					e.printStackTrace();
				}
				// -1 marks the duration as unknown, which makes getDuration and getPosition return
				// empty strings.
				fileItem.Duration = -1;
				ret.add(fileItem);
			}
		}
		
		// Subdirectories are listed separately with a directory-only filter, and their results are
		// appended after this folder's own matches, giving depth-first order.
		File[] childDir = folder.listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				return pathname.isDirectory();
			}
		});
		if(childDir != null){
			for(int i = 0; i < childDir.length; i++){
				ArrayList<FileItem> childFileItems = getVideoFiles(childDir[i].getAbsolutePath(), deep);
				ret.addAll(childFileItems);
			}
		}
		return ret;
	}
	
	public static boolean IsLocalFolder(String folderName){
		if(Utility.stringIsEmpty(folderName)) 
			return false;
		// The trailing slash lets the folder path itself, given without one, match the configured
		// prefix; an empty name is never local.
		if(!folderName.endsWith("/")){
			folderName = folderName + "/";
		}
		return folderName.startsWith(Setting.getLocalFolder());
	}
	
	public static ArrayList<String> getVideoFileNames(String path) {
		return getVideoFileNames(path, 0);
	}
	
	/**
	 * Same walk as getVideoFiles, but it returns only absolute paths and does not skip the local
	 * folder.
	 */
	private static ArrayList<String> getVideoFileNames(String path, int deep) {
		ArrayList<String> ret = new ArrayList<String>();
		File folder = new File(path);
		if(!folder.exists())
			return ret;
		deep = deep + 1;
		if(deep > 25)
			return ret;
		VideoFileFilter fileFilter = new VideoFileFilter();
		File[] files = folder.listFiles(fileFilter);
		if(files != null && files.length > 0){
			for(int i = 0; i < files.length; i++)
			{
				ret.add(files[i].getAbsolutePath());
			}
		}
		
		File[] childDir = folder.listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				return pathname.isDirectory();
			}
		});
		if(childDir != null){
			for(int i = 0; i < childDir.length; i++){
				ArrayList<String> childFileItems = getVideoFileNames(childDir[i].getAbsolutePath(), deep);
				ret.addAll(childFileItems);
			}
		}
		return ret;
	}
	
	/**
	 * Returns null for a null or missing path. Folders get size and count 0, files get their
	 * length, and every result gets Duration -1.
	 */
	public static FileItem getFileItem(String filePath) {
		FileItem ret = null;
		if(filePath != null){
			File file = new File(filePath);
			if(file.exists()){
				ret = new FileItem();
				ret.FilePath = file.getAbsolutePath();
				ret.IsDirectory = file.isDirectory();
				ret.Duration = -1;
				if(ret.IsDirectory){
					ret.FileSize = 0;
					ret.FileCount = 0;
				}
				else{
					try
					{
						ret.FileSize = file.length();
					}
					catch (SecurityException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		return ret;
	}
	
	public static int getIndex(ArrayList<FileItem> fileItems, String item) {
		int count = fileItems.size();
		int ret = -1;
		for(int i = 0; i < count; i++){
			// Matches paths ignoring case and returns the first match, or -1 when none matches.
			if(fileItems.get(i).FilePath.equalsIgnoreCase(item)){
				ret = i;
				break;
			}
		}
		return ret;
	}
	
	public static boolean isSubFolder(String parentFolder, String subFolder){
		// Trailing slashes are added to both, so /a/bc is not taken as inside /a/b; a folder also
		// counts as a subfolder of itself.
		String _parentFolder = parentFolder.endsWith("/") ? parentFolder : parentFolder + "/";
		String _subFolder = subFolder.endsWith("/") ? subFolder : subFolder + "/";
		return _subFolder.startsWith(_parentFolder);
	}
	
	public static boolean hasFolderChilds(String path) {
		boolean ret = false;
		File folder = new File(path);
		File[] childDir = folder.listFiles();
		if(childDir == null || childDir.length == 0)
			return ret;
		for(int i = 0; i < childDir.length; i++){
			// Only visible subdirectories count; hidden folders and plain files are ignored.
			if(childDir[i].isDirectory() && !childDir[i].isHidden()){
				ret = true;
				break;
			}
		}
		return ret;
	}
	
	public static boolean isRoot(String path) {
		// Null, empty and / are all treated as the root.
		return path == null || path.length() == 0 || path.equalsIgnoreCase("/");
	}
	
	public static String getParentFolder(String path) {
		String ret = "/";
		if(!isRoot(path)){
			File parentFolder = new File(path);
			// For /a/b this gives /a; the root check keeps the result at / for root input.
			ret = parentFolder.getParent();
		}
		return ret;
	}
	
	/**
	 * Directories come before files, and among files videos come before non-videos. Within a
	 * group, lower-cased names are compared by char value, so z.mp4 sorts before a.txt because
	 * only the first is a video.
	 */
	public static int compare(File object1, File object2) {
		if(object1.isDirectory() && !object2.isDirectory()){
			return -1;
		}
		else if(object2.isDirectory() && !object1.isDirectory()){
			return 1;
		}
		else if(object1.isDirectory() && object2.isDirectory()){
			return object1.getName().toLowerCase().compareTo(object2.getName().toLowerCase());
		}
		else{
			boolean file1IsVideo = VideoData.isVideo(object1.getAbsolutePath());
			boolean file2IsVideo = VideoData.isVideo(object2.getAbsolutePath());
			if(file1IsVideo && !file2IsVideo){
				return -1;
			}
			else if(file2IsVideo && !file1IsVideo){
				return 1;
			}
			return object1.getName().toLowerCase().compareTo(object2.getName().toLowerCase());
		}
	}
	
	public static FileItem getAFileItemFileByDownLoadId(int downLoadId){
		// Copies fields from the stored download record, and builds FilePath and Sample from
		// Downloading path helpers keyed by the id. A positive DownloadId makes getFileName use
		// Name.
		Downloading downloadingItem = Downloading.getDownloadingById(downLoadId);
		FileItem fileItem = new FileItem();
		fileItem.Duration = downloadingItem.duration;
		fileItem.FilePath = Downloading.getM3u8FilePath(downLoadId);
		fileItem.FileSize = downloadingItem.size;
		fileItem.PlayPosition = downloadingItem.playPosition;
		fileItem.MediaInfo = downloadingItem.mediaInfo;
		fileItem.Sample = Downloading.getSamplePath(downLoadId);
		fileItem.Name = downloadingItem.name;
		fileItem.DownloadId = downLoadId;
		fileItem.url = downloadingItem.url;
		fileItem.referrer = downloadingItem.referrer;
		return fileItem;
	}
	
	public boolean isMusic() {
		// A music extension decides at once; otherwise it uses the same audio-without-video test
		// as isAudio, and also requires the parsed document to be non-null.
		if(Utility.isMusicExt(this.getExt()))
			return true;
		Document doc = Utility.getDocument(MediaInfo);
		return (doc != null && Utility.getNode(doc, "video") == null && Utility.getNode(doc, "audio") != null);
	}
	
	/**
	 * Public scan that takes a starting depth, passes isAutoSearch into each VideoFileFilter, and
	 * skips folders matched by IsMoliFolder instead of the configured local folder.
	 */
	public static ArrayList<FileItem> getVideoFiles(String path, int deep, boolean isAutoSearch) {
		ArrayList<FileItem> ret = new ArrayList<FileItem>();
		File folder = new File(path);
		if(!folder.exists() || IsMoliFolder(path))
			return ret;
		deep = deep + 1;
		if(deep > 25)
			return ret;
		VideoFileFilter fileFilter = new VideoFileFilter(isAutoSearch);
		File[] files = folder.listFiles(fileFilter);
		if(files != null && files.length > 0){
			for(File file : files)
			{
				FileItem fileItem = new FileItem();
				fileItem.FilePath = file.getAbsolutePath();
				fileItem.IsDirectory = file.isDirectory();
				try
				{
					fileItem.FileSize = file.length();
				}
				catch (SecurityException e)
				{
 					e.printStackTrace();
				}
				fileItem.Duration = -1;
				ret.add(fileItem);
			}
		}
		
		File[] childDir = folder.listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				return pathname.isDirectory();
			}
		});
		if(childDir != null){
			for(int i = 0; i < childDir.length; i++){
				ArrayList<FileItem> childFileItems = getVideoFiles(childDir[i].getAbsolutePath(), deep, isAutoSearch);
				ret.addAll(childFileItems);
			}
		}
		return ret;
	}
	
	public static boolean IsMoliFolder(String folderName){
		if(Utility.stringIsEmpty(folderName)) 
			return false;
		if(!folderName.endsWith("/")){
			folderName = folderName + "/";
		}
		// Tests against a fixed absolute prefix rather than a setting, with the same
		// trailing-slash handling as IsLocalFolder.
		return folderName.startsWith("/mnt/sdcard/MoliVideo/");
	}
}
