/*
 * A Button that paints a translucent blue bar behind its text, with a width proportional to a
 * progress clamped to 0..100.
 */
package com.cysaza.qditorvixww.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * 下载按钮：按进度（0-100）从左向右填充
 */
public class ProgressButton extends Button {
	private int mProgress = 0;
	private final Paint mPaint = new Paint();

	public ProgressButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(Color.argb(128, 0, 160, 230));
	}

	public void setProgress(int progress) {
		// Clamped, so 150 fills the whole width and -5 draws nothing. postInvalidate allows calls
		// from any thread.
		mProgress = Math.max(0, Math.min(100, progress));
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mProgress > 0) {
			canvas.drawRect(0, 0, getWidth() * mProgress / 100f, getHeight(), mPaint);
		}
		// The bar is drawn before super so the text stays on top of it.
		super.onDraw(canvas);
	}
}
