package com.calvevo.starter.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class Files {
	/**
	 * Copy a directory to another location.
	 * @param src
	 * @param dest
	 * @throws Exception
	 */
	public static void pathCopy(File src, File dest) throws Exception {
		// src must be a readable directory, otherwise listFiles returns null.
		File[] fs = src.listFiles();
		if (!dest.exists()) {
			dest.mkdirs();
		}
		for (File f: fs) {
			File destFile = new File(dest, f.getName());
			if (f.isFile()) {
				fileCopy(f, destFile);
			} else if (f.isDirectory()) {
				pathCopy(f, destFile);
			}
		}
	}
	
	/**
	 * Copy an input stream to a file.
	 * @param fis
	 * @param dest
	 * @throws Exception
	 */
	public static void fileCopy(InputStream fis, File dest) throws Exception {
		
		if (!dest.exists()) {
			dest.createNewFile();
		}
		// Opening the stream truncates an existing file, so dest is overwritten, not appended to.
		FileOutputStream fos = new FileOutputStream(dest);
		try {
			int len = -1;
			byte[] bt = new byte[1024*10];
			while((len = fis.read(bt)) > 0) {
				fos.write(bt, 0, len);
			}
		} finally {
			try { fos.close(); } catch (Exception ignored) {}
		}
	}
	/**
	 * Copy a file to another location.
	 * @param src
	 * @param dest
	 * @throws Exception
	 */
	public static void fileCopy(File src, File dest) throws Exception {
		FileInputStream fis = new FileInputStream(src);
		try {
			// The stream overload never closes its input, so this method closes the stream it
			// opened.
			fileCopy(fis, dest);
		} finally {
			try { fis.close(); } catch (Exception ignored) {}
		}
	}
}
