/*
 * Downloads one effect resource in the background to a file named by its id under the save path,
 * reporting the fraction received to a ProgressButton. On success it stores the id and its name in
 * DBService, marks the button as downloaded and broadcasts "download_finish" with the save path
 * and ResInfo. Any caught exception instead leaves a nonzero errCode, which clears the stored
 * progress and restores the download button. As AsyncTask defines, doInBackground runs off the UI
 * thread, while onProgressUpdate and onPostExecute run on it.
 */
package com.cysaza.qditorvix.asynctask;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.cysaza.qditorvix.R;
import com.cysaza.qditorvix.activity.EffectListActivity;
import com.cysaza.qditorvix.api.ResAPI;
import com.cysaza.qditorvix.bean.ResInfo;
import com.cysaza.qditorvix.sqlite.DBService;
import com.cysaza.qditorvixww.ui.ProgressButton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.URL;

public class DownloadEfsTask extends AsyncTask<Void, Float, String> {
    private Context mContext;
    private ResInfo mResInfo;
    private ProgressButton mProgressBtn;
    private String mSavePath;
    /**
     * Zero means success. Each caught exception type sets its own code from 1 to 5, but only zero
     * versus nonzero is ever checked.
     */
    private int errCode;
    public DownloadEfsTask(EffectListActivity context , ResInfo resInfo, String savePath, ProgressButton progressBtn) {
        mContext = context;
        mResInfo = resInfo;
        mSavePath = savePath;
        mProgressBtn = progressBtn;
    }
    protected void onProgressUpdate(Float... values){
        // The button's fileIndex tag names the item it shows now, so progress is drawn only while
        // that tag matches this resource's id.
        if(mResInfo.id == Long.valueOf(mProgressBtn.getTag(R.string.fileIndex).toString())){
            mProgressBtn.setProgress((int) (values[0] * 100));
        }
        super.onProgressUpdate(values);
    }
    
    @Override
    protected String doInBackground(Void... params) {
        String resNames = "";
        try {
            String url = mResInfo.downloadUrl;
            if(url.startsWith("www")){
                url = "http://" + url;
            }
            File temp = new File(mSavePath);
            if(!temp.exists()){
                temp.mkdirs();
            }
            File file = new File(temp.getAbsolutePath() + "/" +mResInfo.id);
            Log.i("download","file path " + file.getAbsolutePath());
            if(file.exists()){              // effect file is existed
                file.delete();              //  delete it,retry download
            }
            
            URL downloadUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) downloadUrl.openConnection();
            conn.setConnectTimeout(10 * 1000);
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestMethod("POST");
            
            InputStream inputStream = conn.getInputStream();
            int connectLength = conn.getContentLength();
            int len = -1;
            byte[] buffer = new byte[1024];
            int appendLength = 0;
            OutputStream fos = new FileOutputStream(file);
            while ((len = inputStream.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
                appendLength += len;
                // This is the fraction of the reported content length: 512 of 2048 bytes gives
                // 0.25, which the button shows as 25.
                publishProgress((float)appendLength / (float)connectLength);
                // The fraction is also kept on the shared ResInfo; the failure path resets it to
                // 0.
                mResInfo.downloadProgress = (float)appendLength / (float)connectLength;
            }
            inputStream.close();
            fos.close();
            // The name is looked up only after the whole body is written; on any caught exception
            // the result stays the empty string.
            resNames = ResAPI.getResNameById(mResInfo.id);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            errCode = 1 ;
        } catch (ProtocolException e) {
            e.printStackTrace();
            errCode = 2;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            errCode = 3;
        }catch (SocketException e) {
            errCode = 5;
        }
        catch (IOException e) {
            e.printStackTrace();
            errCode = 4;
        }
        
        return resNames;
    }
    
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        Log.i("efs","onPost "  + result);
        // the row may show another item by now: the button follows only while it shows this one
        boolean shown = mResInfo.id == Long.valueOf(mProgressBtn.getTag(R.string.fileIndex).toString());
        if(errCode == 0){
            DBService service = new DBService(mContext);
            // The resource type picks the table: ANIM goes to the anime ids, and every other type
            // goes to the picture ids.
            if (mResInfo.type == ResInfo.ANIM) {
                service.insertAnimeId(mResInfo);
            } else {
                service.insertPictureId(mResInfo);
            }
            service.insertResName(mResInfo.id, result);
            service.close();

            if (shown) {
                mProgressBtn.setBackgroundResource(R.drawable.download_disable_normal);
                mProgressBtn.setText(R.string.has_download);
                mProgressBtn.setEnabled(false);
            }

            // The broadcast is sent whether or not the button still shows this item, so receivers
            // learn of every finished download.
            Intent finishDownload = new Intent("download_finish");
            finishDownload.putExtra("savePath", mSavePath);
            finishDownload.putExtra("resInfo", mResInfo);
            mContext.sendBroadcast(finishDownload);
            EasyTracker easyTracker = EasyTracker.getInstance(mContext);
			//事件统计(下载的资源)
			easyTracker.send(MapBuilder.createEvent("res_download",
				                 "button_press",   "download_button",   mResInfo.id)
				                 .build()
		                         );
        } else {
            mResInfo.downloadProgress = 0;
            if (shown) {
                mProgressBtn.setProgress(0);
                mProgressBtn.setBackgroundResource(R.drawable.download_btn);
                mProgressBtn.setText(R.string.download);
                mProgressBtn.setEnabled(true);
                mProgressBtn.invalidate();
            }
        }
        
    }
}
