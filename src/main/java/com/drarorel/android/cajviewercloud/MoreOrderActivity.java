/*
 * Grid of "more" entries, currently only the subscription entry, which opens a SubscribeFragment
 * inside this same activity. mViewId records whether the grid (ROOT_VIEW) or the fragment
 * (CHILD_VIEW) is showing. moreorder switches to the fragment and the fragment's onBackToLast
 * listener switches back, and each switch hides or shows MainActivity's navigation bar. The static
 * msHandler lets the static KeyBack, KeyBackAll and Refresh calls reach the live instance and run
 * their work on the handler's thread.
 */
package com.drarorel.android.cajviewercloud;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.drarorel.android.customwidget.SubscribeFragment;
import com.drarorel.android.view.MoreOrderGridAdapter;

import java.util.ArrayList;
import java.util.List;

public class MoreOrderActivity extends BaseActivity implements AdapterView.OnItemClickListener{
	public static final int ROOT_VIEW = 0;
	public static final int CHILD_VIEW = 1; 
	
	private static final int KEY_BACK = 0;
	private static final int KEY_BACK_ALL = 1;
	private static final int REFRESH = 2;
	
	private int mViewId;
	private SubscribeFragment.SubscribeFragmentListener mSubscribeListener;
	
	private MoreOrderGridAdapter mOrderGridAdapter;
	
	List<MoreOrderGridAdapter.GridData> mOrderlist;
	private SubscribeFragment mSubscribe = null;
	public static Handler msHandler = null;
	public static final int ITEM_WIDTH = 100;
	
	private Handler mHandler = new Handler()
	{
        @Override
        public void handleMessage(Message msg)
        {
        	switch(msg.what)
        	{
        		case KEY_BACK:
        			keyBack();
        			break;
        		case KEY_BACK_ALL:
        			keyBackAll();
        			break;
        		// Refresh is passed on only while the subscription fragment is showing.
        		case REFRESH:
        			if(mViewId == CHILD_VIEW){
        				mSubscribe.subscribeRefresh();
        			}
        	}
        }
    };
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_moreorder);
		msHandler = mHandler;
		
		mSubscribe = null;
		mViewId = ROOT_VIEW;
		
		GridView grid = (GridView)findViewById(R.id.order_grid);
		// The column count is the screen width divided by the item width, with at least two
		// columns. For example, 1080 px over 300 px gives 3 columns, while 500 px gives 1, which
		// is raised to 2.
		int width = MainActivity.GetScreenInfomation().getWidth();		
		width /= getResources().getDimensionPixelSize(R.dimen.moreorder_item_width);
		if(width <= 2)
			grid.setNumColumns(2);
		else
			grid.setNumColumns(width);
		
		grid.setOnItemClickListener(this); 
		mOrderlist = new ArrayList<MoreOrderGridAdapter.GridData>();
		
		MoreOrderGridAdapter.GridData data = new MoreOrderGridAdapter.GridData(R.drawable.subscribe_highlight,
				this.getResources().getString(R.string.text_my_subscribe));
		mOrderlist.add(data);
		
		mOrderGridAdapter = MoreOrderGridAdapter.createAdapter(this, mOrderlist);
		
		grid.setAdapter(mOrderGridAdapter);		
	}
	
	@Override
	protected void onDestroy() {
		if(msHandler == mHandler)
			msHandler = null;
		// Drops any queued KEY_BACK, KEY_BACK_ALL or REFRESH message so none of them runs against
		// a destroyed activity.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		
		switch(parent.getId())
		{
			case R.id.order_grid:
				// The entry opens only when isLoginWithPrompt reports a logged-in account.
				if(PersonalActivity.GetMyCnkiAccount().isLoginWithPrompt(this))
					moreorder((int)mOrderGridAdapter.getItemId(position));
				break;
		}		
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event) {
		boolean consume = false;
		switch(keyCode)
		{
			case KeyEvent.KEYCODE_BACK: 
				keyBack(); 
				consume = true;
				break;
				
			default:
				consume = super.onKeyDown(keyCode,event);
				break;
		}
		
		return consume;
	}
	
	/**
	 * On the grid, back goes to MainActivity.Finish. In the child view it steps the fragment back,
	 * and shows the navigation bar again when backToLast returns false.
	 */
	private void keyBack() {
		switch(mViewId)
		{
			case MoreOrderActivity.ROOT_VIEW:
				MainActivity.Finish();
				break;
			case MoreOrderActivity.CHILD_VIEW:
				if(!mSubscribe.backToLast())
					MainActivity.ShowNaviBar(View.VISIBLE);
				break;
		}
	}
	
	/**
	 * Calls backToLast until it returns false, unwinding every level of the fragment in one step.
	 */
	private void keyBackAll() {
		if(mViewId == CHILD_VIEW)
		{
			while(mSubscribe.backToLast());
		}
	}
	
	public static void KeyBack()
	{
		if(msHandler != null)
			msHandler.sendEmptyMessage(KEY_BACK);
	}
	
	public static void KeyBackAll()
	{
		if(msHandler != null)
			msHandler.sendEmptyMessage(KEY_BACK_ALL);
	}
	
	public static void Refresh()
	{
		if(msHandler != null)
			msHandler.sendEmptyMessage(REFRESH);
	}
	
	private void moreorder(int itemId)
	{
		mViewId = CHILD_VIEW;
		MainActivity.ShowNaviBar(View.GONE);
		
		// The adapter's item id is matched against drawable ids, so the subscription entry opens
		// only when its id equals the drawable it was built with.
		switch(itemId)
		{
			case R.drawable.subscribe_highlight:				
				// The fragment is created and added only once and then kept; later visits only
				// refresh it.
				if(mSubscribe == null){
					
					mSubscribe = new SubscribeFragment();
					mSubscribeListener = new SubscribeFragment.SubscribeFragmentListener() 
					{
						@Override
						public void onBackToLast() 
						{
							// Returning to the grid undoes the state changes that moreorder made.
							mViewId = ROOT_VIEW;
							MainActivity.ShowNaviBar(View.VISIBLE);
							findViewById(R.id.fragment_group).setVisibility(View.GONE);
							findViewById(R.id.order_grid).setVisibility(View.VISIBLE);
							
						}
					};
					mSubscribe.setListener(mSubscribeListener);
					FragmentManager fragmentManager = getSupportFragmentManager();
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					fragmentTransaction.add(R.id.fragment_group, mSubscribe);
					fragmentTransaction.commitAllowingStateLoss();				
					}
					else 				
						mSubscribe.subscribeRefresh();
				
				findViewById(R.id.fragment_group).setVisibility(View.VISIBLE);
				findViewById(R.id.order_grid).setVisibility(View.GONE);
				
				break;

		}
	}
	
	
}
