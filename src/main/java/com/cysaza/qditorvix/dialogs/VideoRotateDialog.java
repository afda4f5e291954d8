/*
 * Shows the first frame of the first input video so the user can turn it in quarter steps and
 * place a fixed-ratio crop frame on it before editing. The rotate buttons redraw the frame from
 * the untouched original bitmap and step each input's transpose flag. The 4:3 and 16:9 buttons
 * build a draggable, resizable frame inside the image area. Confirm turns that frame into pixel
 * crop margins on every input and hands the list to TakeVideoActivity. degree, lastX/lastY,
 * crop_bounds and boundaryV are shared state: addMarquee and getCropBounds set them before any
 * drag or resize reads them.
 */
package com.cysaza.qditorvix.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.media.cysaza.Project;
import com.cysaza.qditorvix.R;
import com.cysaza.qditorvix.activity.TakeVideoActivity;

import java.io.File;
import java.util.ArrayList;

import lombok.SneakyThrows;

public class VideoRotateDialog extends Dialog implements View.OnClickListener {

	Bitmap oriBitmap;
	ImageView imageView;
	RelativeLayout marquee,marq_border;
	FrameLayout iv_container;
	TakeVideoActivity takeVideoActivity;
	ArrayList<Project.InputFile> filePaths;

	int degree = 0;
	int screenWidth = 0;
	/**
	 * cropped becomes 1 once a frame exists, so later rotations rebuild it. boundary is the pixel
	 * padding between the draggable border view and the visible marquee on the left and right.
	 * aspect 0 picks 4:3 and 1 picks 16:9.
	 */
	int cropped = 0, boundary = 16, aspect = 0;
	/**
	 * Height-over-width ratios of the crop frame, 0.75 and 0.5625.
	 */
	final double AS4_3 = 3 / 4d, AS16_9 = 9 / 16d;
	int lastX, lastY;
	double oriAspect;
	int oriWidth, oriHeight, oriOrientation;
	Rect crop_bounds;
	/**
	 * Vertical padding, equal to boundary times the frame ratio: 12 for 4:3 and 9 for 16:9 when
	 * boundary is 16.
	 */
	int boundaryV;
	public boolean fromIntent = false;

	public VideoRotateDialog(TakeVideoActivity takeVideoActivity,
			ArrayList<Project.InputFile> filePaths) {
		super(takeVideoActivity, R.style.DialogTheme);
		this.takeVideoActivity = takeVideoActivity;
		this.filePaths = filePaths;
	}

