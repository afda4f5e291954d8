package com.cysaza.qditorvix.video;

import android.hardware.Camera;
import android.media.MediaRecorder;
import android.util.Log;
import android.view.SurfaceHolder;

import com.cysaza.qditorvix.activity.TakeVideoActivity;
import com.cysaza.qditorvix.application.BanbanApp;
import com.media.cysaza.Project;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Records one take with MediaRecorder over the open camera. A pause ends the current segment,
 * a resume records into the next file; on stop every segment goes to the rotate dialog.
 */
public class VideoManager {
	private static final String TAG = "VideoManager";

	private TakeVideoActivity act;
	private SurfaceHolder holder;
	private Camera camera;
	private VideoFile videoFile;
	private int camIdx;

	private MediaRecorder recorder;
	private boolean isMute;
	private boolean unlocked;
	private boolean recording;
	// target of the next startRecorder
	private File targetFile;
	private int targetRotation;
	// segments of the current take
	private ArrayList<Project.InputFile> segments = new ArrayList<Project.InputFile>();

	public VideoManager(TakeVideoActivity act, SurfaceHolder holder, Camera camera,
			VideoFile file, int camIdx) {
		this.act = act;
		this.holder = holder;
		this.camera = camera;
		this.videoFile = file;
		this.camIdx = camIdx;
	}

	public void setIsMute(boolean isMute) {
		this.isMute = isMute;
	}

	/**
	 * Starts a new take: the first segment file, turned for the device orientation.
	 */
	public void initRecorder(int orientation) {
		segments.clear();
		setTargetNextFile(orientation, videoFile.getFileList().get(0));
	}

	/**
	 * The next startRecorder records into next, turned for the device orientation.
	 */
	public void setTargetNextFile(int orientation, File next) {
		targetFile = next;
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(camIdx, info);
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
			targetRotation = (info.orientation - orientation + 360) % 360;
		else
			targetRotation = (info.orientation + orientation) % 360;
	}

	public void startRecorder() {
		if (recording || targetFile == null)
			return;
		releaseRecorder();
		recorder = new MediaRecorder();
		try {
			camera.unlock();
			unlocked = true;
			recorder.setCamera(camera);
			if (!isMute)
				recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			int[] size = ((BanbanApp) act.getApplication()).getVideoSize();
			if (size[0] > 0 && size[1] > 0)
				recorder.setVideoSize(size[0], size[1]);
			recorder.setVideoFrameRate(30);
			recorder.setVideoEncodingBitRate(5000000);
			recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			if (!isMute)
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			recorder.setOrientationHint(targetRotation);
			recorder.setOutputFile(targetFile.getAbsolutePath());
			recorder.setPreviewDisplay(holder.getSurface());
			recorder.prepare();
			recorder.start();
			recording = true;
		} catch (IOException e) {
			Log.e(TAG, "start " + targetFile, e);
			releaseRecorder();
		} catch (RuntimeException e) {
			Log.e(TAG, "start " + targetFile, e);
			releaseRecorder();
		}
	}

	/**
	 * Ends the current segment; nothing when none is being recorded.
	 */
	public void pauseRecorder() {
		if (!recording)
			return;
		recording = false;
		try {
			recorder.stop();
			segments.add(new Project.InputFile(targetFile.getAbsolutePath(), transpose(targetRotation)));
		} catch (RuntimeException e) {
			// stopped right after start: no data, the file is of no use
			Log.e(TAG, "stop " + targetFile, e);
			targetFile.delete();
		}
		targetFile = null;
		releaseRecorder();
	}

	/**
	 * Ends the take and hands its segments to the activity; the next take gets new files.
	 */
	public void stopRecorder() {
		pauseRecorder();
		ArrayList<Project.InputFile> list = new ArrayList<Project.InputFile>(segments);
		segments.clear();
		videoFile = new VideoFile();
		if (!list.isEmpty())
			act.showDialog(list);
	}

	public void releaseRecorder() {
		if (recorder != null) {
			recorder.reset();
			recorder.release();
			recorder = null;
		}
		recording = false;
		if (unlocked) {
			unlocked = false;
			try {
				camera.lock();
			} catch (RuntimeException e) {
				Log.e(TAG, "relock camera", e);
			}
		}
	}

	public void takeFocus() {
		List<String> focusModes = camera.getParameters().getSupportedFocusModes();
		if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
			try {
				camera.autoFocus(autoFocusCallback);
				return;
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
		act.onAutoFocus(false);
	}

	private Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			act.onAutoFocus(success);
		}
	};

	/** orientation hint → transpose of Project.InputFile */
	private static String transpose(int rotation) {
		switch (rotation) {
		case 90:
			return "clock";
		case 180:
			return "flip";
		case 270:
			return "cclock";
		default:
			return "none";
		}
	}
}
