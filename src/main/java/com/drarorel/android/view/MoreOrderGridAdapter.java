/*
 * Shows a grid of fixed entries taken from the list given at construction, each an image from a
 * drawable resource with a text label. createAdapter only calls the constructor.
 */
package com.drarorel.android.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarorel.android.cajviewercloud.R;

import java.util.List;

public class MoreOrderGridAdapter extends BaseAdapter {

	private Context mContext;
	private List<GridData> mData;
	
	public static MoreOrderGridAdapter createAdapter(Context context, List<GridData> data){
		MoreOrderGridAdapter myAdapter = new MoreOrderGridAdapter(context, data);
		return myAdapter;
	}
	
	public MoreOrderGridAdapter(Context context, List<GridData> data){
		mContext = context;
		mData = data;
	}
	
	public int getCount() {
		return mData.size();
	}

	public GridData getItem(int position) {
		// Positions at or past the list size give null rather than an exception.
		return position < mData.size() ? mData.get(position) : null; 
	}

	public long getItemId(int position) {
		// The item id is the entry's drawable resource id, or -1 past the end, so two entries with
		// the same drawable share an id.
		return position < mData.size() ? mData.get(position).backgroundId : -1;
	}

	
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.order_grid, null);
		}
		GridData gridData = mData.get(position);
		ImageView img = (ImageView) convertView.findViewById(R.id.image);
		// The drawable is set on every bind, because a recycled view still holds the previous
		// entry's image.
		Drawable bd = mContext.getResources().getDrawable(gridData.backgroundId);
		img.setImageDrawable(bd);
		
		TextView text = (TextView) convertView.findViewById(R.id.title);
		text.setText(gridData.name);
		return convertView;
	}
	
	
	/**
	 * One grid entry: a drawable resource id and its label. setData replaces both in place, and
	 * the grid shows the change only when it rebinds.
	 */
	public static class GridData{
		public int backgroundId;
		public String name;
		
		public GridData(int drawableId, String data){
			backgroundId = drawableId;
			name = data;
		}
		
		public void setData(int drawableId, String data){
			backgroundId = drawableId;
			name = data;
		}
	}

}
