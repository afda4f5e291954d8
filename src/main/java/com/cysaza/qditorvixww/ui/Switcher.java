/*
 * A click flips a two-state switch, but only if the listener accepts the new state; with no
 * listener, the flip always happens. It draws a dark rounded track with a white knob at the left
 * end for true and the right end for false. setSwitch changes the state without asking the
 * listener.
 */
package com.cysaza.qditorvixww.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 拍照/录像两态开关：true 为拍照（滑块在左），false 为录像（滑块在右）
 */
public class Switcher extends View implements View.OnClickListener {

	public interface OnSwitchListener {
		// 返回 true 表示接受切换
		boolean onSwitchChanged(Switcher source, boolean onOff);
	}

	private boolean mSwitch;
	private OnSwitchListener mListener;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public Switcher(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
	}

	public void setOnSwitchListener(OnSwitchListener listener) {
		mListener = listener;
	}

	public void setSwitch(boolean onOff) {
		mSwitch = onOff;
		invalidate();
	}

	@Override
	public void onClick(View v) {
		boolean newState = !mSwitch;
		if (mListener == null || mListener.onSwitchChanged(this, newState)) {
			setSwitch(newState);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth(), h = getHeight(), r = h / 2;
		mPaint.setColor(Color.DKGRAY);
		canvas.drawRoundRect(0, 0, w, h, r, r, mPaint);
		mPaint.setColor(Color.WHITE);
		// The knob's radius is 80% of half the height. For example, a view 40 px tall gets a knob
		// 32 px across, centred 20 px from the end.
		canvas.drawCircle(mSwitch ? r : w - r, r, r * 0.8f, mPaint);
	}
}
