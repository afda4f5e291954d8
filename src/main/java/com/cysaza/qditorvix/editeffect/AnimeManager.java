/*
 * Builds and maintains the animation picker strip of the edit screen. Each entry is a label in
 * anime_linear paired with a radio button in anime_group, and a click passes a frame path pattern,
 * or null, to FiveEditActivity.addAnime. The constructor stores the activity, both containers and
 * shared layout params in static fields, so the static parseEfsToAnimeBottom works only after an
 * instance has been built and before releaseRes nulls them. setAnimeBottom fills the strip once
 * with a "more" entry, a "none" entry, downloaded animations and bundled defaults.
 * parseEfsToAnimeBottom later inserts a newly downloaded item at index 2. Both rescan the download
 * folder through searchDownloadAnime, which appends to downloadAnimeInfo.
 */
package com.cysaza.qditorvix.editeffect;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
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

public class AnimeManager {

	/**
	 * Holds the name labels; label i lines up with button i in anime_group, because every entry
	 * adds one label and one button at the same position.
	 */
	static LinearLayout anime_linear;
	private static RadioGroup anime_group;
	private float screenDensity;
	private static FiveEditActivity fiveEditActivity;
	static LinearLayout.LayoutParams ll;
	static RadioGroup.LayoutParams rl;
	/**
	 * Each inner list is always [image name, thumbnail path, first frame path], and none of the
	 * three is empty, because searchDownloadAnime drops incomplete packages.
	 */
	public static List<ArrayList<String>> downloadAnimeInfo;// 下载的放入文件夹中的路径
	/**
	 * Collects the eedName of every item inserted by parseEfsToAnimeBottom; releaseRes empties it.
	 */
	static List<String> addNames = new ArrayList<String>();

	public AnimeManager(FiveEditActivity activity, float density) {
		fiveEditActivity = activity;
		this.screenDensity = density;
		downloadAnimeInfo = new ArrayList<ArrayList<String>>();
		// Labels are 75 x 15 dp and buttons 75 x 50 dp, converted to pixels and truncated: at
		// density 1.5 a label is 112 x 22 px with 7 px side margins.
		ll = new LinearLayout.LayoutParams(((int) (75 * density)),
				((int) (15 * density)));
		ll.setMargins((int) (5 * density), 0, (int) (5 * density), 0);
		rl = new RadioGroup.LayoutParams(((int) (75 * density)),
				((int) (50 * density)));
		rl.setMargins((int) (5 * density), (int) (5 * density),
				(int) (5 * density), (int) (5 * density));
		anime_linear = (LinearLayout) activity.findViewById(R.id.anime_linear);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = 10;

		anime_group = (RadioGroup) fiveEditActivity
				.findViewById(R.id.anime_group);
	}

	/**
	 * 清空动画选项
	 */
	public void clear() {
		// Only unchecks the buttons; the views and the download lists stay, unlike releaseRes.
		if (anime_group != null) {
			anime_group.clearCheck();
		}
	}

	/**
	 * 清空动画的View和下载信息
	 */
	public void releaseRes() {
		// Nulls the shared static views and activity, so setAnimeBottom and parseEfsToAnimeBottom
		// cannot run again until a new AnimeManager is constructed.
		if (anime_group != null) {
			anime_group.removeAllViews();
			anime_group = null;
		}

		if (anime_linear != null) {
			anime_linear.removeAllViews();
			anime_linear = null;
		}

		// Empties each inner list, then the outer one; downloadAnimeInfo itself stays non-null, so
		// a later scan can still append to it.
		for (int i = 0; i < downloadAnimeInfo.size(); i++) {
			downloadAnimeInfo.get(i).clear();
		}
		downloadAnimeInfo.clear();
		addNames.clear();
		fiveEditActivity = null;
	}

