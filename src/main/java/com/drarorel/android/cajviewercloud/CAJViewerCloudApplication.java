package com.drarorel.android.cajviewercloud;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.List;

/**
 * Every BaseActivity adds itself to mActivityList in onCreate and removes itself in onDestroy, so
 * finishActivitys can close all of them when the app quits or restarts.
 */
public class CAJViewerCloudApplication extends Application {
	public static List<Activity> mActivityList = new ArrayList<Activity>();

	public static void finishActivitys() {
		// A copy is walked, since a finished activity removes itself from the list.
		List<Activity> list = new ArrayList<Activity>(mActivityList);
		for (Activity activity : list) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}
}
