/*
 * Builds class loaders for a plugin dex file, then loads classes and creates instances from them
 * by reflection. A downloaded plugin file is preferred when it exists, and the bundled default is
 * used otherwise. Each public getClassLoader makes up to three attempts, and each attempt gets a
 * new output folder from getOutputFolder, named by the current time in milliseconds.
 * cleanOutputFolder later deletes old folders of that kind from the cache location. getInstance,
 * loadClass and the retrying loaders count their failures in the shared mErrorTimes and send a
 * failure to AnalyticsHelper.reportError only while that count is at most five.
 */
package com.belnovio.android.plugin;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import com.belnovio.android.common.BaseSetting;
import com.belnovio.android.util.AnalyticsHelper;
import com.belnovio.android.util.Utility;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Constructor;

public class PluginHelper {
	public static final String kTag = PluginHelper.class.getName();
	public static final String kDefaultDownloadExtension = ".download";
	public static final String kDefaultNativelibPath = "/plugin/lib";
	/**
	 * Nothing in this class resets this counter, so after five counted failures later ones are
	 * only logged.
	 */
	private static int mErrorTimes = 0;
	
	/**
	 * Looks up the public constructor whose parameter types exactly match the runtime classes of
	 * args. A null argument is matched as Object, so a constructor declaring String in that slot
	 * is not found, and an Integer argument does not select an int or Number parameter. Any
	 * failure gives null.
	 */
	public static final <T>T getInstance(Class<T> clazz, Object []args){
		T obj = null;
		try{
			// A null args array asks for the no-argument constructor.
			int length = (args == null) ? 0 : args.length;
			Class<?>[] argsClass = new Class[length];
			for(int i = 0; i< length; i++){
				Object arg = args[i];
				if(arg == null){
					argsClass[i] = Object.class;
				}else{
					argsClass[i] = arg.getClass();
				}
			}
			
			// getConstructor throws NoSuchMethodException instead of returning null, so a missing
			// constructor is handled in the catch below.
			Constructor<T> constructor = clazz.getConstructor(argsClass);
			if(constructor != null){
				constructor.setAccessible(true);
				obj = constructor.newInstance(args);
			}
		}catch(Exception e){
			Utility.LogE(kTag, "can not create instance of " + clazz);
			e.printStackTrace();
			mErrorTimes++;
			if(mErrorTimes <= 5 && Utility.getContext() != null){
				AnalyticsHelper.reportError(Utility.getContext(), e);
			}
		}
		return obj;
	}
	
	public static int loadCount = 0;
	/**
	 * Stops at the first non-null loader. If neither plugin file exists, each try returns null
	 * without throwing, so all three tries run and null comes back with no report. Only the last
	 * exception is kept for reporting.
	 */
	public static final ClassLoader getClassLoader(Context context, File defaultPlugin,
			File downloadedplugin){
		
		DexClassLoader loader = null;
		Exception error = null;
		for(int i = 0; i< 3; i++){
			try {
				File outputFolder = getOutputFolder(context);
				loader = getClassLoader(context, defaultPlugin, downloadedplugin, outputFolder);
			} catch (Exception e) {
				if(e != null){
					e.printStackTrace();
					error = e;
				}
			}
			if(loader != null){
				break;
			}
		}
		if(loader == null && error!=null){
			if(Utility.getContext() != null){
				mErrorTimes++;
				if(mErrorTimes <= 5){
					AnalyticsHelper.reportError(Utility.getContext(), error);
				}
			}
		}
		return loader;
	}
	
