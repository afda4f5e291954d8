package com.cysaza.qditorvix.util;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Folders of the app on external storage (no trailing separator). The app's own folder lies in
 * DCIM; its inner folders are hidden, and exported videos go to "Video Output", so the import
 * search (SearchFileTask) skips all of them.
 */
public class StorageUtil {
	private static final String SDCARD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
	public static final String DCIM_PATH = SDCARD_PATH + "/DCIM";
	public static final String PICTURE_DEFAULT = SDCARD_PATH + "/Pictures";
	public static final String MOVIE_DEFAULT = SDCARD_PATH + "/Movies";
	public static final String DOWNLOAD_LOCALE = SDCARD_PATH + "/Download";

	public static final String DCIM_BANBAN_PATH = DCIM_PATH + "/Banban";
	public static final String SAVE_VIDEO_PATH = DCIM_BANBAN_PATH + "/Video Output";
	public static final String PROJECT_PATH = DCIM_BANBAN_PATH + "/.project";
	public static final String TEMP_PATH = DCIM_BANBAN_PATH + "/.temp";

	// bundled effects, copied from the assets
	private static final String EFFECT_PATH = DCIM_BANBAN_PATH + "/.effect";
	public static final String FRAME_ROOT_PATH = EFFECT_PATH + "/frame";
	public static final String PICTURE_ROOT_PATH = EFFECT_PATH + "/picture";
	public static final String TALK_ROOT_PATH = EFFECT_PATH + "/talk";
	public static final String ANIME_ROOT_PATH = EFFECT_PATH + "/anime";
	public static final String MUSIC_ROOT_PATH = EFFECT_PATH + "/music";

	// installed effect packs
	private static final String EFS_PATH = DCIM_BANBAN_PATH + "/.efs";
	public static final String EFS_ANIME = EFS_PATH + "/anime";
	public static final String EFS_BORDER = EFS_PATH + "/border";
	public static final String EFS_CARD = EFS_PATH + "/card";
	public static final String EFS_TALK = EFS_PATH + "/talk";

	// downloads from the effect store
	private static final String DOWNLOAD_PATH = DCIM_BANBAN_PATH + "/.download";
	public static final String DOWNLOAD_ANIME = DOWNLOAD_PATH + "/anime";
	public static final String DOWNLOAD_BORDER = DOWNLOAD_PATH + "/border";
	public static final String DOWNLOAD_CARD = DOWNLOAD_PATH + "/card";
	public static final String DOWNLOAD_TALK = DOWNLOAD_PATH + "/talk";
	public static final String DOWNLOAD_ZIP_PATH = DOWNLOAD_PATH + "/zip";
	public static final String PICTURE_DOWNLOAD = DOWNLOAD_PATH + "/picture";

	/**
	 * A new file DCIM/Camera/IMG_<time>.png for a photo, its folder created; null on failure.
	 */
	public static File generatePicFile() {
		File dir = new File(DCIM_PATH, "Camera");
		if (!dir.exists() && !dir.mkdirs()) {
			return null;
		}
		String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		File file = new File(dir, name + ".png");
		for (int i = 1; file.exists(); i++) {
			file = new File(dir, name + "_" + i + ".png");
		}
		return file;
	}

	/**
	 * Name of a project not saved yet, from the current time.
	 */
	public static String constructProjectDefaultName() {
		return "Project_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	}
}
