/*
 * Tracks autofocus for a capture screen and colours the ring inside a RotateLayout. Taps, shutter
 * presses and snap requests move one state through idle, focusing, focusing with a snap waiting,
 * success and fail. The camera work goes to the Listener, whose focus result must come back
 * through onAutoFocus. Until initialize runs, the shutter, snap, touch and indicator methods
 * return at once. Without initializeParameters, taps count as lacking autofocus and the focus mode
 * counts as auto.
 */
package com.cysaza.qditorvixww.focusmode.old;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.cysaza.qditorvixww.focusmode.RotateLayout;
import com.cysaza.qditorvixww.ui.VideoPreview;

import java.util.List;

/**
 * Focus state machine of the capture screens: tap to focus, half-press focus and snap after
 * focus. The indicator (the child of the RotateLayout) is a ring: white while focusing, green
 * when focused, red when focusing failed; hidden when idle.
 */
public class FocusManager {
	/**
	 * Values of mState; STATE_FOCUSING_SNAP_ON_FINISH is a focus run with a snap waiting on its
	 * result.
	 */
	private static final int STATE_IDLE = 0;
	private static final int STATE_FOCUSING = 1;
	private static final int STATE_FOCUSING_SNAP_ON_FINISH = 2;
	private static final int STATE_SUCCESS = 3;
	private static final int STATE_FAIL = 4;

	private static final int RESET_TOUCH_FOCUS = 0;
	private static final int RESET_TOUCH_FOCUS_DELAY = 3000;
	private static final int INDICATOR_DP = 70;

	public interface Listener {
		void autoFocus();

		void cancelAutoFocus();

		boolean capture();

		void startFaceDetection();

		void stopFaceDetection();

		void setFocusParameters();
	}

	private final String[] mDefaultFocusModes;
	private int mState = STATE_IDLE;
	private boolean mInitialized;
	private boolean mAutoFocusSupported;
	private boolean mTouched;
	/**
	 * Pixels added to the indicator's top margin after the tap point is clamped to the preview.
	 */
	private int mVideoViewTopMargin;
	private Camera.Parameters mParameters;
	private RotateLayout mFocusFrame;
	private View mPreview;
	private Listener mListener;
	private GradientDrawable mRing;

	/**
	 * Runs RESET_TOUCH_FOCUS_DELAY ms after a tapped focus: ends it, which recenters and hides the
	 * ring, and resumes face detection.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == RESET_TOUCH_FOCUS) {
				cancelAutoFocus();
				mListener.startFaceDetection();
			}
		}
	};

	public FocusManager(String[] defaultFocusModes) {
		mDefaultFocusModes = defaultFocusModes;
	}

	public void initializeParameters(Camera.Parameters parameters) {
		mParameters = parameters;
		List<String> modes = parameters.getSupportedFocusModes();
		mAutoFocusSupported = modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_AUTO);
	}

	public void initialize(RotateLayout frame, VideoPreview preview, Listener listener,
			boolean mirror, int orientation) {
		mFocusFrame = frame;
		mPreview = preview;
		mListener = listener;
		// Built once and reused on later initialize calls; 70 dp is 140 px at density 2.
		if (mRing == null) {
			int size = (int) (INDICATOR_DP * frame.getResources().getDisplayMetrics().density);
			mRing = new GradientDrawable();
			mRing.setShape(GradientDrawable.OVAL);
			mRing.setSize(size, size);
		}
		// An empty frame carries the ring itself.
		View indicator = frame.getChild() != null ? frame.getChild() : frame;
		indicator.setBackgroundDrawable(mRing);
		frame.setOrientation(orientation);
		mInitialized = true;
	}

	public void setVideoViewTopMargin(int px) {
		mVideoViewTopMargin = px;
	}

	public void onPreviewStarted() {
		mState = STATE_IDLE;
	}

	public void onCameraReleased() {
		mState = STATE_IDLE;
		resetTouchFocus();
	}

	public void onShutterDown() {
		if (!mInitialized)
			return;
		// A success or fail result already in hand is kept for the shot; any other state starts a
		// new run.
		if (needAutoFocusCall() && mState != STATE_SUCCESS && mState != STATE_FAIL)
			autoFocus();
	}

	public void onShutterUp() {
		if (!mInitialized)
			return;
		// A waiting snap is not in this list, so releasing the shutter does not drop it.
		if (needAutoFocusCall() && (mState == STATE_FOCUSING || mState == STATE_SUCCESS
				|| mState == STATE_FAIL))
			cancelAutoFocus();
	}

	/** take the picture now, or as soon as the running focus ends */
	public void doSnap() {
		if (!mInitialized)
			return;
		// With no autofocus mode or no run going, the shot is taken now; a running focus defers it
		// to onAutoFocus, and a repeat while one waits is ignored.
		if (!needAutoFocusCall() || mState == STATE_SUCCESS || mState == STATE_FAIL
				|| mState == STATE_IDLE)
			capture();
		else if (mState == STATE_FOCUSING)
			mState = STATE_FOCUSING_SNAP_ON_FINISH;
	}

