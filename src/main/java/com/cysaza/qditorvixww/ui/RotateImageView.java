/*
 * An ImageView that draws its content turned about its centre by minus the set degree. Once given
 * a shutter listener, it becomes clickable and reports press changes and clicks. Press changes are
 * detected in drawableStateChanged by comparison with the last reported state, so each change is
 * reported once.
 */
package com.cysaza.qditorvixww.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 随设备方向旋转的图标；作快门键时回调按下状态与点击
 */
public class RotateImageView extends ImageView {

	public interface OnShutterButtonListener {
		void onShutterButtonFocus(RotateImageView v, boolean pressed);

		void onShutterButtonClick(RotateImageView v);
	}

	private int mDegree = 0;
	private OnShutterButtonListener mListener;
	private boolean mOldPressed;

	public RotateImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDegree(int degree) {
		// Reduces the degree modulo 360. For example, 450 becomes 90 and -90 stays -90.
		mDegree = degree % 360;
		invalidate();
	}

	public void setOnShutterButtonListener(OnShutterButtonListener listener) {
		mListener = listener;
		setClickable(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		canvas.rotate(-mDegree, getWidth() / 2f, getHeight() / 2f);
		super.onDraw(canvas);
		canvas.restore();
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		final boolean pressed = isPressed();
		if (mListener == null || pressed == mOldPressed) {
			return;
		}
		mOldPressed = pressed;
		if (pressed) {
			mListener.onShutterButtonFocus(this, true);
		} else {
			// 松开时延后通知，使点击先于失焦到达
			post(new Runnable() {
				@Override
				public void run() {
					if (mListener != null) {
						mListener.onShutterButtonFocus(RotateImageView.this, false);
					}
				}
			});
		}
	}

	@Override
	public boolean performClick() {
		// The listener is told after the normal click handling. This also happens when
		// performClick is called from code.
		boolean result = super.performClick();
		if (mListener != null) {
			mListener.onShutterButtonClick(this);
		}
		return result;
	}
}
