/*
 * Records video from the device camera into one or more segment files, with a countdown of the
 * remaining take time and a live preview on a surface view. onCreate binds every control to this
 * activity as listener. The camera is opened by whichever of onResume or surfaceCreated finds it
 * missing. surfaceChanged then picks preview and recording sizes for the chosen aspect ratio and
 * restarts the preview. The record button's current drawable, plus a pause tag on it, decides
 * whether a press starts a take, resumes after a pause or stops, while VideoManager and Count do
 * the recording and timing. Zoom from pinch, volume keys, plus and minus buttons and a vertical
 * seek bar all meet in mZoomValue. onPause and the back key release the recorder and camera.
 */
package com.cysaza.qditorvix.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.media.cysaza.Project;
import com.media.cysaza.Utils;
import com.cysaza.qditorvix.R;
import com.cysaza.qditorvix.application.BanbanApp;
import com.cysaza.qditorvix.asynctask.Count;
import com.cysaza.qditorvix.dialogs.VideoDelayDialog;
import com.cysaza.qditorvix.dialogs.VideoRotateDialog;
import com.cysaza.qditorvix.editeffect.FiveEditActivity;
import com.cysaza.qditorvix.photo.CameraManager;
import com.cysaza.qditorvix.util.BitmapUtil;
import com.cysaza.qditorvix.util.FileUtil;
import com.cysaza.qditorvix.util.PhoneUtil;
import com.cysaza.qditorvix.util.VersionUtils;
import com.cysaza.qditorvix.video.VideoFile;
import com.cysaza.qditorvix.video.VideoManager;
import com.cysaza.qditorvixww.focusmode.RotateLayout;
import com.cysaza.qditorvixww.focusmode.old.FocusManager;
import com.cysaza.qditorvixww.ui.RotateImageView;
import com.cysaza.qditorvixww.ui.RotateTextView;
import com.cysaza.qditorvixww.ui.Switcher;
import com.cysaza.qditorvixww.ui.VerticalSeekBar;
import com.cysaza.qditorvixww.ui.VideoPreview;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One instance serves as surface callback, click, check, touch, focus and seek bar listener, so
 * each callback below may be reached from several controls.
 */
