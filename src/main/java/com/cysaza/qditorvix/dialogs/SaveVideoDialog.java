/*
 * Dialog that names the exported video, picks the output folder and quality, and can also save the
 * project before handing off to SaveActivity. onCreate restores the save path and the save-project
 * checkbox from preferences and proposes the first free My Story number. OK either saves the
 * project first, with the same 1/2/3 results and overwrite prompt, and then starts the export, or
 * starts the export and deletes the effect temp files. The handler links the folder picker and the
 * overwrite prompt back into this flow.
 */
package com.cysaza.qditorvix.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.media.cysaza.Project;
import com.cysaza.qditorvix.R;
import com.cysaza.qditorvix.activity.FolderSelectActivity;
import com.cysaza.qditorvix.activity.SaveActivity;
import com.cysaza.qditorvix.application.BanbanApp;
import com.cysaza.qditorvix.editeffect.FiveEditActivity;
import com.cysaza.qditorvix.util.CommonHandler;
import com.cysaza.qditorvix.util.StorageUtil;

import java.io.File;
import java.io.IOException;

public class SaveVideoDialog extends Dialog implements android.view.View.OnClickListener {

	FiveEditActivity fiveEditActivity;
	CheckBox save_project_check;
	String projectName;
	String currentString;
	EditText video_name_edit;
	TextView save_path_textview;
	BanbanApp app;
	/**
	 * Message code sent by the overwrite prompt; its handler starts the export and then dismisses.
	 */
	public static final int DISMISS = 1;
	/**
	 * Used both as the request code for FolderSelectActivity and as the message code whose obj
	 * carries the chosen folder.
	 */
	public static final int FILE_RESULT_CODE = 20;
	SharedPreferences sp;
	int file_tail = 1;
	int clean_type;// 0是普通，1是标准，2是高清
	int width, height;
	Project mProject;
	int aspect = 0;// 0==4:3,1==16:9
	Handler myHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DISMISS:
				startSaveVideo();
				dismiss();
				break;
			case FILE_RESULT_CODE:// 选择保存路径
				String savePath = (String) msg.obj;
				save_path_textview.setText(savePath);
				// The chosen folder becomes the default the next time the dialog opens, through
				// the savePath preference read in onCreate.
				sp.edit().putString("savePath", savePath).commit();
				break;
			default:
				break;
			}
		}
	};

	public SaveVideoDialog(FiveEditActivity fiveEditActivity, String currentString, String projectName) {
		super(fiveEditActivity, R.style.DialogTheme);
		this.fiveEditActivity = fiveEditActivity;
		this.currentString = currentString;
		this.projectName = projectName;
		width = (int) fiveEditActivity.getResources().getDimension(R.dimen.firstpic_width);
		height = (int) fiveEditActivity.getResources().getDimension(R.dimen.firstpic_height);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_save_video_dialog);
		setCanceledOnTouchOutside(false);
		sp = fiveEditActivity.getSharedPreferences("banban", Context.MODE_PRIVATE);
		app = (BanbanApp) fiveEditActivity.getApplication();
		mProject = app.getmProject();

		// Standard quality with a 4:3 aspect is the default until a quality button is tapped.
		clean_type = 1;
		video_name_edit = (EditText) findViewById(R.id.video_name_edit);
		save_path_textview = (TextView) findViewById(R.id.save_path_textview);
		save_project_check = (CheckBox) findViewById(R.id.save_project_check);

		save_path_textview.setText(sp.getString("savePath", StorageUtil.SAVE_VIDEO_PATH));
		save_project_check.setChecked(sp.getBoolean("isProjectCheck", true));

		findViewById(R.id.btn_cancel).setOnClickListener(this);
		findViewById(R.id.btn_ok).setOnClickListener(this);
		findViewById(R.id.save_path_btn).setOnClickListener(this);
		findViewById(R.id.save_project_check).setOnClickListener(this);
		findViewById(R.id.general_clean).setOnClickListener(this);
		findViewById(R.id.standard_clean).setOnClickListener(this);
		findViewById(R.id.high_clean_four).setOnClickListener(this);
		findViewById(R.id.high_clean_nine).setOnClickListener(this);

		// Registers myHandler with the shared CommonHandler; a FILE_RESULT_CODE message must carry
		// the folder path as a String in obj.
		CommonHandler.getInstance().setMainHandler(myHandler);

		File file = new File(StorageUtil.SAVE_VIDEO_PATH);
		if (file != null) {
			if (!file.exists()) {
				file.mkdirs();
			}
			File[] files = file.listFiles();
			if (files != null) {
				makeFileName(files);
			}
		}

		video_name_edit.setText("My Story" + file_tail);
	}

	/**
	 * Same search as for project names, but over the video folder: each name containing My Story
	 * plus file_tail raises the suffix and restarts the scan, so with My Story1.mp4 present the
	 * suggestion is My Story2.
	 */
	private void makeFileName(File[] files) {
		for (File temp : files) {
			if (temp != null && temp.getName().contains("My Story" + file_tail)) {
				file_tail++;
				makeFileName(files);
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel:
			dismiss();
			break;

		case R.id.btn_ok:
			if ((video_name_edit.getText().toString() != null) && (!"".equals(video_name_edit.getText().toString()))) {
				if (save_project_check.isChecked()) {
					// The export starts here only on result 1. For 2 the dialog stays open with a
					// toast; for 3 the overwrite prompt decides, starting the export through
					// DISMISS if its save succeeds.
					int saveResult = saveProject();
					if (saveResult == 1) {
						app.isSaveClicked = true;
						fiveEditActivity.saveProjectCount();// 保存项目过程数++
						Toast.makeText(fiveEditActivity, R.string.save_project_success, Toast.LENGTH_SHORT).show();
						startSaveVideo();
						dismiss();
					} else if (saveResult == 2) {
						Toast.makeText(fiveEditActivity, R.string.name_error, Toast.LENGTH_SHORT).show();
					}
				} else {
					// Without a project save, the effect temp files for currentString are removed
					// right after the export is launched.
					startSaveVideo();
					deleteEditPns();
					dismiss();
				}
			} else {
				Toast.makeText(fiveEditActivity, R.string.project_name_toast, Toast.LENGTH_LONG).show();
			}
			break;

		case R.id.save_path_btn:
			Intent intent = new Intent(fiveEditActivity, FolderSelectActivity.class);
			// The result comes back through the activity; this dialog itself only reacts to a
			// FILE_RESULT_CODE message.
			fiveEditActivity.startActivityForResult(intent, FILE_RESULT_CODE);
			break;

		case R.id.general_clean:
			clean_type = 0;
			aspect = 0;
			break;

		case R.id.standard_clean:
			clean_type = 1;
			aspect = 0;
			break;

		case R.id.high_clean_four:
			clean_type = 2;
			aspect = 0;
			break;

		// Only this button sets aspect 1; the other three reset it to 0, and both high-quality
		// buttons share clean_type 2.
		case R.id.high_clean_nine:
			clean_type = 2;
			aspect = 1;
			break;

		case R.id.save_project_check:
			// A CheckBox toggles before its click listener runs, so isChecked already holds the
			// new state being stored.
			sp.edit().putBoolean("isProjectCheck", save_project_check.isChecked()).commit();
			break;
		default:
			break;
		}
	}

	/**
	 * 保存视频
	 */
	private void startSaveVideo() {
		fiveEditActivity.stop();
		// Both the projectName and fileName extras take the current edit text, so they are always
		// equal.
		projectName = video_name_edit.getText().toString();
		Intent intent = new Intent(fiveEditActivity, SaveActivity.class);
		intent.putExtra("projectName", projectName);
		intent.putExtra("currentString", currentString);
		intent.putExtra("fileName", video_name_edit.getText().toString());
		intent.putExtra("videoPath", save_path_textview.getText());
		intent.putExtra("clean_type", clean_type);
		intent.putExtra("aspect", aspect);
		fiveEditActivity.startActivityForResult(intent, 2000);
	}

	/**
	 * 删除特效临时文件
	 */
	public void deleteEditPns() {
		File projectPath = new File(StorageUtil.TEMP_PATH);
		File[] files = projectPath.listFiles();
		if (files != null) {
			for (File tempFile : files) {
				// A file matches when its name is contained in wz_<currentString>.pns or
				// sh_<currentString>.pns; for currentString 42, the files wz_42.pns and sh_42.pns
				// match.
				if (("wz_" + currentString + ".pns").contains(tempFile.getName())
						|| ("sh_" + currentString + ".pns").contains(tempFile.getName())) {
					tempFile.delete();
				}
			}
		}
	}

	/**
	 * 保存项目
	 */
	private int saveProject() {
		// Unlike the project dialog's save, this one never deletes an original project folder and
		// does not seek the editor first.
		projectName = video_name_edit.getText().toString();
		File projectFolder = new File(StorageUtil.PROJECT_PATH);
		if (!projectFolder.exists()) {
			projectFolder.mkdir();
		}
		File projectFile = new File(StorageUtil.PROJECT_PATH, projectName);
		if (!projectFile.exists()) { // 不存在此项目，保存项目
			try {
				projectFile.createNewFile();
				Bitmap thumb = mProject.getThumbnail(0, width, height);// 生成预览图
				mProject.saveProject(StorageUtil.PROJECT_PATH, projectName, thumb);
				thumb.recycle();
				return 1;
			} catch (IOException e) {
				e.printStackTrace();
				return 2;
			}
		} else { // 存在此项目
			new AlertDialog.Builder(fiveEditActivity).setTitle(R.string.notication_title_toast)
					.setMessage(R.string.this_project_has_exist)
					.setPositiveButton(R.string.determine, new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Clears the existing folder and its .info, so the repeated
							// saveProject call takes the save branch.
							RecursionDeleteFile(projectFile);
							if (saveProject() == 1) {
								app.isSaveClicked = true;
								Toast.makeText(fiveEditActivity, R.string.save_project_success, Toast.LENGTH_SHORT)
										.show();
								// The DISMISS handler then starts the export and closes this
								// dialog; saveProjectCount is not called on this path.
								myHandler.sendEmptyMessage(DISMISS);
							} else {
								Toast.makeText(fiveEditActivity, R.string.name_error, Toast.LENGTH_SHORT).show();
							}
						}
					}).setNegativeButton(R.string.cancel, new OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
			return 3;
		}
	}

	/**
	 * 递归删除文件
	 * @param file
	 */
	public void RecursionDeleteFile(File file) {
		// For a path P it deletes P if P is a file, then P.info beside it, and, for a folder,
		// every child recursively and then the folder itself.
		if (file.isFile()) {
			file.delete();
		}

		File projectInfo = new File(file.getAbsolutePath() + ".info");
		if (projectInfo.exists()) {
			projectInfo.delete();
		}

		if (file.isDirectory()) {
			File[] childFile = file.listFiles();
			if ((childFile == null) || (childFile.length == 0)) {
				file.delete(); // 删除空文件夹
				return;
			}
			for (File f : childFile) {
				RecursionDeleteFile(f);
			}
			file.delete(); // 删除文件夹
		}
	}

}
