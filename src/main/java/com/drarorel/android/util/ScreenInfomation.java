package com.drarorel.android.util;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Point;
import android.util.DisplayMetrics;

/**
 * Screen facts for layout code. Sizes that follow rotation (width, height, configuration) are
 * read from the activity's resources at each call; refresh reads the rest again: the density and
 * whether the screen counts as large (tablet layout).
 */
public class ScreenInfomation {
	private Activity mActivity;
	private float mScale = 1.0f;
	private boolean mLarge = false;

	public ScreenInfomation(Activity activity) {
		mActivity = activity;
	}

	public void refresh() {
		DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();
		mScale = dm.density;
		int size = getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		mLarge = size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public boolean isLarge() {
		return mLarge;
	}

	public Configuration getConfiguration() {
		return mActivity.getResources().getConfiguration();
	}

	public float getScale() {
		return mScale;
	}

	/**
	 * Width of the app's window in pixels.
	 */
	public int getWidth() {
		return mActivity.getResources().getDisplayMetrics().widthPixels;
	}

	public int getHeight() {
		return mActivity.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * Full width of the screen in pixels, system bars included, in the current orientation.
	 */
	@SuppressWarnings("deprecation")
	public int getScreenWidth() {
		Point size = new Point();
		mActivity.getWindowManager().getDefaultDisplay().getRealSize(size);
		return size.x;
	}

	public int getWidthDP() {
		return (int) (getWidth() / mScale);
	}

	public int dpToPx(int dp) {
		return (int) (dp * mScale + 0.5f);
	}
}