	public boolean isFocusingSnapOnFinish() {
		return mState == STATE_FOCUSING_SNAP_ON_FINISH;
	}

	/**
	 * End of a focus run. snapAllowed: a pending snap may be taken (photo screen).
	 */
	public void onAutoFocus(boolean focused, boolean snapAllowed) {
		// Without snapAllowed a waiting snap only shows its result. A result arriving in any other
		// state, as after a cancel, is ignored.
		if (mState == STATE_FOCUSING_SNAP_ON_FINISH) {
			mState = focused ? STATE_SUCCESS : STATE_FAIL;
			updateFocusUI();
			if (snapAllowed)
				capture();
		} else if (mState == STATE_FOCUSING) {
			mState = focused ? STATE_SUCCESS : STATE_FAIL;
			updateFocusUI();
			// Only a tapped focus schedules the reset; a shutter focus keeps its ring until
			// cancelled.
			if (mTouched)
				mHandler.sendEmptyMessageDelayed(RESET_TOUCH_FOCUS, RESET_TOUCH_FOCUS_DELAY);
		}
	}

	public void onShutter() {
		resetTouchFocus();
	}

	/** tap on the preview: focus there */
	public boolean onTouch(MotionEvent e) {
		// Taps are refused while a snap waits for focus.
		if (!mInitialized || mState == STATE_FOCUSING_SNAP_ON_FINISH)
			return false;
		// cancelAutoFocus clears mTouched, which is set again below.
		if (mTouched && (mState == STATE_FOCUSING || mState == STATE_SUCCESS || mState == STATE_FAIL))
			cancelAutoFocus();

		int w = mFocusFrame.getWidth();
		int h = mFocusFrame.getHeight();
		// Centres the frame on the tap within the preview: with a 200 px frame on a 1080 px
		// preview, a tap at x 50 gives -50, clamped to 0, and a tap at x 1050 gives 950, clamped
		// to 880.
		int left = clamp((int) e.getX() - w / 2, 0, mPreview.getWidth() - w);
		int top = clamp((int) e.getY() - h / 2, 0, mPreview.getHeight() - h) + mVideoViewTopMargin;
		ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) mFocusFrame.getLayoutParams();
		p.setMargins(left, top, 0, 0);
		// The centring rule or gravity would override the margins, so it is cleared for whichever
		// layout holds the frame.
		if (p instanceof RelativeLayout.LayoutParams)
			((RelativeLayout.LayoutParams) p).removeRule(RelativeLayout.CENTER_IN_PARENT);
		else if (p instanceof FrameLayout.LayoutParams)
			((FrameLayout.LayoutParams) p).gravity = Gravity.LEFT | Gravity.TOP;
		mFocusFrame.requestLayout();
		mTouched = true;

