package com.drarorel.android.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class ErrorUtil {
	private Context mContext;

	public ErrorUtil(Context context) {
		mContext = context;
	}

	/**
	 * The versionName of the app's manifest, "" when it cannot be read.
	 */
	public String getVersionName() {
		try {
			String name = mContext.getPackageManager().getPackageInfo(
					mContext.getPackageName(), 0).versionName;
			return name == null ? "" : name;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
