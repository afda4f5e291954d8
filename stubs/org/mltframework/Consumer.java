// Stand-in for the MLT multimedia framework's Java binding (org.mltframework, native SWIG wrapper):
// a file consumer. No encoder is here: it writes the graph it is given, with its profile and its
// settings, as an MLT XML document to the target file, and its position then reaches the end.
package org.mltframework;

import android.text.TextUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

public class Consumer {
	private final Profile mProfile;
	private final String mTarget;
	private final Map<String, String> mProperties = new LinkedHashMap<String, String>();
	private volatile int mPosition;
	private volatile boolean mStopped = true;

	public Consumer(Profile profile, String target) {
		mProfile = profile;
		mTarget = target;
	}

	public void set(String name, String value) {
		mProperties.put(name, value);
	}

	/** Writes the document; graph is the MLT XML of the producers, length its frames. */
	public void start(String graph, int length) {
		mStopped = false;
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<mlt>\n");
		sb.append("  <profile width=\"").append(mProfile.width()).append("\" height=\"")
				.append(mProfile.height()).append("\" frame_rate_num=\"").append(mProfile.fps())
				.append("\" frame_rate_den=\"1\"/>\n");
		sb.append(graph);
		sb.append("  <consumer mlt_service=\"avformat\" target=\"").append(TextUtils.htmlEncode(mTarget)).append('"');
		for (Map.Entry<String, String> e : mProperties.entrySet())
			sb.append(' ').append(e.getKey()).append("=\"").append(TextUtils.htmlEncode(e.getValue())).append('"');
		sb.append("/>\n</mlt>\n");
		try {
			Writer w = new OutputStreamWriter(new FileOutputStream(mTarget), "UTF-8");
			try {
				w.write(sb.toString());
			} finally {
				w.close();
			}
			if (!mStopped)
				mPosition = length;
		} catch (IOException e) {
			e.printStackTrace();
		}
		mStopped = true;
	}

	public int position() {
		return mPosition;
	}

	public void stop() {
		mStopped = true;
	}
}
