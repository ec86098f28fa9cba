package com.drarorel.android.util;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.drarorel.android.cajviewercloud.MainActivity;

/**
 * Gesture listener that reports horizontal flings: finger moved left gives swipeLeft, moved right
 * gives swipeRight. A fling counts when it travels more than MIN_DISTANCE dp sideways, more than
 * twice as far as up or down, faster than MIN_VELOCITY dp per second. Only a reported fling is
 * consumed; every other event passes on.
 */
public class SwipeGesture implements GestureDetector.OnGestureListener {
	public interface OnSwipeGestureListener {
		public void swipeLeft(SwipeEvent e);

		public void swipeRight(SwipeEvent e);
	}

	private static final int MIN_DISTANCE = 60;
	private static final int MIN_VELOCITY = 200;
	private static final float TAN = 2.0f;

	private OnSwipeGestureListener mListener;
	private float mMinDistance;
	private float mMinVelocity;

	public SwipeGesture(OnSwipeGestureListener listener) {
		mListener = listener;
		float scale = MainActivity.GetScreenInfomation().getScale();
		mMinDistance = MIN_DISTANCE * scale;
		mMinVelocity = MIN_VELOCITY * scale;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (e1 == null || e2 == null) {
			return false;
		}
		float dx = e2.getX() - e1.getX();
		float dy = e2.getY() - e1.getY();
		if (Math.abs(dx) > mMinDistance && Math.abs(dx) > Math.abs(dy) * TAN
				&& Math.abs(velocityX) > mMinVelocity) {
			SwipeEvent event = new SwipeEvent(e1.getX(), e1.getY(), e2.getX(), e2.getY());
			if (dx < 0) {
				mListener.swipeLeft(event);
			} else {
				mListener.swipeRight(event);
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}
}
