/*
 * Shows the current folder's visible entries sorted, with a parent entry first everywhere below
 * root. The files list and the adapter are filled in step, so a list position indexes both.
 * Tapping a folder (or the parent entry) descends into it, and tapping a music file returns its
 * path. The choose button returns whichever folder is on screen, held in current.
 */
package com.cysaza.qditorvix.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cysaza.qditorvix.R;
import com.cysaza.qditorvix.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Browses the storage folders. "Choose" returns the folder shown (result 2, extra "file"); with
 * "isMusic" a music file can be picked as well (result 3, extra "musicFileName").
 */
public class FolderSelectActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	/**
	 * Browsing never goes above this folder, because the parent entry is only offered below it.
	 */
	private File root = Environment.getExternalStorageDirectory();
	private File current;
	private boolean isMusic;
	private ArrayList<File> files = new ArrayList<File>();
	private ArrayAdapter<String> adapter;
	private TextView tvPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_folder_select);
		isMusic = getIntent().getBooleanExtra("isMusic", false);
		tvPath = (TextView) findViewById(R.id.folder_path);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView list = (ListView) findViewById(R.id.folder_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		findViewById(R.id.folder_choose).setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
		showFolder(root);
	}

	private void showFolder(File folder) {
		current = folder;
		tvPath.setText(folder.getAbsolutePath());
		files.clear();
		adapter.clear();
		// The parent entry takes position 0 in both files and adapter, keeping the two aligned.
		if (!folder.equals(root)) {
			files.add(folder.getParentFile());
			adapter.add(getString(R.string.backtofront));
		}
		// listFiles gives null when the folder can't be read; the list then holds only the parent
		// entry.
		File[] children = folder.listFiles();
		if (children == null) {
			return;
		}
		// Sorted by pathname, as File's natural ordering compares them.
		Arrays.sort(children);
		for (File f : children) {
			if (f.isHidden()) {
				continue;
			}
			// Other files are skipped. Without isMusic only folders are listed, so the file branch
			// of onItemClick is reached only in music mode.
			if (f.isDirectory() || (isMusic && FileUtil.isMusic(f))) {
				files.add(f);
				adapter.add(f.getName());
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		File f = files.get(position);
		if (f.isDirectory()) {
			showFolder(f);
		} else {
			setResult(3, new Intent().putExtra("musicFileName", f.getAbsolutePath()));
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.folder_choose:
			setResult(2, new Intent().putExtra("file", current.getAbsolutePath()));
			finish();
			break;
		case R.id.back:
			finish();
			break;
		}
	}
}
