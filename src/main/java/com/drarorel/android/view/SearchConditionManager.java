/*
 * List adapter that shows one checkbox row per title and writes each toggle back into the Boolean
 * array the caller supplied. The adapter reads and writes that array by reference, so the caller
 * sees changes without any extra step. readData copies the current values back out through the
 * ListView's adapter.
 */
package com.drarorel.android.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.drarorel.android.cajviewercloud.R;

public class SearchConditionManager extends BaseAdapter {
	private LayoutInflater mInflater;
	private String[] mItems;
	/**
	 * This is the caller's array itself; each checkbox toggle writes into it.
	 */
	private Boolean[] mSelected;
	private int mCount;
	private Context mContext;
	
	public SearchConditionManager(Context context, Boolean[] selected, String[] items) {
		mInflater = LayoutInflater.from(context);
		mContext = context;
		mItems = items;
		mSelected = selected;
		// The row count comes from items alone, so selected must be at least as long as items.
		mCount = items.length;
	}
	@Override
	public int getCount() {
		return mCount;
	}

	@Override
	public Object getItem(int position) {
		// The item is just the boxed position.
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
		// Toggling a box writes back to mSelected, so a recycled row shows the user's choice
		// again.
		check.setOnCheckedChangeListener(null);
		check.setChecked(mSelected[position]);
		final int pos = position;
		check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				mSelected[pos] = isChecked;
			}
		});
		return convertView;
	}
	
	/**
	 * Reads the stored selection from the list's adapter, so off-screen rows are included.
	 */
	public static Boolean[] readData(ListView list){
		// The list's adapter must be this class itself, or the cast throws ClassCastException.
		SearchConditionManager adapter = (SearchConditionManager) list.getAdapter();
		int n = adapter.getCount();
		Boolean[] result = new Boolean[n];
		for(int i=0; i<n; i++){
			result[i] = adapter.mSelected[i];
		}
		
		return result;
	}

}
