package com.drarorel.android.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.drarorel.android.cajviewercloud.R;

/**
 * Lists items, each with a checkbox. selected must be at least as long as items.
 */
public class SearchConditionManager extends BaseAdapter {
	private LayoutInflater mInflater;
	private String[] mItems;
	private Boolean[] mSelected;
	private int mCount;
	private Context mContext;
	
	public SearchConditionManager(Context context, Boolean[] selected, String[] items) {
		mInflater = LayoutInflater.from(context);
		mContext = context;
		mItems = items;
		mSelected = selected;
		mCount = items.length;
	}
	@Override
	public int getCount() {
		return mCount;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View oldView, ViewGroup parent) {
		View convertView = oldView;
		if(oldView == null)
			convertView = mInflater.inflate(R.layout.search_condition_manager_row, null);
		TextView text = (TextView) convertView.findViewById(R.id.title);
		text.setText(mItems[position]);
		CheckBox check = (CheckBox) convertView.findViewById(R.id.check);
		// Toggling a box does not write back to mSelected, so a recycled row shows the array value
		// again.
		check.setChecked(mSelected[position]);
		return convertView;
	}
	
	/**
	 * Reads the laid-out child rows, so it assumes every row is on screen as a child.
	 */
	public static Boolean[] readData(ListView list){
		int n = list.getCount();
		Boolean[] result = new Boolean[n];
		for(int i=0; i<n; i++){
			View row = list.getChildAt(i);
			CheckBox check = (CheckBox) row.findViewById(R.id.check);
			result[i] = check.isChecked();
		}
		
		return result;
	}

}
