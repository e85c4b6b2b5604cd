/*
 * Stores the video player's data in a local SQLite database: key/value settings, scanned video
 * files, per-folder summaries, a recently played list and the set of file extensions treated as
 * videos. Callers get a fresh helper from getInstance, then call one method per task; each method
 * builds a SQL statement from a constant on the class and runs it through the inherited
 * executeNonQuery, executeScalar, executeIsExists or query calls. Files exist both in VideoFile
 * and in RecentVideoFile, so updates to play position and media info write both tables. Writes to
 * VideoFile are followed by VideoData.RefreshAllVideoFiles so other views reload.
 */
package com.belnovio.util;

import android.database.sqlite.SQLiteDatabase;

import com.belnovio.android.util.DBApi;
import com.belnovio.android.util.Utility;
import com.belnovio.model.FileItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;

public class DatabaseHelper  extends DBApi {    
	private static final String DATABASE_NAME = "mreliplayer.db";
    private static final int DATABASE_VERSION = 8;
    
    /**
     * Returns null, after logging, when Utility has no context yet, since the base constructor
     * needs one; otherwise a new helper is built on every call rather than a shared one.
     */
    public static DatabaseHelper getInstance(){
    	if(Utility.getContext()==null)
    		Utility.LogD("event", "instance is null");
    	return Utility.getContext()==null?null:new DatabaseHelper();
    }
    
    DatabaseHelper() {
        super(Utility.getContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }
    
@Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table Config ([Id] INTEGER DEFAULT '0' NOT NULL PRIMARY KEY AUTOINCREMENT,[Name] TEXT NOT NULL,[Value] TEXT NULL )");
        db.execSQL("create table VideoFile ([Id] INTEGER DEFAULT '0' NOT NULL PRIMARY KEY AUTOINCREMENT,[FileName] TEXT NOT NULL, [FolderPath] TEXT NOT NULL, [Duration] INTEGER NULL,[FileSize] TEXTS NOT NULL,[Sample] TEXT NULL,[PlayPosition] INTEGER NULL, [MediaInfo] TEXT NULL )");                  
        db.execSQL("create table VideoFormat ([Id] INTEGER DEFAULT '0' NOT NULL PRIMARY KEY AUTOINCREMENT,[Ext] TEXT NOT NULL)");
        db.execSQL("create table RecentVideoFile ([Id] INTEGER DEFAULT '0' NOT NULL PRIMARY KEY AUTOINCREMENT,[FileName] TEXT NOT NULL,[Duration] INTEGER NULL,[FileSize] TEXTS NOT NULL,[Sample] TEXT NULL,[PlayPosition] INTEGER NULL , [MediaInfo] TEXT NULL, [Subtitle] TEXT NULL ,[Decode] INTEGER NULL)");        
        db.execSQL("create table VideoFolder ([Id] INTEGER DEFAULT '0' NOT NULL PRIMARY KEY AUTOINCREMENT,[FileName] TEXT NOT NULL,[FileCount] INTEGER NOT NULL,[Duration] INTEGER NULL,[FileSize] TEXTS NOT NULL,[Sample] TEXT NULL )");        
    }
    
@Override
    protected void upgrade(SQLiteDatabase db, int version) {
        switch (version) {
            case 7:{
            	db.execSQL("alter table RecentVideoFile add column Subtitle TEXT NULL");
            	break;
            }
            case 8:
            {
            	db.execSQL("alter table RecentVideoFile add column Decode INTEGER NULL");            	
            	break;
            }
        }
    }

    // Doubles single quotes so values can be embedded in the formatted config statements
    private static String escapeSql(String text){
    	return text == null ? null : text.replace("'", "''");
    }

    /**
     * Config values are inlined with String.format instead of bound parameters, so every name and
     * value passed into these templates goes through escapeSql first; a name like it's becomes
     * it''s inside the quotes.
     */
    public final String CMD_GetConfig = "select Value from Config where Name='%1$s'";
    public String getConfig(String name){
        // Returns whatever executeScalar yields for the Value column of the row with this name.
        return executeScalar(String.format(CMD_GetConfig, escapeSql(name)));
    }

    public boolean configExists(String name) {
        return executeIsExists(String.format(CMD_GetConfig, escapeSql(name)));
    }

