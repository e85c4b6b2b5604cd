/*
 * Stores app data in two places: named SharedPreferences files, which support keep, get, read-all
 * and clear, and files under the private "recommend" app directory, laid out as
 * recommend/filePath/fileName. Writers build that path with File objects and readers open it by
 * string concatenation, so a read finds only what a write with the same filePath and fileName
 * produced. judgeFileTime removes a whole private directory two hours after it was last modified.
 * A null context makes writers do nothing and readers return an empty string, an empty map or
 * null.
 */
package com.belnovio.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class AccessTokenKeeper {	
	/**
	 * 保存 Token 到 SharedPreferences。
	 * 
	 * @param context 应用程序上下文环境
	 * @param prefName sharedPreference文件名
	 * @param tag sharedPreference使用的标签 
	 * @param data   Token 内容
	 */
	public static void keepAccessToken(Context context, String prefName, String tag, String data) {
		if (null != context) {

			SharedPreferences pref = context.getSharedPreferences(
					prefName, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString(tag, data);
			// commit writes synchronously before returning, so a following getAccessToken on the
			// same file sees the value.
			editor.commit();
		}
	}

	public static String getAccessToken(Context context, String prefName, String tag) {
		if (null == context) {
			return "";
		}
		
		SharedPreferences pref = context.getSharedPreferences(
						prefName, Context.MODE_PRIVATE);

		// A missing tag gives the empty string, the same result as a null context above.
		return pref.getString(tag,  "");
	}
	
public static void writeAccessToken(Context context, String token,String filePath,String fileName) {
		
		if (null != context) {

			FileOutputStream fout = null;
			
			try {
				// getDir creates the app-private "recommend" directory if it is missing.
				File directory = context.getDir("recommend", Context.MODE_PRIVATE);
				File path = new File(directory, filePath);
				if (!path.exists()) {
					// mkdir creates one level only; when it cannot, opening the stream below
					// throws FileNotFoundException, which is only printed.
					path.mkdir();
				}
				File outFile = new File(path, fileName);
				outFile.createNewFile();
				// FileOutputStream truncates an existing file, so the new token replaces the
				// earlier contents.
				fout = new FileOutputStream(outFile);
				// getBytes uses the platform default charset, and readAccessToken decodes with the
				// same default.
				fout.write(token.getBytes());
			} catch (FileNotFoundException e){
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}finally {
				if (fout != null) {
					try {
						fout.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

public static String readAccessToken(Context context, String filePath, String fileName) {
	
	String tokenContent = null;
	if (null != context) {

		FileInputStream fin= null;
		try {
			File directory = context.getDir("recommend", Context.MODE_PRIVATE);
			fin = new FileInputStream(directory.getPath()+"/"+filePath+"/"+fileName);
			// The buffer is sized from available() on the freshly opened file.
			byte[]  buffer = new byte[fin.available()];  
			fin.read(buffer);
			tokenContent = new String(buffer);
		}catch (FileNotFoundException e){
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally {
			if (fin != null) {
				try {
					fin.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	// Null when the context is null or the file could not be opened or read.
	return tokenContent;
}

public static void writeImageAccessToken(Context context, Bitmap bitmap,String filePath,String fileName) {
	
	if (null != context&&bitmap!=null) {

		FileOutputStream fout = null;
		
		try {
			File directory = context.getDir("recommend", Context.MODE_PRIVATE);
			File path = new File(directory, filePath);
			if (!path.exists()) {
				path.mkdir();
			}
			File outFile = new File(path, fileName);
			outFile.createNewFile();
			fout = new FileOutputStream(outFile);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Quality 100 is the highest JPEG setting, but JPEG is still lossy, so the bitmap read
			// back may differ slightly.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			byte[] buffer = baos.toByteArray();
			fout.write(buffer);
		} catch (FileNotFoundException e){
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally {
			if (fout != null) {
				try {
					fout.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}



public static Bitmap readImageAccessToken(Context context, String filePath, String fileName) {
	
	Bitmap bitmap = null;
	if(context == null){
		return bitmap;
	}
	FileInputStream fin= null;
	File directory = context.getDir("recommend", Context.MODE_PRIVATE);
	try {
		fin = new FileInputStream(directory.getPath()+"/"+filePath+"/"+fileName);
		// decodeStream returns null when the file does not hold a decodable image.
		bitmap = BitmapFactory.decodeStream(fin);
	}catch (FileNotFoundException e){
		e.printStackTrace();
	} finally {
		try {
			fin.close();
		} catch (Exception e) {
		}
	}
	return bitmap;
}

public static boolean judgePathExist(Context context, String filePath) {
	return false;
}


	public static void judgeFileTime(Context context, String filePath) {
		if (context == null) {
			return;
		}
		// Here filePath names a top-level private directory given to getDir, not a folder inside
		// "recommend"; getDir creates the directory if it is absent, so a new one has a current
		// modification time and is kept.
		File directory = context.getDir(filePath, Context.MODE_PRIVATE);
		if (directory.exists()){
			long time = directory.lastModified();
			// 7200000 ms is 2 hours, measured from the directory's own modification time.
			// File.delete() removes only an empty directory, so its files are deleted first.
			if (System.currentTimeMillis() - time > 7200000) {
				File[] files = directory.listFiles();
				if (files != null) {
					for (File f : files) {
						// Only one level of nesting is emptied, which matches the
						// filePath/fileName layout the writers produce.
						File[] inner = f.listFiles();
						if (inner != null) {
							for (File g : inner) {
								g.delete();
							}
						}
						f.delete();
					}
				}
				directory.delete();
			}
		}
	}

	public static void clear(Context context, String prefName){
	   if(null != context){
		 SharedPreferences pref = context.getSharedPreferences(
				 prefName, Context.MODE_PRIVATE);
		 SharedPreferences.Editor editor = pref.edit();
		 // clear removes every key in this preferences file.
		 editor.clear();
		 editor.commit();
	   }
	}
	
	public static Map<String, ?> readAccessToken(Context context, String prefName) {
		
		if(context == null){
			return new HashMap<String, String>();
		}
		SharedPreferences pref = context.getSharedPreferences(
				prefName, Context.MODE_PRIVATE);
		
		// getAll returns every entry of the file; a null context gives an empty map instead.
		return pref.getAll();
	}
}
