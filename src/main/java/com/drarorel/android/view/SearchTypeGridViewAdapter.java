/*
 * Supplies square grid cells for the search types. Each cell shows an image as a background, a
 * label in the normal text color, and a container whose width and height both equal mGridSize.
 */
package com.drarorel.android.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarorel.android.cajviewercloud.R;

public class SearchTypeGridViewAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private Context mContext;

	private String[] mTypes;

	private int[] mImageId;
	private int mCount;

	private int mGridSize;

	public SearchTypeGridViewAdapter(Context c, int[] imageId, String[] sTypes, int gridSize) {
		mInflater = LayoutInflater.from(c);
		mContext = c;
		mImageId = imageId;
		mTypes = sTypes;
		// The cell count comes from the image ids, so sTypes needs at least as many labels.
		mCount = mImageId.length;
		mGridSize = gridSize;
	}

	public void setGridSize(int n) {
		// No refresh is requested, so the new size takes effect as cells are next bound.
		mGridSize = n;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.search_gridview, null);
		}

		ImageView image = (ImageView) convertView.findViewById(R.id.imageView);
		image.setBackgroundResource(mImageId[position]);

		// The container's existing layout params are changed in place, and the cast requires them
		// to be RelativeLayout params.
		RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) convertView.findViewById(R.id.group).getLayoutParams();
		// Setting the height and width to the same value keeps each cell square, for example 120
		// by 120 pixels.
		param.height = mGridSize;
		param.width = mGridSize;

		TextView text = (TextView) convertView.findViewById(R.id.title);
		text.setTextColor(mContext.getResources().getColor(R.color.text_normal));
		text.setText(mTypes[position]);

		return convertView;
	}

}