	@SuppressWarnings("deprecation")
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_iv_rotate);
		WindowManager m = getWindow().getWindowManager();
		Display d = m.getDefaultDisplay();
		Point size = new Point();
		d.getSize(size);
		screenWidth = size.x;
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width = screenWidth;
		// The image area is three quarters of the screen width, 810 on a 1080-wide screen, and the
		// window adds 140 pixels to that.
		lp.height = (int) (screenWidth * 0.75 + 140);
		Log.i("dialog","width "+screenWidth+" height "+lp.height+" screen 3/4 "+(screenWidth * 0.75));
		getWindow().setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
		getWindow().setAttributes(lp);
		setCanceledOnTouchOutside(false);
		// Back and outside taps are ignored, so the dialog closes only through delete or confirm.
		setCancelable(false);
		iv_container = (FrameLayout) findViewById(R.id.iv_container);
		LinearLayout.LayoutParams lpIvc = (LinearLayout.LayoutParams) iv_container
				.getLayoutParams();
		lpIvc.height = screenWidth * 3 / 4;
		iv_container.setLayoutParams(lpIvc);
		rotate_head = (LinearLayout) findViewById(R.id.rotate_head);
		imageView = (ImageView) findViewById(R.id.rotate_iv);
		FrameLayout.LayoutParams lpFrame = (FrameLayout.LayoutParams) imageView
				.getLayoutParams();
		lpFrame.width = screenWidth;
		lpFrame.height = (int) (screenWidth * 0.75);
		imageView.setLayoutParams(lpFrame);
		// With no inputs no frame is loaded and no button gets a listener.
		if (filePaths != null && filePaths.size() != 0) {
			initView();
		}
	}

	LinearLayout rotate_head;

	@SneakyThrows
	@SuppressLint("NewApi")
	private void initView() {
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		try {
			mmr.setDataSource(filePaths.get(0).url);
			oriBitmap = mmr.getFrameAtTime();
		} catch (IllegalArgumentException ex) {
			ex.printStackTrace();
			oriBitmap = null;
		}

		mmr.release();
		if (oriBitmap != null) {
			oriWidth = oriBitmap.getWidth();
			oriHeight = oriBitmap.getHeight();
			// The sides are swapped so that oriWidth is always the longer one. oriAspect and the
			// rotation cases below rely on that.
			if (oriHeight > oriWidth) {
				oriWidth = oriBitmap.getHeight();
				oriHeight = oriBitmap.getWidth() ;
			}
			String orient = filePaths.get(0).transpose;
			oriOrientation = getOrientation(orient);
			Log.i("dialog","bitmap width height "+oriBitmap.getWidth()+" "+oriBitmap.getHeight()+" "+orient);
			imageView.setImageBitmap(oriBitmap);
			findViewById(R.id.video_delete).setOnClickListener(this);
			findViewById(R.id.rotate_left).setOnClickListener(this);
			findViewById(R.id.rotate_right).setOnClickListener(this);
			findViewById(R.id.rotate_success).setOnClickListener(this);
			findViewById(R.id.crop_4_3).setOnClickListener(this);
			findViewById(R.id.crop_16_9).setOnClickListener(this);
			// This is the short side over the long side, so it is at most 1, for example 0.5625
			// for a 1920x1080 frame.
			oriAspect = (float) (1.0 * oriHeight / oriWidth);
			crop_bounds = new Rect();
		}
	}

	/**
	 * Unknown flags map to 0 degrees. A null flag throws.
	 */
	private int getOrientation(String orient) {
		return orient.equals("clock") ? 90 : orient.equals("flip") ? 180
				: orient.equals("cclock") ? 270 : 0;
	}

	/**
	 * Computes where the image sits inside the screenWidth by 0.75*screenWidth area, then widens
	 * that rect by the paddings to get the limits for the border view.
	 */
	private void getCropBounds() {

		double aspect = oriAspect;
		// After an odd number of quarter turns the displayed frame is taller than wide, so the
		// ratio is inverted.
		if (((oriOrientation + degree) % 180 != 0)) {
			aspect = 1 / aspect;
		}
		if (aspect > 0.75) {

			// Example: 1080 screen, 1920x1080 frame turned once: the ratio is 1.78, so width =
			// 810/1.78 = 455 and left = (1080-455)/2 = 312.
			int width = (int) (screenWidth * 0.75 / aspect);
			crop_bounds.top = 0;
			crop_bounds.bottom = (int) (screenWidth * 0.75);
			crop_bounds.left = (screenWidth - width) / 2;
			crop_bounds.right = crop_bounds.left + width;
		} else if (oriAspect < 0.75) {
			int height = (int) (screenWidth * aspect);
			crop_bounds.left = 0;
			crop_bounds.right = screenWidth;
			crop_bounds.top = (int) ((screenWidth * 0.75 - height) / 2);
			crop_bounds.bottom = crop_bounds.top + height;
		} else {
			crop_bounds.left = 0;
			crop_bounds.right = screenWidth;
			crop_bounds.top = 0;
			crop_bounds.bottom = (int) (screenWidth * 0.75);
		}
		// The marquee sits boundary and boundaryV inside the border view, so the border must be
		// allowed to reach this far past the image edges.
		crop_bounds.left -= boundary;
		crop_bounds.top -= boundaryV;
		crop_bounds.right += boundary;
		crop_bounds.bottom += boundaryV;
	}

	@SuppressLint("NewApi")
	private void addMarquee() {
		removeMarquee();
		// A frame is built only when the total rotation is an odd quarter turn. Otherwise
		// removeMarquee alone runs and any existing frame disappears.
		if (((oriOrientation + degree) % 180 != 0)) {
			// The default width is the displayed image width plus both paddings: 1080*0.75*0.5625
			// = 455, plus 32 gives 487. At 4:3 the height is then 365.
			int defaultWidth = (int) (iv_container.getWidth() * 0.75
					* oriAspect + boundary * 2);
			int defaultHeight = (int) (defaultWidth * getAspect());
			marq_border = new RelativeLayout(takeVideoActivity);
			iv_container.addView(marq_border);
			FrameLayout.LayoutParams blp = (FrameLayout.LayoutParams) marq_border.getLayoutParams();
			blp.width = defaultWidth;
			blp.height = defaultHeight;
			blp.leftMargin = (iv_container.getWidth() - defaultWidth) / 2;
			blp.topMargin = (iv_container.getHeight() - defaultHeight) / 2;
			marq_border.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					setMoveEvent(v, event);
					return true;
				}
			});
			marquee = new RelativeLayout(takeVideoActivity);
			marquee.setBackgroundResource(R.drawable.crop_marquee);
			marq_border.addView(marquee);
			RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) marquee.getLayoutParams();
			// boundaryV is set here because getCropBounds reads it at the end of this method.
			boundaryV = (int) (boundary * getAspect());
			rlp.leftMargin = rlp.rightMargin = boundary;
			rlp.topMargin = rlp.bottomMargin = boundaryV;
			rlp.width = RelativeLayout.LayoutParams.FILL_PARENT;
			rlp.height = RelativeLayout.LayoutParams.FILL_PARENT;
			marquee.setLayoutParams(rlp);
			scaleImage = new ImageView(takeVideoActivity);
			marq_border.addView(scaleImage);
			final RelativeLayout.LayoutParams scaleParams = (RelativeLayout.LayoutParams) scaleImage
					.getLayoutParams();
			scaleParams.width = 50;
			scaleParams.height = 50;
			scaleParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			scaleParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			scaleImage.setLayoutParams(scaleParams);
			scaleImage.setClickable(true);
			scaleImage.setBackgroundResource(R.drawable.marquee_scale);
			scaleImage.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					setScaleEvent(v, event);
					return true;
				}
			});
			// With cropped set, rotateView rebuilds the frame for each new orientation.
			cropped = 1;
			getCropBounds();
		}
	}

	private void removeMarquee() {
		if (marq_border != null && marquee != null) {
			marq_border.removeView(marquee);
			iv_container.removeView(marq_border);
			marquee = null;
			marq_border = null;
		}
	}

	@SuppressLint("NewApi")
	private void setMoveEvent(View v, MotionEvent event) {
		int x, y;
		// Raw screen coordinates keep the delta independent of the view moving under the finger.
		// lastX/lastY are shared with the resize handler, and each ACTION_DOWN resets them.
		x = (int) event.getRawX();
		y = (int) event.getRawY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastX = x;
			lastY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			moveMarquee(v, x, y);
			lastX = x;
			lastY = y;
			break;
		default:
			break;
		}
	}

	private ImageView scaleImage;

	@SuppressLint("NewApi")
	private void setScaleEvent(View v, MotionEvent event) {
		int x, y;
		x = (int) event.getRawX();
		y = (int) event.getRawY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			v.setPressed(true);
			lastX = x;
			lastY = y;
			break;
		case MotionEvent.ACTION_UP:
			v.setPressed(false);
			break;
		case MotionEvent.ACTION_MOVE:
			scaleMarquee(v, x, y);
			lastX = x;
			lastY = y;
			break;
		default:
			break;
		}
	}

	/**
	 * Shifts the border by the finger delta since the last event, keeping its size. It snaps back
	 * inside crop_bounds on any side it crosses. It positions the view through layout() and leaves
	 * its layout params unchanged.
	 */
	private void moveMarquee(View v, int x, int y) {
		int l, t, r, b;
		int offsetX = x - lastX, offsetY = y - lastY;
		l = v.getLeft() + offsetX;
		t = v.getTop() + offsetY;
		r = v.getRight() + offsetX;
		b = v.getBottom() + offsetY;
		if (l < crop_bounds.left)
			l = crop_bounds.left;
		if (t < crop_bounds.top)
			t = crop_bounds.top;
		if (r > crop_bounds.right)
			l = crop_bounds.right - v.getWidth();
		if (b > crop_bounds.bottom)
			t = crop_bounds.bottom - v.getHeight();
		v.layout(l, t, l + v.getWidth(), t + v.getHeight());
	}

	double getAspect() {
		return aspect == 0 ? AS4_3 : AS16_9;
	}

	private void scaleMarquee(View v, int x, int y) {
		int left = marq_border.getLeft(), right = marq_border.getRight(), top = marq_border
				.getTop(), bottom = marq_border.getBottom();
		// offsetYX expresses a vertical drag in width units so the two can be compared: at 4:3 a
		// 30-pixel drag down counts as 40.
		int offsetX = x - lastX, offsetY = y - lastY, offsetYX = (int) ((y - lastY) / getAspect());
		// The dominant axis sets the size and the other side follows from the ratio. Each is
		// clamped to crop_bounds, and the other side is recomputed when the clamp bites.
		if (offsetX > offsetYX) {
			right += offsetX;
			if (right > crop_bounds.right)
				right = crop_bounds.right;
			bottom = top + (int) ((right - left) * getAspect());
			if (bottom > crop_bounds.bottom) {
				bottom = crop_bounds.bottom;
				right = left + (int) ((bottom - top) / getAspect());
			}
		} else {
			bottom += offsetY;
			if (bottom > crop_bounds.bottom)
				bottom = crop_bounds.bottom;
			right = left + (int) ((bottom - top) / getAspect());
			if (right > crop_bounds.right) {
				right = crop_bounds.right;
				bottom = top + (int) ((right - left) * getAspect());
			}
		}
		// Resizes narrower than 200 pixels, or that would leave crop_bounds, are dropped, and the
		// border keeps its last size.
		if (right - left < 200) {
			return;
		}
		if (crop_bounds.contains(left, top, right, bottom))
			setBorderLayout(left, top, right, bottom);
	}

	/**
	 * Margins are written so that later layout passes keep the new size and position.
	 */
	void setBorderLayout(int left, int top, int right, int bottom) {
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) marq_border
				.getLayoutParams();
		lp.width = right - left;
		lp.height = bottom - top;
		lp.leftMargin = left;
		lp.topMargin = top;
		marq_border.setLayoutParams(lp);
		marq_border.requestLayout();
	}

	void fillCropInfo() {
		// Without a frame the inputs keep whatever crop values they already had.
		if (marquee == null) {
			return;
		}
		for (int i = 0; i < filePaths.size(); i++) {
			// Every input gets the same margins, scaled by the first video's frame size.
			int width = oriWidth, height = oriHeight, left = 0, right = 0, top = 0, bottom = 0;
			Rect imageRect = new Rect();
			Rect cropRect = new Rect();
			// imageRect is the displayed image and cropRect the visible marquee: both drop the
			// paddings from their border-sized rects.
			imageRect.left = crop_bounds.left + boundary;
			imageRect.right = crop_bounds.right - boundary;
			imageRect.top = crop_bounds.top + boundaryV;
			imageRect.bottom = crop_bounds.bottom - boundaryV;
			marq_border.getHitRect(cropRect);
			cropRect.left = cropRect.left + boundary;
			cropRect.right = cropRect.right - boundary;
			cropRect.top = cropRect.top + boundaryV;
			cropRect.bottom = cropRect.bottom - boundaryV;
			// Each case maps the screen-side gaps onto the source video's sides for the total
			// rotation. Margins are in source pixels.
			switch ((degree + oriOrientation) % 360) {
			case 0:
				left = (int) (width * 1.0 * (cropRect.left - imageRect.left) / imageRect
						.width());
				right = (int) (width * 1.0 * (imageRect.right - cropRect.right) / imageRect
						.width());
				top = (int) (height * 1.0 * (cropRect.top - imageRect.top) / imageRect
						.height());
				bottom = (int) (height * 1.0 * (imageRect.bottom - cropRect.bottom) / imageRect
						.height());
				break;
			case 90:
				// Example: oriWidth 1920, image height 810, marquee 81 below the image top gives
				// left = 1920*81/810 = 192.
				left = (int) (width * 1.0 * (cropRect.top - imageRect.top) / imageRect
						.height());
				right = (int) (width * 1.0 * (imageRect.bottom - cropRect.bottom) / imageRect
						.height());
				top = (int) (height * 1.0 * (imageRect.right - cropRect.right) / imageRect
						.width());
				bottom = (int) (height * 1.0 * (cropRect.left - imageRect.left) / imageRect
						.width());
				break;
			case 180:
				left = (int) (width * 1.0 * (imageRect.right - cropRect.right) / imageRect
						.width());
				right = (int) (width * 1.0 * (cropRect.left - imageRect.left) / imageRect
						.width());
				top = (int) (height * 1.0 * (imageRect.bottom - cropRect.bottom) / imageRect
						.height());
				bottom = (int) (height * 1.0 * (cropRect.top - imageRect.top) / imageRect
						.height());
				break;
			case 270:
				left = (int) (width * 1.0 * (imageRect.bottom - cropRect.bottom) / imageRect
						.height());
				right = (int) (width * 1.0 * (cropRect.top - imageRect.top) / imageRect
						.height());
				top = (int) (height * 1.0 * (cropRect.left - imageRect.left) / imageRect
						.width());
				bottom = (int) (height * 1.0 * (imageRect.right - cropRect.right) / imageRect
						.width());
				break;
			default:
				break;
			}
			filePaths.get(i).cropLeft = left;
			filePaths.get(i).cropRight = right;
			filePaths.get(i).cropTop = top;
			filePaths.get(i).cropBottom = bottom;
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.video_delete) {
			this.dismiss();
			for (Project.InputFile iFile : filePaths) {
				File tempFile = new File(iFile.url);
				// Files that came from an intent are left on disk.
				if (tempFile.exists() && !fromIntent) {
					tempFile.delete();
				}
			}
		} else if (id == R.id.rotate_left) {
			rotateView(false);
		} else if (id == R.id.rotate_right) {
			rotateView(true);
		} else if (id == R.id.rotate_success) {
			// The crop fields must be filled before the list is handed to the activity.
			fillCropInfo();
			takeVideoActivity.startEditVideoActivity(filePaths);
			this.dismiss();
		} else if (id == R.id.crop_4_3) {
			aspect = 0;
			addMarquee();
		} else if (id == R.id.crop_16_9) {
			aspect = 1;
			addMarquee();
		}
	}

	Matrix m = new Matrix();

	private void rotateView(boolean isClockWise) {
		// The reset means each redraw rotates the original bitmap by the total angle instead of
		// stacking turns.
		m.reset();
		if (isClockWise) {
			degree += 90;
			rotateRight();
		} else {
			degree -= 90;
			rotateLeft();
		}
		// Keeps degree within 0 to 270: for example -90 becomes 270, and 360 becomes 0.
		if (degree >= 360) {
			degree %= 360;
		}
		if (degree < 0) {
			degree = degree + 360;
		}
		m.postRotate(degree);
		Bitmap bitRotate = Bitmap.createBitmap(oriBitmap, 0, 0,
				oriBitmap.getWidth(), oriBitmap.getHeight(), m, true);
		imageView.setImageBitmap(bitRotate);
		if (cropped > 0)
			addMarquee();
	}

	/**
	 * video is rotated right,rotate the flag
	 * */
	private void rotateRight() {
		// Steps none to clock to flip to cclock and back to none. Unknown flags are left
		// unchanged.
		for (Project.InputFile rotateInput : filePaths) {

			if (rotateInput.transpose.equals("cclock")) {
				rotateInput.transpose = "none";
			} else if (rotateInput.transpose.equals("none")) {
				rotateInput.transpose = "clock";
			} else if (rotateInput.transpose.equals("clock")) {
				rotateInput.transpose = "flip";
			} else if (rotateInput.transpose.equals("flip")) {
				rotateInput.transpose = "cclock";
			}
		}
	}

	/**
	 * video is rotated left,rotate the flag
	 * */
	private void rotateLeft() {

		// The reverse cycle of rotateRight, so a left turn after a right turn restores the flag.
		for (Project.InputFile rotateInput : filePaths) {

			if (rotateInput.transpose.equals("clock")) {
				rotateInput.transpose = "none";
			} else if (rotateInput.transpose.equals("none")) {
				rotateInput.transpose = "cclock";
			} else if (rotateInput.transpose.equals("cclock")) {
				rotateInput.transpose = "flip";
			} else if (rotateInput.transpose.equals("flip")) {
				rotateInput.transpose = "clock";
			}
		}
	}
}
