/*
 * Manages one sticker on FiveEditActivity's card_frame. addCardImage builds moveRelative, which
 * holds a bordered image, a delete button at its top left and a rotate handle below its right
 * corner, and centres a 100dp square. It reads TOP_OFFSET, top_height and the NEW_WIDTH by
 * NEW_HEIGHT video area, so the three setters must run first; every other method uses its views,
 * so it must run before them. Dragging the body moves the sticker with its centre kept inside the
 * video area. Dragging the handle rotates and scales it around its centre. getCardInfo and
 * resetTransform move this state to and from a VixCardInfo.
 */
package com.cysaza.qditorvix.editeffect;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.media.cysaza.VixCardInfo;
import com.cysaza.qditorvix.R;
import com.cysaza.qditorvix.util.MathUtil;

/**
 * 贴纸管理器：贴纸区可拖动，右下角的控制点旋转缩放，左上角删除。与 WenziManager 同样的做法。
 */
public class CardImageManager {
	private FiveEditActivity fiveEditActivity;
	private float screenDensity; // 屏幕像素密度
	/**
	 * Vertical offset of the video area (TOP_OFFSET + top_height), added to the pivot so it can be
	 * compared with the raw screen y of touches.
	 */
	int image_y;
	/**
	 * Sticker width when a rotate gesture starts; each move scales the new width from it.
	 */
	int cardWidth;
	RelativeLayout moveRelative;
	RelativeLayout cardBorderRelative;
	ImageView cardImage;
	ImageView delete;
	ImageView rotateImg;
	private FrameLayout card_frame;
	int move_relative_width;// 移动时记录贴纸区的原始高宽
	int move_relative_height;
	/**
	 * Rotation minus the touch angle at gesture start, so the sticker keeps its angle and turns
	 * only by how far the finger turns.
	 */
	float startDegree = 0;
	/**
	 * Finger-to-pivot distance at gesture start; the width scales by current distance over this.
	 */
	float startDistance = 0;

	// 贴纸信息
	int mNewWidth, mNewHeight;
	int mRelativeLeft, mRelativeTop;
	int relative_bottom, relative_right;
	float mRotation;
	/**
	 * Sticker centre: x in frame coordinates, y plus image_y.
	 */
	int mPivotX, mPivotY;
	/**
	 * Width over height; heights are always derived from widths with it, and it stays 1 until an
	 * image or a saved size sets it.
	 */
	float rate_W_H = 1;
	String mBgImage;

	int NEW_HEIGHT;
	int NEW_WIDTH;
	int TOP_OFFSET;
	int top_height;

	/**
	 * moveRelative's own params, reused; their margins are the sticker's position.
	 */
	FrameLayout.LayoutParams move_lf;

	public CardImageManager(FiveEditActivity fiveEditActivity,
			float screenDensity) {
		this.fiveEditActivity = fiveEditActivity;
		this.screenDensity = screenDensity;
		card_frame = (FrameLayout) fiveEditActivity
				.findViewById(R.id.card_frame);
	}

	public void setTopOffset(int TOP_OFFSET) {
		this.TOP_OFFSET = TOP_OFFSET;
	}

	public void setTopHeight(int top_height) {
		this.top_height = top_height;
	}

	public void setNewSize(int NEW_WIDTH, int NEW_HEIGHT) {
		this.NEW_WIDTH = NEW_WIDTH;
		this.NEW_HEIGHT = NEW_HEIGHT;
	}

	/**
	 * Shows the image; the width stays and the height follows the image's aspect ratio. A path
	 * that does not decode leaves the sticker as it was.
	 */
	public void setBackground(String imagePath) {
		Bitmap b = imagePath == null ? null : BitmapFactory.decodeFile(imagePath);
		if (b == null)
			return;
		mBgImage = imagePath;
		// A 200x100 image gives 2.0, so a 200px-wide sticker gets a height of 100px.
		rate_W_H = (float) b.getWidth() / b.getHeight();
		cardImage.setImageBitmap(b);
		mNewHeight = (int) (mNewWidth / rate_W_H);
		setImageSize();
	}

