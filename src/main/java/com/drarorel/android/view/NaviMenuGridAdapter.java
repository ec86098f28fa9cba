/*
 * Adapter for a row of navigation buttons in a grid. The constructor splits the buttons into a
 * visible list and a hidden list using the flags, and only the visible list is counted and
 * displayed. At most one visible entry has status 1 (selected). A click or setSelectStatus moves
 * that mark, and a click notifies OnNaviListener only when the selection actually changed.
 * setVisible moves entries between the two lists, and each button's width is recomputed from the
 * current visible count whenever a view is bound.
 */
package com.drarorel.android.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.drarorel.android.customwidget.NaviButton;
import com.drarorel.android.util.ScreenInfomation;

import java.util.ArrayList;
import java.util.List;

public class NaviMenuGridAdapter extends BaseAdapter implements View.OnClickListener {

	private Context mContext;
	private List<NaviButtonSource> mNaviButtons = new ArrayList<NaviButtonSource>(); // 可见按钮列表	
	private List<NaviButtonSource> mGoneNaviButtons = new ArrayList<NaviButtonSource>(); // 不可见按钮列表
	private int mItemWidth = 0; //按钮宽度
	private int mItemHeight; //按钮高度
	private ScreenInfomation mScreenInfomation;
	private int mBackgroundColor;
	
	OnNaviListener mListener;

	public NaviMenuGridAdapter(Context context, ScreenInfomation info, String[] nameArray, Drawable[] drawableArray, boolean[] flags, int nBtnCount, int nDefaultSelectIdx, OnNaviListener listener) {
		mContext = context;
		mScreenInfomation = info;
		// Initial width divides the screen among all buttons, visible or not: a 720 px screen with
		// 4 buttons gives 180 px each.
		mItemWidth = mScreenInfomation.getWidth() / nBtnCount;
		mItemHeight = (int)(60 * mScreenInfomation.getScale());
		//所有的按钮
		for(int i = 0; i < nBtnCount; i++) {
			NaviButtonSource src = new NaviButtonSource();
			// drawableArray holds two images per button, normal at 2*i and selected at 2*i+1, so
			// it needs 2 * nBtnCount entries.
			src.setData(nameArray[i], drawableArray[i * 2], drawableArray[i * 2 + 1]);
			//添加到它所在的列表
			if(flags[i]) {
				// nDefaultSelectIdx later indexes this visible list, not the full button arrays,
				// so it must be below the number of true flags.
				mNaviButtons.add(src);
			} else {
				mGoneNaviButtons.add(src);
			}
		}
		//默认选择
		mNaviButtons.get(nDefaultSelectIdx).status = 1;
		mListener = listener;
		//背景色
		mBackgroundColor = 0xFFF5F5F5;
	}
	
	/**
	 * 可选/不可选设置
	 * 
	 * @param boolean enabled
	 * @param String name
	 */
	public void setEnabled(boolean enabled, String name) {
		// Only visible buttons are searched and only the first name match is changed; a hidden
		// button's enabled flag is left as it is.
		for (NaviButtonSource data : mNaviButtons) {
			if (data.name.equals(name)) {
				data.setEnabled(enabled);
				notifyDataSetChanged();
				break;
			}
		}
	}
	
	/**
	 * 选择动作
	 * 
	 * @param String name
	 */
	public void setSelectStatus(String name) {
		// pos counts the visible entries passed, so it matches the index doAction expects; this
		// path never calls the OnNaviListener.
		int pos = 0;
		for (NaviButtonSource data : mNaviButtons) {
			if (data.name.equals(name)) {
				doAction(pos);
				notifyDataSetChanged();
				break;
			}
			pos++;
		}
	}
	
	@Override
	public int getCount() {
		return mNaviButtons.size();
	}

