/*
 * A Button that works as a drop-down picker. It holds a list of strings and shows the current
 * choice as its own text. A click builds a popup window holding a ListView, sized to the longest
 * entry. Picking a row closes the popup, updates the text and the stored index, and tells the
 * OnItemSelectedListener. Entries come either from the XML attributes read in init or from
 * setListData, and they must be loaded before setSelection is called, because selection indexes
 * straight into the text list.
 */
package com.drarorel.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.drarorel.android.cajviewercloud.MyFavorites;
import com.drarorel.android.cajviewercloud.R;

import java.util.ArrayList;
import java.util.List;

public class MySpinner extends Button {
	private static final String TAG = "MySpinner";
	private static final int ZIFUWIDTH = 16; //一个字占的宽度
	private ArrayList<String> mTexts = new ArrayList<String>();
	private boolean mOnTop = false;
	/**
	 * Mirrors mTexts one to one as (text, 0) pairs and is the list handed to the popup adapter, so
	 * every method that changes one list changes the other in the same order.
	 */
	private List<Pair<String, Object>> mlistSetupData = new ArrayList<Pair<String,Object>>();
	/**
	 * Starts at 5 and only grows as longer entries are loaded; neither setListData nor clear
	 * resets it, so the popup stays at least as wide as the longest entry ever loaded.
	 */
	private int maxNum = 5;//列表中文字的最大字数
	private GeneralPopupWindowListAdapter mGeneralPopupWindowAdapter;
	private ListView mGeneralPopupWindowListView;
	private PopupJar mGeneralPopupWindow;
	private OnItemSelectedListener mListener;
	private int mId=0;
	/**
	 * Becomes true once the user picks a row in the popup and is never cleared here; from then on
	 * setSelectionDefault leaves the user's choice alone.
	 */
	private boolean mLock = false;
	private Context mContext;
	/**
	 * Treats the PopupMenu item id directly as an index into mTexts, so the menu's ids must be
	 * list positions.
	 */
	PopupMenu.OnPopupItemClickListener popupItemClickListener = new PopupMenu.OnPopupItemClickListener() {
		
		@Override
		public boolean onPopupItemClick(int id) {
			MySpinner.this.setText(mTexts.get(id));
			if(mListener!=null) 
				mListener.onItemSelected(null, null, id, 0);
			return false;
		}
	};
	
	/**
	 * Only records the context: no entries are read and no click handler is installed, so this
	 * instance opens no popup on its own.
	 */
	public MySpinner(Context context) {
		super(context);
		mContext = context;
	}

