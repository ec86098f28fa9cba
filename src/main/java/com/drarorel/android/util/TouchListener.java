/*
 * Turns a view's raw touch events into swipe and long-click callbacks, measured from the
 * ACTION_DOWN point. A horizontal move past MIN_DISTANCE calls swipeLeft or swipeRight plus
 * touchUp at most once per touch. A vertical move only records UP or DOWN, with no callback. In
 * TYPE_LONG_CLICK mode, a timer started at down posts to mHandler after LONG_CLICK_INTERVAL ms if
 * no gesture was recognised, and the handler calls onLongClick. mBackType is shared by touch
 * events, the timer thread and the handler.
 */
package com.drarorel.android.util;

import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import com.drarorel.android.cajviewercloud.MainActivity;

import java.util.Timer;
import java.util.TimerTask;

public class TouchListener implements View.OnTouchListener {
	public final static int TYPE_NORMAL = 0;
	public final static int TYPE_LONG_CLICK = 1;
	private int mTouchFirstX;
	private int mTouchFirstY;
	private int mTouchStatus = NULL;
	/**
	 * Pixel threshold before scaling; initial multiplies it by the screen scale, e.g. 60 at scale
	 * 1.5 becomes 90.
	 */
	private int MIN_DISTANCE = 60;
	private int MIN_DISTANCE_TIME = 600;
	public final static int NULL = 0;
	public final static int LEFT = 1;
	public final static int RIGHT = 2;
	public final static int UP = 3;
	public final static int DOWN = 4;
	public final static int LONG_CLICK = 5;
	
	/**
	 * Gesture recognised in the current touch, one of NULL, LEFT, RIGHT, UP, DOWN or LONG_CLICK;
	 * reset on each ACTION_DOWN.
	 */
	private int mBackType;
	private int mType = TYPE_NORMAL ;
	private final int LONG_CLICK_INTERVAL = 1000;
	final float TAN = (float)(1.0);
	
	public interface OnSwipeGestureListener {
		public void swipeLeft(float distance);

		public void swipeRight(float distance);
		
		public void swipeUp(float distance);

		public void swipeDown(float distance);
		
		public void onLongClick(View v);
		
		public void touchUp( int status, float distanceX, float distanceY );
	}

	View mView;
	OnSwipeGestureListener mListener;

	public TouchListener(OnSwipeGestureListener listener) {
		mListener = listener;
		initial();
	}
	public TouchListener(OnSwipeGestureListener listener, int _type) {
		mListener = listener;mType = _type;
		initial();
	}
	
	private void initial(){
		// Runs once per constructor, so each listener scales the base value exactly once.
		MIN_DISTANCE = (int) (MIN_DISTANCE * MainActivity.GetScreenInfomation().getScale());
	}
	private final int LONG_CLICK_MSG = 0;
	/**
	 * The timer task runs on the timer's thread; posting through this handler moves onLongClick
	 * onto the looper of the thread that built the listener.
	 */
	Handler mHandler = new Handler(){
    	public void handleMessage(Message msg) {
    		switch(msg.what){
    		case LONG_CLICK_MSG:
    			// Marking LONG_CLICK makes the following ACTION_UP return true, consuming it.
    			mBackType = LONG_CLICK;
    			if(mView != null) mListener.onLongClick(mView);
    			break;
    		}
    	}
    };
	Timer mTimer = null;
	TaskLongClick mTask = null;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mTouchFirstX = (int) event.getX();
			mTouchFirstY = (int) event.getY();
			mBackType = NULL;
			if( mType == TYPE_LONG_CLICK ){
				mView = v;
				// Daemon timer; the task cancels it after its first run, so the periodic schedule
				// fires at most once.
				mTimer = new Timer(true);
				mTask = new TaskLongClick();
				mTimer.schedule(mTask, LONG_CLICK_INTERVAL, LONG_CLICK_INTERVAL);
			}
			break;
		case MotionEvent.ACTION_UP:
			stopTimer();
			// Consumes the up after a horizontal swipe or long click; vertical or no gesture
			// returns false.
			if( mBackType != NULL && mBackType != UP && mBackType != DOWN ) return true;
			break;
		case MotionEvent.ACTION_MOVE:
			float distanceX = Math.abs( event.getX() - mTouchFirstX);
			float distanceY = Math.abs( event.getY() - mTouchFirstY);
			do{
				// E.g. with MIN_DISTANCE 90, dx 100 and dy 40 is horizontal with a negative X
				// delta, so LEFT. Equal distances match neither branch.
				if( distanceX > MIN_DISTANCE || distanceY > MIN_DISTANCE ){
					if( distanceX > distanceY ){
						// Once any gesture is recorded, including UP or DOWN, later horizontal
						// movement fires nothing.
						if( mBackType != NULL ) break;
						
						if ((event.getX() - mTouchFirstX) < 0) {
							mBackType = LEFT;
							mListener.swipeLeft(distanceX);
						} else {
							mBackType = RIGHT;
							mListener.swipeRight(distanceX);
						}
						mListener.touchUp(mBackType, distanceX, distanceY);
						return true;
					}else if( distanceX < distanceY ){
						// Vertical direction may flip between UP and DOWN, but never overrides
						// LEFT, RIGHT or LONG_CLICK.
						if( mBackType == UP || mBackType == DOWN || mBackType == NULL ){
							if ((event.getY() - mTouchFirstY) < 0) {
								mBackType = UP;
							} else {
								mBackType = DOWN;
							}
						}
					}
				}
			}while(false);
			break;
		case MotionEvent.ACTION_CANCEL:
			// Cancel reports NULL with zero distances.
			mListener.touchUp(NULL, 0, 0);
			stopTimer();
			break;
		}
		return false;
	}
	
	private void stopTimer(){
		// Copied to a local because the timer task may set mTimer to null on its own thread.
		Timer timer = mTimer;
		if( timer != null ) timer.cancel();
	}
	// Fires a long click once the interval passes with no gesture recognised
	private class TaskLongClick extends TimerTask {
		public void run() {
			do{
				// Sends nothing if a gesture was recognised within the interval; the timer is
				// cancelled either way.
				if(mBackType != NULL) break;
				Message message = new Message();
				message.what = LONG_CLICK_MSG;
				mHandler.sendMessage(message);
			}while(false);
			mTimer.cancel(); 
			mTimer = null;
		}   
	}
	
}
