package com.cysaza.qditorvix.util;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Extraction of zip archives.
 */
public class ZipUtil {

	/**
	 * Extracts every file of zip directly into folder (the folders of the archive are dropped,
	 * so "a/b.efs" becomes folder/b.efs).
	 */
	public static void upZipFile(File zip, String folder) throws IOException {
		ZipFile zipFile = new ZipFile(zip);
		try {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				if (entry.isDirectory()) {
					continue;
				}
				String name = new File(entry.getName()).getName();
				BitmapUtil.saveInputStreamToSdcard(zipFile.getInputStream(entry), folder, name);
			}
		} finally {
			zipFile.close();
		}
	}
}
