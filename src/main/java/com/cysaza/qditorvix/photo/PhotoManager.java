/*
 * Takes a camera photo, rotates it to match the device orientation and camera, shows it on the
 * owning activity and writes it to a PNG file on a background thread. takePhoto stores the degree
 * and starts the capture. The shutter callback plays a sound. The picture callback decodes and
 * rotates the image, then hands the bitmap to SaveBitmapThread, to the activity and to lastBitmap,
 * so the next capture or freeResource can recycle it. isSaveFinished reports whether the last
 * write has ended.
 */
package com.cysaza.qditorvix.photo;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.MediaPlayer;

import com.cysaza.qditorvix.R;
import com.cysaza.qditorvix.activity.TakePhoneActivity;
import com.cysaza.qditorvix.util.BitmapUtil;
import com.cysaza.qditorvix.util.StorageUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class  PhotoManager {
	private Camera camera;
	private Bitmap lastBitmap;
	MediaPlayer mPlayer;

	private TakePhoneActivity refActivity;

	private int lastDegree;
	private int camId;
	private SaveBitmapThread saveBitmapThread;
	
	/**
	 * True when no save was ever started or the last save thread has ended.
	 */
	public boolean isSaveFinished(){
		return (saveBitmapThread != null && !saveBitmapThread.isAlive()) || saveBitmapThread == null;
	}

	public void freeResource() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		if (lastBitmap != null && !lastBitmap.isRecycled()) {
			lastBitmap.recycle();
		}
	}

	public PhotoManager(Camera camera, TakePhoneActivity act, int camId) {
		this.camera = camera;
		this.refActivity = act;
		this.camId = camId;
	}
	/**
	 *
	 * Take photo focus
	 */
	public void takeFocus() {
		List<String> focusModes = camera.getParameters().getSupportedFocusModes();
		if (focusModes != null && (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))) {
			try {
				camera.autoFocus(autoFocusCallback);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Take photo
	 */
	public void takePhoto(int degree) {
		// Read later by picCallback to choose the rotation.
		lastDegree = degree;
		camera.takePicture(playSound, null, picCallback);
	}

	/**
	 * Rotates the captured picture, saves it in the background and shows it
	 */
	private Camera.PictureCallback picCallback = new Camera.PictureCallback() {

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			File pictureFile = StorageUtil.generatePicFile();
			if (pictureFile != null) {
				// Frees the previous shot before decoding the new one; the previous bitmap object
				// is then unusable.
				if (lastBitmap != null && !lastBitmap.isRecycled()) {
					lastBitmap.recycle();
				}

				final String strPicFile = pictureFile.getAbsolutePath();
				Bitmap tempBitmap = BitmapUtil.makeBitmap(data, 1024 * 1024);
				if (tempBitmap != null) {

					try {
						Matrix matrix = new Matrix();

						matrix.reset();

						// Rotation comes from the degree and the camera. For example, degree 0
						// turns 90 for camId 0 and 270 for camId 1. Degree 90 turns 180 for either
						// camera. Degree 180 turns 270 or 90. Any other degree or camId leaves the
						// image unrotated.
						if (lastDegree == 0) {
							if (camId == 0) {
								matrix.postRotate(90);
							} else if (camId == 1) {
								matrix.postRotate(270);
							}

						} else if (lastDegree == 90) {
							if (camId == 0) {
								matrix.postRotate(180);
							} else if (camId == 1) {
								matrix.postRotate(180);
							}

						} else if (lastDegree == 180) {
							if (camId == 0) {
								matrix.postRotate(270);
							} else if (camId == 1) {
								matrix.postRotate(90);
							}
						} else {
							matrix.postRotate(0);
						}
						// If this throws OutOfMemoryError, tempBitmap keeps the unrotated image,
						// which is then still saved and shown.
						tempBitmap = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(),
								tempBitmap.getHeight(), matrix, true);

					} catch (OutOfMemoryError e) {
					}

					// One bitmap object is shared by the save thread, the activity and lastBitmap.
					saveBitmapThread = new SaveBitmapThread(tempBitmap, strPicFile);
					saveBitmapThread.start();
					refActivity.retakePic(tempBitmap);
					lastBitmap = tempBitmap;
				}
			}
		}
	};

	/**
	 * 聚焦回调函数
	 */
	private Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {

		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			refActivity.onAutoFocus(success);
		}
	};

	/**
	 * Play camera sound when take picture
	 */
	private Camera.ShutterCallback playSound = new Camera.ShutterCallback() {

		@Override
		public void onShutter() {
			refActivity.onShutter();
			// The player is created once and reused for later shots until freeResource releases
			// it.
			if (mPlayer == null)
				mPlayer = MediaPlayer.create(refActivity, R.raw.photo_take);
			if (mPlayer != null)
				mPlayer.start();
		}
	};

	class SaveBitmapThread extends Thread{
		private Bitmap data;
		private String pictureFile;
		
		public SaveBitmapThread(Bitmap bmp, String file){
			data = bmp;
			pictureFile = file;
		}
		@Override
		public void run() {
			super.run();
			try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(pictureFile))) {
				// PNG is lossless, so the quality value has no effect. Write errors are caught and
				// dropped, which can leave the file missing or partial.
				data.compress(Bitmap.CompressFormat.PNG, 100, bos);
				bos.flush();
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			}
		}
	}
}
