/*
 * Keeps one luaj Globals per thread in a ThreadLocal, created on the first getCurrent and dropped
 * by tryRemoveCurrent. The zip registry, by contrast, is static and shared by all threads'
 * engines, so a package added on one thread is seen by the others. Each run method converts the
 * Lua return value to a Java string. A LuaError becomes a RunResult with ok false and the error
 * message in result. Other exceptions are not caught and reach the caller.
 */
package com.belnovio.android.util;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.ResourceFinder;
import org.luaj.vm2.lib.jse.JsePlatform;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A Lua engine (luaj) per thread, with the standard libraries and luajava. require() finds its
 * modules in the package zips added with addPkg, then where luaj looks by default.
 */
public class LuaEngine {
	/**
	 * Outcome of one run: ok with the Lua result as text, or not ok with the LuaError message as
	 * text.
	 */
	public static class RunResult {
		public String result;
		private final boolean mOk;

		RunResult(boolean ok, String result) {
			mOk = ok;
			this.result = result;
		}

		public boolean ok() {
			return mOk;
		}
	}

	/**
	 * Package name to zip path; adding the same name again replaces its path. The concurrent map
	 * lets finders iterate while another thread adds, but its order is not defined, so when two
	 * zips hold the same entry either may win.
	 */
	private static final Map<String, String> sPkgs = new ConcurrentHashMap<String, String>();
	private static final ThreadLocal<LuaEngine> sCurrent = new ThreadLocal<LuaEngine>();
	private final Globals mGlobals;

	private LuaEngine() {
		mGlobals = JsePlatform.standardGlobals();
		// Kept so a name no registered zip holds still resolves the default way.
		final ResourceFinder fallback = mGlobals.finder;
		mGlobals.finder = new ResourceFinder() {
			@Override
			public InputStream findResource(String name) {
				// Each lookup reopens the zip. The entry is copied into memory because
				// try-with-resources closes the zip before the caller reads the stream.
				for (String zipPath : sPkgs.values()) {
					// A zip that cannot be opened or read is skipped without notice, and the
					// search goes on.
					try (ZipFile zip = new ZipFile(zipPath)) {
						ZipEntry entry = zip.getEntry(name);
						if (entry != null)
							return new ByteArrayInputStream(read(zip.getInputStream(entry)));
					} catch (IOException e) {
					}
				}
				return fallback.findResource(name);
			}
		};
	}

	/**
	 * Reads to the end of the stream; read returns -1 there, which ends the loop.
	 */
	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; )
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	/** Makes this thread's engine; false when Lua cannot run here. */
	public static boolean globalInitial() {
		return getCurrent() != null;
	}

	/**
	 * Built once per thread. If construction throws, the error is logged and null is returned, and
	 * the next call on this thread tries again.
	 */
	public static LuaEngine getCurrent() {
		if (sCurrent.get() == null) {
			try {
				sCurrent.set(new LuaEngine());
			} catch (Throwable t) {
				Utility.LogE("LuaEngine", String.valueOf(t));
			}
		}
		return sCurrent.get();
	}

	/**
	 * The next getCurrent on this thread then builds a fresh engine with new globals.
	 */
	public static void tryRemoveCurrent() {
		sCurrent.remove();
	}

	/** Lets require() load the modules of the zip at zipPath. */
	public static void addPkg(String pkgName, String zipPath) {
		sPkgs.put(pkgName, zipPath);
	}

	/**
	 * The argument is passed as a Lua string. A missing global is nil, and calling nil raises a
	 * LuaError, so that case becomes a failed result.
	 */
	public RunResult callFunction(String globalFn, String arg) {
		try {
			return new RunResult(true, mGlobals.get(globalFn).call(LuaValue.valueOf(arg)).tojstring());
		} catch (LuaError e) {
			return new RunResult(false, e.getMessage());
		}
	}

	/**
	 * Compile errors and runtime errors both come back as a failed result.
	 */
	public RunResult eval(String code) {
		try {
			return new RunResult(true, mGlobals.load(code, "eval").call().tojstring());
		} catch (LuaError e) {
			return new RunResult(false, e.getMessage());
		}
	}

	/** Reads the whole stream as one chunk and runs it. */
	public RunResult execInputStream(InputStream in, String chunkName) {
		try {
			// Mode "t" accepts only source text, not precompiled chunks, and mGlobals is the
			// chunk's environment.
			return new RunResult(true, mGlobals.load(in, chunkName, "t", mGlobals).call().tojstring());
		} catch (LuaError e) {
			return new RunResult(false, e.getMessage());
		}
	}
}
