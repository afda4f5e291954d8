/*
 * Records one freehand stroke twice: as an Android Path for drawing and as a flat list of its
 * points, so saveProject can write the points to JSON and openProject can replay them through the
 * same start, middle and end steps to rebuild the path.
 */
package com.media.cysaza;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One freehand stroke. Its points are kept (x, y pairs) so the stroke can be saved and rebuilt:
 * start, a quad to the midpoint of each pair of neighbours, and a line to the end.
 */
public class VixScribbleInfo {
	public boolean mErase;
	public int mSize;
	public int mColor;
	public int mAlpha;
	private final Path mPath = new Path();
	/**
	 * Packed x, y pairs with room for 8 points, doubled whenever full.
	 */
	private float[] mPoints = new float[16];
	private int mCount;		// floats used in mPoints

	private void addPoint(float x, float y) {
		if (mCount + 2 > mPoints.length) {
			float[] grown = new float[mPoints.length * 2];
			System.arraycopy(mPoints, 0, grown, 0, mCount);
			mPoints = grown;
		}
		mPoints[mCount++] = x;
		mPoints[mCount++] = y;
	}

	public void pathStart(float x, float y) {
		mPath.moveTo(x, y);
		addPoint(x, y);
	}

	// (x1, y1) is the previous point
	public void pathWhile(float x1, float y1, float x2, float y2) {
		// The quad's control is the previous point and it ends halfway to the new one: from (0,0)
		// to (10,4) it ends at (5,2).
		mPath.quadTo(x1, y1, (x1 + x2) / 2, (y1 + y2) / 2);
		addPoint(x2, y2);
	}

	public void pathEnd(float x, float y) {
		mPath.lineTo(x, y);
		addPoint(x, y);
	}

	public void drawPath(Canvas canvas) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(mSize);
		if (mErase) {
			// CLEAR wipes pixels under the stroke instead of painting.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		} else {
			paint.setColor(mColor);
			// Set after the color, so it replaces the color's own alpha.
			paint.setAlpha(mAlpha);
		}
		canvas.drawPath(mPath, paint);
	}

	void saveProject(JSONObject json) throws JSONException {
		json.put("erase", mErase);
		json.put("size", mSize);
		json.put("color", mColor);
		json.put("alpha", mAlpha);
		JSONArray points = new JSONArray();
		for (int i = 0; i < mCount; i++)
			points.put((double) mPoints[i]);
		json.put("points", points);
	}

	void openProject(JSONObject json) throws JSONException {
		mErase = json.getBoolean("erase");
		mSize = json.getInt("size");
		mColor = json.getInt("color");
		mAlpha = json.getInt("alpha");
		JSONArray points = json.getJSONArray("points");
		mPath.reset();
		mCount = 0;
		// Integer division drops an odd trailing float.
		int n = points.length() / 2;
		for (int i = 0; i < n; i++) {
			float x = (float) points.getDouble(2 * i), y = (float) points.getDouble(2 * i + 1);
			// The last pair in mPoints is the previous point, used as pathWhile's control; a
			// one-point stroke only starts.
			if (i == 0)
				pathStart(x, y);
			else if (i == n - 1)
				pathEnd(x, y);
			else
				pathWhile(mPoints[mCount - 2], mPoints[mCount - 1], x, y);
		}
	}
}
