/*
 * Decodes a GIF file into a Movie and draws it looping, scaled to fit and centred. It schedules a
 * redraw every 50 ms for as long as it has a movie with a positive size.
 */
package com.cysaza.qditorvixww.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * 循环播放本地 gif 文件的预览
 */
public class MyGifView extends View {
	private Movie mMovie;
	private long mStart;

	public MyGifView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Movie 不能在硬件加速的画布上绘制
		setLayerType(LAYER_TYPE_SOFTWARE, null);
	}

	public void setGifPath(String localPath) {
		mMovie = Movie.decodeFile(localPath);
		mStart = 0;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mMovie == null || mMovie.width() <= 0 || mMovie.height() <= 0) {
			return;
		}
		long now = SystemClock.uptimeMillis();
		// A start of 0 marks a newly set movie, so playback restarts from its first frame after
		// setGifPath.
		if (mStart == 0) {
			mStart = now;
		}
		// A movie that reports no duration is treated as one second long, which avoids a modulo by
		// zero.
		int duration = mMovie.duration() > 0 ? mMovie.duration() : 1000;
		mMovie.setTime((int) ((now - mStart) % duration));
		// Uses one scale for both axes. For example, a 100x50 GIF in a 300x300 view gets 3, drawn
		// 300x150 with a 75 px top offset.
		float scale = Math.min((float) getWidth() / mMovie.width(), (float) getHeight() / mMovie.height());
		canvas.save();
		canvas.translate((getWidth() - mMovie.width() * scale) / 2, (getHeight() - mMovie.height() * scale) / 2);
		canvas.scale(scale, scale);
		mMovie.draw(canvas, 0, 0);
		canvas.restore();
		postInvalidateDelayed(50);
	}
}
