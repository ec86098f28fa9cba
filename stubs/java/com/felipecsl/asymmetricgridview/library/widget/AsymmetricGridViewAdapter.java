// A stand-in for the AsymmetricGridView library's AsymmetricGridViewAdapter, not the real one:
// it packs the items, in order, into rows of the grid's columns by their column span, and builds
// each row from the cells that getActualView gives.
package com.felipecsl.asymmetricgridview.library.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.felipecsl.asymmetricgridview.library.model.AsymmetricItem;

import java.util.ArrayList;
import java.util.List;

public abstract class AsymmetricGridViewAdapter<T extends AsymmetricItem> extends BaseAdapter {
	protected final Context context;
	protected final AsymmetricGridView listView;
	protected List<T> items;
	/** The item positions of each row. */
	private final List<List<Integer>> rows = new ArrayList<List<Integer>>();

	public AsymmetricGridViewAdapter(Context context, AsymmetricGridView listView, List<T> items) {
		this.context = context;
		this.listView = listView;
		this.items = items;
		packRows();
	}

	/** The view of the item at position, a cell of its row. */
	public abstract View getActualView(int position, View convertView, ViewGroup parent);

	/** The item at position, or null when there is none. */
	@Override
	public T getItem(int position) {
		if (position < 0 || position >= items.size())
			return null;
		return items.get(position);
	}

	public void setItems(List<T> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	/** The number of rows. */
	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public void notifyDataSetChanged() {
		packRows();
		super.notifyDataSetChanged();
	}

	/**
	 * A row takes items while their spans fit in the columns left; a span wider than the grid
	 * takes a whole row.
	 */
	private void packRows() {
		rows.clear();
		int columns = listView.getNumColumns();
		List<Integer> row = null;
		int used = 0;
		for (int i = 0; i < items.size(); i++) {
			int span = Math.min(Math.max(1, items.get(i).getColumnSpan()), columns);
			if (row == null || used + span > columns) {
				row = new ArrayList<Integer>();
				rows.add(row);
				used = 0;
			}
			row.add(i);
			used += span;
		}
	}

	/**
	 * A row is a horizontal LinearLayout of its items' cells, each as wide as its columns. A
	 * recycled row offers its old cells to getActualView again.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout row;
		List<View> oldCells = new ArrayList<View>();
		if (convertView instanceof LinearLayout) {
			row = (LinearLayout) convertView;
			for (int i = 0; i < row.getChildCount(); i++) {
				oldCells.add(row.getChildAt(i));
			}
			row.removeAllViews();
		} else {
			row = new LinearLayout(context);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		}
		int columns = listView.getNumColumns();
		int columnWidth = listView.getColumnWidth();
		List<Integer> cells = rows.get(position);
		for (int i = 0; i < cells.size(); i++) {
			final int itemPosition = cells.get(i);
			View cell = getActualView(itemPosition, i < oldCells.size() ? oldCells.get(i) : null, row);
			int span = Math.min(Math.max(1, items.get(itemPosition).getColumnSpan()), columns);
			row.addView(cell, new LinearLayout.LayoutParams(span * columnWidth,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			cell.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					listView.onItemClicked(v, itemPosition);
				}
			});
		}
		return row;
	}
}
