/*
 * Shared base for the app's activities: it adds each instance to
 * CAJViewerCloudApplication.mActivityList while it is alive and drives the heartbeat timer kept in
 * MainActivity's static fields. The static flags applicationRun and hasSendStop are shared by
 * every subclass. Only the first onStart after the app comes to the foreground creates a timer.
 * Only one onStop per trip to the background cancels it, and only when the top task no longer
 * shows one of the app's activities.
 */
package com.drarorel.android.cajviewercloud;

import android.app.ActivityManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import java.util.List;
import java.util.Timer;

public class BaseActivity extends FragmentActivity{

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		CAJViewerCloudApplication.mActivityList.add(this);
		
	}
	
	protected void onResume() {
		super.onResume();
	}

	public static boolean applicationRun=false;
	public static boolean hasSendStop=false;

	@Override
	protected void onStart()
	{
		super.onStart();
		if(!applicationRun)
		{
			
			applicationRun = true;
			hasSendStop = false;
			MainActivity.resetHeartBeatHandler();
			// A cancelled java.util.Timer cannot be scheduled again, so each return to the
			// foreground needs a fresh timer and task.
			MainActivity.mHeartBeatTimer = new Timer();
			MainActivity.mHeartBeatTimeTask = new MainActivity.HeartBeatTimerTask();
			// Delay and period are both mLocalInterval, so the first beat fires one interval after
			// start, not at once.
			MainActivity.mHeartBeatTimer .schedule( MainActivity.mHeartBeatTimeTask, MainActivity.mLocalInterval, MainActivity.mLocalInterval );
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		CAJViewerCloudApplication.mActivityList.remove(this);		
	}

	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onStop()
	{
		super.onStop();
		if(!hasSendStop)
		{
			// The app went to the background: stop the heartbeat once
			if(!isOurActivityRun())
			{	
				applicationRun=false;
				hasSendStop = true;
				if(MainActivity.mHeartBeatTimer != null)
					MainActivity.mHeartBeatTimer.cancel();
				
				MainActivity.postHeartBeatHandler();
				
			}
		}

	}
	
	public boolean isOurActivityRun(){
	      ActivityManager mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
	      boolean isRun=false;
	      // Only the most recent task is checked. Its top activity counts as ours when the class
	      // name contains the app package or the FBReader class. A null or empty list is also
	      // treated as ours.
	      List<ActivityManager.RunningTaskInfo> runningTaskInfos = mActivityManager.getRunningTasks(1);
	      if(runningTaskInfos!=null && runningTaskInfos.size()>0)
	      {
	    	  ActivityManager.RunningTaskInfo runnintTaskInfo = runningTaskInfos.get(0);
	    	  if(!(runnintTaskInfo.topActivity.getClassName().toString().contains("com.drarorel.android.cajviewercloud")
	    			  ||runnintTaskInfo.topActivity.getClassName().toString().contains("org.geometerplus.android.fbreader.FBReader")))
	    		  isRun=false;
	    	  else isRun=true;
	      }
	      else isRun=true;
	      return isRun;
	 }	
	
}