		mListener.stopFaceDetection();
		mListener.setFocusParameters();
		// Without autofocus the ring only shows at the tap, and the reset is rescheduled so each
		// tap gets the full delay.
		if (mAutoFocusSupported) {
			autoFocus();
		} else {
			updateFocusUI();
			mHandler.removeMessages(RESET_TOUCH_FOCUS);
			mHandler.sendEmptyMessageDelayed(RESET_TOUCH_FOCUS, RESET_TOUCH_FOCUS_DELAY);
		}
		return true;
	}

	/** puts the indicator back in the middle */
	public void resetTouchFocus() {
		if (!mInitialized)
			return;
		ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) mFocusFrame.getLayoutParams();
		p.setMargins(0, 0, 0, 0);
		if (p instanceof RelativeLayout.LayoutParams)
			((RelativeLayout.LayoutParams) p).addRule(RelativeLayout.CENTER_IN_PARENT);
		else if (p instanceof FrameLayout.LayoutParams)
			((FrameLayout.LayoutParams) p).gravity = Gravity.CENTER;
		mFocusFrame.requestLayout();
		mTouched = false;
		updateFocusUI();
	}

	public void removeMessages() {
		mHandler.removeMessages(RESET_TOUCH_FOCUS);
	}

	/**
	 * Drops a pending reset so it cannot cancel the run just started.
	 */
	private void autoFocus() {
		mListener.autoFocus();
		mState = STATE_FOCUSING;
		updateFocusUI();
		mHandler.removeMessages(RESET_TOUCH_FOCUS);
	}

	private void cancelAutoFocus() {
		mListener.cancelAutoFocus();
		mState = STATE_IDLE;
		resetTouchFocus();
		mHandler.removeMessages(RESET_TOUCH_FOCUS);
	}

	private void capture() {
		// When the listener reports no capture, the state and any pending reset are kept.
		if (mListener.capture()) {
			mState = STATE_IDLE;
			mHandler.removeMessages(RESET_TOUCH_FOCUS);
		}
	}

	private void updateFocusUI() {
		if (!mInitialized)
			return;
		// The 3 dp stroke is green on success, red on failure, and white while focusing or when
		// idle after a tap.
		if (mState == STATE_IDLE && !mTouched) {
			mFocusFrame.setVisibility(View.INVISIBLE);
			return;
		}
		int color = mState == STATE_SUCCESS ? Color.GREEN : mState == STATE_FAIL ? Color.RED : Color.WHITE;
		mRing.setStroke((int) (3 * mFocusFrame.getResources().getDisplayMetrics().density), color);
		mFocusFrame.setVisibility(View.VISIBLE);
	}

	/** the mode the default list prefers among the supported ones; auto after a tap */
	private String getFocusMode() {
		if (mParameters == null)
			return Camera.Parameters.FOCUS_MODE_AUTO;
		List<String> supported = mParameters.getSupportedFocusModes();
		if (mAutoFocusSupported && mTouched)
			return Camera.Parameters.FOCUS_MODE_AUTO;
		// The first default mode the camera supports wins; failing all, the current mode.
		for (String mode : mDefaultFocusModes)
			if (supported != null && supported.contains(mode))
				return mode;
		return mParameters.getFocusMode();
	}

	private boolean needAutoFocusCall() {
		String mode = getFocusMode();
		// Infinity, fixed and extended-depth modes cannot run autofocus, so the shutter and snap
		// skip it.
		return !(Camera.Parameters.FOCUS_MODE_INFINITY.equals(mode)
				|| Camera.Parameters.FOCUS_MODE_FIXED.equals(mode)
				|| Camera.Parameters.FOCUS_MODE_EDOF.equals(mode));
	}

	private static int clamp(int v, int min, int max) {
		// When max is below min, as with a preview smaller than the frame, min wins.
		return Math.max(min, Math.min(v, max));
	}
}
