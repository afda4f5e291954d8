/*
 * Exports the current project to an MP4 and then previews the result, or, when started with
 * fromSavedVideo, opens an already saved file for preview straight away. The export runs through
 * mProject.startSave while myHandler polls its position and shows a percentage; on completion the
 * handler records the file in the project's .info file and loads it into the MediaPlayer. The
 * player is created in surfaceCreated, but initMediaplayer loads a file only once isShareEnabled
 * is true, so whichever of surface creation and save completion comes last loads the video. From
 * the result panel the file can be uploaded through YoutubeUtility, whose messages arrive on
 * mHandler, or sent to another app. Cancel and back delete the output and project files while the
 * save is unfinished.
 */
package com.cysaza.qditorvix.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.media.cysaza.Project;
import com.media.cysaza.SFConsumer;
import com.media.cysaza.VixLayerMgr;
import com.cysaza.qditorvix.R;
import com.cysaza.qditorvix.application.BanbanApp;
import com.cysaza.qditorvix.share.YoutubeUtility;
import com.cysaza.qditorvix.util.FileUtil;
import com.cysaza.qditorvix.util.NetworkUtil;
import com.cysaza.qditorvix.util.StorageUtil;
import com.cysaza.qditorvix.util.TransformTimeUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * @Description 视频保存界面
 * 
 */
