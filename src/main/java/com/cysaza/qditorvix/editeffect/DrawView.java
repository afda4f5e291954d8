/*
 * Holds the freehand drawing layer of the edit screen. Touch gestures become VixScribbleInfo
 * strokes, and finished strokes join the list shared with mLayerMgr and are rendered into
 * mLayerBitmap. The stroke in progress is drawn over a copy of that bitmap in mCurBitmap.
 * setContext and createLayer must both run before the first touch, because onTouchEvent uses the
 * activity and the stroke list, and finished strokes are drawn into the layer bitmap. Undo removes
 * the last stroke and repaints the layer from the rest of the list.
 */
package com.cysaza.qditorvix.editeffect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.media.cysaza.Project;
import com.media.cysaza.VixScribbleInfo;

import java.util.ArrayList;

public class DrawView extends LayerView {
	/**
	 * Minimum movement in pixels on either axis before a segment is added. From (10,10), a move to
	 * (12,13) is ignored, but a move to (14,11) adds a segment.
	 */
	private static final float TOUCH_TOLERANCE = 4;

	private float mX;
	private float mY;

	private Rect mRect;
	private VixScribbleInfo mDraftScribble;
	private ArrayList<VixScribbleInfo> mScribbleInfo;
	/**
	 * Ratio of layer bitmap density to screen density. When it is not 1, the layer is scaled into
	 * mRect when drawn.
	 */
	private float mRate = 1.0f;
	private boolean isEraser;

	private Bitmap mLayerBitmap;
	private Bitmap mCurBitmap;
	private Canvas mCurCanvas;
	FiveEditActivity mEditActivity;
	int eraser_size;
	int paint_size;
	int paint_color;
	int paint_alpha;
	/**
	 * Every stroke, undo and clear sets this back to false.
	 */
	boolean hasSaved = false;

	public DrawView(Context context, AttributeSet as) {
		super(context, as);
	}

	public void setContext(FiveEditActivity editActivity) {
		this.mEditActivity = editActivity;
		mScribbleInfo = mLayerMgr.mScribbleInfo;
	}

	/**
	 * Recycles both bitmaps and nulls them. createLayer would allocate them again, since it only
	 * allocates when they are null.
	 */
	public void finalize() {
		if (mLayerBitmap != null) {
			mLayerBitmap.recycle();
			mLayerBitmap = null;
		}
		if (mCurBitmap != null) {
			mCurBitmap.recycle();
			mCurBitmap = null;
		}
	}

	/**
	 * Erases both bitmaps to transparent and drops every stroke, including those in the list
	 * shared with the layer manager.
	 */
	public void onClear() {
		mLayerBitmap.eraseColor(0);
		mCurBitmap.eraseColor(0);
		mScribbleInfo.clear();
		mDraftScribble = null;
		hasSaved = false;
		invalidate();
	}

	public void setEraser(boolean iseraser) {
		isEraser = iseraser;
	}

	public void setEraserSize(int eraser_size) {
		this.eraser_size = eraser_size;
	}

	public Bitmap getLayerBitmap() {
		return mLayerBitmap;
	}

	public void setPaintSize(int paint_size) {
		this.paint_size = paint_size;
	}

	public void setPaintAlpha(int paint_alpha) {
		this.paint_alpha = paint_alpha;
	}

	public void setPaintColor(int paint_color) {
		this.paint_color = paint_color;
	}

	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * Later calls only update mRect; bitmaps that already exist keep their first size.
	 */
	public void createLayer(int width, int height) {
		mRect = new Rect(0, 0, width, height);

		if (mLayerBitmap == null) {
			mLayerBitmap = Bitmap.createBitmap(width, height,
					Project.PxFormat);
			final float bmdens = mLayerBitmap.getDensity();
			mRate = bmdens / Project.mScreenDensity;
		}

		if (mCurBitmap == null) {
			mCurBitmap = Bitmap.createBitmap(width, height,
					Project.PxFormat);
			mCurCanvas = new Canvas(mCurBitmap);
		}
	}

	public boolean onTouchEvent(MotionEvent ev) {
		final float x = ev.getX();
		final float y = ev.getY();
		float offx = x;
		float offy = y;

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// No stroke starts while the play button is visible. Returning false means this view
			// receives no MOVE or UP for that gesture.
			if(!mEditActivity.isPlayButtonVisible()){
				hasSaved = false;
				if (isEraser) {
					mEditActivity.setEraserCircleLocation(x, y);
					mEditActivity.setEraserCircleVisiable(true);
				}
				mDraftScribble = new VixScribbleInfo();
				mDraftScribble.mErase = isEraser;
				// An eraser stroke takes only a size; color and alpha are set only for paint
				// strokes.
				if (isEraser)
					mDraftScribble.mSize = eraser_size;
				else {
					mDraftScribble.mColor = paint_color;
					mDraftScribble.mAlpha = paint_alpha;
					mDraftScribble.mSize = paint_size;
				}

				mDraftScribble.pathStart(offx, offy);

				mX = offx;
				mY = offy;

				invalidate();
				return true;
			}
			return false;

		case MotionEvent.ACTION_MOVE:
			if (isEraser) {
				mEditActivity.setEraserCircleLocation(x, y);
			}
			float dx = Math.abs(offx - mX);
			float dy = Math.abs(offy - mY);

			if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
				mDraftScribble.pathWhile(mX, mY, offx, offy);
				mX = offx;
				mY = offy;
				invalidate();
			}
			return true;

		case MotionEvent.ACTION_UP:
			if (isEraser) {
				mEditActivity.setEraserCircleLocation(x, y);
				mEditActivity.setEraserCircleVisiable(false);
			}
			// The stroke ends at the last accepted point, not at the raw lift position.
			mDraftScribble.pathEnd(mX, mY);

			mScribbleInfo.add(mDraftScribble);

			// The finished stroke is drawn once into the committed layer, so onDraw need not
			// replay the whole list.
			Canvas canvas = new Canvas(mLayerBitmap);
			mDraftScribble.drawPath(canvas);

			mDraftScribble = null;

			invalidate();
			return true;
		}
		return super.onTouchEvent(ev);
	}

	public boolean undo() {
		boolean canundo = !mScribbleInfo.isEmpty();
		if (canundo) {
			mScribbleInfo.remove(mScribbleInfo.size() - 1);
			
			hasSaved = false;

			buildScribbleLayer();
			invalidate();
		}
		return canundo;
	}

	/**
	 * Repaints from a transparent bitmap in list order, so strokes, erasers included, keep their
	 * original stacking.
	 */
	void buildScribbleLayer() {
		mLayerBitmap.eraseColor(0);

		Canvas canvas = new Canvas(mLayerBitmap);
		for (VixScribbleInfo dp : mScribbleInfo) {
			dp.drawPath(canvas);
		}
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (mLayerBitmap != null) {
			Bitmap layer;

			// While a stroke is in progress, the committed layer is copied into mCurBitmap and the
			// draft is drawn on top. mLayerBitmap stays unchanged until the finger lifts.
			if (mDraftScribble != null) {
				mCurBitmap.eraseColor(0);
				mCurCanvas.drawBitmap(mLayerBitmap, 0, 0, null);
				mDraftScribble.drawPath(mCurCanvas);
				layer = mCurBitmap;
			} else {
				layer = mLayerBitmap;
			}

			if (mRate == 1.0f) {
				canvas.drawBitmap(layer, 0, 0, null);
			} else {
				canvas.drawBitmap(layer, null, mRect, null);
			}
		}
	}
}
