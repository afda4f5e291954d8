/*
 * Holds one list thumbnail. loadBitmap decodes an image file at a power-of-two reduction and
 * loadVieoThumb takes a video frame; both hand the result to setScaled, which stretches it to the
 * size given by setBmpSize and marks it loaded. Call setBmpSize before either load, since sampling
 * and scaling read that size. finalize recycles the bitmap and clears the flag.
 */
package com.cysaza.qditorvixww.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

/**
 * 列表缩略图的持有者（工程截图或视频帧），按需加载、释放
 */
public class BitmapView {
	private final String mPath;
	private int mWidth, mHeight;
	public boolean mLoad = false;
	public Bitmap mBmp;

	public BitmapView(String path) {
		mPath = path;
	}

	public void setBmpSize(int w, int h) {
		mWidth = w;
		mHeight = h;
	}

	public void loadBitmap() {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(mPath, opts);
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = 1;
		// Doubles the sample while halving again still covers the target. For example, a 4000x3000
		// file for 200x150 ends at 16, decoding about 250x187.
		while (opts.outWidth / (opts.inSampleSize * 2) >= mWidth
				&& opts.outHeight / (opts.inSampleSize * 2) >= mHeight) {
			opts.inSampleSize *= 2;
		}
		setScaled(BitmapFactory.decodeFile(mPath, opts));
	}

	public void reloadBitmap() {
		finalize();
		loadBitmap();
	}

	public void loadVieoThumb() {
		setScaled(ThumbnailUtils.createVideoThumbnail(mPath, MediaStore.Images.Thumbnails.MINI_KIND));
	}

	private void setScaled(Bitmap bmp) {
		if (bmp != null && (bmp.getWidth() != mWidth || bmp.getHeight() != mHeight)) {
			Bitmap scaled = Bitmap.createScaledBitmap(bmp, mWidth, mHeight, true);
			if (scaled != bmp) {
				bmp.recycle();
			}
			bmp = scaled;
		}
		mBmp = bmp;
		mLoad = true;
	}

	@Override
	public void finalize() {
		if (mBmp != null) {
			mBmp.recycle();
			mBmp = null;
		}
		mLoad = false;
	}
}
