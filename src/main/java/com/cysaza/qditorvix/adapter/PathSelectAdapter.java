/*
 * Renders the rows of a file picker list from two lists that share an index: items holds each
 * row's label or marker, and paths holds its file path. getView picks a row's text and icon by
 * entry kind: the marker rows, folders, pictures and videos, or other files. Picture and video
 * icons are filled asynchronously by AsyncBitmapLoader. The selection mark shows whether the row's
 * path is in selectedPaths. The adapter keeps references to the caller's lists, so changes the
 * caller makes to them show up on the next redraw.
 */
package com.cysaza.qditorvix.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysaza.qditorvix.R;
import com.cysaza.qditorvix.asynctask.AsyncBitmapLoader;
import com.cysaza.qditorvix.util.FileUtil;

import java.io.File;
import java.util.List;

public class PathSelectAdapter extends BaseAdapter
{
	/**
	 * Fills picture and video icons off the UI path; each request carries the row view and
	 * position so the result can be matched to the row that asked for it.
	 */
	private AsyncBitmapLoader bitmapLoader;
	private LayoutInflater mInflater;
	/**
	 * items and paths are read at the same position, so paths must hold at least as many entries
	 * as items.
	 */
	private List<String> items;
	private List<String> selectedPaths;
	private List<String> paths;
	private Context context;
	private Bitmap bitmapFolder, bitmapBackFront, bitmapBackRoot;
	private float screenDensity;

	/**
	 * The context must be an Activity, because the loader casts it. The three icons are decoded once
	 * here and shared by every row.
	 */
	public PathSelectAdapter(Context context, List<String> items,
			List<String> paths, List<String> selectedPaths)
	{
		this.context = context;
		mInflater = LayoutInflater.from(context);
		this.items = items;
		this.paths = paths;
		this.selectedPaths = selectedPaths;
		bitmapLoader = new AsyncBitmapLoader((Activity) context);
		screenDensity = context.getResources().getDisplayMetrics().density;
		bitmapFolder = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.folder);
		bitmapBackFront = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.back_to_parent);
		bitmapBackRoot = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.back_to_root);
	}

	@Override
	public int getCount()
	{
		// The row count comes from items alone; getView also reads paths at each of these
		// positions.
		return items.size();
	}

	@Override
	public Object getItem(int position)
	{
		return items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		if (convertView == null)
		{
			convertView = mInflater.inflate(R.layout.file_row, null);
			holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.text);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.ivSelect = (ImageView) convertView.findViewById(R.id.ivSelect);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		String filePath = paths.get(position);
		// The position tag is rewritten on every bind because a recycled row may have shown
		// another position before.
		convertView.setTag(R.string.fileIndex, position);
		// The icon is made visible again because a recycled row may have hidden it in the branch
		// for other file types.
		holder.icon.setVisibility(View.VISIBLE);

		File file = new File(filePath);

		// "b1" and "b2" mark the back-to-root and back-to-parent entries
		if (items.get(position).equals("b1"))
		{
			holder.text.setText(context.getString(R.string.backtoroot));
			holder.icon.setImageBitmap(bitmapBackRoot);
			holder.ivSelect.setVisibility(View.INVISIBLE);
		}
		else if (items.get(position).equals("b2"))
		{
			holder.text.setText(context.getString(R.string.backtofront));
			holder.icon.setImageBitmap(bitmapBackFront);
			holder.ivSelect.setVisibility(View.INVISIBLE);
		}
		else
		{
			holder.text.setText(file.getName());
			if (file.isDirectory())
			{
				holder.icon.setImageBitmap(bitmapFolder);
				holder.ivSelect.setVisibility(View.INVISIBLE);
			}
			else if (file.isFile())
			{
				if (FileUtil.isPicture(file))
				{
					// Pictures and videos use the same loader call and differ only in its second
					// argument.
					bitmapLoader.loadBitmap(filePath,
							2,
							holder.icon, convertView, position);
				}
				else if (FileUtil.isVideo(file))
				{
					bitmapLoader.loadBitmap(filePath,
							1, holder.icon,
							convertView, position);
				}
				else
				{
					// Files that are neither pictures nor videos show no icon.
					holder.icon.setVisibility(View.INVISIBLE);
				}
			}
		}
		
		// The selection mark depends only on whether this row's path is in selectedPaths, whatever
		// the branches above set. Entries are compared as path strings.
		if(selectedPaths.contains(filePath))
		{
			holder.ivSelect.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.ivSelect.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

	private class ViewHolder
	{
		TextView text;
		ImageView icon;
		ImageView ivSelect;
	}
}
