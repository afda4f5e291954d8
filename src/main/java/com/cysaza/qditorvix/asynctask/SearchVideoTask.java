/*
 * Scans the project folder in the background for .info files and builds a ProjectInfo for each one
 * whose recorded video file still exists. It then hands the list to MyWorkActivity. onPreExecute
 * shows a progress dialog on the UI thread, and doInBackground fills videoInfoList. onPostExecute
 * dismisses the dialog before calling initVideoList, so the list is read only after the scan has
 * finished.
 */
package com.cysaza.qditorvix.asynctask;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.cysaza.qditorvix.R;
import com.cysaza.qditorvix.activity.MyWorkActivity;
import com.cysaza.qditorvix.bean.ProjectInfo;
import com.cysaza.qditorvix.util.FileUtil;
import com.cysaza.qditorvix.util.StorageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 获取本地作品
 */
public class SearchVideoTask extends AsyncTask<Void, Void, Void> {

	private MyWorkActivity mRefActivity;
	/**
	 * Filled only by searchAllProject on the worker thread, and read in onPostExecute after the
	 * scan.
	 */
	List<ProjectInfo> videoInfoList;

	private ProgressDialog progressDialog;

	public SearchVideoTask(MyWorkActivity mOpenProjectAct) {
		mRefActivity = mOpenProjectAct;
		videoInfoList = new ArrayList<ProjectInfo>();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// The dialog is indeterminate and cancelable, so the back key can close it while the scan
		// keeps running.
		progressDialog = ProgressDialog.show(mRefActivity, mRefActivity.getString(R.string.loading),
				mRefActivity.getString(R.string.wait_a_moment), true, true);
	}

	@Override
	protected Void doInBackground(Void... params) {

		searchAllProject(StorageUtil.PROJECT_PATH);

		return null;
	}

	/**
	 * 通过文件夹路径寻找该文件夹内所有项目
	 * 
	 * @param parentPath
	 */
	private void searchAllProject(String parentPath) {
		File file = new File(parentPath);
		String projectFileName;

		if (file.exists()) {
			File[] childsFile = file.listFiles();
			// A null listing, as for an unreadable folder, and an empty one both leave the list
			// empty, and that empty list still reaches initVideoList.
			if (childsFile == null || childsFile.length == 0) {
			} else {
				// Walks the listing from its last entry to its first, so the list order is the
				// reverse of what listFiles returned; subfolders are not entered.
				for (int i = childsFile.length - 1; i >= 0; i--) {
					File f = childsFile[i];

					if (f.isFile() && f.getAbsolutePath().endsWith(".info")) {
						projectFileName = f.getName();
						// Projects without a usable video come back null and are left out.
						ProjectInfo pInfo = extractVideoInfo(projectFileName);
						if (pInfo != null) {
							videoInfoList.add(pInfo);
						}
					}
				}
			}
		}
	}

	/**
	 * 获取所有该项目路径下的资源
	 * 
	 * @param projectFileName : XXX.info文件名
	 * @return
	 */
	private ProjectInfo extractVideoInfo(String projectFileName) {
		ProjectInfo projectInfo = null;

		// Strips the extension at the last dot; the caller passes only names ending in .info, so a
		// dot exists, e.g. trip.v2.info gives trip.v2.
		String s = projectFileName.substring(0, projectFileName.lastIndexOf("."));
		Log.i("projectName", s);

		/**********************************************************************************
		 * 以下获取该项目的关联资源
		 ***********************************************************************************/

		ArrayList<String> filePaths = FileUtil.getFilesFromProject(s, "urlist");

		String createTime = FileUtil.read(s + ".info", "create_time"); // 创建时间

		String duration = FileUtil.read(s + ".info", "duration"); // 时长
		String projectName = FileUtil.read(s + ".info", "project_name"); // 项目名

		String videoPath = FileUtil.read(s + ".info", "video_path"); // 视频路径

		String youtubeVideoId = FileUtil.read(s + ".info", "youtube_video_id"); // YouTube ID

		String soundPath = FileUtil.getFilePathFromProject(s, "recording");
		String shPicPath = FileUtil.getFilePathFromProject(s, "text");
		String wzPicPath = FileUtil.getFilePathFromProject(s, "drawn");

		// A ProjectInfo is built only when video_path is set and that file still exists; otherwise
		// null is returned and every value read above is dropped.
		if (!TextUtils.isEmpty(videoPath)) {
			File videoFile = new File(videoPath);
			if (videoFile.exists()) {
				projectInfo = new ProjectInfo();
				projectInfo.setName(projectName);
				projectInfo.setDuration(duration);
				projectInfo.setCreateTime(createTime);
				projectInfo.setProjectFilePaths(filePaths);
				projectInfo.setSoundPath(soundPath);
				projectInfo.setShPicPath(shPicPath);
				projectInfo.setWzPicPath(wzPicPath);
				projectInfo.setVideoPath(videoPath);

				projectInfo.setYoutubeId(youtubeVideoId);
			}
		}

		return projectInfo;
	}

	// 在UI线程中执行
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		progressDialog.dismiss();
		mRefActivity.initVideoList(videoInfoList);
	}
}
