/*
 * Intercepts every touch meant for its children and works out the hit child from the down
 * position. A tap asks the activity to show its rotate menu for that child. A long press marks the
 * child as dragged; horizontal moves then reorder the children and the activity's file list
 * together, and a release above or below the bar removes the child. Separately, the grid drag
 * calls insertTransparentImageInGroup and removeBlankView to keep one empty square child at the
 * finger's insertion point.
 */
package com.cysaza.qditorvixww.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import com.cysaza.qditorvix.activity.ImportFileActivity;

/**
 * 导入界面底部的选中文件栏：点击一项打开旋转/删除菜单；长按后左右拖动调整顺序，拖出栏外即移除；
 * 网格拖入时在手指处显示透明占位图
 */
public class ScrollLinearLayout extends LinearLayout {
	private View blankView; // 拖入时的透明占位
	private final int touchSlop;
	private float downX, downY;
	private int downIndex = -1, dragIndex = -1;
	private boolean moved;
	/**
	 * Runs after the long-press timeout unless a release, or a move past the touch slop, cancels
	 * it first.
	 */
	private final Runnable longPress = new Runnable() {
		@Override
		public void run() {
			dragIndex = downIndex;
			act().hideRotateView();
			getChildAt(dragIndex).setAlpha(0.5f);
			getParent().requestDisallowInterceptTouchEvent(true);
		}
	};

	public ScrollLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	private ImportFileActivity act() {
		return (ImportFileActivity) getContext();
	}

	/** 子视图中（除 skip 外）中心在 x 左侧的个数，即 x 处的插入位置 */
	private int indexAt(float x, View skip) {
		int index = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// For example, children centred at 50, 150 and 250 with x = 200 give 2, so the item
			// goes between the second and third.
			if (child != skip && (child.getLeft() + child.getRight()) / 2f < x) {
				index++;
			}
		}
		return index;
	}

	public void insertTransparentImageInGroup(MotionEvent ev) {
		int[] loc = new int[2];
		getLocationOnScreen(loc);
		if (blankView == null) {
			blankView = new View(getContext());
		}
		// The placeholder is left out of the count, so its own slot does not shift the index it is
		// compared with.
		int index = indexAt(ev.getRawX() - loc[0], blankView);
		// The placeholder moves only when the index changes, which avoids a relayout on every move
		// event.
		if (indexOfChild(blankView) != index) {
			removeView(blankView);
			// Square, with the bar's height on each side.
			addView(blankView, index, new LayoutParams(getHeight(), getHeight()));
		}
	}

	/** 移除占位图，返回它所在的位置，没有时返回 -1 */
	public int removeBlankView() {
		int index = blankView == null ? -1 : indexOfChild(blankView);
		if (index >= 0) {
			removeViewAt(index);
		}
		return index;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return true; // 子项自身不处理触摸
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			moved = false;
			downIndex = -1;
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				// Only x is tested, and the last child whose span holds the press wins. A press in
				// a gap hits no child, and the rest of the gesture is refused.
				if (downX >= child.getLeft() && downX < child.getRight()) {
					downIndex = i;
				}
			}
			if (downIndex < 0) {
				return false;
			}
			postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
			break;
		case MotionEvent.ACTION_MOVE:
			if (dragIndex >= 0) {
				View child = getChildAt(dragIndex);
				// The dragged child follows the finger vertically by translation only, so its
				// layout slot stays put until it is reordered.
				child.setTranslationY(ev.getY() - downY);
				int target = indexAt(ev.getX(), child);
				// The same view is removed and added back at the target, and the old and new
				// indices go to the activity before dragIndex is updated.
				if (target != dragIndex) {
					removeViewAt(dragIndex);
					addView(child, target);
					act().exchangeListFile(dragIndex, target);
					dragIndex = target;
				}
			} else if (Math.abs(ev.getX() - downX) > touchSlop || Math.abs(ev.getY() - downY) > touchSlop) {
				// Before the long press fires, a move past the slop cancels the timer and rules
				// out a tap.
				moved = true;
				removeCallbacks(longPress);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			removeCallbacks(longPress);
			if (dragIndex >= 0) {
				View child = getChildAt(dragIndex);
				child.setAlpha(1f);
				child.setTranslationY(0);
				// 拖出栏外松开：移除该项
				if (ev.getActionMasked() == MotionEvent.ACTION_UP && (ev.getY() < 0 || ev.getY() > getHeight())) {
					// Only an ACTION_UP outside the bar's height removes the item; a cancel just
					// puts it back.
					removeViewAt(dragIndex);
					act().removeFileInCollection(dragIndex);
				}
				dragIndex = -1;
			} else if (ev.getActionMasked() == MotionEvent.ACTION_UP && !moved) {
				// A tap needs an up with no long press and no move past the slop.
				act().showRotateView(downIndex);
			}
			break;
		}
		return true;
	}
}
