/*
 * Builds a vertical popup menu of text rows from one layout, with a separator line inflated
 * between rows. Each row's view id is the value reported to OnPopupItemClickListener. With a title
 * list the id is the row index; with the array form it is the caller's id. show creates a new
 * PopupWindow around the same root view each time. Tapping a row dismisses that window before the
 * listener is called.
 */
package com.drarorel.android.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.drarorel.android.cajviewercloud.R;

import java.util.List;

public class PopupMenu {
	private static final String TAG = "PopupMenu";
	private Context mContext;
	private View mAnchor;
	private PopupWindow mPopup;
	private LinearLayout mRootView;
	/**
	 * A value of 0 means not measured yet; both getters fill both fields from one measure pass and
	 * reuse them after that.
	 */
	private int mRootViewHeight = 0;//根View的高
	private int mRootViewWidth = 0;//根View的宽
	private LayoutInflater mInflater;
	private int mAnimationStyle = 0;
	private OnPopupItemClickListener mPopupItemClickListener;

	/**
	 * Dismisses the window first, then reports the tapped row's view id.
	 */
	View.OnClickListener tv_click_listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			mPopup.dismiss();
			if (mPopupItemClickListener != null)
				mPopupItemClickListener.onPopupItemClick(v.getId());
		}
	};

	public PopupMenu(Context context, View anchor, List<String> titles) {
		mContext = context;
		mAnchor = anchor;
		//设置资源
		mInflater = LayoutInflater.from(mContext);
		mRootView = (LinearLayout) mInflater.inflate(R.layout.popupmenu, null);
		//加入内容
		for (int i = 0; i < titles.size(); i++) {
			if (i != 0) {
				View line = mInflater.inflate(R.layout.popupmenuitem_line, null);
				mRootView.addView(line);
			}
			TextView tv = (TextView) mInflater.inflate(R.layout.popupmenuitem,null);
			tv.setText(titles.get(i));
			// The row index becomes the view id, so the listener receives positions 0, 1, 2 and so
			// on.
			tv.setId(i);
			tv.setOnClickListener(tv_click_listener);
			mRootView.addView(tv);
		}

	}
	
	public PopupMenu(Context context, View anchor, String[] titles, int[] ids) {
		mContext = context;
		mAnchor = anchor;
		mInflater = LayoutInflater.from(mContext);
		mRootView = (LinearLayout) mInflater.inflate(R.layout.popupmenu, null);
		//加入内容
		for (int i = 0; i < titles.length; i++) {
			if (i != 0) {
				View line = mInflater.inflate(R.layout.popupmenuitem_line, null);
				mRootView.addView(line);
			}
			TextView tv = (TextView) mInflater.inflate(R.layout.popupmenuitem,null);
			tv.setText(titles[i]);
			// ids runs parallel to titles and must be at least as long.
			tv.setId(ids[i]);
			tv.setOnClickListener(tv_click_listener);
			mRootView.addView(tv);
		}
	}
	
	public void setAnimationStyle(int nAnimStyle) 
	{
		mAnimationStyle = nAnimStyle;
	}
	
	public int getRootViewHeigth() {
		// Measures lazily on first use; a menu that really measures 0 high is measured again on
		// every call.
		if(mRootViewHeight == 0) {
			mRootView.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			mRootViewHeight = mRootView.getMeasuredHeight();
			mRootViewWidth = mRootView.getMeasuredWidth();
		}
		return mRootViewHeight;
	}
	
	public int getRootViewWidth() {
		if(mRootViewWidth == 0) {
			mRootView.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			mRootViewHeight = mRootView.getMeasuredHeight();
			mRootViewWidth = mRootView.getMeasuredWidth();
		}
		return mRootViewWidth;
	}

	/**增加新的项*/
	public void add(String[] titles, int[] ids) {
		for (int i = 0; i < titles.length; i++) {
			// A separator goes in only when the root already has children, so rows appended to an
			// empty menu start without a leading line.
			if (mRootView.getChildCount() != 0) {
				View line = mInflater.inflate(R.layout.popupmenuitem_line, null);
				mRootView.addView(line);
			}
			TextView tv = (TextView) mInflater.inflate(R.layout.popupmenuitem,null);
			tv.setText(titles[i]);
			tv.setId(ids[i]);
			tv.setOnClickListener(tv_click_listener);
			mRootView.addView(tv);
		}

	}
	
	/**显示*/
	public void show(int gravity, int x, int y) {
		// Each call makes a new PopupWindow and stores it in mPopup, which the row click handler
		// dismisses.
		mPopup = new PopupWindow(mContext);
		mPopup.setContentView(mRootView);
		mPopup.setWidth(LayoutParams.WRAP_CONTENT);
		mPopup.setHeight(LayoutParams.WRAP_CONTENT);
		if (0 != mAnimationStyle) {
			mPopup.setAnimationStyle(mAnimationStyle);
		}
		// An empty drawable is set as background, and together with setOutsideTouchable this lets
		// a touch outside the menu close it.
		BitmapDrawable dw = new BitmapDrawable();  
		mPopup.setBackgroundDrawable(dw);
		mPopup.setFocusable(true);
		mPopup.setTouchable(true);
		mPopup.setOutsideTouchable(true); // 设置可允许在外点击消失
		mPopup.update();
		mPopup.showAtLocation(mAnchor, gravity, x, y);
	}

	public void setOnPopupItemClickListener(OnPopupItemClickListener listener) {
		mPopupItemClickListener = listener;
	}

	public interface OnPopupItemClickListener {
		public boolean onPopupItemClick(int itemId);
	}
	

	
}
