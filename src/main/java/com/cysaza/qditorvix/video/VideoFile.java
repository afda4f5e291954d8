package com.cysaza.qditorvix.video;

import com.cysaza.qditorvix.util.StorageUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * The segment files of one take: a pause ends a segment, a resume records into the next one.
 * Files are named VID_<start time>_<n>.mp4 under the system Movies folder.
 */
public class VideoFile {
	private final String mBaseName;
	private final ArrayList<File> mFiles = new ArrayList<File>();

	public VideoFile() {
		mBaseName = "VID_" + System.currentTimeMillis();
		addNextFileToList();
	}

	/**
	 * Creates (the folder of), remembers and returns the next segment file.
	 */
	public File addNextFileToList() {
		File dir = new File(StorageUtil.MOVIE_DEFAULT);
		dir.mkdirs();
		File next = new File(dir, mBaseName + "_" + mFiles.size() + ".mp4");
		mFiles.add(next);
		return next;
	}

	public ArrayList<File> getFileList() {
		return mFiles;
	}
}
