/*
 * Highlights a text selection as a series of rectangles held in the inherited `rects` list, each
 * passed through PointtoDP with the current zoom before use. draw fills every rectangle with
 * multiply blending, then paints a round anchor above the first rectangle's top-left corner and
 * another below the last rectangle's bottom-right corner. anchorHitTest tests a point against
 * square zones at those same two corners. Every method reads `rects.get(0)`, so at least one
 * rectangle must be present before any of them is called.
 */
package com.drarorel.android.cnkireader;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import com.drarorel.android.cajviewercloud.MyFavorites;
import com.drarorel.android.note.NoteObject;

public class SelectedTextObject extends NoteObject
{
	/**
	 * Stored and returned by the accessors below; nothing else in this class reads it.
	 */
	private int mSelectWordPos;
    public int getSelectWordPos() {
		return mSelectWordPos;
	}
	public void setSelectWordPos(int mSelectWordPos) {
		this.mSelectWordPos = mSelectWordPos;
	}

	public SelectedTextObject()
    {
        super(11, Color.argb(255, 0, 179, 255));
    }

    public Point getTopLeftPoint()
    {
        return new Point(rects.get(0).left, rects.get(0).top);
    }

    public Point getBottomRightPoint()
    {
        return new Point(rects.get(rects.size() - 1).right, rects.get(rects.size() - 1).bottom);
    }
    
    /**
     * Returns 0 for anchor A, 1 for anchor B, or -1 for neither, and A wins if the zones overlap.
     * Unlike draw, no offset is added, so x and y must be in PointtoDP space. Example: with a
     * hit-test width of 40 and a first rectangle at (100,200), zone A spans x 60..100 and y
     * 160..200. Rect.contains excludes the right and bottom edges, so (100,200) itself misses.
     */
    public int anchorHitTest(int x,int y,float zoom)
    {
    	Rect drawRect = PointtoDP(rects.get(0), zoom);
    	Rect testRect = new Rect();
    
    	//锚点A
    	testRect.top = drawRect.top - MyFavorites.text_select_anchor_hittest_width;
    	testRect.bottom = drawRect.top;
    	testRect.left = drawRect.left - MyFavorites.text_select_anchor_hittest_width;
    	testRect.right = drawRect.left;
    	
		if (testRect.contains(x, y))
		{
		 	return 0;
		}
		
		
		// With a single rectangle, drawRect stays on the first one, so anchor B sits at that
		// rectangle's bottom-right corner.
		if(rects.size()>1)
			drawRect = PointtoDP(rects.get(rects.size()-1), zoom);
    	//锚点B
		testRect.bottom = drawRect.bottom + MyFavorites.text_select_anchor_hittest_width;
		testRect.top = drawRect.bottom;
		testRect.right = drawRect.right + MyFavorites.text_select_anchor_hittest_width;
		testRect.left = drawRect.right;
		
		if (testRect.contains(x, y))
		{
		 	return 1;
		}
		
		return -1;
    }

    @Override
    public void draw(Canvas g, Paint pen, Point offset, float zoom)
    {
        super.draw(g, pen, offset, zoom);

        pen.setColor(color);
        pen.setStyle(Paint.Style.FILL);

        // MULTIPLY darkens what lies beneath with the highlight colour instead of painting over
        // it, so the selected text stays visible. The mode is cleared after the loop so later use
        // of the shared pen is not blended.
        pen.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));

        for (int i = 0; i < rects.size(); i++)
        {
        	Rect drawRect = rects.get(i);
        	drawRect = PointtoDP(drawRect, zoom);
    		drawRect.offset(offset.x, offset.y);

            g.drawRect(drawRect, pen);
        }
        
        pen.setXfermode(null);
        
        Rect drawRect = PointtoDP(rects.get(0), zoom);
		drawRect.offset(offset.x, offset.y);
		//左侧锚点笔画颜色
		pen.setColor(Color.argb(255, 0, 0x80, 0xff));
		// Each anchor is a filled circle of radius r-2 inside a 1px ring of radius r, centred r
		// beyond the rectangle edge and shifted 3px sideways. A 2px vertical line joins it to the
		// rectangle's height.
		int anchor_radius = MyFavorites.text_select_anchor_width/2;
		//左侧锚点 画实心圆
		g.drawCircle(drawRect.left-3, drawRect.top-anchor_radius, anchor_radius-2, pen);
		
		pen.setStyle(Paint.Style.STROKE);
		pen.setStrokeWidth(1);
		//左侧锚点 画圆环
        g.drawCircle(drawRect.left-3, drawRect.top-anchor_radius, anchor_radius, pen);
        
        pen.setStrokeWidth(2);
        
        //左侧锚点 画左向竖线
        g.drawLine(drawRect.left-3, drawRect.top, drawRect.left-3, drawRect.bottom, pen);
        
        // The same one-rectangle fallback as in anchorHitTest, so the drawn anchors match the hit
        // zones.
        if(rects.size()>1)
        {
        	drawRect = PointtoDP(rects.get(rects.size()-1), zoom);
    		drawRect.offset(offset.x, offset.y);
        }
		//右侧锚点 画实心圆
        pen.setStyle(Paint.Style.FILL);
        g.drawCircle(drawRect.right+3, drawRect.bottom+anchor_radius, anchor_radius-2, pen);
        
        pen.setStyle(Paint.Style.STROKE);
        pen.setStrokeWidth(1);
        //右侧锚点 画圆环
        g.drawCircle(drawRect.right+3, drawRect.bottom+anchor_radius, anchor_radius, pen);
        
        pen.setStrokeWidth(2);
        //右侧锚点 画右向竖线
        g.drawLine(drawRect.right+3, drawRect.top, drawRect.right+3, drawRect.bottom, pen);
    }
}
