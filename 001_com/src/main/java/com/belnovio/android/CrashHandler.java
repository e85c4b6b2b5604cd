/*
 * Keeps a single process-wide handler that writes a crash's stack trace and a flag into Setting,
 * then passes the exception on to the handler that was installed before it. init must run for
 * anything to be caught. sendMessageToServer reports a stored message and clears the flag.
 */
package com.belnovio.android;

import android.content.Context;

import com.belnovio.android.util.AnalyticsHelper;
import com.belnovio.util.Setting;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Stores an uncaught exception in the settings, so that the next start can report it.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final CrashHandler _instance = new CrashHandler();
	private Thread.UncaughtExceptionHandler _default;

	public static CrashHandler getInstance() {
		return _instance;
	}

	public void init(Context context) {
		// This check stops a second init from saving this handler as its own predecessor, which
		// would make a crash loop forever.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			_default = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		StringWriter sw = new StringWriter();
		ex.printStackTrace(new PrintWriter(sw));
		Setting.setExceptionString(sw.toString());
		Setting.setIsHasException(true);
		// Passing the exception on lets the previous handler end the process as it normally would.
		if (_default != null)
			_default.uncaughtException(thread, ex);
	}

	public void sendMessageToServer(String message, Context context) {
		AnalyticsHelper.reportError(context, message);
		Setting.setIsHasException(false);
	}
}
