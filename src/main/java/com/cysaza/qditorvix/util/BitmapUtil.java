package com.cysaza.qditorvix.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Decoding, thumbnails and saving of bitmaps. Decoders answer null when they fail.
 */
public class BitmapUtil {
	// size of the strip thumbnails of the import screen, in dp
	private static final int THUMB_WIDTH_DP = 64;
	private static final int THUMB_HEIGHT_DP = 48;
	// size of the last-photo thumbnail of the camera, in px
	private static final int SMALL_THUMB = 96;

	public static Bitmap createPicThumb(Context ctx, String path) {
		float density = ctx.getResources().getDisplayMetrics().density;
		return createPicThumb(ctx, path, (int) (THUMB_WIDTH_DP * density), (int) (THUMB_HEIGHT_DP * density));
	}

	public static Bitmap createPicThumb(Context ctx, String path, int w, int h) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		opts.inSampleSize = 1;
		while (opts.outWidth / (opts.inSampleSize * 2) >= w && opts.outHeight / (opts.inSampleSize * 2) >= h) {
			opts.inSampleSize *= 2;
		}
		opts.inJustDecodeBounds = false;
		Bitmap bmp = BitmapFactory.decodeFile(path, opts);
		return bmp == null ? null : ThumbnailUtils.extractThumbnail(bmp, w, h, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	}

	public static Bitmap createVideoThumb(Context ctx, String path) {
		float density = ctx.getResources().getDisplayMetrics().density;
		return createVideoThumb(ctx, path, (int) (THUMB_WIDTH_DP * density), (int) (THUMB_HEIGHT_DP * density));
	}

	public static Bitmap createVideoThumb(Context ctx, String path, int w, int h) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			Bitmap frame = retriever.getFrameAtTime();
			return frame == null ? null : ThumbnailUtils.extractThumbnail(frame, w, h, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		} catch (RuntimeException e) {
			return null;
		} finally {
			release(retriever);
		}
	}

	/**
	 * Whether the video can be read: the retriever opens it and finds a duration.
	 */
	public static boolean isVideoValid(String path) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			return duration != null && Long.parseLong(duration) > 0;
		} catch (RuntimeException e) {
			return false;
		} finally {
			release(retriever);
		}
	}

	private static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (Exception e) {
		}
	}

	/**
	 * A new, smaller copy of src (src may be recycled afterwards).
	 */
	public static Bitmap createSmallThumb(Bitmap src) {
		return ThumbnailUtils.extractThumbnail(src, SMALL_THUMB, SMALL_THUMB);
	}

	public static Bitmap getBitmapFromFile(String path) {
		return path == null ? null : BitmapFactory.decodeFile(path);
	}

	public static Bitmap getBitmapFromFile(String dir, String name) {
		return getBitmapFromFile(new File(dir, name));
	}

	public static Bitmap getBitmapFromFile(File f) {
		return BitmapFactory.decodeFile(f.getAbsolutePath());
	}

	/**
	 * Downloads and decodes an image; blocks, so call it off the main thread.
	 */
	public static Bitmap getBitmapFromUrl(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10 * 1000);
			conn.setReadTimeout(10 * 1000);
			InputStream in = conn.getInputStream();
			Bitmap bmp = BitmapFactory.decodeStream(in);
			in.close();
			conn.disconnect();
			return bmp;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Decodes a camera picture, halving its size until it has at most maxNumOfPixels pixels.
	 */
	public static Bitmap makeBitmap(byte[] jpeg, int maxNumOfPixels) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		opts.inSampleSize = 1;
		while ((long) (opts.outWidth / opts.inSampleSize) * (opts.outHeight / opts.inSampleSize) > maxNumOfPixels) {
			opts.inSampleSize *= 2;
		}
		opts.inJustDecodeBounds = false;
		try {
			return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, opts);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	/**
	 * Rounds a device orientation in degrees to 0, 90, 180 or 270.
	 */
	public static int roundOrientation(int degrees) {
		return ((degrees + 45) / 90 * 90) % 360;
	}

	public static void saveBitmapToSdcard(Bitmap bmp, String dir, String name) {
		saveBitmapToSdcard(bmp, 100, dir, name);
	}

	/**
	 * Writes bmp as PNG (alpha kept) to dir/name, replacing any old file.
	 */
	public static void saveBitmapToSdcard(Bitmap bmp, int quality, String dir, String name) {
		new File(dir).mkdirs();
		try {
			OutputStream out = new FileOutputStream(new File(dir, name));
			bmp.compress(Bitmap.CompressFormat.PNG, quality, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies the stream to dir/name and closes it.
	 */
	public static void saveInputStreamToSdcard(InputStream in, String dir, String name) throws IOException {
		new File(dir).mkdirs();
		OutputStream out = new FileOutputStream(new File(dir, name));
		try {
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			out.close();
			in.close();
		}
	}
}
