/*
 * Builds and runs one text overlay in the editing activity's frame that can be dragged, rotated,
 * scaled, retyped, recoloured and restyled. addText creates the view tree: an outer layout that
 * takes drag touches, holding a border layout with a background layout and a centred single-line
 * TextView, plus a delete handle and a rotate handle. The top offset, top height and area size
 * must be set before addText, because it reads them for the first placement; the other view
 * methods use views that only exist after addText. getTextInfo and resetTransform save and restore
 * the placement through a VixTextInfo, storing pivot Y without the image_y offset.
 */
package com.cysaza.qditorvix.editeffect;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.media.cysaza.VixTextInfo;
import com.cysaza.qditorvix.R;
import com.cysaza.qditorvix.dialogs.TextInputDialog;
import com.cysaza.qditorvix.util.MathUtil;
import com.cysaza.qditorvix.util.VersionUtils;

public class WenziManager {
	private FiveEditActivity fiveEditActivity;
	private float screenDensity; // 屏幕像素密度
	/**
	 * Screen-space Y offset of the frame, TOP_OFFSET + top_height; it is added to mPivotY so the
	 * pivot can be compared with getRawY touch positions.
	 */
	int image_y;
	/**
	 * Width of the text box when a rotate gesture starts, the base that the distance ratio scales.
	 */
	int wenziWidth;
	int wenziHeight;
	RelativeLayout moveRelative;
	TextView rotate;
	ImageView delete;
	ImageView rotateImg;
	private FrameLayout wenzi_frame;
	boolean isClick = false;
	/**
	 * The last recorded outer size; each later touch event shifts left/top by half the change from
	 * it, so resizing keeps the centre fixed.
	 */
	int move_relative_width;// 移动时记录图文区的原始高宽
	int move_relative_height;
	/**
	 * Difference between the view's rotation and the finger's angle at touch-down, so rotation
	 * carries on from the current angle without a jump.
	 */
	float startDegree = 0;
	/**
	 * Distance from finger to pivot at touch-down; the current distance over this gives the scale
	 * factor.
	 */
	float startDistance = 0;

	// 文字信息
	String mText;
	Typeface typeface;
	float mTextSize = 12;
	/**
	 * Text box size in pixels after the last resize; getTextInfo refreshes it from the laid-out
	 * view.
	 */
	int mNewWidth, mNewHeight;
	/**
	 * Margins of the outer layout in the frame; all zero together with a zero pivot means addText
	 * has not placed it yet.
	 */
	int mRelativeLeft, mRelativeTop;
	int mTextWidth;

	/**
	 * Right and bottom edges worked out during a drag and passed to layout().
	 */
	int relative_bottom, relative_right;

	float mRotation;
	int mPivotX, mPivotY;
	int mColor;
	/**
	 * Width over height of the text box, from the background bitmap or from the placeholder's text
	 * bounds; every height is width / rate_W_H.
	 */
	float rate_W_H;
	String mFont;
	String mBgImage;// 文本框背景图片：用户自定义

	/**
	 * Size of the area the overlay is centred in and whose bounds clamp the dragged centre.
	 */
	int NEW_HEIGHT;
	int NEW_WIDTH;
	int TOP_OFFSET;
	int top_height;

	RelativeLayout textBorderRelative, textTalkRelative;
	/**
	 * Layout params of textTalkRelative, reused by setBackground after addText fetched them.
	 */
	RelativeLayout.LayoutParams textTalkParams;

	/**
	 * Loads a font from the assets and finds the frame; no views exist until addText is called.
	 */
	public WenziManager(FiveEditActivity fiveEditActivity,
			float screenDensity, String text) {
		this.fiveEditActivity = fiveEditActivity;
		this.screenDensity = screenDensity;
		mText = text;
		typeface = Typeface.createFromAsset(fiveEditActivity.getAssets(),
				"font/times.ttf");
		init();
	}

