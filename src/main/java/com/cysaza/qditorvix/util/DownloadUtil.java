package com.cysaza.qditorvix.util;

import com.cysaza.qditorvix.bean.ResInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the previews of the effect store into StorageUtil.PICTURE_DOWNLOAD; blocking.
 */
public class DownloadUtil {

	/**
	 * The animated preview (resThumb) of resInfo as "<id>.gif"; its path, or null on failure.
	 */
	public static String donwloadGif(ResInfo resInfo) {
		return download(resInfo.resThumb, resInfo.id + ".gif");
	}

	/**
	 * The picture preview (resThumb) of resInfo as "<id>.png"; its path, or null on failure.
	 */
	public static String donwloadPicture(ResInfo resInfo) {
		return download(resInfo.resThumb, resInfo.id + ".png");
	}

	private static String download(String url, String name) {
		File dir = new File(StorageUtil.PICTURE_DOWNLOAD);
		dir.mkdirs();
		File file = new File(dir, name);
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10 * 1000);
			conn.setReadTimeout(10 * 1000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			BitmapUtil.saveInputStreamToSdcard(conn.getInputStream(), dir.getAbsolutePath(), name);
			conn.disconnect();
			return file.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
			file.delete();
			return null;
		}
	}
}
