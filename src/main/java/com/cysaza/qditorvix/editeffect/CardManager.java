/*
 * Builds the frame picker strip for the edit screen as two parallel rows: 75dp-wide name labels in
 * card_linear above 50dp-high radio buttons in card_group, so the label and the button at the same
 * child index form one column. setCardBottom fills the strip in this order: a "more" button that
 * opens the download list, then frames found on storage, then the built-in frames.
 * searchDownloadCard scans the frame folder into the static downloadCardInfo list, and
 * parseEfsToCardBottom later inserts one downloaded frame just after the first column. Every field
 * except screenDensity is static, so the views and activity of the last constructed instance serve
 * all callers until releaseRes drops them.
 */
package com.cysaza.qditorvix.editeffect;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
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

/**
 * 边框
 * 
 */
public class CardManager {
	/**
	 * Row of frame buttons. Each button responds to clicks, not to checked-state changes, and
	 * passes an image path to addCardImage.
	 */
	private static RadioGroup card_group;
	static LinearLayout card_linear;
	static LinearLayout.LayoutParams ll;
	static RadioGroup.LayoutParams rl;
	private static FiveEditActivity fiveEditActivity;
	/**
	 * Holds one entry per usable downloaded frame folder, each with exactly three strings in this
	 * order: image name, thumbnail path, frame image path. Each constructor recreates it empty.
	 */
	public static List<ArrayList<String>> downloadCardInfo;
	private float screenDensity;
	/**
	 * Collects the names given to parseEfsToCardBottom whose frame was found and added to the
	 * strip. releaseRes clears it.
	 */
	static List<String> addNames = new ArrayList<String>();

	public CardManager(FiveEditActivity activity, float density) {
		fiveEditActivity = activity;
		screenDensity = density;
		downloadCardInfo = new ArrayList<ArrayList<String>>();
		// Sizes are given in dp and scaled by density. With density 2.0 a label is 150x30 px and a
		// button 150x100 px, and each gets 10 px side margins.
		ll = new LinearLayout.LayoutParams((int) (75 * screenDensity),
				(int) (15 * screenDensity));
		ll.setMargins((int) (5 * screenDensity), 0, (int) (5 * screenDensity), 0);
		rl = new RadioGroup.LayoutParams((int) (75 * screenDensity),
				(int) (50 * screenDensity));
		rl.setMargins((int) (5 * screenDensity),
				(int) (5 * screenDensity), (int) (5 * screenDensity),
				(int) (5 * screenDensity));
		// Both rows must exist in the activity's current layout; the builders below dereference
		// them without checks.
		card_linear = (LinearLayout) fiveEditActivity
				.findViewById(R.id.card_linear);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = 10;
		init();
	}

	/**
	 * After this call a new CardManager must be constructed before setCardBottom or
	 * parseEfsToCardBottom is used, since both dereference the static views and activity nulled
	 * here.
	 */
	public void releaseRes() {
		if (card_group != null) {
			card_group.removeAllViews();
			card_group = null;
		}
		if (card_linear != null) {
			card_linear.removeAllViews();
			card_linear = null;
		}
		for (int i = 0; i < downloadCardInfo.size(); i++) {
			downloadCardInfo.get(i).clear();
		}
		downloadCardInfo.clear();
		addNames.clear();
		fiveEditActivity = null;
	}

	private void init() {
		card_group = (RadioGroup) fiveEditActivity
				.findViewById(R.id.card_group);
	}

	/**
	 * Unchecks every frame button without removing any, and does nothing once releaseRes has
	 * nulled the group.
	 */
	public void clear() {
		if (card_group != null) {
			card_group.clearCheck();
		}
	}

