/*
 * Runs the logcat command through Runtime.exec. clean clears the log buffer. dump writes the
 * current buffer as a gzip file named by date and time, and returns its path, or null if any
 * IOException occurs.
 */
package com.belnovio.android;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.zip.GZIPOutputStream;

public class Logcat {

	public static void clean() {
		String cmd = "logcat -c";
		try {
			Runtime.getRuntime().exec(cmd);
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static String dump(String directory) {
		String ret = null;
		try {
			File dir = new File(directory);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			
			// With -d, logcat exits after printing the buffer, so the read loop below ends.
			Process LogcatProc = Runtime.getRuntime().exec("logcat -d -v threadtime");
			BufferedReader reader = new BufferedReader(new InputStreamReader(LogcatProc.getInputStream()));
			try {
			
			Date now = new Date();
			// Produces names such as year-month-day_hour-minute-second.gz, so dumps made within
			// the same second share one name.
			String name = String.format("%1$tF_%1$tH-%1$tM-%1$tS.gz", now);
			File gzfile = new File(dir, name);
			GZIPOutputStream zos = new GZIPOutputStream(new FileOutputStream(gzfile));
			try {
			
			String line;
			while ((line = reader.readLine()) != null) {
				zos.write(line.getBytes());
				zos.write('\n');
			}
			}
			finally {
				zos.close();
			}
			// The path is set only after the gzip stream has closed.
			ret = gzfile.getAbsolutePath();
			}
			finally {
				reader.close();
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return ret;
	}
}
