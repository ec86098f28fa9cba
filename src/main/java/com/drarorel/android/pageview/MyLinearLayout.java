package com.drarorel.android.pageview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.LinearLayout;

import com.drarorel.android.cajviewercloud.PageRender;

/**
 * Touches go to view1 first, and view1 must be set before any touch arrives. What view1 leaves
 * unconsumed becomes pinch scaling, and horizontal drags fire the swipe callbacks.
 */
public class MyLinearLayout extends LinearLayout {
	public static String TAG = "MyLinearLayout";

	public ScaleGestureDetector scaleGestureDetector;

	public PageRender.MyView view1;

	static final int MIN_DISTANCE = 20;
	private float downX, upX;
	public  OnSwipeGestureListener    mListener = null;

	public interface OnSwipeGestureListener
	{
		public void swipeLeft();
		public void swipeRight();
	}
	
	public MyLinearLayout(Context context) {
		super(context);
		init(context);
	}

	public MyLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context)	{
		scaleGestureDetector = new ScaleGestureDetector(context, scaleGestureListener);
	}

	ScaleGestureDetector.OnScaleGestureListener scaleGestureListener = new ScaleGestureDetector.OnScaleGestureListener() {
		private float oldDist;
		private float newDist;
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			newDist = detector.getCurrentSpan();
			// The ratio is taken against the previous callback, not the gesture start. For spans
			// 100, 110, 121 view1 gets 1.1 twice.
			float s = newDist / oldDist;
			Log.d(TAG, "onScale "+s);
			view1.onScale(s);
			oldDist = newDist;
			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			Log.d(TAG, "onScaleBegin "+detector.getScaleFactor());
			// Both are reset so the first ratio of a new pinch starts from this span.
			oldDist = newDist = detector.getCurrentSpan();
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			Log.d(TAG, "onScaleEnd "+detector.getScaleFactor());
		}};

	/**
	 * Measures from the down point on every ACTION_MOVE; one drag past MIN_DISTANCE fires the
	 * listener once. Returns true only for a down or for a move that fired.
	 */
	public boolean onTouch1(MotionEvent  event)
	{
	boolean	    done = true;
		
		// Get the action that was done on this touch event
		switch ( event.getAction() )
		{
		case MotionEvent.ACTION_DOWN:
		{
			// store the X position where the user touched the screen
			downX = event.getX();
			break;
		}
		case MotionEvent.ACTION_MOVE:
		{
			upX = event.getX();
			// A positive value means the finger moved left: down at 100, move at 70 gives 30 > 20,
			// so swipeLeft.
			float dtaX = downX - upX;
			
			// if the distance is long enough... proceed
			if (Math.abs( dtaX ) > MIN_DISTANCE )
			{
				// left or right
				if( dtaX < 0 )
				{
					if (mListener != null)
						mListener.swipeRight();
				}
				if( dtaX > 0 )
				{
					if (mListener != null)
						mListener.swipeLeft();
				}
				// the rest of this drag fires nothing; the next ACTION_DOWN sets downX again
				downX = Float.NaN;
				break;
			}
			else
				Log.i( TAG, "Swipe was only " + Math.abs(dtaX) + " long, need at least " + MIN_DISTANCE );
			
			done = false;
			break;
		}
		default:
		{
			done = false;
			break;
		}
			                
		}
		
		return done;
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Log.d(TAG, "onTouchEvent "+event.getAction());
		// The scale detector sees the event only when view1 did not consume it.
		if (!view1.touchEvent(event))
		scaleGestureDetector.onTouchEvent(event);
		return true;
	}
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
    // Starts true, so events view1 consumes are taken away from the children.
    boolean	iss = true;
        Log.d(TAG, "onInterceptTouchEvent "+ev.getAction()+" Pointer="+ev.getPointerCount());
        
        // Swipe detection runs on every intercepted event and its result is ignored.
        onTouch1(ev);
    	if (!view1.touchEvent(ev))
    	{
            final int action = ev.getAction();
            switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: 
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_MOVE:
                // two-finger gestures are handled here as scaling
                if (ev.getPointerCount() == 2)
                {
                onTouchEvent(ev);
        		break;
                }
            // One-pointer down and move fall through to here, so the superclass decides whether to
            // intercept.
            default:
        	    iss = super.onInterceptTouchEvent(ev);
            }
    	}
        return iss;
    }

}
