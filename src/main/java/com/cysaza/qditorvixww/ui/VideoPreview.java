/*
 * A SurfaceView subclass with no behaviour beyond the stock surface.
 */
package com.cysaza.qditorvixww.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * 相机预览画面
 */
public class VideoPreview extends SurfaceView {

	public VideoPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