	/**
	 * The downloaded file wins if it exists and passes validDownloadedPlugin, then the default
	 * file if it exists; otherwise null. ApplicationInfo.nativeLibraryDir exists only from API 9,
	 * so it is the native search path from API 9 on, and null is passed before that.
	 */
	private static final DexClassLoader getClassLoader(Context context, File defaultPlugin,
			 File downloadedplugin, File outputFolder){
		DexClassLoader loader = null;
		if(downloadedplugin.exists() && validDownloadedPlugin(downloadedplugin.getAbsolutePath())){
        	if(Build.VERSION.SDK_INT >= 9){
        		loader = new DexClassLoader(
        				downloadedplugin.getAbsolutePath(), 
        				outputFolder.getAbsolutePath(), 
        				context.getApplicationInfo().nativeLibraryDir, 
        				context.getClassLoader());
        	}else{
        		loader = new DexClassLoader(
        				downloadedplugin.getAbsolutePath(), 
        				outputFolder.getAbsolutePath(), 
        				null, 
        				context.getClassLoader());
        	}
		}else if(defaultPlugin.exists()){
			if(Build.VERSION.SDK_INT >= 9){
	        	loader = new DexClassLoader(
	       				defaultPlugin.getAbsolutePath(), 
	       				outputFolder.getAbsolutePath(), 
	       				context.getApplicationInfo().nativeLibraryDir, 
	       				context.getClassLoader());
			}else{
				loader = new DexClassLoader(
	       				defaultPlugin.getAbsolutePath(), 
	       				outputFolder.getAbsolutePath(), 
	       				null, 
	       				context.getClassLoader());
			}
		}
		return loader;
	}
	
	/**
	 * Uses the same retry and reporting as the other overload. From API 9 the native path joins
	 * the app's nativeLibraryDir and customLibPath with File.pathSeparator, so dirA and libB
	 * become dirA:libB; before API 9, customLibPath is used alone.
	 */
	public static final ClassLoader getClassLoader(Context context, File defaultPlugin,
			File downloadedplugin, String customLibPath){
		String libPath = customLibPath;
		if(Build.VERSION.SDK_INT >= 9){
			libPath = context.getApplicationInfo().nativeLibraryDir + File.pathSeparator + customLibPath;
    	}
		
		DexClassLoader loader = null;
		Exception error = null;
		for(int i = 0; i< 3; i++){
			try {
				File outputFolder = getOutputFolder(context);
				loader = getClassLoader(context, defaultPlugin, downloadedplugin, libPath, outputFolder);
			} catch (Exception e) {
				if(e != null){
					e.printStackTrace();
					error = e;
				}
			}
			if(loader != null){
				break;
			}
		}
		if(loader == null && error!=null){
			if(Utility.getContext() != null){
				mErrorTimes++;
				if(mErrorTimes <= 5){
					AnalyticsHelper.reportError(Utility.getContext(), error);
				}
			}
		}
		return loader;
	}
	
	/**
	 * Same file choice as the overload above, but libPath is passed through unchanged on every API
	 * level.
	 */
	private static final DexClassLoader getClassLoader(Context context,File defaultPlugin,
			File downloadedplugin, String libPath, File outputFolder){
		DexClassLoader loader = null;
		if(downloadedplugin.exists() && validDownloadedPlugin(downloadedplugin.getAbsolutePath())){
        	loader = new DexClassLoader(
        				downloadedplugin.getAbsolutePath(), 
        				outputFolder.getAbsolutePath(), 
        				libPath,  
        				context.getClassLoader());
		}else if(defaultPlugin.exists()){
        	loader = new DexClassLoader(
       				defaultPlugin.getAbsolutePath(), 
       				outputFolder.getAbsolutePath(), 
       				libPath, 
       				context.getClassLoader());
		}
			
		return loader;
	}
	
	/**
	 * Throws IllegalArgumentException for a null loader or an empty name, and returns null when
	 * the class is not found. The cast to Class<T> is unchecked, so T is not verified against the
	 * loaded class.
	 */
	public static final <T>Class<T> loadClass(ClassLoader loader, String clazz){
		if(loader ==null || Utility.stringIsEmpty(clazz)){
			throw new IllegalArgumentException("class loader or class name  null");
		}
		
		Class<T> result = null;
		try{
			result = (Class<T>)loader.loadClass(clazz);
		}catch(ClassCastException ce){
			Utility.LogE(kTag, "can not cast type ");
			ce.printStackTrace();
			mErrorTimes++;
			if(mErrorTimes <= 5 && Utility.getContext() != null){
				AnalyticsHelper.reportError(Utility.getContext(), ce);
			}
		}catch(ClassNotFoundException e){
			e.printStackTrace();
			mErrorTimes++;
			if(mErrorTimes <= 5 && Utility.getContext() != null){
				AnalyticsHelper.reportError(Utility.getContext(), e);
			}
		}
		return result;
	}
	
