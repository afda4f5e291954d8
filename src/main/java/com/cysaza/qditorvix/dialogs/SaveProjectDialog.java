/*
 * Dialog that asks for a project name and saves the shared Project from BanbanApp, with a
 * thumbnail, into the project folder. onCreate proposes the opened project's name or the first
 * free My Project number. OK calls saveProject, whose result 1 means saved, 2 means an IOException
 * and 3 means the name already exists. For 3 a second dialog asks to overwrite; confirming deletes
 * the old project and calls saveProject again. When an opened project is saved under a new name,
 * its old folder and .info are removed.
 */
package com.cysaza.qditorvix.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.media.cysaza.Project;
import com.cysaza.qditorvix.R;
import com.cysaza.qditorvix.application.BanbanApp;
import com.cysaza.qditorvix.editeffect.FiveEditActivity;
import com.cysaza.qditorvix.util.StorageUtil;

import java.io.File;
import java.io.IOException;

public class SaveProjectDialog extends Dialog implements android.view.View.OnClickListener {

	FiveEditActivity fiveEditActivity;
	EditText project_name_edit;
	BanbanApp app;
	public static final int DISMISS = 1;
	SharedPreferences sp;
	int width, height;
	String projectName;
	Project mProject;
	/**
	 * Suffix for the suggested name, raised by makeFileName until no file name contains it.
	 */
	int file_tail = 1;

	/**
	 * Created on the thread that builds the dialog; a DISMISS message closes the dialog from the
	 * message queue.
	 */
	Handler myHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DISMISS:
				dismiss();
				break;
			default:
				break;
			}
		}
	};

	public SaveProjectDialog(FiveEditActivity fiveEditActivity) {
		super(fiveEditActivity, R.style.DialogTheme);
		this.fiveEditActivity = fiveEditActivity;
		width = (int) fiveEditActivity.getResources().getDimension(R.dimen.firstpic_width);
		height = (int) fiveEditActivity.getResources().getDimension(R.dimen.firstpic_height);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_save_project_dialog);
		setCanceledOnTouchOutside(false);
		sp = fiveEditActivity.getSharedPreferences("banban", Context.MODE_PRIVATE);
		app = (BanbanApp) fiveEditActivity.getApplication();
		mProject = app.getmProject();

		project_name_edit = (EditText) findViewById(R.id.project_name_edit);

		findViewById(R.id.btn_cancel).setOnClickListener(this);
		findViewById(R.id.btn_ok).setOnClickListener(this);

		if (fiveEditActivity.isOpenProject()) {// 如果是打开的项目
			project_name_edit.setText(mProject.mName);
		} else {
			File file = new File(StorageUtil.PROJECT_PATH);
			if (file != null) {
				if (!file.exists()) {
					file.mkdirs();
				}
				File[] files = file.listFiles();
				if (files != null) {
					makeFileName(files);
				}
			}

			project_name_edit.setText("My Project" + file_tail);
		}
	}

	/**
	 * Each hit raises file_tail and rescans every file from the start, ending after a pass with no
	 * hit. With My Project1 and My Project2.info present, 1 becomes 2 and then 3, giving My
	 * Project3; because contains is used, My Project10 also pushes the suffix past 1.
	 */
	private void makeFileName(File[] files) {
		for (File temp : files) {
			if (temp != null && temp.getName().contains("My Project" + file_tail)) {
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
			if ((project_name_edit.getText().toString() != null)
					&& (!"".equals(project_name_edit.getText().toString()))) {
				int saveResult = saveProject();
				// Result 3 does nothing here; the overwrite prompt opened by saveProject takes
				// over and this dialog stays open.
				if (saveResult == 1) {
					app.isSaveClicked = true;
					fiveEditActivity.saveProjectCount();// 保存项目过程数++
					Toast.makeText(fiveEditActivity, R.string.save_project_success, Toast.LENGTH_SHORT).show();
					dismiss();
				} else if (saveResult == 2) {
					project_name_edit.setText("");
					Toast.makeText(fiveEditActivity, R.string.name_error, Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(fiveEditActivity, R.string.project_name_toast, Toast.LENGTH_LONG).show();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 保存项目
	 */
	private int saveProject() {
		fiveEditActivity.seekToOriginal(); // seekto原点
		projectName = project_name_edit.getText().toString();

		File projectFolder = new File(StorageUtil.PROJECT_PATH);
		if (!projectFolder.exists()) {
			projectFolder.mkdir();
		}
		File projectFile = new File(StorageUtil.PROJECT_PATH, projectName);
		if (!projectFile.exists()) { // 不存在此项目，保存项目
			// On this new-name path, an opened project's old folder and .info are removed once the
			// save succeeded, so the save replaces the original instead of copying it.
			String originalName = mProject.mName;
			try {
				// Any IOException from here on gives 2, which onClick answers by clearing the name
				// and showing name_error.
				projectFile.createNewFile();
				Bitmap thumb = mProject.getThumbnail(0, width, height);// 生成预览图
				mProject.saveProject(StorageUtil.PROJECT_PATH, projectName, thumb);
				thumb.recycle();
				deleteOriginalProject(originalName);
				return 1;
			} catch (IOException e) {
				e.printStackTrace();
				return 2;
			}
		} else { // 存在此项目
			// Shown without waiting: saveProject returns 3 at once, and the outcome is handled in
			// these button listeners.
			new AlertDialog.Builder(fiveEditActivity).setTitle(R.string.notication_title_toast)
					.setMessage(R.string.this_project_has_exist)
					.setPositiveButton(R.string.determine, new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Removes the existing folder and its .info sibling, so the next
							// saveProject call finds no file and takes the save branch.
							RecursionDeleteFile(projectFile);
							if (saveProject() != 1) { // 重新保存
								Toast.makeText(fiveEditActivity, R.string.name_error, Toast.LENGTH_SHORT).show();
								return;
							}
							app.isSaveClicked = true;
							Toast.makeText(fiveEditActivity, R.string.save_project_success, Toast.LENGTH_SHORT).show();
							dismiss(); // 关闭对话框
							// Unlike the OK path in onClick, this path does not call
							// saveProjectCount.
							myHandler.sendEmptyMessage(DISMISS);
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
	 * 另存为时删除源项目相关数据; a save under the opened project's own name keeps what it wrote.
	 */
	private void deleteOriginalProject(String originalName) {
		// Runs only for an opened project; projectName is the edit text stored by saveProject.
		if (fiveEditActivity.isOpenProject() && !originalName.equals(projectName)) { //是打开的项目
			File dir = new File(StorageUtil.PROJECT_PATH + File.separator + originalName);
			RecursionDeleteFile(dir);
		}
	}

	/**
	 * 递归删除文件
	 * @param file
	 */
	public void RecursionDeleteFile(File file) {
		if (file == null) {
			return;
		}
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
				file.delete();
				return;
			}
			for (File f : childFile) {
				RecursionDeleteFile(f);
			}
			file.delete();
		}
	}

}
