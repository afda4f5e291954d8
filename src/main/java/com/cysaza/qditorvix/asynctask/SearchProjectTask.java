/*
 * Lists the project files in one folder, builds a ProjectInfo for each, and hands the list to
 * MyWorkActivity.initProjectList after the progress dialog closes. searchAllProject looks only at
 * the folder's direct children and treats every file not ending in .info or .png as a project.
 * extractProjectInfo fills each ProjectInfo from FileUtil lookups into the project file and its
 * companion info file.
 */
package com.cysaza.qditorvix.asynctask;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.cysaza.qditorvix.R;
import com.cysaza.qditorvix.activity.MyWorkActivity;
import com.cysaza.qditorvix.bean.ProjectInfo;
import com.cysaza.qditorvix.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 查找所有的project工程文件，读取工程相关的信息
 *
 */
public class SearchProjectTask extends AsyncTask<Void, Void, Void> {
    private ProgressDialog progressDialog;
    private MyWorkActivity mRefActivity;
    private String mProjectPath;
    List<ProjectInfo> projectInfoList;

    public SearchProjectTask(MyWorkActivity mOpenProjectAct, String projectPath) {
        mRefActivity = mOpenProjectAct;
        mProjectPath = projectPath;
        projectInfoList = new ArrayList<ProjectInfo>();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = ProgressDialog.show(mRefActivity, mRefActivity.getString(R.string.loading),
                mRefActivity.getString(R.string.wait_a_moment), true, true);
    }

    @Override
    protected Void doInBackground(Void... params) {
        searchAllProject(mProjectPath);
        return null;
    }

    /**
     * 读取文件夹的所有文件
     *
     * @param parentPath
     */
    private void searchAllProject(String parentPath) {
        File file = new File(parentPath);
        // A missing or empty folder leaves projectInfoList empty, and initProjectList still
        // receives it.
        if (!file.exists()) return;
        File[] childsFile = file.listFiles();
        if (childsFile == null || childsFile.length == 0)
            return;
        int childsFileLength = childsFile.length;
        // Walking from the last entry to the first puts projects in the reverse of the order
        // listFiles gave.
        for (int i = childsFileLength - 1; i >= 0; i--) {   // 逆序遍历
            File f = childsFile[i];
            // Subfolders are not entered. The .info and .png files sit beside each project and are
            // not projects themselves.
            if (f.isFile() && !f.getAbsolutePath().endsWith(".info") && !f.getAbsolutePath().endsWith(".png")) {
                // Only the bare name, not the full path, is passed to extractProjectInfo and
                // FileUtil.
                String projectFileName = f.getName();
                ProjectInfo pInfo = extractProjectInfo(projectFileName);
                projectInfoList.add(pInfo);
            }
        }
    }

    private ProjectInfo extractProjectInfo(String projectFileName) {
        // 从工程文件中读取urlist中的文件路径列表
        ArrayList<String> filePaths = FileUtil.getFilesFromProject(projectFileName, "urlist");

        // The companion info file's name is the project name with .info appended, and each call
        // reads one key from it.
        String createTime = FileUtil.read(projectFileName + ".info", "create_time");
        String duration = FileUtil.read(projectFileName + ".info", "duration");
        String projectName = FileUtil.read(projectFileName + ".info", "project_name");
        String videoPath = FileUtil.read(projectFileName + ".info", "video_path");
        String youtubeVideoId = FileUtil.read(projectFileName + ".info", "youtube_video_id");
        // The recording, text and drawn paths come from the project file itself, like the urlist
        // paths above.
        String soundPath = FileUtil.getFilePathFromProject(projectFileName, "recording");
        String shPicPath = FileUtil.getFilePathFromProject(projectFileName, "text");
        String wzPicPath = FileUtil.getFilePathFromProject(projectFileName, "drawn");

        ProjectInfo projectInfo = new ProjectInfo();
        projectInfo.setName(projectName);
        projectInfo.setDuration(duration);
        projectInfo.setCreateTime(createTime);
        // 工程工件路径列表
        projectInfo.setProjectFilePaths(filePaths);
        // 声音路径
        projectInfo.setSoundPath(soundPath);
        // 水印图片路径
        projectInfo.setShPicPath(shPicPath);
        // 文字图片路径
        projectInfo.setWzPicPath(wzPicPath);
        // 视频文件路径和youtube视频文件id
        projectInfo.setVideoPath(videoPath);
        projectInfo.setYoutubeId(youtubeVideoId);
        return projectInfo;

    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        progressDialog.dismiss();
        mRefActivity.initProjectList(projectInfoList);
    }
}
