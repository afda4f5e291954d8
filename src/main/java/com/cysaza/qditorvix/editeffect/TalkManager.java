/*
 * Builds the talk strip of the edit screen: labels in talk_linear above matching radio buttons in
 * talk_group, each button passing an image path, or null, to addTalk on the activity. Downloaded
 * items come from scanning StorageUtil.EFS_TALK into downloadTalkInfo as triples of name,
 * thumbnail path and image path. Nearly all state is static and shared by every instance, so the
 * constructor must run before the static parseEfsToTalkBottom, and releaseRes nulls what that call
 * needs. setTalkBottom lays out a more button, the clearing entry, downloads from the highest
 * index down, then the remaining built-in entries.
 */
package com.cysaza.qditorvix.editeffect;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.cysaza.qditorvix.R;
import com.cysaza.qditorvix.activity.EffectListActivity;
import com.cysaza.qditorvix.bean.ResInfo;
import com.cysaza.qditorvix.sqlite.DBService;
import com.cysaza.qditorvix.util.CommonData;
import com.cysaza.qditorvix.util.NetworkUtil;
import com.cysaza.qditorvix.util.StorageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TalkManager {

	/**
	 * Static, so each new TalkManager replaces the activity used by every listener and by
	 * parseEfsToTalkBottom.
	 */
	static FiveEditActivity fiveEditActivity;
	/**
	 * Each inner list is name, thumbnail path, image path; searchDownloadTalk only appends, so
	 * entries from earlier scans stay until releaseRes clears the list.
	 */
	public static List<ArrayList<String>> downloadTalkInfo;
	static List<String> addNames = new ArrayList<String>();
	private static RadioGroup talk_group;
	static LinearLayout talk_linear;
	static LinearLayout.LayoutParams ll;
	static RadioGroup.LayoutParams rl;
	private float screenDensity;

	public TalkManager(FiveEditActivity fiveEditActivity, float screenDensity) {
		TalkManager.fiveEditActivity = fiveEditActivity;
		this.screenDensity = screenDensity;
		downloadTalkInfo = new ArrayList<ArrayList<String>>();
		// Label cells are 75 by 15 dp and buttons 75 by 50 dp; at density 1.5 a button is 112 by
		// 75 px after the int cast truncates.
		ll = new LinearLayout.LayoutParams((int) (75 * screenDensity), (int) (15 * screenDensity));
		ll.setMargins((int) (5 * screenDensity), 0, (int) (5 * screenDensity), 0);
		rl = new RadioGroup.LayoutParams((int) (75 * screenDensity), (int) (50 * screenDensity));
		rl.setMargins((int) (5 * screenDensity), (int) (5 * screenDensity), (int) (5 * screenDensity), (int) (5 * screenDensity));
		talk_linear = (LinearLayout) fiveEditActivity.findViewById(R.id.talk_linear);
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = false;
		opt.inSampleSize = 10;
		init();
	}

	/**
	 * Release resources
	 */
	public void releaseRes() {
		if (talk_group != null) {
			talk_group.removeAllViews();
			talk_group = null;
		}
		if (talk_linear != null) {
			talk_linear.removeAllViews();
			talk_linear = null;
		}
		// Inner lists are cleared before the outer list so references held elsewhere to a triple
		// become empty too.
		for (int i = 0; i < downloadTalkInfo.size(); i++) {
			downloadTalkInfo.get(i).clear();
		}
		downloadTalkInfo.clear();
		addNames.clear();
		// From here the static methods and existing listeners would dereference a null activity
		// until a new instance is constructed.
		fiveEditActivity = null;
	}

	private void init() {
		talk_group = (RadioGroup) fiveEditActivity.findViewById(R.id.talk_group);
	}

	public void clear() {
		if (talk_group != null) {
			talk_group.clearCheck();
		}
	}

	/**
	 * Rescans the download folder, then takes the first entry whose id (element 0) equals eedName.
	 */
	public static synchronized void parseEfsToTalkBottom(String eedName, String showName) {
		// Uses the static views and layout params, so an instance must exist and releaseRes must
		// not have run.
		searchDownloadTalk();
		ArrayList<String> addList = new ArrayList<String>();
		for (ArrayList<String> temp : downloadTalkInfo) {
			if (eedName.equals(temp.get(0))) {
				addList = temp;
				break;
			}
		}
		// addList stays the fresh empty list when nothing matches, and every stored entry has
		// three elements, so size 3 means a match was found.
		if (addList.size() == 3) {
			addNames.add(eedName);
			TextView talk_name = new TextView(fiveEditActivity);
			talk_name.setLayoutParams(ll);
			talk_name.setGravity(Gravity.CENTER);
			talk_name.setText(showName);
			talk_name.setTextColor(Color.BLACK);
			talk_name.setTextSize(12);
			// Index 2 puts the new pair after the first two children, which setTalkBottom makes
			// the more button and the clearing entry, so the new download appears ahead of older
			// ones.
			talk_linear.addView(talk_name, 2);

			RadioButton rb = new RadioButton(fiveEditActivity);
			rb.setLayoutParams(rl);
			// Element 1 is the thumbnail shown as background; element 2, the full image path, is
			// what the click passes on.
			rb.setBackgroundDrawable(Drawable.createFromPath(addList.get(1)));
			rb.setButtonDrawable(R.drawable.radio_btn_bg);

			final String addImagePath = addList.get(2);
			rb.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					fiveEditActivity.addTalk(addImagePath);
				}
			});
			talk_group.addView(rb, 2);
		}

	}

	public void setTalkBottom() {
		TextView more_name = new TextView(fiveEditActivity);
		more_name.setLayoutParams(ll);
		more_name.setGravity(Gravity.CENTER);
		more_name.setText(R.string.more_effects);
		more_name.setTextColor(Color.BLACK);
		more_name.setTextSize(12);
		talk_linear.addView(more_name);

		RadioButton more_radio = new RadioButton(fiveEditActivity);
		more_radio.setLayoutParams(rl);
		more_radio.setBackgroundResource(R.drawable.more_download);
		// An empty bitmap of the button size replaces the radio indicator, so the more button
		// shows only its background image.
		Bitmap bmp = Bitmap.createBitmap((int) (75 * screenDensity), (int) (50 * screenDensity), Bitmap.Config.ARGB_4444);
		more_radio.setButtonDrawable(new BitmapDrawable(bmp));
		more_radio.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without a network only a long toast appears; with one the effect list screen is
				// started with the talk title and fixed type and flag extras.
				if (NetworkUtil.isNetworkConnected(fiveEditActivity)) {
					Intent intent = new Intent();
					intent.putExtra("effectTitle", fiveEditActivity.getString(R.string.frame_talk));
					intent.putExtra("type", 4);
					intent.putExtra("flag", 2);
					intent.setClass(fiveEditActivity, EffectListActivity.class);
					fiveEditActivity.startActivity(intent);
				} else {
					Toast.makeText(fiveEditActivity, R.string.no_network, Toast.LENGTH_LONG).show();
				}
			}
		});
		talk_group.addView(more_radio);
		searchDownloadTalk();

		// The first built-in entry clears the talk; downloaded talks follow in reverse order, then the other built-in ones
		for (int i = 0; i < 1; i++) {
			// This loop covers index 0 only, whose button passes null to addTalk.
			TextView talk_name = new TextView(fiveEditActivity);
			talk_name.setLayoutParams(ll);
			talk_name.setGravity(Gravity.CENTER);
			talk_name.setText(fiveEditActivity.getResources().getStringArray(R.array.talk_names)[i]);
			talk_name.setTextColor(Color.BLACK);
			talk_name.setTextSize(12);
			talk_linear.addView(talk_name);

			RadioButton rb = new RadioButton(fiveEditActivity);
			rb.setLayoutParams(rl);
			rb.setBackgroundResource(CommonData.talks[i]);
			rb.setButtonDrawable(R.drawable.radio_btn_bg);
			rb.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					fiveEditActivity.addTalk(null);
				}
			});
			talk_group.addView(rb);
		}

		// Walking from the last index down lists the most recently scanned items first.
		for (int i = downloadTalkInfo.size() - 1; i >= 0; i--) {
			String goods_id_String = downloadTalkInfo.get(i).get(0);
			String goods_name = "";
			// Element 0 is the png file name, so a name that is not a number throws
			// NumberFormatException and stops the rest of the strip from being built.
			long goods_id = Long.parseLong(goods_id_String);
			// For id -1 the database is skipped and goods_name stays empty, so the item is not
			// shown.
			if (goods_id != -1) {
				ResInfo info = new ResInfo();
				info.id = goods_id;
				info.name = goods_name;
				DBService dbService = new DBService(fiveEditActivity);
				// The id is inserted with an empty name before its name is read for the current
				// language; a new DBService is opened and closed per item.
				dbService.insertPictureId(info);
				goods_name = dbService.getResNameById(goods_id, fiveEditActivity.currentLanguage);
				dbService.close();
			}
			// Items whose stored name is missing or empty get no label and no button.
			if (goods_name != null && !TextUtils.isEmpty(goods_name)) {
				TextView talk_name = new TextView(fiveEditActivity);
				talk_name.setLayoutParams(ll);
				talk_name.setGravity(Gravity.CENTER);
				talk_name.setText(goods_name);
				talk_name.setTextColor(Color.BLACK);
				talk_name.setTextSize(12);
				talk_linear.addView(talk_name);

				RadioButton rb = new RadioButton(fiveEditActivity);
				rb.setLayoutParams(rl);
				rb.setBackgroundDrawable(Drawable.createFromPath(downloadTalkInfo.get(i).get(1)));
				rb.setButtonDrawable(R.drawable.radio_btn_bg);

				final int temp = i;
				rb.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						// The triple is looked up by index at click time, so this depends on
						// downloadTalkInfo still holding that index; after releaseRes clears it
						// the lookup throws.
						fiveEditActivity.addTalk(downloadTalkInfo.get(temp).get(2));
					}
				});
				talk_group.addView(rb);
			}
		}

		// Starts at 1 because index 0, the clearing entry, was added before the downloads.
		for (int i = 1; i < fiveEditActivity.getResources().getStringArray(R.array.talk_names).length; i++) {
			TextView talk_name = new TextView(fiveEditActivity);
			talk_name.setLayoutParams(ll);
			talk_name.setGravity(Gravity.CENTER);
			talk_name.setText(fiveEditActivity.getResources().getStringArray(R.array.talk_names)[i]);
			talk_name.setTextColor(Color.BLACK);
			talk_name.setTextSize(12);
			talk_linear.addView(talk_name);

			RadioButton rb = new RadioButton(fiveEditActivity);
			rb.setLayoutParams(rl);
			rb.setBackgroundResource(CommonData.talks[i]);
			rb.setButtonDrawable(R.drawable.radio_btn_bg);

			// The file name is the display name plus .png, so a name hello maps to
			// TALK_ROOT_PATH/hello.png; names and CommonData.talks must line up by index.
			final String path = StorageUtil.TALK_ROOT_PATH + File.separator + fiveEditActivity.getResources().getStringArray(R.array.talk_names)[i] + ".png";
			rb.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					fiveEditActivity.addTalk(path);
				}
			});
			talk_group.addView(rb);
		}
	}

	/**
	 * Each subfolder of EFS_TALK is one downloaded item; a plain file in it sets the thumbnail and
	 * a nested folder's first listed file sets the image, later ones overriding earlier in listing
	 * order.
	 */
	private static void searchDownloadTalk() {
		File talkFolder = new File(StorageUtil.EFS_TALK);
		if (talkFolder.exists()) {
			File[] talks = talkFolder.listFiles();
			if (talks != null && talks.length != 0) {
				for (File talkItemFolder : talks) {
					ArrayList<String> talkItemInfo = new ArrayList<String>();
					String imageName = "";
					String thumbNailPath = "";
					String imagePath = "";
					File[] talkItemFolderBodys = talkItemFolder.listFiles();
					// A plain file directly in EFS_TALK lists as null and is skipped.
					if (talkItemFolderBodys == null) {
						continue;
					}
					for (File tempBody : talkItemFolderBodys) {
						if (tempBody.isFile()) {
							thumbNailPath = tempBody.getAbsolutePath();
						} else {
							File[] imageFile = tempBody.listFiles();
							if (imageFile != null && imageFile.length != 0 && imageFile[0].isFile()) {
								imagePath = imageFile[0].getAbsolutePath();
								if (imagePath.endsWith(".png")) {
									// Only png images yield a name: for a path ending in
									// /12/pic/12.png the text between the last slash and last dot
									// gives 12.
									imageName = imagePath.substring(imagePath.lastIndexOf("/") + 1, imagePath.lastIndexOf("."));
								}
							}
						}
					}
					talkItemInfo.add(imageName);
					talkItemInfo.add(thumbNailPath);
					talkItemInfo.add(imagePath);
					// Only items with all three parts are kept, so every stored entry is a full
					// triple with non-empty strings.
					if (!"".equals(imageName) && !"".equals(thumbNailPath) && !"".equals(imagePath)) {
						downloadTalkInfo.add(talkItemInfo);
					}
				}
			}
		}
	}
}
