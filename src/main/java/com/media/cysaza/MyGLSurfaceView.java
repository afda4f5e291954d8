package com.media.cysaza;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/** The GL view the preview consumer draws into (OpenGL ES 2). */
public class MyGLSurfaceView extends GLSurfaceView {

	public MyGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setEGLContextClientVersion(2);
		setClickable(true);
	}
}
