package com.belnovio.android.net.share;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Samba credentials by path; the callback hands a user's answer back to the Samba layer.
 */
public class SambaAuthorizeManager {
	private static SambaAuthorizeManager sInstance;
	private final ConcurrentHashMap<String, SambaAuthorize> mAuthorizes = new ConcurrentHashMap<String, SambaAuthorize>();

	public static synchronized SambaAuthorizeManager getInstance() {
		if (sInstance == null)
			sInstance = new SambaAuthorizeManager();
		return sInstance;
	}

	/**
	 * The credentials saved for this path or, unless exact, for the nearest folder above it.
	 */
	public SambaAuthorize findSambaAuthorize(String path, boolean exact) {
		SambaAuthorize found = mAuthorizes.get(path);
		if (found == null && !exact)
			for (SambaAuthorize auth : mAuthorizes.values())
				if (path.toLowerCase().startsWith(auth.Path.toLowerCase()) && (found == null || auth.Path.length() > found.Path.length()))
					found = auth;
		return found;
	}

	public interface SambaAuthorizeCallback {
	}
}