    public final String CMD_SetConfig = "update Config set value='%2$s' where name='%1$s'";
    public final String CMD_InsertConfig = "insert into Config (name,value) values ('%1$s','%2$s')";
    /**
     * Two statements are run: an existence check, then an update of the existing row or an insert
     * of a new one, so each name keeps at most one row when calls are not interleaved. The result
     * is that of the final write.
     */
    public boolean setConfig(String name, String value){
        boolean isExists = configExists(name);
        String cmd;
        if (isExists)
        {
        	cmd = String.format(CMD_SetConfig, escapeSql(name), escapeSql(value));
        }
        else
        {
        	cmd = String.format(CMD_InsertConfig, escapeSql(name), escapeSql(value));
        }
        return executeNonQuery(cmd);        
    }
    
    /**
     * PlayPosition is fixed to 0 on insert; updateVideoPlayPosition never writes 0, so a stored 0
     * means the file was scanned but never saved a position.
     */
    public final String CMD_InsertVideoFile = "insert into VideoFile (FileName, FolderPath, FileSize, Duration, Sample, MediaInfo, PlayPosition) values (?,?,?,?,?,?,0)";
    /**
     * Inserts one row per item with Sample and MediaInfo left null; the per-row results are not
     * checked and the method returns true in every case, including an empty list.
     */
    public boolean insertVideoFile(ArrayList<FileItem> videoItems){
    	for(int i=0,len=videoItems.size();i<len;i++){
    		FileItem file = videoItems.get(i);
            executeNonQuery(CMD_InsertVideoFile, new Object[]{file.FilePath, file.getFolderPath(), file.FileSize, file.Duration, null, null});
    	}
    	return true;
    }
    
    public final String CMD_DeleteVideoFile = "delete from VideoFile where FileName=?";
    public boolean deleteVideoFile(String fileName)
    {
    	return executeNonQuery(CMD_DeleteVideoFile, new Object[]{fileName});
    }

    /**
     * Hidden files carry a negative Id (see updateVideoMediaInfoFailed), so Id>0 leaves them out.
     */
    public final String CMD_GetVideoFile = "select * from VideoFile where Id>0 order by FileName"; 
    public final String CMD_GetVideoFileIncludeHiddenFiles = "select * from VideoFile order by FileName";
    
    public ArrayList<FileItem> getVideoFile(){
    	return getVideoFile(false);
    }
    
    public ArrayList<FileItem> getVideoFile(boolean includeHiddenFiles){
    	return getVideoFileFromDatabase(includeHiddenFiles?CMD_GetVideoFileIncludeHiddenFiles:CMD_GetVideoFile, null );
    }
    
    
    public final String CMD_GetVideoFileByFolder = "select * from VideoFile where Id>0 FolderPath=? order by FileName"; 
    
    public final String CMD_GetAllVideoFolder = "select distinct FolderPath from VideoFile";
    public ArrayList<String> getAllVideoFolder()
    {
    	ArrayList<String> dirItems= new ArrayList<String>();
    	ArrayList<HashMap<String,Object>> resultArray = query(CMD_GetAllVideoFolder);
    	if(resultArray.size()>0){
	    	for(int i=0,len=resultArray.size();i<len;i++){
	    		dirItems.add((String)resultArray.get(i).get("FolderPath"));    			
	    	}
    	}
    	return dirItems;    	
    }
	    
    /**
     * Looks up the path in both VideoFile and RecentVideoFile; the same path is bound twice, once
     * per half of the union, and callers take the first row returned.
     */
    public final String CMD_GetVideoFileByName = "select Id,FileName,Duration,FileSize,Sample,PlayPosition,MediaInfo from VideoFile where FileName=? union all select [Id],[FileName],[Duration],[FileSize],[Sample],[PlayPosition],[MediaInfo] from RecentVideoFile where FileName=?";
    public FileItem getVideoFileByName(String filePath){
    	// String.valueOf turns a null path into the text "null" rather than a null binding, so a
    	// null argument looks up a file literally named null.
    	ArrayList<FileItem> fileItems = getVideoFileFromDatabase(CMD_GetVideoFileByName, new String[]{String.valueOf(filePath), String.valueOf(filePath)});
    	return fileItems!=null && fileItems.size()>0 ? fileItems.get(0) :null;
    }
    
