/*
 * Builds and maintains the photo frame picker strip, pairing labels in border_linear with radio
 * buttons in border_group whose clicks hand a frame image path, or null, to
 * FiveEditActivity.addFrame. Static fields set by the constructor are shared with the static
 * parseEfsToFrameBottom and cleared by releaseRes, so construction must come first. setFrameBottom
 * lays out "more", "none", downloaded frames in reverse scan order, then bundled defaults.
 * Downloaded frames are found by searchDownloadBorder under EFS_BORDER, and their whole file name
 * serves as the numeric id for the database lookup.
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

public class BorderManager  {

	static LinearLayout border_linear;
	static RadioGroup border_group;
	float screenDensity;
	static FiveEditActivity fiveEditActivity;
	static LinearLayout.LayoutParams ll;
	static RadioGroup.LayoutParams rl;
	/**
	 * Each inner list is [image name, thumbnail path, frame image path], none empty. The image
	 * name must be all digits, because setFrameBottom parses it with Long.valueOf.
	 */
	public static List<ArrayList<String>> downloadBoardInfo;// 下载的放入文件夹中的路径
	static List<String> addNames = new ArrayList<String>();

	public BorderManager(FiveEditActivity activity, float density) {
		fiveEditActivity = activity;
		this.screenDensity = density;
		downloadBoardInfo = new ArrayList<ArrayList<String>>();
		// Same sizing as AnimeManager: at density 2.0 a label is 150 x 30 px, a button 150 x 100
		// px, and margins are 10 px.
		ll = new LinearLayout.LayoutParams(((int) (75 * density)),
				((int) (15 * density)));
		ll.setMargins((int) (5 * density), 0, (int) (5 * density), 0);
		rl = new RadioGroup.LayoutParams(((int) (75 * density)),
				((int) (50 * density)));
		rl.setMargins((int) (5 * density), (int) (5 * density),
				(int) (5 * density), (int) (5 * density));
		border_linear = (LinearLayout) activity
				.findViewById(R.id.border_linear);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = 10;
		// border_group must be found here, before setFrameBottom or parseEfsToFrameBottom run.
		init();
	}

	/**
	 * 清空背景相框的图片和View
	 */
	public void releaseRes(){
		// Nulls the shared views and activity, so a new BorderManager must be constructed before
		// the strip can be built again.
		if(border_group != null){
			border_group.removeAllViews();
			border_group = null;
		}
		
		if(border_linear != null){
			border_linear.removeAllViews();
			border_linear = null;
		}
		
		for(int i = 0; i < downloadBoardInfo.size(); i++){
			downloadBoardInfo.get(i).clear();
		}
		downloadBoardInfo.clear();
		addNames.clear();
		fiveEditActivity = null;
	}
	
	private void init() {

		border_group = (RadioGroup) fiveEditActivity
				.findViewById(R.id.border_group);
	}

	/**
	 * 清空相框选项
	 */
	public void clear() {
		// Unchecks only; views and download lists stay.
		if (border_group != null) {
			border_group.clearCheck();
		}
	}

	/**
	 * 根据资源列表具体的值设置底部View
	 * 
	 * @param eedName
	 * @param showName
	 */
	public static synchronized void parseEfsToFrameBottom(String eedName, String showName) {
		// Scans first, so the list grows even when the check below returns early.
		searchDownloadBorder();
		if (border_linear.getChildCount() == 0) {// 底部相框栏尚未生成时不添加
			return;
		}
		// Stays empty when no file name equals eedName, so the size check doubles as the found
		// test.
		ArrayList<String> addList = new ArrayList<String>();
		for (ArrayList<String> tempList : downloadBoardInfo) {

			// The whole file name must equal eedName. AnimeManager, by contrast, trims the
			// part after the last underscore first.
			if (eedName.equals(tempList.get(0))) {
				addList = tempList;
				break;
			}
		}

		if (addList.size() == 3) {
			addNames.add(eedName);
			TextView border_name = new TextView(fiveEditActivity);
			border_name.setLayoutParams(ll);
			border_name.setGravity(Gravity.CENTER);
			border_name.setText(showName);
			border_name.setTextColor(Color.BLACK);
			border_name.setTextSize(12.0f);
			// Index 2 places the item after the "more" and "none" entries from setFrameBottom. The
			// button goes to the same index in border_group so labels and buttons stay paired.
			border_linear.addView(border_name, 2);

			RadioButton rb = new RadioButton(fiveEditActivity);
			rb.setLayoutParams(rl);
			rb.setBackgroundDrawable(Drawable.createFromPath(addList.get(1)));// 将view设置显示
			rb.setButtonDrawable(R.drawable.radio_btn_bg);

			final String addImagePath = addList.get(2);

			rb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// The frame file path is passed as is, unlike animations, which become a
					// numbered pattern.
					fiveEditActivity.addFrame(addImagePath);
				}
			});
			border_group.addView(rb, 2);
		}
	}

	/**
	 * 设定底部相框选项
	 */
	public void setFrameBottom() {
		// The insertion order fixes "more" at index 0 and "none" at index 1, and
		// parseEfsToFrameBottom inserts after them.
		TextView more_name = new TextView(fiveEditActivity);
		more_name.setLayoutParams(ll);
		more_name.setGravity(Gravity.CENTER);
		more_name.setText(R.string.more_effects);
		more_name.setTextColor(Color.BLACK);
		more_name.setTextSize(12.0f);
		border_linear.addView(more_name);
		// 下载更多的按钮
		RadioButton more_radio = new RadioButton(fiveEditActivity);
		more_radio.setLayoutParams(rl);
		more_radio.setBackgroundResource(R.drawable.more_download);
		// A blank bitmap of button size replaces the radio mark on the "more" entry.
		Bitmap bitmap = Bitmap.createBitmap((int) (75 * screenDensity),
				(int) (50 * screenDensity), Bitmap.Config.ARGB_4444);
		more_radio.setButtonDrawable(new BitmapDrawable(bitmap));
		more_radio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Only with a network does it open EffectListActivity for frames; otherwise it
				// shows a toast.
				if (NetworkUtil.isNetworkConnected(fiveEditActivity)) {
					Intent intent = new Intent();
					intent.putExtra(
							"effectTitle",
							fiveEditActivity
									.getString(R.string.frame_border));
					intent.putExtra("type", 2);// 相框
					intent.putExtra("flag", 2);// 进入更多跳转
					intent.setClass(fiveEditActivity, EffectListActivity.class);
					fiveEditActivity.startActivity(intent);
				} else {
					Toast.makeText(fiveEditActivity, R.string.no_network,
							Toast.LENGTH_LONG).show();
				}

			}
		});
		border_group.addView(more_radio);

		// Appends to downloadBoardInfo, so entries from any earlier scan remain as well.
		searchDownloadBorder();

		TextView border_name_null = new TextView(fiveEditActivity);
		border_name_null.setLayoutParams(ll);
		border_name_null.setGravity(Gravity.CENTER);
		border_name_null.setText(fiveEditActivity.getResources()
				.getStringArray(R.array.frame_names)[0]);
		border_name_null.setTextColor(Color.BLACK);
		border_name_null.setTextSize(12.0f);
		border_linear.addView(border_name_null);
		RadioButton rbnull = new RadioButton(fiveEditActivity);
		rbnull.setLayoutParams(rl);
		// CommonData.frames is indexed like frame_names: slot 0 is the "none" icon, and later
		// slots match the defaults below.
		rbnull.setBackgroundResource(CommonData.frames[0]);
		rbnull.setButtonDrawable(R.drawable.radio_btn_bg);

		rbnull.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				fiveEditActivity.addFrame(null);
			}
		});
		border_group.addView(rbnull);

		// Reverse order shows the last appended entry first among downloads.
		for (int i = downloadBoardInfo.size() - 1; i >= 0; i--) {
			String goods_id_String = downloadBoardInfo.get(i).get(0);
			Log.i("border", "goods_id_String " + goods_id_String);
			String goods_name = "";

			// The whole image name is the id, e.g. "5678" from 5678.png, so it must be digits only
			// for Long.valueOf.
			long goods_id = Long.valueOf(goods_id_String);

			Log.i("border", "goods_id " + goods_id);

			if (goods_id != -1) {
				ResInfo resInfo = new ResInfo();
				resInfo.id = goods_id;
				resInfo.name = goods_name;
				DBService dbService = new DBService(fiveEditActivity);
				// Registers the id as a picture resource, then reads its name for the current
				// language; a null or empty name leaves the frame out.
				dbService.insertPictureId(resInfo);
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
				border_linear.addView(border_name);

				RadioButton rb = new RadioButton(fiveEditActivity);
				rb.setLayoutParams(rl);
				rb.setBackgroundDrawable(Drawable.createFromPath(downloadBoardInfo
						.get(i).get(1)));
				rb.setButtonDrawable(R.drawable.radio_btn_bg);

				// The click reads downloadBoardInfo at this index when it fires. Later scans only
				// append, so the index still fits then, but releaseRes empties the list.
				final int temp = i;
				rb.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						fiveEditActivity.addFrame(downloadBoardInfo.get(temp)
								.get(2));// 第三个地址存放的是图片
					}
				});

				border_group.addView(rb);
			}
		}

		// 设置默认的选项图标和事件响应
		String[] title = fiveEditActivity.getResources().getStringArray(
				R.array.frame_names);
		for (int i = 1; i < title.length; i++) {
			TextView border_name = new TextView(fiveEditActivity);
			border_name.setLayoutParams(ll);
			border_name.setGravity(Gravity.CENTER);
			border_name.setText(fiveEditActivity.getResources()
					.getStringArray(R.array.frame_names)[i]);
			border_name.setTextColor(Color.BLACK);
			border_name.setTextSize(12.0f);
			border_linear.addView(border_name);

			RadioButton rb = new RadioButton(fiveEditActivity);
			rb.setLayoutParams(rl);
			rb.setBackgroundResource(CommonData.frames[i]);
			rb.setButtonDrawable(R.drawable.radio_btn_bg);
			// Bundled frames are expected at FRAME_ROOT_PATH/<title>.png, where the title comes
			// from frame_names.
			final String path = StorageUtil.FRAME_ROOT_PATH + File.separator
					+ fiveEditActivity.getResources().getStringArray(R.array.frame_names)[i] + ".png";
			rb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					fiveEditActivity.addFrame(path);
				}
			});

			border_group.addView(rb);
		}

	}

	/**
	 * 查询下载的相框内容
	 */
	private static void searchDownloadBorder() {
		// Same layout as the animation scan: a plain file gives the thumbnail, and the first entry
		// of a subfolder gives the image and, if it is a .png, the name. File.listFiles gives no
		// set order.
		File borderFolder = new File(StorageUtil.EFS_BORDER);// 下载相框的路径
		if (borderFolder.exists()) {
			File[] borders = borderFolder.listFiles();// 获取存放efs文件的文件夹

			if (borders == null || borders.length == 0) {
				return;
			}

			for (File borderItemFolder : borders) {// 添加的相框文件夹下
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
				// Incomplete packages are skipped, so every stored entry holds three non-empty
				// strings.
				if ("".equals(imageName) || "".equals(thumbNailPath)
						|| "".equals(imagePath)) {
					continue;
				}
				downloadBoardInfo.add(borderItemInfo);
			}
		}
	}
}
