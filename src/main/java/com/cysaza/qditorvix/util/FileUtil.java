package com.cysaza.qditorvix.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * File kinds, and the JSON files of a project under StorageUtil.PROJECT_PATH: the project
 * document "<name>" and its "<name>.info".
 */
public class FileUtil {

	public static boolean isPicture(File f) {
		return hasExtension(f, "png", "jpg", "jpeg", "bmp");
	}

	public static boolean isVideo(File f) {
		return hasExtension(f, "mp4", "3gp", "mov", "mkv", "avi");
	}

	public static boolean isMusic(File f) {
		return hasExtension(f, "mp3", "wav", "aac", "m4a", "ogg");
	}

	private static boolean hasExtension(File f, String... extensions) {
		String name = f.getName().toLowerCase(Locale.US);
		for (String ext : extensions) {
			if (name.endsWith("." + ext)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Value of key in PROJECT_PATH/infoName; "" when the file or the key is missing.
	 */
	public static String read(String infoName, String key) {
		return readJson(new File(StorageUtil.PROJECT_PATH, infoName)).optString(key, "");
	}

	/**
	 * Sets key in PROJECT_PATH/infoName, keeping the other keys; creates the file if needed.
	 */
	public static void put(String infoName, String key, String value) {
		File file = new File(StorageUtil.PROJECT_PATH, infoName);
		JSONObject json = readJson(file);
		try {
			json.put(key, value);
		} catch (JSONException e) {
			return;
		}
		writeJson(file, json);
	}

	/**
	 * Adds value to the ";"-separated list under key in the .info file at fullPath.
	 */
	public static void append(String fullPath, String key, String value) {
		File file = new File(fullPath);
		JSONObject json = readJson(file);
		String old = json.optString(key, "");
		try {
			json.put(key, old.length() == 0 ? value : old + ";" + value);
		} catch (JSONException e) {
			return;
		}
		writeJson(file, json);
	}

	/**
	 * The strings of the JSON array under key in the project document; empty when missing.
	 */
	public static ArrayList<String> getFilesFromProject(String projectName, String key) {
		ArrayList<String> files = new ArrayList<String>();
		JSONArray array = readJson(new File(StorageUtil.PROJECT_PATH, projectName)).optJSONArray(key);
		for (int i = 0; array != null && i < array.length(); i++) {
			files.add(array.optString(i));
		}
		return files;
	}

	/**
	 * The path stored under key in the project document; "" when missing or not a string.
	 */
	public static String getFilePathFromProject(String projectName, String key) {
		Object value = readJson(new File(StorageUtil.PROJECT_PATH, projectName)).opt(key);
		return value instanceof String ? (String) value : "";
	}

	/**
	 * File path of a file:// or content:// Uri; null when it has none.
	 */
	public static String getUriPath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri,
					new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * The JSON object in file; an empty one when the file is missing, empty or not JSON.
	 */
	private static JSONObject readJson(File file) {
		if (file.isFile()) {
			try {
				byte[] data = new byte[(int) file.length()];
				DataInputStream in = new DataInputStream(new FileInputStream(file));
				in.readFully(data);
				in.close();
				String text = new String(data, "UTF-8").trim();
				if (text.length() > 0) {
					return new JSONObject(text);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return new JSONObject();
	}

	private static void writeJson(File file, JSONObject json) {
		file.getParentFile().mkdirs();
		try {
			OutputStream out = new FileOutputStream(file);
			out.write(json.toString().getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
