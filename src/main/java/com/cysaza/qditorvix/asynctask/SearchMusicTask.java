/*
 * Recursively collects music files under one root folder and passes the path list to the edit
 * activity's generateMusicAdapter after closing the progress dialog. The root is
 * StorageUtil.MUSIC_ROOT_PATH or a path given to the constructor. Files that pass FileUtil.isMusic
 * are added in directory listing order, with no sort.
 */
package com.cysaza.qditorvix.asynctask;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.cysaza.qditorvix.R;
import com.cysaza.qditorvix.editeffect.FiveEditActivity;
import com.cysaza.qditorvix.util.FileUtil;
import com.cysaza.qditorvix.util.StorageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SearchMusicTask extends AsyncTask<Void, Void, Void> {
    private ProgressDialog progressDialog;
    private FiveEditActivity fiveEditActivity;
    List<String> filePathList;
    String[] musicPath;

    public SearchMusicTask(FiveEditActivity fiveEditActivity) {
        this.fiveEditActivity = fiveEditActivity;
        filePathList = new ArrayList<String>();
        musicPath = new String[]{
                StorageUtil.MUSIC_ROOT_PATH
        };
    }

    public SearchMusicTask(FiveEditActivity fiveEditActivity, String music_path) {
        this.fiveEditActivity = fiveEditActivity;
        filePathList = new ArrayList<String>();
        // The given path replaces the default root rather than being added beside it.
        musicPath = new String[]{
                music_path
        };
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = ProgressDialog.show(fiveEditActivity, fiveEditActivity.getString(R.string.searching),
                fiveEditActivity.getString(R.string.wait_a_moment), true, true);
    }

    @Override
    protected Void doInBackground(Void... params) {
        for (String sPath : musicPath) {
            searchAllFile(sPath);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        progressDialog.dismiss();
        if (filePathList != null) {
            fiveEditActivity.generateMusicAdapter(filePathList);
        }
    }

    /**
     * 递归读取文件夹的所有文件
     *
     * @param parentPath
     */
    private void searchAllFile(String parentPath) {
        File file = new File(parentPath);
        // A missing root returns with nothing added. listFiles returns null for an unreadable
        // folder or a plain file, which also ends the search there.
        if (file == null || !file.exists()) return;
        File[] childsFile = file.listFiles();
        if (childsFile == null) return;
        for (int i = 0; i < childsFile.length; i++) {
            if (childsFile[i] == null) continue;
            File f = childsFile[i];
            if (f.isFile()) {
                if (FileUtil.isMusic(f)) {
                    // A path already in the list is skipped, so each file appears once.
                    if (!filePathList.contains(f.getAbsolutePath())) {
                        filePathList.add(f.getAbsolutePath());
                    }
                }
            }
            // Unlike the picture and video search, this search also descends into hidden folders.
            if (f.isDirectory()) {
                searchAllFile(f.getAbsolutePath());
            }
        }
    }
}
