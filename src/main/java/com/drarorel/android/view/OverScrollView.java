package com.drarorel.android.view;

import android.content.Context;
import android.widget.ListView;

/**
 * List that can be pulled past its first and last rows by up to MAX_OVERSCROLL_DP and springs
 * back when released, even when its rows do not fill it.
 */
public class OverScrollView extends ListView {
	private static final int MAX_OVERSCROLL_DP = 50;
	private int mMaxOverScrollY;

	public OverScrollView(Context context) {
		super(context);
		mMaxOverScrollY = (int) (MAX_OVERSCROLL_DP * context.getResources().getDisplayMetrics().density);
		setOverScrollMode(OVER_SCROLL_ALWAYS);
	}

	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY,
			int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY,
			boolean isTouchEvent) {
		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX,
				scrollRangeY, maxOverScrollX, mMaxOverScrollY, isTouchEvent);
	}
}
