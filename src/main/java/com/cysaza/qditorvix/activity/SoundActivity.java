/*
 * Records from the microphone into a new m4a file while the shared project plays from its current
 * position. A 200 ms tick refreshes the time label and stops recording once the project reaches
 * its end or stops. A non-null mRecorder means a recording is in progress: the record button
 * toggles on it, and back or onPause stop and keep the take. stopRecord finishes the activity on
 * every path.
 */
package com.cysaza.qditorvix.activity;

import android.app.Activity;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cysaza.qditorvix.R;
import com.cysaza.qditorvix.application.BanbanApp;
import com.cysaza.qditorvix.util.StorageUtil;
import com.cysaza.qditorvix.util.TransformTimeUtil;
import com.media.cysaza.Project;

import java.io.File;
import java.io.IOException;

/**
 * Records a voice-over with the microphone while the project plays. On stop, the recording and
 * its span in seconds are handed to the project and kept under the project's name.
 */
public class SoundActivity extends Activity implements View.OnClickListener {
	private BanbanApp mApp;
	private Project mProject;
	private MediaRecorder mRecorder;
	private File mSoundFile;
	/**
	 * The project position at the moment recording started, which becomes the recording's start
	 * point.
	 */
	private double mStart;
	private Button btnRecord;
	private TextView tvTime;
	private Handler mHandler = new Handler();
	/**
	 * Reposts itself every 200 ms only while recording continues; stopRecord removes it.
	 */
	private Runnable mTick = new Runnable() {
		@Override
		public void run() {
			showTime();
			if (mProject.getCurrentPos() >= mProject.duration() || mProject.is_stopped()) {
				stopRecord();
			} else {
				mHandler.postDelayed(this, 200);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sound);
		mApp = (BanbanApp) getApplication();
		mProject = mApp.getmProject();
		btnRecord = (Button) findViewById(R.id.sound_record);
		tvTime = (TextView) findViewById(R.id.sound_time);
		btnRecord.setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
		showTime();
	}

	private void showTime() {
		// Both times are cut to whole seconds for display, so 65.8 s is shown from 65.
		tvTime.setText(String.format(getString(R.string.play_total_time),
				TransformTimeUtil.transformSecond2Minute((int) mProject.getCurrentPos(), false),
				TransformTimeUtil.transformSecond2Minute((int) mProject.duration(), false)));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sound_record:
			if (mRecorder == null) {
				startRecord();
			} else {
				stopRecord();
			}
			break;
		case R.id.back:
			onBackPressed();
			break;
		}
	}

	private void startRecord() {
		File dir = new File(StorageUtil.DCIM_BANBAN_PATH, "sound");
		dir.mkdirs();
		// The millisecond timestamp gives each take its own file name.
		mSoundFile = new File(dir, "voice_" + System.currentTimeMillis() + ".m4a");
		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		mRecorder.setOutputFile(mSoundFile.getAbsolutePath());
		try {
			// If prepare fails, the recorder is released and left null, so the button stays in its
			// start state and the project is not played.
			mRecorder.prepare();
		} catch (IOException e) {
			e.printStackTrace();
			mRecorder.release();
			mRecorder = null;
			return;
		}
		mRecorder.start();
		// The start point is read after the recorder starts and before play moves the position.
		mStart = mProject.getCurrentPos();
		mProject.play();
		btnRecord.setText(R.string.sound_stop);
		mHandler.postDelayed(mTick, 200);
	}

	private void stopRecord() {
		mHandler.removeCallbacks(mTick);
		// Once the project has stopped, the span is taken to run to its full duration rather than
		// to the current position.
		double end = mProject.is_stopped() ? mProject.duration() : mProject.getCurrentPos();
		// Playback is paused before the recorder stops.
		mProject.pause();
		try {
			mRecorder.stop();
		} catch (RuntimeException e) {
			// stopped before anything was recorded: there is no recording to keep
			mRecorder.release();
			mRecorder = null;
			mSoundFile.delete();
			finish();
			return;
		}
		mRecorder.release();
		mRecorder = null;
		// The span is stored under the project's name before the recording is added to the
		// project.
		mApp.setSoundStartPoint(mProject.mName, mStart);
		mApp.setSoundEndPoint(mProject.mName, end);
		mProject.addRecording(mSoundFile.getAbsolutePath(), mStart, end);
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onBackPressed() {
		// Leaving while recording keeps the recording, as the stop button does.
		if (mRecorder != null) {
			stopRecord();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen mid-recording keeps the take, and stopRecord's finish then closes the
		// screen.
		if (mRecorder != null) {
			stopRecord();
		}
	}
}
