/*
 * Records a page number, a list of rectangles appended one per AddRect call, and a Found value
 * with FoundText.
 */
package com.drarorel.android.cnkireader;

import android.graphics.Rect;

import java.util.ArrayList;

public class SelectTextObject{
	public int Page;
	public ArrayList<Rect> Rects;
	public int Found;
	public String FoundText;

	public SelectTextObject() {
		Rects = new ArrayList<Rect>();
	}

	public void AddRect(int left, int top, int right, int bottom) {
		Rect r = new Rect(left, top, right, bottom);
		Rects.add(r);
	}
}
