/*
 * Shows a thumbnail for each ResInfo. It prefers a file path recorded in the database, which is
 * decoded on the calling thread. Otherwise a ResFetcher downloads resInfo.resThumb, saves it as a
 * PNG under StorageUtil.PICTURE_DOWNLOAD and records that path, so the next call takes the local
 * branch. A ResAsyncDrawable placeholder links each view to its task. Duplicate requests are
 * detected by thumbnail URL, and results are drawn only if the view still holds that task's
 * placeholder. Fetchers wait on mPauseWorkLock while setPauseWork(true) holds.
 */
package com.cysaza.qditorvix.asynctask;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.cysaza.qditorvix.R;
import com.cysaza.qditorvix.bean.ResInfo;
import com.cysaza.qditorvix.sqlite.DBService;
import com.cysaza.qditorvix.util.BitmapUtil;
import com.cysaza.qditorvix.util.StorageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AsyncResThumbLoader {
	private Context mContext;

	private Bitmap defaultBitmap;
	private Object mPauseWorkLock = new Object();
	private Boolean mPauseWork = false;

	private Resources mResources;

	public AsyncResThumbLoader(Context context) {
		mContext = context;
		mResources = context.getResources();
		// For a new instance the field is always null here, so construction always decodes the
		// photo placeholder.
		if (defaultBitmap == null || defaultBitmap.isRecycled()) {
			int defaultResId = R.drawable.default_photo_bg;

			defaultBitmap = BitmapFactory.decodeResource(mContext.getResources(), defaultResId);
		}
	}

	/**
	 * Opens and closes a DBService for each lookup, on the caller's thread.
	 */
	private String getPicturePathFromDB(long id) {
		DBService service = new DBService(mContext);
		String picturePath = service.getPicturePathById(id);
		service.close();
		return picturePath;
	}

	public void loadResThumbFromNet(final ResInfo resInfo, final ImageView iv) {
		// 先从缓存中读取
		final String picturePath = getPicturePathFromDB(resInfo.id);
		File file = new File(picturePath);
		// 加载本地sd卡是否有缓存的图片
		if (!TextUtils.isEmpty(picturePath) && file.exists()) {
			Bitmap bitmapLocal = BitmapFactory.decodeFile(picturePath);
			BitmapDrawable loadedDrawable = new BitmapDrawable(mResources, bitmapLocal);
			iv.setImageDrawable(loadedDrawable);
		} else {

			// Keyed on the thumbnail URL. A view already fetching the same URL starts nothing new.
			if (cancelResPotentialWork(resInfo.resThumb, iv)) {
				final ResFetcher iFetcher = new ResFetcher(iv, resInfo);
				final ResAsyncDrawable asyncDrawable = new ResAsyncDrawable(mResources, defaultBitmap, iFetcher);
				iv.setImageDrawable(asyncDrawable);
				iFetcher.executeOnExecutor(CustomAsyncTask.DUAL_THREAD_EXECUTOR, new Void[0]);
			}
		}
	}

	/**
	 * With a task for URL "a" on the view, a request for "b" cancels it and returns true, while a
	 * request for "a" returns false. A view with no task returns true.
	 */
	public static boolean cancelResPotentialWork(String url, ImageView imageView) {
		boolean shouldLoad = true;
		final ResFetcher bitmapWorkerTask = getResBitmapWorkerTask(imageView);
		if (bitmapWorkerTask != null) {
			final String bitmapData = bitmapWorkerTask.resInfo.resThumb;
			if (bitmapData == null || !bitmapData.equals(url)) {
				bitmapWorkerTask.cancel(true);
			} else {
				shouldLoad = false;
			}
		}
		return shouldLoad;
	}

	public void setPauseWork(boolean pauseWork) {
		synchronized (mPauseWorkLock) {
			mPauseWork = pauseWork;
			if (!mPauseWork) {
				mPauseWorkLock.notifyAll();
			}
		}
	}

	public void clearAll(List<ResInfo> resLists) {
		for (int i = 0; i < resLists.size(); i++) {
			ResInfo resInfo = resLists.get(i);
			if (resInfo.type != ResInfo.ANIM) {
				// Entries are keyed by thumbnail URL. ANIM resources are skipped because
				// ResFetcher never produces a bitmap for them.
				SoftReference<BitmapDrawable> softBitDrawable = sSoftBitmapCache.get(resInfo.resThumb);
				if (softBitDrawable != null) {
					BitmapDrawable bitmapDrawable = softBitDrawable.get();
					if (bitmapDrawable != null) {
						Bitmap currentBitmap = bitmapDrawable.getBitmap();
						if (currentBitmap != null && !currentBitmap.isRecycled()) {
							currentBitmap.recycle();
							sSoftBitmapCache.remove(resInfo.resThumb);
						}
					}
				}
			}
		}
	}

	class ResFetcher extends CustomAsyncTask<Void, Void, BitmapDrawable> {
		ResInfo resInfo;
		ImageView iv;

		public ResFetcher(ImageView iv, ResInfo resInfo) {
			this.iv = iv;
			this.resInfo = resInfo;
		}

		@Override
		protected BitmapDrawable doInBackground(Void... params) {
			// Wait here if work is paused and the task is not cancelled
			synchronized (mPauseWorkLock) {
				// Cancellation also ends the wait, since onCancelled notifies this lock.
				while (mPauseWork && !isCancelled()) {
					try {
						mPauseWorkLock.wait();
					} catch (InterruptedException e) {
					}
				}
			}
			BitmapDrawable drawable = null;
			// ANIM resources return null without a download, so their placeholder stays.
			if (resInfo.type != ResInfo.ANIM) {
				Bitmap newBitmap = BitmapUtil.getBitmapFromUrl(resInfo.resThumb);
				drawable = new BitmapDrawable(mResources, newBitmap);
				// Creates the download directory before the first write.
				File rootDir = new File(StorageUtil.PICTURE_DOWNLOAD);
				if (!rootDir.exists()) {
					rootDir.mkdirs();
				}
				File file = new File(StorageUtil.PICTURE_DOWNLOAD, resInfo.name + ".png");
				FileOutputStream fos = null;
				try {
					// Rejects names that resolve outside the download directory, such as "../x".
					// The thrown IOException reaches the catch, so the result becomes null.
					if (!file.getCanonicalPath().startsWith(rootDir.getCanonicalPath() + File.separator)) {
						throw new IOException("Invalid resource name: " + resInfo.name);
					}
					fos = new FileOutputStream(file);
					// PNG is lossless, so the quality argument of 100 has no effect on the output.
					newBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
					DBService service = new DBService(mContext);
					// Recording the absolute path is what makes later loadResThumbFromNet calls
					// find the local file.
					service.insertPicturePath(resInfo, file.getAbsolutePath());
					service.close();
				} catch (Exception e) {
					e.printStackTrace();
					// Any failure while saving or recording also drops the drawable, so nothing is
					// shown for this request.
					drawable = null;
				} finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}

			} else {
				drawable = null;
			}
			return drawable;
		}

		@Override
		protected void onPostExecute(BitmapDrawable result) {
			super.onPostExecute(result);
			if (isCancelled()) {
				result = null;
			}
			// Draws only if the view still holds this task's placeholder; a newer request or a
			// local hit takes precedence.
			ImageView imageView = getAttachedResImageView();
			if (result != null && imageView != null) {
				imageView.setImageDrawable(result);
			}
		}

		@Override
		protected void onCancelled(BitmapDrawable result) {
			super.onCancelled(result);
			synchronized (mPauseWorkLock) {
				mPauseWorkLock.notifyAll();
			}

		}

		private ImageView getAttachedResImageView() {
			ImageView imageView = iv;
			final ResFetcher bitmapWorkerTask = getResBitmapWorkerTask(imageView);
			if (this == bitmapWorkerTask) {
				return imageView;
			}
			return null;
		}
	}

	private static class ResAsyncDrawable extends BitmapDrawable {
		/**
		 * Weak, so the placeholder does not keep the task alive.
		 */
		private final WeakReference<ResFetcher> bitmapWorkerTaskReference;

		public ResAsyncDrawable(Resources res, Bitmap bitmap, ResFetcher bitmapWorkerTask) {
			super(res, bitmap);
			bitmapWorkerTaskReference = new WeakReference<ResFetcher>(bitmapWorkerTask);
		}

		public ResFetcher getResBitmapWorkerTask() {
			return bitmapWorkerTaskReference.get();
		}
	}

	private static ResFetcher getResBitmapWorkerTask(ImageView imageView) {
		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();
			if (drawable instanceof ResAsyncDrawable) {
				final ResAsyncDrawable asyncDrawable = (ResAsyncDrawable) drawable;
				return asyncDrawable.getResBitmapWorkerTask();
			}
		}
		return null;
	}

	private static final int SOFT_CACHE_CAPACITY = 20;
	@SuppressWarnings("serial")
	private static final LinkedHashMap<String, SoftReference<BitmapDrawable>> sSoftBitmapCache = new LinkedHashMap<String, SoftReference<BitmapDrawable>>() {
		@Override
		public SoftReference<BitmapDrawable> put(String key, SoftReference<BitmapDrawable> value) {
			Log.i("AsyncResThumbLoader", "SoftReference  put");
			return super.put(key, value);
		}

		@Override
		protected boolean removeEldestEntry(Map.Entry<String, SoftReference<BitmapDrawable>> eldest) {
			return super.removeEldestEntry(eldest);
		}
	};
}