    public final String CMD_GetVideoFileById = "select Id,FileName,Duration,FileSize,Sample,PlayPosition,MediaInfo from VideoFile where Id=?";
    public FileItem getVideoFileById(int fileId){
    	ArrayList<FileItem> fileItems = getVideoFileFromDatabase(CMD_GetVideoFileById, new String[]{String.valueOf(fileId)});
    	return fileItems!=null && fileItems.size()>0 ? fileItems.get(0) :null;
    }

    public final String CMD_GetRecentVideoFileSub = "select * from RecentVideoFile where FileName=?";
    /**
     * Reads the full RecentVideoFile row, so unlike getVideoFileByName the item also carries the
     * Subtitle and Decode columns saved when the file was played.
     */
    public FileItem getVideoFileBySub(String filePath){
    	ArrayList<FileItem> fileItems = getVideoFileFromDatabase(CMD_GetRecentVideoFileSub, new String[]{String.valueOf(filePath)});
    	return fileItems!=null && fileItems.size()>0 ? fileItems.get(0) :null;
    }
    
    /**
     * Returns the visible file with the smallest Id above startId; passing the previous result's
     * Id steps through files in insert order, and null means none is left.
     */
    public final String CMD_GetVideoFileByStartId = "select * from VideoFile where Id>? order by Id asc LIMIT 1"; 
    public FileItem getVideoFileByStartId(int startId){
    	ArrayList<FileItem> fileItems = getVideoFileFromDatabase(CMD_GetVideoFileByStartId, new String[]{String.valueOf(startId)});
    	return fileItems!=null && fileItems.size()>0 ? fileItems.get(0) :null;    	
    }
    
    /**
     * Turns each result row into a FileItem, parsing numeric columns from the strings the query
     * returns. Rows with a negative Id are dropped, so hidden files never reach callers whichever
     * statement ran. A null row ends the loop early and returns only the items built so far.
     * Decode and Subtitle are read only when the row has those columns, which is true for
     * RecentVideoFile queries and false for VideoFile ones.
     */
    private ArrayList<FileItem> getVideoFileFromDatabase(String cmd, String[] params){
    	ArrayList<FileItem> fileItems= new ArrayList<FileItem>();
    	ArrayList<HashMap<String,Object>> resultArray = query(cmd, params);
	    if(resultArray.size()>0){
	    	for(int i=0,len=resultArray.size();i<len;i++){
	    		HashMap<String,Object> resultMap = resultArray.get(i);	    		
	    		if(resultMap==null)
	    			return fileItems;
	    		FileItem file = new FileItem();	    		
	    		file.FilePath = (String)resultMap.get("FileName");
	    		file.FileSize=Utility.parseLong((String)resultMap.get("FileSize"));
	    		file.Duration=Utility.parseInt((String)resultMap.get("Duration"));
	    		file.PlayPosition=Utility.parseInt((String)resultMap.get("PlayPosition"));
	    		file.Sample=(String)resultMap.get("Sample");
	    		file.MediaInfo=(String)resultMap.get("MediaInfo");
	    		file.Id=Utility.parseInt((String)resultMap.get("Id"));
	    		// negative ids mark files hidden after a failed media info read
	    		if(file.Id<0)
	    			continue;
	    		if(resultMap.containsKey("Decode"))
	    			file.Decode=Utility.parseInt((String)resultMap.get("Decode"));
		    	if(resultMap.containsKey("Subtitle"))		    		
		    		file.subtitle=(String)resultMap.get("Subtitle");		    	
	    		
	    		file.IsDirectory=false;
	    		fileItems.add(file);
	    	}
	    }
	    return fileItems;    	
    }
    
    public final String CMD_ClearVideoFileHistory = "update VideoFile set PlayPosition=NULL";
    