public class SaveActivity extends Activity implements View.OnClickListener,
		SFConsumer.Callback, SeekBar.OnSeekBarChangeListener,
		SurfaceHolder.Callback {

	/**
	 * Layer manager of the project; onBeforeExport is called before the save and onExitExport in
	 * onDestroy, both only on the export path.
	 */
	VixLayerMgr mLayerMgr;

	/**
	 * Project shared through the application object; it runs the save and reports its position and
	 * stopped state.
	 */
	Project mProject;
	/**
	 * Message codes for myHandler: VIDEO_SAVING polls export progress, SCENE_CHANGED refreshes the
	 * playback time and seek bar every 100 ms.
	 */
	final int VIDEO_SAVING = 1;
	final int SCENE_CHANGED = 2;
	/**
	 * Set by cancelToBack so that a surface created while the activity is finishing builds no new
	 * player.
	 */
	boolean isFinish = false;

	/**
	 * True once a finished file exists; it gates initMediaplayer, decides the result extra, and
	 * stops back from deleting files.
	 */
	boolean isShareEnabled = false;
	RelativeLayout save_page;
	YoutubeUtility youtubeUtils;
	ProgressDialog dialogUpload;
	ProgressDialog dialogVerify;

	int currentPosition = 0;
	String strTotalTime;

	/**
	 * Percentage shown while saving, computed from the project position divided by totalProgress,
	 * which is taken from mProject.duration() when the save starts.
	 */
	double currentProgress;
	double totalProgress;

	// 保存完毕之后的变量
	SurfaceView playView;
	SurfaceHolder surfaceHolder;
	MediaPlayer mediaPlayer;
	FrameLayout.LayoutParams lp;
	/**
	 * 0 for a 4:3 layout, 1 for 16:9; also passed to startSave.
	 */
	int aspect;
	/**
	 * Length in seconds, as read by the time labels and the seek bar math.
	 */
	double duration = 0f;
	/**
	 * Ratio terms for sizing the play view, 4:3 by default and 16:9 when aspect is 1.
	 */
	int VIDEO_WIDTH = 4;
	int VIDEO_HEIGHT = 3;

	RelativeLayout edit_bottom;
	/**
	 * Layout params of the bottom bar, whose side margins follow the video in landscape.
	 */
	RelativeLayout.LayoutParams rp;

	String videoItemCode;

	SharedPreferences sp;
	Button toKakao;
	RelativeLayout saving_relative;

	ProgressBar saving_progressbar;
	TextView progress_percent;
	Button saving_cancel;
	Button saving_success;

	TextView play_total_time;

	SeekBar video_seekbar;
	String fileName;
	String videoPath;
	String videoName;
	/**
	 * Full path of the finished file, used for preview, upload, sharing and the result intent.
	 */
	String videoAbsoultPath;
	// 注意强转的风险
	BanbanApp app;
	boolean isPlayFinished;
	WindowManager wm;

	/**
	 * Save option passed to startSave, 1 when the intent has no value.
	 */
	int clear_type;
	Bitmap frameBitmap;
	boolean fromSavedVideo;
	EasyTracker easyTracker;
	String projectName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_save);

		easyTracker = EasyTracker.getInstance(this);
		sp = getSharedPreferences("banban", MODE_PRIVATE);
		app = (BanbanApp) getApplication();
		mProject = app.getmProject();
		mLayerMgr = mProject.getLayerMgr();

		fromSavedVideo = getIntent().getBooleanExtra("fromSavedVideo", false);
		// 工程名
		projectName = getIntent().getStringExtra("projectName");
		// Export path: the output folder and file name come from the intent and the length from
		// the project.
		if (!fromSavedVideo) {

			videoPath = getIntent().getStringExtra("videoPath");
			clear_type = getIntent().getIntExtra("clean_type", 1);
			aspect = getIntent().getIntExtra("aspect", 0);
			if (aspect == 1) {
				VIDEO_WIDTH = 16;
				VIDEO_HEIGHT = 9;
			}
			fileName = getIntent().getStringExtra("fileName");
			videoName = fileName + ".mp4";

			duration = mProject.duration();
		} else {

			// Saved-video path: videoPath stays empty and the name is derived from the file
			// itself.
			videoAbsoultPath = getIntent().getStringExtra("videoPath");
			videoPath = "";
			// Only a trailing ".mp4" is removed, so "/x/clip.mp4" gives "clip".
			fileName = new File(videoAbsoultPath).getName().replaceFirst("\\.mp4$", "");

			// Reads length in milliseconds and frame size; a missing or non-numeric value makes
			// parseInt throw, leaving the values not yet parsed at duration 0, w 4 and h 3. For
			// example 7500 ms gives 7.5 seconds.
			MediaMetadataRetriever mmr = new MediaMetadataRetriever();
			mmr.setDataSource(videoAbsoultPath);
			int w = 4;
			int h = 3;
			try {
				duration = Integer.parseInt(mmr
						.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000f;

				w = Integer
						.parseInt(mmr
								.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
				h = Integer
						.parseInt(mmr
								.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			try {
				mmr.release();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Ratios above 1.4 pick 16:9: 1920x1080 gives 1.78, so 16:9; 640x480 gives 1.33 and a
			// portrait 1080x1920 gives 0.56, both laid out as 4:3.
			float ar = w / (float) h;

			if (ar > 1.4) {
				aspect = 1;
				VIDEO_WIDTH = 16;
				VIDEO_HEIGHT = 9;
			} else {
				aspect = 0;
			}
		}

		edit_bottom = (RelativeLayout) findViewById(R.id.edit_bottom);

		play_total_time = (TextView) findViewById(R.id.play_total_time);
		playView = (SurfaceView) findViewById(R.id.play_view);
		playView.setOnClickListener(this);

		surfaceHolder = playView.getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		video_seekbar = (SeekBar) findViewById(R.id.video_seekbar);
		video_seekbar.setOnSeekBarChangeListener(this);

		wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		// The view fills the screen width and its height keeps the ratio with integer division:
		// 1080 wide gives 810 for 4:3 and 607 for 16:9.
		int width = wm.getDefaultDisplay().getWidth();
		lp = (FrameLayout.LayoutParams) playView.getLayoutParams();
		lp.width = width;
		lp.height = VIDEO_HEIGHT * width / VIDEO_WIDTH;
		playView.setLayoutParams(lp);

		rp = (RelativeLayout.LayoutParams) edit_bottom.getLayoutParams();

		saving_relative = (RelativeLayout) findViewById(R.id.saving_relative);
		save_page = (RelativeLayout) findViewById(R.id.save_page);

		saving_progressbar = (ProgressBar) findViewById(R.id.saving_progressbar);
		saving_cancel = (Button) findViewById(R.id.saving_cancel);
		saving_success = (Button) findViewById(R.id.saving_success);
		progress_percent = (TextView) findViewById(R.id.progress_percent);

		toKakao = (Button) findViewById(R.id.toKakao);
		toKakao.setOnClickListener(this);
		saving_cancel.setOnClickListener(this);
		saving_success.setOnClickListener(this);

		findViewById(R.id.top_back).setOnClickListener(this);
		findViewById(R.id.top_home).setOnClickListener(this);
		findViewById(R.id.top_setting).setOnClickListener(this);
		findViewById(R.id.start_preview).setOnClickListener(this);
		setSavingBackground();
		// Export path creates the folder, prepares the layers and starts the save; the saved-video
		// path shows the result panel at once with the time label at 00:00.
		if (!fromSavedVideo) {
			File rootProject = new File(videoPath);
			if (!rootProject.exists()) {
				rootProject.mkdirs();
			}
			mLayerMgr.onBeforeExport();
			saveVideo(videoPath);
		} else {
			isShareEnabled = true;
			findViewById(R.id.saving_layout).setVisibility(View.GONE);
			findViewById(R.id.saving_relative).setVisibility(View.VISIBLE);
			strTotalTime = TransformTimeUtil
					.transformSecond2Minute((int) duration, false);
			String currentTime = String.format(
					getString(R.string.play_total_time), "00:00",
					strTotalTime);
			play_total_time.setText(currentTime);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only videoPath is kept across recreation; the other fields are set again in onCreate
		// from the intent.
		outState.putString("videoPath", videoPath);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		videoPath = savedInstanceState.getString("videoPath");
	}

	/**
	 * SFConsumer callback; event 1 sets isPlayFinished and every other event is ignored.
	 */
	@Override
	public void onNotify(int event, int value0, int value1) {
		if (event == 1) {
			isPlayFinished = true;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		WindowManager wm = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		// Landscape fits the video inside the screen and centres it; the bottom bar margins match
		// its horizontal margins.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			save_page.setBackgroundColor(Color.BLACK);
			findViewById(R.id.top_linear).setVisibility(View.GONE);

			int width = wm.getDefaultDisplay().getWidth();
			int height = wm.getDefaultDisplay().getHeight();
			// 当为16:9的情况下,当为横屏时长宽比为1.77>容器的，按照静态预览图中将容器的宽缩放。
			if ((aspect == 1 && width * 1.0 / height < (16.0 / 9.0))) {

				lp.width = width;
				lp.height = VIDEO_HEIGHT * width / VIDEO_WIDTH;
				lp.topMargin = (height - VIDEO_HEIGHT * width / VIDEO_WIDTH) / 2;
				lp.bottomMargin = (height - VIDEO_HEIGHT * width / VIDEO_WIDTH) / 2;
				lp.leftMargin = 0;
				lp.rightMargin = 0;
				rp.leftMargin = 0;
				rp.rightMargin = 0;
			} else {
				// Otherwise the height is filled: a 4:3 video on 1920x1080 gets width 4*1080/3 =
				// 1440 and side margins of 240.
				lp.height = height;
				lp.width = VIDEO_WIDTH * height / VIDEO_HEIGHT;
				lp.leftMargin = (width - VIDEO_WIDTH * height / VIDEO_HEIGHT) / 2;
				lp.rightMargin = (width - VIDEO_WIDTH * height / VIDEO_HEIGHT) / 2;
				lp.topMargin = 0;
				lp.bottomMargin = 0;
				rp.leftMargin = (width - VIDEO_WIDTH * height / VIDEO_HEIGHT) / 2;
				rp.rightMargin = (width - VIDEO_WIDTH * height / VIDEO_HEIGHT) / 2;
			}
			playView.setLayoutParams(lp);
			edit_bottom.setLayoutParams(rp);

		} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			// Portrait restores the background and top bar, fills the width and clears all
			// margins.
			setSavingBackground();
			findViewById(R.id.top_linear).setVisibility(View.VISIBLE);

			int width = wm.getDefaultDisplay().getWidth();
			lp.width = width;
			lp.height = VIDEO_HEIGHT * width / VIDEO_WIDTH;
			lp.leftMargin = 0;
			lp.rightMargin = 0;
			lp.topMargin = 0;
			lp.bottomMargin = 0;
			rp.leftMargin = 0;
			rp.rightMargin = 0;
			playView.setLayoutParams(lp);
			edit_bottom.setLayoutParams(rp);

		}

	}

	/**
	 * Decodes the gray background with inSampleSize 3, so the bitmap is smaller than the full
	 * resource, and uses it as the page background.
	 */
	private void setSavingBackground() {
		InputStream is = this.getResources().openRawResource(R.drawable.gray_bg);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 3;
		Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		BitmapDrawable bd = new BitmapDrawable(bitmap);
		save_page.setBackgroundDrawable(bd);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Tapping the video pauses it and stops the time updates so the label and seek bar hold
		// still.
		case R.id.play_view:
			pause();
			if (myHandler.hasMessages(SCENE_CHANGED))
				myHandler.removeMessages(SCENE_CHANGED);
			findViewById(R.id.start_preview).setVisibility(View.VISIBLE);
			break;

		case R.id.start_preview:
			play();
			findViewById(R.id.start_preview).setVisibility(View.GONE);
			break;

		case R.id.top_home:
			startActivity(new Intent(this, MainActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			break;

		// Cancel stops the save, then deletes the output file and the project entries named
		// projectName, its .info and its .png under PROJECT_PATH.
		case R.id.saving_cancel:
			mProject.stop();
			// 清除保存的视频
			String videoFilePath = videoPath
					+ File.separator + videoName;
			File savedFile = new File(videoFilePath);
			if (savedFile.exists())
				savedFile.delete();
			// 清除保存的项目
			File projectFile = new File(StorageUtil.PROJECT_PATH, projectName);
			if (projectFile.exists())
				projectFile.delete();
			File projectInfo = new File(StorageUtil.PROJECT_PATH, projectName + ".info");
			if (projectInfo.exists()) {
				projectInfo.delete();
			}
			File projectPic = new File(StorageUtil.PROJECT_PATH, projectName + ".png");
			if (projectPic.exists()) {
				projectPic.delete();
			}
			cancelToBack();
			break;

		// Upload needs Wi-Fi or mobile data; otherwise only a toast is shown.
		case R.id.saving_success:
			if (!NetworkUtil.isWifiConnected(this)
					&& !NetworkUtil.isMobileConnected(this))
				Toast.makeText(this, R.string.no_network, Toast.LENGTH_LONG)
						.show();
			else
				getYoutubeAuth();
			break;

		case R.id.top_back:
			mProject.stop();
			// Files are deleted only while the save is unfinished; a finished video and its
			// project are kept.
			if (!isShareEnabled) {
				// 清除保存的视频
				String videoFilePath1 = videoPath
						+ File.separator + videoName;
				File savedFile1 = new File(videoFilePath1);
				if (savedFile1.exists())
					savedFile1.delete();
				// 清除保存的项目
				File projectFile1 = new File(StorageUtil.PROJECT_PATH, projectName);
				if (projectFile1.exists())
					projectFile1.delete();
				File projectInfo1 = new File(StorageUtil.PROJECT_PATH, projectName + ".info");
				if (projectInfo1.exists()) {
					projectInfo1.delete();
				}
				File projectPic1 = new File(StorageUtil.PROJECT_PATH, projectName + ".png");
				if (projectPic1.exists()) {
					projectPic1.delete();
				}
			}
			cancelToBack();
			break;

		case R.id.top_setting:
			startActivity(new Intent(this, SettingActivity.class));
			break;
		case R.id.toKakao:
			// Sharing needs the target package installed; see appIsInstalled and showShareVideos.
			if (appIsInstalled(this)) {
				showShareVideos();
			} else {
				Toast.makeText(this, R.string.app_not_install,
						Toast.LENGTH_SHORT).show();
			}
			break;

		default:
			break;
		}
	}

	@SuppressLint("HandlerLeak")
	public Handler myHandler = new Handler() {
		@SuppressLint("NewApi")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Progress is position over total times 100, so position 12.5 of 50 shows 25%. Below
			// 100 the message is sent again at once, so polling runs until the save reaches the
			// end.
			case VIDEO_SAVING:
				currentProgress = (mProject.getCurrentPosNonIndex()
						/ totalProgress * 100);
				if (currentProgress >= 100) {
					// 等待保存真正结束，最多约3秒
					int count = 10;
					// Waits for the project to report stopped, polling 10 times at 300 ms, about 3
					// seconds at most, and carries on after that even if it has not stopped.
					while (!mProject.is_stopped() && count > 0) {
						try {
							Thread.sleep(300);
							count--;
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					myHandler.removeMessages(VIDEO_SAVING);
					isShareEnabled = true;

					currentProgress = 100;
					progress_percent.setText((int) currentProgress + "%");
					saving_progressbar.setProgress((int) currentProgress);
					findViewById(R.id.saving_layout).setVisibility(View.GONE);
					findViewById(R.id.saving_relative)
							.setVisibility(View.VISIBLE);

					videoAbsoultPath = videoPath + File.separator + videoName;

					strTotalTime = TransformTimeUtil
							.transformSecond2Minute((int) duration, false);
					String currentTime = String.format(
							getString(R.string.play_total_time), "00:00",
							strTotalTime);
					play_total_time.setText(currentTime);

					// 初始化播放
					initMediaplayer();

					// 保存至.info文件中
					FileUtil.put(projectName + ".info", "project_name",
							projectName);
					FileUtil.put(projectName + ".info", "video_path", videoPath
							+ File.separator + videoName);
					FileUtil.put(projectName + ".info", "duration", duration
							+ " ");
					FileUtil.put(projectName + ".info", "create_time",
							TransformTimeUtil.transformDate2String());

					saveVideoCount();

				} else {
					progress_percent.setText((int) currentProgress + "%");
					saving_progressbar.setProgress((int) currentProgress);
					myHandler.sendEmptyMessage(VIDEO_SAVING);
				}
				break;
			case SCENE_CHANGED:
				// Seek bar position is seconds played times 100 over duration: 30000 ms into 120 s
				// gives 25.
				String totalTimeStr = TransformTimeUtil
						.transformSecond2Minute((int) duration, false);
				int CurrentTime = mediaPlayer.getCurrentPosition() / 1000;
				String playTimeStr = TransformTimeUtil
						.transformSecond2Minute(CurrentTime, false);

				String playTime = String.format(
						getString(R.string.play_total_time), playTimeStr,
						totalTimeStr);

				play_total_time.setText(playTime);

				// 通过当前移动的时间 播放总时间的比例 对达到的固定的位置进行同步
				video_seekbar.setProgress((int) (mediaPlayer
						.getCurrentPosition() / 1000.0 * 100 / duration));
				myHandler.sendMessageDelayed(myHandler.obtainMessage(SCENE_CHANGED), 100);
				break;
			}
		}
	};

	/**
	 * The utility and dialog are built once and reused; authorizeNew reports back through
	 * mHandler, where auth success starts the upload.
	 */
	void getYoutubeAuth() {
		if (youtubeUtils == null)
			youtubeUtils = new YoutubeUtility(this, mHandler);
		if (dialogUpload == null) {
			dialogUpload = new ProgressDialog(this);
			dialogUpload.setTitle(R.string.wait_a_moment);
			dialogUpload.setMessage(getString(R.string.upload_to_youtube));
			dialogUpload.setCanceledOnTouchOutside(false);
			dialogUpload.setCancelable(true);
		}
		youtubeUtils.authorizeNew();
		dialogUpload.show();
	}

	void startUploadVideo() {
		youtubeUtils.uploadVideo(videoAbsoultPath);
	}

	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Auth complete starts the upload. The three errors show a toast and dismiss the
			// dialog. Upload complete carries the video id in obj.
			case YoutubeUtility.MSG_AUTH_COMPLETE:
				startUploadVideo();
				break;
			case YoutubeUtility.MSG_AUTH_YOUTUBE_ERROR:
				Toast.makeText(SaveActivity.this, "youtube authenticate error",
						Toast.LENGTH_LONG).show();
				dialogUpload.dismiss();
				break;
			case YoutubeUtility.MSG_AUTH_GOOGLEUSER_ERROR:
				Toast.makeText(SaveActivity.this, "No google user",
						Toast.LENGTH_LONG).show();
				dialogUpload.dismiss();
				break;
			case YoutubeUtility.MSG_UPLOAD_ERROR:
				Toast.makeText(SaveActivity.this, "youtube upload error",
						Toast.LENGTH_LONG).show();
				dialogUpload.dismiss();
				break;
			case YoutubeUtility.MSG_UPLOAD_COMPLETE:
				dialogUpload.dismiss();
				String videoId = (String) msg.obj;
				// The id is stored only when non-empty, but it is passed on to the share screen
				// even when null.
				if (videoId != null && !videoId.equals(""))
					FileUtil.put(projectName + ".info", "youtube_video_id", videoId);
				toShareActivity(videoId);
				break;
			}
		}

	};

	/**
	 * getPackageInfo throws NameNotFoundException when the package is absent, which yields false.
	 */
	public boolean appIsInstalled(Context context) {
		boolean installed = false;
		try {
			String packageName = "com.kakao.talk";
			getPackageManager().getPackageInfo(packageName, 0);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}

	/**
	 * Hands the upload id and names to ShareActivity and finishes, so back does not return to this
	 * screen.
	 */
	void toShareActivity(String videoId) {
		Intent result = new Intent();
		result.putExtra("videoId", videoId);
		result.putExtra("fileName", fileName);
		result.putExtra("projectName", projectName);
		result.setClass(this, ShareActivity.class);
		startActivity(result);
		finish();
	}

	/**
	 * Finds ACTION_SEND handlers for video and uses the first whose package and activity names
	 * contain the fixed package string; the file goes as EXTRA_STREAM and its path as subject and
	 * text. When nothing matches, nothing happens.
	 */
	private void showShareVideos() {
		Intent it = new Intent(Intent.ACTION_SEND);
		it.setType("video/*");
		List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(
				it, 0);
		if (!resInfo.isEmpty()) {
			for (ResolveInfo info : resInfo) {
				ActivityInfo activityInfo = info.activityInfo;
				if (activityInfo.packageName.contains("com.kakao.talk")
						&& activityInfo.name.contains("com.kakao.talk")) {
					Intent targeted = new Intent(Intent.ACTION_SEND);
					targeted.setType("video/*");
					targeted.putExtra(Intent.EXTRA_SUBJECT, videoAbsoultPath);
					targeted.putExtra(Intent.EXTRA_TEXT, videoAbsoultPath);
					targeted.putExtra(Intent.EXTRA_STREAM,
							Uri.fromFile(new File(videoAbsoultPath)));
					targeted.setPackage(activityInfo.packageName);
					startActivity(Intent.createChooser(targeted, "Select"));
					break;
				}
			}
		}

	}

	/**
	 * Sends an analytics event after each completed save, skipped when no tracker was obtained.
	 */
	public void saveVideoCount() {
		if (easyTracker != null) {
			easyTracker.send(MapBuilder.createEvent("save_vido", // Event
																	// category
																	// (required)
					"button_press", // Event action (required)
					"save_video", // Event label
					null) // Event value
					.build());
		}
	}

	/* LifeCycle Methods */
	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onPause() {

		// Leaving the screen pauses playback, shows the play button and stops the time updates.
		video_seekbar.setProgress(0);
		pause();

		findViewById(R.id.start_preview).setVisibility(View.VISIBLE);
		if (myHandler.hasMessages(SCENE_CHANGED))
			myHandler.removeMessages(SCENE_CHANGED);

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Only the export path prepared the layers for export, so only it undoes that here.
		if (!fromSavedVideo) {
			mLayerMgr.onExitExport();
			close();
		}
		super.onDestroy();
	}

	/* Video preview Methods */
	private void play() {

		try {
			// Time updates start before the player, and any exception from either is ignored.
			myHandler.sendEmptyMessage(SCENE_CHANGED);

			if (mediaPlayer != null)
				mediaPlayer.start();
		} catch (Exception e) {
		}
	}

	private void pause() {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
			}
		}
	}

	/**
	 * Nulling the player after release makes play, pause and initMediaplayer skip it.
	 */
	private void close() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	private void cancelToBack() {
		// Stops progress polling so no save message runs after the activity finishes.
		if (myHandler.hasMessages(VIDEO_SAVING))
			myHandler.removeMessages(VIDEO_SAVING);

		isFinish = true;
		Intent backIntent = new Intent();
		// The caller gets the file path when a finished video exists and an empty string
		// otherwise, always with RESULT_OK.
		if (isShareEnabled)
			backIntent.putExtra("videoName", videoAbsoultPath);
		else
			backIntent.putExtra("videoName", "");
		setResult(RESULT_OK, backIntent);
		finish();
	}

	@SuppressLint("SimpleDateFormat")
	private void saveVideo(String videoPath) {

		// 文件夹的创建
		File videoFolder = new File(videoPath);
		if (!videoFolder.exists()) {
			videoFolder.mkdirs();
		}

		File videoFile = new File(videoPath, videoName);
		if (!videoFile.exists()) {
			try {
				videoFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		mProject.startSave(videoFile.getAbsolutePath(), clear_type, aspect);

		totalProgress = mProject.duration();
		myHandler.sendEmptyMessage(VIDEO_SAVING);

	}

	void initMediaplayer() {
		// Loads only when a finished file exists and a player was created; prepare runs
		// synchronously, then the player waits at position 0.
		if (isShareEnabled) {
			if (mediaPlayer != null) {
				try {
					mediaPlayer.setDataSource(this, Uri.parse(videoAbsoultPath));
					mediaPlayer
							.setOnErrorListener(new MediaPlayer.OnErrorListener() {
								public boolean onError(MediaPlayer mp,
										int what, int extra) {
									// After an error the player is reset and loaded again;
									// returning true marks the error handled so the completion
									// listener does not fire.
									mediaPlayer.reset();
									initMediaplayer();
									video_seekbar.setProgress(0);
									return true;
								}
							});

					mediaPlayer
							.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								public void onCompletion(MediaPlayer mp) {
									// At the end the player rewinds and the labels and seek bar go
									// back to zero.
									mediaPlayer.seekTo(0);
									if (myHandler.hasMessages(SCENE_CHANGED))
										myHandler.removeMessages(SCENE_CHANGED);
									video_seekbar.setProgress(0);
									String totalTimeStr = TransformTimeUtil
											.transformSecond2Minute(
													(int) (duration), false);
									String playTime = String.format(
											getString(R.string.play_total_time),
											"00:00", totalTimeStr);

									play_total_time.setText(playTime);
									findViewById(R.id.start_preview)
											.setVisibility(View.VISIBLE);
								}
							});
					mediaPlayer.prepare();

					mediaPlayer.seekTo(0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Only user drags seek; progress is read as a percent, so 50 of 120 seconds seeks to 60000
		// ms and shows 60 seconds played.
		if (fromUser) {
			if (myHandler.hasMessages(SCENE_CHANGED))
				myHandler.removeMessages(SCENE_CHANGED);

			mediaPlayer.seekTo((int) (progress / 100.0 * duration * 1000));

			String totalTimeStr = TransformTimeUtil.transformSecond2Minute(
					(int) (duration), false);
			String playTimeStr = TransformTimeUtil
					.transformSecond2Minute((int) (progress / 100.0 * duration),
							false);
			String playTime = String.format(
					getString(R.string.play_total_time), playTimeStr,
					totalTimeStr);
			play_total_time.setText(playTime);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Dragging hides the play button and pauses; releasing shows the button without resuming.
		findViewById(R.id.start_preview).setVisibility(View.GONE);
		pause();
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		findViewById(R.id.start_preview).setVisibility(View.VISIBLE);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the authorization request, RESULT_OK retries authorisation. Any other result
		// goes through the same path as an authentication error.
		if (requestCode == YoutubeUtility.REQUEST_AUTHORIZATION) {
			if (resultCode == RESULT_OK)
				getYoutubeAuth();
			else {
				Message msg = mHandler.obtainMessage();
				msg.what = YoutubeUtility.MSG_AUTH_YOUTUBE_ERROR;
				mHandler.sendMessage(msg);
			}
		}

	}

	@Override
	public void onBackPressed() {
		// While the upload dialog shows, back cancels the upload first. It then leaves as the top
		// back button does: a save still running is stopped and its files deleted.
		if (dialogUpload != null && dialogUpload.isShowing()) {
			youtubeUtils.cancel();
			dialogUpload.dismiss();
		}
		onClick(findViewById(R.id.top_back));
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Each new surface gets a fresh player bound to it; surfaceDestroyed releases it, so
		// returning to the screen reloads the file.
		if (!isFinish) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDisplay(surfaceHolder);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			initMediaplayer();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		close();
	}

}