	/**
	 * Selection shows the delete and rotate handles and the border; deselecting hides all three.
	 */
	void setSelect(boolean sel) {
		int show = sel ? View.VISIBLE : View.INVISIBLE;
		delete.setVisibility(show);
		rotateImg.setVisibility(show);
		if (sel)
			cardBorderRelative.setBackgroundResource(R.drawable.text_bg_style);
		else
			cardBorderRelative.setBackgroundDrawable(null);
	}

	// 添加贴纸区
	public void addCardImage() {
		moveRelative = new RelativeLayout(fiveEditActivity);
		card_frame.addView(moveRelative);
		// The cast works only after addView, because adding the child without params gives it the
		// frame's default FrameLayout.LayoutParams.
		move_lf = (FrameLayout.LayoutParams) moveRelative.getLayoutParams();
		move_lf.width = LayoutParams.WRAP_CONTENT;
		move_lf.height = LayoutParams.WRAP_CONTENT;
		move_lf.gravity = Gravity.TOP | Gravity.LEFT;
		moveRelative.setClickable(true);
		moveRelative.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return moveRalative(event);
			}
		});

		cardBorderRelative = new RelativeLayout(fiveEditActivity);
		// The id is needed for the rotate handle's BELOW and RIGHT_OF rules.
		cardBorderRelative.setId(R.id.MOVE_TEXT);
		cardBorderRelative.setBackgroundResource(R.drawable.text_bg_style);
		moveRelative.addView(cardBorderRelative);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) cardBorderRelative
				.getLayoutParams();
		lp.width = LayoutParams.WRAP_CONTENT;
		lp.height = LayoutParams.WRAP_CONTENT;
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		cardBorderRelative.setLayoutParams(lp);

		cardImage = new ImageView(fiveEditActivity);
		cardImage.setScaleType(ImageView.ScaleType.FIT_XY);
		cardBorderRelative.addView(cardImage);

		delete = new ImageView(fiveEditActivity);
		moveRelative.addView(delete);
		lp = (RelativeLayout.LayoutParams) delete.getLayoutParams();
		lp.width = (int) (20 * screenDensity);
		lp.height = (int) (20 * screenDensity);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		delete.setLayoutParams(lp);
		delete.setClickable(true);
		delete.setBackgroundResource(R.drawable.delete_img);
		delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Removes the view first, then drops this manager from the activity's list and
				// clears the active sticker.
				fiveEditActivity.clearCardEffect();
				removeRalative();
				fiveEditActivity.removeCard(CardImageManager.this);
				fiveEditActivity.setActiveCardImageManager(null);
			}
		});

		rotateImg = new ImageView(fiveEditActivity);
		moveRelative.addView(rotateImg);
		lp = (RelativeLayout.LayoutParams) rotateImg.getLayoutParams();
		lp.width = (int) (20 * screenDensity);
		lp.height = (int) (20 * screenDensity);
		lp.addRule(RelativeLayout.BELOW, cardBorderRelative.getId());
		lp.addRule(RelativeLayout.RIGHT_OF, cardBorderRelative.getId());
		rotateImg.setLayoutParams(lp);
		rotateImg.setClickable(true);
		rotateImg.setBackgroundResource(R.drawable.ic_rotate);
		rotateImg.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				setRotateImg(event);
				return true;
			}
		});

		// Computed here, so setTopOffset and setTopHeight must already have been called.
		image_y = TOP_OFFSET + top_height;

		// 默认：宽 100dp 的方块，居中
		mNewWidth = mNewHeight = (int) (100 * screenDensity);
		// Example: NEW_WIDTH 720 at density 2 gives a width of 200 and a left of (720 - 200) / 2 =
		// 260.
		mRelativeLeft = (NEW_WIDTH - mNewWidth) / 2;
		mRelativeTop = (NEW_HEIGHT - mNewHeight) / 2;
		mPivotX = NEW_WIDTH / 2;
		mPivotY = NEW_HEIGHT / 2 + image_y;
		setImageSize();
	}

	public void removeRalative() {
		card_frame.removeView(moveRelative);
	}

	// 按 mNewWidth、mNewHeight 设置图片大小，并把贴纸区放在 mRelativeLeft、mRelativeTop
	private void setImageSize() {
		// New image params each time; the group itself moves through move_lf's margins.
		RelativeLayout.LayoutParams lpImage = new RelativeLayout.LayoutParams(
				mNewWidth, mNewHeight);
		lpImage.addRule(RelativeLayout.CENTER_IN_PARENT);
		cardImage.setLayoutParams(lpImage);
		move_lf.leftMargin = mRelativeLeft;
		move_lf.topMargin = mRelativeTop;
		moveRelative.setLayoutParams(move_lf);
	}

	// 旋转并缩放贴纸
	private void resizeCardImage() {
		mRotation = MathUtil.getDegree(rotate_lastX, rotate_lastY, mPivotX,
				mPivotY) + startDegree;
		moveRelative.setRotation(mRotation);

		float distance = (float) Math.sqrt((rotate_lastX - mPivotX)
				* (rotate_lastX - mPivotX) + (rotate_lastY - mPivotY)
				* (rotate_lastY - mPivotY));
		// Example at density 2: a cardWidth of 200, a startDistance of 150 and a distance of 300
		// give 400, which is inside the clamp of 60..700.
		mNewWidth = (int) (cardWidth * distance / startDistance);
		// 限制贴纸变动的范围
		if (mNewWidth > 350 * screenDensity)
			mNewWidth = (int) (350 * screenDensity);
		else if (mNewWidth < 30 * screenDensity)
			mNewWidth = (int) (30 * screenDensity);
		mNewHeight = (int) (mNewWidth / rate_W_H);
		setImageSize();

		// Stored so the next MOVE can shift the left and top by half of any change; getWidth
		// reports the last layout pass, not the params just set.
		move_relative_width = moveRelative.getWidth();
		move_relative_height = moveRelative.getHeight();
	}

	int ralative_lastX, ralative_lastY;
	int rotate_lastX, rotate_lastY;

	private void setRotateImg(MotionEvent event) {
		// Raw coordinates are saved before the switch, so both the DOWN setup and resizeCardImage
		// use this event's point.
		rotate_lastX = (int) event.getRawX();
		rotate_lastY = (int) event.getRawY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			fiveEditActivity.clearCardEffect();
			rotateImg.setVisibility(View.INVISIBLE);// 防止正在变换时，旋转图片遮挡贴纸

			cardWidth = mNewWidth;
			move_relative_width = moveRelative.getWidth();
			move_relative_height = moveRelative.getHeight();
			startDistance = (float) Math.sqrt((rotate_lastX - mPivotX)
					* (rotate_lastX - mPivotX) + (rotate_lastY - mPivotY)
					* (rotate_lastY - mPivotY));
			mRotation = moveRelative.getRotation();
			// Example: with the sticker at 30 and getDegree giving 45, startDegree is -15, so the
			// first resize gives back 30 until the angle changes.
			startDegree = mRotation
					- MathUtil.getDegree(rotate_lastX, rotate_lastY, mPivotX,
							mPivotY);
			break;

		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			// 保持中心不动：宽高变化的一半移到左上角
			mRelativeLeft = mRelativeLeft
					+ (move_relative_width - moveRelative.getWidth()) / 2;
			mRelativeTop = mRelativeTop
					+ (move_relative_height - moveRelative.getHeight()) / 2;
			resizeCardImage();
			// Only on release is the pivot recomputed from the final position and size, so the
			// whole gesture turns around the same centre.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				rotateImg.setVisibility(View.VISIBLE);
				mPivotX = mRelativeLeft + moveRelative.getWidth() / 2;
				mPivotY = mRelativeTop + moveRelative.getHeight() / 2 + image_y;
			}
			break;
		}
	}

	/* 拖动 */
	private boolean moveRalative(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Touching the body deselects all other cards and makes this one active and topmost
			// before any movement.
			fiveEditActivity.pause(false);
			fiveEditActivity.clearCardEffect();
			fiveEditActivity.releaseAllCard();
			fiveEditActivity.setActiveCardImageManager(this);
			setSelect(true);
			moveRelative.bringToFront();
			fiveEditActivity.onBringToFont(this);
			ralative_lastX = (int) event.getRawX();
			ralative_lastY = (int) event.getRawY();
			break;

		case MotionEvent.ACTION_MOVE:
			int tran_x = (int) event.getRawX() - ralative_lastX;
			int tran_y = (int) event.getRawY() - ralative_lastY;
			setRelativeLocation(moveRelative, tran_x, tran_y);
			// During the drag, layout() moves the view directly; only ACTION_UP writes the
			// margins, so that the next layout pass keeps the new place.
			moveRelative.layout(mRelativeLeft, mRelativeTop, relative_right,
					relative_bottom);
			// The last point moves with the finger, so each translation is a delta since the
			// previous event.
			ralative_lastX = (int) event.getRawX();
			ralative_lastY = (int) event.getRawY();
			break;

		case MotionEvent.ACTION_UP:
			tran_x = (int) event.getRawX() - ralative_lastX;
			tran_y = (int) event.getRawY() - ralative_lastY;
			setRelativeLocation(moveRelative, tran_x, tran_y);
			move_lf.leftMargin = mRelativeLeft;
			move_lf.topMargin = mRelativeTop;
			moveRelative.setLayoutParams(move_lf); // 放在新的位置上
			break;
		}
		return true;
	}

	private void setRelativeLocation(View v, int tran_x, int tran_y) {
		// Shifts the view's current bounds by the delta, then pulls the centre back inside the
		// video area. Example: NEW_WIDTH 720, width 200, left pushed to 700 gives a centre of 800
		// > 720, so left becomes 620 and right 820.
		mRelativeLeft = v.getLeft() + tran_x;
		mRelativeTop = v.getTop() + tran_y;
		relative_right = v.getRight() + tran_x;
		relative_bottom = v.getBottom() + tran_y;

		// 中心不能移出视频区
		if ((relative_right + mRelativeLeft) / 2 < 0) {
			mRelativeLeft = -v.getWidth() / 2;
			relative_right = v.getWidth() / 2;
		}
		if ((relative_right + mRelativeLeft) / 2 > NEW_WIDTH) {
			mRelativeLeft = NEW_WIDTH - v.getWidth() / 2;
			relative_right = NEW_WIDTH + v.getWidth() / 2;
		}
		if ((mRelativeTop + relative_bottom) / 2 < 0) {
			mRelativeTop = -v.getHeight() / 2;
			relative_bottom = v.getHeight() / 2;
		}
		if ((mRelativeTop + relative_bottom) / 2 > NEW_HEIGHT) {
			mRelativeTop = NEW_HEIGHT - v.getHeight() / 2;
			relative_bottom = NEW_HEIGHT + v.getHeight() / 2;
		}
		mPivotX = mRelativeLeft + v.getWidth() / 2;
		mPivotY = mRelativeTop + v.getHeight() / 2 + image_y;
	}

	/**
	 * rate_W_H is not saved; resetTransform derives it again from the saved width and height.
	 */
	void getCardInfo(VixCardInfo info) {
		info.mBgImage = mBgImage;
		info.mRelativeLeft = mRelativeLeft;
		info.mRelativeTop = mRelativeTop;
		info.mRotation = mRotation;
		info.mPivotX = mPivotX;
		// 保存时去掉 image_y，resetTransform 再加回
		info.mPivotY = mPivotY - image_y;
		info.mNewWidth = mNewWidth;
		info.mNewHeight = mNewHeight;
	}

	void resetTransform(VixCardInfo info) {
		mRelativeLeft = info.mRelativeLeft;
		mRelativeTop = info.mRelativeTop;
		mRotation = info.mRotation;
		mPivotX = info.mPivotX;
		mPivotY = info.mPivotY + image_y;
		mNewWidth = info.mNewWidth;
		mNewHeight = info.mNewHeight;
		// A zero height would divide by zero, so the old ratio is kept in that case.
		if (mNewHeight > 0)
			rate_W_H = (float) mNewWidth / mNewHeight;
		moveRelative.setRotation(mRotation);
		setImageSize();
	}
}
