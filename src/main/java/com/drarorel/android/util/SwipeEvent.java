package com.drarorel.android.util;

/**
 * A horizontal swipe: where the finger went down (x1, y1) and where it left (x2, y2), in the
 * coordinates of the touched window.
 */
public class SwipeEvent {
	private float mX1, mY1, mX2, mY2;

	public SwipeEvent(float x1, float y1, float x2, float y2) {
		mX1 = x1;
		mY1 = y1;
		mX2 = x2;
		mY2 = y2;
	}

	public float getX1() {
		return mX1;
	}

	public float getY1() {
		return mY1;
	}

	public float getX2() {
		return mX2;
	}

	public float getY2() {
		return mY2;
	}
}
