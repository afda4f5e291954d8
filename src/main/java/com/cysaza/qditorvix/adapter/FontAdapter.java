package com.cysaza.qditorvix.adapter;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cysaza.qditorvix.R;
import com.cysaza.qditorvix.editeffect.FiveEditActivity;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * 字体列表：每行显示字体文件名，并用该字体显示；读不出的字体用默认字体。
 */
public class FontAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<String> fontPaths;
	private HashMap<String, Typeface> typefaces = new HashMap<String, Typeface>();

	public FontAdapter(FiveEditActivity context, List<String> fontPaths) {
		mInflater = LayoutInflater.from(context);
		this.fontPaths = fontPaths;
	}

	@Override
	public int getCount() {
		return fontPaths.size();
	}

	@Override
	public Object getItem(int position) {
		return fontPaths.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_font, parent, false);
		}
		String path = fontPaths.get(position);
		TextView tv = (TextView) convertView;
		tv.setText(new File(path).getName());
		tv.setTypeface(getTypeface(path));
		return convertView;
	}

	private Typeface getTypeface(String path) {
		Typeface tf = typefaces.get(path);
		if (tf == null) {
			try {
				tf = Typeface.createFromFile(path);
			} catch (RuntimeException e) {
				tf = Typeface.DEFAULT;
			}
			typefaces.put(path, tf);
		}
		return tf;
	}
}
