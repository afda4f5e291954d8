/*
 * Shows thumbnails in ImageViews through two cache levels: a per-instance LruCache that holds
 * strong references, and a static, access-ordered map of soft references that receives whatever
 * the LruCache drops. On a miss in both, the view gets a placeholder AsyncDrawable that weakly
 * references an ImageFetcher, so a later request for the same view can find that task and either
 * reuse or cancel it. Fetchers run on CustomAsyncTask.DUAL_THREAD_EXECUTOR and block while
 * setPauseWork(true) holds. Each fetcher decodes with BitmapUtil according to its type, caches the
 * result, and shows it only if the view's fileIndex tag still matches the requested position.
 */
package com.cysaza.qditorvix.asynctask;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.cysaza.qditorvix.R;
import com.cysaza.qditorvix.util.BitmapUtil;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("deprecation")
public class AsyncBitmapLoader {
	/**
	 * The soft map trims as soon as it exceeds this size, so the 41st entry pushes out the least
	 * recently used one.
	 */
	private static final int SOFT_CACHE_CAPACITY = 40;
	/**
	 * Maximum heap in kilobytes; the LruCache budget and sizeOf both count in kilobytes.
	 */
	private static int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
	/**
	 * One eighth of the heap, in KB; a 262144 KB (256 MB) heap gives a budget of 32768 KB.
	 */
	private static final int cacheSize = maxMemory / 8;

	/**
	 * Access-ordered map (third argument true), so a get moves the entry to the end and the least
	 * recently used entry is dropped first. Fetch threads put into it while the UI thread reads,
	 * so every call goes through the synchronized wrapper.
	 */
	@SuppressWarnings("serial")
	private static final Map<String, SoftReference<BitmapDrawable>> sSoftBitmapCache = Collections.synchronizedMap(new LinkedHashMap<String, SoftReference<BitmapDrawable>>(
			SOFT_CACHE_CAPACITY, 0.75f, true) {

		@Override
		public SoftReference<BitmapDrawable> put(String key, SoftReference<BitmapDrawable> value) {
			return super.put(key, value);
		}

		@Override
		protected boolean removeEldestEntry(Map.Entry<String, SoftReference<BitmapDrawable>> eldest) {
			// Called after each insert, so size() already includes the new entry.
			if (size() > SOFT_CACHE_CAPACITY) {
				Log.v("tag", "Soft Reference limit , purge one");
				return true;
			}
			return false;
		}
	});

	/**
	 * Per instance, unlike the static soft map, so loaders do not share strong entries. LruCache
	 * synchronizes internally, so fetch threads can put into it while the UI thread reads.
	 */
	private LruCache<String, BitmapDrawable> bitmapCache = new LruCache<String, BitmapDrawable>(cacheSize) {
		@Override
		protected void entryRemoved(boolean evicted, String key, BitmapDrawable oldValue, BitmapDrawable newValue) {
			// LruCache calls this on eviction and also on remove() or replacement, and the evicted
			// flag is not checked, so every outgoing drawable lands in the soft map.
			sSoftBitmapCache.put(key, new SoftReference<BitmapDrawable>(oldValue));
		}

		@Override
		protected int sizeOf(String key, BitmapDrawable value) {
			// Size in KB, with a floor of 1 so every entry counts against the budget. A 200x150
			// ARGB_8888 bitmap has 800 row bytes; 800*150/1024 gives 117.
			int bitmapSize = 1;
			Bitmap bitValue = value.getBitmap();
			if (bitValue != null) {
				bitmapSize = bitValue.getRowBytes() * bitValue.getHeight() / 1024;
				if (0 == bitmapSize) {
					bitmapSize = 1;
				}
			}
			return bitmapSize;
		}
	};

	private Context mContext;

	private Bitmap defaultBitmap;
	private Object mPauseWorkLock = new Object();
	/**
	 * Read and written only while holding mPauseWorkLock, which keeps fetchers and setPauseWork in
	 * step.
	 */
	private Boolean mPauseWork = false;

	private Resources mResources;

	public AsyncBitmapLoader(Activity context) {
		mContext = context;
		mResources = context.getResources();
		Log.i("async", "maxsize " + maxMemory + " cacheSize " + cacheSize);

		firstPicWidth = (int) mContext.getResources().getDimension(R.dimen.video_width);
		firstPicHeight = (int) mContext.getResources().getDimension(R.dimen.video_height);
		// Keeps decoding until the field is non-null. An OutOfMemoryError clears it and the loop
		// tries again, so the constructor returns only once a placeholder exists.
		while (mDefaultWorkBitmap == null) {
			try {
				mDefaultWorkBitmap = BitmapFactory.decodeResource(mResources, R.drawable.work_default_bg);
				// Scales and center-crops the background to exactly the video_width by
				// video_height dimension, so placeholders match the size of the fetched
				// thumbnails.
				mDefaultWorkBitmap = ThumbnailUtils.extractThumbnail(mDefaultWorkBitmap, firstPicWidth, firstPicHeight);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				mDefaultWorkBitmap = null;
			}
		}
	}

