/*
 * Holds a page's width and height in cx and cy, both zero by default; clone copies both fields.
 */
package com.drarorel.android.pageview;

public class PageSize implements Cloneable {
	public int cx, cy;

	public PageSize(int x, int y) {
		cx = x;
		cy = y;
	}

	public PageSize() {
		cx = 0;
		cy = 0;
	}

	public PageSize clone() {
		PageSize o = null;
		try {
			o = (PageSize) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return o;
	}
}
