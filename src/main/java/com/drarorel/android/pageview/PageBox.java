/*
 * Describes a page box: rcBox holds the page rectangle, and left/top/right/bottom form separate
 * bounds used for hit testing and as offsets added to rcBox's corner. clone makes a shallow copy,
 * so the copy shares the same Rect object.
 */
package com.drarorel.android.pageview;

import android.graphics.Point;
import android.graphics.Rect;

public class PageBox implements Cloneable {
	public Rect rcBox = new Rect();

	public int left, top, right, bottom;

	public float scale;
	public float scaleF;

	int width() {
		return (rcBox.right - rcBox.left);
	}

	int height() {
		return (rcBox.bottom - rcBox.top);
	}

	Point TopLeft() {
		return new Point(rcBox.left, rcBox.top);
	}

	Point BottomRight() {
		return new Point(rcBox.right, rcBox.bottom);
	}

	public int contentLeft() {
		return left + rcBox.left;
	}

	public int contentTop() {
		return top + rcBox.top;
	}

	public void setRect(float l, float t, float r, float b) {
		// The int casts truncate toward zero, so 2.9 becomes 2 and -2.9 becomes -2.
		rcBox.set((int) l, (int) t, (int) r, (int) b);
	}

	public boolean contains(int x, int y) {
		// Edges are inclusive, so a point exactly on right or bottom counts as inside.
		if (x >= left && x <= right && y >= top && y <= bottom) {
			return true;
		}
		return false;
	}

	public PageBox clone() {
		PageBox o = null;
		try {
			o = (PageBox) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return o;
	}
}
