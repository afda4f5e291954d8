/*
 * Shows the user's saved projects and rendered videos in two ListViews, switched by two radio
 * buttons. Background search tasks are started from onCreate, onCheckedChanged and
 * onActivityResult. Their results arrive through initProjectList and initVideoList, which fill the
 * activity's own lists, attach the adapters and post a refresh through myHandler. The public
 * shareCurrentVideo, deleteVideo and deleteProject methods act on one ProjectInfo. Sharing a
 * project that has no video yet opens a save dialog whose buttons are handled in onClick, where
 * the quality buttons set clean_type and aspect before SaveActivity is launched.
 */
package com.cysaza.qditorvix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.media.cysaza.Project;
import com.cysaza.qditorvix.R;
import com.cysaza.qditorvix.adapter.ProjectListAdapter;
import com.cysaza.qditorvix.adapter.VideoListAdapter;
import com.cysaza.qditorvix.application.BanbanApp;
import com.cysaza.qditorvix.asynctask.SearchProjectTask;
import com.cysaza.qditorvix.asynctask.SearchVideoTask;
import com.cysaza.qditorvix.bean.ProjectInfo;
import com.cysaza.qditorvix.util.StorageUtil;
import com.cysaza.qditorvixww.ui.RotateImageView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyWorkActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Request code for the folder picker; onActivityResult accepts its answer only when the result
	 * code is 2.
	 */
	public static final int FILE_RESULT_CODE = 20;
	/**
	 * When a result arrives with this request code, onActivityResult reruns both the project and
	 * the video search.
	 */
	public static final int FIVE_EDIT_RESULT_CODE = 30;
	RadioButton rgProject, rgVideo;

	ListView lvMyProject, lvMyVideo;
	/**
	 * These two lists are the ones handed to the adapters, so they are changed in place with
	 * clear, addAll, set and remove, never replaced.
	 */
	List<ProjectInfo> mProjectList = new ArrayList<ProjectInfo>();
	List<ProjectInfo> mVideoList = new ArrayList<ProjectInfo>();

	ProjectListAdapter projectAdapter;
	VideoListAdapter videoAdapter;

	BanbanApp mApp;

	LayoutInflater mInflater;
	final int PROJECT = 1, VIDEO = 2;
	final int REFRESH_PROJECT = 100, REFRESH_VIDEO = 101;
	/**
	 * Starts as PROJECT, so onCreate always launches the project search; only onCheckedChanged
	 * changes it.
	 */
	int type = PROJECT;// start from my project
	RotateImageView rivConvert, rivSetting;

	public Project mProject;
	/**
	 * Quality choice from the save dialog, passed to SaveActivity. The 0/0 defaults match
	 * general_clean. They are not reset when a new dialog opens, so a later dialog keeps the
	 * previous choice.
	 */
	int clean_type = 0;
	int aspect = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_open_project);
		mInflater = LayoutInflater.from(this);

		mApp = (BanbanApp) getApplication();
		mProject = mApp.getmProject();
		initViews();
		projectAdapter = new ProjectListAdapter(this);
		videoAdapter = new VideoListAdapter(this);

		// Because type is still PROJECT here, the video search is not started at creation; it
		// starts when the video tab is first checked.
		if (type == PROJECT) {// start from my project
			SearchProjectTask task = new SearchProjectTask(this, StorageUtil.PROJECT_PATH);
			task.execute();
		} else {
			SearchVideoTask task = new SearchVideoTask(this);
			task.execute();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(videoAdapter != null){
			videoAdapter.releaseRes();
		}
	}
	
	private void initViews() {
		rivConvert = (RotateImageView) findViewById(R.id.riv_convert);
		rivConvert.setOnClickListener(this);
		rivSetting = (RotateImageView) findViewById(R.id.riv_setting);
		rivSetting.setOnClickListener(this);

		rgProject = (RadioButton) findViewById(R.id.rb_project);
		rgVideo = (RadioButton) findViewById(R.id.rb_video);
		rgProject.setOnCheckedChangeListener(this);
		rgVideo.setOnCheckedChangeListener(this);

		lvMyProject = (ListView) findViewById(R.id.my_project);
		lvMyVideo = (ListView) findViewById(R.id.my_video);
	}

	public void initProjectList(List<ProjectInfo> projectList) {
		if (projectAdapter == null) {// the screen was closed during the search
			return;
		}
		// An empty result only shows a toast; processing continues, so a non-empty old list is
		// cleared because the sizes differ.
		if (projectList == null || projectList.size() == 0) {
			Toast.makeText(this, R.string.no_project_toast, Toast.LENGTH_SHORT).show();
		}

		// The list is replaced only when the count changed. For example, with 3 old and 3 new
		// entries nothing is replaced except the project just saved.
		if (mProjectList.size() != projectList.size()) {
			mProjectList.clear();
			mProjectList.addAll(projectList);

			projectAdapter.setProjectList(mProjectList);
			lvMyProject.setAdapter(projectAdapter);
		} else {
			//find the same pname
			if (mProject.mNewSaved) {
				int idx = -1;
				for (int i = 0; i < mProjectList.size(); i++) {
					if (mProjectList.get(i).getName().equals(mProject.mName)) {
						idx = i;
						break;
					}
				}
				if (idx >= 0) {
					// The index is found in the old list but read from the new one, so this relies
					// on the search returning projects in the same order.
					ProjectInfo pinfo = projectList.get(idx);
					mProjectList.set(idx, pinfo);
				}
			}
			
		}
		// The redraw is posted 100 ms later rather than done inline; the handler rechecks the
		// adapter, which may have been nulled by onDestroy meanwhile.
		Message msg = myHandler.obtainMessage(REFRESH_PROJECT);
		myHandler.sendMessageDelayed(msg, 100);


	}

	public void initVideoList(List<ProjectInfo> videoList) {
		if (videoAdapter == null) {// the screen was closed during the search
			return;
		}
		if (videoList == null || videoList.size() == 0) {
			Toast.makeText(this, R.string.no_video_toast, Toast.LENGTH_SHORT).show();
		}
		// Unlike projects, a video result with an unchanged count is ignored entirely and only the
		// refresh is posted.
		if (mVideoList.size() != videoList.size()) {
			mVideoList.clear();
			mVideoList.addAll(videoList);

			videoAdapter.setVideoList(mVideoList);
			lvMyVideo.setAdapter(videoAdapter);
		}
		
		Message msg = myHandler.obtainMessage(REFRESH_VIDEO);
		myHandler.sendMessageDelayed(msg, 0);

	}

	/**
	 * Created during activity construction, so its messages are handled on the UI thread, where
	 * notifyDataSetChanged must run.
	 */
	public Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESH_PROJECT:
				if (projectAdapter != null) {
					projectAdapter.notifyDataSetChanged();
				}
				break;
			case REFRESH_VIDEO:
				if (videoAdapter != null) {
					videoAdapter.notifyDataSetChanged();
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.riv_home) {
			if(videoAdapter != null){
				videoAdapter.releaseRes();
			}
			finish();
		} else if (id == R.id.riv_convert) {
			if(videoAdapter != null){
				videoAdapter.releaseRes();
			}
			finish();
		} else if (id == R.id.riv_setting) {
			Intent iSet = new Intent(this, SettingActivity.class);
			startActivity(iSet);
		} else if(id == R.id.save_path_btn){
			// The chosen folder comes back through onActivityResult and replaces the text of
			// tvSavePath in the open dialog.
			Intent intScan = new Intent(this,FolderSelectActivity.class);
			startActivityForResult(intScan, FILE_RESULT_CODE);
		}else if(id == R.id.btn_ok){
			if(dialog != null && dialog.isShowing()){
				dialog.dismiss();
			}
			// Any non-zero return is treated as failure. On success SaveActivity receives the
			// project name, the current time in milliseconds as a string, the path shown in the
			// dialog and the quality choice.
			int openProjectCode = mProject.openProject(StorageUtil.PROJECT_PATH, curProjectInfo.getName());
			if (openProjectCode != 0) {
				Toast.makeText(this, "open project fail", Toast.LENGTH_SHORT).show();
			} else {
				Intent intentSave = new Intent(MyWorkActivity.this,SaveActivity.class);
				intentSave.putExtra("projectName", curProjectInfo.getName());
				intentSave.putExtra("currentString", String.valueOf(System.currentTimeMillis()));
				intentSave.putExtra("fileName", curProjectInfo.getName());
				intentSave.putExtra("videoPath", tvSavePath.getText().toString());
				intentSave.putExtra("clean_type", clean_type);
				intentSave.putExtra("aspect", aspect);
				startActivity(intentSave);
			}
			
		}else if(id == R.id.btn_cancel){
			if(dialog != null && dialog.isShowing()){
				dialog.dismiss();
			}
		} else if(id == R.id.general_clean){
			// Quality mapping: general is 0/0, standard is 1/0, high_clean_four is 2/0 and
			// high_clean_nine is 2/1; aspect is the only thing that separates the two high
			// options.
			clean_type = 0;
			aspect = 0;
		} else if(id == R.id.standard_clean){
			clean_type = 1;
			aspect = 0;
		} else if(id == R.id.high_clean_four){
			clean_type = 2;
			aspect = 0;
		} else if(id == R.id.high_clean_nine){
			clean_type = 2;
			aspect = 1;
		}
	}
	
	private Dialog dialog;
	private void showSaveDialog(){
		// A new dialog is built on every call and replaces the field, so onClick dismisses only
		// the latest one.
		dialog = new Dialog(this, R.style.DialogTheme);
		View dialogView = LayoutInflater.from(this).inflate(  
				R.layout.layout_save_video_dialog, null);
		// INVISIBLE rather than GONE hides the save_project view but keeps its space in the
		// layout.
		dialogView.findViewById(R.id.save_project).setVisibility(View.INVISIBLE);
		dialog.setContentView(dialogView);
		
		SharedPreferences sp = getSharedPreferences("banban", MODE_PRIVATE);
		// Save folder from the "banban" preferences under "savePath", falling back to
		// StorageUtil.SAVE_VIDEO_PATH when the key is absent.
		String savePath = sp.getString("savePath", StorageUtil.SAVE_VIDEO_PATH);
		tvSavePath = (TextView) dialogView.findViewById(R.id.save_path_textview);
		tvSavePath.setText(savePath);
		EditText etName = (EditText) dialogView.findViewById(R.id.video_name_edit);
		etName.setText(curProjectInfo.getName());
		// The name field is not focusable, so the output name stays the project name.
		etName.setFocusable(false);
		dialogView.findViewById(R.id.save_path_btn).setOnClickListener(this);
		dialogView.findViewById(R.id.btn_ok).setOnClickListener(this);
		dialogView.findViewById(R.id.btn_cancel).setOnClickListener(this);
		dialogView.findViewById(R.id.general_clean).setOnClickListener(this);
		dialogView.findViewById(R.id.standard_clean).setOnClickListener(this);
		dialogView.findViewById(R.id.high_clean_four).setOnClickListener(this);
		dialogView.findViewById(R.id.high_clean_nine).setOnClickListener(this);
		dialog.show();
	}
	ProjectInfo curProjectInfo;
	/**
	 * Three cases. With no video path it offers the save dialog. With a video but no YouTube id it
	 * opens SaveActivity in fromSavedVideo mode. With both it asks for confirmation and then opens
	 * ShareActivity. curProjectInfo is kept for the later dialog callbacks.
	 */
	public void shareCurrentVideo(ProjectInfo cProjectInfo) {
		curProjectInfo = cProjectInfo;
		final String curVideoPath = cProjectInfo.getVideoPath();
		if (TextUtils.isEmpty(curVideoPath)) { // has not create video before
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.update_title);
			builder.setMessage(R.string.has_no_video);
			builder.setPositiveButton(R.string.save_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					showSaveDialog();
				}
			});
			builder.setNegativeButton(R.string.save_no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		} else {
			final String youtubeVideoId = cProjectInfo.getYoutubeId();
			// Takes the text after the last slash, e.g. "/sdcard/v/demo.mp4" gives "demo.mp4";
			// with no slash, lastIndexOf returns -1 and the whole path is kept.
			final String videoName = curVideoPath.substring(curVideoPath.lastIndexOf("/")+1, curVideoPath.length());
			
			
			if (TextUtils.isEmpty(youtubeVideoId)) {
				Intent inSave = new Intent(this, SaveActivity.class);
				inSave.putExtra("fromSavedVideo", true);
				inSave.putExtra("videoPath", curVideoPath);
				inSave.putExtra("projectName", cProjectInfo.getName());
				startActivity(inSave);
			}else{
				AlertDialog.Builder builder =new AlertDialog.Builder(this);
				builder.setTitle(R.string.update_title);
				builder.setMessage(R.string.already_commit_youtube);
				builder.setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intShareAct = new Intent(MyWorkActivity.this, ShareActivity.class);
						intShareAct.putExtra("videoId", youtubeVideoId);
						intShareAct.putExtra("fileName", videoName);
						intShareAct.putExtra("projectName", curProjectInfo.getName());
						startActivity(intShareAct);
					}
				});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.show();
			}

		}

	}

	/**
	 * After confirmation it deletes the video file, removes the entry from both the list and the
	 * adapter, then strips the video reference from the project's .info file.
	 */
	public void deleteVideo(final ProjectInfo vInfo, final int index) {
		new AlertDialog.Builder(this).setTitle(R.string.notication_title_toast).setMessage(R.string.sure_to_delete).setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				deleteEditFile(vInfo.getVideoPath());
				mVideoList.remove(vInfo);
				videoAdapter.removeItem(index);
				videoAdapter.notifyDataSetChanged();
				removeVideoPathInFile(vInfo.getVideoPath());
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();
	}
	
	private void removeVideoPathInFile(String videoPath){
		// Derives the project name from the file name between the last slash and the last dot,
		// e.g. "/a/b/demo.mp4" gives "demo", which locates "demo.info" under PROJECT_PATH.
		String projectName = videoPath.substring(videoPath.lastIndexOf("/")+1, videoPath.lastIndexOf("."));
		File fileProject = new File(StorageUtil.PROJECT_PATH, projectName + ".info");
		if(fileProject.exists()){
			try {
				StringBuffer sb = new StringBuffer();
				BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileProject),"UTF-8"));
				String tempstr="";
				// Lines are joined without separators, which is enough for JSON content.
				while ((tempstr = br.readLine()) != null){
					sb.append(tempstr);
				}
				br.close();
				String content = sb.toString();
				// An empty file is left untouched; the file is rewritten only when it actually
				// contains "video_path".
				if(content != null && !"".equals(content)){
					JSONObject jsonObject=new JSONObject(content);
					if(jsonObject.has("video_path")){
						jsonObject.remove("video_path");
						String json=jsonObject.toString();
						FileOutputStream fo = new FileOutputStream(fileProject);
						fo.write(json.getBytes());
						fo.close();
					}
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * After confirmation it deletes the sound file, both picture files, the project file named
	 * after the project and its .png under PROJECT_PATH, then drops the entry from the list and
	 * the adapter.
	 */
	public void deleteProject(final ProjectInfo pInfo, final int index) {
		new AlertDialog.Builder(this).setTitle(R.string.notication_title_toast).setMessage(R.string.sure_to_delete).setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				String soundPath = pInfo.getSoundPath();
				String shPicPath = pInfo.getShPicPath();
				String wzPicPath = pInfo.getWzPicPath();
				deleteEditFile(soundPath);
				deleteEditFile(shPicPath);
				deleteEditFile(wzPicPath);
				deleteEditFile(StorageUtil.PROJECT_PATH + File.separator + pInfo.getName());
				deleteEditFile(StorageUtil.PROJECT_PATH + File.separator + pInfo.getName()+ ".png");
				mProjectList.remove(pInfo);
				projectAdapter.removeItem(index);
				projectAdapter.notifyDataSetChanged();
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();
	}

	/**
	 * Null or missing paths are skipped, and the result of delete is not checked, so a failed
	 * deletion passes silently.
	 */
	private void deleteEditFile(String filePath) {
		if (filePath != null) {
			File tempFile = new File(filePath);
			if (tempFile.exists()) {
				tempFile.delete();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Adapters are released and set to null. The handler and the search results check both,
		// and onPause videoAdapter, for null for that reason.
		if(videoAdapter!= null){
			videoAdapter.releaseRes();
			videoAdapter.releaseRes2();
		}
		videoAdapter = null;
		if(projectAdapter != null){
			projectAdapter.releaseRes();
		}
		projectAdapter = null;
		
		// Emptying the lists makes any later search result look changed, since size comparisons
		// then start from zero.
		mProjectList.clear();
		mVideoList.clear();
		super.onDestroy();
	}

	/**
	 * Set by showSaveDialog; onActivityResult and the btn_ok branch read it, so both assume the
	 * save dialog has been shown.
	 */
	TextView tvSavePath;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The picker must answer with result code 2 and a "file" extra holding the chosen folder.
		if (requestCode == FILE_RESULT_CODE && resultCode == 2) {
			String curPath = data.getExtras().getString("file");
			tvSavePath.setText(curPath);
		}
		if(requestCode == FIVE_EDIT_RESULT_CODE){
			new SearchProjectTask(this, StorageUtil.PROJECT_PATH).execute();
			new SearchVideoTask(this).execute();
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Fires for both radio buttons on every switch; only the newly checked one is handled, and
		// playback is paused either way.
		if (isChecked) { // if checked
			if(videoAdapter != null){
				videoAdapter.pauseVideoPlay();
			}
			if (buttonView.getId() == R.id.rb_project) {// if my project is checked
				type = PROJECT;
				lvMyProject.setVisibility(View.VISIBLE);
				lvMyVideo.setVisibility(View.GONE);
				// Switching to projects also frees video resources, since the video list is now
				// hidden.
				if(videoAdapter != null){
					videoAdapter.releaseRes();
				}
				// A search runs only while the list is empty, so returning to a tab reuses the
				// entries already loaded.
				if (mProjectList.size() == 0) {
					SearchProjectTask task = new SearchProjectTask(MyWorkActivity.this, StorageUtil.PROJECT_PATH);
					task.execute();
				}
			} else {// if my video is checked
				type = VIDEO;
				lvMyProject.setVisibility(View.GONE);
				lvMyVideo.setVisibility(View.VISIBLE);
				if (mVideoList.size() == 0) {
					SearchVideoTask task = new SearchVideoTask(MyWorkActivity.this);
					task.execute();
				}

			}
		}
	}

}
