package com.drarorel.android.util;

import android.content.Context;
import android.os.Build;
import android.util.Log;

/**
 * Logs an uncaught exception with the app version and the device, then hands it to the handler
 * that was the default before this one, which ends the process as usual.
 */
public class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "UncaughtException";
	private Context mContext;
	private Thread.UncaughtExceptionHandler mDefaultHandler;

	public UncaughtExceptionHandler(Context context) {
		mContext = context;
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		// MainActivity installs one per onCreate; a new one takes over the original handler
		// instead of wrapping the old one, so each crash is logged once.
		if (mDefaultHandler instanceof UncaughtExceptionHandler) {
			mDefaultHandler = ((UncaughtExceptionHandler) mDefaultHandler).mDefaultHandler;
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e(TAG, "version " + new ErrorUtil(mContext).getVersionName() + ", android "
				+ Build.VERSION.RELEASE + ", " + Build.MANUFACTURER + " " + Build.MODEL
				+ ", thread " + thread.getName(), ex);
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
}
