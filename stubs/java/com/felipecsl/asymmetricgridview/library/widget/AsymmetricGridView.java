// A stand-in for the AsymmetricGridView library's AsymmetricGridView, not the real one: a list
// whose rows hold cells of a number of equal columns; AsymmetricGridViewAdapter fills the rows.
package com.felipecsl.asymmetricgridview.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

public class AsymmetricGridView extends ListView {
	private int requestedColumnCount = 1;
	private int numColumns = 1;
	private int columnWidth;
	private OnItemClickListener onItemClickListener;

	public AsymmetricGridView(Context context) {
		super(context);
	}

	public AsymmetricGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AsymmetricGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setRequestedColumnCount(int count) {
		requestedColumnCount = count;
	}

	/**
	 * Sets the number of columns (the requested count, at least 1) and their width: the view's
	 * width, or the screen's before the view is laid out, shared equally.
	 */
	public int determineColumns() {
		numColumns = Math.max(1, requestedColumnCount);
		int width = getWidth();
		if (width == 0)
			width = getResources().getDisplayMetrics().widthPixels;
		columnWidth = (width - getPaddingLeft() - getPaddingRight()) / numColumns;
		return numColumns;
	}

	public int getNumColumns() {
		return numColumns;
	}

	public int getColumnWidth() {
		if (columnWidth == 0)
			determineColumns();
		return columnWidth;
	}

	/**
	 * The listener hears about cells, with the item's position; the list's own row clicks are
	 * not reported.
	 */
	@Override
	public void setOnItemClickListener(OnItemClickListener listener) {
		onItemClickListener = listener;
	}

	void onItemClicked(View view, int position) {
		if (onItemClickListener != null)
			onItemClickListener.onItemClick(this, view, position, position);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		determineColumns();
		super.setAdapter(adapter);
	}

	/** The cells take the new column width once the list has its size. */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != oldw) {
			determineColumns();
			final ListAdapter adapter = getAdapter();
			if (adapter instanceof AsymmetricGridViewAdapter) {
				post(new Runnable() {
					public void run() {
						((AsymmetricGridViewAdapter<?>) adapter).notifyDataSetChanged();
					}
				});
			}
		}
	}
}
