package com.drarorel.android.pageview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.drarorel.android.cajviewercloud.PageRender;

/**
 * The vertical scroller of the reader. Each scroll is passed on to view1, which lays out the
 * visible pages for the new offset. view1 must be set before the first scroll.
 */
public class MyScrollView extends ScrollView {
	public PageRender.MyView view1;

	public MyScrollView(Context context) {
		super(context);
	}

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		view1.onScrollChanged(l, t, oldl, oldt);
	}
}