    public final String CMD_UpdateVideoFilePlayPosition = "update VideoFile set PlayPosition=? where FileName=?";
	/**
	 * Updates RecentVideoFile first and then VideoFile; only the second result decides the return
	 * value and whether the refresh runs. A position of 0 is written as -1 into both tables, so
	 * for example (path, 0) stores -1 while (path, 5000) stores 5000.
	 */
	public boolean updateVideoPlayPosition(String filePath,int playPosition){
		if(playPosition==0)
			playPosition = -1;
		updateRecentVideoPlayPosition(filePath,playPosition);
		if(executeNonQuery(CMD_UpdateVideoFilePlayPosition,new Object[]{playPosition, filePath})){
			VideoData.RefreshAllVideoFiles();
			return true;
		}
	    return false;
	}
	
	public final String CMD_UpdateVideoFileMediaInfo = "update VideoFile set Duration=?, Sample=?, MediaInfo=? where FileName=?";
	/**
	 * Writes the same duration, sample and media info into both tables, recent list first; the
	 * refresh and the true result depend only on the VideoFile update.
	 */
	public boolean updateVideoMediaInfo(String filePath, int duration, String sample, String mediaInfo){
		updateRecentVideoMediaInfo(filePath,duration,sample,mediaInfo);
		if(executeNonQuery(CMD_UpdateVideoFileMediaInfo,new Object[]{duration,sample,mediaInfo,filePath})){
			VideoData.RefreshAllVideoFiles();
			return true;
		}
	    return false;
	}

	/**
	 * Negating the Id hides the row instead of deleting it: Id 12 becomes -12, which fails Id>0
	 * and is skipped when rows are read, so a later scan insert does not bring back a file whose
	 * media info failed.
	 */
	public final String CMD_UpdateVideoFileMediaInfoFailed = "update VideoFile set Id=-Id where Id=?";
	/**
	 * Looks the file up first to learn its path, then hides it and removes it from the recent
	 * list. The && short-circuits, so when hiding fails the recent row is kept; a missing or
	 * already hidden Id returns false with no change.
	 */
	public boolean updateVideoMediaInfoFailed(int fileId){
		FileItem fileItem = getVideoFileById(fileId);
		if(fileItem !=null){
			if(executeNonQuery(CMD_UpdateVideoFileMediaInfoFailed,new Object[]{fileId}) && executeNonQuery(CMD_DeleteRecentVideoFile, new Object[]{fileItem.FilePath})){
				VideoData.RefreshAllVideoFiles();
				return true;
		}}
	    return false;
	}
	
	public boolean clearVideoPlayHistory(){
		// Sets PlayPosition to NULL on VideoFile only, so RecentVideoFile keeps its saved
		// positions.
		return executeNonQuery(CMD_ClearVideoFileHistory);
	}

	/**
	 * Clears a folder's scanned files but keeps any file that is also in the recent list, so those
	 * rows and their positions stay.
	 */
	public final String CMD_ClearVideoFile = "delete from VideoFile where FolderPath=? and FileName not in (select FileName from RecentVideoFile)";
	public boolean clearVideoFile(String folder)
	{
		return executeNonQuery(CMD_ClearVideoFile, new Object[]{folder});
	}
	
	public final String CMD_InsertVideoFolder = "insert into VideoFolder (FileName, FileSize, Duration, FileCount, Sample) values (?,?,?,?,?)";
	public boolean insertVideoFolder(FileItem fileItem)
    {
    	// Sample is left null here and filled in later by updateVideoFolder.
    	return executeNonQuery(CMD_InsertVideoFolder, new Object[]{fileItem.FilePath, fileItem.FileSize, fileItem.Duration, fileItem.FileCount, null});
    }
	
	public final String CMD_UpdateVideoFolder = "update VideoFolder set Duration=?, Sample=?, FileCount=?, FileSize=? where FileName=?";
	public boolean updateVideoFolder(String folder, int duration, String sample, int fileCount, long fileSize)
	{
		return executeNonQuery(CMD_UpdateVideoFolder, new Object[]{duration, sample, fileCount, fileSize, folder});
	}
	
	public final String CMD_DeleteVideoFolder = "delete from VideoFolder where FileName=?";
	public boolean deleteVideoFolder(String filePath)
    {
    	return executeNonQuery(CMD_DeleteVideoFolder, new Object[]{filePath});
    }
	