	/**
	 * Set in the constructor. Fetchers of type 3 and 4 use them as the target thumbnail size.
	 */
	private int firstPicWidth;
	private int firstPicHeight;
	private Bitmap mDefaultWorkBitmap;

	/**
	 * The same View is passed as both the image view and the tag view, so v must be an ImageView
	 * whose own fileIndex tag holds the position.
	 */
	@SuppressLint("HandlerLeak")
	public void loadWorkBitmap(String projectUrl, final View v, final int pos, final int type) {
		BitmapDrawable oldBitmapDrawable = bitmapCache.get(projectUrl);
		if (oldBitmapDrawable != null) {
			Bitmap oldBitmapValue = oldBitmapDrawable.getBitmap();
			// Bitmaps recycled by clearAll are skipped here and fall through to the next cache
			// level or a new fetch.
			if (oldBitmapValue != null && !oldBitmapValue.isRecycled()) {
				((ImageView) v).setImageDrawable(oldBitmapDrawable);
				return;
			}
		}
		SoftReference<BitmapDrawable> softBitmapRef = sSoftBitmapCache.get(projectUrl);
		if (softBitmapRef != null) {
			BitmapDrawable softBitmapDrawable = softBitmapRef.get();
			if (softBitmapDrawable != null) {
				Bitmap softBitmap = softBitmapDrawable.getBitmap();
				if (softBitmap != null && !softBitmap.isRecycled()) {
					((ImageView) v).setImageDrawable(softBitmapDrawable);
					return;
				}
			}
		}

		// Returns false when this view already has a task for the same URL, so repeated binds
		// during scrolling do not start duplicate work.
		if (cancelPotentialWork(projectUrl, (ImageView) v)) {
			final ImageFetcher iFetcher = new ImageFetcher((ImageView) v, projectUrl, type, v, pos);
			// The placeholder carries the task, so getBitmapWorkerTask can later find it from the
			// view alone.
			final AsyncDrawable asyncDrawable = new AsyncDrawable(mResources, mDefaultWorkBitmap, iFetcher);
			((ImageView) v).setImageDrawable(asyncDrawable);
			iFetcher.executeOnExecutor(CustomAsyncTask.DUAL_THREAD_EXECUTOR, new Void[0]);
		}
	}

	@SuppressLint({ "HandlerLeak", "NewApi" })
	public void loadBitmap(final String imageUrl, final int type, final ImageView iv, final View v, final int position) {

		// 加载本地sd卡或内存内的图片
		final BitmapDrawable oldBitmapDrawable = bitmapCache.get(imageUrl);
		if (oldBitmapDrawable != null) {
			Bitmap oldBitmap = oldBitmapDrawable.getBitmap();
			if (oldBitmap != null && !oldBitmap.isRecycled()) {
				iv.setImageDrawable(oldBitmapDrawable);
				return;
			}
		}

		SoftReference<BitmapDrawable> softBitmapRef = sSoftBitmapCache.get(imageUrl);
		if (softBitmapRef != null) {
			BitmapDrawable softBitmapDrawable = softBitmapRef.get();
			if (softBitmapDrawable != null) {
				Bitmap softBitmap = softBitmapDrawable.getBitmap();
				if (softBitmap != null && !softBitmap.isRecycled()) {
					iv.setImageDrawable(softBitmapDrawable);
					return;
				}
			}
		}

		// Decoded lazily and then reused for every type until it is recycled, so whichever type
		// triggers the first decode picks the placeholder image.
		if (defaultBitmap == null || defaultBitmap.isRecycled()) {
			int defaultResId = R.drawable.default_video_bg;
			if (type == 2) {
				defaultResId = R.drawable.default_photo_bg;
			}
			defaultBitmap = BitmapFactory.decodeResource(mContext.getResources(), defaultResId);
		}

		if (cancelPotentialWork(imageUrl, iv)) {
			final ImageFetcher iFetcher = new ImageFetcher(iv, imageUrl, type, v, position);
			final AsyncDrawable asyncDrawable = new AsyncDrawable(mResources, defaultBitmap, iFetcher);
			iv.setImageDrawable(asyncDrawable);
			iFetcher.executeOnExecutor(CustomAsyncTask.DUAL_THREAD_EXECUTOR, new Void[0]);
		}
	}

	/**
	 * With a task for "a.jpg" on the view, a request for "b.jpg" cancels it and returns true,
	 * while a request for "a.jpg" returns false. A view with no task returns true.
	 */
	public static boolean cancelPotentialWork(String url, ImageView imageView) {
		boolean shouldLoad = true;
		final ImageFetcher bitmapWorkerTask = getBitmapWorkerTask(imageView);
		if (bitmapWorkerTask != null) {
			final String bitmapData = bitmapWorkerTask.picPath;
			if (bitmapData == null || !bitmapData.equals(url)) {
				bitmapWorkerTask.cancel(true);
			} else {
				shouldLoad = false;
			}
		}
		return shouldLoad;
	}

