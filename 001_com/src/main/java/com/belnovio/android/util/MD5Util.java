/*
 * Computes MD5 digests of a UTF-8 string, a file or an app asset as lower-case hex. The file and
 * asset variants share getMD5Checksum, which reads in 8 KB blocks and closes the stream itself. A
 * read failure gives null, a file that cannot be opened gives null, and an asset that cannot be
 * opened gives an empty string.
 */
package com.belnovio.android.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as 32 lower-case hex characters.
 */
public class MD5Util {
	public static String getMD5String(String s) {
		MessageDigest md = newDigest();
		try {
			md.update(s.getBytes("UTF-8"));
		} catch (IOException e) {
			return null;
		}
		return toHex(md.digest());
	}

	public static String getFileMD5Checksum(File file) {
		try {
			return getMD5Checksum(new FileInputStream(file));
		} catch (IOException e) {
			return null;
		}
	}

	/** The digest of an asset of the app, "" when it cannot be read. */
	public static String getAssetsMD5Checksum(String assetName, Context context) {
		try {
			return getMD5Checksum(context.getAssets().open(assetName));
		} catch (IOException e) {
			return "";
		}
	}

	private static String getMD5Checksum(InputStream in) {
		MessageDigest md = newDigest();
		byte[] buffer = new byte[8192];
		try {
			try {
				int n;
				while ((n = in.read(buffer)) > 0)
					md.update(buffer, 0, n);
			} finally {
				// Closes the stream even when reading fails, since callers hand over freshly
				// opened streams.
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
		return toHex(md.digest());
	}

	private static MessageDigest newDigest() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// Java platforms are required to provide MD5, so this is not expected to be reached.
			throw new IllegalStateException(e);
		}
	}

	private static String toHex(byte[] bytes) {
		// Two hex digits per byte; the mask keeps a negative byte from printing as eight digits,
		// e.g. -1 gives ff, not ffffffff.
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes)
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}
}
