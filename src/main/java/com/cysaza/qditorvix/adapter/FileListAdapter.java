/*
 * Binds each grid cell to a file path. Thumbnail loading is handed to AsyncBitmapLoader along with
 * the cell and its position, and the cell is shown as selected when selectedList holds that path.
 * Selected cells get a white background and a visible check; others get grey with the check
 * hidden.
 */
package com.cysaza.qditorvix.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.cysaza.qditorvix.R;
import com.cysaza.qditorvix.activity.ImportFileActivity;
import com.cysaza.qditorvix.asynctask.AsyncBitmapLoader;

import java.util.ArrayList;

/**
 * 导入界面的视频/图片网格。filePaths 与 selectedList 都是活动里的列表（引用），活动改动后调用
 * notifyDataSetChanged；选中状态在每次绑定时由 selectedList 恢复。
 */
public class FileListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private ArrayList<String> filePaths;
	private ArrayList<String> selectedList;
	private int fileType; // 1:视频 2:图片
	private AsyncBitmapLoader bitmapLoader;
	/**
	 * An opaque grey, RGB 136 on each channel.
	 */
	private int colorGrey = Color.argb(255, 136, 136, 136);// 非选择状态背景颜色

	public FileListAdapter(ImportFileActivity act, ArrayList<String> filePaths,
			int fileType, ArrayList<String> selectedList) {
		mInflater = LayoutInflater.from(act);
		this.filePaths = filePaths;
		this.fileType = fileType;
		this.selectedList = selectedList;
		bitmapLoader = new AsyncBitmapLoader(act);
	}

	@Override
	public int getCount() {
		return filePaths.size();
	}

	@Override
	public Object getItem(int position) {
		return filePaths.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_file_grid, parent, false);
			holder = new ViewHolder();
			holder.ivContent = (ImageView) convertView.findViewById(R.id.iv_content);
			holder.ivSelect = (ImageView) convertView.findViewById(R.id.iv_select);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		String path = filePaths.get(position);
		// 加载完成时按此位置核对，复用的格子不会显示旧图
		convertView.setTag(R.string.fileIndex, position);
		bitmapLoader.loadBitmap(path, fileType, holder.ivContent, convertView, position);

		// Selection is matched by path string; a path in selectedList marks every cell showing
		// that path.
		if (selectedList.contains(path)) {
			holder.ivContent.setBackgroundColor(Color.WHITE);
			holder.ivSelect.setVisibility(View.VISIBLE);
		} else {
			holder.ivContent.setBackgroundColor(colorGrey);
			holder.ivSelect.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * 滑动时暂停缩略图加载
	 */
	public void setPauseWork(boolean pause) {
		bitmapLoader.setPauseWork(pause);
	}

	/**
	 * 释放缓存的缩略图
	 */
	public void clearLruCache() {
		// Passes the current paths so the loader can drop their cached thumbnails.
		bitmapLoader.clearAll(filePaths);
	}

	static class ViewHolder {
		ImageView ivContent;
		ImageView ivSelect;
	}
}
