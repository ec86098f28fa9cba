/*
 * Draws a centred row of dots, one per page, filling the current page's dot blue and the others
 * grey. setPageCount changes the measured width and so asks for a new layout, while setCurPage
 * only asks for a redraw. The dot size is read once from resources at construction.
 */
package com.drarorel.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.drarorel.android.cajviewercloud.R;

/**
 * Page indicator: one dot per page in a centred row, the current page's dot highlighted.
 */
public class HelpNavView extends View {
	private static final int COLOR_CUR_PAGE = 0xFF3399FF;
	private static final int COLOR_PAGE = 0xFFBBBBBB;
	private int mPageCount = 0;
	private int mCurPage = 0;
	private int mDotSize;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public HelpNavView(Context context) {
		super(context);
		init();
	}

	public HelpNavView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mDotSize = getResources().getDimensionPixelSize(R.dimen.dot_size);
	}

	public void setPageCount(int count) {
		mPageCount = count;
		// The width depends on the page count, so a new measure pass is needed before the redraw.
		requestLayout();
		invalidate();
	}

	public void setCurPage(int page) {
		mCurPage = page;
		invalidate();
	}

	/**
	 * Dots are mDotSize wide with a gap of one dot between them.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getPaddingLeft() + getPaddingRight();
		if (mPageCount > 0) {
			// The row is n dots plus n-1 gaps of one dot each; for example 4 pages with 10 px dots
			// give 7 * 10 = 70 px, plus the padding.
			width += (2 * mPageCount - 1) * mDotSize;
		}
		int height = getPaddingTop() + getPaddingBottom() + mDotSize;
		setMeasuredDimension(resolveSize(width, widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// With zero or negative page counts nothing is drawn, which matches the padding-only width
		// from onMeasure.
		if (mPageCount <= 0) {
			return;
		}
		float radius = mDotSize / 2f;
		int rowWidth = (2 * mPageCount - 1) * mDotSize;
		// The row is centred over the whole view width with the padding ignored, and the first
		// centre is half a dot in; for example a width of 100 with a 70 px row puts the centres at
		// 20, 40, 60 and 80. The height, by contrast, is centred inside the padding.
		float x = (getWidth() - rowWidth) / 2f + radius;
		float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		for (int i = 0; i < mPageCount; i++) {
			// A current page outside 0..count-1 leaves every dot grey.
			mPaint.setColor(i == mCurPage ? COLOR_CUR_PAGE : COLOR_PAGE);
			canvas.drawCircle(x, y, radius, mPaint);
			x += 2 * mDotSize;
		}
	}
}