	public static boolean validDownloadedPlugin(String filePath){
		// Counts a file as valid when it exists; its contents are not inspected.
		return Utility.isFileExists(filePath);
	}
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public static String findNativeLib(String libraryName, ClassLoader classLoader, Context context){
		String result = null;
		
		if(classLoader!=null && classLoader instanceof DexClassLoader){
			result = ((DexClassLoader)classLoader).findLibrary(libraryName);
		}else{
			File nativeLibDir = new File(context.getFilesDir().getPath(), 
					kDefaultNativelibPath);
			if(!nativeLibDir.exists()){
				nativeLibDir.mkdirs();
			}
			
			String fileName = "lib"+libraryName + ".so";
			File nativeFile =  new File(nativeLibDir, fileName);
			if(nativeFile.exists()){
				result = nativeFile.getAbsolutePath();
			}
		}
		return result;
	}
	
	/**
	 * Tries cache/dex/<millis>, then <temp>/dex/<millis>, then the temp path itself, and sends a
	 * PluginFolderFailed event for each fallback.
	 */
	public static File getOutputFolder(Context context){
		File outputFolder = new File(Utility.combinePath(
				context.getCacheDir().getAbsolutePath(), "dex/"+ String.valueOf(System.currentTimeMillis())));
		if (!outputFolder.exists() && !outputFolder.mkdirs()) {
			AnalyticsHelper.onEvent(context, "PluginFolderFailed", "cache");
            outputFolder = new File(Utility.combinePath(
                    BaseSetting.getTempPath(), "dex/"
                            + String.valueOf(System.currentTimeMillis())));
            if (!outputFolder.exists() && !outputFolder.mkdirs()) {
            	AnalyticsHelper.onEvent(context, "PluginFolderFailed", "temp");
                // The temp root is only checked for existence here; it is not created.
                outputFolder = new File(BaseSetting.getTempPath());
                if (!outputFolder.exists()) {
                	AnalyticsHelper.onEvent(context, "PluginFolderFailed",
                            "root");
                }
            }
        }

        // A folder that still does not exist is returned anyway, after an event whose cause
        // depends on free space: under 50 MB gives noexist_1, under 100 MB gives noexist_2,
        // otherwise noexist_0. For example, 70 MB gives noexist_2.
        if (!outputFolder.exists()) {
            // usable space in MB, reported with the failure
            long space = 0;
            try {
                File filesPath = context.getFilesDir();
                // Bytes are divided by 1024 twice to get MB. If this throws, space stays 0 and the
                // cause is noexist_1.
                space = filesPath.getUsableSpace() / 1024 / 1024;
            } catch (Throwable error) {
            }
            String cause = "noexist_0";
            if (space < 50) {
                cause = "noexist_1";
            } else if (space < 100) {
                cause = "noexist_2";
            }
            AnalyticsHelper.onEvent(context, "PluginFolderFailed", cause);
		}
		return outputFolder;
	}
	
	/**
	 * Only cache/dex is swept; folders made under the temp path by getOutputFolder are left in
	 * place. Errors are caught and reported without touching mErrorTimes.
	 */
	public static void cleanOutputFolder(Context context){
		try{
			File outputFolder = new File(Utility.combinePath(
					context.getCacheDir().getAbsolutePath(), "dex"));
			if(outputFolder.exists()){
				File[] files = outputFolder.listFiles();
				if(files != null){
					long now = System.currentTimeMillis();
					for(File file : files){
						String fileName = file.getName();
						long fileTime = Utility.parseLong(fileName);
						// 1000*60*60*24 is 86,400,000 ms, one day. Math.abs means a name dated
						// more than a day in the future is also deleted.
						if(Math.abs(now - fileTime) > 1000 * 60 * 60 * 24){
							Utility.deleteFile(file);
						}
					}
				}
			}
		}catch(Throwable t){
			if(t != null){
				t.printStackTrace();
				AnalyticsHelper.reportError(Utility.getContext(), t);
			}
		}
		
	}
}
