/*
 * Long-pressing a grid item starts a drag. A translucent copy of its thumbnail is added to the
 * window's decor view and centred under the finger, and while that copy exists dispatchTouchEvent
 * takes every event. Moves go to the hosting ImportFileActivity together with the item's position.
 * On release the activity's placeholder is removed first to learn the insertion index, and only an
 * ACTION_UP hands the drop to the activity. Every call casts the context, so the grid must live in
 * an ImportFileActivity.
 */
package com.cysaza.qditorvixww.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import com.cysaza.qditorvix.activity.ImportFileActivity;

/**
 * 导入界面的文件网格：长按一项拿起其缩略图，拖到底部选中栏松开即加入该位置
 */
public class DragGridView extends GridView implements AdapterView.OnItemLongClickListener {
	private ImageView dragView; // 跟随手指的浮动缩略图
	private int dragPos = -1;
	private float rawX, rawY;

	public DragGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnItemLongClickListener(this);
	}

	private ImportFileActivity act() {
		return (ImportFileActivity) getContext();
	}

	private ViewGroup decor() {
		return (ViewGroup) act().getWindow().getDecorView();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		act().hideRotateView();
		dragPos = position;
		dragView = new ImageView(getContext());
		dragView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		dragView.setImageBitmap(act().getBitmapByPos(position));
		dragView.setAlpha(0.7f);
		decor().addView(dragView, new FrameLayout.LayoutParams(view.getWidth(), view.getHeight()));
		moveDragView();
		// The drag now owns the gesture, so parents are kept from intercepting it.
		getParent().requestDisallowInterceptTouchEvent(true);
		return true;
	}

	private void moveDragView() {
		int[] loc = new int[2];
		decor().getLocationOnScreen(loc);
		ViewGroup.LayoutParams lp = dragView.getLayoutParams();
		dragView.setX(rawX - loc[0] - lp.width / 2f);
		dragView.setY(rawY - loc[1] - lp.height / 2f);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Raw coordinates are stored on every event, even before a drag, so the long-press handler
		// can place the copy under the finger at once.
		rawX = ev.getRawX();
		rawY = ev.getRawY();
		if (dragView == null) {
			return super.dispatchTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			moveDragView();
			act().monitorActionMove(ev, dragPos);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// 先移除占位图得到插入位置，抬起在选中栏内才加入
			int insertIndex = act().removeTransparentImage();
			if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
				act().actionUp(ev, insertIndex, dragPos, dragView);
			}
			decor().removeView(dragView);
			dragView = null;
			dragPos = -1;
			// 让网格复位按下状态
			MotionEvent cancel = MotionEvent.obtain(ev);
			// The grid never saw the moves, so a synthetic cancel clears its pressed and
			// long-press state.
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.dispatchTouchEvent(cancel);
			cancel.recycle();
			break;
		}
		return true;
	}
}
