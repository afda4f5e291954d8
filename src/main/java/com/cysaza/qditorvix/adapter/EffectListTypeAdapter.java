/*
 * Shows one category name per row; a null list yields no rows.
 */
package com.cysaza.qditorvix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cysaza.qditorvix.R;
import com.cysaza.qditorvix.bean.EffectListType;

import java.util.List;

/**
 * 特效分类列表：每行显示分类名；列表为 null 时没有行。
 */
public class EffectListTypeAdapter extends BaseAdapter {
	private List<EffectListType> list;
	private LayoutInflater mInflater;

	public EffectListTypeAdapter(List<EffectListType> list, Context context) {
		this.list = list;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		// No null check is needed here or in getView, because the list view only asks for
		// positions below getCount, which is 0 for a null list.
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The root of item_effect_type must be a TextView, since getView casts the row to one.
			convertView = mInflater.inflate(R.layout.item_effect_type, parent, false);
		}
		((TextView) convertView).setText(list.get(position).getName());
		return convertView;
	}
}
