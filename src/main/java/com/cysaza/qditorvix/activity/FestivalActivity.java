/*
 * Fetches one festival's resource lists off the UI thread, then builds each of the four category
 * sections: a header with a category download button, followed by one row per item. It also
 * reveals a download-all button. Item buttons whose resource is already recorded in the database
 * start out disabled. The four lists, zip URLs, id arrays and category names are parallel arrays
 * taken in the same order, and SAVE_DIRS and EFS_TYPES follow that order too. parseEfsFile and
 * unEnabledAdapter are public entry points. unEnabledAdapter works on the itemButtons map that
 * showFestival leaves behind.
 */
package com.cysaza.qditorvix.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cysaza.qditorvix.R;
import com.cysaza.qditorvix.api.ResAPI;
import com.cysaza.qditorvix.asynctask.DownloadFestivalEfsCategeryTask;
import com.cysaza.qditorvix.asynctask.DownloadFestivalEfsTask;
import com.cysaza.qditorvix.bean.FestivalInfo;
import com.cysaza.qditorvix.bean.FestivalResBean;
import com.cysaza.qditorvix.bean.ResInfo;
import com.cysaza.qditorvix.efsparse.EfsParser;
import com.cysaza.qditorvix.sqlite.DBService;
import com.cysaza.qditorvix.util.StorageUtil;
import com.cysaza.qditorvixww.ui.FestivalAllProgressButton;
import com.cysaza.qditorvixww.ui.FestivalCategoryProgressButton;
import com.cysaza.qditorvixww.ui.FestivalItemProgressButton;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * The festival's resources in four categories (animation, border, sticker, word). Each item, each
 * category and everything at once can be downloaded; the packs are installed for the editor.
 */
