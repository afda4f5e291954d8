/*
 * Runs the photo-taking screen: it sizes a preview surface from the screen width and a 4:3 or 16:9
 * ratio, opens a camera through CameraManager when the surface is created or the activity resumes,
 * and hands shots and focus requests to PhotoManager, with FocusManager driving touch focus where
 * it exists. Zoom comes from pinch gestures, the volume keys, the minus and plus buttons and the
 * vertical seek bar, and every path updates mZoomValue and the camera's zoom parameter, smoothly
 * on the non-bar paths when the camera supports it. An orientation listener rotates the control
 * icons to the rounded device angle. onPause releases the camera and frees the photo manager, and
 * onResume or surfaceCreated opens it again.
 */
package com.cysaza.qditorvix.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Camera.OnZoomChangeListener;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Toast;

import com.cysaza.qditorvix.R;
import com.cysaza.qditorvix.application.BanbanApp;
import com.cysaza.qditorvix.photo.CameraManager;
import com.cysaza.qditorvix.photo.PhotoManager;
import com.cysaza.qditorvix.util.BitmapUtil;
import com.cysaza.qditorvix.util.PhoneUtil;
import com.cysaza.qditorvix.util.VersionUtils;
import com.cysaza.qditorvixww.focusmode.RotateLayout;
import com.cysaza.qditorvixww.focusmode.old.FocusManager;
import com.cysaza.qditorvixww.ui.RotateImageView;
import com.cysaza.qditorvixww.ui.RotateImageView.OnShutterButtonListener;
import com.cysaza.qditorvixww.ui.Switcher;
import com.cysaza.qditorvixww.ui.Switcher.OnSwitchListener;
import com.cysaza.qditorvixww.ui.VerticalSeekBar;
import com.cysaza.qditorvixww.ui.VideoPreview;

import java.io.IOException;
import java.util.List;

/**
 * 拍照界面
 */
