/*
 * Fetches a resource's picture through DownloadUtil in the background. Given a non-empty path, it
 * sets the decoded file as the image view's background and records the path with DBService.
 */
package com.cysaza.qditorvix.asynctask;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.cysaza.qditorvix.bean.ResInfo;
import com.cysaza.qditorvix.sqlite.DBService;
import com.cysaza.qditorvix.util.DownloadUtil;

public class DownloadPictureTask extends AsyncTask<Void, Void, String>{
	
	private ImageView imageView;
	private ResInfo resInfo;
	private Context context;
	
	public DownloadPictureTask(Context context,ImageView imageView,ResInfo resInfo){
		this.context = context;
		this.imageView =imageView;
		this.resInfo = resInfo;
	}
	
	@Override
	protected String doInBackground(Void... params) {
		return DownloadUtil.donwloadPicture(resInfo);
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// A null or empty result means nothing was downloaded, so nothing is shown or stored.
		if (result!=null&&!TextUtils.isEmpty(result)) {
			// BitmapDrawable decodes the image file at the returned path.
			imageView.setBackgroundDrawable(new BitmapDrawable(result));
			Log.i("EffectListGridViewAdapter", "insert into db "+result);
			DBService service = new DBService(context);
			service.insertPicturePath(resInfo, result);
			service.close();
		}
	}
}
