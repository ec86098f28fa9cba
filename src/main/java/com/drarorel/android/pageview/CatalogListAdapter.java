package com.drarorel.android.pageview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drarorel.android.cajviewercloud.R;

import java.util.List;

/**
 * Catalog rows: the title, indented by its level, and the page number. Positions match the list
 * given, since the reader looks entries up by position. Entries without a page (page below 1:
 * the empty head and the placeholder that opens each level) have nowhere to turn to, so their
 * rows are empty and cannot be tapped.
 */
public class CatalogListAdapter extends BaseAdapter {
	private static final int INDENT_DP = 16;
	private LayoutInflater mInflater;
	private List<CatalogElement> mElements;
	private int mIndent;

	public CatalogListAdapter(Context context, List<CatalogElement> elements) {
		mInflater = LayoutInflater.from(context);
		mElements = elements;
		mIndent = (int) (INDENT_DP * context.getResources().getDisplayMetrics().density);
	}

	@Override
	public int getCount() {
		return mElements.size();
	}

	@Override
	public Object getItem(int position) {
		return mElements.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return mElements.get(position).Page >= 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.cataloglist_row, null);
		}
		CatalogElement elem = mElements.get(position);
		TextView title = (TextView) convertView.findViewById(R.id.title);
		TextView page = (TextView) convertView.findViewById(R.id.text);
		if (isEnabled(position)) {
			title.setVisibility(View.VISIBLE);
			page.setVisibility(View.VISIBLE);
			// Real entries start at level 1, under the empty head.
			int level = elem.Level > 1 ? elem.Level - 1 : 0;
			title.setPadding(level * mIndent, title.getPaddingTop(),
					title.getPaddingRight(), title.getPaddingBottom());
			title.setText(elem.Title);
			page.setText(String.valueOf(elem.Page));
		} else {
			title.setVisibility(View.GONE);
			page.setVisibility(View.GONE);
		}
		return convertView;
	}
}
