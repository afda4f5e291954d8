/*
 * Reuses MusicAdapter's file-name rows and sets each row's typeface from its font file. Typefaces
 * are cached by path, so each file is read at most once.
 */
package com.cysaza.qditorvix.adapter;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cysaza.qditorvix.editeffect.FiveEditActivity;

import java.util.HashMap;
import java.util.List;

/**
 * 字体列表：每行显示字体文件名，并用该字体显示；读不出的字体用默认字体。
 */
public class FontAdapter extends MusicAdapter {
	private HashMap<String, Typeface> typefaces = new HashMap<String, Typeface>();

	public FontAdapter(FiveEditActivity context, List<String> fontPaths) {
		super(context, fontPaths);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tv = (TextView) super.getView(position, convertView, parent);
		tv.setTypeface(getTypeface((String) getItem(position)));
		return tv;
	}

	private Typeface getTypeface(String path) {
		// A failed font is cached as DEFAULT too, so a bad file is not retried on every bind.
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
