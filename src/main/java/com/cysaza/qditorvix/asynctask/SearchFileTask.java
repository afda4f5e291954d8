/*
 * Scans known storage folders for pictures or videos and gives the activity a list of their paths,
 * newest first. The constructor picks the root folders, adding a DCIM folder on a second volume
 * when the mount table lists exactly two fat or fuse mounts. doInBackground walks each root
 * recursively through searchAllFile into filePathList, then sorts the list by modification time.
 * onPostExecute closes the progress dialog and passes the list and file type to
 * generateGridAdapter.
 */
package com.cysaza.qditorvix.asynctask;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.cysaza.qditorvix.R;
import com.cysaza.qditorvix.activity.ImportFileActivity;
import com.cysaza.qditorvix.util.BitmapUtil;
import com.cysaza.qditorvix.util.FileUtil;
import com.cysaza.qditorvix.util.StorageUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * 读取文件系统，查找制定类型的文件
 *
 */
public class SearchFileTask extends AsyncTask<Void, Void, Void> {
    private ProgressDialog progressDialog;
    private ImportFileActivity mRefActivity;
    /**
     * The list is shared between searchAllFile and the sort. onPreExecute clears it so a re-run
     * starts empty.
     */
    ArrayList<String> filePathList;
    private int mFileType;
    String[] picPath ;
    String[] videoPath ;

    public SearchFileTask(ImportFileActivity refActivity, int fileType) {
        mRefActivity = refActivity;
        mFileType = fileType;
        filePathList = new ArrayList<String>();

        // getExterPath runs the mount command on every call, so it runs three times here. With
        // mounts /storage/a and /storage/b, a DCIM_PATH that starts with /storage/a is rewritten
        // to the same folder under /storage/b.
        if(getExterPath().size() == 2){
            String external1 = getExterPath().get(0);
            String external2 = getExterPath().get(1);
            String dcim_external2 = StorageUtil.DCIM_PATH.replace(external1, external2);
            picPath = new String[]{
                    StorageUtil.PICTURE_DEFAULT,StorageUtil.DCIM_PATH,dcim_external2,StorageUtil.DOWNLOAD_LOCALE
            };
            videoPath = new String[]{
                    StorageUtil.MOVIE_DEFAULT,StorageUtil.DCIM_PATH,dcim_external2,StorageUtil.DOWNLOAD_LOCALE
            };
        }else {
            picPath = new String[]{
                    StorageUtil.PICTURE_DEFAULT,StorageUtil.DCIM_PATH,StorageUtil.DOWNLOAD_LOCALE
            };
            videoPath = new String[]{
                    StorageUtil.MOVIE_DEFAULT,StorageUtil.DCIM_PATH,StorageUtil.DOWNLOAD_LOCALE
            };
        }
    }
    
    public ArrayList<String> getExterPath(){
    	ArrayList<String> temp = new ArrayList<String>();
    	try {  
            Runtime runtime = Runtime.getRuntime();  
            // Each output line is split on spaces and column 1 is taken as the mount point. For
            // example, "/dev/fuse /storage/emulated fuse rw" adds /storage/emulated.
            Process proc = runtime.exec("mount");  
            InputStream is = proc.getInputStream();  
            InputStreamReader isr = new InputStreamReader(is);  
            String line;  
            BufferedReader br = new BufferedReader(isr);  
            while ((line = br.readLine()) != null) {  
                // Lines that mention secure or asec are dropped before the fat and fuse checks.
                if (line.contains("secure"))  
                    continue;  
                if (line.contains("asec"))  
                    continue;  
                if (line.contains("fat")) {  
                    String columns[] = line.split(" ");  
                    if (columns != null && columns.length > 1) {  
                    	temp.add(columns[1]);
                    }  
                } else if (line.contains("fuse")) {  
                    String columns[] = line.split(" ");  
                    if (columns != null && columns.length > 1) {  
                    	temp.add(columns[1]);
                    }  
                }  
            }  
            br.close();
            proc.destroy();
        } catch (Exception e) {  
            e.printStackTrace();  
        }
    	return temp;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = ProgressDialog.show(mRefActivity, mRefActivity.getString(R.string.searching),
                mRefActivity.getString(R.string.wait_a_moment), true, true);
   
        filePathList.clear();
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Type 2 searches the picture roots and type 1 the video roots. Any other value searches
        // nothing, so the list stays empty.
        if (mFileType == 2) {
            for (String sPath : picPath) {
                searchAllFile(mFileType, sPath);
            }
        }
        if (mFileType == 1) {
            for (String sPath : videoPath) {
                searchAllFile(mFileType, sPath);
            }
        }
        Collections.sort(filePathList, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                File temp1 = new File(lhs);
                File temp2 = new File(rhs);
                // The arguments are compared in reverse, so files with a later lastModified come
                // first.
                return Long.valueOf(temp2.lastModified()).compareTo(temp1.lastModified());
            }
        });
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        progressDialog.dismiss();
        if (filePathList != null) {
            mRefActivity.generateGridAdapter(filePathList, mFileType);
        }
    }

    /**
     * 递归读取文件夹的所有文件
     *
     * @param fileType
     * @param parentPath
     */
    private void searchAllFile(int fileType, String parentPath) {
        File file = new File(parentPath);
        if (!file.exists()) return;
        File[] childsFile = file.listFiles();
        if (childsFile == null) return;
        for (int i = 0; i < childsFile.length; i++) {
            if (childsFile[i] == null) continue;
            File f = childsFile[i];
            if (f.isFile()) {
            	if (fileType==1) {
            		if (FileUtil.isVideo(f)) {
						// The contains check keeps a file reached from two overlapping roots from
						// being listed twice. Video files must also pass BitmapUtil.isVideoValid.
						if (!filePathList.contains(f.getAbsolutePath())
								&& BitmapUtil.isVideoValid(f.getAbsolutePath())) {
							filePathList.add(f.getAbsolutePath());
						}
					}
				}else {
					if (FileUtil.isPicture(f)) {
						if (!filePathList.contains(f.getAbsolutePath())) {
							filePathList.add(f.getAbsolutePath());
						}
					}
				}
            }

            // The search does not descend into hidden folders, folders whose names contain
            // screenshot in any case, or folders whose names contain Video Output.
            if (f.isDirectory() && !f.getName().startsWith(".") && !f.getName().toLowerCase().contains("screenshot")
                    && !f.getName().contains("Video Output")) {
                searchAllFile(fileType, f.getAbsolutePath());
            }
        }
    }
}
