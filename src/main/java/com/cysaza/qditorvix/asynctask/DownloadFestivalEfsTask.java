/*
 * Downloads one festival resource pack to a file named by its id under the save folder, reports
 * progress to a list button, and then records the pack. doInBackground streams the response into
 * the file, publishes the downloaded fraction, copies that fraction onto the shared ResInfo, and
 * then asks ResAPI for the resource's name. Any caught exception leaves errCode nonzero instead.
 * onPostExecute reads errCode: zero means success, so it stores the record and name through
 * DBService and hands the file to the activity for parsing; otherwise it resets the progress.
 */
package com.cysaza.qditorvix.asynctask;

import android.os.AsyncTask;
import android.util.Log;

import com.cysaza.qditorvix.R;
import com.cysaza.qditorvix.activity.FestivalActivity;
import com.cysaza.qditorvix.api.ResAPI;
import com.cysaza.qditorvix.bean.ResInfo;
import com.cysaza.qditorvix.sqlite.DBService;
import com.cysaza.qditorvixww.ui.FestivalItemProgressButton;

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

public class DownloadFestivalEfsTask extends AsyncTask<Void, Float, String>{

	private FestivalActivity mFestivalAct;
	private ResInfo mResInfo;
	private FestivalItemProgressButton mProgressBtn;
	private String mSavePath;
	private int errCode;

	
	public DownloadFestivalEfsTask(FestivalActivity refAct, ResInfo resInfo, String savePath, FestivalItemProgressButton progressBtn){
		this.mFestivalAct = refAct;
		this.mResInfo = resInfo;
		this.mSavePath = savePath;
		this.mProgressBtn = progressBtn;
	}
	
	@Override
	protected void onProgressUpdate(Float... values) {
		// The button may have been rebound to another resource since the task started. Its
		// fileIndex tag holds the id it now shows, so progress is drawn only when that id matches.
		if (mResInfo.id == Long.valueOf(mProgressBtn.getTag(R.string.fileIndex).toString())) {
			// The fraction becomes a percent: 512 of 2048 bytes gives 0.25, which becomes 25.
			mProgressBtn.setProgress((int)(values[0] * 100));
		}
		super.onProgressUpdate(values);
	}
	
	@Override
	protected String doInBackground(Void... params) {
		String resNames = "";
		try {
			String url = mResInfo.downloadUrl;
			// Only an address beginning with www and no scheme gets the http prefix; other URLs
			// pass through as given.
			if (url.startsWith("www")) {
				url = "http://" + url;
			}
			File temp = new File(mSavePath);
			if (!temp.exists()) {
				temp.mkdirs();
			}
			File file = new File(temp.getAbsolutePath() + "/" + mResInfo.id);
			Log.i("download", "file path " + file.getAbsolutePath());
			// A file left from an earlier attempt is removed so the stream writes a fresh copy.
			if (file.exists()) {
				file.delete();
			}
			URL downloadUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection)downloadUrl.openConnection();
			conn.setConnectTimeout(10000);
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestMethod("POST");
			InputStream is = conn.getInputStream();
			// Each progress value divides the bytes written so far by this length.
			int connectLength = conn.getContentLength();
			Log.i("festival", "total length " + connectLength);
			OutputStream fos = new FileOutputStream(file);
			byte[] buffer = new byte[1024];
			int appendLength = 0;
			while (true) {
				int len = is.read(buffer);
				if (len == -1) {
					break;
				}
				fos.write(buffer, 0, len);
				appendLength += len;
				publishProgress(appendLength / (float)connectLength);
				// The fraction is also kept on the shared ResInfo, so code that reads that object
				// later sees the same value the button shows.
				mResInfo.downloadProgress = appendLength / (float)connectLength;
			}
			is.close();
			fos.close();
			// This runs only when the whole stream was copied. After any caught exception,
			// resNames stays empty and errCode is nonzero.
			resNames = ResAPI.getResNameById(mResInfo.id);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			errCode = 1;
		} catch (ProtocolException e) {
			e.printStackTrace();
			errCode = 2;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			errCode = 3;
		} catch (SocketException e) {
			errCode = 5;
		} catch (IOException e) {
			e.printStackTrace();
			errCode = 4;
		}
		return resNames;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		Log.i("efs", "onPost "+result);
		// On success, type 1 goes into the anime table and any other type into the picture table,
		// along with its name, and the pack is parsed. On failure, progress resets to 0 and the
		// button is enabled again for a retry. The button changes only while it shows this resource.
		boolean shown = mResInfo.id == Long.valueOf(mProgressBtn.getTag(R.string.fileIndex).toString());
		if (errCode == 0) {
			DBService service = new DBService(mFestivalAct);
			if (mResInfo.type == ResInfo.ANIM) {
				service.insertAnimeId(mResInfo);
			}else {
				service.insertPictureId(mResInfo);
			}
			service.insertResName(mResInfo.id, result);
			service.close();
			if (shown) {
				mProgressBtn.setBackgroundResource(R.drawable.festival_download_disable);
				mProgressBtn.setText(R.string.has_download);
				mProgressBtn.setEnabled(false);
			}
			// Parsing follows the database inserts and runs whether or not the button still shows
			// this resource.
			mFestivalAct.parseEfsFile(mResInfo,mSavePath);
		}else {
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
