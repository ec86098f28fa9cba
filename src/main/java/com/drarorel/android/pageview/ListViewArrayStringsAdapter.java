/*
 * Supplies a list view with one text row per string. A row layout is inflated only when no
 * recycled view is given, and its TextView is cached in the view's tag. The position set through
 * setSpecitalItem is drawn in blue and every other row in white.
 */
package com.drarorel.android.pageview;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drarorel.android.cajviewercloud.R;

public class ListViewArrayStringsAdapter extends BaseAdapter{
	private LayoutInflater mInflater;
	private String[] mItems;
	/**
	 * Reported row count. It must not exceed the array length, because getItem and getView index
	 * the array directly.
	 */
	private int mItemCount;
	private Context mContext;
	/**
	 * A value of -1 matches no position, so by default no row is highlighted.
	 */
	private int mSpecialItemPostion = -1;

	public ListViewArrayStringsAdapter(Context context, String[] items, int itemCounts) {
		mInflater = LayoutInflater.from(context);
		mItems = items;
		mItemCount = itemCounts;
		mContext = context;
	}

	@Override
	public int getCount() {
		return mItemCount;
	}

	@Override
	public String getItem(int position) {
		return mItems[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView text;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.page_num_text2,null);
			text = (TextView)convertView.findViewById(R.id.text_num2);
			convertView.setTag(text);
		}else{
			text = (TextView) convertView.getTag();
		}

		// The color is set on every bind because a recycled row may still carry the other color.
		if( position == mSpecialItemPostion){
			specialItem(text);
		}else{
			normalItem(text);
		}
		text.setText(mItems[position]);
		return convertView;
	}

	public void setSpecitalItem(int position)
	{
		mSpecialItemPostion = position;
	}

	private boolean specialItem(TextView text)
	{
		text.setTextColor(Color.BLUE);
		return true;
	}

	private boolean normalItem(TextView text)
	{
		text.setTextColor(Color.WHITE);
		return true;
	}

}