	public MySpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public MySpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);		
		init(context, attrs);
	}
	
	/**
	 * Reads the entry list and the onTop flag from the styled attributes, then installs the click
	 * handler that opens the popup with mlistSetupData.
	 */
	void init(Context context, AttributeSet attr){
		mContext=context;
		TypedArray a = getContext().obtainStyledAttributes(attr,R.styleable.MySpinner);
		// 0: entries, 2: onTop
		CharSequence[] lists = a.getTextArray(0);
		if(lists != null){
			for(int i=0; i<lists.length; i++){
				mTexts.add(lists[i].toString());
				mlistSetupData.add(new Pair<String, Object>(lists[i].toString(), 0));
				if(lists[i].length() > maxNum)
					maxNum = lists[i].length();
			}
		}
		mOnTop = a.getBoolean(2, false);
		a.recycle();
		setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showPopupWindowView(v, mlistSetupData);
			}
		});
	}
	
	/**
	 * Replaces both lists and then selects index 0, so an empty array makes mTexts.get(0) throw
	 * IndexOutOfBoundsException; maxNum may grow here but never shrinks.
	 */
	public void setListData(String[] entry){
		mTexts.clear();
		mlistSetupData.clear();
		for(int i=0; i<entry.length; i++){
			mTexts.add(entry[i]);
			mlistSetupData.add(new Pair<String, Object>(entry[i], 0));
			if(entry[i].length() > maxNum)
				maxNum = entry[i].length();
		}
		setSelection(0);
	}
	
	public void setOnItemSelectedListener(OnItemSelectedListener listener){
		mListener = listener;
	}
	
	/**
	 * Sets the index and text without calling the listener and without touching mLock; position
	 * must be a valid index into mTexts.
	 */
	public void setSelection(int position){
		mId = position;
		setText(mTexts.get(position));
	}
	
	/**
	 * Meant for programmatic defaults: it applies only until the user has chosen a row from the
	 * popup.
	 */
	public void setSelectionDefault(int position){
		if(!mLock){
			mId = position;
		    setText(mTexts.get(position));
		}
	}
	
	/**
	 * A new popup, adapter and inflated views are built on every click, so the list always
	 * reflects the current mlistSetupData.
	 */
	private void showPopupWindowView(View anchor, List<Pair<String, Object>> listSetupData) {
		//1)宽度自定义:listView宽度
		//2)高度自定义：实体项的个数
		
		mGeneralPopupWindow = new PopupJar(mContext);
		mGeneralPopupWindowAdapter = new GeneralPopupWindowListAdapter(mContext, listSetupData);
		
		View generalPopupWindow0 = LayoutInflater.from(mContext.getApplicationContext()).inflate(R.layout.general_popup_window_view, null);
		LinearLayout classview = (LinearLayout) LayoutInflater.from(mContext.getApplicationContext()).inflate(R.layout.general_popup_window_classview, null);
		LinearLayout popup_in_view = (LinearLayout) generalPopupWindow0.findViewById(R.id.popup_in_view);
		mGeneralPopupWindowListView = (ListView) classview.findViewById(R.id.listView1);
		mGeneralPopupWindowListView.setAdapter(mGeneralPopupWindowAdapter);
		mGeneralPopupWindowListView.setOnItemClickListener(generalPopupWindow_item_click_listener);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)this.getResources().getDimension(R.dimen.class_popupwindow_width), LinearLayout.LayoutParams.WRAP_CONTENT);
		// Overrides the dimension width set just above: for example, maxNum 8 with mScaleDensity
		// 2.0 gives 8 * 16 * 2 = 256 px.
		params.width = (int) (maxNum*ZIFUWIDTH*MyFavorites.mScaleDensity);
		popup_in_view.addView(classview, params );
		mGeneralPopupWindow.setRootView(generalPopupWindow0);
		mGeneralPopupWindow.mWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		mGeneralPopupWindow.show(anchor);
		// When both the popup root and the anchor report a left edge of 0, 5 px of left padding is
		// added and the right padding is set from the root's right edge plus 5.
		if(generalPopupWindow0.getLeft() == 0 && anchor.getLeft() == 0){
			generalPopupWindow0.setPadding(5, generalPopupWindow0.getTop(), generalPopupWindow0.getRight()+5, generalPopupWindow0.getBottom());
		}
	}
	
	/** 一般的浮动窗体之ListView的监听函数 */
	public AdapterView.OnItemClickListener generalPopupWindow_item_click_listener = new AdapterView.OnItemClickListener() {

		// Dismisses first, then stores the position, locks out setSelectionDefault, updates the
		// text and notifies the listener with null views and id 0.
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			mGeneralPopupWindow.dismiss();
			mId = position;
			mLock = true;
			setText(mTexts.get(position));
			if(mListener != null)
				mListener.onItemSelected(null, null, position, 0);
		}
	};
	
	public interface OnItemSelectedListener {
        /**
         * Callback method to be invoked when an item in the popup list has been
         * selected.
         *
         * @param parent The AdapterView where the selection happened
         * @param view The view within the AdapterView that was clicked
         * @param position The position of the view in the adapter
         * @param id The row id of the item that is selected
         */
        void onItemSelected(AdapterView<?> parent, View view, int position, 
                long id);

        /**
         * Callback method to be invoked when the selection disappears.
         *
         * @param parent The AdapterView that now contains no selected item.
         */
        void onNothingSelected(AdapterView<?> parent);
    }
	
	public int getCurId(){
		return mId;
	}
	
	/**
	 * Empties both lists but keeps mId and the shown text; a setSelection call before new entries
	 * are loaded would throw.
	 */
	public void clear(){
		mTexts.clear();
		mlistSetupData.clear();
	}
}
