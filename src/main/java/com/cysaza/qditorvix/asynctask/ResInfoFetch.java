/*
 * Loads one page of resource entries for EffectListActivity while a progress dialog is shown. The
 * constructor turns the device locale into a language number that is sent with every request.
 * doInBackground picks the ResAPI call from flag and resType. onPostExecute closes the dialog,
 * then either shows a failure toast for null or passes the list to initGridView.
 */
package com.cysaza.qditorvix.asynctask;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.cysaza.qditorvix.R;
import com.cysaza.qditorvix.activity.EffectListActivity;
import com.cysaza.qditorvix.api.ResAPI;
import com.cysaza.qditorvix.bean.ResInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ResInfoFetch extends AsyncTask<Void, Void, List<ResInfo>>{
	private EffectListActivity refAct;
	private int resType;
	private int sortType;
	private int page;
	private String url;
	private int type;
	private int flag;
	private ProgressDialog progressDialog;
	private int language = 1;
	
	public ResInfoFetch(EffectListActivity refAct, int resType, int sortType, int page,String url,int flag,int type){
		this.refAct = refAct;
		this.resType = resType;
		this.sortType = sortType;
		this.page = page;
		this.url = url;
		this.flag = flag;
		this.type = type;
		Locale locale = refAct.getResources().getConfiguration().locale;
		// The mapping is: ja gives 4, ko gives 5, zh_CN gives 2, and zh_TW or any other zh country
		// such as zh_HK gives 3. Every other language keeps 1.
		if (locale.getLanguage().equals("ja")) {
			language = 4;
		}
		else if (locale.getLanguage().equals("ko")) {
			language = 5;
		}
		else if (locale.getLanguage().equals("zh")) {
			if (locale.getCountry().toLowerCase().equals("cn")) {
				language = 2;
			}
			else if (locale.getCountry().toLowerCase().equals("tw")) {
				language = 3;
			}
			else {
				language = 3;
			}
		}
		else {
			language=1;
		}
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = ProgressDialog.show(refAct, refAct.getString(R.string.loading), 
				refAct.getString(R.string.load_thumb_toast), true, true);
		// The back key can still close the dialog, since show was given cancelable true, but a
		// touch outside it will not.
		progressDialog.setCanceledOnTouchOutside(false);
		
	}
	
	
	@Override
	protected List<ResInfo> doInBackground(Void... params) {
		List<ResInfo> list = new ArrayList<ResInfo>();
		// With flag 1 the query goes by url and type through getsmallTypeListByPage; any other
		// flag selects a list by resType.
		if(flag == 1){
			try {
				list = ResAPI.getsmallTypeListByPage(sortType, page, url,type,language);
			} catch (Exception e) {
				e.printStackTrace();
				// Failures become null, as an API call's own failure does, so the toast shows.
				list = null;
			}
		}else {
			switch (resType) {
			case ResInfo.ANIM:
				try{
					list = ResAPI.getAnimListByPage(sortType, page,language);
				}catch (Exception e) {
					e.printStackTrace();
					list = null;
				}
				break;
			case ResInfo.BORDER:
				try {
					list = ResAPI.getBorderListByPage(sortType, page,language);
				} catch (Exception e) {
					e.printStackTrace();
					list = null;
				}
				break;
			case ResInfo.STICKER:
				try {
					list = ResAPI.getStickerListByPage(sortType, page,language);
				} catch (Exception e) {
					e.printStackTrace();
					list = null;
				}
				break;
			case ResInfo.WORD:
				try {
					list = ResAPI.getWordListByPage(sortType, page,language);
				} catch (Exception e) {
					e.printStackTrace();
					list = null;
				}
				break;

			// An unknown resType keeps the empty list, so initGridView receives an empty list and
			// no toast appears.
			default:
				break;
			}
		}
		return list;
	}

	@Override
	protected void onPostExecute(List<ResInfo> result) {
		super.onPostExecute(result);
		progressDialog.dismiss();
		if (result == null) {
			Toast.makeText(refAct, R.string.get_data_fail, Toast.LENGTH_LONG).show();
		} else {
			refAct.initGridView(result);
		}
	}
}
