/*
 * Draws a hue bar in the upper half and a shade bar in the lower half, with a gap between them and
 * a marker on each. A touch picks a bar by its y at ACTION_DOWN, then x, clamped to the view's
 * width, sets mHue (0..360) or mSV (0..1). After each change it redraws and passes the listener
 * the colour, the hue as an int and mSV.
 */
package com.cysaza.qditorvix.editeffect;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Two bars: the upper one picks the hue, the lower one the shade of that hue (white on the left,
 * the pure hue in the middle, black on the right). The listener gets the colour while dragging.
 */
public class ColorPickerView extends View {

	public interface OnColorChangedListener {
		void onColorChanged(int color, int mColorIndex, float mSV);
	}

	private static final int[] HUE_COLORS = new int[] { 0xFFFF0000,
			0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF, 0xFF0000FF, 0xFFFF00FF,
			0xFFFF0000 };

	private OnColorChangedListener mListener;
	private Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mMarkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float mHue = 0; // 0..360
	private float mSV = 0.5f; // 0 白, 0.5 纯色, 1 黑
	private boolean mTouchHue;

	public ColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMarkPaint.setStyle(Paint.Style.STROKE);
		mMarkPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
		mMarkPaint.setColor(Color.DKGRAY);
	}

	public void setOnColorChangedListenner(OnColorChangedListener l) {
		mListener = l;
	}

	/**
	 * Left half lowers saturation, right half lowers value. Example: mSV 0.25 gives saturation
	 * 0.5, value 1 (pale); mSV 0.75 gives saturation 1, value 0.5 (dark).
	 */
	private int getColor() {
		float[] hsv = new float[] { mHue, 1, 1 };
		if (mSV < 0.5f) {
			hsv[1] = mSV * 2;
		} else {
			hsv[2] = 1 - (mSV - 0.5f) * 2;
		}
		return Color.HSVToColor(hsv);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int half = getHeight() / 2;
		// Example: height 120 gives half 60 and gap 10; the hue bar spans 0..50, the shade bar
		// 70..120, and each marker is 20px wide.
		int gap = half / 6;
		mBarPaint.setShader(new LinearGradient(0, 0, w, 0, HUE_COLORS, null,
				Shader.TileMode.CLAMP));
		canvas.drawRect(0, 0, w, half - gap, mBarPaint);
		int pure = Color.HSVToColor(new float[] { mHue, 1, 1 });
		mBarPaint.setShader(new LinearGradient(0, 0, w, 0, new int[] {
				Color.WHITE, pure, Color.BLACK }, null, Shader.TileMode.CLAMP));
		canvas.drawRect(0, half + gap, w, getHeight(), mBarPaint);

		float hx = mHue / 360 * w;
		float sx = mSV * w;
		canvas.drawRect(hx - gap, 0, hx + gap, half - gap, mMarkPaint);
		canvas.drawRect(sx - gap, half + gap, sx + gap, getHeight(), mMarkPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A zero width would divide by zero below.
		if (getWidth() == 0)
			return false;
		float x = Math.max(0, Math.min(event.getX(), getWidth()));
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The bar is chosen once per gesture, so a drag that crosses into the other half keeps
			// changing the first bar.
			mTouchHue = event.getY() < getHeight() / 2;
			// fall through
		case MotionEvent.ACTION_MOVE:
			if (mTouchHue)
				mHue = x / getWidth() * 360;
			else
				mSV = x / getWidth();
			invalidate();
			if (mListener != null)
				mListener.onColorChanged(getColor(), (int) mHue, mSV);
			break;
		}
		return true;
	}
}
