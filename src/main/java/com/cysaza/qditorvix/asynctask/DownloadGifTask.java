/*
 * Fetches a resource's GIF on a background thread through DownloadUtil. If a path comes back, it
 * shows the GIF in the view and records the path with DBService, but only while the view still
 * shows this resource.
 */
package com.cysaza.qditorvix.asynctask;

import android.content.Context;
import android.text.TextUtils;

import com.cysaza.qditorvix.R;
import com.cysaza.qditorvix.bean.ResInfo;
import com.cysaza.qditorvix.sqlite.DBService;
import com.cysaza.qditorvix.util.DownloadUtil;
import com.cysaza.qditorvixww.ui.MyGifView;

public class DownloadGifTask extends CustomAsyncTask<Void,Void,String>{

	private MyGifView gifView;
	private Context context;
	private ResInfo resInfo;
	
	public DownloadGifTask(Context context,MyGifView iv, ResInfo resInfo){
		this.context = context;
		this.gifView =iv;
		this.resInfo = resInfo;
	}
	
	
	@Override
	protected String doInBackground(Void... params) {
		return DownloadUtil.donwloadGif(resInfo);
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// The view's fileIndex tag holds the id it currently displays, so a view reused for
		// another id is left alone.
		long resId = (Long)gifView.getTag(R.string.fileIndex);
		if (result!=null&&!TextUtils.isEmpty(result)&&resId == resInfo.id) {
			gifView.setGifPath(result);
			DBService service = new DBService(context);
			service.insertGifPath(resInfo, result);
			service.close();
		}
	}

}
