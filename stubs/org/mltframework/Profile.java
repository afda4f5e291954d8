// Stand-in for the MLT multimedia framework's Java binding (org.mltframework, native SWIG wrapper):
// a video profile (frame size and frame rate).
package org.mltframework;

public class Profile {
	private final int mWidth;
	private final int mHeight;
	private final int mFps;

	public Profile(int width, int height, int fps) {
		mWidth = width;
		mHeight = height;
		mFps = fps;
	}

	public int width() {
		return mWidth;
	}

	public int height() {
		return mHeight;
	}

	public int fps() {
		return mFps;
	}
}
