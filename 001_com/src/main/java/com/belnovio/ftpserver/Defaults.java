package com.belnovio.ftpserver;

public class Defaults {
	/** Folder the FTP server stores uploads in; set before the service starts. */
	public static String chrootDir;
}
