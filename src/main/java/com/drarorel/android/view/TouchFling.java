package com.drarorel.android.view;

import android.os.Handler;
import android.os.Message;

import com.drarorel.android.util.SwipeEvent;
import com.drarorel.android.util.SwipeGesture;

/**
 * Turns horizontal swipes into messages for a handler: what is the code given at construction,
 * arg1 is 0 for a swipe to the left (next) and 1 for a swipe to the right (previous), and obj is
 * the SwipeEvent with the start and end points.
 */
public class TouchFling implements SwipeGesture.OnSwipeGestureListener {
	public static final int SWIPE_LEFT = 0;
	public static final int SWIPE_RIGHT = 1;

	private Handler mHandler;
	private int mWhat;

	public TouchFling(Handler handler, int what) {
		mHandler = handler;
		mWhat = what;
	}

	@Override
	public void swipeLeft(SwipeEvent e) {
		sendFling(SWIPE_LEFT, e);
	}

	@Override
	public void swipeRight(SwipeEvent e) {
		sendFling(SWIPE_RIGHT, e);
	}

	private void sendFling(int direction, SwipeEvent e) {
		Message msg = mHandler.obtainMessage();
		msg.what = mWhat;
		msg.arg1 = direction;
		msg.obj = e;
		mHandler.sendMessage(msg);
	}
}