	public final String CMD_GetVideoFolder = "select * from VideoFolder";
    /**
     * Maps each VideoFolder row to a FileItem flagged as a directory; the item is added to the
     * list before its fields are set, which works because the list holds the same object that is
     * filled in afterwards.
     */
    public ArrayList<FileItem> getVideoFolder(){
    	ArrayList<FileItem> folderItems= new ArrayList<FileItem>();    	
	    ArrayList<HashMap<String,Object>> resultArray = query(CMD_GetVideoFolder);
	    if(resultArray.size()>0){
	    		for(int i=0,len=resultArray.size();i<len;i++){
	    		HashMap<String,Object> resultMap = resultArray.get(i);	    		
	    		FileItem file = new FileItem();
	    		folderItems.add(file);
	    		file.FilePath = (String)resultMap.get("FileName");
	    		file.FileSize = Utility.parseLong((String)resultMap.get("FileSize"));
	    		file.FileCount = Utility.parseInt((String)resultMap.get("FileCount"));
	    		file.Duration = Utility.parseInt((String)resultMap.get("Duration"));
	    		file.Sample = (String)resultMap.get("Sample");
	    		file.IsDirectory = true;
	    	}
	    }
	    return folderItems;
    }

	public final String CMD_ClearVideoFolder = "delete from VideoFolder";
	public boolean clearVideoFolder()
	{
		return executeNonQuery(CMD_ClearVideoFolder);
	}

	public final String CMD_InsertRecentVideoFile = "insert into RecentVideoFile (FileName, FileSize, Duration, Sample, MediaInfo, PlayPosition, Subtitle , Decode) values (?,?,?,?,?,?,?,?)";
	public final String CMD_DeleteRecentVideoFile = "delete from RecentVideoFile where FileName=?";
	/**
	 * Moves a file to the top of the recent list. A known file has its old recent row deleted and
	 * a new one inserted, so it gets a new, higher Id and sorts first under order by Id desc. An
	 * unknown file is built from the path by FileItem.getFileItem, returning false when that gives
	 * null, and is also added to VideoFile. The recent row copies size, duration, sample, media
	 * info and play position from the found or built item, plus the given subtitle and decode
	 * values.
	 */
	public boolean insertRecentVideoFile(String filePath, String subtitle, int decode)
	{
		boolean exist=true;
		FileItem videoItem = getVideoFileByName(filePath);
		if(videoItem == null ){
			 exist =false;
			 videoItem = FileItem.getFileItem(filePath);
			 if (videoItem == null)
				 return false;				 
		}
		if(exist)
			deleteRecentVideoFile(filePath);
		else{
			ArrayList<FileItem> list = new ArrayList<FileItem>();
			list.add(videoItem);
			insertVideoFile(list);
		}
        return executeNonQuery(CMD_InsertRecentVideoFile, new Object[]{videoItem.FilePath, videoItem.FileSize, videoItem.Duration, videoItem.Sample, videoItem.MediaInfo, videoItem.PlayPosition, subtitle , decode});
	}
	
	public boolean deleteRecentVideoFile(String filePath)
	{
		return executeNonQuery(CMD_DeleteRecentVideoFile, new Object[]{filePath});
	}

	public final String CMD_GetRecentVideoFile = "select * from RecentVideoFile order by Id desc";
	/**
	 * Newest first because re-played files are deleted and inserted again with a higher Id.
	 */
	public ArrayList<FileItem> getRecentVideoFile(){
		return getVideoFileFromDatabase(CMD_GetRecentVideoFile, null);		
    }

	public final String CMD_ClearRecentVideoFile = "delete from RecentVideoFile";
	public boolean clearRecentVideoFile(){
		return executeNonQuery(CMD_ClearRecentVideoFile);
	}

	public final String CMD_UpdateRecentVideoFilePlayPosition = "update RecentVideoFile set PlayPosition=? where FileName=?";
	/**
	 * Writes the position unchanged; the 0 to -1 mapping only happens when called through
	 * updateVideoPlayPosition.
	 */
	public boolean updateRecentVideoPlayPosition(String filePath,int playPosition){
	    return executeNonQuery(CMD_UpdateRecentVideoFilePlayPosition, new Object[]{playPosition, filePath});
	}