	/**
	 * Returns null when the view already shows a final drawable rather than a placeholder, or when
	 * the weak reference has been cleared.
	 */
	private static ImageFetcher getBitmapWorkerTask(ImageView imageView) {
		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				return asyncDrawable.getBitmapWorkerTask();
			}
		}
		return null;
	}

	/**
	 * Setting true affects only tasks that have not yet passed their wait loop. Setting false
	 * wakes every waiting fetcher.
	 */
	public void setPauseWork(boolean pauseWork) {
		synchronized (mPauseWorkLock) {
			mPauseWork = pauseWork;
			if (!mPauseWork) {
				mPauseWorkLock.notifyAll();
			}
		}
	}

	/**
	 * Order matters here: bitmapCache.remove fires entryRemoved, which pushes the entry into the
	 * soft map, and the soft-map step that follows then removes it again.
	 */
	public void clearAll(List<String> filePaths) {
		for (String s : filePaths) {
			BitmapDrawable recycleBitmap = bitmapCache.get(s);
			if (recycleBitmap != null) {
				Bitmap recycleValue = recycleBitmap.getBitmap();
				recycleValue.recycle();
				bitmapCache.remove(s);
			}
			SoftReference<BitmapDrawable> softDrawable = sSoftBitmapCache.get(s);
			if (softDrawable != null) {
				BitmapDrawable softDrawableRecy = softDrawable.get();
				if (softDrawableRecy != null) {
					Bitmap softBitmap = softDrawableRecy.getBitmap();
					if (softBitmap != null && !softBitmap.isRecycled()) {
						softBitmap.recycle();
					}
					sSoftBitmapCache.remove(s);
				}
			}
		}
	}

	class ImageFetcher extends CustomAsyncTask<Void, Void, BitmapDrawable> {
		String picPath;
		ImageView iv;
		int type;
		View view;
		int pos;

		public ImageFetcher(ImageView iv, String picPath, int type, View v, int pos) {
			this.iv = iv;
			this.picPath = picPath;
			this.type = type;
			this.view = v;
			this.pos = pos;
		}

		@Override
		protected BitmapDrawable doInBackground(Void... params) {
			// Wait here if work is paused and the task is not cancelled
			synchronized (mPauseWorkLock) {
				// Cancellation also ends the wait, because onCancelled notifies the same lock and
				// the loop then rechecks isCancelled.
				while (mPauseWork && !isCancelled()) {
					try {
						mPauseWorkLock.wait();
					} catch (InterruptedException e) {
					}
				}
			}
			Bitmap newBitmap = null;
			// Type 1 gives a video thumbnail and type 2 a picture thumbnail at BitmapUtil's own
			// size. Types 3 and 4 use the dimensions read in the constructor. Any other type
			// yields null and nothing is cached.
			if (type == 2) {
				newBitmap = BitmapUtil.createPicThumb(mContext, picPath);
			} else if (type == 1) {
				newBitmap = BitmapUtil.createVideoThumb(mContext, picPath);
			} else if (type == 3) {
				newBitmap = BitmapUtil.createPicThumb(mContext, picPath, firstPicWidth, firstPicHeight);
			} else if (type == 4) {
				newBitmap = BitmapUtil.createVideoThumb(mContext, picPath, firstPicWidth, firstPicHeight);
			}
			BitmapDrawable drawable = null;
			if (newBitmap != null) {
				drawable = new BitmapDrawable(mResources, newBitmap);
				// Cached even if the view has moved on, so a later bind for this path hits the
				// LruCache.
				bitmapCache.put(picPath, drawable);
			}
			return drawable;

		}

		@Override
		protected void onPostExecute(BitmapDrawable result) {
			super.onPostExecute(result);

			// The fileIndex tag must hold an integer string; a missing tag throws here.
			int viewPos = Integer.valueOf(view.getTag(R.string.fileIndex).toString());
			if (isCancelled()) {
				result = null;
			}
			// A recycled list row may now show another position. In that case the result stays
			// cached but is not drawn.
			if (pos == viewPos && result != null) {
				iv.setImageDrawable(result);
			}
		}

		private ImageView getAttachedImageView() {
			ImageView imageView = iv;
			final ImageFetcher bitmapWorkerTask = getBitmapWorkerTask(imageView);
			if (this == bitmapWorkerTask) {
				return imageView;
			}
			return null;
		}

		@Override
		protected void onCancelled(BitmapDrawable result) {
			super.onCancelled(result);
			synchronized (mPauseWorkLock) {
				// Wakes fetchers blocked in doInBackground so they can recheck their own cancel
				// and pause state.
				mPauseWorkLock.notifyAll();
			}

		}
	}

	private static class AsyncDrawable extends BitmapDrawable {
		/**
		 * Weak, so the placeholder does not keep a finished or abandoned task alive.
		 */
		private final WeakReference<ImageFetcher> bitmapWorkerTaskReference;

		public AsyncDrawable(Resources res, Bitmap bitmap, ImageFetcher bitmapWorkerTask) {
			super(res, bitmap);
			bitmapWorkerTaskReference = new WeakReference<ImageFetcher>(bitmapWorkerTask);
		}

		public ImageFetcher getBitmapWorkerTask() {
			return bitmapWorkerTaskReference.get();
		}
	}
}
