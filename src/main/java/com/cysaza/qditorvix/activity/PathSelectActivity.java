/*
 * Dialog that browses files from the external storage root and lets the user toggle picture and
 * video files in a selection list shared with the owning ImportFileActivity. getFileDir rebuilds
 * the parallel items and paths lists for one directory and sets a new adapter on them. onItemClick
 * either enters a directory or toggles a media file and reports it to the activity. The confirm
 * button only dismisses, because selections already live in the list given to the constructor.
 */
package com.cysaza.qditorvix.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.cysaza.qditorvix.R;
import com.cysaza.qditorvix.adapter.PathSelectAdapter;
import com.cysaza.qditorvix.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PathSelectActivity extends Dialog implements View.OnClickListener, AdapterView.OnItemClickListener {

	private ImageButton buttonConfirm;
	private TextView mPath;
	private ListView mListView;
	private String showPath;

	private List<String> items = null;
	private List<String> paths = null;

	PathSelectAdapter pathAdapter;
	private List<String> selectedPaths = new ArrayList<String>();

	private String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
	private String curPath = "/";
	private ImportFileActivity refActivity;

	public PathSelectActivity(ImportFileActivity context, Object fileSelected) {
		super(context);
		refActivity = context;
		// The argument is cast to List<String> and stored as the same object, so every add and
		// remove below changes the caller's list.
		selectedPaths = (List<String>) fileSelected;
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fileselect);
		mPath = (TextView) findViewById(R.id.mPath);
		buttonConfirm = (ImageButton) findViewById(R.id.buttonConfirm);
		buttonConfirm.setOnClickListener(this);
		mListView = (ListView) findViewById(R.id.file_list);
		mListView.setOnItemClickListener(this);

		getFileDir(rootPath);
	}

	private void getFileDir(String filePath) {
		// The root is displayed as "/", and deeper folders lose the root prefix, e.g.
		// "/storage/emulated/0/DCIM" under root "/storage/emulated/0" becomes "/DCIM".
		if (filePath.equals(rootPath)) {
			showPath = filePath.replace(rootPath, "/");
		} else {
			showPath = filePath.replace(rootPath, "");
		}
		mPath.setText(showPath);

		items = new ArrayList<String>();
		paths = new ArrayList<String>();
		File f = new File(filePath);
		File[] files = f.listFiles();
		// Below the root, two entries labelled "b1" and "b2" come first and point to the root and
		// the parent folder; items and paths stay index-aligned for onItemClick.
		if (!filePath.equals(rootPath)) {
			items.add("b1");
			paths.add(rootPath);
			items.add("b2");
			paths.add(f.getParent());

		}
		// listFiles returns null for an unreadable folder, which then lists only the two
		// navigation entries, or nothing at the root.
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				if (!file.isHidden()) {
					items.add(file.getName());
					paths.add(file.getPath());
				}
			}
		}

		pathAdapter = new PathSelectAdapter(refActivity, items, paths, selectedPaths);
		mListView.setAdapter(pathAdapter);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.buttonConfirm) {
			this.dismiss();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String selectPath = paths.get(position);
		File file = new File(selectPath);
		// Directories are entered; files that are neither pictures nor videos are ignored.
		if (file.isDirectory()) {
			curPath = selectPath;
			getFileDir(selectPath);
		} else if (FileUtil.isPicture(file) || FileUtil.isVideo(file)) {
			if (selectedPaths.contains(selectPath)) {
				selectedPaths.remove(selectPath);
			} else {
				selectedPaths.add(selectPath);
			}

			pathAdapter.notifyDataSetChanged();
			refActivity.updateSelectViewFromDialog(selectPath);
		}
	}
}
