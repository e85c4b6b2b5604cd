/*
 * Wraps a zip archive that holds a Lua package. Construction checks that the file exists and reads
 * package.json from the archive root, which must contain "name", "version" and "main". A package
 * that fails any check is rejected with an exception, so every constructed instance has non-null
 * info. doMain later reopens the archive and runs the entry named by "main" on a given LuaEngine.
 */
package com.belnovio.android.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

public class LuaPackage {
	public static final String kLogTag = LuaPackage.class.getSimpleName();
	public static final String kPackageInfoName = "package.json";
	/**
	 * Read-only view of package.json; its fields are set only by parsePackageInfo.
	 */
	public static class PackageInfo{
		private String mName;
		private int mVersion;
		private String mMain;
		public String getName(){
			return this.mName;
		}
		
		public int getVersion(){
			return this.mVersion;
		}
		
		public String getMainFile(){
			return this.mMain;
		}
		
		/**
		 * Reads the stream as UTF-8 and joins its lines without separators before parsing. All
		 * three keys must be present; version goes through optInt, so a non-numeric value becomes
		 * 0. For example, {"name":"demo","version":3,"main":"main.lua"} gives name demo, version 3
		 * and main file main.lua. Any read or JSON error yields null.
		 */
		public static PackageInfo parsePackageInfo(InputStream packageInput){
			BufferedReader streamReader = null;
			try {
				streamReader = new BufferedReader(new InputStreamReader(packageInput, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return null;
			}
			StringBuilder responseStrBuilder = new StringBuilder();
			  
			String inputStr;
			try {
				while ((inputStr = streamReader.readLine()) != null)
				     responseStrBuilder.append(inputStr);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			  
			PackageInfo info = null;
			try {
				JSONObject infoJSON = new JSONObject(responseStrBuilder.toString());
				if(infoJSON.has("name") 
						&& infoJSON.has("version")
						&& infoJSON.has("main")){
					info = new PackageInfo();
					info.mName = infoJSON.optString("name");
					info.mVersion = infoJSON.optInt("version");
					info.mMain = infoJSON.optString("main");
				}else{
					info = null;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				info = null;
			}
			return info;
		}
	};
	
	private File mFile = null;
	private PackageInfo mInfo = null;
	public LuaPackage(File file) throws ZipException, IOException{
		initial(file);
	}
	
	/**
	 * An empty path is rejected before a File is built from it.
	 */
	public LuaPackage(String file) throws ZipException, IOException {
		if(Utility.stringIsEmpty(file)){
			throw new IllegalArgumentException("input file is null");
		}
		initial(new File(file));
	}
	
	/**
	 * Throws IllegalArgumentException for a null, absent or non-regular file and for a missing or
	 * unparsable package.json; a file that is not a zip makes ZipFile throw instead. The entry
	 * stream is fully read before the archive is closed in the finally block.
	 */
	private void initial(File file) throws ZipException, IOException {
		if(file == null){
			throw new IllegalArgumentException("input null");
		}
		if(!file.exists() || !file.isFile()){
			throw new IllegalArgumentException("file not exists");
		}
		this.mFile = file;
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(file);
			ZipEntry infoEntry = zipFile.getEntry(kPackageInfoName);
			this.mInfo = infoEntry == null ? null : PackageInfo.parsePackageInfo(zipFile.getInputStream(infoEntry));
			
        }finally {
            if (zipFile != null) {
                try {
                	zipFile.close();
                } catch (IOException e) {
                	e.printStackTrace();
                }
            }
        }
		
		if(this.mInfo == null){
			throw new IllegalArgumentException("can not find or parse package info");
		}
	}
	
	public String getFullPath(){
		return this.mFile.getAbsolutePath();
	}
	
	public PackageInfo getInfo(){
		return this.mInfo;
	}
	
	/**
	 * Returns true only when the main entry exists and the engine reports success; a missing entry
	 * or a zip error yields false, and a failed run logs the engine's result text under kLogTag.
	 * The chunk is passed to the engine under the name "main".
	 */
	public boolean doMain(LuaEngine engine){
		if(engine == null){
			throw new IllegalArgumentException("input engine null");
		}
		boolean bRet = false;
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(this.mFile);
			ZipEntry mainEntry = zipFile.getEntry(this.mInfo.getMainFile());
			if(mainEntry != null){
				InputStream in = zipFile.getInputStream(mainEntry);
				LuaEngine.RunResult rRet = engine.execInputStream(in, "main");
				if(!rRet.ok()){
					Utility.LogE(kLogTag, rRet.result);
				}
				bRet = rRet.ok();
			}
        } catch (ZipException e) {
        	e.printStackTrace();
        } catch (IOException e) {
        	e.printStackTrace();
        } finally {
            if (zipFile != null) {
                try {
                	zipFile.close();
                } catch (IOException e) {
                	e.printStackTrace();
                }
            }
        }
		return bRet;
	}
}