	/**
	 * This static method relies on the static activity and views set by a constructor. It rescans
	 * storage and adds a column only when an entry named eedName holds all three strings.
	 * showName, not the stored name, becomes the label text.
	 */
	public static synchronized void parseEfsToCardBottom(String eedName,
			String showName) {
		// 为了实时显示下载的边框
		searchDownloadCard();
		// 先找出要添加的图片边框的路径ArrayList : 边框名称、边框图片、添加图片
		ArrayList<String> addList = new ArrayList<String>();
		for (ArrayList<String> tempList : downloadCardInfo) {
			// The stored name must equal eedName, and the first match wins.
			if (tempList.size() > 0 && eedName.equals(tempList.get(0))) {
				addList = tempList;
				break;
			}
		}
		// When nothing matches, addList stays the empty list, its size is 0, and nothing is added.
		if (addList.size() == 3) {
			addNames.add(eedName);
			TextView card_name = new TextView(fiveEditActivity);
			card_name.setLayoutParams(ll);
			card_name.setGravity(Gravity.CENTER);
			card_name.setText(showName);
			card_name.setTextColor(Color.BLACK);
			card_name.setTextSize(12);
			// Using index 1 in both rows keeps the label and its button in one column and places
			// the new frame after the first column, which is the "more" entry when setCardBottom
			// built the strip.
			card_linear.addView(card_name, 1);
			RadioButton rb = new RadioButton(fiveEditActivity);
			rb.setLayoutParams(rl);
			rb.setBackgroundDrawable(Drawable.createFromPath(addList.get(1)));
			rb.setButtonDrawable(R.drawable.radio_btn_bg);
			// The path is captured now, so a click uses this frame's image even if
			// downloadCardInfo changes later.
			final String addImagePath = addList.get(2);
			rb.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					fiveEditActivity.addCardImage(addImagePath);
				}
			});
			card_group.addView(rb, 1);
		}
	}

	/**
	 * Appends to the rows resolved by the constructor and init, so it must be called on a live
	 * instance.
	 */
	public void setCardBottom() {
		TextView more_name = new TextView(fiveEditActivity);
		more_name.setLayoutParams(ll);
		more_name.setGravity(Gravity.CENTER);
		more_name.setText(R.string.more_effects);
		more_name.setTextColor(Color.BLACK);
		more_name.setTextSize(12);
		card_linear.addView(more_name);
		RadioButton more_radio = new RadioButton(fiveEditActivity);
		more_radio.setLayoutParams(rl);
		more_radio.setBackgroundResource(R.drawable.more_download);
		// The button drawable is a blank bitmap the size of the button, so the more_download
		// background shows with no radio mark over it.
		Bitmap bitmap = Bitmap.createBitmap((int) (75 * screenDensity),
				(int) (50 * screenDensity), Config.ARGB_4444);
		more_radio.setButtonDrawable(new BitmapDrawable(bitmap));
		more_radio.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The download list opens only with a network connection. Otherwise a long toast
				// appears and nothing else happens.
				if (NetworkUtil.isNetworkConnected(fiveEditActivity)) {
					Intent intent = new Intent();
					intent.putExtra("effectTitle",
							fiveEditActivity.getString(R.string.frame_card));
					intent.putExtra("type", 3);
					intent.putExtra("flag", 2);
					intent.setClass(fiveEditActivity, EffectListActivity.class);
					fiveEditActivity.startActivity(intent);
				} else {
					Toast.makeText(fiveEditActivity, R.string.no_network,
							Toast.LENGTH_LONG).show();
				}
			}
		});
		card_group.addView(more_radio);
		// 搜索系统中是否下载到新的边框
		searchDownloadCard();
		// Walks the scan results from last to first, so the last appended folder's frame is shown
		// first after the "more" button.
		for (int i = downloadCardInfo.size() - 1; i >= 0; i--) {
			// 查询对应id在数据库的中名称
			String goods_id_String = downloadCardInfo.get(i).get(0);
			String goods_name = "";
			// The stored name is the png file name without its extension, read here as a numeric
			// id. For example, the image "12.png" gives the name "12" and the id 12.
			long goods_id = Long.parseLong(goods_id_String);
			if (goods_id != -1l) {
				ResInfo resInfo = new ResInfo();
				resInfo.id = goods_id;
				resInfo.name = goods_name;
				// The id is inserted with an empty name first, and then its name for the
				// activity's currentLanguage is read back.
				DBService dbService = new DBService(fiveEditActivity);
				dbService.insertPictureId(resInfo);
				goods_name = dbService.getResNameById(goods_id,
						fiveEditActivity.currentLanguage);
				dbService.close();
			}
			// A frame whose id yields no name gets no column.
			if (goods_name == null || TextUtils.isEmpty(goods_name)) {
				continue;
			}
			TextView card_name = new TextView(fiveEditActivity);
			card_name.setLayoutParams(ll);
			card_name.setGravity(Gravity.CENTER);
			card_name.setText(goods_name);
			card_name.setTextColor(Color.BLACK);
			card_name.setTextSize(12);
			card_linear.addView(card_name);
			RadioButton rb = new RadioButton(fiveEditActivity);
			rb.setLayoutParams(rl);
			rb.setBackgroundDrawable(Drawable.createFromPath(downloadCardInfo
					.get(i).get(1)));
			rb.setButtonDrawable(R.drawable.radio_btn_bg);
			// Only the index is captured, so the click reads the image path from downloadCardInfo
			// at the moment of the tap.
			final int temp = i;
			rb.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					fiveEditActivity
							.addCardImage(downloadCardInfo.get(temp).get(2));
				}
			});
			card_group.addView(rb);
		}
		// 默认边框排在下载的边框后面
		for (int i = 0; i < fiveEditActivity.getResources().getStringArray(
				R.array.picture_names).length; i++) {
			TextView card_name = new TextView(fiveEditActivity);
			card_name.setLayoutParams(ll);
			card_name.setGravity(Gravity.CENTER);
			card_name.setText(fiveEditActivity.getResources().getStringArray(
					R.array.picture_names)[i]);
			card_name.setTextColor(Color.BLACK);
			card_name.setTextSize(12);
			card_linear.addView(card_name);
			RadioButton rb = new RadioButton(fiveEditActivity);
			rb.setLayoutParams(rl);
			rb.setBackgroundResource(CommonData.pictures[i]);
			rb.setButtonDrawable(R.drawable.radio_btn_bg);
			// Tapping a built-in frame passes PICTURE_ROOT_PATH/<label>.png, built from the same
			// label text.
			final String path = StorageUtil.PICTURE_ROOT_PATH + "/"
					+ fiveEditActivity.getResources().getStringArray(R.array.picture_names)[i]
					+ ".png";
			rb.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					fiveEditActivity.addCardImage(path);
				}
			});
			card_group.addView(rb);
		}
	}

	/**
	 * Each subfolder of EFS_CARD describes one frame. A plain file inside it becomes the
	 * thumbnail, and the last one listed wins. For each nested folder, its first listed entry
	 * becomes the image path, and a name is taken when that path ends in .png.
	 */
	private static void searchDownloadCard() {
		File cardFolder = new File(StorageUtil.EFS_CARD);
		if (cardFolder.exists()) {
			File[] cards = cardFolder.listFiles();
			// A missing, unlistable or empty folder leaves downloadCardInfo unchanged.
			if (cards == null || cards.length == 0) {
				return;
			}
			for (File cardItemFolder : cards) {
				ArrayList<String> cardItemInfo = new ArrayList<String>();
				String imageName = "";
				String thumbNailPath = "";
				String imagePath = "";
				File[] cardItemFolderBodys = cardItemFolder.listFiles();
				// listFiles returns null for a plain file or an unreadable folder, so such entries
				// are skipped.
				if (cardItemFolderBodys == null) {
					continue;
				}
				for (File tempBody : cardItemFolderBodys) {
					if (tempBody.isFile()) {
						thumbNailPath = tempBody.getAbsolutePath();
						continue;
					}
					File[] imageFile = tempBody.listFiles();
					if (imageFile == null || imageFile.length == 0) {
						continue;
					}
					if (imageFile[0].isFile()) {
						imagePath = imageFile[0].getAbsolutePath();
						if (imagePath.endsWith(".png")) {
							// The name is the text between the last slash and the last dot, so
							// "/x/y/12.png" yields "12".
							imageName = imagePath.substring(
									imagePath.lastIndexOf("/") + 1,
									imagePath.lastIndexOf("."));
						}
					}
				}
				cardItemInfo.add(imageName);
				cardItemInfo.add(thumbNailPath);
				cardItemInfo.add(imagePath);
				// A folder counts only when name, thumbnail and image were all found. A non-png
				// image leaves the name empty, so the folder is dropped.
				if (!"".equals(imageName) && !"".equals(thumbNailPath)
						&& !"".equals(imagePath)) {
					downloadCardInfo.add(cardItemInfo);
				}
			}
		}
	}

}