public class TakePhoneActivity extends Activity implements
		SurfaceHolder.Callback, OnClickListener, OnTouchListener, FocusManager.Listener,
		OnShutterButtonListener, OnSeekBarChangeListener {
	/**
	 * Set by openCamera and set back to null whenever the camera is released in onPause,
	 * switchCamera or after a failed open.
	 */
	Camera camera;
	VideoPreview videoView;
	BanbanApp app;
	RotateImageView rivHome, rivCountdown, rivFlashmode, rivSound, rivSet,
			sbTakePhoto, rivScale, rivLastThumb;
	SurfaceHolder surfaceHolder;
	
	/**
	 * Worked out in surfaceChanged from the camera's flash modes, and it gates the flash button in
	 * onClick.
	 */
	boolean isFlashSupport;
	AudioManager mAudioManager;
	GestureDetector mGestureDetector;
	RotateLayout mFocusFrame;// 聚焦图标框
	Drawable dFlashOn, dFlashOff, dHasSound, dNoSound;
	private OrientationEventListener mOrientationListener; // 方向变化监听器
	PhotoManager photoMgr;
	/**
	 * Guards initializeFirstTime so the orientation listener is built only once per activity
	 * instance, though onResume and onConfigurationChanged both call it.
	 */
	private boolean mFirstTimeInitialized; // 用于标识是否初始化
	private boolean mIsImageCaptureIntent; // 用于标志拍照类型是否通过意图启动
	
	/***************************zoom*******************************************/
	private boolean mZoomSupported; // 是否支持缩放
	private boolean mSmoothZoomSupported; // 是否支持平滑缩放
	private int mZoomMax; // 最大缩放级别
	private int mStateZoom;
	/**
	 * Current zoom level; the touch and key handlers keep it within 0..mZoomMax before they call
	 * the zoom helpers, and the smooth-zoom listener overwrites it with the level the camera
	 * reports.
	 */
	private int mZoomValue; // 当前缩放级别
	/**
	 * Level the latest smooth-zoom request aims for; the zoom listener restarts smooth zoom toward
	 * it when a stop lands on another level.
	 */
	private int mTargetZoomValue; // 缩放目标值
	/**
	 * True while a smooth zoom runs or still owes a restart toward mTargetZoomValue; the zoom
	 * listener clears it once a stop lands on the target.
	 */
	private boolean mSmoothZooming; // 平滑缩放进行中
	/**
	 * Pointer distance at the previous pinch event; each two-finger move is compared with it and
	 * then replaces it, so any change in distance moves zoom by exactly one level.
	 */
	float oldDist;
	PointF midPoint;
	
	private final double FOURTHREE = (double) 4 / 3;// 视频显示的图像的比例（4：3模式）
	private final double SIXTEENNINE = (double) 16 / 9;// 视频显示的图像的比例（16：9模式）
	/**
	 * Height-per-width ratio used to size the preview box: on a screen 1080 pixels wide, 4:3 gives
	 * 1080 * 4 / 3 = 1440 pixels of height.
	 */
	double widthHeightScale = FOURTHREE;// 初始默认比例

	/**
	 * Switcher states: PHOTO (true) is set on the switcher at start, and a change to the other
	 * side leaves for the video screen.
	 */
	private final boolean VIDEO = false;
	private final boolean PHOTO = true;
	/**
	 * A switch to the off side starts TakeVideoActivity and finishes this screen; the on side is
	 * this photo screen, so nothing is needed, and both branches report the change as accepted.
	 */
	private OnSwitchListener swithListener = new OnSwitchListener() {

		@Override
		public boolean onSwitchChanged(Switcher source, boolean onOff) {
			if (!onOff) {
				return switchToVideoMode();
			} else {
				return true;
			}

		}
	};

	Switcher switcher;

	/**
	 * Last rounded device angle in degrees; it rotates the icons and is passed to FocusManager and
	 * to PhotoManager.takePhoto.
	 */
	private int mLastOrientation = 0; // P = 0, S = 90, R = 180, L = 270
	/**
	 * Camera index, toggled between 0 and 1 by switchCamera and passed to CameraManager.open and
	 * each new PhotoManager.
	 */
	int camIdx = 0;
	/**
	 * Flash choice loaded from the app setting in initions, flipped by the flash button and
	 * written back to the app setting.
	 */
	private boolean isFlashMode = false;
	private int mZoomLevel = 0;
	/**
	 * Set when the power key is pressed; it makes onPause hide the preview and onResume show it
	 * again and clear the flag.
	 */
	boolean leaveCurrentPage = false;


	/**
	 * Starts true; each path that finishes or opens another screen sets it false. While it is
	 * true, onPause hides the preview view and onResume shows it again and sets it back to true.
	 */
	boolean unTouched = true;
	 //缩放控制
    VerticalSeekBar verticalSeekBar;
	
    /**************************** Focus&&Capture **********************************/
    private static final int PREVIEW_STOPPED = 0;
    private static final int IDLE = 1;
    private static final int FOCUSING = 2;
    private static final int SNAPSHOT_IN_PROGRESS = 3;
    /**
     * Checked by capture and onShutterButtonClick so that a shot is refused or deferred while a
     * snapshot is under way.
     */
    private int mCameraState = PREVIEW_STOPPED;
	/**
	 * Built only on Ice Cream Sandwich or newer; otherwise it stays null, and every use here
	 * checks for that, so focus handling is skipped.
	 */
	FocusManager mFocusManager;    
    /**
     * Set true when a shutter click arrives while focusing or a snapshot is under way, and false
     * when the shot is taken at once.
     */
    private boolean mSnapshotOnIdle = false;
    
	/**
	 * Keeps the screen on for the camera, builds the focus manager and gesture detector, then
	 * wires up the views; initions needs both the content view and mFocusManager, because it hands
	 * the preview's top margin to the manager.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_photo);
		app = (BanbanApp) getApplication();
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		String[] defaultFocusModes = getResources().getStringArray(R.array.pref_camera_focusmode_default_array);
		if(VersionUtils.hasIceCreamSandwich()){
			mFocusManager  = new FocusManager(defaultFocusModes);
			}
		mGestureDetector = new GestureDetector(this, new ZoomGestureListener());
		initions();

		Toast.makeText(this, R.string.video_toast, Toast.LENGTH_LONG).show();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Masking off the pointer index lets ACTION_POINTER_DOWN and ACTION_POINTER_UP match
		// whichever finger caused them.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			break;
		// A non-primary pointer has gone down.
		case MotionEvent.ACTION_POINTER_DOWN:
			// The pinch baseline is recorded only when exactly two fingers are down, because
			// spacing reads pointers 0 and 1.
			if (event.getPointerCount() == 2) {
				oldDist = spacing(event);
				midPoint = new PointF();
				midPoint(midPoint, event);
			}
			break;
		// 双指移动时按距离变化缩放
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() == 2) {
				float newDist = spacing(event);
				// Example: oldDist 200 and newDist 230 give 30, so the level rises by one if it is
				// below mZoomMax; the next move then compares against 230.
				float value = newDist - oldDist;
				if (value > 0) {
					if (mZoomValue < mZoomMax) {
						mZoomValue++;
						GestureZoomIn();
					}
				} else if (value < 0) {
					if (mZoomValue > 0) {
						mZoomValue--;
						GestureZoomOut();
					}
				}
				oldDist = newDist;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			break;
		}
		// Every event also reaches the gesture detector so a single tap can trigger touch focus;
		// returning true keeps the rest of the gesture coming to this listener.
		mGestureDetector.onTouchEvent(event);
		return true;
	}

	/**
	 * Straight-line distance between the first two pointers; fingers at (0,0) and (30,40) give 50.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	/**
	 * Writes the average of the first two pointer positions into the given point; fingers at (0,0)
	 * and (30,40) give (15,20).
	 */
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	/**
	 * Autofocus results go on to the focus manager only when one exists.
	 */
	public void onAutoFocus(boolean focused) {
		if(mFocusManager != null)
		mFocusManager.onAutoFocus(focused, true);
	}


	public void onShutter() {
		if (mFocusManager != null)
		mFocusManager.onShutter();
	}

	/**
	 * Looks up and wires every view, sizes and centres the preview box, and sets each icon's
	 * starting image from stored settings; it must run after setContentView.
	 */
	private void initions() {

		verticalSeekBar = (VerticalSeekBar) findViewById(R.id.verticalSb);
		verticalSeekBar.setOnSeekBarChangeListener(this);
		findViewById(R.id.iv_minius).setOnClickListener(this);
		findViewById(R.id.iv_plus).setOnClickListener(this);
		
		mFocusFrame = (RotateLayout) findViewById(R.id.focus_indicator_rotate_layout);
		
		videoView = (VideoPreview) findViewById(R.id.videoView);

		videoView.setOnTouchListener(this);
		cameraSet = (LinearLayout) findViewById(R.id.camera_setting);
		cameraBottom = (RelativeLayout) findViewById(R.id.camera_button);
		cameraSet.setOnClickListener(this);
		cameraBottom.setOnClickListener(this);

		// The preview box takes the full screen width, and its top margin tells the focus manager
		// where the preview starts: with a 1920-pixel-high screen and a 1440-pixel box the margin
		// is (1920 - 1440) / 2 = 240.
		int width = getScreenSize()[0];
		int heigth = (int) (width * widthHeightScale);
		Log.i("view", "width " + width + " height " + heigth);
		LayoutParams lpVideoView = new LayoutParams(width, heigth);
		lpVideoView.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		videoView.setLayoutParams(lpVideoView);
		if(mFocusManager != null)
		mFocusManager.setVideoViewTopMargin((getScreenSize()[1] - heigth)/2);

		surfaceHolder = videoView.getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		switcher = (Switcher) findViewById(R.id.camera_switch);
		switcher.setOnSwitchListener(swithListener);
		// Sets the switcher to the photo side to match this screen.
		switcher.setSwitch(PHOTO);

		rivHome = (RotateImageView) findViewById(R.id.riv_home);
		rivCountdown = (RotateImageView) findViewById(R.id.riv_countdown);
		rivCountdown.setVisibility(View.INVISIBLE);

		rivFlashmode = (RotateImageView) findViewById(R.id.riv_flashmode);
		isFlashMode = app.getPhotoFlashMode();

		// The flash icon follows the stored setting, because no camera is open yet to ask.
		String mode = getFlashMode(isFlashMode);
		dFlashOn = getResources().getDrawable(R.drawable.iv_flash_on_bg);
		dFlashOff = getResources().getDrawable(R.drawable.iv_flash_off_bg);
		if (mode.equals(Parameters.FLASH_MODE_ON)) {
			rivFlashmode.setImageDrawable(dFlashOn);
		} else {
			rivFlashmode.setImageDrawable(dFlashOff);
		}

		rivSound = (RotateImageView) findViewById(R.id.riv_soundajust);
		rivSound.setVisibility(View.INVISIBLE);

		rivSet = (RotateImageView) findViewById(R.id.riv_setting);

		rivHome.setOnClickListener(this);
		rivCountdown.setOnClickListener(this);
		rivFlashmode.setOnClickListener(this);
		rivSound.setOnClickListener(this);
		rivSet.setOnClickListener(this);

		rivLastThumb = (RotateImageView) findViewById(R.id.pic_thumb);
		rivLastThumb.setEnabled(false);
		rivLastThumb.setOnClickListener(this);

		dHasSound = getResources().getDrawable(R.drawable.iv_has_sound_bg);
		dNoSound = getResources().getDrawable(R.drawable.iv_no_sound_bg);
		// The sound icon starts muted when the phone's ringer is silent.
		rivSound.setImageDrawable((mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT)
						? dNoSound : dHasSound);

		sbTakePhoto = (RotateImageView) findViewById(R.id.shutter_button);
		sbTakePhoto.setOnShutterButtonListener(this);

		rivScale = (RotateImageView) findViewById(R.id.camera_scale);
		rivScale.setOnClickListener(this);
		findViewById(R.id.iv_switch_camera).setOnClickListener(this);
		
		/**
		 * 初始化旋转图标的角度
		 */
		setFirstOrientationIndicator();
	}
	
	/**
	 * Needs an open camera because it reads its parameters; openCamera calls it on each open, so
	 * touch focus starts again after a release or a camera switch.
	 */
	@SuppressWarnings("deprecation")
	private void initializeFocusManager() { 
		if (mFocusManager != null) {
			mFocusManager.onPreviewStarted();
			mFocusManager.initializeParameters(camera.getParameters());
			mFocusManager.initialize(mFocusFrame, videoView, this, false, mLastOrientation);
			mFocusManager.resetTouchFocus();
		}
	}
	
	/**
	 * Starts every rotating icon upright until the orientation listener reports an angle.
	 */
	private void setFirstOrientationIndicator() {
		rivScale.setDegree(0);
		rivHome.setDegree(0);
		rivCountdown.setDegree(0);
		rivFlashmode.setDegree(0);
		rivSound.setDegree(0);
		rivSet.setDegree(0);
		sbTakePhoto.setDegree(0);
		rivLastThumb.setDegree(0);
	}

	/**
	 * Clearing unTouched keeps onPause from hiding the preview as this screen leaves; the zero
	 * transition makes the swap to the video screen instant.
	 */
	private boolean switchToVideoMode() {

		unTouched = false;
		Intent iVideo = new Intent(this, TakeVideoActivity.class);
		startActivity(iVideo);
		this.overridePendingTransition(0, 0);
		finish();
		
		return true;
	}


	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

	}


	/**
	 * Builds and enables the orientation listener once; later calls leave it alone.
	 */
	private void initializeFirstTime() {

		if (!mFirstTimeInitialized) {
			mOrientationListener = new OrientationEventListener(this) {

				@SuppressLint("NewApi")
				@Override
				public void onOrientationChanged(int orientation) {// 改变默认的旋转角度

					if (orientation == ORIENTATION_UNKNOWN)
						return;
					// Unknown angles are ignored, and the icons are rotated only when the rounded
					// angle changes, so small tilts cause no redraw.
					int newOrientation = BitmapUtil.roundOrientation(orientation);// 转换角度

					if (newOrientation != mLastOrientation) {
						mLastOrientation = newOrientation;
						if(!mIsImageCaptureIntent)
							setOrientationIndicator(mLastOrientation); // 设置图标旋转角度
					}
				}
			};
			mOrientationListener.enable();
			mFirstTimeInitialized = true;
		}
	}

	LinearLayout cameraSet;
	RelativeLayout cameraBottom;

	/**
	 * Enabling here pairs with the disable in onPause; initializeFirstTime runs first so the
	 * listener exists on the first resume.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		initializeFirstTime();
		mOrientationListener.enable();
		// surfaceCreated also calls startCameraIfNull, so whichever comes first opens the camera
		// and the other does nothing.
		startCameraIfNull(camIdx);

		if (leaveCurrentPage || unTouched) {
			videoView.setVisibility(View.VISIBLE);
			leaveCurrentPage = false;
			unTouched = true;
		}
	}

	/**
	 * Opens the camera at the given index only if none is open, so repeated calls do not open it
	 * twice.
	 */
	private void startCameraIfNull(int idx) { // 打开相机
		if (camera == null) 			
			openCamera(surfaceHolder, idx);
	}

	/**
	 * Toggles between indices 0 and 1, releases the current camera and opens the other; photoMgr
	 * is dropped because it was built with the old camera and index, and the next shot builds a
	 * new one.
	 */
	private void switchCamera() {
		if (camIdx == 0)
			camIdx = 1;
		else if (camIdx == 1)
			camIdx = 0;		
		if (camera != null) {
			CameraManager.instance().release();
			camera = null;
		}
		openCamera(surfaceHolder, camIdx);		
		photoMgr = null;
	}

	/**
	 * Frees the photo manager and releases the camera before telling the focus manager, so another
	 * app can use the camera while this screen is paused.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (photoMgr != null) {
			photoMgr.freeResource();
			photoMgr = null;
		}
		if (camera != null) {
			CameraManager.instance().release();
			camera = null;
			if(mFocusManager!=null)
			mFocusManager.onCameraReleased();
		}
		if(mFocusManager != null)
			mFocusManager.removeMessages();
		// onResume enables the orientation listener again.
		mOrientationListener.disable();
		if (leaveCurrentPage || unTouched) {
			videoView.setVisibility(View.GONE);
		}
	}


	/**
	 * The listener is made here too in case a configuration change comes before the first resume.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		initializeFirstTime();
	}

	/**
	 * Applies the same angle to every rotating icon so they stay upright as the phone turns.
	 */
	private void setOrientationIndicator(int degree) { // 设置各组件旋转角度
		rivScale.setDegree(degree);
		rivHome.setDegree(degree);
		rivCountdown.setDegree(degree);
		rivFlashmode.setDegree(degree);
		rivSound.setDegree(degree);
		rivSet.setDegree(degree);
		sbTakePhoto.setDegree(degree);
		rivLastThumb.setDegree(degree);
	}

	/**
	 * Shows a small thumbnail of the picture, enables the thumbnail button that leads to the
	 * import screen, and restarts the preview; it expects an open camera.
	 */
	public void retakePic(Bitmap pic) {
		rivLastThumb.setImageBitmap(BitmapUtil.createSmallThumb(pic));
		rivLastThumb.setEnabled(true);
		camera.stopPreview();
		camera.startPreview();
	}

	/**
	 * Maps the flash choice to the camera's on or off mode string.
	 */
	private String getFlashMode(boolean isFlashOn) {
		String mode = null;
		if (isFlashOn) {
			mode = Parameters.FLASH_MODE_ON;
		} else {
			mode = Parameters.FLASH_MODE_OFF;
		}
		return mode;
	}

	/**
	 * For the new surface size it picks preview and picture sizes matching widthHeightScale, sets
	 * JPEG at quality 100 and the stored flash mode, and works out flash support.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		if (camera != null) {
			Parameters parameters = camera.getParameters();
			List<Size> prevSize = parameters.getSupportedPreviewSizes();
			Size optimalSize = PhoneUtil.getOptimalPreviewSize(prevSize, width,
					height, widthHeightScale);
			parameters.setPreviewSize(optimalSize.width, optimalSize.height);
			Log.i("view", "preview size " + optimalSize.width + "  " + optimalSize.height);
			parameters.setPictureFormat(PixelFormat.JPEG);
			parameters.setJpegQuality(100);
			List<String> flashModes = parameters.getSupportedFlashModes();

			// Example: a list holding only "off" means no flash, while "off", "on" and "auto" mean
			// flash is supported.
			if (flashModes == null
					|| (flashModes.size() == 1 && flashModes.get(0).equals(
							Parameters.FLASH_MODE_OFF))) {
				isFlashSupport = false;
			} else {
				isFlashSupport = true;
			}

			String mode = getFlashMode(app.getPhotoFlashMode());
			parameters.setFlashMode(mode);
			// The same list variable is reused for picture sizes, which may differ from preview
			// sizes.
			prevSize = parameters.getSupportedPictureSizes();
			optimalSize = PhoneUtil.getOptimalPreviewSize(prevSize, width,
					height, widthHeightScale);
			// Parameters are applied and the preview restarted only when a matching picture size
			// exists.
			if (optimalSize != null) {
				parameters.setPictureSize(optimalSize.width, optimalSize.height);
				// A camera takes a new preview size only while the preview is stopped.
				camera.stopPreview();
				camera.setParameters(parameters);
				try {
					camera.setPreviewDisplay(surfaceHolder);
				} catch (IOException e) {
					e.printStackTrace();
				}
				camera.startPreview();
			}
		}
	}

	/**
	 * Opens the camera if needed, turns the preview 90 degrees for portrait, attaches the surface
	 * and sets up focus and zoom before starting the preview; if attaching the surface throws, the
	 * camera is released and left null.
	 */
	public void openCamera(SurfaceHolder holder, int idx) {
		try {
			if (camera == null)
				camera = CameraManager.instance().open(idx);
			if (camera != null) {
				camera.setDisplayOrientation(90);
				camera.setPreviewDisplay(holder);
				initializeFocusManager();
				initializeZoom();
				camera.startPreview();
			}
		} catch (IOException e) {
			CameraManager.instance().release();
			camera = null;
		}
	}

	/**
	 * Records a 90-degree camera rotation in the app, matching setDisplayOrientation(90) in
	 * openCamera, then opens the camera if none is open.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {

		app.setCameraRotate(90);
		startCameraIfNull(camIdx);
	}

	/**
	 * Reads the stored flash choice and applies it to the open camera straight away.
	 */
	private void updateCameraFlashMode() {
		if (camera != null) {
			Parameters p = camera.getParameters();
			String mode = getFlashMode(app.getPhotoFlashMode());
			p.setFlashMode(mode);
			camera.setParameters(p);
		}
	}


	/**
	 * Sends each click to its action by view id.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		
		/**
		 * 主页
		 */
		if (id == R.id.riv_home) {
			unTouched = false;
			finish();			
		}
		/**
		 * 倒计时
		 */
		else if (id == R.id.riv_countdown) {
		}
		
		/**
		 * 闪光灯设置（开、关）
		 */
		else if (id == R.id.riv_flashmode) {
			// Without flash support the button does nothing, so the icon and setting are left
			// unchanged.
			if (isFlashSupport) {
				isFlashMode = isFlashMode ? false : true;
				((RotateImageView) v)
						.setImageDrawable(isFlashMode ? dFlashOn : dFlashOff);
				app.setPhotoFlashMode(isFlashMode);
				updateCameraFlashMode();
			}
		}
		
		/**
		 * 声音设置
		 */
		else if (id == R.id.riv_soundajust) {
			// The current state is read by comparing the icon with the dHasSound drawable itself;
			// muting sets the system stream to 0 and unmuting sets it to 7.
			if (rivSound.getDrawable() == dHasSound) {
				rivSound.setImageDrawable(dNoSound);
				mAudioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, 0,
						AudioManager.FLAG_SHOW_UI);
			} else {
				rivSound.setImageDrawable(dHasSound);
				mAudioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, 7,
						AudioManager.FLAG_SHOW_UI);
			}
		}
		
		/**
		 * 设置
		 */
		else if (id == R.id.riv_setting) {
			unTouched = false;
			Intent iSetting = new Intent(this, SettingActivity.class);
			startActivity(iSetting);
		}
		
		/**
		 * 拍照
		 */
		else if (id == R.id.shutter_button) {
			// A new shot is refused while the last one is still being saved; the photo manager is
			// made on the first shot with the current camera and index.
			if (photoMgr != null && !photoMgr.isSaveFinished()) {
				Toast.makeText(this,
						getString(R.string.wait_save_bitmap_toast),
						Toast.LENGTH_SHORT).show();
			} else {
				if (photoMgr == null)
					photoMgr = new PhotoManager(camera, this, camIdx);
				photoMgr.takePhoto(mLastOrientation);
			}
		} 
		
		/**
		 * 拍照4：3，16：9
		 */
		else if (id == R.id.camera_scale) {
			// Toggles the ratio between 4:3 and 16:9, swaps the icon and resizes the preview to
			// match.
			if (widthHeightScale == FOURTHREE) {
				widthHeightScale = SIXTEENNINE;
				rivScale.setImageResource(R.drawable.iv_sixteenthnine_selector);
			} else {
				widthHeightScale = FOURTHREE;
				rivScale.setImageResource(R.drawable.iv_fourthree_selector);
			}
			updatePrewViewSize();
		} 
		
		/**
		 * 本地导入
		 */
		else if (id == R.id.pic_thumb) {
			// The import screen opens only after any pending save is done.
			if (photoMgr != null && !photoMgr.isSaveFinished()) {
				Toast.makeText(this,
						getString(R.string.wait_save_bitmap_toast),
						Toast.LENGTH_SHORT).show();
			} else {
				unTouched = false;
				Intent iLocalImport = new Intent(this, ImportFileActivity.class);
				startActivity(iLocalImport);
			}
		}
		
		/**
		 * 前、后置摄像头切换
		 */
		else if (id == R.id.iv_switch_camera) {
			switchCamera();
		} 
		else if (id == R.id.iv_minius && mZoomSupported) {
			// On a camera that zooms, the minus and plus buttons jump straight to minimum and
			// maximum zoom.
			mZoomValue = 0;
			onZoomValueChanged(mZoomValue);
		} else if (id == R.id.iv_plus && mZoomSupported) {
			mZoomValue = mZoomMax;
			onZoomValueChanged(mZoomValue);
		} 
		 
	}

	/**
	 * Callers have already stepped mZoomValue within 0..mZoomMax; this applies it only when the
	 * camera can zoom.
	 */
	private void GestureZoomIn() {
		if (mZoomSupported && mZoomValue <= mZoomMax) {
			onZoomValueChanged(mZoomValue);
		}
	}

	private void GestureZoomOut() {
		if (mZoomSupported && mZoomValue >= 0) {
			onZoomValueChanged(mZoomValue);
		}
	}


	/**
	 * Picks a preview size for the full screen and ratio, then sizes the view box to match it.
	 * With a 1080x1920 screen, 960x720 gives a height of 1080 * 960 / 720 = 1440 and a top margin
	 * of 240; 1280x720 gives 1920 and a margin of 0.
	 */
	@SuppressLint("NewApi")
	// 动态设置预览区域的尺寸
	private void updatePrewViewSize() {
		if (camera != null) {

			Parameters parameters = camera.getParameters();
			int width = getScreenSize()[0];
			int height = getScreenSize()[1];
			List<Size> prevSize = parameters.getSupportedPreviewSizes();
			for(Size s : prevSize){
				Log.i("view", "support preview " + s.width + " " + s.height);
			}
			Size optimalSize = PhoneUtil.getOptimalPreviewSize(prevSize,
					width, height, widthHeightScale);
			if (optimalSize != null) {
	
				parameters
						.setPreviewSize(optimalSize.width, optimalSize.height);
				Log.i("view", "update previewsize " + optimalSize.width + "   "
						+ optimalSize.height);
				// The preview is stopped before the new size is set and started again after the
				// view is resized.
				camera.stopPreview();
				camera.setParameters(parameters);

				width = Math.min(width, height);
				height = width * optimalSize.width / optimalSize.height;
				Log.i("view", "update width " + width + " height " + height);
				RelativeLayout.LayoutParams lpVideoView = new LayoutParams(
						width, height);
				lpVideoView.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				videoView.setLayoutParams(lpVideoView);
				int topMargin = (getScreenSize()[1] - height)/2;
				// A box taller than the screen would give a negative margin, so it is clamped to
				// 0.
				if(topMargin < 0){
					topMargin = 0;
				}
				if(mFocusManager != null)
					mFocusManager.setVideoViewTopMargin(topMargin);
				camera.startPreview();
			}
		}
	}

	/**
	 * Reads the display's current width and height in pixels, returned in that order.
	 */
	private int[] getScreenSize() {
		DisplayMetrics dm = new DisplayMetrics();

		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		Log.i("view", "screen width " + width + " height " + height);
		return new int[] { width, height };

	}

	/**
	 * 根据缩放值来改变相机的缩放级别，支持平滑缩放时使用平滑缩放
	 * **/
	private void onZoomValueChanged(int index) {
		// With smooth zoom, a new target first stops a zoom in progress. The zoom listener then
		// sees stopped=true with a different target and restarts toward mTargetZoomValue, so quick
		// gestures end at the latest value rather than an old one. With none in progress, a zoom
		// starts toward the target.
		if (mSmoothZoomSupported) {
			if (mTargetZoomValue != index && mSmoothZooming) {
				mTargetZoomValue = index;
				camera.stopSmoothZoom();
			} else if (!mSmoothZooming) {
				mTargetZoomValue = index;
				mSmoothZooming = true;
				camera.startSmoothZoom(index);
				// 平滑缩放停止后，onZoomChange() 回调会继续缩放到目标值
			}
		} else {
			// 直接设置缩放级别，没有平滑的过渡效果
			mZoomValue = index;
			// Without smooth zoom the level is set at once, and the seek bar shows it as a
			// percentage: with mZoomMax 30 and index 15 the bar goes to 50.
			Camera.Parameters mParameters = camera.getParameters();
			mParameters.setZoom(mZoomValue);
			camera.setParameters(mParameters);
			verticalSeekBar.setProgressAndThumb(mZoomValue*100/mZoomMax);
		}
	}

	/** 打开相机时，初始化与缩放相关的属性 **/
	private void initializeZoom() {
		// Reads zoom support and the highest level from a freshly opened camera, and adds a
		// listener that keeps mZoomValue and the seek bar in step with smooth zoom.
		if (camera != null) {
			Camera.Parameters mParameters = camera.getParameters();

			// 判断否支持缩放功能
			mZoomSupported = mParameters.isZoomSupported();
			if (mZoomSupported) {
				// 获得能被允许的最大缩放级别
				mZoomMax = mParameters.getMaxZoom();
				mStateZoom = mZoomMax / 4;

				mSmoothZoomSupported = mParameters.isSmoothZoomSupported();
				// A zoom on the released camera ended with it.
				mSmoothZooming = false;
				camera.setZoomChangeListener(new OnZoomChangeListener() {

					@Override
					public void onZoomChange(int zoomValue, boolean stopped,
							Camera camera) {
						mZoomValue = zoomValue;
						verticalSeekBar.setProgressAndThumb(mZoomValue*100/mZoomMax);
						// Fresh parameters keep a flash mode or preview size set since the camera
						// opened.
						Camera.Parameters current = camera.getParameters();
						current.setZoom(zoomValue);
						camera.setParameters(current);
						// Example: with a target of 20, a stop at 12 keeps the flag set and
						// restarts toward 20, while a stop at 20 clears it.
						mSmoothZooming = !stopped || zoomValue != mTargetZoomValue;
						if (stopped && zoomValue != mTargetZoomValue) {
							camera.startSmoothZoom(mTargetZoomValue);
						}
					}
				});
			}
		}
	}


	// 处理手势操作
	private class ZoomGestureListener extends
			GestureDetector.SimpleOnGestureListener {

		/** 用户触碰屏幕后，交给聚焦管理器处理 **/
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// A single tap goes to the focus manager only when a camera is open and a manager
			// exists.
			if (camera != null) {
				if(mFocusManager != null)
					return mFocusManager.onTouch(e);
			}
			return super.onSingleTapUp(e);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// The first back press finishes the screen; the power key only marks the page as left and
		// goes on to default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			unTouched = false;
			finish();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_POWER) {
			leaveCurrentPage = true;
		}
		else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			// 音量键  “-”   缩小
			if (mZoomValue > 0) {
				mZoomValue--;
				GestureZoomOut();
			}
			// The volume keys step zoom by one level and consume the key, so the phone volume does
			// not change.
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			// 音量键  “+”   放大
			if (mZoomValue < mZoomMax) {
				mZoomValue++;
				GestureZoomIn();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);

	}
	
	
	/******************************** 聚焦&拍照 ********************************/
	/**
	 * 聚焦
	 */
	@Override
	public void autoFocus() {	
		
		// Focus manager callback: it makes the photo manager if needed and asks it to focus.
		if (photoMgr == null)
			photoMgr = new PhotoManager(camera, this, camIdx);
		photoMgr.takeFocus();
		

	}

	
	/**
	 * Cancels a pending autofocus on the open camera, if there is one.
	 */
	@Override
	public void cancelAutoFocus() {
		if (camera != null)
			camera.cancelAutoFocus();
		
	}

	/**
	 * Returns false with no camera or while a snapshot is under way; otherwise it shoots at the
	 * current orientation and returns true.
	 */
	@Override
	public boolean capture() {
		
		boolean isCapture = false;

        // If we are already in the middle of taking a snapshot then ignore.
        if (mCameraState == SNAPSHOT_IN_PROGRESS || camera == null) {
            return isCapture;
        }

        if (photoMgr == null)
			photoMgr = new PhotoManager(camera, this, camIdx);
        photoMgr.takePhoto(mLastOrientation);
        isCapture = true;	
        return isCapture;
	}

	/**
	 * Face detection is not used on this screen, so this callback and the next two do nothing.
	 */
	@Override
	public void startFaceDetection() {
		
	}

	@Override
	public void stopFaceDetection() {
		
	}

	@Override
	public void setFocusParameters() {
		
	}

	/**
	 * Pressing the shutter starts a focus step and releasing it ends one, through the focus
	 * manager.
	 */
	@Override
	public void onShutterButtonFocus(RotateImageView ri, boolean pressed) {
		// 焦点变化监听器
		if (mFocusManager != null) {
			if (pressed) {
				mFocusManager.onShutterDown();
			} else {
				mFocusManager.onShutterUp();
			}
		}
	}

	/**
	 * Without a focus manager a shutter click does nothing here.
	 */
	@Override
	public void onShutterButtonClick(RotateImageView ri) {
		// 快门点击监听器
		 if (mFocusManager != null) {
	            // Do not take the picture while focusing is still in progress or
	            // a snapshot is being taken; instead remember to snap once idle.
	            if (!mFocusManager.isFocusingSnapOnFinish() &&
	                    mCameraState != SNAPSHOT_IN_PROGRESS) {
	                mSnapshotOnIdle = false;
	                mFocusManager.doSnap();
	            } else {
	                mSnapshotOnIdle = true;
	            }
	        }
	}

	/**
	 * Maps bar progress 0 to 100 onto zoom levels: with mZoomMax 30, progress 50 gives 15.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		int value = (int) (mZoomMax * progress/100.0);
		zoomValueChangedByUser(value);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}


	/**
	 * Sets the level at once, without smooth zoom, and does not move the bar, because the value
	 * came from the bar.
	 */
	private void zoomValueChangedByUser(int index) {
		if (camera != null) {
			mZoomValue = index;
			Camera.Parameters mParameters = camera.getParameters();
			mParameters.setZoom(mZoomValue);
			camera.setParameters(mParameters);	
		}
	}
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

}
