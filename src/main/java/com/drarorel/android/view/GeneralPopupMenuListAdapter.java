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
 * Menu rows: each entry's first is the text shown and its second an Integer menu id, which
 * getItemId returns so the click handler can dispatch on it.
 */
public class GeneralPopupMenuListAdapter extends BaseAdapter {
	protected LayoutInflater mInflater;
	protected List<Pair<String, Object>> mData;

	public GeneralPopupMenuListAdapter(Context context, List<Pair<String, Object>> data) {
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
		return (Integer) mData.get(position).second;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.general_popup_menu_row, null);
		}
		TextView text = (TextView) convertView.findViewById(R.id.general_popup_menu_row_content);
		text.setText(mData.get(position).first);
		return convertView;
	}
}
