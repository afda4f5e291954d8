/*
 * A TextView that draws its text turned about its centre by minus the degree passed to setTopdown,
 * reduced modulo 360. Layout and measured size stay unrotated.
 */
package com.cysaza.qditorvixww.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 随设备方向旋转的文字
 */
public class RotateTextView extends TextView {
	private int mDegree = 0;

	public RotateTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTopdown(int degree) {
		mDegree = degree % 360;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		canvas.rotate(-mDegree, getWidth() / 2f, getHeight() / 2f);
		super.onDraw(canvas);
		canvas.restore();
	}
}
