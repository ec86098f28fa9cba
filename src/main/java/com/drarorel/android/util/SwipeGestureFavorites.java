package com.drarorel.android.util;

/**
 * Swipe callbacks of the bookshelf: left goes to the next class, right to the previous one. The
 * listener is the one SwipeGesture reports to, so a SwipeGesture can drive it.
 */
public class SwipeGestureFavorites {
	public interface OnSwipeGestureListener extends SwipeGesture.OnSwipeGestureListener {
	}
}
