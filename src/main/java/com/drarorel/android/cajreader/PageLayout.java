/*
 * Holds a content rectangle and a total width and height for a page layout, plus layout hooks that
 * take a PageRender; in this class those hooks have empty bodies and getContentRect is the only
 * accessor that returns state.
 */
package com.drarorel.android.cajreader;

import android.graphics.Rect;

import com.drarorel.android.cajviewercloud.PageRender;
import com.drarorel.android.pageview.LayoutObject;

import java.util.List;

public class PageLayout {
	
	public Rect contentRect;
	public Size szTotal;
	
	/**
	 * A non-static inner class, so a Size can only be created through a PageLayout instance.
	 */
	public class Size {
		public int width;
		public int height;
		
		public Size(int cx, int cy) {
			width = cx;
			height = cy;
		}
	}
	
	public PageLayout() {
		contentRect = new Rect();
		szTotal = new Size(0, 0);
	}
	
	/**
	 * Multiplies before dividing in float: mulDiv(100, 3, 4) gives 300 / 4 = 75.0, and a zero
	 * denominator yields infinity or NaN rather than throwing.
	 */
	public static float mulDiv(float number, float numerator, float denominator) {
		float a = (number * numerator);
		float r = (a / denominator);
		return r;
	}
	
	public void layoutPages(PageRender view) {
		
	}
	
	public void calcViewPage(PageRender view, int mouseX, int mouseY) {
		
	}
	
	public void getViewPages(PageRender view, Rect rcClip, List<LayoutObject> vobjs) {
		
	}
	
	public void turnToPage(PageRender view, int nPage, int x, int y) {
		
	}
	
	public void turnToPageQuick(PageRender view, int nPage, int x, int y) {
		
	}
	
	public Rect getContentRect() {
		return contentRect;
	}
	
}