public class TakeVideoActivity extends Activity implements
		SurfaceHolder.Callback, View.OnClickListener, CompoundButton.OnCheckedChangeListener,View.OnTouchListener, FocusManager.Listener, SeekBar.OnSeekBarChangeListener
      {

	/**
	 * Segment list of the current take; null between takes, created lazily by takeVideo and
	 * cleared by stopVideo and onPause.
	 */
	VideoFile videoFile;
	/**
	 * Recorder wrapper built around the camera it was given; nulled whenever that camera is
	 * released or swapped, so the next take builds one around the current camera.
	 */
	VideoManager videoManager;
	/**
	 * Compared against the CameraInfo facing constants and passed as the camera id; starts at 0.
	 */
	int camIdx;

	RadioGroup rgMinuteSet;
	ImageView ivPlus, ivMinus;
	RadioButton rbFifteenSeconds, rbMinHalf, rbMinOne, rbMinTwo, rbMinThree,
			rbMinFour, rbMinFive;
	RotateImageView rivHome, rivCountdown, rivFlashmode, rivSound, rivSet,
			rivPause, rivScale;
	Switcher switcher;
	ArrayList<Project.InputFile> inputFileList;

	VideoDelayDialog delayDialog;

	LinearLayout cameraSet;
	RelativeLayout cameraBottom;
	Camera camera;
	Count count;
	private final double FOURTHREE = (double) 4 / 3;
	private final double SIXTEENNINE = (double) 16 / 9;
	/**
	 * Preview height divided by width; holds one of the two constants above, so the == comparison
	 * in onClick matches them exactly.
	 */
	double widthHeightScale = FOURTHREE;

	SurfaceHolder surfaceHolder;
	VideoPreview videoView;
	boolean isTaking;
	boolean isFlashMode;
	boolean isFlashSupport;
	/**
	 * Take length in milliseconds, set by the radio buttons, extended by increaseVideoTime and
	 * reset to 15 s in each onResume.
	 */
	private int videoDuration = 15 * 1000;
	boolean isMute = false;
	RotateImageView sbTakeVideo;
	FocusManager mFocusManager;
	VerticalSeekBar focusSeekbar ;
	RotateTextView tvShowLeftTime;
	Drawable dStartVideo, dStopVideo, dHasSound, dNoSound, dFlashOn, dFlashOff;
	AudioManager mAudioManager;
	BanbanApp app;
	
	GestureDetector mGestureDetector;
	/**
	 * Finger distance at the previous pinch event; each move compares against it and then
	 * overwrites it.
	 */
	float oldDist;
	PointF midPoint;
	RotateLayout mFocusFrame;

	// 是否第一次初始化
	private boolean mFirstTimeInitialized;
	private OrientationEventListener mOrientationListener;
	// 缩放用的变量或者原生组件
	private int mZoomMax;
	/**
	 * Current zoom index, kept between 0 and mZoomMax by every caller that steps it.
	 */
	private int mZoomValue; 
	/**
	 * Index a smooth zoom is heading for; the zoom listener restarts the zoom until the camera
	 * stops here.
	 */
	private int mTargetZoomValue;
	private boolean mZoomSupported;
	private boolean mSmoothZoomSupported; 
	/**
	 * True while a smooth zoom is running or still has to reach mTargetZoomValue.
	 */
	private boolean mSmoothZooming;
	
	/**
	 * Mode flag handed to FocusManager.initialize to mark this screen as video.
	 */
	private final boolean VIDEO = false;
	@SuppressWarnings("unused")
	private final boolean PHOTO = true;
	/**
	 * Not assigned anywhere in this class, so it stays false and every orientation change reaches
	 * setOrientationIndicator.
	 */
	private boolean mIsImageCaptureIntent;
	/**
	 * Last rounded device orientation; used to rotate icons, to set up the recorder and to set up
	 * focus.
	 */
	private int mLastOrientation = 0;
	private int mCurrentOrientation = 0;
    /**
     * Set by the power key; together with unTouched it makes onPause hide the preview and onResume
     * show it again.
     */
    boolean leaveCurrentPage=false; 
    /**
     * Cleared whenever this screen leaves through its own navigation (home, settings, back, edit,
     * photo mode), so onPause then keeps the preview visible.
     */
    boolean  unTouched=true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature has to run before setContentView, which otherwise throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_video);

		app = (BanbanApp) getApplication();

		// 获得媒体管理器
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// 获得对焦模式默认值

		String[] defaultFocusMode = this.getResources().getStringArray(R.array.pref_camera_focusmode_default_array);
		// Below Ice Cream Sandwich mFocusManager stays null, and every later use checks for that.
		if(VersionUtils.hasIceCreamSandwich()){
		mFocusManager = new FocusManager(defaultFocusMode);
		}
		
		// Fed every touch from onTouch; only its single-tap callback is overridden.
		mGestureDetector = new GestureDetector(this, new ZoomGestureListener());
		// 初始化组件
		initions();

		// 通过Share进入的获取分享的视频
		Intent ShareIntent = getIntent();
		String action = ShareIntent.getAction();
		String type = ShareIntent.getType();
		// A video shared into the app skips recording: its path and stored rotation go straight to
		// the rotate dialog.
		if (Intent.ACTION_SEND.equals(action) && type != null) {
			inputFileList = new ArrayList<Project.InputFile>();
			Uri videoUri = (Uri) ShareIntent
					.getParcelableExtra(Intent.EXTRA_STREAM);
			String filePath = FileUtil.getUriPath(this, videoUri);
			inputFileList.add(new Project.InputFile(filePath, Utils
					.getMediaRotation(filePath)));
			VideoRotateDialog videoRotateDialog = new VideoRotateDialog(this,
					inputFileList);
			videoRotateDialog.fromIntent = true;

			videoRotateDialog.show();
		}
	}

	/**
	 * Binds views and listeners and sizes the preview once. It must run before the camera opens,
	 * because openCamera and surfaceChanged use the holder and views set here.
	 */
	private void initions() {
		focusSeekbar = (VerticalSeekBar)findViewById(R.id.verticalSb);
		
		
		focusSeekbar.setOnSeekBarChangeListener(this);
		ivMinus = (ImageView) findViewById(R.id.iv_minius);
		ivPlus = (ImageView) findViewById(R.id.iv_plus);
		ivMinus.setOnClickListener(this);
		ivPlus.setOnClickListener(this);
		
		tvShowLeftTime = (RotateTextView) findViewById(R.id.tvShowLeftTime);
		tvShowLeftTime.setTopdown(0);
		
		mFocusFrame =(RotateLayout)findViewById(R.id.focus_indicator_rotate_layout);

		videoView = (VideoPreview) findViewById(R.id.videoView);
		videoView.setOnTouchListener(this);
		
		cameraSet = (LinearLayout) findViewById(R.id.camera_setting);
		cameraBottom = (RelativeLayout) findViewById(R.id.camera_button);
		cameraSet.setOnClickListener(this);
		cameraBottom.setOnClickListener(this);
		
		
	
		int viewWidth = getScreenSize()[0];
		// Height follows the ratio from the screen width, e.g. 720 px wide at 4:3 gives a 960 px
		// tall preview.
		int viewHeight = (int) (widthHeightScale * viewWidth);
		RelativeLayout.LayoutParams lpVideoView = new RelativeLayout.LayoutParams(
				viewWidth, viewHeight);
		lpVideoView.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		videoView.setLayoutParams(lpVideoView);
		
		
		// Centres the focus frame offset, e.g. (1280 − 960) / 2 = 160 px on a 1280 px tall screen.
		if(mFocusManager!=null)mFocusManager.setVideoViewTopMargin((getScreenSize()[1]-viewHeight)/2);
		
		surfaceHolder = videoView.getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		// 拍照视频开关
		switcher = (Switcher) findViewById(R.id.camera_switch);
		// Off means video mode; turning it on leaves for the photo screen and reports that the
		// switch was taken.
		switcher.setSwitch(false);
		switcher.setOnSwitchListener(new Switcher.OnSwitchListener() {
			@Override
			public boolean onSwitchChanged(Switcher source, boolean onOff) {
				if (onOff) {
					return switchToCameraMode();
				} 
				return true;
			}
		});
		
		rivHome = (RotateImageView) findViewById(R.id.riv_home);
		rivCountdown = (RotateImageView) findViewById(R.id.riv_countdown);
		rivFlashmode = (RotateImageView) findViewById(R.id.riv_flashmode);
		rivSound = (RotateImageView) findViewById(R.id.riv_soundajust);
		rivSet = (RotateImageView) findViewById(R.id.riv_setting);
		rivHome.setOnClickListener(this);
		rivCountdown.setOnClickListener(this);
		rivFlashmode.setOnClickListener(this);
		rivSound.setOnClickListener(this);
		// 获得图片icon
		dHasSound = getResources().getDrawable(R.drawable.iv_has_sound_bg);
		dNoSound = getResources().getDrawable(R.drawable.iv_no_sound_bg);

		rivSound.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
				// ADJUST_SAME leaves the volume as it is and only brings up the system volume
				// panel.
				audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM,AudioManager.ADJUST_SAME,AudioManager.FLAG_SHOW_UI);
				return true;
			}
		});
		rivSet.setOnClickListener(this);
		// Later clicks toggle mute by comparing the drawable object itself, so these exact
		// instances must stay in use.
		rivSound.setImageDrawable(mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT ? dNoSound
				: dHasSound);

		dFlashOn = getResources().getDrawable(R.drawable.iv_flash_on_bg);
		dFlashOff = getResources().getDrawable(R.drawable.iv_flash_off_bg);

		isFlashMode = app.getVideoFlashMode();
		// Flash icon follows the saved preference, since getFlashMode maps true to torch.
		if (getFlashMode(isFlashMode).equals(Camera.Parameters.FLASH_MODE_TORCH))
			rivFlashmode.setImageDrawable(dFlashOn);
		else
			rivFlashmode.setImageDrawable(dFlashOff);

		rivPause = (RotateImageView) findViewById(R.id.riv_pause);
		rivPause.setOnClickListener(this);
		sbTakeVideo = (RotateImageView) findViewById(R.id.sb_take);
		dStartVideo = getResources().getDrawable(R.drawable.iv_video_bg);
		// The drawable on this button is the recording state: dStartVideo means the next press
		// starts or resumes.
		sbTakeVideo.setImageDrawable(dStartVideo);
		dStopVideo = getResources().getDrawable(R.drawable.iv_video_stop);
		sbTakeVideo.setOnClickListener(this);

		rivScale = (RotateImageView) findViewById(R.id.camera_scale);
		rivScale.setOnClickListener(this);

		rgMinuteSet = (RadioGroup) findViewById(R.id.rg_min_set);
		rbFifteenSeconds = (RadioButton) findViewById(R.id.fifteen_seconds);
		rbMinHalf = (RadioButton) findViewById(R.id.half_min);
		rbMinOne = (RadioButton) findViewById(R.id.one_min);
		rbMinTwo = (RadioButton) findViewById(R.id.two_min);
		rbMinThree = (RadioButton) findViewById(R.id.three_min);
		rbMinFour = (RadioButton) findViewById(R.id.four_min);
		rbMinFive = (RadioButton) findViewById(R.id.five_min);
		rbFifteenSeconds.setOnCheckedChangeListener(this);
		rbMinHalf.setOnCheckedChangeListener(this);
		rbMinOne.setOnCheckedChangeListener(this);
		rbMinTwo.setOnCheckedChangeListener(this);
		rbMinThree.setOnCheckedChangeListener(this);
		rbMinFour.setOnCheckedChangeListener(this);
		rbMinFive.setOnCheckedChangeListener(this);

		findViewById(R.id.iv_switch_camera).setOnClickListener(this);
		
		setFirstOrientationIndicator();
	}
	
	/**
	 * Needs an open camera; openCamera calls it after attaching the preview display and before
	 * startPreview.
	 */
	private void initializeFocusManager() {
		if (mFocusManager != null) {
			mFocusManager.onPreviewStarted();
			mFocusManager.initializeParameters(camera.getParameters());
			mFocusManager.initialize(mFocusFrame, videoView, this,VIDEO, mLastOrientation);
			mFocusManager.resetTouchFocus();
		}
	}
	/**
	 * Resets every rotatable control to 0 degrees until the orientation listener reports a real
	 * angle.
	 */
	private void setFirstOrientationIndicator(){
		tvShowLeftTime.setTopdown(0);
		rivScale.setDegree(0);
		rivPause.setDegree(0);
		rivHome.setDegree(0);
		rivCountdown.setDegree(0);
		rivFlashmode.setDegree(0);
		rivSound.setDegree(0);
		rivSet.setDegree(0);
		sbTakeVideo.setDegree(0);
	}
	
	/**
	 * Clearing unTouched keeps onPause from hiding the preview; no transition animation plays
	 * between the two capture screens.
	 */
	private boolean switchToCameraMode(){
		
		unTouched=false;
		Intent iPhoto = new Intent(this, TakePhoneActivity.class);
		startActivity(iPhoto);

		overridePendingTransition(0, 0);
		finish();
		return true;
	}

	/**
	 * Toggles between the back and front facing ids; any other camIdx is left as it is. The old
	 * camera must be released before the other one can open, and the recorder wrapper holding it
	 * is dropped.
	 */
	private void switchCamera() {
		if (camIdx == Camera.CameraInfo.CAMERA_FACING_BACK)
			camIdx = Camera.CameraInfo.CAMERA_FACING_FRONT;
		else if (camIdx == Camera.CameraInfo.CAMERA_FACING_FRONT)
			camIdx = Camera.CameraInfo.CAMERA_FACING_BACK;
		
		if (camera != null){
			CameraManager.instance().release();
			camera = null;
		}
		
		// open camera
		openCamera(surfaceHolder, camIdx);
		videoManager = null;
	}

	/**
	 * Runs its body once: the first call creates and enables the orientation listener, and later
	 * calls from onResume and onConfigurationChanged return at once.
	 */
	private void initializeFirstTime() {
		if (mFirstTimeInitialized)
			return;
		mOrientationListener = new OrientationEventListener(
				TakeVideoActivity.this) {
			@Override
			public void onOrientationChanged(int orientation) {
				// ORIENTATION_UNKNOWN comes when the device lies flat; the last known angle is
				// kept.
				if (orientation == ORIENTATION_UNKNOWN) {
					return;
				}
				orientation = BitmapUtil.roundOrientation(orientation);

				mCurrentOrientation = orientation;
				// Icons are rotated only when the rounded angle actually changes, not on every
				// sensor event.
				if (mCurrentOrientation != mLastOrientation) {
					mLastOrientation = mCurrentOrientation;
					if (!mIsImageCaptureIntent) {
						setOrientationIndicator(mLastOrientation);
					}
				}
			}
		};
		mOrientationListener.enable();
	
		
		mFirstTimeInitialized = true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Each return to the screen starts over with a 15 s take length.
		videoDuration = 15 * 1000;
		tvShowLeftTime.setText("");
		tvShowLeftTime.setVisibility(View.GONE);

		initializeFirstTime();
		// Enabled again here because onPause disables it.
		mOrientationListener.enable();
		startCameraIfNull();
		
		
		
		
		Log.i("leaveCurrentPage unTouched",leaveCurrentPage+"  "+unTouched);
		// Shows the preview that onPause hid, then resets both flags to their starting values.
		if(leaveCurrentPage ||unTouched){
			videoView.setVisibility(View.VISIBLE);
			leaveCurrentPage = false;
			unTouched = true;
		
			}
		}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	
		super.onConfigurationChanged(newConfig);
		initializeFirstTime();
	}
	
	/**
	 * Rotates each on-screen control to the given angle so the icons stay upright while the
	 * activity itself keeps one orientation.
	 */
	private void setOrientationIndicator(int degree){
		rivScale.setDegree(degree);
		rivPause.setDegree(degree);
		rivHome.setDegree(degree);
		rivCountdown.setDegree(degree);
		rivFlashmode.setDegree(degree);
		rivSound.setDegree(degree);
		rivSet.setDegree(degree);
		sbTakeVideo.setDegree(degree);
		tvShowLeftTime.setTopdown(degree);
		
	}

	/**
	 * Count must already exist; the sb_take click creates it just before calling this. The
	 * recorder is set up with the current orientation, then started, and the countdown begins.
	 */
	private void takeVideo() {
		if (camera != null) {
			if (videoFile == null)
				videoFile = new VideoFile();
			if (videoManager == null)
				videoManager = new VideoManager(TakeVideoActivity.this,
						surfaceHolder, camera, videoFile, camIdx);
			videoManager.setIsMute(isMute);
			videoManager.initRecorder(mLastOrientation);
			videoManager.startRecorder();
			count.begin();
			isTaking = true;
		}
	}

	/**
	 * isTaking stays true, so length, mute, ratio and camera stay locked while paused.
	 */
	private void pauseVideo() {
		if (videoManager != null && count != null) {
			videoManager.pauseRecorder();
			count.pause();
		}
	}

	/**
	 * Dropping videoFile makes the next take start a fresh segment list; the manager itself is
	 * kept for reuse.
	 */
	private void stopVideo() {
		if (videoManager != null) {
			videoManager.stopRecorder();
			videoFile = null;
			count.stop();
			isTaking = false;
		}
	}

	/**
	 * Resuming appends a new segment file to the same VideoFile and points the recorder at it, so
	 * one take is the ordered list of its segments.
	 */
	private void startAfterPause() { 
		if (videoFile != null) {
			File nextFile = videoFile.addNextFileToList();
			if (videoManager != null) {
				videoManager.setTargetNextFile(mLastOrientation, nextFile);
				videoManager.setIsMute(isMute);
				videoManager.startRecorder();
				count.begin();
			}
		}
	}

	/**
	 * Hands the recorded files to the edit screen under the "fileList" key, with transition set to
	 * false.
	 */
	public void startEditVideoActivity(ArrayList<Project.InputFile> filePaths) {
		unTouched = false;
		Intent iEditIntent = new Intent(TakeVideoActivity.this,FiveEditActivity.class);
		iEditIntent.putExtra("fileList", filePaths);
		iEditIntent.putExtra("transition", false);
		startActivity(iEditIntent);
	}

	public void showDialog(ArrayList<Project.InputFile> filePaths) {
		VideoRotateDialog videoRotateDialog = new VideoRotateDialog(
				TakeVideoActivity.this, filePaths);
		videoRotateDialog.show();
	}

	/**
	 * Preview size is picked from the surface size and the chosen ratio. The recording size comes
	 * from the supported video sizes when the API reports them (11+ and non-null), otherwise it
	 * reuses the preview size, and the result is stored in the application.
	 */
	@SuppressLint("NewApi")
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		if (camera != null) {
			Camera.Parameters parameters = camera.getParameters();
			List<Camera.Size> sizePreview = parameters.getSupportedPreviewSizes();
			Camera.Size optimalPreviewSize = PhoneUtil.getOptimalPreviewSize(
					sizePreview, width, height, widthHeightScale);
			parameters.setPreviewSize(optimalPreviewSize.width,
					optimalPreviewSize.height);

			Camera.Size optimalSize;
			if (android.os.Build.VERSION.SDK_INT >= 11) {
				List<Camera.Size> sizes = parameters.getSupportedVideoSizes();
				if (sizes != null)
					optimalSize = PhoneUtil.getOptimalPreviewSize(sizes, width,
							height, widthHeightScale);
				else
					optimalSize = optimalPreviewSize;
			} else
				optimalSize = optimalPreviewSize;
			app.setVideoSize(optimalSize.width, optimalSize.height);

			// 设置照片的格式
			parameters.setPictureFormat(PixelFormat.JPEG);

			// 设置闪光灯
			List<String> flashModes = parameters.getSupportedFlashModes();
			// Flash counts as supported unless the camera lists no modes or only FLASH_MODE_OFF.
			if (flashModes != null
					&& (flashModes.size() != 1 || !flashModes.get(0).equals(
							Camera.Parameters.FLASH_MODE_OFF))) {
				isFlashSupport = true;
			} else {
				isFlashSupport = false;
			}
			parameters.setFlashMode(getFlashMode(app.getVideoFlashMode()));

			// Stabilization is requested only on API 15+ and only when the camera reports it.
			if (Build.VERSION.SDK_INT >= 15
					&& parameters.isVideoStabilizationSupported())
				parameters.setVideoStabilization(true);

			// A camera takes a new preview size only while the preview is stopped.
			camera.stopPreview();
			camera.setParameters(parameters);

			try {
				// After the parameter change the display is attached again and the preview
				// restarted; an IOException only prints its trace, leaving the preview stopped.
				camera.setPreviewDisplay(surfaceHolder);
				camera.startPreview();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	// 打开相机
	public void openCamera(SurfaceHolder holder, int camId) {
		try {
			if (camera == null)
				camera = CameraManager.instance().open(camId);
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

	private void onZoomValueChanged(int index) {
      
		// With smooth zoom, a new target only stops a running zoom; the listener set up in
		// initializeZoom restarts it toward mTargetZoomValue once it reports stopped. With no zoom
		// running, a smooth zoom starts toward the target.
		if (mSmoothZoomSupported) {
			if (mTargetZoomValue != index && mSmoothZooming) {
				mTargetZoomValue = index;
				camera.stopSmoothZoom();
			} else if (!mSmoothZooming) {
				mTargetZoomValue = index;
				mSmoothZooming = true;
				camera.startSmoothZoom(index);
			}
		} else {
			// Without smooth zoom the index is applied at once and the seek bar shows it as a
			// percentage, e.g. index 15 of 30 gives 50.
			mZoomValue = index;
			Camera.Parameters mParameters = camera.getParameters();
			mParameters.setZoom(mZoomValue);
			camera.setParameters(mParameters);
			focusSeekbar.setProgressAndThumb(mZoomValue*100/mZoomMax);
		}
	}
  
  /**
   * Callers step mZoomValue first; this only applies it, and the inner if is the body of the outer
   * one.
   */
  private void GestureZoomIn(){
	  if(mZoomSupported)
	  if (mZoomValue <= mZoomMax) {
		  onZoomValueChanged(mZoomValue);
		}
	  
  }
  
/**
 * Same as GestureZoomIn: the caller has already stepped mZoomValue down, and this applies it when
 * zoom is supported.
 */
private void GestureZoomOut(){
	  if(mZoomSupported)
	  if (mZoomValue >= 0) {
		  onZoomValueChanged(mZoomValue);
		}
	 
	  
}

	/**
	 * Reads zoom support and limits from the freshly opened camera; with no zoom support the other
	 * zoom fields keep their old values.
	 */
	private void initializeZoom() { 
		if (camera == null)
			return;
		
		final Camera.Parameters mParameters = camera.getParameters();  
		mZoomSupported = mParameters.isZoomSupported(); //相机是否支持变焦  
		if (!mZoomSupported) {
			return;
		}
		mZoomMax = mParameters.getMaxZoom();  //最大缩放值
		mSmoothZoomSupported = mParameters.isSmoothZoomSupported();// 是否支持平滑拉近拉远 
		// A zoom on the released camera ended with it.
		mSmoothZooming = false;
		
		camera.setZoomChangeListener(new Camera.OnZoomChangeListener() {
			// The param stopped is true if zooming stopped.
			@Override
			public void onZoomChange(int zoomValue, boolean stopped, Camera camera) {
				// Each step report moves the seek bar and writes the index into the camera
				// parameters.
				mZoomValue = zoomValue;  
				focusSeekbar.setProgressAndThumb(mZoomValue * 100 / mZoomMax);
				// Fresh parameters keep a flash mode or preview size set since the camera opened.
				Camera.Parameters current = camera.getParameters();
				current.setZoom(zoomValue);
				camera.setParameters(current);
				// The zoom counts as running until the camera stops exactly at the target. A stop
				// elsewhere, after a new target interrupted it, restarts it toward that target.
				mSmoothZooming = !stopped || zoomValue != mTargetZoomValue;
		           if (stopped && zoomValue != mTargetZoomValue) {  
		             camera.startSmoothZoom(mTargetZoomValue);  
		           }  
				
			}
		});
	}
	
	
	/**
	 * Distance between the first two pointers, e.g. (0,0) and (3,4) give 5; the event must carry
	 * at least two pointers.
	 */
	private float spacing(MotionEvent event) {
		   float x = event.getX(0) - event.getX(1);
		   float y = event.getY(0) - event.getY(1);
		   return FloatMath.sqrt(x * x + y * y);
		}
	/**
	 * Writes the average of the first two pointer positions into point.
	 */
	private void midPoint(PointF point, MotionEvent event) {
		   float x = event.getX(0) + event.getX(1);
		   float y = event.getY(0) + event.getY(1);
		   point.set(x / 2, y / 2);
		}
	
	/**
	 * Reached from both onResume and surfaceCreated, so the camera opens on whichever comes first
	 * and the second call does nothing.
	 */
	private void startCameraIfNull() {
		if (camera == null)
			openCamera(surfaceHolder, camIdx);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		startCameraIfNull();
	}

	/**
	 * Nothing to do here; the camera and recorder are released in onPause.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	/**
	 * Applies only the saved flash setting, leaving the other parameters as the camera holds them.
	 */
	private void updateCameraParameters() {
		if (camera != null) {
			Camera.Parameters p = camera.getParameters();
			String strFlashMode = getFlashMode(app.getVideoFlashMode());
			p.setFlashMode(strFlashMode);
			camera.setParameters(p);
		}
	}

	/**
	 * Video uses torch rather than a one-shot flash so the light stays on for the whole recording.
	 */
	private String getFlashMode(boolean isFlashOn) {
		String flashMode;
		if (isFlashOn)
			flashMode = Camera.Parameters.FLASH_MODE_TORCH;
		else
			flashMode = Camera.Parameters.FLASH_MODE_OFF;
		return flashMode;
	}

	/**
	 * At most one prompt at a time, and none once the take already reaches five minutes.
	 */
	public void showDelayDialog() {
		if (delayDialog == null && videoDuration < (5 * 60 * 1000)) {
			delayDialog = new VideoDelayDialog(this);
			delayDialog.show();
		}
	}

	/**
	 * Adds 15 s both to the time left and to the take length, e.g. 15 000 becomes 30 000. Clearing
	 * delayDialog lets showDelayDialog prompt again.
	 */
	public void increaseVideoTime() {
		if (count != null) {
			int leftTime = count.getCurrentTime();
			count.setCurrentTime(leftTime + 15 * 1000);
			videoDuration += 15 * 1000;
			delayDialog = null;
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.riv_home) {
			unTouched = false;
			finish();

		} else if (id == R.id.riv_countdown) {
			if (isTaking) {
				Toast.makeText(this, R.string.cannot_select_time,
						Toast.LENGTH_SHORT).show();
			} else
				rgMinuteSet.setVisibility(rgMinuteSet.getVisibility() == View.GONE ? View.VISIBLE
						: View.GONE);
		} else if (id == R.id.riv_flashmode) {
			if (isFlashSupport) {
				// Toggles only when surfaceChanged found flash support, and saves the choice
				// before applying it.
				isFlashMode = !isFlashMode ? true : false;
				RotateImageView rvi = (RotateImageView) v;
				rvi.setImageDrawable(isFlashMode ? dFlashOn : dFlashOff);
				app.setVideoFlashMode(isFlashMode);
				updateCameraParameters();
			}
		} else if (id == R.id.riv_soundajust) {
			if (isTaking) {
				Toast.makeText(this, R.string.taking_no_mute,
						Toast.LENGTH_SHORT).show();
			} else if (rivSound.getDrawable() == dHasSound) {
				rivSound.setImageDrawable(dNoSound);
				isMute = true;
			} else {
				rivSound.setImageDrawable(dHasSound);
				isMute = false;
			}
		} else if (id == R.id.riv_setting) {
			unTouched = false;
			Intent iSetting = new Intent(this, SettingActivity.class);
			startActivity(iSetting);

		} else if (id == R.id.sb_take) {
			if (camera != null) {
				if (sbTakeVideo.getDrawable() == dStartVideo) {
					rgMinuteSet.setVisibility(View.GONE);
					sbTakeVideo.setImageDrawable(dStopVideo);
					rivPause.setImageResource(R.drawable.btn_pause);
					// The R.string.pause key marks a paused take: without it a new Count of
					// videoDuration and a new recording start, with it the paused take resumes and
					// the mark is cleared.
					if (sbTakeVideo.getTag(R.string.pause) == null) {
						count = new Count(this, tvShowLeftTime, videoDuration);
						tvShowLeftTime.setVisibility(View.VISIBLE);
						takeVideo();
					} else {
						startAfterPause();
						sbTakeVideo.setTag(R.string.pause, null);
					}
				} else {
					sbTakeVideo.setImageDrawable(dStartVideo);
					stopVideo();
				}
			}
		} else if (id == R.id.riv_pause) {
			// Pausing needs a running recorder and countdown; the tag makes the next record press
			// resume instead of starting over.
			if (videoManager != null && count != null) {
				sbTakeVideo.setTag(R.string.pause, true);
				sbTakeVideo.setImageDrawable(dStartVideo);
				rivPause.setImageResource(R.drawable.btn_paused);
				pauseVideo();
			}
		} else if (id == R.id.camera_scale) {
			if (isTaking) {
				Toast.makeText(this, R.string.taking_no_switch,
						Toast.LENGTH_SHORT).show();
			} else {
				// Only between takes, since the recording size is fixed when the recorder is set
				// up.
				if (widthHeightScale == FOURTHREE) {
					widthHeightScale = SIXTEENNINE;
					rivScale.setImageResource(R.drawable.iv_sixteenthnine_selector);
					updatePrewViewSize();
				} else {
					widthHeightScale = FOURTHREE;
					rivScale.setImageResource(R.drawable.iv_fourthree_selector);
					updatePrewViewSize();
				}
			}
		}

		else if (id == R.id.iv_switch_camera) { 
			if (isTaking) {
				Toast.makeText(this, R.string.taking_no_switch, Toast.LENGTH_SHORT).show();
			} else {
				switchCamera();
			}
		}//for Zoom seekbar
		else if(id ==R.id.iv_minius && mZoomSupported){
			// On a camera that zooms, minus and plus jump straight to the zoom ends.
			mZoomValue =0;
			onZoomValueChanged(mZoomValue);
		}else if(id ==R.id.iv_plus && mZoomSupported){
			mZoomValue =mZoomMax;
			onZoomValueChanged(mZoomValue);
		}
	}

	/**
	 * Ends a take: closes any open extend prompt, resets the record button and stops recording.
	 */
	public void finishTakeVideo() {
		if (delayDialog != null && delayDialog.isShowing()) {
			delayDialog.dismiss();
		}
		delayDialog = null;
		Toast.makeText(this, R.string.take_finish, Toast.LENGTH_SHORT).show();
		sbTakeVideo.setImageDrawable(dStartVideo);
		stopVideo();
	}

	/**
	 * Same size choice as surfaceChanged but from the screen size. The view is then resized: width
	 * is the smaller screen side and height is width × preview width / preview height, e.g. 720 ×
	 * 1280 / 720 = 1280. The focus frame offset is clamped at 0 when the view is taller than the
	 * screen.
	 */
	@SuppressLint("NewApi")
	private void updatePrewViewSize() {
		if (camera != null) {
			Camera.Parameters parameters = camera.getParameters();
			List<Camera.Size> sizePreview = parameters.getSupportedPreviewSizes();
			int screenWidth = getScreenSize()[0];
			int screenHeight = getScreenSize()[1];

			Camera.Size optimalPreviewSize = PhoneUtil.getOptimalPreviewSize(
					sizePreview, screenWidth, screenHeight, widthHeightScale);
			parameters.setPreviewSize(optimalPreviewSize.width,
					optimalPreviewSize.height);

			Camera.Size optimalSize;
			if (android.os.Build.VERSION.SDK_INT >= 11) {
				List<Camera.Size> sizes = parameters.getSupportedVideoSizes();
				if (sizes != null)
					optimalSize = PhoneUtil.getOptimalPreviewSize(sizes,
							screenWidth, screenHeight, widthHeightScale);
				else
					optimalSize = optimalPreviewSize;
			} else
				optimalSize = optimalPreviewSize;
			app.setVideoSize(optimalSize.width, optimalSize.height);

			camera.stopPreview();
			camera.setParameters(parameters);

			int viewWidth = Math.min(screenWidth, screenHeight);
			int viewHeight = viewWidth * optimalPreviewSize.width
					/ optimalPreviewSize.height;
			RelativeLayout.LayoutParams lpVideoView = new RelativeLayout.LayoutParams(
					viewWidth, viewHeight);
			lpVideoView.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			videoView.setLayoutParams(lpVideoView);
			
			int topMargin = (getScreenSize()[1]-viewHeight)/2;
			if(topMargin<0)topMargin =0;
			if(mFocusManager!=null)mFocusManager.setVideoViewTopMargin(topMargin);
		}
	}

	/**
	 * Returns {widthPixels, heightPixels}; the metrics object created first is replaced by the
	 * resource metrics.
	 */
	private int[] getScreenSize() {
		DisplayMetrics dm = new DisplayMetrics();
		dm = getResources().getDisplayMetrics();
		int[] size = new int[] { dm.widthPixels, dm.heightPixels };
		return size;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The recorder is released before the camera it records from. Both fields are nulled so
		// onResume rebuilds them.
		if (camera != null) {
			if(videoManager != null){
				videoManager.releaseRecorder();
				videoManager=null;
				// The take ends with its recorder, so the screen is back to its state before one.
				isTaking = false;
				videoFile = null;
				sbTakeVideo.setImageDrawable(dStartVideo);
				sbTakeVideo.setTag(R.string.pause, null);
			}
			CameraManager.instance().release();
			camera = null;
		}
		if (count != null)
			count.stop();
		
		if (mFocusManager != null)mFocusManager.removeMessages();
		// onResume enables the orientation listener again.
		mOrientationListener.disable();
		// The preview is hidden only after the power key or when no in-app navigation cleared
		// unTouched.
		if(leaveCurrentPage ||unTouched)
			videoView.setVisibility(View.GONE);
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Acts on the first press only, not on key repeats, and tears down recorder, camera,
		// countdown messages and the extend prompt before finishing.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			unTouched =false;
			if (camera != null) {
				if (videoManager != null){
					videoManager.releaseRecorder();
					videoManager = null;
					
				}
				CameraManager.instance().release();
				camera = null;
			}
			
			// Covers a recorder left over when no camera is held, which the block above skips.
			if (videoManager != null){
				videoManager.releaseRecorder();
				videoManager = null;
				
			}
			if (count != null){
				count.removeAllMsgs();
				
			}

			if (delayDialog != null) {
				if (delayDialog.isShowing())
					delayDialog.dismiss();
				delayDialog = null;
			}
			finish();
			return true;
		} else if(keyCode == KeyEvent.KEYCODE_POWER){
			// Remembers that the screen was turned off so onPause hides the preview and onResume
			// shows it.
			leaveCurrentPage = true;
		}else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){
			// Volume keys step zoom by one index and always consume the event, so they never
			// change the volume here.
			if( mZoomValue>0){
	    	  mZoomValue--;
			  GestureZoomOut();
			}
	    	  return true;
		}else if(keyCode == KeyEvent.KEYCODE_VOLUME_UP ){
		  
		  if( mZoomValue<mZoomMax){
			  mZoomValue++;
			  GestureZoomIn();
		  }
     	  return true;
		} 
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only the newly checked button matters; the group unchecks the others, which then arrive
		// here with isChecked false.
		if (isChecked) {
			int id = buttonView.getId();
			if (id == R.id.fifteen_seconds) {
				videoDuration = 15 * 1000;
			} else if (id == R.id.half_min) {
				videoDuration = 30 * 1000;
			} else if (id == R.id.one_min) {
				videoDuration = 60 * 1000;
			} else if (id == R.id.two_min) {
				videoDuration = 2 * 60 * 1000;
			} else if (id == R.id.three_min) {
				videoDuration = 3 * 60 * 1000;
			} else if (id == R.id.four_min) {
				videoDuration = 4 * 60 * 1000;
			} else if (id == R.id.five_min) {
				videoDuration = 5 * 60 * 1000;
			}
		}
	}
	/**
	 * Only single taps are handled: with a camera and a focus manager, the tap goes to touch
	 * focus.
	 */
	private class ZoomGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return camera != null && mFocusManager != null ? mFocusManager.onTouch(e) : super.onSingleTapUp(e);
		}
	}

	/**
	 * Each two-finger move steps zoom by exactly one index in the direction the spread changed,
	 * however far the fingers moved. Returning true keeps the stream of events coming, and every
	 * event also reaches the tap detector.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		int action = event.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_POINTER_DOWN:
			if (event.getPointerCount() == 2) {
				oldDist = spacing(event);
				  midPoint = new PointF();
			        midPoint(midPoint, event);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() == 2) {
				float newDist = spacing(event);
				float space = newDist - oldDist;
				if (space > 0) {
			    if( mZoomValue<mZoomMax){
					  mZoomValue++;
					  GestureZoomIn();
				  }
				   
				} else if (space < 0) { 
			    	if( mZoomValue>0){
			    	  mZoomValue--;
					  GestureZoomOut();
					}
				}
				oldDist = newDist;
			}
		break;
		}
		mGestureDetector.onTouchEvent(event);
		return true;
	}

	
	/**
	 * Forwards the focus result to FocusManager with false as its second argument.
	 */
	public void onAutoFocus( boolean success) {
		if (mFocusManager != null) {
		  mFocusManager.onAutoFocus(success,false);
		}
		
	}

	/**
	 * Recording is started from the record button, so a capture request from the focus manager is
	 * declined; face detection and focus parameters need nothing here.
	 */
	@Override
	public boolean capture() {
		return false;
	}

	@Override
	public void startFaceDetection() {}

	@Override
	public void stopFaceDetection() {}
	@Override public void setFocusParameters() {}
	
	/**
	 * Focus runs through the recorder wrapper, so one is built, with a fresh segment list, when
	 * none exists yet.
	 */
	@Override
	public void autoFocus() {
		if(videoManager==null){
			videoFile = new VideoFile();
			videoManager = new VideoManager(TakeVideoActivity.this,
					surfaceHolder, camera, videoFile, camIdx);	
		}
		videoManager.takeFocus();

	}
	
	
	@Override
	public void cancelAutoFocus() {
		if(camera != null )
		camera.cancelAutoFocus();
	}
	
	//===============Zoom SeekBar===========
	private void zoomValueChangedByUser(int index) {
		if(camera != null ){
			    mZoomValue = index;
				Camera.Parameters	mParameters = camera.getParameters();
				mParameters.setZoom(mZoomValue);
				camera.setParameters(mParameters);
		}
	}
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Maps 0..100 progress onto 0..mZoomMax, e.g. 50 with a maximum of 30 gives 15, whatever
		// fromUser says.
		int zoomValue =(int)(((double)(mZoomMax*progress)/100));
		zoomValueChangedByUser(zoomValue);
		
	}
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
		
	
}
