package com.cysaza.qditorvix.photo;

import android.hardware.Camera;
import android.util.Log;

/**
 * Holds the one camera the capture screens use.
 */
public class CameraManager {
	private static final String TAG = "CameraManager";
	private static CameraManager sInstance;

	private Camera mCamera;

	public static synchronized CameraManager instance() {
		if (sInstance == null)
			sInstance = new CameraManager();
		return sInstance;
	}

	private CameraManager() {
	}

	/**
	 * Opens camera cameraId (releasing one still held); null when it cannot be opened.
	 */
	public synchronized Camera open(int cameraId) {
		release();
		try {
			mCamera = Camera.open(cameraId);
		} catch (RuntimeException e) {
			Log.e(TAG, "open camera " + cameraId, e);
			mCamera = null;
		}
		return mCamera;
	}

	public synchronized void release() {
		if (mCamera != null) {
			mCamera.release();
			mCamera = null;
		}
	}
}
