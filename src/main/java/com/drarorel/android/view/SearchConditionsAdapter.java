/*
 * Adapter that shows each search condition of a condition set as a row. Each row has a field-type
 * spinner, a relation spinner and, in MODE_MODIFY, the condition's text. The row list is taken
 * from the set once and kept by reference, so changes made to it appear after
 * notifyDataSetChanged. A row's relation spinner shows the relation of the next condition, which
 * places it between the two conditions it joins.
 */
package com.drarorel.android.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;

import com.drarorel.android.cajviewercloud.R;
import com.drarorel.android.data.server.CnkiServerDataSearchCondition;
import com.drarorel.android.data.server.CnkiServerDataSearchConditionSet;

import java.util.List;

public class SearchConditionsAdapter extends BaseAdapter {
	
	public static final int MODE_ADD 		= 0;
	public static final int MODE_MODIFY 	= 1;
	
	/**
	 * In MODE_MODIFY each row's text field is filled from the condition's value; MODE_ADD leaves
	 * the field as inflated.
	 */
	private int mode = MODE_ADD;
	private LayoutInflater mInflater;
	//记录次序
	private List<CnkiServerDataSearchCondition> mConditionData;
	private CnkiServerDataSearchConditionSet mSearchConditions;
	private int mConvertViewId;


	public SearchConditionsAdapter(Context context, CnkiServerDataSearchConditionSet data) {
		mInflater = LayoutInflater.from(context);
		mSearchConditions = data;
		// Keeps the set's own list, not a copy, so the set and this adapter share the rows.
		mConditionData = mSearchConditions.getSearchConditionData();
		mConvertViewId = R.layout.search_condition_list;
	}
	
	public SearchConditionsAdapter(Context context, CnkiServerDataSearchConditionSet data, int nMode) {
		mInflater = LayoutInflater.from(context);
		mSearchConditions = data;
		mConditionData = mSearchConditions.getSearchConditionData();
		mode = nMode;
		mConvertViewId = R.layout.search_condition_list;
	}

	public void subFromLast() {

	}

	@Override
	public int getCount() {
		return mConditionData.size();
	}

	@Override
	public CnkiServerDataSearchCondition getItem(int position) {
		return mConditionData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public void notifyDataSetChanged(){
		super.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		if (convertView == null) {
			view = mInflater.inflate(mConvertViewId, null);
		} else {
			view = convertView;
		}
		MySpinner type = (MySpinner) view.findViewById(R.id.search_senior_type_select);
		CnkiServerDataSearchCondition sc = getItem(position);
		// mProperty indexes the spinner's entries, which the inflated layout must already have
		// loaded.
		type.setSelection(sc.mProperty);
		switch (mode){
		case MODE_MODIFY:
			EditText val = (EditText) view.findViewById(R.id.search_condition_content);
			String text = sc.getValue();
			// An empty or null value is written as "" so that a recycled row does not keep the
			// previous row's text.
			if(text==null || text.isEmpty())
				val.setText("");
			else
				val.setText(text);
			break;
		}
		
		MySpinner relation = (MySpinner) view.findViewById(R.id.search_senior_relation_select);
		// With 3 conditions, row 0 shows condition 1's relation, row 1 shows condition 2's, and
		// the last row shows relation 0.
		if(position+1 < getCount()){
			sc = getItem(position+1);
			// A relation of -1 is replaced by 0 in the condition object itself, not only in the
			// spinner.
			if(sc.mRelation == -1)
				sc.mRelation = 0;
			relation.setSelection(sc.mRelation);
		}
		else
			relation.setSelection(0);
		
		return view;
	}

	public void readData() {
	}
}