	/**
	 * 根据资源列表具体的值设置底部View
	 * 
	 * @param eedName
	 * @param showName
	 */
	public synchronized static void parseEfsToAnimeBottom(String eedName,
			String showName) {
		searchDownloadAnime();
		// Stays the empty list when no name matches, so the size check below doubles as the found
		// test, since every scanned entry has exactly three items.
		ArrayList<String> addList = new ArrayList<String>();
		for (ArrayList<String> tempList : downloadAnimeInfo) {
			String temp_name = tempList.get(0);

			// Matching uses the part before the last underscore. For example, "1234_000" becomes
			// "1234", which matches an eedName of "1234".
			if (temp_name.contains("_")) {
				temp_name = temp_name.substring(0, temp_name.lastIndexOf("_"));// 以下划线来划分
			}

			if (eedName.equals(temp_name)) {
				addList = tempList;
				break;
			}
		}

		if (addList.size() == 3) {
			addNames.add(eedName);
			TextView border_name = new TextView(fiveEditActivity);
			border_name.setLayoutParams(ll);
			border_name.setGravity(Gravity.CENTER);
			String temp = addList.get(0);

			if (temp.contains("_")) {
				temp.substring(0, temp.lastIndexOf("_"));
			}
			border_name.setText(showName);
			border_name.setTextColor(Color.BLACK);
			border_name.setTextSize(12.0f);
			// Index 2 puts the new item right after the "more" and "none" entries that
			// setAnimeBottom adds first, ahead of older downloads and defaults. The button goes to
			// the same index in anime_group so labels and buttons stay paired.
			anime_linear.addView(border_name, 2);

			RadioButton rb = new RadioButton(fiveEditActivity);
			rb.setLayoutParams(rl);
			rb.setBackgroundDrawable(Drawable.createFromPath(addList.get(1)));

			rb.setButtonDrawable(R.drawable.radio_btn_bg);

			final String addImagePath = addList.get(2);

			rb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Replaces the frame number after the last underscore with a printf-style
					// pattern, e.g. ".../1234_000.png" becomes ".../1234_%03d.png?begin=0". The
					// last underscore in the whole path must be the one in the file name.
					String animePath_url = addImagePath.substring(0,
							addImagePath.lastIndexOf("_"));
					animePath_url = animePath_url + "_%03d.png?begin=0";
					fiveEditActivity.addAnime(animePath_url);
				}
			});
			anime_group.addView(rb, 2);
		}

	}

	/**
	 * 设定底部动画选项
	 */
	public void setAnimeBottom() {
		// The insertion order fixes "more" at index 0 and "none" at index 1, and
		// parseEfsToAnimeBottom inserts after them at index 2.
		TextView more_name = new TextView(fiveEditActivity);
		more_name.setLayoutParams(ll);
		more_name.setGravity(Gravity.CENTER);
		more_name.setText(R.string.more_effects);
		more_name.setTextColor(Color.BLACK);
		more_name.setTextSize(12.0f);
		anime_linear.addView(more_name);

		RadioButton more_radio = new RadioButton(fiveEditActivity);
		more_radio.setLayoutParams(rl);
		more_radio.setBackgroundResource(R.drawable.more_download);
		// A blank bitmap of button size replaces the radio mark on the "more" entry, so only its
		// background shows.
		Bitmap bitmap = Bitmap.createBitmap((int) (75 * screenDensity),
				(int) (50 * screenDensity), Bitmap.Config.ARGB_4444);

		more_radio.setButtonDrawable(new BitmapDrawable(bitmap));
		more_radio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Opens EffectListActivity with type 1 and flag 2 only when a network is
				// connected; BorderManager uses type 2 for frames. Otherwise it only shows a
				// toast.
				if (NetworkUtil.isNetworkConnected(fiveEditActivity)) {
					Intent intent = new Intent();
					intent.putExtra("type", 1);
					intent.putExtra("flag", 2);// 进入更多跳转
					intent.putExtra("effectTitle",
							fiveEditActivity.getString(R.string.anime));
					intent.setClass(fiveEditActivity, EffectListActivity.class);
					fiveEditActivity.startActivity(intent);
				} else {
					Toast.makeText(fiveEditActivity, R.string.no_network,
							Toast.LENGTH_LONG).show();
				}
			}
		});
		anime_group.addView(more_radio);
		// Runs after the fixed entries are in place. Entries found by any earlier scan stay in the
		// list, because searchDownloadAnime only appends.
		searchDownloadAnime();
		TextView fx_name_null = new TextView(fiveEditActivity);
		fx_name_null.setLayoutParams(ll);
		fx_name_null.setGravity(Gravity.CENTER);
		fx_name_null.setText(fiveEditActivity.getResources().getStringArray(
				R.array.fx_names)[0]);
		fx_name_null.setTextColor(Color.BLACK);
		fx_name_null.setTextSize(12.0f);
		anime_linear.addView(fx_name_null);
		RadioButton rbNull = new RadioButton(fiveEditActivity);
		rbNull.setLayoutParams(rl);
		// CommonData.animes is indexed in step with anime_names: slot 0 is the "none" icon, and
		// slots from 1 match the defaults added at the end.
		rbNull.setBackgroundResource(CommonData.animes[0]);
		rbNull.setButtonDrawable(R.drawable.radio_btn_bg);

		rbNull.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				fiveEditActivity.addAnime(null);
			}
		});
		anime_group.addView(rbNull);

		// 设定下载的动画
		for (int i = downloadAnimeInfo.size() - 1; i >= 0; i--) {
			String goods_id_String = downloadAnimeInfo.get(i).get(0);// 将id号存入
			String goods_name = "";
			long goods_id = -1;
			// Only a name with an underscore yields an id, e.g. "1234_000" gives 1234. A name
			// without one keeps -1, skips the database and, with its empty name, is skipped below.
			// The prefix must be digits for Long.valueOf to parse it.
			if (goods_id_String.contains("_")) {
				goods_id_String = goods_id_String.substring(0,
						goods_id_String.lastIndexOf("_"));
				goods_id = Long.valueOf(goods_id_String);
			}

			if (goods_id != -1) {
				ResInfo resInfo = new ResInfo();
				resInfo.id = goods_id;
				resInfo.name = goods_name;
				DBService dbService = new DBService(fiveEditActivity);
				// Registers the id, then reads its display name for the activity's current
				// language; a null or empty name leaves the item out of the strip.
				dbService.insertAnimeId(resInfo);
				goods_name = dbService.getResNameById(goods_id,
						fiveEditActivity.currentLanguage);
				dbService.close();
			}

			if (goods_name == null || TextUtils.isEmpty(goods_name)) {
				continue;
			} else {
				TextView border_name = new TextView(fiveEditActivity);
				border_name.setLayoutParams(ll);
				border_name.setGravity(Gravity.CENTER);
				border_name.setText(goods_name);
				border_name.setTextColor(Color.BLACK);
				border_name.setTextSize(12.0f);
				anime_linear.addView(border_name);

				RadioButton rb = new RadioButton(fiveEditActivity);
				rb.setLayoutParams(rl);
				rb.setBackgroundDrawable(Drawable.createFromPath(downloadAnimeInfo
						.get(i).get(1)));
				rb.setButtonDrawable(R.drawable.radio_btn_bg);

				// Captured as a string now, so a click does not depend on later changes to
				// downloadAnimeInfo; BorderManager instead reads its list by index when clicked.
				final String addImagePath = downloadAnimeInfo.get(i).get(2);

				rb.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						String animePath_url = addImagePath.substring(0,
								addImagePath.lastIndexOf("_"));
						animePath_url = animePath_url + "_%03d.png?begin=0";
						fiveEditActivity.addAnime(animePath_url);
					}
				});

				anime_group.addView(rb);
			}
		}

		// 设置默认的选项图标和事件响应
		String[] title = fiveEditActivity.getResources().getStringArray(
				R.array.anime_names);
		// Starts at 1 because slot 0 belongs to the "none" entry, whose label comes from
		// fx_names[0].
		for (int i = 1; i < title.length; i++) {
			TextView fx_name = new TextView(fiveEditActivity);
			fx_name.setLayoutParams(ll);
			fx_name.setGravity(Gravity.CENTER);
			fx_name.setText(fiveEditActivity.getResources().getStringArray(
					R.array.anime_names)[i]);
			fx_name.setTextColor(Color.BLACK);
			fx_name.setTextSize(12.0f);
			anime_linear.addView(fx_name);

			RadioButton rb = new RadioButton(fiveEditActivity);
			rb.setLayoutParams(rl);
			rb.setBackgroundResource(CommonData.animes[i]);
			rb.setButtonDrawable(R.drawable.radio_btn_bg);

			// Each default animation lives in a folder named after its title under
			// ANIME_ROOT_PATH. The first file listed there gives the frame path, so the folder
			// must exist, be non-empty and hold files named with an underscore before the frame
			// number.
			File file = new File(
					StorageUtil.ANIME_ROOT_PATH
							+ "/"
							+ fiveEditActivity.getResources().getStringArray(
									R.array.anime_names)[i]);
			final String addImagePath = file.listFiles()[0].getAbsolutePath();

			rb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					String animePath_url = addImagePath.substring(0,
							addImagePath.lastIndexOf("_"));
					animePath_url = animePath_url + "_%03d.png?begin=0";
					fiveEditActivity.addAnime(animePath_url);
				}
			});

			anime_group.addView(rb);
		}

	}

	/**
	 * 查询下载的动画内容
	 */
	private static void searchDownloadAnime() {
		// For each package folder, any plain file becomes the thumbnail. For each subfolder, the
		// first listed entry, if it is a file, becomes the frame path, and a .png name minus its
		// extension becomes the image name. Later items overwrite earlier ones, and File.listFiles
		// gives no set order.
		File borderFolder = new File(StorageUtil.EFS_ANIME);// 添加动画下载的路径
		if (borderFolder.exists()) {
			File[] borders = borderFolder.listFiles();// 获取存放efs文件的文件夹

			if (borders == null || borders.length == 0) {
				return;
			}

			for (File borderItemFolder : borders) {// 添加的动画文件夹下
				ArrayList<String> borderItemInfo = new ArrayList<String>();
				String imageName = "";
				String thumbNailPath = "";
				String imagePath = "";

				File[] borderItemFolderBodys = borderItemFolder.listFiles();// 按照解压出来的格式存放的包
				if (borderItemFolderBodys == null) {
					continue;
				}
				for (File tempBody : borderItemFolderBodys) {// txt文本/缩略图图片
					if (tempBody.isFile()) {
						thumbNailPath = tempBody.getAbsolutePath();
					} else {
						File[] imageFile = tempBody.listFiles();
						if (imageFile == null || imageFile.length == 0) {
							continue;
						}
						if (imageFile[0].isFile()) {
							imagePath = imageFile[0].getAbsolutePath();
							if (imagePath.endsWith(".png")) {
								imageName = imagePath.substring(
										imagePath.lastIndexOf("/") + 1,
										imagePath.lastIndexOf("."));
							}
						}
					}
				}
				borderItemInfo.add(imageName);
				borderItemInfo.add(thumbNailPath);
				borderItemInfo.add(imagePath);

				Log.i("download", "search info " + imageName + "  "
						+ thumbNailPath + " " + imagePath);

				// A package lacking a thumbnail or a .png frame is logged but not stored.
				if ("".equals(imageName) || "".equals(thumbNailPath)
						|| "".equals(imagePath)) {
					continue;
				}
				downloadAnimeInfo.add(borderItemInfo);
			}
		}
	}
}
