/*
 * A SeekBar turned upright. Width and height are swapped when measuring and sizing, and the canvas
 * is rotated by -90 degrees, so the stock bar is laid out and drawn sideways. Touch is handled
 * here: the finger's height above the bottom padding becomes the progress. setProgressAndThumb
 * moves the bar without the listener hearing of it.
 */
package com.cysaza.qditorvixww.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * 竖直的缩放滑杆（底部为 0，顶部为最大）
 */
public class VerticalSeekBar extends SeekBar {
	private OnSeekBarChangeListener mListener;

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
		mListener = l;
		super.setOnSeekBarChangeListener(l);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measures as if width and height were exchanged, then reports the result swapped back, so
		// a 40x300 slot is measured as 300x40.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		canvas.rotate(-90);
		// After the -90 degree turn the bar would sit above the view. Shifting by the height
		// brings it back, with progress 0 at the bottom.
		canvas.translate(-getHeight(), 0);
		super.onDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Falls through, so the down event also sets the progress.
			getParent().requestDisallowInterceptTouchEvent(true);
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			// 旋转后左右内边距位于下端和上端
			int h = getHeight() - getPaddingLeft() - getPaddingRight();
			float y = getHeight() - getPaddingLeft() - event.getY();
			// For example, a 200 px track with the finger 50 px above the lower padding and max
			// 100 gives 25.
			setProgress((int) (getMax() * Math.max(0, Math.min(h, y)) / Math.max(1, h)));
			// Sizing again with swapped dimensions makes the stock bar place its thumb for the new
			// progress.
			onSizeChanged(getWidth(), getHeight(), 0, 0);
			break;
		}
		return true;
	}

	/** shows a zoom set elsewhere: unlike a move of the finger, it is not reported to the listener */
	public void setProgressAndThumb(int progress) {
		// The change goes unreported because the listener is detached for the call. The override
		// above keeps mListener so the listener can be put back.
		super.setOnSeekBarChangeListener(null);
		setProgress(progress);
		super.setOnSeekBarChangeListener(mListener);
		// 旋转后的滑杆需按交换后的宽高重新摆放滑块
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}
}
