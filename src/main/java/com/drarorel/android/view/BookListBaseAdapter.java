package com.drarorel.android.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.List;
import java.util.Map;

/**
 * Base of the bookshelf adapters: one row per book record of the list given. While editing is
 * true the rows show the records' "Selected" marks instead of their actions.
 */
public abstract class BookListBaseAdapter extends BaseAdapter {
	protected Context mContext;
	protected LayoutInflater mInflater;
	protected List<Map<String, Object>> mBooks;
	public boolean editing = false;

	public BookListBaseAdapter(Context context, List<Map<String, Object>> books) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mBooks = books;
	}

	@Override
	public int getCount() {
		return mBooks.size();
	}

	@Override
	public Object getItem(int position) {
		return mBooks.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
