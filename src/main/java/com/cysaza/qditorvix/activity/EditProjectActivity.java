/*
 * Hosts an Android screen for trimming a video project. The user picks a start and end point on a
 * 0–100 range seek bar and either removes that span or keeps only it, and can undo, redo, play and
 * pause the preview. Playback renders through an SFConsumer on a GL surface. While it plays, a
 * Handler message loop polls the project every 300 ms to move the seek bar and time labels. After
 * every edit the duration is re-read, a strip of six thumbnails is rebuilt on a worker thread, and
 * the seek bar is reset one second later. Applied and undone edits are kept as percentage pairs in
 * two lists so they can be replayed.
 */
package com.cysaza.qditorvix.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.media.cysaza.MyGLSurfaceView;
import com.media.cysaza.Project;
import com.media.cysaza.SFConsumer;
import com.media.cysaza.VixLayerMgr;
import com.cysaza.qditorvix.R;
import com.cysaza.qditorvix.application.BanbanApp;
import com.cysaza.qditorvix.bean.OperationInfo;
import com.cysaza.qditorvix.dialogs.ClearDialog;
import com.cysaza.qditorvix.editeffect.LayerView;
import com.cysaza.qditorvix.util.TransformTimeUtil;
import com.cysaza.qditorvixww.ui.RangeSeekBar;
import com.cysaza.qditorvixww.ui.RotateImageView;

import java.util.ArrayList;

import org.mltframework.Profile;

