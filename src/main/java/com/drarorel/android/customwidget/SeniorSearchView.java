/*
 * A LinearLayout that lets the user edit a set of search conditions, shown as rows in a list, with
 * add, remove and search buttons and an optional type spinner. setData must run before the buttons
 * are used, because it sets the mode and creates the adapter that the add, remove and refresh
 * paths call. readData copies the list's input into the condition set, and every path that changes
 * the rows calls it first. The search button passes readData's count to the listener that was
 * registered.
 */
package com.drarorel.android.customwidget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.drarorel.android.cajviewercloud.R;
import com.drarorel.android.data.server.CnkiServerDataSearchCondition;
import com.drarorel.android.data.server.CnkiServerDataSearchConditionSet;
import com.drarorel.android.view.MySpinner;
import com.drarorel.android.view.SearchConditionsAdapter;

public class SeniorSearchView extends LinearLayout implements View.OnClickListener {
	private static final String TAG = "SeniorSearchView";
	/**
	 * MODE_NOT_CONTAIN_TYPE hides the type spinner. MODE_CONTAIN_TYPE keeps the spinner, loads its
	 * selection from the set's type id, and lets readData write the choice back.
	 */
	public static final int MODE_NOT_CONTAIN_TYPE = 0;
	public static final int MODE_CONTAIN_TYPE = 1;
	private Context mContext;
	SearchConditionsAdapter mSeniorSearchAdapter;
	SeniorSearchViewListener mListener;
	private CnkiServerDataSearchConditionSet mData;
	private int mode;
	
	public SeniorSearchView(Context context, CnkiServerDataSearchConditionSet data) {
		super(context);
		mContext = context;
		mData = data;
		init(mContext);
	}

    public SeniorSearchView(Context context, AttributeSet attrs){
            super(context, attrs);
			mContext = context;
            init(mContext);
    }
    
    private void init (Context context) {
		// The layout is inflated without a parent and then added, so its root becomes this view's
		// only child and the findViewById calls below search that subtree.
		View contentView = LayoutInflater.from(mContext).inflate(R.layout.costom_senior_search_view, null);
		addView(contentView);
		
		findViewById(R.id.search_senior_btn_add).setOnClickListener(this);
		findViewById(R.id.search_senior_btn_sub).setOnClickListener(this);
		findViewById(R.id.search_senior_btn_search).setOnClickListener(this);
    }
    
    /**
     * Replaces the condition set and builds a new adapter over it. Any mode value other than the
     * two constants leaves the spinner untouched.
     */
    public void setData(CnkiServerDataSearchConditionSet data, int mode) {
    	mData = data;
    	
    	mSeniorSearchAdapter = new SearchConditionsAdapter(mContext, mData, 1);
    	ListView listView = (ListView)findViewById(R.id.list_conditions);
    	listView.setAdapter(mSeniorSearchAdapter);
    	
    	this.mode = mode;
    	MySpinner typeSpinner = (MySpinner)findViewById(R.id.search_typeid_select_spinner);
    	switch (mode) {
			case MODE_NOT_CONTAIN_TYPE:
				typeSpinner.setVisibility(View.GONE);				
				break;
			case MODE_CONTAIN_TYPE:
				typeSpinner.setSelection(mData.getTypeId());
				break;
    	}
    }
    
    /**
     * The count comes straight from the set's own readData over the list view. The spinner's
     * current id is stored into the set only when that count is 0 and the view is in
     * MODE_CONTAIN_TYPE.
     */
    public int readData() {
    	int inputNum = 0;
    	
    	ListView listView = (ListView)findViewById(R.id.list_conditions);
    	inputNum = mData.readData(listView);
    	if (inputNum == 0 && mode == MODE_CONTAIN_TYPE) {
    		MySpinner typeSpinner = (MySpinner)findViewById(R.id.search_typeid_select_spinner);
    		int curTypeId = typeSpinner.getCurId();
    		mData.setTypeId(curTypeId);
    	}
    	
    	return inputNum;
    }
    
    private void addField() {
    	// Reads first so text typed into the existing rows is stored in the set before the adapter
    	// redraws the rows from it with the new empty condition appended.
    	readData();
    	
    	CnkiServerDataSearchCondition tmp = new CnkiServerDataSearchCondition();
    	tmp.mProperty = 0;
    	mData.add(tmp);
    	
    	mSeniorSearchAdapter.notifyDataSetChanged();
    }
    
    private void subField() {
    	// subFromLast returns false when nothing was removed; then neither the read nor the
    	// refresh happens.
    	if (mData.subFromLast() == false) return;
    	
    	readData();
    	mSeniorSearchAdapter.notifyDataSetChanged();
    }
    
    public void notifyDataSetChanged() {
    	mSeniorSearchAdapter.notifyDataSetChanged();
    }
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.search_senior_btn_add:
			view.setEnabled(false);
			addField();
			view.setEnabled(true);
			break;
		case R.id.search_senior_btn_sub:
			view.setEnabled(false);
			subField();
			view.setEnabled(true);
			break;
		case R.id.search_senior_btn_search:
			// The listener must be registered through setOnSeniorSearchViewListener before the
			// search button is pressed, since it is called without a null check.
			mListener.search(readData());
			break;
		default:
			break;
		}
	}
	
	public void setOnSeniorSearchViewListener(SeniorSearchViewListener listener) {
		mListener = listener;
	}
	
	public interface SeniorSearchViewListener {
		public abstract void search(int conditionNum);
	}
}
