/*
 * Binds each grid cell to one ResInfo through a reused ViewHolder. The name and size are shown,
 * then the preview: a gif for animations, loaded from a stored path or fetched by a download task,
 * and a network thumbnail for the other types. The download button's state comes from the
 * database. A DBService is opened and closed inside every getView. A button click first gives
 * showPayDialog the chance to stop it, then picks the save folder by type, disables the button and
 * starts the download task.
 */
package com.cysaza.qditorvix.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysaza.qditorvix.R;
import com.cysaza.qditorvix.activity.EffectListActivity;
import com.cysaza.qditorvix.asynctask.AsyncResThumbLoader;
import com.cysaza.qditorvix.asynctask.DownloadEfsTask;
import com.cysaza.qditorvix.asynctask.DownloadGifTask;
import com.cysaza.qditorvix.bean.ResInfo;
import com.cysaza.qditorvix.sqlite.DBService;
import com.cysaza.qditorvix.util.StorageUtil;
import com.cysaza.qditorvixww.ui.MyGifView;
import com.cysaza.qditorvixww.ui.ProgressButton;

import java.io.File;
import java.util.List;

/**
 * 特效商店网格：动画（type 1）显示 gif 预览，其他类型显示缩略图；下载按钮开始下载，
 * 已下载的（数据库里有记录）显示为不可用的“已下载”。
 */
public class EffectListGridViewAdapter extends BaseAdapter implements View.OnClickListener {
	private EffectListActivity act;
	private List<ResInfo> list;
	private LayoutInflater mInflater;
	/**
	 * One loader is shared by every cell; setPauseWork forwards to it.
	 */
	private AsyncResThumbLoader thumbLoader;

	public EffectListGridViewAdapter(EffectListActivity act, List<ResInfo> list) {
		this.act = act;
		this.list = list;
		mInflater = LayoutInflater.from(act);
		thumbLoader = new AsyncResThumbLoader(act);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_effect_grid, parent, false);
			holder = new ViewHolder();
			holder.ivThumb = (ImageView) convertView.findViewById(R.id.iv_res_thumb);
			holder.gifView = (MyGifView) convertView.findViewById(R.id.gif_res_preview);
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_res_name);
			holder.tvSize = (TextView) convertView.findViewById(R.id.tv_res_size);
			holder.btnDownload = (ProgressButton) convertView.findViewById(R.id.btn_res_download);
			// The listener is set once, when the cell is created. onClick reads the ResInfo from
			// the button's tag, so a reused cell acts on its current item.
			holder.btnDownload.setOnClickListener(this);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ResInfo resInfo = list.get(position);
		holder.tvName.setText(resInfo.name);
		holder.tvSize.setText(resInfo.fileSize);

		DBService service = new DBService(act);
		if (resInfo.type == ResInfo.ANIM) {
			holder.ivThumb.setVisibility(View.GONE);
			holder.gifView.setVisibility(View.VISIBLE);
			// 下载完成时按此 id 核对，复用的格子不会显示别的 gif
			holder.gifView.setTag(R.string.fileIndex, Long.valueOf(resInfo.id));
			// A stored path whose file no longer exists counts as missing, so the gif is fetched
			// again.
			String gifPath = service.getGifPathById(resInfo.id);
			if (!TextUtils.isEmpty(gifPath) && new File(gifPath).exists()) {
				holder.gifView.setGifPath(gifPath);
			} else {
				// The task gets this gif view and the item, whose id was just tagged on the view.
				new DownloadGifTask(act, holder.gifView, resInfo).execute();
			}
		} else {
			holder.gifView.setVisibility(View.GONE);
			holder.ivThumb.setVisibility(View.VISIBLE);
			thumbLoader.loadResThumbFromNet(resInfo, holder.ivThumb);
		}
		// Animations are checked in the anime records, other types in the picture records,
		// matching FestivalActivity.
		boolean downloaded = resInfo.type == ResInfo.ANIM ? service.isAnimeExistById(resInfo.id)
				: service.isPictureExistById(resInfo.id);
		service.close();

		ProgressButton btn = holder.btnDownload;
		// There are two tags: the id under the fileIndex key, and the ResInfo as the plain tag
		// that onClick reads.
		btn.setTag(R.string.fileIndex, resInfo.id);
		btn.setTag(resInfo);
		if (downloaded) {
			// Progress is cleared so a reused cell does not keep a bar from another item.
			btn.setProgress(0);
			btn.setBackgroundResource(R.drawable.download_disable_normal);
			btn.setText(R.string.has_download);
			btn.setEnabled(false);
		} else {
			// 下载中的格子被复用后仍显示进度
			btn.setProgress((int) (resInfo.downloadProgress * 100));
			btn.setBackgroundResource(R.drawable.download_btn);
			btn.setText(R.string.download);
			// Enabled only when no progress has been made. A fraction of 0.35 is drawn as 35 and
			// leaves the button disabled.
			btn.setEnabled(resInfo.downloadProgress == 0);
		}
		return convertView;
	}

	@Override
	public void onClick(View v) {
		// 未付费用户先看到购买对话框，不下载
		if (act.showPayDialog()) {
			return;
		}
		ProgressButton btn = (ProgressButton) v;
		ResInfo resInfo = (ResInfo) btn.getTag();
		String saveDir;
		// An unknown type returns before the button is disabled, so nothing changes.
		switch (resInfo.type) {
		case ResInfo.ANIM:
			saveDir = StorageUtil.DOWNLOAD_ANIME;
			break;
		case ResInfo.BORDER:
			saveDir = StorageUtil.DOWNLOAD_BORDER;
			break;
		case ResInfo.STICKER:
			saveDir = StorageUtil.DOWNLOAD_CARD;
			break;
		case ResInfo.WORD:
			saveDir = StorageUtil.DOWNLOAD_TALK;
			break;
		default:
			return;
		}
		btn.setEnabled(false);
		new DownloadEfsTask(act, resInfo, saveDir, btn).execute();
	}

	/**
	 * 滑动时暂停缩略图加载
	 */
	public void setPauseWork(boolean pause) {
		thumbLoader.setPauseWork(pause);
	}

	static class ViewHolder {
		ImageView ivThumb;
		MyGifView gifView;
		TextView tvName;
		TextView tvSize;
		ProgressButton btnDownload;
	}
}
