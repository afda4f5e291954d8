/*
 * Lets the user browse local videos and pictures in two switchable grids and build an ordered
 * selection of up to 50 files, shown as thumbnails in a scrolling strip. SearchFileTask delivers
 * results through generateGridAdapter, and grid taps, the path dialog and drag-and-drop from the
 * grids all feed the same selection. That selection lives in three parallel structures that must
 * stay index-aligned: the path list, the Project.InputFile list and the strip's child views. The
 * two per-type lists are handed to the adapters, which are refreshed after each change. The
 * confirm button sends the InputFile list, with each rotation setting, to FiveEditActivity.
 */
package com.cysaza.qditorvix.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.media.cysaza.Project;
import com.media.cysaza.Utils;
import com.cysaza.qditorvix.R;
import com.cysaza.qditorvix.adapter.FileListAdapter;
import com.cysaza.qditorvix.asynctask.SearchFileTask;
import com.cysaza.qditorvix.editeffect.FiveEditActivity;
import com.cysaza.qditorvix.util.BitmapUtil;
import com.cysaza.qditorvix.util.FileUtil;
import com.cysaza.qditorvixww.ui.DragGridView;
import com.cysaza.qditorvixww.ui.RotateImageView;
import com.cysaza.qditorvixww.ui.ScrollLinearLayout;

import java.io.File;
import java.util.ArrayList;

/**
 * 本地导入界面
 */