	public final String CMD_UpdateRecentVideoFileMediaInfo = "update RecentVideoFile set Duration=?, Sample=?, MediaInfo=? where FileName=?";
	public boolean updateRecentVideoMediaInfo(String filePath, int duration, String sample, String mediaInfo){
	    return executeNonQuery(CMD_UpdateRecentVideoFileMediaInfo,new Object[]{duration, sample, mediaInfo, filePath});
	}
	
    /**
     * The union drops duplicate samples shared by both tables; null and empty samples are then
     * skipped, so the list holds only distinct, non-empty values.
     */
    public final String CMD_GetAllSamples = "select Sample from VideoFile union select Sample from RecentVideoFile";
    public ArrayList<String> getAllSamples()
    {
    	ArrayList<String> results = new ArrayList<String>();
    	ArrayList<HashMap<String, Object>> resultArray = query(CMD_GetAllSamples);
    	if(resultArray.size()>0){
    		for(int i=0, len=resultArray.size();i<len;i++){
    			String s = (String)resultArray.get(i).get("Sample");
    			if(s != null && !s.isEmpty())
    				results.add(s);
    		}
    	}
    	
    	return results;
    }
	
	public final String CMD_InsertVideoFormat = "insert into VideoFormat (Ext) values (?)";
	public final String CMD_DeleteVideoFormat = "delete from VideoFormat where Ext=?";
	public final String CMD_GetVideoFormat = "select Ext from VideoFormat order by Ext";
    /**
     * Reads stored extensions, skipping duplicates and the entries "0" and "dat". When nothing is
     * left, which happens on first use, the built-in list is used and also saved to the table. The
     * final removals are needed because that built-in list contains "0" and "dat"; those two are
     * stored in the table but never returned, and on later calls they are filtered out again by
     * the loop.
     */
    public TreeSet<String> getVideoFormat(){
    	TreeSet<String> formats= new TreeSet<String>();
    	ArrayList<HashMap<String,Object>> resultArray = query(CMD_GetVideoFormat);
	    if(resultArray.size()>0){
	    	for(int i=0,len=resultArray.size();i<len;i++){
	    		String ext = (String)resultArray.get(i).get("Ext");
	    		if(formats.contains(ext))
	    			continue;
	    		if(ext.equals("0")||ext.equals("dat"))//remove this from default
	    			continue;
	    		formats.add(ext);
	    	}
	    }
	    if(formats.size()==0)
	    {
	    	formats = getDefaultFormat();
	    }
	    if(formats.contains("0"))
	    {
	    	formats.remove("0");
	    }
	    if(formats.contains("dat"))
	    {
	    	formats.remove("dat");
	    }
	    return formats;
    }

