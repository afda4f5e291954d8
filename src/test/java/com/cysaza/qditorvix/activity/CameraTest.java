/*
 * Runs the photo screen (TakePhoneActivity) and the video screen (TakeVideoActivity) under
 * Robolectric, using a camera shadow that returns a real JPEG, copies settings the way a device
 * does and finishes a smooth zoom at once. setUp clears the photo storage and registers a back
 * camera (id 0) and a front camera (id 1) that both offer zoom, flash, stabilization and two
 * preview sizes. Each test builds a screen, raises the surface callbacks itself, and then drives
 * the screen with clicks, taps, keys, pinches or sensor events. It checks camera settings, saved
 * files, toasts, dialogs and the next started intent. Video tests write a small MP4 into each
 * segment the recorder names and step the main looper to move the countdown.
 */
package com.cysaza.qditorvix.activity;

import static com.cysaza.qditorvix.activity.ImportFileActivityTest.click;
import static com.cysaza.qditorvix.activity.ImportFileActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.cysaza.qditorvix.AppStart;
import com.cysaza.qditorvix.R;
import com.cysaza.qditorvix.application.BanbanApp;
import com.cysaza.qditorvix.dialogs.VideoDelayDialog;
import com.cysaza.qditorvix.dialogs.VideoRotateDialog;
import com.cysaza.qditorvix.editeffect.FiveEditActivity;
import com.cysaza.qditorvix.util.StorageUtil;
import com.cysaza.qditorvixww.ui.VideoPreview;
import com.media.cysaza.Project;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/** The photo and video screens under Robolectric's camera and recorder. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraTest.JpegCamera.class)
public class CameraTest {

	/**
	 * Robolectric's camera hands takePicture's JPEG callback a 0-byte picture, which no decoder
	 * reads (so PhotoManager would save nothing); this one hands a real 64x48 JPEG, as a phone does.
	 */
	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera {
		/**
		 * The Camera this shadow is attached to. It is passed back to the picture and zoom
		 * callbacks and used to build Parameters copies.
		 */
		@RealObject
		Camera real;

		/**
		 * Compresses a green 64x48 frame at quality 90, then calls shutter and jpeg in that order
		 * on the calling thread. The raw callback is never called. The frame is landscape, so
		 * tests can spot a quarter turn in the saved photo because width and height swap.
		 */
		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
				Camera.PictureCallback jpeg) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			frame(Color.GREEN).compress(Bitmap.CompressFormat.JPEG, 90, out);
			shutter.onShutter();
			jpeg.onPictureTaken(out.toByteArray(), real);
		}

		/** a phone hands out a copy of its settings, which only setParameters changes */
		@Implementation
		protected Camera.Parameters getParameters() {
			if (ReflectionHelpers.getField(this, "parameters") == null) {
				return super.getParameters();	// the settings open() keeps for the camera
			}
			// The Parameters constructor is not public, so reflection builds one bound to the real
			// camera. A flatten and unflatten round trip then copies every key, so changes the
			// caller makes stay out of the camera until setParameters.
			Camera.Parameters copy = ReflectionHelpers.callConstructor(Camera.Parameters.class,
					ClassParameter.from(Camera.class, real));
			copy.unflatten(super.getParameters().flatten());
			return copy;
		}

		@Implementation
		protected void setParameters(Camera.Parameters p) {
			// Writes the caller's flattened settings into the shadow's own Parameters object,
			// which every later getParameters copies from.
			super.getParameters().unflatten(p.flatten());
		}

		/** a smooth zoom moves the camera and then tells the listener that it stopped there */
		@Implementation
		protected void startSmoothZoom(int value) {
			// Reads the listener from the Camera's private mZoomListener field. The zoom is
			// applied at once, but onZoomChange(value, stopped = true) is posted to the main
			// looper, so it only arrives when the test idles. That lets a key sent without idling
			// land while a zoom is still running.
			Camera.OnZoomChangeListener l = ReflectionHelpers.getField(real, "mZoomListener");
			super.getParameters().setZoom(value);
			new Handler(Looper.getMainLooper()).post(() -> l.onZoomChange(value, true, real));
		}

		/** each zoom here ends at once, so none is left to stop */
		@Implementation
		protected void stopSmoothZoom() {
		}
	}

	@Before
	public void setUp() throws Exception {
		AppStart.host();
		// Empties the parent of DCIM_PATH so no photo from an earlier test is left over, because
		// shoot expects exactly one saved file.
		ImportFileActivityTest.clear(new File(StorageUtil.DCIM_PATH).getParentFile());
		// a phone with a back and a front camera that zoom, light and offer 4:3 and 16:9
		for (int id = 0; id < 2; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			// facing 0 is CAMERA_FACING_BACK and 1 is CAMERA_FACING_FRONT. The back sensor is
			// mounted at 90 degrees and the front one at 270.
			info.facing = id;
			info.orientation = id == 0 ? 90 : 270;
			ShadowCamera.addCameraInfo(id, info);
			set(id, ";zoom-supported=true;max-zoom=30;flash-mode-values=off,on,torch;video-stabilization-supported=true"
					+ ";preview-size-values=640x480,1280x720;video-size-values=640x480,1280x720");
		}
	}

	/** adds to or changes what a camera offers */
	static void set(int id, String params) {
		// Opens the camera through the shadow, so reads and writes go through JpegCamera's copy
		// semantics. Releasing it leaves it free for the screen to open.
		Camera c = Camera.open(id);
		Camera.Parameters p = c.getParameters();
		// flatten joins key=value pairs with ';' and adds no separator at the end, which is why
		// every params string starts with ';'. A key given again later in the string replaces its
		// earlier value, so ";zoom-supported=false" overrides the true set in setUp.
		p.unflatten(p.flatten() + params);
		c.setParameters(p);
		c.release();
	}

	static Bitmap frame(int color) {
		Bitmap bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(color);
		return bmp;
	}

	/** the system creates and sizes the preview surface */
	static <A extends Activity> A surface(A a, VideoPreview view) {
		// Robolectric's fake holder never calls its callbacks by itself, so each registered
		// callback is told the surface was created and then sized to 320x427, roughly 3:4
		// portrait. The idle afterwards runs whatever the screen posted, such as starting the
		// preview.
		for (SurfaceHolder.Callback cb : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			cb.surfaceCreated(view.getHolder());
			cb.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, 320, 427);
		}
		idle();
		return a;
	}

	static TakePhoneActivity photo() {
		// setup() runs create, start and resume. The preview can only start after surface() raises
		// the callbacks.
		TakePhoneActivity a = Robolectric.buildActivity(TakePhoneActivity.class).setup().get();
		return surface(a, a.videoView);
	}

	static TakeVideoActivity video(Intent intent) {
		TakeVideoActivity a = Robolectric.buildActivity(TakeVideoActivity.class, intent).setup().get();
		return surface(a, a.videoView);
	}

	static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point 50 ms apart count as a tap, not a drag.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	static void key(Activity a, int code) {
		// Only ACTION_DOWN is sent. The screens act on the down, and a second down sent without
		// idling can still overlap a running smooth zoom.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		idle();
	}

	static int zoom(Camera c) {
		return c.getParameters().getZoom();
	}

	static String started(Activity a) {
		// getNextStartedActivity removes the intent it returns, so repeated calls see the started
		// activities one after another.
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	static File shoot(TakePhoneActivity a) throws Exception {
		// The save finishes off the main thread, so the loop polls isSaveFinished every 10 ms, up
		// to 200 times (about 2 s). If the save is still unfinished, the count assertion below
		// fails instead of the test hanging.
		a.findViewById(R.id.shutter_button).performClick();
		idle();
		for (int i = 0; i < 200 && !a.photoMgr.isSaveFinished(); i++) {
			Thread.sleep(10);
		}
		File[] saved = new File(StorageUtil.DCIM_PATH, "Camera").listFiles();
		assertEquals(1, saved.length);
		return saved[0];
	}

	@Test
	public void photoPreviewAt4to3And16to9() {
		// The screen opens in 4:3. For example, a view width of 720 gives a height of 720 * 4 / 3
		// = 960 and a 640-wide preview. camera_scale switches to the 1280-wide preview and a
		// height of 1280, and the preview is running again afterwards.
		TakePhoneActivity a = photo();
		assertEquals(a.getString(R.string.video_toast), ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(a.camera).isPreviewing());
		// 90 matches the back camera's registered orientation with the phone upright.
		assertEquals(90, shadowOf(a.camera).getDisplayOrientation());
		assertEquals(640, a.camera.getParameters().getPreviewSize().width);
		assertEquals(100, a.camera.getParameters().getJpegQuality());
		int w = a.videoView.getLayoutParams().width;
		assertEquals(w * 4 / 3, a.videoView.getLayoutParams().height);
		click(a, R.id.camera_scale);
		assertEquals(1280, a.camera.getParameters().getPreviewSize().width);
		assertEquals(w * 16 / 9, a.videoView.getLayoutParams().height);
		assertTrue(shadowOf(a.camera).isPreviewing());
	}

	@Test
	public void aTapFocusesThere() {
		TakePhoneActivity a = photo();
		tap(a.videoView, 100, 100);
		// The tap asks for autofocus and shows the focus indicator, which is still visible after a
		// successful focus callback.
		assertTrue(shadowOf(a.camera).hasRequestedAutoFocus());
		assertEquals(View.VISIBLE, a.findViewById(R.id.focus_indicator_rotate_layout).getVisibility());
		shadowOf(a.camera).invokeAutoFocusCallback(true, a.camera);
		assertEquals(View.VISIBLE, a.findViewById(R.id.focus_indicator_rotate_layout).getVisibility());
	}

	@Test
	public void theShutterSavesAPhotoThatTheThumbnailOpensInImport() throws Exception {
		TakePhoneActivity a = photo();
		// The thumbnail stays disabled until a photo exists.
		assertFalse(a.findViewById(R.id.pic_thumb).isEnabled());
		File saved = shoot(a);
		Bitmap pic = BitmapFactory.decodeFile(saved.getPath());
		// The camera hands over 64x48, and the saved file is 48x64: turned a quarter by the back
		// camera's 90 degrees, since no sensor event was sent.
		assertEquals(48, pic.getWidth());	// turned upright: back camera, phone upright
		assertEquals(64, pic.getHeight());
		assertNotNull(((ImageView) a.findViewById(R.id.pic_thumb)).getDrawable());
		assertTrue(shadowOf(a.camera).isPreviewing());

		click(a, R.id.pic_thumb);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(ImportFileActivity.class.getName(), next.getComponent().getClassName());
		// ImportFileActivity is started from the intent the thumbnail sent, and its grid lists the
		// new photo first.
		GridView grid = ImportFileActivityTest.start(next).findViewById(R.id.dgv_picture_list);
		assertEquals(saved.getPath(), grid.getAdapter().getItem(0));
	}

	@Test
	public void turningThePhoneTurnsThePhoto() throws Exception {
		ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Activity.SENSOR_SERVICE));
		// The accelerometer is added before the screen is built so the screen can find it and
		// register a listener.
		Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors.addSensor(gravity);
		ActivityController<TakePhoneActivity> c = Robolectric.buildActivity(TakePhoneActivity.class).setup();
		TakePhoneActivity a = surface(c.get(), c.get().videoView);
		// a quarter turn to the left: gravity along -x
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(gravity).setValues(new float[] {-9.8f, 0, 0}).build());
		idle();
		Bitmap pic = BitmapFactory.decodeFile(shoot(a).getPath());
		// With the phone turned a quarter, the photo keeps the frame's landscape 64x48 shape, so
		// the saved picture is not turned a quarter as in the upright case.
		assertEquals(64, pic.getWidth());
		assertEquals(48, pic.getHeight());
		// the camera screens listen to the sensor only while they show
		c.pause();
		assertTrue(sensors.getListeners().isEmpty());
		c.resume();
		assertFalse(sensors.getListeners().isEmpty());
		c.pause();
		// A video screen that is set up and paused must also leave no listener behind, so both
		// paused screens together leave the list empty.
		Robolectric.buildActivity(TakeVideoActivity.class).setup().pause();
		assertTrue(sensors.getListeners().isEmpty());
	}

	@Test
	public void flashIsRemembered() {
		TakePhoneActivity a = photo();
		click(a, R.id.riv_flashmode);
		// The first click turns the flash on and stores the choice in BanbanApp. A new screen
		// reads it back (the on drawable), and the next click turns it off and stores false.
		assertEquals(Camera.Parameters.FLASH_MODE_ON, a.camera.getParameters().getFlashMode());
		assertTrue(((BanbanApp) a.getApplication()).getPhotoFlashMode());
		a.finish();
		TakePhoneActivity b = photo();
		assertSame(b.dFlashOn, b.rivFlashmode.getDrawable());
		click(b, R.id.riv_flashmode);
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, b.camera.getParameters().getFlashMode());
		assertFalse(((BanbanApp) b.getApplication()).getPhotoFlashMode());
	}

	@Test
	public void photoZoomByButtonsKeysSliderAndPinch() {
		TakePhoneActivity a = photo();
		click(a, R.id.iv_plus);
		// With max-zoom=30, the plus button jumps straight to the top (slider at 100). Each volume
		// key moves one step, so 30 - 2 = 28, and after minus, one volume-up gives 1.
		assertEquals(30, zoom(a.camera));
		assertEquals(100, a.verticalSeekBar.getProgress());
		key(a, KeyEvent.KEYCODE_VOLUME_DOWN);
		key(a, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(28, zoom(a.camera));
		click(a, R.id.iv_minius);
		key(a, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(1, zoom(a.camera));
		// the finger halfway up the slider
		View bar = a.verticalSeekBar;
		// With equal left and right padding this is half the height, and progress 50 maps to zoom
		// 50 * 30 / 100 = 15.
		tap(bar, bar.getWidth() / 2f, (bar.getHeight() - bar.getPaddingLeft() + bar.getPaddingRight()) / 2f);
		assertEquals(50, a.verticalSeekBar.getProgress());
		assertEquals(15, zoom(a.camera));
		// two fingers moving apart zoom in one step a move
		long t = SystemClock.uptimeMillis();
		a.videoView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
		// The second finger goes down with pointer index 1 packed into the action's index bits.
		// The spread then grows 100 -> 150 -> 200, and the two moves take the zoom from 15 to 17.
		a.videoView.dispatchTouchEvent(pinch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100));
		a.videoView.dispatchTouchEvent(pinch(t, MotionEvent.ACTION_MOVE, 150));
		a.videoView.dispatchTouchEvent(pinch(t, MotionEvent.ACTION_MOVE, 200));
		assertEquals(17, zoom(a.camera));
	}

	@Test
	public void theZoomButtonsOnACameraWithoutZoom() {
		set(0, ";zoom-supported=false");
		TakePhoneActivity a = photo();
		click(a, R.id.iv_plus);
		assertEquals(0, a.verticalSeekBar.getProgress());
		TakeVideoActivity b = video(new Intent());
		click(b, R.id.iv_plus);
		assertEquals(0, b.focusSeekbar.getProgress());
	}

	@Test
	public void smoothZoomByButtonsAndKeys() {
		set(0, ";smooth-zoom-supported=true");
		TakePhoneActivity a = photo();
		// With smooth zoom, the shadow applies the value and posts the stop callback, and key()
		// idles, so the zoom reaches 1.
		key(a, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(1, zoom(a.camera));
		// a second press while the first one's zoom runs: the zoom goes on to the second's step
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		key(a, KeyEvent.KEYCODE_VOLUME_UP);
		// The press sent without idling lands before the first zoom reports that it stopped, and
		// the zoom still ends two steps up at 3.
		assertEquals(3, zoom(a.camera));
		click(a, R.id.iv_plus);
		assertEquals(30, zoom(a.camera));
		assertEquals(100, a.verticalSeekBar.getProgress());
		TakeVideoActivity b = video(new Intent());
		click(b, R.id.iv_plus);
		key(b, KeyEvent.KEYCODE_VOLUME_DOWN);
		// On the video screen, plus goes to 30 and one volume-down goes to 29.
		assertEquals(29, zoom(b.camera));
	}

	static MotionEvent pinch(long t, int action, float spread) {
		// Two pointers with ids 0 and 1 sit at y 200, centred on x 150. A spread of 100 puts them
		// at x 100 and x 200.
		MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		pp[1].id = 1;
		MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		pc[0].x = 150 - spread / 2;
		pc[1].x = 150 + spread / 2;
		pc[0].y = pc[1].y = 200;
		// The arguments after the coordinates are metaState, buttonState, x/y precision of 1,
		// deviceId, edgeFlags, source and flags, all 0 apart from the precisions.
		return MotionEvent.obtain(t, t, action, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void photoSwitchesCameraAndModeSettingsAndBack() {
		TakePhoneActivity a = photo();
		Camera back = a.camera;
		click(a, R.id.iv_switch_camera);
		// The back camera is released before the front one (id 1) is opened and previewing.
		assertTrue(shadowOf(back).isReleased());
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(a.camera).isPreviewing());
		click(a, R.id.riv_setting);
		assertEquals(SettingActivity.class.getName(), started(a));
		click(a, R.id.camera_switch);
		// camera_switch starts the video screen and finishes the photo screen. The home button and
		// the back key each finish a fresh screen.
		assertEquals(TakeVideoActivity.class.getName(), started(a));
		assertTrue(a.isFinishing());
		TakePhoneActivity b = photo();
		click(b, R.id.riv_home);
		assertTrue(b.isFinishing());
		TakePhoneActivity c = photo();
		key(c, KeyEvent.KEYCODE_BACK);
		assertTrue(c.isFinishing());
	}

	/** an MP4 head (3 s in 'mvhd') and a 64x48 first frame for the retriever */
	static void mp4(File f) throws Exception {
		// A 20-byte 'ftyp' box (brand isom, minor version 0, compatible isom) is followed by a
		// 116-byte 'moov' holding a 108-byte 'mvhd'. Its version/flags and both times are 0, the
		// timescale is 1000 and the duration is 3000, so 3 s. 20 + 116 = 136 bytes, and the rest
		// of mvhd stays zero.
		ByteBuffer b = ByteBuffer.allocate(136).putInt(20).put("ftypisom".getBytes()).putInt(0).put("isom".getBytes())
				.putInt(116).put("moov".getBytes()).putInt(108).put("mvhd".getBytes()).putInt(0).putInt(0).putInt(0)
				.putInt(1000).putInt(3000);
		Files.write(f.toPath(), b.array());
		// Registers a red 64x48 frame at time 1 for this path, so the rotate dialog has a picture
		// to show.
		ShadowMediaMetadataRetriever.addFrame(f.getPath(), 1, frame(Color.RED));
	}

	/** Robolectric's MediaRecorder writes nothing: each segment gets the file a recorder leaves */
	static void recorded(TakeVideoActivity a) throws Exception {
		// The screen fills this list as segments start, so this runs after each start. Files that
		// already exist are left as they are.
		for (File f : a.videoFile.getFileList()) {
			if (!f.exists()) {
				mp4(f);
			}
		}
	}

	/** lets the countdown run (bounded) to the given time left */
	static void countTo(TakeVideoActivity a, String time) {
		// Steps the looper 100 ms at a time, at most 400 times (40 s). The assertion reports the
		// text last shown if the countdown never gets there.
		for (int i = 0; i < 400 && !time.equals(a.tvShowLeftTime.getText().toString()); i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
		assertEquals(time, a.tvShowLeftTime.getText().toString());
	}

	static void press(Dialog d, int id) {
		d.findViewById(id).performClick();
		idle();
	}

	static ArrayList<Project.InputFile> editorFiles(Activity a, boolean transition) {
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(FiveEditActivity.class.getName(), next.getComponent().getClassName());
		// The default is the opposite of the expected value, so a missing "transition" extra fails
		// the check.
		assertEquals(transition, next.getBooleanExtra("transition", !transition));
		return (ArrayList<Project.InputFile>) next.getSerializableExtra("fileList");
	}

	@Test
	public void recordsWithTheChosenLengthAndCountdown() {
		TakeVideoActivity a = video(new Intent());
		click(a, R.id.riv_countdown);
		assertEquals(View.VISIBLE, a.findViewById(R.id.rg_min_set).getVisibility());
		click(a, R.id.one_min);
		click(a, R.id.sb_take);
		assertEquals(View.GONE, a.findViewById(R.id.rg_min_set).getVisibility());
		// An unlocked camera means the recorder holds it while recording.
		assertFalse(shadowOf(a.camera).isLocked());		// the recorder holds the camera
		// Picking one minute makes the countdown start at 01:00, and one second later it shows
		// 00:59.
		assertEquals("01:00", a.tvShowLeftTime.getText().toString());
		countTo(a, "00:59");
	}

	@Test
	public void pauseAndResumeMakeSegmentsThatStopHandsToTheRotateDialog() throws Exception {
		TakeVideoActivity a = video(new Intent());
		click(a, R.id.sb_take);
		countTo(a, "00:13");
		click(a, R.id.riv_pause);
		// While paused, three seconds of looper time do not move the countdown.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals("00:13", a.tvShowLeftTime.getText().toString());
		click(a, R.id.sb_take);
		// Resuming starts a second segment, and recorded() then writes MP4 data for both so the
		// stop's dialog can read them.
		assertEquals(2, a.videoFile.getFileList().size());
		recorded(a);
		countTo(a, "00:12");
		click(a, R.id.sb_take);

		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof VideoRotateDialog && d.isShowing());
		assertNotNull(((ImageView) d.findViewById(R.id.rotate_iv)).getDrawable());
		// The dialog starts at "clock" for a back-camera take with the phone upright.
		press(d, R.id.rotate_right);	// clock -> flip: upright, no crop
		press(d, R.id.rotate_left);	// back to clock
		press(d, R.id.crop_4_3);
		press(d, R.id.rotate_success);
		assertFalse(d.isShowing());
		ArrayList<Project.InputFile> files = editorFiles(a, false);
		assertEquals(2, files.size());
		for (Project.InputFile f : files) {
			assertEquals("clock", f.transpose);	// back camera, phone upright
			// the 4:3 frame over the upright picture cuts its (unturned) left and right edges
			assertTrue(f.cropLeft > 0 && Math.abs(f.cropLeft - f.cropRight) <= 1);
			assertEquals(0, f.cropTop + f.cropBottom);
		}
	}

	@Test
	public void theOfferOf15SecondsMoreAndTheEndOfTime() throws Exception {
		TakeVideoActivity a = video(new Intent());
		click(a, R.id.sb_take);
		recorded(a);
		// At 00:05 left the screen offers more time. Accepting it adds 15 s, so 5 + 15 = 20 and
		// the next tick shows 00:19. At 00:00 the take ends with the take_finish toast and the
		// rotate dialog.
		countTo(a, "00:05");
		Dialog offer = ShadowDialog.getLatestDialog();
		assertTrue(offer instanceof VideoDelayDialog && offer.isShowing());
		press(offer, R.id.video_delay_ok);
		assertFalse(offer.isShowing());
		countTo(a, "00:19");
		countTo(a, "00:00");
		assertEquals(a.getString(R.string.take_finish), ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowDialog.getLatestDialog() instanceof VideoRotateDialog);
	}

	@Test
	public void deleteDropsTheRecordedFiles() throws Exception {
		TakeVideoActivity a = video(new Intent());
		click(a, R.id.sb_take);
		recorded(a);
		File segment = a.videoFile.getFileList().get(0);
		countTo(a, "00:14");
		click(a, R.id.sb_take);
		Dialog d = ShadowDialog.getLatestDialog();
		// Delete removes the recorded segment and starts no editor.
		press(d, R.id.video_delete);
		assertFalse(d.isShowing());
		assertFalse(segment.exists());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void whileRecordingTheSettingsAreRefused() {
		ActivityController<TakeVideoActivity> c = Robolectric.buildActivity(TakeVideoActivity.class).setup();
		TakeVideoActivity a = surface(c.get(), c.get().videoView);
		click(a, R.id.sb_take);
		// While recording, the countdown, mute, shape and camera controls are refused with toasts.
		// Mute stays off, the preview stays 640 wide and camera 0 stays open.
		click(a, R.id.riv_countdown);
		assertEquals(a.getString(R.string.cannot_select_time), ShadowToast.getTextOfLatestToast());
		click(a, R.id.riv_soundajust);
		assertEquals(a.getString(R.string.taking_no_mute), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isMute);
		click(a, R.id.camera_scale);
		assertEquals(a.getString(R.string.taking_no_switch), ShadowToast.getTextOfLatestToast());
		assertEquals(640, a.camera.getParameters().getPreviewSize().width);
		click(a, R.id.iv_switch_camera);
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		// leaving the screen ends the take: back, the settings are free and a new take starts
		c.pause().resume();
		click(a, R.id.camera_scale);
		assertEquals(1280, a.camera.getParameters().getPreviewSize().width);
		click(a, R.id.sb_take);
		assertFalse(shadowOf(a.camera).isLocked());
	}

	@Test
	public void videoMuteFlashShapeZoomCameraAndPhotoMode() {
		TakeVideoActivity a = video(new Intent());
		// Stabilization is turned on because setUp marks it supported.
		assertTrue(a.camera.getParameters().getVideoStabilization());
		click(a, R.id.riv_soundajust);
		assertTrue(a.isMute);
		click(a, R.id.riv_flashmode);
		// The video screen's flash uses torch, and it is stored separately from the photo flash.
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, a.camera.getParameters().getFlashMode());
		assertTrue(((BanbanApp) a.getApplication()).getVideoFlashMode());
		click(a, R.id.camera_scale);
		assertEquals(1280, a.camera.getParameters().getPreviewSize().width);
		click(a, R.id.iv_plus);
		key(a, KeyEvent.KEYCODE_VOLUME_DOWN);
		// Plus goes to 30 and one volume-down goes to 29.
		assertEquals(29, zoom(a.camera));
		click(a, R.id.iv_switch_camera);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		click(a, R.id.riv_setting);
		assertEquals(SettingActivity.class.getName(), started(a));
		click(a, R.id.camera_switch);
		// camera_switch from video starts the photo screen and finishes this one. The back key
		// finishes a fresh screen.
		assertEquals(TakePhoneActivity.class.getName(), started(a));
		assertTrue(a.isFinishing());
		TakeVideoActivity b = video(new Intent());
		key(b, KeyEvent.KEYCODE_BACK);
		assertTrue(b.isFinishing());
	}

	@Test
	public void aSharedVideoOpensTheRotateDialog() throws Exception {
		File shared = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shared.mp4");
		mp4(shared);
		// A rotation tag of 90 makes the shared video start in the same place as an upright
		// back-camera take, so one right turn gives "flip".
		ShadowMediaMetadataRetriever.addMetadata(shared.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
		Intent send = new Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared));
		// An ACTION_SEND intent with a video stream makes the screen open the rotate dialog for
		// that file right away.
		TakeVideoActivity a = video(send);
		press(ShadowDialog.getLatestDialog(), R.id.rotate_right);
		press(ShadowDialog.getLatestDialog(), R.id.rotate_success);
		ArrayList<Project.InputFile> files = editorFiles(a, false);
		assertEquals(shared.getPath(), files.get(0).url);
		assertEquals("flip", files.get(0).transpose);
		// A second screen on the same intent, and Delete this time.
		video(send);
		press(ShadowDialog.getLatestDialog(), R.id.video_delete);
		assertTrue(shared.exists());	// a shared file is never deleted
	}
}
