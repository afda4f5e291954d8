package com.media.cysaza;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.mltframework.Profile;

/**
 * The preview consumer: the renderer of the GL view and the receiver of the project's playback
 * events. The view keeps the profile's aspect, letterboxed in black.
 */
public class SFConsumer implements GLSurfaceView.Renderer {

	public interface Callback {
		/** event 1: playback reached the end (arg2 = duration in seconds) */
		void onNotify(int event, int arg1, int arg2);
	}

	private final MyGLSurfaceView mView;
	private final Profile mProfile;
	private volatile Callback mCallback;
	private volatile boolean mRendering = true;

	public SFConsumer(MyGLSurfaceView view, Callback cb, Profile profile) {
		mView = view;
		mCallback = cb;
		mProfile = profile;
	}

	public void requestRender() {
		if (mRendering)
			mView.requestRender();
	}

	public void closeRender() {
		mRendering = false;
	}

	// Project.startPreview
	void openRender() {
		if (mCallback != null)
			mRendering = true;
	}

	public void delete() {
		mRendering = false;
		mCallback = null;
	}

	// from the project's playback clock
	void fireEvent(int event, int arg1, int arg2) {
		Callback cb = mCallback;
		if (cb != null)
			cb.onNotify(event, arg1, arg2);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		GLES20.glClearColor(0, 0, 0, 1);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// fit the profile's frame into the surface
		float scale = Math.min(width / (float) mProfile.width(), height / (float) mProfile.height());
		int w = (int) (mProfile.width() * scale), h = (int) (mProfile.height() * scale);
		GLES20.glViewport((width - w) / 2, (height - h) / 2, w, h);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		if (mRendering)
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
	}
}