	private void init() {
		wenzi_frame = (FrameLayout) fiveEditActivity
				.findViewById(R.id.wenzi_frame);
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
	 * With a null path the box keeps its width and takes the default ratio. With a bitmap of
	 * 400x200 the ratio is 2, so a 300 px wide box becomes 150 px high. The text is then refitted
	 * to the new size.
	 */
	public void setBackground(String filePath) {
		mBgImage = filePath;
		if (mBgImage == null) {
			rate_W_H = getDefaultTextBoundsAR();
			textTalkRelative.setBackgroundDrawable(null);
			textTalkParams.width = textTalkRelative.getWidth();
			textTalkParams.height = (int) (textTalkParams.width / rate_W_H);
			textTalkParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			textTalkRelative.setLayoutParams(textTalkParams);
			refitText(mText, textTalkParams.width, textTalkParams.height);
		} else {
			BitmapDrawable bd = new BitmapDrawable(
					fiveEditActivity.getResources(), mBgImage);
			// A file that cannot be decoded leaves the box and background unchanged.
			if (bd != null && bd.getBitmap() != null) {
				float w = bd.getBitmap().getWidth();
				float h = bd.getBitmap().getHeight();
				rate_W_H = w / h;
				float oldw = textTalkRelative.getWidth();
				// Before the first layout pass the width is 0, so only the background is set and
				// the size is left for later.
				if (oldw > 0) {
					float newh = oldw / rate_W_H;
					textTalkParams.width = (int) oldw;
					textTalkParams.height = (int) newh;
					textTalkParams.addRule(RelativeLayout.CENTER_IN_PARENT);
					textTalkRelative.setLayoutParams(textTalkParams);
					refitText(mText, textTalkParams.width,
							textTalkParams.height);
				}
				textTalkRelative.setBackgroundDrawable(bd);
			}
		}
	}

	/**
	 * The handles and border show together; isSelected reads selection back from the delete
	 * handle's visibility, so both must go through this method.
	 */
	void setSelect(boolean sel) {
		int show = sel ? View.VISIBLE : View.INVISIBLE;
		delete.setVisibility(show);
		rotateImg.setVisibility(show);
		if (sel)
			textBorderRelative.setBackgroundResource(R.drawable.text_bg_style);
		else
			textBorderRelative.setBackgroundDrawable(null);
	}

	boolean isSelected() {
		return delete.getVisibility() == View.VISIBLE;
	}

	public void setText(String text) {
		// Uses the laid-out size; before layout it is 0 and refitText leaves the size alone.
		int textWidth = textTalkRelative.getWidth();
		int textHeight = textTalkRelative.getHeight();
		rotate.setText(text);
		mText = text;
		refitText(text, textWidth, textHeight);
	}

	/**
	 * Measures the placeholder string at size 15; bounds of 90x15 would give a ratio of 6.
	 */
	public float getDefaultTextBoundsAR() {
		Paint paint = new Paint();
		paint.setTextSize(15);
		Rect bounds = new Rect();
		String textString = fiveEditActivity.getString(R.string.please_input);
		paint.getTextBounds(textString, 0, textString.length(), bounds);
		return (float) bounds.width() / bounds.height();
	}

	// 逐步减小字号，直到文字适合文本框
	private void refitText(String text, int textWidth, int textHeight) {
		// This is the TextView's own paint, so each trial size changes it until setTextSize sets
		// the final one.
		Paint testPaint = rotate.getPaint();

		float maxTextSize = 31;
		float minTextSize = 1;

		if (textWidth > 0) {
			// The text may use the width minus two sixths and two thirds of the height; a 300x150
			// box gives 200x100.
			int availableWidth = textWidth - textWidth / 6 * 2;
			int availableHeight = (int) (textHeight * 2.0F / 3.0F);

			float trySize = maxTextSize;
			int tryWidth = 0;
			int tryHeight = 0;
			Rect bounds = new Rect();
			// The first trial is 30 because the size drops before measuring; if the height is not
			// positive the loop is skipped and 31 is applied.
			if (textHeight > 0)
				for (;;) {
					trySize -= 1;
					testPaint.setTextSize(trySize);
					testPaint
							.getTextBounds(text, 0, text.length(), bounds);
					// TextView sizes are in sp, but the paint measures in pixels, so the bounds
					// are scaled by density to estimate the displayed size.
					tryWidth = (int) (bounds.width() * screenDensity);
					tryHeight = (int) (bounds.height() * screenDensity);

					if (trySize <= minTextSize
							|| (tryWidth <= availableWidth && tryHeight <= availableHeight)) {
						break;
					}
				}
			// Empty text has zero bounds and fits at once at 30.
			setTextSize(trySize);
		}
	}

	public String getText() {
		return rotate.getText().toString();
	}

	public void setTextColor(int color) {
		mColor = color;
		rotate.setTextColor(mColor);
	}

	public void setTextFont(String fontPath) {
		mFont = fontPath;
		// A null path keeps the current typeface and stores null.
		if (mFont != null) {
			Typeface tf = Typeface.createFromFile(mFont);// 根据字体文件来创建Typeface对象
			rotate.setTypeface(tf);
		}
	}

	// 设置文字大小
	private void setTextSize(float size) {
		// TextView.setTextSize(float) takes sp; the value is kept in mTextSize for getTextInfo.
		mTextSize = size;
		rotate.setTextSize(mTextSize);
	}

	// 添加文字部分
	public void addText(String filePath) {
		mBgImage = filePath;
		moveRelative = new RelativeLayout(fiveEditActivity);
		// The view is added before its params are read, so getLayoutParams returns the FrameLayout
		// type made by addView; the later casts rely on the same order.
		wenzi_frame.addView(moveRelative);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) moveRelative
				.getLayoutParams();
		params.width = LayoutParams.WRAP_CONTENT;
		params.height = LayoutParams.WRAP_CONTENT;
		params.gravity = Gravity.TOP | Gravity.LEFT;
		moveRelative.setLayoutParams(params);
		moveRelative.setClickable(true);
		moveRelative.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return moveRalative(event);
			}
		});

		textBorderRelative = new RelativeLayout(fiveEditActivity);
		// The id lets the rotate handle be placed below and right of the border.
		textBorderRelative.setId(R.id.MOVE_TEXT);
		textBorderRelative.setBackgroundResource(R.drawable.text_bg_style);
		moveRelative.addView(textBorderRelative);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) textBorderRelative
				.getLayoutParams();
		lp.width = LayoutParams.WRAP_CONTENT;
		lp.height = LayoutParams.WRAP_CONTENT;
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		textBorderRelative.setLayoutParams(lp);

		// These 1x1 defaults only count if a bitmap decodes; if decoding fails mBgImage becomes
		// null and the default ratio is used.
		int image_w = 1, image_h = 1;
		textTalkRelative = new RelativeLayout(fiveEditActivity);

		// 若没有背景图片，textTalkRelative的背景则为null
		if (mBgImage != null) {
			Bitmap b = BitmapFactory.decodeFile(mBgImage);

			if (b != null) {
				image_w = b.getWidth();
				image_h = b.getHeight();
				textTalkRelative
						.setBackgroundDrawable(new BitmapDrawable(
								fiveEditActivity.getResources(), b));
			} else {
				mBgImage = null;// 防止因为图片路径错误而空指针异常
			}
		}
		textBorderRelative.addView(textTalkRelative);
		textTalkParams = (RelativeLayout.LayoutParams) textTalkRelative
				.getLayoutParams();

		rotate = new TextView(fiveEditActivity);
		rotate.setTypeface(typeface);

		textTalkRelative.addView(rotate);
		setTextSize(mTextSize);

		// The placeholder becomes a white hint with empty text, but mText keeps it, so refitText
		// still sizes for the placeholder.
		if (mText.trim().equals(
				fiveEditActivity.getString(R.string.please_input))) {
			rotate.setText("");
			rotate.setHint(mText);
			rotate.setHintTextColor(Color.WHITE);
		} else {
			rotate.setText(mText);
		}

		// The box width comes from a dimension resource and its height from the ratio.
		int textBoxWidth = (int) fiveEditActivity.getResources().getDimension(
				R.dimen.text_talk_width);
		Log.i("text", "width " + textBoxWidth);
		int width = textBoxWidth;
		mTextWidth = width;
		RelativeLayout.LayoutParams lpTalk = (RelativeLayout.LayoutParams) rotate
				.getLayoutParams();
		lpTalk.width = LayoutParams.MATCH_PARENT;
		lpTalk.height = LayoutParams.MATCH_PARENT;
		lpTalk.addRule(RelativeLayout.CENTER_IN_PARENT);
		rotate.setLayoutParams(lpTalk);
		rotate.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		// Single line, so the one-line bounds measured in refitText match what is shown.
		rotate.setSingleLine(true);

		// The delete handle sits at the outer layout's top-left and the rotate handle at the
		// border's bottom-right, so the outer layout wraps both.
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

		rotateImg = new ImageView(fiveEditActivity);
		moveRelative.addView(rotateImg);
		lp = (RelativeLayout.LayoutParams) rotateImg.getLayoutParams();
		lp.width = (int) (20 * screenDensity);
		lp.height = (int) (20 * screenDensity);
		lp.addRule(RelativeLayout.BELOW, textBorderRelative.getId());
		lp.addRule(RelativeLayout.RIGHT_OF, textBorderRelative.getId());
		rotateImg.setLayoutParams(lp);
		rotateImg.setClickable(true);
		rotateImg.setBackgroundResource(R.drawable.ic_rotate);
		rotateImg.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				setRotateImg(v, event);
				return true;
			}
		});
		delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Clears the effect, removes the views from the frame, unregisters this manager
				// and clears the active manager.
				fiveEditActivity.clearWenziEffect();
				removeRalative();
				fiveEditActivity.removeTextCtrl(WenziManager.this);
				fiveEditActivity.setActiveWenziManager(null);
			}
		});

		image_y = TOP_OFFSET + top_height;

		// First placement centres the box horizontally; with NEW_WIDTH 720 and width 300 the left
		// margin is 210. The vertical offset uses image_h, the bitmap height or 1, not the box
		// height.
		if (mRelativeLeft == 0 && mRelativeTop == 0 && mPivotX == 0
				&& mPivotY == 0) {
			mRelativeLeft = (NEW_WIDTH - width) / 2;
			mRelativeTop = (NEW_HEIGHT - image_h) / 2;
			mPivotX = NEW_WIDTH / 2;
			mPivotY = NEW_HEIGHT / 2 + image_y;
		}

		// Kept so drags and resizes can write the margins back into the same params.
		move_lf = (FrameLayout.LayoutParams) moveRelative.getLayoutParams();
		move_lf.leftMargin = mRelativeLeft;
		move_lf.topMargin = mRelativeTop;
		moveRelative.setLayoutParams(move_lf); // 图文区放在新的位置上

		if (mBgImage != null) {
			rate_W_H = (float) image_w / image_h;
			textTalkParams.width = width;
			textTalkParams.height = (int) (width / rate_W_H);
		} else {
			rate_W_H = getDefaultTextBoundsAR();
			textTalkParams.width = width;
			textTalkParams.height = (int) (width / rate_W_H);
		}
		textTalkParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		textTalkRelative.setLayoutParams(textTalkParams);
		refitText(mText, textTalkParams.width, textTalkParams.height);
	}

	public void removeRalative() {
		wenzi_frame.removeView(moveRelative);
	}

	// 添加完文字区后，就可以调整文字区的大小
	@SuppressLint("NewApi")
	private void resizeTextView() {
		if (VersionUtils.hasHoneycomb()) {
			// Rotation is the finger's angle around the pivot plus startDegree.
			mRotation = MathUtil.getDegree(rotate_lastX, rotate_lastY, mPivotX,
					mPivotY)
					+ startDegree;
			moveRelative.setRotation(mRotation);
		}

		float distance = (float) Math.sqrt((rotate_lastX - mPivotX)
				* (rotate_lastX - mPivotX) + (rotate_lastY - mPivotY)
				* (rotate_lastY - mPivotY));
		// If the finger moves from 100 to 150 px from the pivot, a 300 px box grows to 450, then
		// is clamped to 50 to 350 dp.
		mNewWidth = (int) (wenziWidth * distance / startDistance);
		// 限制文本框变动的范围，不能放大或缩小太多
		if (mNewWidth > 350 * screenDensity)
			mNewWidth = (int) (350 * screenDensity);
		else if (mNewWidth < 50 * screenDensity)
			mNewWidth = (int) (50 * screenDensity);

		mNewHeight = (int) (mNewWidth / rate_W_H);

		// A new params object replaces textTalkParams on the view.
		RelativeLayout.LayoutParams lpTalk = new RelativeLayout.LayoutParams(
				mNewWidth, mNewHeight);
		lpTalk.addRule(RelativeLayout.CENTER_IN_PARENT);
		textTalkRelative.setLayoutParams(lpTalk);
		moveRelative.requestLayout();

		refitText(mText, mNewWidth, mNewHeight);
		move_lf.leftMargin = mRelativeLeft;
		move_lf.topMargin = mRelativeTop;
		moveRelative.setLayoutParams(move_lf); // 缩放后的图文区放在新的位置上

		// Read right after requestLayout, these sizes may lag; the next event's half-difference
		// shift makes up for it.
		move_relative_width = moveRelative.getWidth();
		move_relative_height = moveRelative.getHeight();
	}

	// 旋转或缩放内容
	int ralative_lastX, ralative_lastY;
	int rotate_lastX, rotate_lastY;

	FrameLayout.LayoutParams move_lf;

	@SuppressLint("NewApi")
	private void setRotateImg(View v, MotionEvent event) {
		rotate_lastX = (int) event.getRawX();
		rotate_lastY = (int) event.getRawY();

		switch (event.getAction()) {

		// Hides the rotate handle and records the sizes, distance and angle that MOVE events
		// compare against.
		case MotionEvent.ACTION_DOWN:
			fiveEditActivity.clearWenziEffect();
			rotateImg.setVisibility(View.INVISIBLE);// 防止正在变换时，旋转图片遮挡文字区

			wenziWidth = textTalkRelative.getWidth();
			wenziHeight = textTalkRelative.getHeight();
			move_relative_width = moveRelative.getWidth();
			move_relative_height = moveRelative.getHeight();

			startDistance = (float) Math.sqrt((rotate_lastX - mPivotX)
					* (rotate_lastX - mPivotX) + (rotate_lastY - mPivotY)
					* (rotate_lastY - mPivotY));

			if (VersionUtils.hasHoneycomb()) {
				mRotation = moveRelative.getRotation();
				startDegree = mRotation
						- MathUtil.getDegree(rotate_lastX, rotate_lastY,
								mPivotX, mPivotY);
			}
			break;

		case MotionEvent.ACTION_MOVE:
			mRelativeLeft = mRelativeLeft
					+ (move_relative_width - moveRelative.getWidth()) / 2;
			mRelativeTop = mRelativeTop
					+ (move_relative_height - moveRelative.getHeight()) / 2;
			resizeTextView();
			break;

		case MotionEvent.ACTION_UP:
			rotateImg.setVisibility(View.VISIBLE);

			mRelativeLeft = mRelativeLeft
					+ (move_relative_width - moveRelative.getWidth()) / 2;
			mRelativeTop = mRelativeTop
					+ (move_relative_height - moveRelative.getHeight()) / 2;
			resizeTextView();

			// After the final resize the pivot moves to the new centre of the outer layout, in
			// screen Y.
			mPivotX = mRelativeLeft+moveRelative.getWidth()/2;
			mPivotY = mRelativeTop + moveRelative.getHeight()/2 + image_y;
			mTextWidth = rotate.getWidth();

			break;

		}

	}

	/* 拖动 */
	private boolean moveRalative(MotionEvent event) {

		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN:
			// Touch-down pauses the activity and selects this overlay. A tap on one that is
			// already selected sets isClick, which may open the text dialog on release.
			fiveEditActivity.pause(false);
			fiveEditActivity.clearWenziEffect();
			if (isSelected()) {
				isClick = true;
			} else {
				fiveEditActivity.releaseAllTextCtrl();
				fiveEditActivity.setActiveWenziManager(this);
				setSelect(true);
				moveRelative.bringToFront();
				fiveEditActivity.onBringToFont(this);
				isClick = false;
			}
			ralative_lastX = (int) event.getRawX();
			ralative_lastY = (int) event.getRawY();

			break;

		case MotionEvent.ACTION_MOVE:
			int tran_x = (int) event.getRawX() - ralative_lastX;
			int tran_y = (int) event.getRawY() - ralative_lastY;
			setRelativeLocation(moveRelative, tran_x, tran_y);// 设置拖到的位置
			// layout() moves the view at once without waiting for a layout pass.
			moveRelative.layout(mRelativeLeft, mRelativeTop, relative_right,
					relative_bottom);
			// Moving more than 2 px in either axis turns a tap into a drag.
			if (Math.abs(tran_x) > 2 || Math.abs(tran_y) > 2)
				isClick = false;
			ralative_lastX = (int) event.getRawX();
			ralative_lastY = (int) event.getRawY();

			break;

		case MotionEvent.ACTION_UP:
			tran_x = (int) event.getRawX() - ralative_lastX;
			tran_y = (int) event.getRawY() - ralative_lastY;
			setRelativeLocation(moveRelative, tran_x, tran_y);// 设置拖到的位置
			// The margins are written to the params so the next layout pass keeps the dropped
			// position.
			move_lf.leftMargin = mRelativeLeft;
			move_lf.topMargin = mRelativeTop;
			moveRelative.setLayoutParams(move_lf); // 放在新的位置上

			if (isClick) {
				TextInputDialog td = new TextInputDialog(fiveEditActivity);
				td.setWm(this);
				td.show();
			}
			break;

		}
		// Consuming every event keeps the MOVE and UP events coming to this view.
		return true;

	}

	/**
	 * Moves the view's edges by the delta, then clamps its centre inside the area. With NEW_WIDTH
	 * 720, width 200 and edges 700 to 900, the centre 800 becomes 720 with edges 620 to 820.
	 */
	private void setRelativeLocation(View v, int tran_x, int tran_y) {
		mRelativeLeft = v.getLeft() + tran_x;
		mRelativeTop = v.getTop() + tran_y;
		relative_right = v.getRight() + tran_x;
		relative_bottom = v.getBottom() + tran_y;

		// 防止移动过渡，其余的可以改变中心点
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
			mRelativeTop = NEW_HEIGHT-v.getHeight()/2;
			relative_bottom = NEW_HEIGHT+v.getHeight()/2;
		}
		// The pivot follows the new centre, with Y in screen coordinates.
		mPivotX = mRelativeLeft + v.getWidth() / 2;
		mPivotY = mRelativeTop + v.getHeight() / 2 + image_y;
	}

	void getTextInfo(VixTextInfo info) {
		info.mText = mText;
		info.mFont = mFont;
		info.mColor = mColor;
		info.mBgImage = mBgImage;
		info.mRelativeLeft = mRelativeLeft;
		info.mRelativeTop = mRelativeTop;
		info.mRotation = mRotation;
		info.mPivotX = mPivotX;
		// Pivot Y is saved without image_y, relative to the frame.
		info.mPivotY = mPivotY - image_y;
		info.mTextSize = mTextSize;
		info.mTextWidth = mTextWidth;
		// The size is read from the laid-out view, and mNewWidth and mNewHeight are updated too.
		info.mNewWidth = mNewWidth = textTalkRelative.getWidth();
		info.mNewHeight = mNewHeight = textTalkRelative.getHeight();
	}

	@SuppressLint("NewApi")
	void resetTransform(VixTextInfo info) {
		mRelativeLeft = info.mRelativeLeft;
		mRelativeTop = info.mRelativeTop;
		mRotation = info.mRotation;
		mPivotX = info.mPivotX;
		mPivotY = info.mPivotY + image_y;
		mTextSize = info.mTextSize;
		mTextWidth = info.mTextWidth;
		mNewWidth = info.mNewWidth;
		mNewHeight = info.mNewHeight;

		if (VersionUtils.hasHoneycomb()) {
			moveRelative.setRotation(mRotation);
		}

		RelativeLayout.LayoutParams lpTalk = new RelativeLayout.LayoutParams(
				mNewWidth, mNewHeight);
		lpTalk.addRule(RelativeLayout.CENTER_IN_PARENT);
		textTalkRelative.setLayoutParams(lpTalk);
		setTextSize(mTextSize);

		move_lf.leftMargin = mRelativeLeft;
		move_lf.topMargin = mRelativeTop;
		moveRelative.setLayoutParams(move_lf); // 缩放后的图文区放在新的位置上
	}
}
