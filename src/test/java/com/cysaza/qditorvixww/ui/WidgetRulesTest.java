package com.cysaza.qditorvixww.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetRulesTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final List<String> events = new ArrayList<String>();

	private void touch(RangeSeekBar<?> bar, int action, float x) {
		MotionEvent ev = MotionEvent.obtain(0, 0, action, x, 50, 0);
		bar.onTouchEvent(ev);
		ev.recycle();
	}

	@Test
	public void rangeBarStartsAt40And60AndReportsDrags() {
		RangeSeekBar<Integer> bar = new RangeSeekBar<Integer>(0, 100, 0, ctx);
		bar.layout(0, 0, 1000, 100);
		bar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
			@Override
			public void onRangeSeekBarValuesChanged(RangeSeekBar<?> b, Integer min, Integer max, Integer play) {
				events.add(min + "/" + max + "/" + play);
			}

			@Override
			public void touchEnd() {
				events.add("end");
			}
		});
		// 起点滑块在 40%：拖到最左端
		touch(bar, MotionEvent.ACTION_DOWN, 400);
		touch(bar, MotionEvent.ACTION_MOVE, 0);
		touch(bar, MotionEvent.ACTION_UP, 0);
		// 终点滑块在 60%：拖到最右端
		touch(bar, MotionEvent.ACTION_DOWN, 600);
		touch(bar, MotionEvent.ACTION_MOVE, 1000);
		touch(bar, MotionEvent.ACTION_UP, 1000);
		bar.setProgress(50); // 播放进度不通知
		bar.resetSeekBar();
		assertEquals("[0/60/0, end, 0/100/0, end, 40/60/0]", events.toString());
	}

	@Test
	public void switcherFiresOnTapOnly() {
		Switcher switcher = new Switcher(ctx, null);
		switcher.setOnSwitchListener(new Switcher.OnSwitchListener() {
			@Override
			public boolean onSwitchChanged(Switcher source, boolean onOff) {
				events.add("switch " + onOff);
				return true;
			}
		});
		switcher.setSwitch(true);
		assertTrue(events.isEmpty());
		assertTrue(switcher.performClick());
		assertEquals("[switch false]", events.toString());
		switcher.performClick();
		assertEquals("[switch false, switch true]", events.toString());
	}

	@Test
	public void rotateImageViewKeepsDrawableIdentity() {
		RotateImageView iv = new RotateImageView(ctx, null);
		ColorDrawable d = new ColorDrawable(Color.RED);
		iv.setImageDrawable(d);
		iv.setDegree(90);
		assertSame(d, iv.getDrawable());
	}
}
