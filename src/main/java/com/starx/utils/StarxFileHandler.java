/*
 * File helpers that take a plain path string: where external storage is, whether a file exists,
 * its length and its MD5.
 */
package com.starx.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StarxFileHandler {
	/** The external storage root, or null when it is not mounted. */
	public static String getSDRootPath() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return null;
		}
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	public static boolean fileIsExists(String path) {
		return new File(path).exists();
	}

	public static long getFileSizes(String path) {
		// File.length gives 0 for a missing file, so call fileIsExists first to tell that case
		// from an empty file.
		return new File(path).length();
	}

	/** The file's MD5 as lower-case hex, or null when it can't be read. */
	public static String md5sum(String path) {
		try (InputStream in = new FileInputStream(path)) {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] buf = new byte[8192];
			// Hashes 8 KiB chunks, so a large file is never loaded whole.
			for (int n; (n = in.read(buf)) > 0; ) {
				md.update(buf, 0, n);
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest()) {
				// %02x keeps the leading zero, so byte 0x0a becomes "0a" and the digest is 32
				// characters long.
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (IOException | NoSuchAlgorithmException e) {
			return null;
		}
	}
}
