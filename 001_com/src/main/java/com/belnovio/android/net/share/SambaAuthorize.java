package com.belnovio.android.net.share;

/**
 * The user name and password that open a Samba path.
 */
public class SambaAuthorize {
	public String Path;
	public String UserName;
	public String Password;
}
