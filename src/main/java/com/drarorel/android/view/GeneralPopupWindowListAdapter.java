/*
 * Binds a list of (text, value) pairs to single-line popup rows, showing only each pair's text and
 * reusing recycled rows. Row ids are plain positions, so a click handler finds the chosen entry
 * through getItem or its own list.
 */
package com.drarorel.android.view;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drarorel.android.cajviewercloud.R;

import java.util.List;

/**
 * Text rows for a popup list. Each entry's first is the text shown; callers work with positions,
 * so the second is not used here.
 */
public class GeneralPopupWindowListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<Pair<String, Object>> mData;

	public GeneralPopupWindowListAdapter(Context context, List<Pair<String, Object>> data) {
		mInflater = LayoutInflater.from(context);
		mData = data;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is the id, unlike GeneralPopupMenuListAdapter, which casts each entry's
		// second to an Integer; an entry whose second is null or not an Integer is therefore
		// harmless here.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The row is inflated with no parent, so the root layout parameters of the row file
			// are not applied from a parent here.
			convertView = mInflater.inflate(R.layout.general_popup_window_row, null);
		}
		TextView text = (TextView) convertView.findViewById(R.id.general_popup_window_row_content);
		text.setText(mData.get(position).first);
		return convertView;
	}
}
