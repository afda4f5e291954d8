/*
 * Reads a video's rotation tag with MediaMetadataRetriever, releasing the retriever in every case,
 * and maps the degrees to a transpose name.
 */
package com.media.cysaza;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

public class Utils {

	/** The video's rotation metadata as a transpose: "none", "clock", "flip" or "cclock". */
	public static String getMediaRotation(String videoPath) {
		String rotation = null;
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		try {
			mmr.setDataSource(videoPath);
			rotation = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			try {
				mmr.release();
			} catch (IOException e) {
			}
		}
		// A failed read leaves rotation null; that and any angle other than 90, 180 or 270 give
		// none.
		if ("90".equals(rotation))
			return "clock";
		if ("180".equals(rotation))
			return "flip";
		if ("270".equals(rotation))
			return "cclock";
		return "none";
	}
}