public class EditProjectActivity extends Activity implements SFConsumer.Callback,
		View.OnClickListener {

	/**
	 * Its play, min and max values are read as percentages of duration; for example, 40 on a
	 * 20-second project means 8.0 seconds.
	 */
	RangeSeekBar<Integer> editSeekBar;
	LinearLayout lineContainer, lineEdit, lineCut, lineCrop;
	TextView tvPlayTotalTime, tvStartTime, tvEndTime;
	RelativeLayout relativeEditSeekbar;
	LayoutInflater mInflater;
	MyGLSurfaceView fileView;
	RotateImageView rivConvert;

	ImageView ivStartPreview;
	SFConsumer mConsumerSurfv;
	Project mProject;
	Profile mProfile;
	private VixLayerMgr mLayerMgr;
	LayerView mDefLayer;
	Button btnCut, btnCrop;

	double duration;
	/**
	 * Playback position as an integer percent of duration, from 0 to 100, shared by the tap
	 * toggle, the polling loop and the drag listener.
	 */
	private int play;
	private float lastseektime;
	int totalWidth;
	int picWidth;
	float mDensity;
	/**
	 * The Handler message that drives the 300 ms playback polling loop; pending copies are removed
	 * whenever playback pauses or ends.
	 */
	final int SCENE_CHANGED = 2;

	/**
	 * Set by a cut-point drag so that the next poll shows the stored play value rather than the
	 * current position, which then sits at the cut point.
	 */
	boolean isDragByCutPoint = false;// 是否在拖动裁剪点位
	boolean isPlayFinished = false;// 是否已经播完整段动画
	ProgressDialog pPicDialog;
	boolean hasEdit = false;

	/**
	 * Mode codes stored in each OperationInfo so that redo knows whether to call remove or cutOut.
	 */
	public final int CUT = 2;
	public final int CROP = 1;

	/**
	 * Successful undos not yet redone; a new edit sets it back to zero.
	 */
	int undoCount = 0;
	/**
	 * Number of thumbnails in the strip; each one covers duration / 6 of the project.
	 */
	int picLength = 6;
	ArrayList<Bitmap> listBitmap = new ArrayList<Bitmap>();

	/**
	 * Start and end cut points in percent; 40 and 60 match the start and end labels set in
	 * onCreate.
	 */
	private int min = 40;
	private int max = 60;
	private int editMode;
	public final int NUIL = 0;

	/**
	 * A cut or crop goes to operationTempList and clears this list. A successful undo moves the
	 * last temp entry here, and redo reapplies the last entry of this list and moves it back.
	 */
	private ArrayList<OperationInfo> operationList = new ArrayList<OperationInfo>();
	/**
	 * Applied edits in order, with the newest last; undo takes from the end of this list only when
	 * it is not empty.
	 */
	private ArrayList<OperationInfo> operationTempList = new ArrayList<OperationInfo>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_video);
		mInflater = LayoutInflater.from(this);
		BanbanApp app = (BanbanApp) getApplication();
		// Taken from the application before initViews, because LayerView.setLayerView needs
		// mLayerMgr to exist already.
		mDensity = app.getScreenDensity();

		mProject = app.getmProject();
		mProfile = app.getmProfile();
		mLayerMgr = mProject.getLayerMgr();

		initViews();

		// The consumer must exist before setRenderer; with RENDERMODE_WHEN_DIRTY, frames are drawn
		// only when a render is requested.
		mConsumerSurfv = new SFConsumer(fileView, this, mProfile);

		mProject = app.getmProject();

		fileView.setRenderer(mConsumerSurfv);
		fileView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		duration = mProject.duration();
		String totalTimeStr = TransformTimeUtil.transformSecond2Minute(
				(int) duration, false);

		String playTime = String.format(getString(R.string.play_total_time),
				"00:00", totalTimeStr);
		tvPlayTotalTime.setText(playTime);

		// The labels start at 40% and 60% of the duration to match the default min and max; a
		// 50-second project shows 20 and 30 seconds.
		String startTime = TransformTimeUtil.transformSecond2Minute(
				(int) (duration * 0.4), false);
		String endTime = TransformTimeUtil.transformSecond2Minute(
				(int) (duration * 0.6), false);
		tvStartTime.setText(startTime);
		tvEndTime.setText(endTime);

		pPicDialog = new ProgressDialog(this);
		pPicDialog.setTitle(R.string.wait_title_toast);
		pPicDialog.setMessage(getString(R.string.load_thumb_toast));
		pPicDialog.setCanceledOnTouchOutside(false);
		// The thumbnails are built off the UI thread, and the dialog is dismissed once the new
		// images are placed.
		fillThumbPics(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		fileView.onResume();
		// Preview is started again on every resume because onPause stops the project and closes
		// the renderer.
		mProject.startPreview(mConsumerSurfv);
		ivStartPreview.setVisibility(View.VISIBLE);
	}

	private void initViews() {
		int screenW, screenH;

		WindowManager wm = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);

		screenW = wm.getDefaultDisplay().getWidth();
		// The preview has a 4:3 frame; a 1080-pixel width gives an 810-pixel height.
		screenH = screenW * 3 / 4;

		fileView = (MyGLSurfaceView) findViewById(R.id.video_show);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) fileView
				.getLayoutParams();
		lp.width = screenW;
		lp.height = screenH;
		fileView.setLayoutParams(lp);
		fileView.setOnClickListener(this);

		mDefLayer = (LayerView) findViewById(R.id.deflayer);
		mDefLayer.setLayerView(mLayerMgr);

		// The layer overlay gets the same size as the video surface, so that its drawing lines up
		// with the frame.
		lp = (RelativeLayout.LayoutParams) mDefLayer.getLayoutParams();
		lp.width = screenW;
		lp.height = screenH;
		mDefLayer.setLayoutParams(lp);

		ivStartPreview = (ImageView) findViewById(R.id.start_preview);
		btnCrop = (Button) findViewById(R.id.btn_crop);
		btnCut = (Button) findViewById(R.id.btn_cut);
		btnCrop.setOnClickListener(this);
		btnCut.setOnClickListener(this);

		rivConvert = (RotateImageView) findViewById(R.id.riv_convert);
		rivConvert.setOnClickListener(this);

		lineEdit = (LinearLayout) findViewById(R.id.line_edit);
		lineCut = (LinearLayout) findViewById(R.id.line_cut);
		lineCut.setOnClickListener(this);
		lineCrop = (LinearLayout) findViewById(R.id.line_crop);
		lineCrop.setOnClickListener(this);
		findViewById(R.id.riv_certain).setOnClickListener(this);

		findViewById(R.id.riv_undo).setOnClickListener(this);
		findViewById(R.id.riv_redo).setOnClickListener(this);

		tvPlayTotalTime = (TextView) findViewById(R.id.play_total_time);
		tvStartTime = (TextView) findViewById(R.id.start_time);
		tvEndTime = (TextView) findViewById(R.id.end_time);

		lineContainer = (LinearLayout) findViewById(R.id.linear_pic_container);
		relativeEditSeekbar = (RelativeLayout) findViewById(R.id.edit_seekbar);
		editSeekBar = new RangeSeekBar<Integer>(0, 100, 0, this);
		editSeekBar.setOnRangeSeekBarChangeListener(mRangeListener);
		relativeEditSeekbar.addView(editSeekBar);
	}

	private void fillThumbPics(final boolean showToast) {
		if (showToast) {
			pPicDialog.show();
		}
		new Thread() {
			public void run() {
				totalWidth = getResources().getDisplayMetrics().widthPixels;
				// The strip width is split into six equal cells; 1080 pixels gives 180 each.
				picWidth = totalWidth / picLength;

				// An odd cell width is made even, and the leftover pixels are split as a left
				// margin to center the strip. For 1078 pixels, 179 becomes 178 and the margin is
				// (1078 − 1068) / 2 = 5.
				if (picWidth % 2 != 0) {
					picWidth--;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							int extraLeftMargin = (totalWidth - picWidth
									* picLength) / 2;
							FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) lineContainer
									.getLayoutParams();
							lp.leftMargin = extraLeftMargin;
							lineContainer.setLayoutParams(lp);
						}
					});
				}

				final int picHeight = picWidth * 3 / 4;
				// Thumbnails are taken at 0, d/6, …, 5d/6; for a 30-second project that is every 5
				// seconds.
				double frameTime = duration / picLength;

				// The shown thumbnails are recycled on the UI thread, once their views are gone.
				final ArrayList<Bitmap> newBitmaps = new ArrayList<Bitmap>();
				for (int i = 0; i < picLength; i++) {
					Bitmap bitmap = mProject.getThumbnail(frameTime * i,
							picWidth, picHeight);
					newBitmaps.add(bitmap);
				}
				// Taking thumbnails moves the project position, so it is put back at the start
				// afterwards.
				mProject.seek(0);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The old views are removed before their bitmaps are recycled, so that no
						// visible ImageView draws a recycled bitmap.
						lineContainer.removeAllViews();
						for (Bitmap bitmap : listBitmap) {
							bitmap.recycle();
						}
						listBitmap = newBitmaps;
						for (int i = 0; i < picLength; i++) {
							ImageView iv = (ImageView) mInflater.inflate(
									R.layout.edit_file_iv, null);
							iv.setBackgroundColor(Color.argb(125, 125, 125,
									125));
							iv.setImageBitmap(listBitmap.get(i));
							lineContainer.addView(iv);
						}
						if (showToast) {
							pPicDialog.dismiss();
						}
					}
				});
			};
		}.start();
	}

	@Override
	public void onBackPressed() {
		backTo();
	}

	/**
	 * Always reports hasEdit as false, unlike the confirm button, which reports the real flag.
	 */
	private void backTo() {
		Intent intent = new Intent();
		intent.putExtra("hasEdit", false);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Public entry points that mark the session as edited before applying the cut or crop with the
	 * current min and max.
	 */
	public void startCut() {

		hasEdit = true;
		docut();
	}

	public void startCrop() {

		hasEdit = true;
		docrop();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.riv_convert) {
			backTo();
		} else if (id == R.id.btn_cut) {
			// Cut and crop are refused when the project has recordings or is under 2.0 seconds
			// long; otherwise a confirmation dialog is shown with the mode word.
			if (mProject.hasRecordings()) {
				Toast.makeText(this, R.string.cantcut, Toast.LENGTH_SHORT)
						.show();
			} else if (duration < 2.0) {
				Toast.makeText(this, R.string.video_short_to_cut,
						Toast.LENGTH_SHORT).show();
			} else {
				new ClearDialog(this, "cut").show();
			}
		} else if (id == R.id.btn_crop) {
			if (mProject.hasRecordings()) {
				Toast.makeText(this, R.string.cantcut, Toast.LENGTH_SHORT)
						.show();
			} else if (duration < 2.0) {
				Toast.makeText(this, R.string.video_short_to_cut,
						Toast.LENGTH_SHORT).show();
			} else {
				new ClearDialog(this, "crop").show();
			}
		} else if (id == R.id.line_cut) {
			if (mProject.hasRecordings()) {
				Toast.makeText(this, R.string.cantcut, Toast.LENGTH_SHORT)
						.show();
			} else if (duration < 2.0) {
				Toast.makeText(this, R.string.video_short_to_cut,
						Toast.LENGTH_SHORT).show();
			} else {
				new ClearDialog(this, "cut").show();
			}
		} else if (id == R.id.line_crop) {
			if (mProject.hasRecordings()) {
				Toast.makeText(this, R.string.cantcut, Toast.LENGTH_SHORT)
						.show();
			} else if (duration < 2.0) {
				Toast.makeText(this, R.string.video_short_to_cut,
						Toast.LENGTH_SHORT).show();
			} else {
				new ClearDialog(this, "crop").show();
			}
		} else if (id == R.id.riv_undo) {
			if (mProject.hasRecordings()) {
				Toast.makeText(this, R.string.cantcut, Toast.LENGTH_SHORT)
						.show();
			} else {
				// undoCut reports whether anything was undone. Only on success is the view
				// rebuilt, the undo counted and the newest applied edit moved to the redo list.
				if (mProject.undoCut()) {
					resetSeekBar(true);
					undoCount++;
					if (operationTempList.size() > 0) {
						operationList.add(operationTempList
								.remove(operationTempList.size() - 1));
					}
				} else {
					Toast.makeText(this, R.string.no_operation_video_toast,
							Toast.LENGTH_SHORT).show();
				}

			}
		} else if (id == R.id.riv_redo) {
			if (mProject.hasRecordings()) {
				Toast.makeText(this, R.string.cantcut, Toast.LENGTH_SHORT)
						.show();
			} else {
				// Nothing has ever been edited; redo itself also checks whether anything is
				// waiting to be redone.
				if (operationList.size() == 0 && operationTempList.size() == 0) {
					Toast.makeText(this, R.string.no_operation_video_toast,
							Toast.LENGTH_SHORT).show();
				} else {
					redo();
				}

			}
		} else if (id == R.id.riv_certain) {
			// Returns the real hasEdit flag so the caller knows whether the project changed.
			Intent intent = new Intent();
			intent.putExtra("hasEdit", hasEdit);
			setResult(RESULT_OK, intent);
			finish();

		} else if (id == R.id.video_show) {
			// On resume, playback seeks to the stored percent and starts the polling loop. On
			// pause, the current position is saved as a percent and polling stops. For example, 12
			// s of 48 s gives 25.
			if (mProject.is_paused()) {
				mProject.seek_time((float) (play / 100. * duration));
				mProject.play();
				myHandler.sendEmptyMessage(SCENE_CHANGED);
				ivStartPreview.setVisibility(View.GONE);
			} else {
				mProject.pause();
				play = (int) (mProject.getCurrentPos() * 100 / duration);
				ivStartPreview.setVisibility(View.VISIBLE);
				if (myHandler.hasMessages(SCENE_CHANGED))
					myHandler.removeMessages(SCENE_CHANGED);
			}
		}
	}

	/**
	 * Stores the mode and redraws the seek bar in that mode.
	 */
	public void updateSeekBar(int mode) {
		editMode = mode;
		editSeekBar.setEditMode(mode);
		editSeekBar.invalidate();

	}

	private void redo() {
		// undoCount counts successful undos not yet redone. Redo is refused when it is zero or
		// when this list holds nothing to reapply.
		if (undoCount == 0 || operationList.size() == 0) {
			Toast.makeText(this, R.string.cantredo, Toast.LENGTH_SHORT).show();
		} else {
			OperationInfo lastOperate = operationList.get(operationList.size() - 1);
			// Stored percentages are scaled by the current duration. With min 40, max 60 and a
			// 20-second project, the span is 8.0 to 12.0 seconds.
			if (lastOperate.getMode() == CUT) {
				mProject.remove((lastOperate.getMin() * duration) / 100.0,
						(lastOperate.getMax() * duration) / 100.0);

			}
			if (lastOperate.getMode() == CROP) {
				mProject.cutOut((lastOperate.getMin() * duration) / 100.0,
						(lastOperate.getMax() * duration) / 100.0);

			}
			// The edit is moved back to the applied list so that it can be undone again.
			resetSeekBar(true);
			operationList.remove(lastOperate);
			operationTempList.add(lastOperate);
			undoCount--;

		}
	}

	private void docut() {
		// An empty span (min equal to max) or the full 0–100 span is rejected before anything
		// changes.
		if (min == max || (min == 0 && max == 100)) {
			Toast.makeText(this, R.string.select_uncorrect_toast,
					Toast.LENGTH_SHORT).show();
		} else {
			// Percentages become seconds: min 40 and max 60 of a 20-second project give
			// remove(8.0, 12.0).
			mProject.remove((min * duration) / 100.0, (max * duration) / 100.0);
			Toast.makeText(this, R.string.cut_file_toast, Toast.LENGTH_LONG)
					.show();
			resetSeekBar(true);
			appendLastOperate(min, max, CUT);
		}
	}

	/**
	 * Records an applied edit as its percentages and mode code, which redo later replays.
	 */
	private void appendLastOperate(int min, int max, int mode) {
		OperationInfo lastOperate = new OperationInfo();

		lastOperate.setMode(mode);
		lastOperate.setMin(min);
		lastOperate.setMax(max);
		operationTempList.add(lastOperate);
		// A new edit ends what can be redone.
		operationList.clear();
		undoCount = 0;
	}

	private void docrop() {
		if (min == max || (min == 0 && max == 100)) {
			Toast.makeText(this, R.string.select_uncorrect_toast,
					Toast.LENGTH_SHORT).show();
		} else {
			mProject.cutOut((min * duration) / 100.0, (max * duration) / 100.0);
			Toast.makeText(this, R.string.screenshot, Toast.LENGTH_LONG).show();
			// Passes false, so the thumbnails reload without the progress dialog.
			resetSeekBar(false);
			appendLastOperate(min, max, CROP);
		}
	}

	private void resetSeekBar(boolean showToast) {
		// Duration is re-read first so that the thumbnails and labels use the length after the
		// edit.
		duration = mProject.duration();
		fillThumbPics(showToast);
		// After one second, the seek bar, the 40%/60% labels and the play position are reset for
		// the new duration.
		myHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				editSeekBar.resetSeekBar();

				String startTime = TransformTimeUtil
						.transformSecond2Minute(
								(int) (duration * 0.4), false);
				String endTime = TransformTimeUtil.transformSecond2Minute(
						(int) (duration * 0.6), false);
				tvStartTime.setText(startTime);
				tvEndTime.setText(endTime);
				play = 0;

				String strPlayTime = String.format(
						getString(R.string.play_total_time), "00:00",
						TransformTimeUtil.transformSecond2Minute(
								(int) duration, false));
				tvPlayTotalTime.setText(strPlayTime);
			}
		}, 1000);
	}

	/**
	 * Runs one second after playback ends. It returns the labels, seek bar and project to the
	 * start, then clears the drag and finished flags.
	 */
	private Runnable finishPlayRunnable = new Runnable() {

		@Override
		public void run() {
			String strPlayTime = String.format(
					getString(R.string.play_total_time), "00:00",
					TransformTimeUtil.transformSecond2Minute((int) duration,
							false));
			tvPlayTotalTime.setText(strPlayTime);
			play = 0;
			isDragByCutPoint = false;
			isPlayFinished = false;
			mProject.seek(0);
			editSeekBar.setProgress(0);
			ivStartPreview.setVisibility(View.VISIBLE);
			mDefLayer.setLVMode(LayerView.LVMODE_REFRESHPLAY);
			mDefLayer.invalidate();
		}
	};

	/**
	 * Called on each poll. While the project is not stopped, it updates progress from the current
	 * position, or from the stored play value after a cut-point drag. At the end it shows 100% and
	 * schedules the reset; otherwise it schedules the next poll in 300 ms.
	 */
	private void updateSeekBar() {
		if (!mProject.is_stopped()) {
			if (!isDragByCutPoint) {
				double current = mProject.getCurrentPos();
				String strPlayTime = String.format(
						getString(R.string.play_total_time),
						TransformTimeUtil.transformSecond2Minute(
								(int) current, false),
						TransformTimeUtil.transformSecond2Minute(
								(int) duration, false));
				tvPlayTotalTime.setText(strPlayTime);
				// For example, 7.5 s of 30 s gives a progress of 25.
				play = (int) (100 * current / duration);
				editSeekBar.setProgress(play);
			} else {
				editSeekBar.setProgress(play);
				isDragByCutPoint = false;
			}
			if (isPlayFinished) {
				editSeekBar.setProgress(100);
				String totalTime = TransformTimeUtil.transformSecond2Minute(
						(int) duration, false);
				String strPlayTime = String.format(
						getString(R.string.play_total_time), totalTime,
						totalTime);
				tvPlayTotalTime.setText(strPlayTime);

				// Polling stops before the reset is posted so that no later poll overwrites the
				// finished state.
				if (myHandler.hasMessages(SCENE_CHANGED))
					myHandler.removeMessages(SCENE_CHANGED);

				myHandler.postDelayed(finishPlayRunnable, 1000);

			} else {
				myHandler.sendEmptyMessageDelayed(SCENE_CHANGED, 300);
			}
		}
		// The layer overlay is redrawn on every poll, including when playback is stopped.
		mDefLayer.setLVMode(LayerView.LVMODE_REFRESHPLAY);
		mDefLayer.invalidate();
	}

	/**
	 * 这是视频预览的进度
	 * 
	 * @param seekProgress
	 */
	private void seekPlayPreview(int seekProgress) {
		// A progress of 25 on a 20-second project seeks to 5.0 seconds.
		float seektime = (float) (seekProgress / 100. * duration);
		mProject.seek_time(seektime);
		lastseektime = seektime;
		String strPlayTime = String.format(getString(R.string.play_total_time),
				TransformTimeUtil.transformSecond2Minute((int) seektime, false),
				TransformTimeUtil.transformSecond2Minute((int) duration, false));
		tvPlayTotalTime.setText(strPlayTime);
	}

	/**
	 * 这是端点预览的进度
	 * 
	 * @param seekProgress
	 */
	private void seekCutPointPreview(int seekProgress) {
		// Seeks only, without touching the play-time label, so that the frame at the dragged cut
		// point is shown.
		float seektime = (float) (seekProgress / 100. * duration);
		mProject.seek_time(seektime);
		lastseektime = seektime;

	}

	/**
	 * Created on the UI thread, so its messages and posted runnables run there and can touch the
	 * views.
	 */
	public Handler myHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SCENE_CHANGED:
				updateSeekBar();
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Each of the three values is checked against its stored copy, so one callback can handle a
	 * changed start, end and play position together.
	 */
	private RangeSeekBar.OnRangeSeekBarChangeListener<Integer> mRangeListener = new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {

		@Override
		public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar,
				Integer minValue, Integer maxValue, Integer playValue) {
			// 起点拖动
			if (minValue != min) {
				isDragByCutPoint = true;
				// Dragging a cut point pauses playback and saves its percent, so that resuming
				// does not start from the cut point.
				if (!mProject.is_paused()) {
					mProject.pause();
					ivStartPreview.setVisibility(View.VISIBLE);
					if (myHandler.hasMessages(SCENE_CHANGED))
						myHandler.removeMessages(SCENE_CHANGED);

					play = (int) (100 * mProject.getCurrentPos() / duration);
				}
				seekCutPointPreview(minValue);
				String seektime = TransformTimeUtil
						.transformSecond2Minute(
								(int) (minValue * duration / 100), false);
				tvStartTime.setText(seektime);
				min = minValue;
			}
			// 终点拖动
			if (maxValue != max) {
				isDragByCutPoint = true;
				if (!mProject.is_paused()) {
					mProject.pause();
					ivStartPreview.setVisibility(View.VISIBLE);
					if (myHandler.hasMessages(SCENE_CHANGED))
						myHandler.removeMessages(SCENE_CHANGED);

					play = (int) (100 * mProject.getCurrentPos() / duration);
				}
				seekCutPointPreview(maxValue);
				String seektime = TransformTimeUtil
						.transformSecond2Minute(
								(int) (maxValue * duration / 100), false);
				tvEndTime.setText(seektime);
				max = maxValue;
			}
			// 进度条拖动
			if (playValue != play) {
				isDragByCutPoint = false;
				seekPlayPreview(playValue);
				play = playValue;
				mDefLayer.setLVMode(LayerView.LVMODE_REFRESHPLAY);
				mDefLayer.invalidate();
			}
		}

		@Override
		public void touchEnd() {
			// When the finger lifts while paused, polling is stopped and the play icon is shown.
			if (mProject.is_paused()) {
				if (myHandler.hasMessages(SCENE_CHANGED))
					myHandler.removeMessages(SCENE_CHANGED);
				ivStartPreview.setVisibility(View.VISIBLE);
			}
		}
	};

	@Override
	public void onNotify(int eventType, int peakVolume, int duration) {
		// event 1 signals that playback reached the end
		if (eventType == 1) {
			isPlayFinished = true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mProject.pause();
		// Stops the project as well as pausing it, then closes the renderer and stops polling;
		// onResume restarts the preview.
		if (!mProject.is_stopped()) {
			mProject.stop();
		}
		mConsumerSurfv.closeRender();
		fileView.onPause();
		if (myHandler.hasMessages(SCENE_CHANGED))
			myHandler.removeMessages(SCENE_CHANGED);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the consumer created in onCreate.
		mConsumerSurfv.delete();
	}
}
