/*
 * Shows a full-screen splash image and lets other code close it through a static handler. onCreate
 * stores this activity's handler in msHandler. It then picks a landscape image when MainActivity's
 * screen information reports a large screen not in portrait, and a portrait image otherwise. A
 * bitmap from UserData with its own background colour is preferred over the bundled drawable.
 * Finish posts FINISH through whichever handler is stored, so it does nothing before onCreate or
 * after onDestroy has cleared it.
 */
package com.drarorel.android.cajviewercloud;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.drarorel.android.data.UserData;

public class SplashActivity extends BaseActivity {
	private static final int FINISH = 1;
	/**
	 * Set in onCreate and cleared in onDestroy; it is the only route by which the static Finish
	 * reaches a live splash activity.
	 */
	static Handler msHandler = null;

	Bitmap mSplashBitmap = null;
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only FINISH closes the activity; any other message code falls through and is
			// ignored.
			switch (msg.what) {
			case FINISH:
				finish();
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Cleared first, so a Finish call made during teardown no longer posts to this activity.
		msHandler = null;
		ImageView image = (ImageView) findViewById(R.id.splash);
		image.setImageBitmap(null);
		image.setBackgroundResource(0);
		// The bitmap is recycled only after the ImageView has dropped its reference, because
		// drawing a recycled bitmap fails.
		if (mSplashBitmap != null) {
			mSplashBitmap.recycle();
			mSplashBitmap = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		msHandler = mHandler;
		/** 设置全屏模式 */
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature above must run before setContentView, or the no-title request is
		// rejected.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		/** 加载启动页面 */
		setContentView(R.layout.splash);
		ImageView image = (ImageView) findViewById(R.id.splash);
		int backcolor = 0;
		int id = 0;
		if (MainActivity.mScreenInfomation.isLarge()
				&& MainActivity.mScreenInfomation.getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
			backcolor = UserData.getSplashBackColor(true);
			// A back colour of 0 means no custom splash, so no bitmap is fetched and the bundled
			// landscape image is used.
			if (backcolor != 0)
				mSplashBitmap = UserData.getSplashBitmap(true,
						MainActivity.mScreenInfomation.getWidth(),
						MainActivity.mScreenInfomation.getHeight());
			id = R.drawable.start_image_landscope;
		} else {
			backcolor = UserData.getSplashBackColor(false);
			if (backcolor != 0)
				mSplashBitmap = UserData.getSplashBitmap(false,
						MainActivity.mScreenInfomation.getWidth(),
						MainActivity.mScreenInfomation.getHeight());
			id = R.drawable.start_image;
		}

		// mSplashBitmap stays null when the colour is 0 or UserData returns no bitmap; in both
		// cases the resource id chosen above is decoded and shown as the background.
		if (mSplashBitmap != null) {
			image.setImageBitmap(mSplashBitmap);
			image.setBackgroundColor(backcolor);
		} else {
			BitmapDrawable drawable = new BitmapDrawable(
					getResources(),
					BitmapFactory.decodeResource(getResources(), id));
			image.setBackgroundDrawable(drawable);
		}
	}

	public static void Finish() {
		// The field is read once into a local, so clearing it after the null check cannot cause a
		// null dereference.
		Handler handler = msHandler;
		if (handler != null)
			handler.sendEmptyMessage(FINISH);
	}
}
