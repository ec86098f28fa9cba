/*
 * Holds a layout's total size and content rectangle, plus a float multiply-then-divide helper and
 * methods that take a PageRender to lay out, locate and turn to pages.
 */
package com.drarorel.android.cnkireader;

import android.graphics.Rect;

import com.drarorel.android.cajviewercloud.PageRender;
import com.drarorel.android.pageview.LayoutObject;

import java.util.List;

public class PageLayout {
	/**
	 * Multiplies before dividing, for example 300 × 2 / 3 = 200. Float division by 0 yields
	 * Infinity or NaN instead of throwing.
	 */
	public static float mulDiv(float number, float numerator, float denominator) {
		float product = number * numerator;
		return product / denominator;
	}

	/**
	 * An inner, non-static class, so creating a Size needs an enclosing PageLayout, as the szTotal
	 * initializer has.
	 */
	public class Size {
		public Size(int cx, int cy) {
			width = cx;
			height = cy;
		}

		public int width;
		public int height;
	};

	public Size szTotal = new Size(0, 0);

	public Rect contentRect = new Rect();

	public void layoutPages(PageRender view) {
	}

	public void calcViewPage(PageRender view, int yPos, int nLayoutMode) {

	}

	public void getViewPages(PageRender view, Rect rcClip,
			List<LayoutObject> vobjs) {

	}

	public void turnToPage(PageRender view, int nPage, int xPos, int yPos) {

	}

	public void turnToPageQuick(PageRender view, int nPage, int xPos,
			int yPos) {

	}

	/**
	 * Returns the stored Rect itself, so changes made by a caller alter this layout's state.
	 */
	public Rect getContentRect() {
		return contentRect;
	}
}
