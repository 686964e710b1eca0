/*
 * Draws a photo cached on external storage inside a gray stroked frame; while that cache file is
 * absent, it draws a placeholder background with a centered placeholder icon instead. Callers set
 * mPhotoURL, and each draw maps it to a cache file path and checks whether that file exists. The
 * photo and the placeholder background are decoded into soft references, so later draws reuse them
 * until the garbage collector clears them.
 */
package com.cynerel.daily.know.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.cynerel.daily.know.R;
import com.cynerel.daily.know.globle.AppConstants;

import java.io.File;
import java.lang.ref.SoftReference;

public class BorderDrawable extends BitmapDrawable {

	/**
	 * One paint serves both the frame and the bitmaps; its stroke style affects only drawRect, and
	 * the filter and dither flags smooth bitmaps scaled into the bounds.
	 */
	protected Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

	private Context mContext;
	protected int mBorder;
	private int density;
	public SoftReference<Bitmap> mSRBitmap;
	private SoftReference<Bitmap> mSRLoadingBG;
	public String mPhotoURL;

	public BorderDrawable(Context context) {
		mContext = context;
		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		// Truncated to an int, so a density of 1.5 stores 1, while mBorder is computed from the
		// float: 2 * 1.5 gives 3 pixels.
		density = (int) metrics.density;
		mBorder = (int) (2 * metrics.density);
		mPaint.setColor(Color.GRAY);
		mPaint.setStyle(Paint.Style.STROKE);
	}

	@Override
	public void draw(Canvas canvas) {
		// With no URL set nothing is drawn, not even the base bitmap.
		if (mPhotoURL != null) {
			String mPhotoFolderPath = new StringBuilder().append(
					Environment.getExternalStorageDirectory().getAbsolutePath())
					.append(AppConstants.ROOT_FOLDER_PATH).toString();

			// The index keeps the slash, so a URL ending in photos/a.jpg yields lastName /a.jpg
			// and a cache path of the root folder plus /a.jpg.cach; a URL with no slash is used
			// whole.
			int index = mPhotoURL.lastIndexOf("/");
			if (index == -1) {
				index = 0;
			}
			String lastName = mPhotoURL.substring(index);
			String mPhotoPath = new StringBuilder().append(mPhotoFolderPath)
					.append(lastName).append(".cach").toString();

			File mFile = new File(mPhotoPath);
			Rect mRect = getBounds();
			if (mFile.exists()) {// 绘制对应bitmap
				super.draw(canvas);
				// Decodes again whenever the soft reference was never set or has been cleared
				// under memory pressure.
				if (mSRBitmap == null || mSRBitmap.get() == null) {
					mSRBitmap = new SoftReference<Bitmap>(
							BitmapFactory.decodeFile(mPhotoPath));
				}

				Bitmap mDrawable = mSRBitmap.get();
				if (mDrawable != null) {
					// The frame lies mBorder pixels outside the bounds on every side, so it shows
					// only where the canvas is not clipped to the bounds.
					canvas.drawRect(mRect.left - mBorder, mRect.top - mBorder,
							mRect.right + mBorder, mRect.bottom + mBorder,
							mPaint);
					canvas.drawBitmap(mDrawable, null, mRect, mPaint);
				}

			} else {
				super.draw(canvas);
				canvas.drawRect(mRect.left - mBorder, mRect.top - mBorder,
						mRect.right + mBorder, mRect.bottom + mBorder, mPaint);
				if (mSRLoadingBG == null || mSRLoadingBG.get() == null) {
					mSRLoadingBG = new SoftReference<Bitmap>(
							BitmapFactory.decodeResource(mContext
									.getResources(),
									R.drawable.placeholder_bg));
				}
				Bitmap mLoadingBG = mSRLoadingBG.get();
				// The icon is decoded on every draw, unlike the background, and is drawn at its
				// own size; its left edge is centerX minus half its width, so centerX 200 and
				// width 48 give 176.
				Bitmap mLoading = BitmapFactory.decodeResource(
						mContext.getResources(), R.drawable.image_placeholder);
				canvas.drawBitmap(mLoadingBG, null, mRect, mPaint);
				canvas.drawBitmap(mLoading,
						mRect.centerX() - (mLoading.getWidth() >> 1),
						mRect.centerY() - (mLoading.getHeight() >> 1),
						mPaint);
			}
		}
	}
}
