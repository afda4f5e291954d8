/*
 * Measures its first child with width and height swapped at 90 and 270 degrees, then rotates that
 * child by the negated orientation and shifts it back inside this layout. setOrientation relayouts
 * only when the normalized angle changes, and an empty layout measures 0 by 0.
 */
package com.cysaza.qditorvixww.focusmode;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Holds one child (the focus indicator) and turns it by the device orientation.
 */
public class RotateLayout extends ViewGroup {
	private int mOrientation;

	public RotateLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public View getChild() {
		return getChildAt(0);
	}

	/** degrees 0, 90, 180 or 270 */
	public void setOrientation(int orientation) {
		// Folds any angle into 0 to 359, so -90 becomes 270 and 450 becomes 90.
		orientation = (orientation % 360 + 360) % 360;
		if (orientation == mOrientation)
			return;
		mOrientation = orientation;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		View child = getChild();
		if (child == null) {
			setMeasuredDimension(0, 0);
			return;
		}
		boolean turned = mOrientation == 90 || mOrientation == 270;
		if (turned)
			measureChild(child, heightSpec, widthSpec);
		else
			measureChild(child, widthSpec, heightSpec);
		int w = turned ? child.getMeasuredHeight() : child.getMeasuredWidth();
		int h = turned ? child.getMeasuredWidth() : child.getMeasuredHeight();
		setMeasuredDimension(w, h);
		// turn about the child's top-left corner, then move it back into this layout
		child.setPivotX(0);
		child.setPivotY(0);
		child.setRotation(-mOrientation);
		// Rotating by -90 about the top-left puts the child above the top edge, so it moves down
		// by h; at 270 it lies to the left and moves right by w; at 180 it moves by both.
		child.setTranslationX(mOrientation == 180 || mOrientation == 270 ? w : 0);
		child.setTranslationY(mOrientation == 90 || mOrientation == 180 ? h : 0);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		View child = getChild();
		if (child != null)
			child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
	}
}
