/*
 * Turns horizontal swipes into messages on MainActivity's static handler, with what = 6 and arg1 =
 * 0 for a leftward swipe or 1 for a rightward one. ACTION_DOWN records the start point. In
 * LITTLE_VIEW mode a swipe is reported while the finger moves; in BIG_VIEW mode it is reported on
 * ACTION_UP. A qualifying swipe must be more than twice as wide as it is tall, and more than
 * MIN_DISTANCE_TIME must have passed since the last report, which mTimeMilles records. On large
 * screens every event is ignored.
 */
package com.drarorel.android.view;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.drarorel.android.cajviewercloud.MainActivity;

public class TouchDispatch implements View.OnTouchListener {
	Handler mHandler;
	private int mTouchFirstX;
	private int mTouchFirstY;
	private int mTouchStatus = 0;
	
	public static final int BIG_VIEW = 0;
	public static final int LITTLE_VIEW = 1;
	
	private long mTimeMilles = 0;
	private int MIN_DISTANCE = 30;
	private int MIN_DISTANCE_TIME = 600;
	private boolean bResult = false;
    
    private int mType = BIG_VIEW;
	
    /**
     * Both thresholds scale with the screen density, so a scale of 2 gives 60 px and 1200.
     */
    public TouchDispatch() {
    	MIN_DISTANCE *= MainActivity.GetScreenInfomation().getScale();
    	MIN_DISTANCE_TIME *= MainActivity.GetScreenInfomation().getScale();
    }
    
    public void setType(int type) {
    	this.mType = type;
    }
    /**
     * A swipe counts only when its horizontal travel exceeds twice its vertical travel: dx 100
     * with dy 40 passes, but dy 60 fails.
     */
    final float TAN = 2.0f;
	@Override
	public boolean onTouch(View v, MotionEvent event) {
    	if(MainActivity.GetScreenInfomation().isLarge()) {//大屏幕不处理该手势事件
    		return false;
    	}
    	
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			Log.d("move","touch listener down" + event.getX() +":" +  event.getY() + ":" + mType);
			mTouchFirstX = (int)event.getX();
			mTouchFirstY = (int)event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			Log.d("move","touch listener move" + event.getX() +":" +  event.getY() + ":" + mType);
			float xd = Math.abs(event.getX() - mTouchFirstX);
			if (xd > MIN_DISTANCE && xd > Math.abs(event.getY() - mTouchFirstY) * TAN
					&& (System.currentTimeMillis() - mTimeMilles) > MIN_DISTANCE_TIME) {
				// A qualifying move is remembered, so ACTION_UP still reports the swipe even if
				// the final point no longer qualifies.
				bResult = true;
				if(mType == LITTLE_VIEW) {
					// a view tagged true swallows one swipe and clears the tag
		        	if (v != null) {
			       		Object obj = v.getTag();
			       		if(obj != null) {
				       		boolean bMoved = (Boolean) obj;
				       		if (bMoved) {
				       			v.setTag(false);
				       			return false;
				       		}
			       		}
		        	}
			        // The time of this report blocks further reports until MIN_DISTANCE_TIME has
			        // passed.
			        mTimeMilles = System.currentTimeMillis();
	        		mHandler = MainActivity.msHandler;
	        		Message msg = mHandler.obtainMessage();
	        		msg.what = 6;
	        		if ( event.getX() - mTouchFirstX < 0) {
	        			msg.arg1 = 0;		
	        		}
	        		else {
	        			msg.arg1 = 1;
	        		}
	        		mHandler.sendMessage(msg);
				}
			}
			else {
				bResult = false;
			}
			break;
		case MotionEvent.ACTION_UP:
			// Unlike ACTION_MOVE, this check has no MIN_DISTANCE requirement, so a short but flat
			// stroke can still count.
			xd = Math.abs(event.getX() - mTouchFirstX);
			if(bResult || (xd > Math.abs(event.getY() - mTouchFirstY) * TAN &&
					(System.currentTimeMillis() - mTimeMilles) > MIN_DISTANCE_TIME)) {
				bResult = false;
				if(mType == BIG_VIEW) {
					// a view tagged true swallows one swipe and clears the tag
		        	if (v != null) {
			       		Object obj = v.getTag();
			       		if(obj != null) {
				       		boolean bMoved = (Boolean) obj;
				       		if (bMoved) {
				       			v.setTag(false);
				       			return false;
				       		}
			       		}
		        	}
			        mTimeMilles = System.currentTimeMillis();
	        		mHandler = MainActivity.msHandler;
	        		Message msg = mHandler.obtainMessage();
	        		msg.what = 6;
	        		if ( event.getX() - mTouchFirstX < 0) {
	        			msg.arg1 = 0;		
	        		}
	        		else {
	        			msg.arg1 = 1;
	        		}
	        		mHandler.sendMessage(msg);
				}
		        // Only BIG_VIEW consumes the up event; LITTLE_VIEW lets it pass on to the view.
		        if(mType == BIG_VIEW) {
					return true;
				}
			}
			break;
			default:
				break;
		}
		return false;
	}

}
