package com.drarorel.android.view;

import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.drarorel.android.cajviewercloud.R;

import java.util.List;

/**
 * Menu rows with a check mark: each entry's first is the text shown and its second an Integer
 * menu id, which getItemId returns. The entry whose id equals checkedId is checked.
 */
public class CheckTitleListAdapter extends GeneralPopupMenuListAdapter {
	private int mCheckedId;

	public CheckTitleListAdapter(Context context, List<Pair<String, Object>> data, int checkedId) {
		super(context, data);
		mCheckedId = checkedId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.checktitlelist_row, null);
		}
		TextView text = (TextView) convertView.findViewById(R.id.title);
		text.setText(mData.get(position).first);
		CheckBox check = (CheckBox) convertView.findViewById(R.id.check);
		check.setChecked(getItemId(position) == mCheckedId);
		return convertView;
	}
}
