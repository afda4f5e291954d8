/*
 * A horizontal bar created in code over a numeric range. It keeps three positions as fractions
 * 0..1: a start thumb, an end thumb and a play pointer. A touch picks the nearest of the three and
 * drags it. Each move reports all three, converted back to the range's number type, through the
 * listener, and touchEnd follows on release. The edit mode only changes the colours of the track
 * and the selected span.
 */
package com.cysaza.qditorvixww.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * 剪辑区间进度条：起点、终点两个滑块和一个播放进度指针
 */
public class RangeSeekBar<T extends Number> extends View {

	public interface OnRangeSeekBarChangeListener<T> {
		void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T min, T max, T play);

		void touchEnd();
	}

	private static final int NONE = 0, MIN = 1, MAX = 2, PLAY = 3;
	private static final int MODE_CROP = 1, MODE_CUT = 2;

	/**
	 * Kept as a T only so toValue can tell which number type to build.
	 */
	private final T absoluteMin;
	private final double absMin, absMax;
	private double normMin, normMax, normPlay; // 0..1
	private int pressed = NONE;
	private int editMode = 0;
	private final float density;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnRangeSeekBarChangeListener<T> listener;

	public RangeSeekBar(T absoluteMin, T absoluteMax, T initial, Context ctx) {
		super(ctx);
		this.absoluteMin = absoluteMin;
		absMin = absoluteMin.doubleValue();
		absMax = absoluteMax.doubleValue();
		density = ctx.getResources().getDisplayMetrics().density;
		normMin = 0.4;
		normMax = 0.6;
		// The initial value sets only the play pointer, clamped into the range.
		normPlay = toNormalized(initial.doubleValue());
	}

	public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> l) {
		listener = l;
	}

	/** 0 无，1 截取（保留区间），2 剪切（删除区间） */
	public void setEditMode(int mode) {
		editMode = mode;
	}

	/** 滑块回到 40 和 60，进度回到起点，并通知监听者 */
	public void resetSeekBar() {
		normMin = 0.4;
		normMax = 0.6;
		normPlay = 0;
		invalidate();
		notifyChanged();
	}

	/** 播放进度（百分比），不通知监听者 */
	public void setProgress(int percent) {
		// Dividing by 100.0 avoids integer division, so 37 gives 0.37.
		normPlay = clamp(percent / 100.0);
		invalidate();
	}

	private double toNormalized(double value) {
		// An empty range maps every value to 0 instead of dividing by zero. For example, 25 in
		// 0..100 gives 0.25.
		return absMax == absMin ? 0 : clamp((value - absMin) / (absMax - absMin));
	}

	@SuppressWarnings("unchecked")
	private T toValue(double norm) {
		double v = absMin + norm * (absMax - absMin);
		if (absoluteMin instanceof Integer) {
			return (T) Integer.valueOf((int) Math.round(v));
		} else if (absoluteMin instanceof Long) {
			return (T) Long.valueOf(Math.round(v));
		} else if (absoluteMin instanceof Float) {
			return (T) Float.valueOf((float) v);
		}
		return (T) Double.valueOf(v);
	}

	private static double clamp(double v) {
		return Math.max(0, Math.min(1, v));
	}

	private float thumbHalf() {
		return 8 * density;
	}

	private float toX(double norm) {
		// Insets the track by half a thumb on each side, so thumbs at 0 and 1 stay fully inside
		// the view.
		return (float) (thumbHalf() + norm * (getWidth() - 2 * thumbHalf()));
	}

	private double toNorm(float x) {
		float w = getWidth() - 2 * thumbHalf();
		// Inverse of toX, clamped. A view narrower than two half-thumbs maps every x to 0.
		return w <= 0 ? 0 : clamp((x - thumbHalf()) / w);
	}

	private void notifyChanged() {
		if (listener != null) {
			listener.onRangeSeekBarValuesChanged(this, toValue(normMin), toValue(normMax), toValue(normPlay));
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Asks for 40 dp of height, shrunk to any EXACTLY or AT_MOST limit. The width is taken as
		// offered.
		int height = (int) (40 * density);
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
			height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
		}
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float h = getHeight(), top = h * 0.35f, bottom = h * 0.65f;
		float left = toX(normMin), right = toX(normMax);
		// 整条轨道：截取模式下区间外的部分将被删除，显示为暗色
		paint.setColor(editMode == MODE_CROP ? Color.DKGRAY : Color.GRAY);
		canvas.drawRect(toX(0), top, toX(1), bottom, paint);
		// 选中区间：剪切为红（删除），截取为绿（保留），否则为蓝
		paint.setColor(editMode == MODE_CUT ? Color.RED : editMode == MODE_CROP ? Color.GREEN : Color.rgb(0, 160, 230));
		canvas.drawRect(left, top, right, bottom, paint);
		// 起点、终点滑块
		paint.setColor(Color.WHITE);
		// Each thumb is a white bar reaching a full half-width outward from its edge and only a
		// quarter inward, so the thumbs mostly sit outside the selected span.
		canvas.drawRect(left - thumbHalf(), 0, left + thumbHalf() * 0.25f, h, paint);
		canvas.drawRect(right - thumbHalf() * 0.25f, 0, right + thumbHalf(), h, paint);
		// 播放进度指针
		float play = toX(normPlay);
		paint.setColor(Color.YELLOW);
		canvas.drawRect(play - density, 0, play + density, h, paint);
		canvas.drawCircle(play, h - thumbHalf() / 2, thumbHalf() / 2, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		float x = ev.getX();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A press away from every thumb returns false, so the bar gets no more events from
			// that gesture and the parent can handle it.
			pressed = nearestThumb(x);
			if (pressed == NONE) {
				return false;
			}
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			setPressed(true);
			break;
		case MotionEvent.ACTION_MOVE:
			if (pressed != NONE) {
				double norm = toNorm(x);
				// 两滑块重合时，向哪边拖就移动哪一个
				if (normMin == normMax && pressed != PLAY) {
					// Without this switch, a start thumb resting on the end thumb could never be
					// dragged right. Here the drag direction picks which thumb moves, so they can
					// be pulled apart again.
					pressed = norm > normMax ? MAX : MIN;
				}
				if (pressed == MIN) {
					// Clamping against the other thumb keeps normMin <= normMax.
					normMin = Math.min(norm, normMax);
				} else if (pressed == MAX) {
					normMax = Math.max(norm, normMin);
				} else {
					normPlay = norm;
				}
				invalidate();
				notifyChanged();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			pressed = NONE;
			setPressed(false);
			invalidate();
			if (listener != null) {
				listener.touchEnd();
			}
			break;
		}
		return true;
	}

	/** 手指 x 处最近的滑块（触摸半径内），相同距离时起点、终点优先 */
	private int nearestThumb(float x) {
		int which = NONE;
		// The touch radius is three half-widths, 24 dp. Strict < lets the earlier entry win a tie.
		// For example, with start and end both at x=100 and a finger at 110, the start thumb is
		// picked, and the move handler then hands the drag to the end thumb as the finger goes
		// right.
		float best = thumbHalf() * 3;
		float[] xs = { toX(normMin), toX(normMax), toX(normPlay) };
		for (int i = 0; i < 3; i++) {
			float d = Math.abs(x - xs[i]);
			if (d < best) {
				best = d;
				which = i + 1;
			}
		}
		return which;
	}
}
