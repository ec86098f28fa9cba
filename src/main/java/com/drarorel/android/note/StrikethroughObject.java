package com.drarorel.android.note;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

public class StrikethroughObject extends NoteObject {
	public StrikethroughObject(int type, int color) {
		super(type, color);
	}

	public void draw(Canvas canvas, Paint paint, Point ptOffset, float scale) {
		super.draw(canvas, paint, ptOffset, scale);
		paint.setColor(this.color);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);
		// Every rect gets one 2-pixel line through its vertical middle after scaling and
		// offsetting to view coordinates.
		for (int i = 0; i < rects.size(); i++) {
			Rect rect = (Rect) rects.get(i);
			rect = PointtoDP(rect, scale);
			rect.offset(ptOffset.x, ptOffset.y);
			int y = rect.centerY();
			canvas.drawLine(rect.left, y, rect.right, y, paint);
		}
	}
}