    /**
     * Builds the built-in extension set and inserts every entry into VideoFormat, ignoring each
     * insert result. The TreeSet keeps entries sorted and unique, so adding a value twice would
     * leave one row per extension.
     */
    private TreeSet<String> getDefaultFormat(){
    	TreeSet<String> formats = new TreeSet<String>();
    	formats.add("0");    	
    	formats.add("0000");
    	formats.add("001");
    	formats.add("10mb");
    	formats.add("10-v300");
    	formats.add("264");
    	formats.add("26l");
    	formats.add("3g2");
    	formats.add("3gp");
    	formats.add("4kn");
    	formats.add("5kn");
    	formats.add("5ks");
    	formats.add("aac");
    	formats.add("aacp");
    	formats.add("ac3");
    	formats.add("acm");
    	formats.add("acm-2");
    	formats.add("act");
    	formats.add("aif");
    	formats.add("aiff");
    	formats.add("amr");
    	formats.add("amv");
    	formats.add("aob");
    	formats.add("ape");
    	formats.add("asf");
    	formats.add("asx");
    	formats.add("at3");
    	formats.add("au");
    	formats.add("avc");
    	formats.add("avd");
    	formats.add("avi");
    	formats.add("avs");
    	formats.add("awb");
    	formats.add("ax");
    	formats.add("bit");
    	formats.add("bits");
    	formats.add("caf");
    	formats.add("cap");
    	formats.add("cdk");
    	formats.add("cmp");
    	formats.add("cpk");
    	formats.add("cpl");
    	formats.add("dat");
    	formats.add("divx");
    	formats.add("dll-2");
    	formats.add("dmskm");
    	formats.add("drc");
    	formats.add("dts");
    	formats.add("duk");
    	formats.add("dump");
    	formats.add("dv");
    	formats.add("dvr-ms");
    	formats.add("eac3");
    	formats.add("evo");
    	formats.add("f4v");
    	formats.add("fa");
    	formats.add("flac");
    	formats.add("flc");
    	formats.add("fli");
    	formats.add("flv");
    	formats.add("guangdong");
    	formats.add("gxf");
    	formats.add("h264");
    	formats.add("hlv");
    	formats.add("hunan");
    	formats.add("ivf");
    	formats.add("jsv");
    	formats.add("jvt");
    	formats.add("k3g");
    	formats.add("kar");
    	formats.add("la");
    	formats.add("lvf");
    	formats.add("lxf");
    	formats.add("m2p");
    	formats.add("m2t");
    	formats.add("m2ts");
    	formats.add("m2v");
    	formats.add("m4a");
    	formats.add("m4b");
    	formats.add("m4v");
    	formats.add("mcm");
    	formats.add("mid");
    	formats.add("midi");
    	formats.add("mjpg");
    	formats.add("mka");
    	formats.add("mkv");
    	formats.add("mlp");
    	formats.add("mmv");
    	formats.add("mod");
    	formats.add("mov");
    	formats.add("movie");
    	formats.add("mp1");
    	formats.add("mp2");
    	formats.add("mp3");
    	formats.add("mp4");
    	formats.add("mpc");
    	formats.add("mpeg");
    	formats.add("mpg");
    	formats.add("mqv");
    	formats.add("mts");
    	formats.add("mtv");
    	formats.add("mxf");
    	formats.add("mza");
    	formats.add("neimeng");
    	formats.add("neo");
    	formats.add("nsv");
    	formats.add("nuv");
    	formats.add("ocx");
    	formats.add("ogg");
    	formats.add("ogm");
    	formats.add("ogv");
    	formats.add("oma");
    	formats.add("orc");
    	formats.add("oxm");
    	formats.add("pcm");
    	formats.add("pmd");
    	formats.add("pmf");
    	formats.add("pmp");
    	formats.add("pss");
    	formats.add("pva");
    	formats.add("qcp");
    	formats.add("qt");
    	formats.add("qts");
    	formats.add("qtx");
    	formats.add("r3d");
    	formats.add("ra");
    	formats.add("ram");
    	formats.add("rec");
    	formats.add("rm");
    	formats.add("rma");
    	formats.add("rmvb");
    	formats.add("rmx");
    	formats.add("s16");
    	formats.add("sfd");
    	formats.add("shn");
    	formats.add("skm");
    	formats.add("smv");
    	formats.add("snm");
    	formats.add("so");
    	formats.add("spc");
    	formats.add("spu");
    	formats.add("spx");
    	formats.add("ssif");
    	formats.add("swf");
    	formats.add("swp");
    	formats.add("td");
    	formats.add("tiff");
    	formats.add("tp");
    	formats.add("trp");
    	formats.add("try2");
    	formats.add("ts");
    	formats.add("tta");
    	formats.add("vc1");
    	formats.add("vcm");
    	formats.add("vdr");
    	formats.add("vid");
    	formats.add("vmf");
    	formats.add("vob");
    	formats.add("vp5");
    	formats.add("vp6");
    	formats.add("vp7");
    	formats.add("vqa");
    	formats.add("vqf");
    	formats.add("vwp");
    	formats.add("w64");
    	formats.add("wav");
    	formats.add("webm");
    	formats.add("webp");
    	formats.add("wm");
    	formats.add("wma");
    	formats.add("wmv");
    	formats.add("wot");
    	formats.add("wtv");
    	formats.add("wv");
    	formats.add("xa");
    	formats.add("xesc");
    	formats.add("xma");
    	formats.add("znm");
    	
    	// Runs once per entry, one insert each, so seeding the table costs one statement per
    	// extension in the set.
    	for(String ext:formats)
    	{
    		executeNonQuery(CMD_InsertVideoFormat, new Object[]{ext});
    	}
    	return formats;
    }
    
}
