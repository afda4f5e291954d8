// Stand-in for the MLT multimedia framework's Java binding (org.mltframework, native SWIG wrapper):
// a media producer for one video file. Its length is computed from the file: the platform's
// metadata where the host has it, else the MP4 movie header ('mvhd' timescale and duration).
package org.mltframework;

import android.media.MediaMetadataRetriever;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

public class Producer {
	private final int mLength;	// frames at the profile's rate

	public Producer(Profile profile, String resource) {
		mLength = (int) Math.round(readDuration(resource) * profile.fps());
	}

	public boolean is_valid() {
		return mLength > 0;
	}

	public int get_length() {
		return mLength;
	}

	// seconds, 0 when the file has none
	private static double readDuration(String path) {
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		try {
			mmr.setDataSource(path);
			String ms = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			if (ms != null)
				return Long.parseLong(ms) / 1000.0;
		} catch (RuntimeException e) {
			// not readable by the platform: read the file itself
		} finally {
			try {
				mmr.release();
			} catch (IOException e) {
			}
		}
		try {
			return readMvhdDuration(path);
		} catch (IOException e) {
			return 0;
		}
	}

	// walks the top-level boxes to moov, then moov's children to mvhd
	private static double readMvhdDuration(String path) throws IOException {
		DataInputStream in = new DataInputStream(new FileInputStream(path));
		try {
			while (true) {
				long size = in.readInt() & 0xffffffffL;
				int type = in.readInt();
				long header = 8;
				if (size == 1) {
					size = in.readLong();
					header = 16;
				}
				if (type == 0x6d6f6f76)			// "moov": go on with its children
					continue;
				if (type == 0x6d766864) {			// "mvhd"
					int version = in.readInt() >>> 24;
					in.skipBytes(version == 1 ? 16 : 8);	// creation and modification times
					long timescale = in.readInt() & 0xffffffffL;
					long duration = version == 1 ? in.readLong() : in.readInt() & 0xffffffffL;
					return timescale > 0 ? (double) duration / timescale : 0;
				}
				if (size < header)				// 0 = up to the end of the file: no moov
					return 0;
				long skip = size - header;
				while (skip > 0) {
					long n = in.skip(skip);
					if (n <= 0)
						return 0;
					skip -= n;
				}
			}
		} catch (java.io.EOFException e) {
			return 0;
		} finally {
			in.close();
		}
	}
}
