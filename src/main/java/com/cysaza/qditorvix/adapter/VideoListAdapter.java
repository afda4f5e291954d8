/*
 * Backs a list of saved video projects: each row shows a name, creation time, duration, a
 * thumbnail and a hidden share/delete menu, and one shared MediaPlayer plays at most one row at a
 * time on that row's TextureView. Per-row state lives in lists that setVideoList builds
 * index-aligned with videoList (clickedList for open menus, bitmapList for thumbnails), plus
 * playingId and pauseId, which getView reads to rebuild recycled rows. onClick dispatches on view
 * id and on each view's row-index tag. Playing prepares synchronously, then onPrepared starts
 * playback and a handler loop refreshes elapsed time every 500 ms until completion, pause or
 * release stops it. The ivLast*, svLastSurface and tvCurrentPlay fields remember the playing row's
 * views so that stopping can restore its idle look.
 */
package com.cysaza.qditorvix.adapter;

import android.annotation.SuppressLint;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cysaza.qditorvix.R;
import com.cysaza.qditorvix.activity.MyWorkActivity;
import com.cysaza.qditorvix.bean.ProjectInfo;
import com.cysaza.qditorvix.util.TransformTimeUtil;
import com.cysaza.qditorvixww.ui.BitmapView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class VideoListAdapter extends BaseAdapter implements View.OnClickListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, TextureView.SurfaceTextureListener {
	/**
	 * Set by setVideoList; its indexes must stay aligned with clickedList and bitmapList.
	 */
	private List<ProjectInfo> videoList;
	private MyWorkActivity myWorkAct;
	/**
	 * One player for all rows, so starting a row first resets whatever another row was playing.
	 */
	private MediaPlayer mPlayer = new MediaPlayer();
	private ArrayList<BitmapView> bitmapList = new ArrayList<BitmapView>();
	/**
	 * True where that row's share/delete menu is open.
	 */
	private ArrayList<Boolean> clickedList = new ArrayList<Boolean>();
	final int UPDATE = 1;
	/**
	 * True while paused; lets a play tap reset a paused player, which isPlaying alone would not
	 * report.
	 */
	boolean isPause = false;

	/**
	 * Each UPDATE message runs updateTimeText, which posts the next one, forming a 500 ms loop
	 * that removeMessages(UPDATE) stops.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE:
				updateTimeText();
				break;

			default:
				break;
			}
		};
	};
	private static final int THUMB_W = 512;
	private static final int THUMB_H = 384;
	/**
	 * Row index being played, or -1; getView uses it to show the surface instead of the play
	 * button and thumbnail.
	 */
	int playingId = -1;
	int pauseId = -1;
	/**
	 * Clip length in seconds, parsed lazily from the project; 0 means not yet parsed or
	 * unparseable.
	 */
	double duration;
	TextView tvCurrentPlay;
	/**
	 * The menu opened through the operate button, or null; closed again by a tap on a thumbnail,
	 * play button or surface.
	 */
	LinearLayout lineOperation;
	ImageView ivLastPlay;
	ImageView ivLastPause;
	ImageView ivLastThumb;
	TextureView svLastSurface;

	public VideoListAdapter(MyWorkActivity context) {
		this.myWorkAct = context;
		mPlayer.setOnPreparedListener(this);
		mPlayer.setOnCompletionListener(this);
	}

	/**
	 * Converts the position from milliseconds to seconds, e.g. 2500 ms gives 2.5, and clamps it to
	 * the clip length, so 10.3 with a duration of 10.0 shows 10.0. Text is written only if the
	 * remembered TextView is still tagged with playingId, since scrolling may rebind that row to
	 * another position.
	 */
	private void updateTimeText() {
		double seconds = mPlayer.getCurrentPosition() / 1000.0;
		// Parsed once per playback; play and onCompletion reset duration to 0 so the next clip is
		// parsed again, and on a parse failure no clamping happens.
		if (duration == 0) {
			String strDuration = videoList.get(playingId).getDuration();
			try {
				duration = Double.parseDouble(strDuration);
			} catch (NumberFormatException e) {
				duration = 0;
				e.printStackTrace();
			}
		}
		if (duration != 0 && seconds > duration) {
			seconds = duration;
		}
		if (Integer.valueOf(tvCurrentPlay.getTag(R.string.fileIndex)
				.toString()) == playingId) {
			tvCurrentPlay.setText(TransformTimeUtil
					.transformSecond2Str(seconds + "") + "/");
		}
		mHandler.sendEmptyMessageDelayed(UPDATE, 500);
	}

	/**
	 * Frees the old thumbnails, then adds one false flag and one unloaded BitmapView per project
	 * so all three lists have equal length; the bitmaps themselves load later in getView.
	 */
	public void setVideoList(List<ProjectInfo> videoLists) {
		for (int i = 0; i < bitmapList.size(); i++) {
			BitmapView bmpView = bitmapList.get(i);
			bmpView.finalize();
		}
		bitmapList.clear();

		// Any open menu reference belongs to rows of the previous list.
		lineOperation = null;
		clickedList.clear();
		this.videoList = videoLists;
		for (int i = 0; i < videoList.size(); i++) {
			clickedList.add(false);
			BitmapView bmpView = new BitmapView(videoList.get(i).getVideoPath());
			bmpView.setBmpSize(THUMB_W, THUMB_H);
			bitmapList.add(bmpView);
		}
	}

	@Override
	public int getCount() {
		// Returns 0 before setVideoList, so getView is never asked for a row of a null list.
		return videoList == null ? 0 : videoList.size();
	}

	@Override
	public Object getItem(int position) {
		return videoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Drops the entries at index from the two side lists and forgets the open menu, whose row may
	 * now stand past the end; videoList itself is not changed here.
	 */
	public void removeItem(int index) {
		lineOperation = null;
		clickedList.remove(index);
		BitmapView bmpView = bitmapList.get(index);
		bmpView.finalize();
		bitmapList.remove(index);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled, so every visibility, tag and text below is reset from adapter state
		// on each bind; the holder is created only for a fresh inflation.
		VideoView videoView;
		if (convertView == null) {
			videoView = new VideoView();
			convertView = View.inflate(myWorkAct, R.layout.video_item_view,
					null);
			videoView.lineOperate = (LinearLayout) convertView
					.findViewById(R.id.line_operate);
			videoView.tvName = (TextView) convertView
					.findViewById(R.id.project_name);
			videoView.tvCreate = (TextView) convertView
					.findViewById(R.id.tv_create);
			videoView.tvDuration = (TextView) convertView
					.findViewById(R.id.tv_duration);
			videoView.tvTimeLeft = (TextView) convertView
					.findViewById(R.id.tv_lefttime);
			videoView.sv_content = (TextureView) convertView
					.findViewById(R.id.sv_content);
			videoView.ivPlay = (ImageView) convertView
					.findViewById(R.id.iv_play);
			videoView.ivPause = (ImageView) convertView
					.findViewById(R.id.iv_pause);
			videoView.ivOperate = (ImageView) convertView
					.findViewById(R.id.project_operate);
			videoView.ivThumbs = (ImageView) convertView
					.findViewById(R.id.first_pic);
			videoView.btnShare = (Button) convertView
					.findViewById(R.id.btn_share);
			videoView.btnDelete = (Button) convertView
					.findViewById(R.id.btn_delete);
			videoView.ivPlay.setOnClickListener(this);
			videoView.ivPause.setOnClickListener(this);
			videoView.ivOperate.setOnClickListener(this);
			videoView.btnShare.setOnClickListener(this);
			videoView.btnDelete.setOnClickListener(this);
			videoView.ivThumbs.setOnClickListener(this);
			videoView.sv_content.setOnClickListener(this);
			videoView.sv_content.setSurfaceTextureListener(this);
			convertView.setTag(videoView);
		} else {
			videoView = (VideoView) convertView.getTag();
		}
		// Rows other than the one playing get the idle look and a reset "00:00/" time.
		if (playingId == position) {
			videoView.ivPlay.setVisibility(View.GONE);
			videoView.ivThumbs.setVisibility(View.GONE);
			videoView.sv_content.setVisibility(View.VISIBLE);
		} else {
			videoView.ivPlay.setVisibility(View.VISIBLE);
			videoView.ivThumbs.setVisibility(View.VISIBLE);
			videoView.sv_content.setVisibility(View.INVISIBLE);
			videoView.tvTimeLeft.setText("00:00/");
		}
		if (pauseId == position) {
			videoView.ivPause.setVisibility(View.VISIBLE);
		} else {
			videoView.ivPause.setVisibility(View.GONE);
		}
		// A recycled row may carry another position's open menu.
		if (clickedList.get(position)) {
			videoView.lineOperate.setVisibility(View.VISIBLE);
		} else {
			videoView.lineOperate.setVisibility(View.GONE);
		}
		ProjectInfo vInfo = videoList.get(position);

		// Each clickable view carries its position under the R.string.fileIndex key; onClick and
		// updateTimeText map views back to rows through it, so it must be refreshed on every bind.
		videoView.ivPlay.setTag(R.string.fileIndex, position);
		videoView.ivPause.setTag(R.string.fileIndex, position);
		videoView.sv_content.setTag(R.string.fileIndex, position);
		videoView.ivOperate.setTag(R.string.fileIndex, position);
		videoView.btnDelete.setTag(R.string.fileIndex, position);
		videoView.btnShare.setTag(R.string.fileIndex, position);
		videoView.ivThumbs.setTag(R.string.fileIndex, position);
		videoView.tvTimeLeft.setTag(R.string.fileIndex, position);
		// Without a name, the file name minus folder and extension is shown, e.g.
		// "/sdcard/a/clip.mp4" gives "clip".
		if (vInfo.getName().equals("")) {
			videoView.tvName.setText(vInfo.getVideoPath().substring(
					vInfo.getVideoPath().lastIndexOf("/") + 1,
					vInfo.getVideoPath().lastIndexOf(".")));
		} else {
			videoView.tvName.setText(vInfo.getName());
		}
		videoView.tvCreate.setText(vInfo.getCreateTime());
		videoView.tvDuration.setText(TransformTimeUtil.transformSecond2Str(vInfo
				.getDuration()));
		// Thumbnails load on first display and stay cached in their BitmapView for later binds.
		BitmapView bmpView = bitmapList.get(position);
		if (!bmpView.mLoad) {
			bmpView.loadVieoThumb();
		}
		if (bmpView.mBmp != null) {
			videoView.ivThumbs.setBackgroundDrawable(new BitmapDrawable(bmpView.mBmp));
		}
		return convertView;
	}

	/**
	 * Acts only while playing: stops the player, clears the ids and tick loop and restores the
	 * last row; a paused player is left as it is.
	 */
	public void releaseRes() {
		if (mPlayer != null && mPlayer.isPlaying()) {
			mPlayer.stop();
			playingId = -1;
			pauseId = -1;
			duration = 0;
			isPause = false;
			mHandler.removeMessages(UPDATE);
			mPlayer.reset();
			ivLastPlay.setVisibility(View.VISIBLE);
			if (ivLastPause != null) {
				ivLastPause.setVisibility(View.GONE);
				ivLastPause = null;
			}
			ivLastThumb.setVisibility(View.VISIBLE);
			svLastSurface.setVisibility(View.INVISIBLE);
			tvCurrentPlay.setText("00:00/");
		}
	}

	/**
	 * Leaves clickedList and bitmapList null and releases the player, so this is only for teardown.
	 */
	public void releaseRes2() {
		mPlayer.release();
		clickedList.clear();
		clickedList = null;
		if (videoList != null) {
			videoList.clear();
			videoList = null;
		}
		for (int i = 0; i < bitmapList.size(); i++) {
			BitmapView bmpView = bitmapList.get(i);
			bmpView.finalize();
		}
		bitmapList.clear();
		bitmapList = null;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Share and delete both close the menu (the button's parent) and clear its flag before
		// handing the project to the activity.
		if (id == R.id.btn_share) {// 分享
			int shareIndex = (Integer) v.getTag(R.string.fileIndex);
			clickedList.set(shareIndex, false);
			((LinearLayout) v.getParent()).setVisibility(View.GONE);
			ProjectInfo pShareInfo = videoList.get(shareIndex);
			myWorkAct.shareCurrentVideo(pShareInfo);
		} else if (id == R.id.btn_delete) {// 删除
			int deleteIndex = (Integer) v.getTag(R.string.fileIndex);
			clickedList.set(deleteIndex, false);
			((LinearLayout) v.getParent()).setVisibility(View.GONE);
			ProjectInfo pDeleteInfo = videoList.get(deleteIndex);
			myWorkAct.deleteVideo(pDeleteInfo, deleteIndex);
		} else if (id == R.id.project_operate) {// 点击更多按钮
			int clickIndex = (Integer) v.getTag(R.string.fileIndex);
			if (clickedList.get(clickIndex) == true) {
				clickedList.set(clickIndex, false);
			} else {
				clickedList.set(clickIndex, true);
			}
			LinearLayout lineOperate = (LinearLayout) ((LinearLayout) v
					.getParent().getParent())
					.findViewById(R.id.line_operate);
			if (lineOperate.getVisibility() == View.GONE) {
				lineOperate.setVisibility(View.VISIBLE);
				lineOperation = lineOperate;
			} else {
				lineOperate.setVisibility(View.GONE);
				lineOperation = null;
			}
		} else if (id == R.id.first_pic) {
			// The open menu's row is read from its share button's tag so its flag can be cleared
			// too.
			if (lineOperation != null) {
				clickedList.set((Integer) lineOperation.findViewById(R.id.btn_share).getTag(R.string.fileIndex), false);
				lineOperation.setVisibility(View.GONE);
				lineOperation = null;
			}
		} else if (id == R.id.iv_play) {
			if (lineOperation != null) {
				clickedList.set((Integer) lineOperation.findViewById(R.id.btn_share).getTag(R.string.fileIndex), false);
				lineOperation.setVisibility(View.GONE);
				lineOperation = null;
			}
			// A playing or paused clip is reset and its row restored before the tapped row starts.
			if (mPlayer.isPlaying() || isPause == true) {
				duration = 0;
				isPause = false;
				pauseId = -1;
				mPlayer.reset();
				ivLastPlay.setVisibility(View.VISIBLE);
				if (ivLastPause != null) {
					ivLastPause.setVisibility(View.GONE);
					ivLastPause = null;
				}
				ivLastThumb.setVisibility(View.VISIBLE);
				svLastSurface.setVisibility(View.INVISIBLE);
				mHandler.removeMessages(UPDATE);
				tvCurrentPlay.setText("00:00/");
			}
			ImageView ivThumb = (ImageView) ((RelativeLayout) v.getParent())
					.findViewById(R.id.first_pic);
			ivThumb.setVisibility(View.GONE);
			int playIndex = (Integer) v.getTag(R.string.fileIndex);
			v.setVisibility(View.GONE);
			playingId = playIndex;
			// The tapped row's views are found through the play button's parent and remembered for
			// updateTimeText and later stops.
			tvCurrentPlay = (TextView) ((RelativeLayout) v.getParent())
					.findViewById(R.id.tv_lefttime);
			TextureView svCurrent = (TextureView) ((RelativeLayout) v
					.getParent()).findViewById(R.id.sv_content);
			svCurrent.setVisibility(View.VISIBLE);
			int surfaceIndex = (Integer) svCurrent.getTag(R.string.fileIndex);
			ProjectInfo vInfo = videoList.get(playIndex);
			String videoPath = vInfo.getVideoPath();
			if (!TextUtils.isEmpty(videoPath)) {
				// Plays only when the surface and the play button are bound to the same position.
				if (playIndex == surfaceIndex) {
					try {
						ivLastPlay = (ImageView) v;
						ivLastThumb = ivThumb;
						svLastSurface = svCurrent;
						mPlayer.setDataSource(vInfo.getVideoPath());
						// Playback itself starts in onPrepared; a file that cannot be played
						// returns the row to its idle look as at the clip's end.
						mPlayer.prepare();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
						onCompletion(mPlayer);
					} catch (SecurityException e) {
						e.printStackTrace();
						onCompletion(mPlayer);
					} catch (IllegalStateException e) {
						e.printStackTrace();
						onCompletion(mPlayer);
					} catch (IOException e) {
						e.printStackTrace();
						onCompletion(mPlayer);
					}
				}
			}
		} else if (id == R.id.sv_content) {
			if (lineOperation != null) {
				clickedList.set((Integer) lineOperation.findViewById(R.id.btn_share).getTag(R.string.fileIndex), false);
				lineOperation.setVisibility(View.GONE);
				lineOperation = null;
			}
			// Pauses only while playing; pauseId makes getView show the pause icon again after
			// rebinding.
			if (mPlayer.isPlaying()) {
				isPause = true;
				pauseId = (Integer) v.getTag(R.string.fileIndex);
				mPlayer.pause();
				mHandler.removeMessages(UPDATE);
				ivLastPause = (ImageView) ((RelativeLayout) v.getParent())
						.findViewById(R.id.iv_pause);
				ivLastPause.setVisibility(View.VISIBLE);
			}
		} else if (id == R.id.iv_pause) {
			v.setVisibility(View.GONE);
			ivLastPause = null;
			isPause = false;
			pauseId = -1;
			mPlayer.start();
			mHandler.sendEmptyMessage(UPDATE);
		}
	}

	/**
	 * Pause from outside the list: shows the play button and hides the pause icon but keeps
	 * playingId; isPause makes the next play tap reset the player.
	 */
	public void pauseVideoPlay() {
		if (mPlayer.isPlaying()) {
			isPause = true;
			mPlayer.pause();
			mHandler.removeMessages(UPDATE);
			ivLastPlay.setVisibility(View.VISIBLE);
			if (ivLastPause != null) {
				ivLastPause.setVisibility(View.GONE);
				ivLastPause = null;
			}
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mPlayer.start();
		mHandler.sendEmptyMessage(UPDATE);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		playingId = -1;
		pauseId = -1;
		duration = 0;
		isPause = false;
		ivLastPlay.setVisibility(View.VISIBLE);
		ivLastThumb.setVisibility(View.VISIBLE);
		svLastSurface.setVisibility(View.INVISIBLE);
		tvCurrentPlay.setText("00:00/");
		notifyDataSetChanged();
		mPlayer.reset();
		mHandler.removeMessages(UPDATE);
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
		Log.i("Texture", "Updated");
		Surface textureSurface = new Surface(surface);
		mPlayer.setSurface(textureSurface);
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
			int height) {

	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		Log.i("Texture", "Destroyed");
		// Returning false leaves releasing the SurfaceTexture to the app rather than the
		// TextureView.
		return false;
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
			int height) {
		Log.i("Texture", "Available");
		Surface textureSurface = new Surface(surface);
		mPlayer.setSurface(textureSurface);
	}

	/**
	 * Holder for one inflated row, stored as its tag so binds skip findViewById.
	 */
	class VideoView {
		LinearLayout lineOperate;
		ImageView ivOperate;
		TextView tvName;
		TextView tvCreate;
		TextView tvDuration;
		TextView tvTimeLeft;
		TextureView sv_content;
		ImageView ivPlay, ivPause;
		ImageView ivThumbs;
		Button btnShare;
		Button btnDelete;
		ImageView ivSelect;
	}
}