	@Override
	public NaviButtonSource getItem(int position) {
		// Returns null past the end of the visible list instead of throwing.
		if(position < getCount()) {
			return mNaviButtons.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NaviButtonSource data = getItem(position);
		NaviButton naviBtn;
		if(convertView == null) {
			naviBtn = new NaviButton(mContext);
			naviBtn.setBackgroundColor(mBackgroundColor);
			naviBtn.setOnClickListener(this);
			naviBtn.setLayoutParams(mItemWidth, mItemHeight);
		}
		else {
			naviBtn = (NaviButton) convertView;
		}
		// Recomputed on every bind so that hiding or showing buttons resizes the rest: 720 px with
		// 3 visible gives 240 px each.
		mItemWidth = mScreenInfomation.getWidth() / getCount();
		naviBtn.setWidth(mItemWidth);
		naviBtn.setData(data.name, data.normalDrawable, data.selectDrawable, data.status, position);
		naviBtn.setEnabled(data.enabled);
		
		return naviBtn;
	}
	
	/**
	 * Returns the index of the first visible entry with status 1, or -1 if none is marked.
	 */
	private int getSelect() {
		int nOldSelect = -1;
		
		for(int i = 0, n = mNaviButtons.size(); i < n; i++) {
			NaviButtonSource data = mNaviButtons.get(i);
			if(data.status == 1) {
				nOldSelect = i;
				break;
			}
		}
		return nOldSelect;
	}
	
	/**
	 * 给定的索引进行点击动作
	 * 
	 * @param int nNewSelect
	 *            选择索引
	 */
	private boolean doAction(int nNewSelect) {
		// Returns false and changes nothing when the index is already selected; otherwise marks
		// the new entry, clears the old one if there was one and refreshes.
		boolean bRet = true;
		int nOldSelect = getSelect();
		if(nNewSelect != nOldSelect) {
			NaviButtonSource newSrc = getItem(nNewSelect);
			newSrc.setStatus(1);
			if(nOldSelect != -1) {
				getItem(nOldSelect).setStatus(0);
			}
			notifyDataSetChanged();
		} else {
			bRet = false;
		}
		return bRet;
	}
	
	/**
	 * 返回在列表中的位置，注意从0开始。没搜索到返回-1
	 * 
	 * @param String name
	 *            名称
	 */
	private int getPos(List<NaviButtonSource> list, String name) {
		for (int i = 0, n = list.size(); i < n; i++) {
			NaviButtonSource ele = list.get(i);
			if (ele.name.equals(name))
				return i;
		}
		return -1;
	}
	
	/**
	 * 设置按钮的隐藏/显式
	 * 
	 * @param String  name NaviButton.name
	 * @param boolean visible 是否可显示
	 * @param String  pos 待放置的位置信息
	 */
	public boolean setVisible(String name, boolean visible, String pos) {
		// Hiding moves the first visible match to the end of the hidden list; returning right
		// after the removal ends the loop over the list being changed.
		if (!visible) {
			for (NaviButtonSource ele : mNaviButtons) {
				if (ele.name.equals(name)) {
					mNaviButtons.remove(ele);
					mGoneNaviButtons.add(ele);
					notifyDataSetChanged();
					return true;
				}
			}
			return false;
		} else {
			// Showing inserts the hidden button at the index of the visible button named by pos,
			// pushing that button one place right; it fails if either name is not found.
			int i = getPos(mNaviButtons, pos);
			int j = getPos(mGoneNaviButtons, name);
			if (i == -1 || j == -1)
				return false;
			else {
				NaviButtonSource ele = mGoneNaviButtons.get(j);
				mNaviButtons.add(i, ele);
				mGoneNaviButtons.remove(j);
				notifyDataSetChanged();
			}
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		NaviButton btn = (NaviButton)v;
		// The listener is called only when the tapped button was not already selected.
		if(doAction(btn.getPos())) {
			mListener.doAction(btn.getName());
		}
	}
	
	/**
	 * Per-button state kept apart from the views: status 1 means selected and 0 means not, and
	 * enabled is copied onto the NaviButton at each bind.
	 */
	private class NaviButtonSource {
		public String name;
		public Drawable normalDrawable;
		public Drawable selectDrawable;
		public int status;
		public boolean enabled = true;
		
		public void setData(String name, Drawable normal, Drawable select) {
			this.name = name;
			this.normalDrawable = normal;
			// Both icons get square bounds of 24 scaled units, for example 48 px at scale 2.0.
			int nItem = (int)(24 * mScreenInfomation.getScale());
			normalDrawable.setBounds(0, 0, nItem, nItem);
			this.selectDrawable = select;
			selectDrawable.setBounds(0, 0, nItem, nItem);
			this.status = 0;
		}
		
		public void setStatus(int _status) {
			this.status = _status;
		}
		
		public void setEnabled(boolean _enabled) {
			this.enabled = _enabled;
		}
	}

	/**
	 * 按钮点击事件的监听者接口
	 */
	public interface OnNaviListener {
		/**
		 * 实现选择之后动作
		 * 
		 * @param String
		 *            name
		 */
		void doAction(String name);
	}
}
