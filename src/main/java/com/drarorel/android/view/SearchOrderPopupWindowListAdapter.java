/*
 * Supplies the rows of a list of sort options, each with a label, an icon and an ascending or
 * descending arrow. One highlighted index picks the row that gets the selected background and the
 * highlight icon; every other row gets the normal icon and the invisible color. A boolean array
 * holds one direction flag per row, and getOrder reads the flag of the highlighted row. The
 * normal, highlight and label arrays are all indexed by row position.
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

public class SearchOrderPopupWindowListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private Context mContext;

	private String[] mTypes;
	private boolean[] mOrder;

	private int[] mNormal;
	private int[] mHighlight;
	private int mCount;
	private int mHighLightId;

	public SearchOrderPopupWindowListAdapter(Context c, int[] normal, int[] highlight,
			String[] sTypes, int nHighLightId) {
		mInflater = LayoutInflater.from(c);
		mContext = c;
		mTypes = sTypes;
		mHighLightId = nHighLightId;
		// The row count comes from the normal array alone, so highlight and sTypes need at least
		// that many entries or getView indexes past their end.
		mCount = normal.length;
		mNormal = normal;
		mHighlight = highlight;
		initialOrder();
	}

	public SearchOrderPopupWindowListAdapter(Context c, int[] normal, int[] highlight,
			String[] sTypes, int nHighLightId, boolean defaultSortAs) {
		mInflater = LayoutInflater.from(c);
		mContext = c;
		mTypes = sTypes;
		mHighLightId = nHighLightId;
		mCount = normal.length;
		mNormal = normal;
		mHighlight = highlight;
		initialOrder();
		// Only the highlighted row's flag is overwritten after initialOrder, so nHighLightId must
		// lie in 0..normal.length-1.
		mOrder[mHighLightId] = defaultSortAs;
	}

	/** 
	 * 获取当前正常情况下的图片资源
	 * @param nType 0:正常，非0：高亮
	 */
	public Drawable getImageNormal(int n, int nType) {		
		// An nType of 0 picks the normal resource; any other value, such as 1 or -1, picks the
		// highlight resource.
		return nType==0 ? mContext.getResources().getDrawable(mNormal[n]) : mContext.getResources().getDrawable(mHighlight[n]);	}

	/**
	 * 初始化排序
	 */
	private void initialOrder() {
		mOrder = new boolean[mCount];
		// Every flag starts false, which getView draws as the order_desc arrow.
		for (int i = 0; i < mCount; ++i)
			mOrder[i] = false;
	}

	/**
	 * 改变一个排序
	 */
	public void changeOrder(int n) {
		// Flipping a flag from false to true redraws that row with order_asc.
		mOrder[n] = !mOrder[n];
		notifyDataSetChanged();
	}

	/**
	 * 设置一个排序
	 */
	public void setOrder(int n, boolean b) {
		// No refresh is requested here, so the arrow changes only when the list next redraws.
		mOrder[n] = b;
	}

	/**
	 * 设置高亮ID
	 * 
	 * @param n
	 *            高亮ID
	 */
	public void setHighLightId(int n) {
		mHighLightId = n;
		notifyDataSetChanged();
	}

	/**
	 * 设置高亮ID
	 * 
	 * @param n
	 *            高亮ID
	 * @param b
	 *            排序
	 */
	public void setHighLightId(int n, boolean b) {
		mHighLightId = n;
		// The new highlight and its direction are set together, so one refresh shows both.
		mOrder[n] = b;
		notifyDataSetChanged();
	}

	/**
	 * 获取高亮ID
	 * 
	 * @return 高亮ID
	 */
	public int getHightId() {
		return mHighLightId;
	}

	/**
	 * 获取当前选项排序
	 */
	public boolean getOrder() {
		// This is the direction of whichever row is currently highlighted.
		return mOrder[mHighLightId];
	}

	@Override
	public int getCount() {
		return mCount;
	}

	@Override
	public Object getItem(int position) {
		// The item is the position itself, since rows are defined only by the parallel arrays.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled views keep the previous row's look, so every branch below resets the label,
		// icon, background and arrow.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.order_row, null);
		}

		TextView text = (TextView) convertView.findViewById(R.id.row_content);
		text.setText(mTypes[position]);
		ImageView img = (ImageView) convertView.findViewById(R.id.imageView1);

		int color;
		if (position != mHighLightId) {
			color = mContext.getResources().getColor(R.color.invisible_color);
			
			img.setImageResource(mNormal[position]);

		} else {
			color = mContext.getResources().getColor(R.color.selected_row_color);
			img.setImageResource(mHighlight[position]);
		}
		convertView.findViewById(R.id.row).setBackgroundColor(color);

		img = (ImageView) convertView.findViewById(R.id.desc_aesc);

		// A true flag shows the ascending arrow and false shows the descending one.
		if (mOrder[position]) {
			img.setImageResource(R.drawable.order_asc);
		}
		else {
			img.setImageResource(R.drawable.order_desc);
		}

		// The row position is stored on the label view so that code holding the view can recover
		// its index.
		text.setTag(position);

		return convertView;
	}

}
