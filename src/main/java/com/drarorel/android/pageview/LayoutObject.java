/*
 * Describes one page placed in the layout: its size, scale, page number and two view origins, as
 * filled in by ContinuousPageLayout.getViewPages.
 */
package com.drarorel.android.pageview;

import android.graphics.Point;
import android.graphics.Rect;

public class LayoutObject {
	public int width;
	public int height;
	public float scale;
	int type;
	public Rect box = new Rect();//整页的大小
	public Point ptViewOrg = new Point();//坐标
	public Point ptViewOrg1 = new Point();
	public int page;
}
