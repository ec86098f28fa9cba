package com.drarorel.android.note;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

/**
 * Text highlight: every rect is filled with the note colour. MULTIPLY lets the text under the
 * fill show through, as with the text selection.
 */
public class HighlightObject extends NoteObject {
	public HighlightObject(int type, int color) {
		super(type, color);
	}

	public void draw(Canvas canvas, Paint paint, Point ptOffset, float scale) {
		super.draw(canvas, paint, ptOffset, scale);
		paint.setColor(this.color);
		paint.setStyle(Paint.Style.FILL);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
		for (int i = 0; i < rects.size(); i++) {
			Rect rect = (Rect) rects.get(i);
			rect = PointtoDP(rect, scale);
			rect.offset(ptOffset.x, ptOffset.y);
			canvas.drawRect(rect, paint);
		}
		// The Paint is shared, so the mode must not reach later notes.
		paint.setXfermode(null);
	}
}