public class ImportFileActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener, AbsListView.OnScrollListener,
		View.OnLongClickListener {
	/**
	 * The checked radio button picks which grid is visible and sets fileType.
	 */
	RadioButton rbVideo, rbPicture;
	Button btnDelete, btnCertain;
	DragGridView dgvVideoList, dgvPicList;
	FileListAdapter fileVideoAdapter, filePicAdapter;
	/**
	 * Every index-based method reads videoList or pictureList according to this value, so it must
	 * match the visible grid; starting at 2 makes the first search a picture search.
	 */
	int fileType = 2; // 1:视频 2:图片
	/**
	 * videoList and pictureList are replaced by the first search result list for their type and
	 * refilled in place after that, because the adapters keep those list objects.
	 */
	ArrayList<String> videoList = new ArrayList<String>(), pictureList = new ArrayList<String>(), 
			fileListFromDialog = new ArrayList<String>();
	
	RelativeLayout relativeFileScan;
	ScrollLinearLayout selectedFile;// 显示选中的视频、音频、图片滚动视图
	/**
	 * Position i here, in selectedInputFile and child i of selectedFile always describe the same
	 * file, so every add, remove and move must touch all three at the same index.
	 */
	ArrayList<String> selectedFileList = new ArrayList<String>();// 选中文件的路径集合
	/**
	 * Holds each selected file's path and transpose value; this list, not the path list, is what
	 * the edit screen receives.
	 */
	ArrayList<Project.InputFile> selectedInputFile = new ArrayList<>();
	/**
	 * This list and selectedPicList are passed to the adapters, so each change is followed by
	 * notifyDataSetChanged on the matching adapter.
	 */
	ArrayList<String> selectedVideoList = new ArrayList<String>();// 选中视频的路径集合
	ArrayList<String> selectedPicList = new ArrayList<String>();// 选中图片的路径集合
	/**
	 * Background for unselected grid cells; selected ones turn white.
	 */
	private int colorGrey = Color.argb(255, 136, 136, 136);// 非选择状态背景颜色
	SearchFileTask searchTask;// 搜索文件任务
	LayoutInflater mLayoutInflater;

	RelativeLayout relativeRotateView; // 旋转菜单
	TextView tvRotateLeft, tvRotateRight;
	/**
	 * Strip position chosen through showRotateView; rotate and delete_one act on this index, and
	 * it stays -1 until a strip item is picked.
	 */
	int rotatePos = -1;

	/**
	 * Reused by every rotation and reset first, so turns never add up in the matrix.
	 */
	Matrix m = new Matrix();
	RotateImageView rivConvert, rivSetting, rivCentain; // 顶部按钮
	TextView tvLocalPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or the window feature can no longer be requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_localimport);

		mLayoutInflater = LayoutInflater.from(this);

		initViews();
		// fileType is still 2 here, so the first search lists pictures.
		searchTask = new SearchFileTask(this, fileType);
		searchTask.execute();
		// onLongClick returns true, so long presses on the tabs are consumed and do nothing else.
		rbVideo.setOnLongClickListener(this);
		rbPicture.setOnLongClickListener(this);
	}

	@Override
	public boolean onLongClick(View v) {
		return true;
	}

	/**
	 * 初始化View
	 */
	private void initViews() {
		rbVideo = (RadioButton) findViewById(R.id.rb_video);
		rbVideo.setOnCheckedChangeListener(this);

		rbPicture = (RadioButton) findViewById(R.id.rb_pic);
		rbPicture.setOnCheckedChangeListener(this);

		dgvVideoList = (DragGridView) findViewById(R.id.dgv_video_list);
		dgvVideoList.setOnScrollListener(this);
		dgvPicList = (DragGridView) findViewById(R.id.dgv_picture_list);
		dgvPicList.setOnScrollListener(this);

		selectedFile = (ScrollLinearLayout) findViewById(R.id.selected_file);

		rivConvert = (RotateImageView) findViewById(R.id.riv_convert);
		rivSetting = (RotateImageView) findViewById(R.id.riv_setting);
		rivCentain = (RotateImageView) findViewById(R.id.riv_certain);
		rivConvert.setOnClickListener(this);
		rivSetting.setOnClickListener(this);
		rivCentain.setOnClickListener(this);

		// Menu for the strip item at rotatePos: rotate either way, remove that item, or clear the
		// whole selection.
		relativeRotateView = (RelativeLayout) findViewById(R.id.rotate_relative);
		tvRotateLeft = (TextView) findViewById(R.id.rotate_left);
		tvRotateRight = (TextView) findViewById(R.id.rotate_right);
		TextView tvDeleteOne = (TextView) findViewById(R.id.delete_one);
		TextView tvDeleteAll = (TextView) findViewById(R.id.delete_all);
		tvRotateLeft.setOnClickListener(this);
		tvRotateRight.setOnClickListener(this);
		tvDeleteOne.setOnClickListener(this);
		tvDeleteAll.setOnClickListener(this);
		
		// Opens the path picker dialog.
		this.findViewById(R.id.iv_more).setOnClickListener(this);
	}

	/**
	 * 生成文件列表
	 * 
	 * @param filePaths
	 *            文件路径集合
	 * @param filetype
	 *            文件类型
	 */
	public void generateGridAdapter(ArrayList<String> filePaths, int filetype) {
		// Type 1 fills the video grid and any other value fills the picture grid; the adapter and
		// item click listener are set up only on the first call for each type.
		if (filetype == 1) {
			// Only the first call adopts filePaths as the backing list. A later search's results
			// are copied into that list, which the existing adapter keeps.
			if (fileVideoAdapter == null) {
				videoList = filePaths;
				fileVideoAdapter = new FileListAdapter(this, videoList,
						filetype, selectedVideoList);
				dgvVideoList.setAdapter(fileVideoAdapter);
				dgvVideoList.setOnItemClickListener(this);
			} else {
				// onCheckedChanged passes the field itself; without this identity check clear()
				// would empty the list before addAll copied it back.
				if (filePaths != videoList) {
					videoList.clear();
					videoList.addAll(filePaths);
				}
				fileVideoAdapter.notifyDataSetChanged();
			}

			// The toast shows on every call that leaves the list empty, including a tab switch
			// that triggers a new search.
			if (videoList.size() == 0) {
				Toast.makeText(this, R.string.no_video_toast, Toast.LENGTH_SHORT)
						.show();
			}
		} else {
			if (filePicAdapter == null) {
				pictureList = filePaths;
				filePicAdapter = new FileListAdapter(this, pictureList,
						filetype, selectedPicList);
				dgvPicList.setAdapter(filePicAdapter);
				dgvPicList.setOnItemClickListener(this);
			} else {
				if (filePaths != pictureList) {
					pictureList.clear();
					pictureList.addAll(filePaths);
				}
				filePicAdapter.notifyDataSetChanged();
			}

			if (pictureList.size() == 0) {
				Toast.makeText(this, R.string.no_picture_toast, Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Both radio buttons report a change on a switch, and only the newly checked one is
		// handled.
		if (isChecked) {
			if (relativeRotateView.getVisibility() == View.VISIBLE) {
				relativeRotateView.setVisibility(View.GONE);
			}

			int id = buttonView.getId();
			if (id == R.id.rb_video) {
				dgvVideoList.setVisibility(View.VISIBLE);
				dgvPicList.setVisibility(View.GONE);
				
				fileType = 1;
			} else if (id == R.id.rb_pic) {
				dgvVideoList.setVisibility(View.GONE);
				dgvPicList.setVisibility(View.VISIBLE);
				
				fileType = 2;
			}

			// Saved results are redrawn without searching again; an empty list starts a fresh
			// SearchFileTask every time that tab is picked.
			if (fileType == 1
					&& videoList.size() > 0) {
				generateGridAdapter(videoList, 1);
			} else if (fileType == 2
					&& pictureList.size() > 0) {
				generateGridAdapter(pictureList,
						2);
			} else {
				searchTask = new SearchFileTask(this, fileType);
				searchTask.execute();
			}
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.riv_convert) {
			finish();
		} else if (id == R.id.riv_setting) {
			Intent iSetting = new Intent(this, SettingActivity.class);
			startActivity(iSetting);
		} else if (id == R.id.riv_certain) {
			// The edit screen opens only with at least one selected file.
			if (selectedFileList == null || selectedFileList.size() == 0) {
				Toast.makeText(this, R.string.select_file_toast,
						Toast.LENGTH_SHORT).show();
			} else {
				Intent iEdit = new Intent(this, FiveEditActivity.class);
				// The selected InputFile list goes as an ArrayList extra, so transpose values set
				// with the rotate menu travel with the paths.
				iEdit.putExtra("fileList", selectedInputFile);
				iEdit.putExtra("transition", true);
				startActivity(iEdit);
			}
		} else if (id == R.id.rotate_left) {
			rotateView(false); // 逆时针旋转
		} else if (id == R.id.rotate_right) {
			rotateView(true); // 顺时针旋转
		} else if (id == R.id.delete_one) {
			// The same rotatePos index is removed from the strip, the path list and the InputFile
			// list so they stay aligned, and then the path is dropped from whichever per-type list
			// holds it.
			selectedFile.removeViewAt(rotatePos);// 移除单个图片
			String removeFilePath = selectedFileList.remove(rotatePos);
			selectedInputFile.remove(rotatePos);
			relativeRotateView.setVisibility(View.GONE);
			if (selectedPicList.contains(removeFilePath)) {
				selectedPicList.remove(removeFilePath);
				filePicAdapter.notifyDataSetChanged();
			}
			if (selectedVideoList.contains(removeFilePath)) {
				selectedVideoList.remove(removeFilePath);
				if (fileVideoAdapter != null)
					fileVideoAdapter.notifyDataSetChanged();
			}
		} else if (id == R.id.delete_all) {
			// Clears every selection structure and refreshes any adapter already made, so no grid
			// cell stays marked.
			selectedFile.removeAllViews();
			selectedFileList.clear();
			selectedInputFile.clear();
			relativeRotateView.setVisibility(View.GONE);
			selectedPicList.clear();
			selectedVideoList.clear();
			if (filePicAdapter != null) {
				filePicAdapter.notifyDataSetChanged();
			}
			if (fileVideoAdapter != null) {
				fileVideoAdapter.notifyDataSetChanged();
			}
		} else if (id == R.id.iv_more) {
			// The dialog gets a copy of the path list, so its own changes do not alter the
			// selection; it reports toggles back through updateSelectViewFromDialog.
			new PathSelectActivity(this, (ArrayList<String>) selectedFileList
					.clone()).show();
		}
	}

	/**
	 * 填充View至选中文件视图中
	 * 
	 * @param filePath
	 */
	private void fillupView(String filePath) {
		// Inflater is created lazily when not yet set.
		if (mLayoutInflater == null) {
			mLayoutInflater = LayoutInflater.from(this);
		}
		Bitmap bit;
		RelativeLayout ReContent = (RelativeLayout) mLayoutInflater.inflate(
				R.layout.selected_file_iv, null);
		ImageView ivContent = (ImageView) ReContent.findViewById(R.id.iv_file);
		// The thumbnail type follows the file itself, whichever grid is shown.
		if(FileUtil.isVideo(new File(filePath)))
			bit = BitmapUtil.createVideoThumb(this, filePath);
		else 
			bit = BitmapUtil.createPicThumb(this, filePath);
		
		// With no thumbnail the item keeps the layout's default image and size.
		if (bit != null) {
			ivContent.setImageBitmap(bit);
		}
		selectedFile.addView(ReContent);

		// The item was inflated with no parent, so it has layout params only after addView; it is
		// then sized to the thumbnail's pixel width and height.
		if (bit != null) {
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) ReContent
					.getLayoutParams();
			lp.width = bit.getWidth();
			lp.height = bit.getHeight();
			ReContent.setLayoutParams(lp);
		}
	}

	/**
	 * Tapping the item the visible menu already belongs to hides it, while any other tap shows it;
	 * for example, with the menu open for item 2, tapping 2 hides it and tapping 3 keeps it shown
	 * with rotatePos set to 3.
	 */
	public void showRotateView(int posPic) {
		if (relativeRotateView.getVisibility() == View.VISIBLE
				&& rotatePos == posPic) {
			relativeRotateView.setVisibility(View.GONE);
		} else {
			relativeRotateView.setVisibility(View.VISIBLE);
		}
		rotatePos = posPic;
	}

	public void hideRotateView() {
		if (relativeRotateView.getVisibility() == View.VISIBLE) {
			relativeRotateView.setVisibility(View.GONE);
		}
	}

	/**
	 * 旋转
	 * 
	 * @param isClockWise
	 *            true:顺时针 false:逆时针
	 */
	private void rotateView(boolean isClockWise) {
		// rotatePos indexes the strip, and later selectedInputFile, the same way because the lists
		// are aligned.
		View view = selectedFile.getChildAt(rotatePos);
		ImageView ivPic = (ImageView) view.findViewById(R.id.iv_file);
		Bitmap bit = null;
		BitmapDrawable drawable = (BitmapDrawable) ivPic.getDrawable();
		if (drawable != null) {
			bit = drawable.getBitmap();
		}

		// A view with no bitmap cannot be turned, so the menu just closes.
		if (bit == null) {
			relativeRotateView.setVisibility(View.GONE);
		} else {
			m.reset();
			Project.InputFile rotateInput = selectedInputFile.get(rotatePos);
			// Clockwise steps go none, clock, flip, cclock and back to none; counter-clockwise
			// walks the reverse order. Two clockwise turns from none give flip, and a value
			// outside these four is left as it is.
			if (isClockWise) { // 顺时针旋转
				if(rotateInput.transpose.equals("cclock")) {
					rotateInput.transpose = "none";
				} else if(rotateInput.transpose.equals("none")) {
					rotateInput.transpose = "clock";
				} else if(rotateInput.transpose.equals("clock")) {
					rotateInput.transpose = "flip";
				} else if(rotateInput.transpose.equals("flip")) {
					rotateInput.transpose = "cclock";
				}
				// The thumbnail is turned by the same quarter turn, so what the strip shows
				// matches the stored transpose.
				m.postRotate(90.0f);
			} else { // 逆时针旋转
				if(rotateInput.transpose.equals("clock")) {
					rotateInput.transpose = "none";
				} else if(rotateInput.transpose.equals("none")) {
					rotateInput.transpose = "cclock";
				} else if(rotateInput.transpose.equals("cclock")) {
					rotateInput.transpose = "flip";
				} else if(rotateInput.transpose.equals("flip")) {
					rotateInput.transpose = "clock";
				}
				m.postRotate(-90.0f);
			}

			// A new rotated bitmap with filtering replaces the drawable; the old bitmap is no
			// longer set on the view.
			Bitmap bitRotate = Bitmap.createBitmap(bit, 0, 0, bit.getWidth(),
					bit.getHeight(), m, true);
			ivPic.setImageBitmap(bitRotate);
			relativeRotateView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// 隐藏旋转菜单
		if (relativeRotateView.getVisibility() == View.VISIBLE) {
			relativeRotateView.setVisibility(View.GONE);
		}

		// arg1 is the tapped grid cell and arg2 its position in the list of the current fileType.
		updateSelectView(arg1, arg2);
	}

	/**
	 * 更新View选择状态
	 * 
	 * @param container
	 * @param index
	 */
	private void updateSelectView(View container, int index) {
		ImageView ivSelect = (ImageView) container.findViewById(R.id.iv_select);
		ImageView ivContent = (ImageView) container
				.findViewById(R.id.iv_content);
		if (ivSelect != null) {
			// A cell's selected state is read from whether its tick image is visible.
			if (ivSelect.getVisibility() == View.GONE) {
				// Adding stops at 50 selected files; deselecting is always allowed.
				if (selectedFileList.size() >= 50) {
					Toast.makeText(this, R.string.import_limit_toast, Toast.LENGTH_SHORT).show();
				} else {
					ivContent.setBackgroundColor(Color.WHITE);
					ivSelect.setVisibility(View.VISIBLE);
					addSelectedValue(index);
				}
			} else {
				ivContent.setBackgroundColor(colorGrey);
				ivSelect.setVisibility(View.GONE);
				removeSelectedValue(index);
			}
		}
	}

	/**
	 * 更新Dialog中选择状态 (添加或删除元素)
	 * 
	 * @param filePath
	 */
	public void updateSelectViewFromDialog(String filePath) {
		// Toggles one path: a selected path is removed from all aligned structures, an unselected
		// one is appended, and the 50-file limit applies only when adding.
		if(filePath != null) {
			if (selectedFileList.contains(filePath)) {
				int removeIndex = selectedFileList.indexOf(filePath);
				// The size checks skip list removal when the InputFile list is shorter than the
				// path index.
				if(selectedFileList.size() > removeIndex) {
					selectedFileList.remove(removeIndex);
				}
				
				if(selectedInputFile.size() > removeIndex) {
					selectedInputFile.remove(removeIndex);
				}
				selectedFile.removeViewAt(removeIndex);
				
				// The per-type list follows the file itself, whichever grid is shown. The video
				// grid exists only once videos were searched.
				if(FileUtil.isPicture(new File(filePath))) {
					if(selectedPicList.contains(filePath)) {
						selectedPicList.remove(filePath);
						filePicAdapter.notifyDataSetChanged();
					}
				} else {
					if(selectedVideoList.contains(filePath)) {
						selectedVideoList.remove(filePath);
						if(fileVideoAdapter != null)
							fileVideoAdapter.notifyDataSetChanged();
					}
				}
			} else if (selectedFileList.size() >= 50) {
				Toast.makeText(this, R.string.import_limit_toast, Toast.LENGTH_SHORT).show();
			} else {
				selectedFileList.add(filePath);
				fillupView(filePath);
				// The InputFile goes with the path and its view, whatever the per-type list holds.
				if(FileUtil.isPicture(new File(filePath))) {
					// Pictures start with transpose "none", while videos use the rotation read
					// from the file by Utils.getMediaRotation.
					selectedInputFile.add(new Project.InputFile(filePath, "none"));
					if(!selectedPicList.contains(filePath)) {
						selectedPicList.add(filePath);
						filePicAdapter.notifyDataSetChanged();
					}
				} else {
					String orientation = Utils.getMediaRotation(filePath);
					selectedInputFile.add(new Project.InputFile(filePath, orientation));
					if(!selectedVideoList.contains(filePath)) {
						selectedVideoList.add(filePath);
						if(fileVideoAdapter != null)
							fileVideoAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * 将选中的值添加到List
	 * 
	 * @param index
	 */
	private void addSelectedValue(int index) {
		// index is a grid position in the current type's list; the file is appended to the end of
		// the path list, the InputFile list, the per-type list and the strip.
		if (fileType == 1) {
			String videoPath = videoList.get(index);
			selectedFileList.add(videoPath);
			String orientation = Utils.getMediaRotation(videoPath);
			selectedInputFile.add(new Project.InputFile(videoPath, orientation));
			selectedVideoList.add(videoPath);
			fillupView(videoPath);
		}
		if (fileType == 2) {
			String picPath = pictureList.get(index);
			selectedFileList.add(picPath);
			selectedInputFile.add(new Project.InputFile(picPath, "none"));
			selectedPicList.add(picPath);
			fillupView(picPath);
		}
	}

	/**
	 * 将选中的值从List移除，更新选中界面
	 * 
	 * @param index
	 */
	private void removeSelectedValue(int index) {
		if (fileType == 1) {
			String removeVideo = videoList.get(index);
			// The index is found before the path is removed, so the InputFile and strip view at
			// that same position are removed with it.
			int removeIndex = selectedFileList.indexOf(removeVideo);
			selectedFileList.remove(removeVideo);
			selectedInputFile.remove(removeIndex);
			selectedFile.removeViewAt(removeIndex);
			selectedVideoList.remove(removeVideo);
		}

		if (fileType == 2) {
			String removePic = pictureList.get(index);
			int removeIndex = selectedFileList.indexOf(removePic);
			selectedFileList.remove(removePic);
			selectedInputFile.remove(removeIndex);
			selectedFile.removeViewAt(removeIndex);
			selectedPicList.remove(removePic);
		}
	}

	/**
	 * 按下或移动时，判断是否在该View的范围内
	 * 
	 * @param x
	 * @param y
	 * @param fileIndex
	 */
	public boolean isInSelectedView(int x, int y, int fileIndex) {
		// 获取当前的坐标
		int[] tempLocation = new int[2];// 存储选中视图在屏幕上的坐标：x=0,y=1
		this.selectedFile.getLocationOnScreen(tempLocation);
		int viewX = tempLocation[0];
		int viewY = tempLocation[1];

		// Compares raw screen coordinates with the strip's on-screen rectangle using strict
		// bounds, so edges count as outside; with the strip at (0, 800) and 200 high, y 900 is
		// inside and y 800 or 1000 is not.
		if (x > viewX && x < (viewX + this.selectedFile.getWidth())
				&& y > viewY && y < (viewY + this.selectedFile.getHeight())) {

			return true;
		}
		return false;
	}

	/**
	 * 删除已有列表图片
	 * 
	 * @param index
	 */
	public void removeFileInCollection(int index) {
		// Removes the path and InputFile at one index; the strip view is not touched here.
		String removePath = selectedFileList.remove(index);
		selectedInputFile.remove(index);
		File removeFile = new File(removePath);
		// The file's type is checked on disk, so a file that no longer exists stays in its
		// per-type list.
		if(removeFile.exists()) {
			if(FileUtil.isPicture(removeFile)) {
				if(selectedPicList.contains(removePath)) {
					selectedPicList.remove(removePath);
					filePicAdapter.notifyDataSetChanged();
				}
			} else {
				if(selectedVideoList.contains(removePath)) {
					selectedVideoList.remove(removePath);
					if(fileVideoAdapter != null)
						fileVideoAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * 调换固定列表图片
	 * 
	 * @param lastPos
	 *            之前的位置
	 * @param dropPos
	 *            调换后的位置
	 */
	public void exchangeListFile(int lastPos, int dropPos) {
		// Moves one entry in both lists: with [a, b, c, d], moving 0 to 2 gives [b, c, a, d]. The
		// path is removed by value, which matches the index only while paths are unique, and the
		// add checks keep them unique.
		String target = selectedFileList.get(lastPos);
		selectedFileList.remove(target);
		Project.InputFile removeInput = selectedInputFile.remove(lastPos);
		selectedFileList.add(dropPos, target);
		selectedInputFile.add(dropPos, removeInput);
	}

	/**
	 * 移动的时候，在所选View 组中插入占位图
	 * 
	 * @param ev
	 * @param fileIndex
	 */
	public void monitorActionMove(MotionEvent ev, int fileIndex) {
		// While a grid item is dragged over the strip, the strip inserts a placeholder at the
		// touch point.
		if (isInSelectedView((int) ev.getRawX(), (int) ev.getRawY(), fileIndex)) {
			selectedFile.insertTransparentImageInGroup(
					ev);// 监测移动坐标
		}
	}

	/**
	 * 抬起时，判断是否需要在当前View 组中添加
	 * 
	 * @param ev
	 * @param insertIndex
	 * @param fileIndex
	 * @param iv
	 */
	@SuppressLint("NewApi")
	public void actionUp(MotionEvent ev, int insertIndex, int fileIndex,
			ImageView iv) {
		// A drop inside the strip adds the dragged grid file at insertIndex; a drop elsewhere does
		// nothing.
		if (isInSelectedView((int) ev.getRawX(), (int) ev.getRawY(), fileIndex)) {
			attachViewToWidndow(insertIndex, fileIndex, iv);
		}

	}

	/**
	 * 移除占位视图，返回插入位置
	 */
	public int removeTransparentImage() {
		// The strip removes its placeholder and returns the position it held, which callers pass
		// to attachViewToWidndow.
		int insertIndex = selectedFile.removeBlankView();
		return insertIndex;
	}

	/**
	 * 将拖入的文件添加到选中列表，insertIndex为-1时添加到末尾
	 */
	public void attachViewToWidndow(int insertIndex, int fileIndex,
			ImageView iv) {
		// fileIndex is read from the list of the current fileType, so the drag must start in the
		// visible grid.
		if (fileType == 1) {
			String videPath = videoList.get(fileIndex);
			if (selectedFileList == null) {
				selectedFileList = new ArrayList<String>();
			}
			// A file that is already selected is refused with a toast, so no path appears twice.
			if (selectedFileList.contains(videPath)) {
				Toast.makeText(this, R.string.video_have_toast, Toast.LENGTH_SHORT).show();
				return;
			}
			String orientation = Utils.getMediaRotation(videPath);
			// -1 appends to both lists; addView with index -1 also appends, so the strip stays
			// aligned.
			if (insertIndex == -1) {
				selectedFileList.add(videPath);
				selectedInputFile.add(new Project.InputFile(videPath, orientation));
			} else {
				selectedFileList.add(insertIndex, videPath);
				selectedInputFile.add(insertIndex, new Project.InputFile(videPath, orientation));
			}
			selectedVideoList.add(videPath);
			fileVideoAdapter.notifyDataSetChanged();
			
		} else {
			String filePath = pictureList.get(fileIndex);
			if (selectedFileList == null) {
				selectedFileList = new ArrayList<String>();
			}
			if (selectedFileList.contains(filePath)) {
				Toast.makeText(this, R.string.pic_have_toast, Toast.LENGTH_SHORT).show();
				return;
			}
			if (insertIndex == -1) {
				selectedFileList.add(filePath);
				selectedInputFile.add(new Project.InputFile(filePath, "none"));
			} else {
				selectedFileList.add(insertIndex, filePath);
				selectedInputFile.add(insertIndex, new Project.InputFile(filePath, "none"));
			}
			selectedPicList.add(filePath);
			filePicAdapter.notifyDataSetChanged();
		}

		RelativeLayout ReContent = (RelativeLayout) mLayoutInflater.inflate(
				R.layout.selected_file_iv, null);
		ImageView ivContent = (ImageView) ReContent.findViewById(R.id.iv_file);
		// The thumbnail is rebuilt from the grid position, not taken from the dragged ImageView.
		Bitmap bitmap = getBitmapByPos(fileIndex);
		ivContent.setImageBitmap(bitmap);
		selectedFile.addView(ReContent, insertIndex);

		if (bitmap != null) {
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) ReContent
					.getLayoutParams();
			lp.width = bitmap.getWidth();
			lp.height = bitmap.getHeight();
			ReContent.setLayoutParams(lp);
		}
	}

	/**
	 * 获取当前位置Bitmap
	 * 
	 * @param position
	 */
	public Bitmap getBitmapByPos(int position) {
		Bitmap bitmap = null;
		// Any other fileType returns null, and the view then keeps its default image and size.
		if (fileType == 2) {
			String path = pictureList.get(position);
			bitmap = BitmapUtil.createPicThumb(this, path);
		} else if (fileType == 1) {
			String path = videoList.get(position);
			bitmap = BitmapUtil.createVideoThumb(this, path);
		}
		return bitmap;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Adapter work is paused during a fling and resumed in any other state.
		if (scrollState == SCROLL_STATE_FLING) {
			// A fling also closes the rotate menu.
			if (relativeRotateView.getVisibility() == View.VISIBLE) {
				relativeRotateView.setVisibility(View.GONE);
			}
			
			if (fileType == 1 && fileVideoAdapter != null) {
				fileVideoAdapter.setPauseWork(true);
			}
			if (fileType == 2 && filePicAdapter != null) {
				filePicAdapter.setPauseWork(true);
			}
		} else {
			if (fileType == 1 && fileVideoAdapter != null) {
				fileVideoAdapter.setPauseWork(false);
			}
			if (fileType == 2 && filePicAdapter != null) {
				filePicAdapter.setPauseWork(false);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Each adapter that was created clears its LRU cache when the screen is destroyed.
		if(filePicAdapter != null)
			filePicAdapter.clearLruCache();
		if(fileVideoAdapter != null) 
			fileVideoAdapter.clearLruCache();
	}
}
