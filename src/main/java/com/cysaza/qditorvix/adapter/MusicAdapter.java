/*
 * Shows only the last path element of each entry, so /sdcard/music/a.mp3 appears as a.mp3. The
 * list is held by reference, so changes made by the owner appear after a notifyDataSetChanged.
 */
package com.cysaza.qditorvix.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cysaza.qditorvix.R;
import com.cysaza.qditorvix.editeffect.FiveEditActivity;

import java.io.File;
import java.util.List;

/**
 * 音乐列表（字体列表同样）：每行显示一个文件的文件名，点击由活动按位置处理。
 */
public class MusicAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<String> musicPaths;

	public MusicAdapter(FiveEditActivity context, List<String> musicPaths) {
		mInflater = LayoutInflater.from(context);
		this.musicPaths = musicPaths;
	}

	@Override
	public int getCount() {
		return musicPaths.size();
	}

	@Override
	public Object getItem(int position) {
		return musicPaths.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The root of item_music must be a TextView; both this method and FontAdapter cast the
			// row to one.
			convertView = mInflater.inflate(R.layout.item_music, parent, false);
		}
		((TextView) convertView).setText(new File(musicPaths.get(position)).getName());
		return convertView;
	}
}
