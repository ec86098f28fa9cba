/*
 * Lets the user drag out a selection rectangle drawn on an off-screen ARGB bitmap, then reports
 * the finished rectangle as start and end coordinates. Touch down records the start. Each move
 * inside the view erases the previous outline and draws a new one pixel by pixel. Lifting the
 * finger, or leaving the view, ends the selection. mStep tracks the gesture as 0 idle, 1 pressed
 * and 2 dragged. endSelect sends the coordinates through PageRender.SendMessage with the view id
 * given at construction, and getX1 to getY2 return the same values.
 */
package com.drarorel.android.pageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.drarorel.android.cajviewercloud.PageRender;

import java.util.Vector;

public class DrawView extends View {
	private Paint paint;
	private Canvas canvas;
	private Bitmap bitmap = null;
	private int mBackId;
	private int mStep;
	private int mWidth;
	private int mHeight;
	private Bitmap mLastBitmap;
	private int mLastx1;
	private int mLastx2;
	private int mLasty1;
	private int mLasty2;
	private int mShareStartX;
	private int mShareStartY;
	private int mShareFinalX;
	private int mShareFinalY;
	
	public DrawView(Context c, int width , int height, int viewID) {
		super(c);
		mBackId = viewID;
		canvas = new Canvas();
		mWidth = width;
		mHeight = height;
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		canvas.setBitmap(bitmap);
		mStep = 0;
	}
	public DrawView(Context c,AttributeSet attrs)
	{
		super(c);
		paint = new Paint(Paint.DITHER_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		paint.setColor(Color.BLUE);
		paint.setAntiAlias(true);
		canvas = new Canvas();
		setSize(500,500);

	}
	/**
	 * Replaces the bitmap, dropping any outline already drawn. mWidth and mHeight keep the move
	 * bounds check in step with the new bitmap.
	 */
	public void setSize(int width , int height)
	{
		mWidth = width;
		mHeight = height;
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		canvas.setBitmap(bitmap);
	}
	public int getX1()
	{
		return mShareStartX;
	}
	public int getY1()
	{
		return mShareStartY;
	}
	public int getX2()
	{
		return mShareFinalX;
	}
	public int getY2()
	{
		return mShareFinalY;
	}
	protected void onDraw(Canvas canvas)
	{
		canvas.drawBitmap(bitmap, 0, 0, null);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int eventAction =event.getAction();
		switch(eventAction & MotionEvent.ACTION_MASK)
		{
			case MotionEvent.ACTION_DOWN:
				mShareStartX = (int) event.getX();
				mShareStartY = (int) event.getY();
				mLastx2 = (int) event.getX();
				mLasty2 = (int) event.getY();
				mStep = 1;
				break;
			case MotionEvent.ACTION_UP:
				// Only a drag (mStep 2) finishes on lift. A release that shares the start's x or y
				// would give zero area, so the outline is erased instead of reported.
				if(mStep == 2)
				{
					mShareFinalX = (int) event.getX();
					mShareFinalY = (int) event.getY();
					if(mShareFinalX==mShareStartX || mShareFinalY==mShareStartY)
						eraseLast();
					else
					{
						endSelect();
					}				
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// Moves that arrive before a touch down (mStep 0) are ignored.
				if(mStep != 0)
				{
					int x = (int) event.getX();
					int y = (int) event.getY();
					// Only points strictly inside the bitmap are drawn. The outline's far edges
					// fall on these coordinates, so every setPixel call stays in range.
					if(x>=0 && y>=0 && x<mWidth && y<mHeight){
						eraseRectangle(this.bitmap, mShareStartX, mShareStartY, mLastx2, mLasty2);
						drawRectangle(this.bitmap, mShareStartX, mShareStartY, x, y);
						mLastx2 = x;
						mLasty2 = y;
						invalidate();
						mStep = 2;
					}
					else{
						// leaving the view ends the selection at the last point inside
						mShareFinalX = mLastx2;
						mShareFinalY = mLasty2;
						endSelect();
					}
				}
				break;
		}
		return true;	
	}
	
	private void endSelect()
	{
		mStep = 0;
		// A zero-width or zero-height rectangle is not sent. The vector holds start x, start y,
		// final x and final y in that order, unsorted.
		if(mShareStartX!=mShareFinalX && mShareStartY!=mShareFinalY){
			Vector<Integer> rect = new Vector<Integer>();
			rect.add(mShareStartX);
			rect.add(mShareStartY);
			rect.add(mShareFinalX);
			rect.add(mShareFinalY);
			PageRender.SendMessage(mBackId, 0, 0, rect);
		}


		
	}
	
	
	/**
	 * draw rectangle on bitmap
	 * @param b target Bitmap
	 * @param x1 start x
	 * @param y1 start y
	 * @param x2 end x
	 * @param y2 end y
	 * @return Bitmap after drawed
	 */
	private Bitmap drawRectangle(Bitmap b,int x1,int y1,int x2,int y2)
	{
		// Normalises the corners to a top-left x, y plus width and height, then sets the edge
		// pixels. For example, (10, 20) to (4, 8) becomes x 4, y 8, width 6, height 12.
		if(null == b)
			return null;
		int x;
		int y;
		int width,height;
		if(x2 > x1)
		{
			width = x2 - x1;
			x = x1;
		}
		else
		{
			width = x1 - x2;
			x = x2;
		}
		if(y2 > y1)
		{
			height = y2 - y1;
			y = y1;
		}
		else
		{
			height = y1 - y2;
			y = y2;
		}
		for(int i=x;i<x+width;i++)
		{
			b.setPixel(i, y, Color.BLUE);
			b.setPixel(i, y+height, Color.BLUE);
		}
		for(int i=y;i<y+height;i++)
		{
			b.setPixel(x, i, Color.BLUE);
			b.setPixel(x+width, i, Color.BLUE);
		}
		return b;
	}
	public void eraseLast()
	{
		// Erases using the start and final coordinates, then resets the gesture to idle. Callers
		// can use it to clear a reported rectangle.
		eraseRectangle(this.bitmap, mShareStartX, mShareStartY, mShareFinalX, mShareFinalY);
		invalidate();
		mStep = 0;
	}
	/**
	 * erase rectangle on bitmap
	 * @param b target Bitmap
	 * @param x1 start x
	 * @param y1 start y
	 * @param x2 end x
	 * @param y2 end y
	 * @return Bitmap after erased
	 */
	private Bitmap eraseRectangle(Bitmap b,int x1,int y1,int x2,int y2)
	{
		// Uses the same normalisation as drawRectangle but writes transparent pixels, so it
		// removes an outline exactly only when given the corners it was drawn with.
		if(null == b)
			return null;
		int x;
		int y;
		int width,height;
		if(x2 > x1)
		{
			width = x2 - x1;
			x = x1;
		}
		else
		{
			width = x1 - x2;
			x = x2;
		}
		if(y2 > y1)
		{
			height = y2 - y1;
			y = y1;
		}
		else
		{
			height = y1 - y2;
			y = y2;
		}
		for(int i=x;i<x+width;i++)
		{
			b.setPixel(i, y, Color.TRANSPARENT);
			b.setPixel(i, y+height, Color.TRANSPARENT);
		}
		for(int i=y;i<y+height;i++)
		{
			b.setPixel(x, i, Color.TRANSPARENT);
			b.setPixel(x+width, i, Color.TRANSPARENT);
		}
		return b;
	}
}
