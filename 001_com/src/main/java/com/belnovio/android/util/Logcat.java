/*
 * Collects diagnostics for a bug report into a gzip file. clean empties the system log buffer
 * through the logcat command. dump writes, in order, one line of app and build properties, then
 * system and process memory lines when a Context is available, then the current log buffer.
 * Calling clean first means a later dump holds only entries logged after that point.
 */
package com.belnovio.android.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.text.format.Formatter;

import com.belnovio.android.common.BaseSetting;
import com.belnovio.android.player.Anchor3JNICpudetect;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

public class Logcat {
	public static void clean(){
		try {
			// logcat -c clears the log buffer; the process is started but not waited for.
			Runtime.getRuntime().exec("logcat -c");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates path if needed and writes a new file named by a random UUID plus ".gz", so repeated
	 * dumps do not overwrite each other; returns the file's absolute path, or null when an
	 * IOException occurs.
	 */
	public static String dump(String path){
		String ret = null;
		FileOutputStream fos = null;
		GZIPOutputStream zos = null;
		BufferedReader reader = null;
		try {
			File dir = new File(path);
			if(!dir.exists()){
				dir.mkdirs();
			}
			File gzfile = new File(dir, String.format("%s.gz", UUID.randomUUID().toString()));
			fos = new FileOutputStream(gzfile);
			zos = new GZIPOutputStream(fos);
			
			String deviceInfo = "";
			deviceInfo += "version=" + Utility.getVersionName();
			deviceInfo += ", uuid=" + BaseSetting.getMyUUID();
			deviceInfo += ", os=" + android.os.Build.VERSION.RELEASE;
			deviceInfo += ", device=" + "android";
			deviceInfo += ", deviceid=" + BaseSetting.getDeviceID();
			deviceInfo += ", userid=" + BaseSetting.getUserID();
			deviceInfo += ", app=" + BaseSetting.getAppArg();
			deviceInfo += ", region=" + BaseSetting.getConfig("config_ipinfo", "");
			deviceInfo += ", model=" + android.os.Build.MODEL;
			deviceInfo += ", buildboard=" + android.os.Build.BOARD;
			deviceInfo += ", buildbrand=" + android.os.Build.BRAND;
			deviceInfo += ", buildcpuabi=" + android.os.Build.CPU_ABI;
			deviceInfo += ", builddevice=" + android.os.Build.DEVICE;
			deviceInfo += ", builddisplay=" + android.os.Build.DISPLAY;
			// Reading FINGERPRINT is guarded so that a platform without the field loses only that
			// entry instead of failing the dump.
			try{
				deviceInfo += ", buildfingerprint=" + android.os.Build.FINGERPRINT;
			}catch(NoSuchFieldError e){
			}
			deviceInfo += ", buildhost=" + android.os.Build.HOST;
			deviceInfo += ", buildid=" + android.os.Build.ID;
			deviceInfo += ", buildmanufacturer=" + android.os.Build.MANUFACTURER;
			deviceInfo += ", buildproduct=" + android.os.Build.PRODUCT;
			deviceInfo += ", buildtags=" + android.os.Build.TAGS;
			deviceInfo += ", buildtype=" + android.os.Build.TYPE;
			deviceInfo += ", builduser=" + android.os.Build.USER;
			Anchor3JNICpudetect cpuInfo = new Anchor3JNICpudetect();
			deviceInfo += ", cpuprocessor=" + cpuInfo.getCPUProcessor();
			deviceInfo += ", cpufeature=" + cpuInfo.getCPUFeature();
			zos.write(deviceInfo.getBytes());
			zos.write('\n');
			Context context = Utility.getContext();
			if(context != null){
				ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
			    ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
			    am.getMemoryInfo(info);
			    // formatFileSize renders the raw byte counts in readable units such as MB or GB.
			    String sysmeminfo = String.format("sysmemoryinfo availMem=%s, totalMem=%s", 
			    		Formatter.formatFileSize(context, info.availMem),
			    		Formatter.formatFileSize(context, info.totalMem));
			    zos.write(sysmeminfo.getBytes());
			    zos.write('\n');
			    // Only this process's pid is queried, so only the first entry is used; its fields
			    // are already in kilobytes, matching the kb suffixes below.
			    Debug.MemoryInfo[] meminfos = am.getProcessMemoryInfo(new int[]{android.os.Process.myPid()});
			    if(meminfos.length > 0){
				    String meminfo = String.format("memoryinfo pid=%d dalvikPrivateDirty=%dkb, dalvikPss=%dkb, dalvikSharedDirty=%dkb, nativePrivateDirty=%dkb, nativePss=%dkb, nativeSharedDirty=%dkb, otherPrivateDirty=%dkb, otherPss=%dkb, otherSharedDirty=%dkb",	
				    		android.os.Process.myPid(),
				    		meminfos[0].dalvikPrivateDirty,
				    		meminfos[0].dalvikPss,
				    		meminfos[0].dalvikSharedDirty,
				    		meminfos[0].nativePrivateDirty,
				    		meminfos[0].nativePss,
				    		meminfos[0].nativeSharedDirty,
				    		meminfos[0].otherPrivateDirty,
				    		meminfos[0].otherPss,
				    		meminfos[0].otherSharedDirty);
					zos.write(meminfo.getBytes());
					zos.write('\n');
			    }
			}
			// -d makes logcat print the buffer and exit, so the read loop ends at the end of the
			// output; threadtime adds date, time, pid and tid to each line.
			Process process = Runtime.getRuntime().exec("logcat -d -v threadtime");
			reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while((line = reader.readLine()) != null){
				zos.write(line.getBytes());
				zos.write('\n');
			}
			// Closing the gzip stream here writes its trailer before the path is set as the
			// result; the finally block repeats the close through closeQuietly, which ignores
			// errors.
			reader.close();
			zos.close();
			ret = gzfile.getAbsolutePath(); 
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeQuietly(reader);
			closeQuietly(zos);
			closeQuietly(fos);
		}
		return ret;
	}

	/**
	 * Swallows close failures so that one failing stream does not stop the others in the finally
	 * block from being closed.
	 */
	private static void closeQuietly(Closeable c){
		if(c != null){
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}
}