public class FestivalActivity extends Activity {
	/**
	 * Indexed by type - 1, so its order must match the four lists built in showFestival. For
	 * example, type 3 (stickers) saves to DOWNLOAD_CARD.
	 */
	private static final String[] SAVE_DIRS = { StorageUtil.DOWNLOAD_ANIME, StorageUtil.DOWNLOAD_BORDER,
			StorageUtil.DOWNLOAD_CARD, StorageUtil.DOWNLOAD_TALK };
	/**
	 * Indexed by resInfo.type - 1 in parseEfsFile. For example, a border item (type 2) is
	 * installed as FRAME_BORDER.
	 */
	private static final int[] EFS_TYPES = { R.id.EFFECT_ANIME, R.id.FRAME_BORDER, R.id.FRAME_CARD,
			R.id.FRAME_TALK };
	/**
	 * Keys are category types 1 to 4, each mapped to that category's item buttons.
	 * unEnabledAdapter needs showFestival to have filled every key it is asked for.
	 */
	private HashMap<Integer, ArrayList<Button>> itemButtons = new HashMap<Integer, ArrayList<Button>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_festival);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The launching intent must carry a FestivalInfo under "festival", because the background
		// request reads its festival_interface.
		final FestivalInfo festival = (FestivalInfo) getIntent().getSerializableExtra("festival");
		// The network request runs in doInBackground; the views are built in onPostExecute, back
		// on the main thread.
		new AsyncTask<Void, Void, FestivalResBean>() {
			@Override
			protected FestivalResBean doInBackground(Void... params) {
				return ResAPI.getFestivalRes(festival.festival_interface, getLanguage());
			}

			@Override
			protected void onPostExecute(FestivalResBean res) {
				showFestival(res);
			}
		}.execute();
	}

	// The same language numbers as the store's lists: ja 4, ko 5, zh_CN 2, other zh 3, else 1.
	private int getLanguage() {
		Locale locale = getResources().getConfiguration().locale;
		String lan = locale.getLanguage();
		if (lan.equals("zh")) {
			// "CN" and "cn" both give 2, because the check ignores case. zh_TW or zh_HK give 3.
			return locale.getCountry().equalsIgnoreCase("cn") ? 2 : 3;
		}
		return lan.equals("ja") ? 4 : lan.equals("ko") ? 5 : 1;
	}

	private void showFestival(final FestivalResBean res) {
		// If any of the four lists is missing, nothing is built and the download-all button is
		// never made visible or wired.
		if (res.animList == null || res.borderList == null || res.stickerList == null
				|| res.wordList == null) {
			return;
		}
		ArrayList<ArrayList<ResInfo>> lists = new ArrayList<ArrayList<ResInfo>>();
		lists.add(res.animList);
		lists.add(res.borderList);
		lists.add(res.stickerList);
		lists.add(res.wordList);
		String[] zipUrls = { res.animZipUrl, res.borderZipUrl, res.stickerZipUrl, res.wordZipUrl };
		int[][] ids = { res.animIds, res.borderIds, res.stickerIds, res.wordIds };
		String[] names = getResources().getStringArray(R.array.festival_categories);
		LinearLayout container = (LinearLayout) findViewById(R.id.festival_container);
		// One database connection serves every row's downloaded check. It is closed once the loop
		// ends, and the click handlers don't use it.
		DBService db = new DBService(this);
		for (int i = 0; i < 4; i++) {
			// Types run from 1 to 4, matching the SAVE_DIRS[type - 1] lookup, the itemButtons keys
			// and the range checked by unEnabledAdapter.
			final int type = i + 1;
			final String zipUrl = zipUrls[i];
			final int[] typeIds = ids[i];
			// Inflated without attaching so the container's layout params apply. The header is
			// added explicitly below, ahead of its item rows, which keeps each category's rows
			// under its own header.
			ViewGroup header = (ViewGroup) getLayoutInflater().inflate(R.layout.festival_category, container, false);
			((TextView) header.findViewById(R.id.festival_category_name)).setText(names[i]);
			final FestivalCategoryProgressButton categoryBtn = (FestivalCategoryProgressButton) header
					.findViewById(R.id.festival_category_download);
			categoryBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Disabled before the task starts, so a second tap can't start a second
					// download of the same pack.
					categoryBtn.setEnabled(false);
					new DownloadFestivalEfsCategeryTask(FestivalActivity.this, zipUrl, typeIds, categoryBtn, type,
							res.allIds).execute();
				}
			});
			container.addView(header);
			ArrayList<Button> buttons = new ArrayList<Button>();
			for (final ResInfo resInfo : lists.get(i)) {
				ViewGroup row = (ViewGroup) getLayoutInflater().inflate(R.layout.festival_item, container, false);
				((TextView) row.findViewById(R.id.festival_item_name)).setText(resInfo.name);
				final FestivalItemProgressButton itemBtn = (FestivalItemProgressButton) row
						.findViewById(R.id.festival_item_download);
				// Stores the resource id on the button under the fileIndex key.
				itemBtn.setTag(R.string.fileIndex, resInfo.id);
				// Animations (type 1) are looked up in the anime records; the other three types
				// are looked up in the picture records.
				boolean downloaded = type == 1 ? db.isAnimeExistById(resInfo.id) : db.isPictureExistById(resInfo.id);
				if (downloaded) {
					itemBtn.setBackgroundResource(R.drawable.festival_download_disable);
					itemBtn.setText(R.string.has_download);
					itemBtn.setEnabled(false);
				}
				itemBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						itemBtn.setEnabled(false);
						new DownloadFestivalEfsTask(FestivalActivity.this, resInfo, SAVE_DIRS[type - 1], itemBtn)
								.execute();
					}
				});
				buttons.add(itemBtn);
				container.addView(row);
			}
			itemButtons.put(type, buttons);
		}
		// Closed only after all four categories have been checked.
		db.close();
		final FestivalAllProgressButton allBtn = (FestivalAllProgressButton) findViewById(R.id.festival_download_all);
		allBtn.setVisibility(View.VISIBLE);
		allBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				allBtn.setEnabled(false);
				// Type 5 with no id array and the all-in-one zip URL. Type 5 is also the value
				// that unEnabledAdapter treats as every category.
				new DownloadFestivalEfsCategeryTask(FestivalActivity.this, res.allZipUrl, null, allBtn, 5,
						res.allIds).execute();
			}
		});
	}

	/**
	 * Installs the downloaded pack saveDir/id for the editor's strips, off the UI thread.
	 */
	public void parseEfsFile(final ResInfo resInfo, final String saveDir) {
		// Parsing runs on a plain thread with no result reported back to the UI.
		new Thread() {
			@Override
			public void run() {
				// The pack path is saveDir plus the id as file name, for example saveDir/42 for id
				// 42.
				new EfsParser(FestivalActivity.this).efsParser(saveDir + File.separator + resInfo.id,
						EFS_TYPES[resInfo.type - 1], resInfo.id, resInfo.name);
			}
		}.start();
	}

	/**
	 * Disables the item buttons of category type (1 to 4), or of every category (5).
	 */
	public void unEnabledAdapter(int type) {
		// Type 5 disables all four lists, type 3 disables only the sticker buttons, and a value
		// outside 1 to 5 changes nothing.
		for (int i = 1; i <= 4; i++) {
			if (type == 5 || type == i) {
				for (Button btn : itemButtons.get(i)) {
					btn.setBackgroundResource(R.drawable.festival_download_disable);
					btn.setText(R.string.has_download);
					btn.setEnabled(false);
				}
			}
		}
	}
}
