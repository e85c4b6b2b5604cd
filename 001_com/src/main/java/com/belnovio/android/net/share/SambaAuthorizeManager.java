package com.belnovio.android.net.share;

/**
 * Samba credentials; the callback hands a user's answer back to the Samba layer.
 */
public class SambaAuthorizeManager {
	public interface SambaAuthorizeCallback {
	}
}
