package com.drarorel.android.cajviewercloud;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

/**
 * Hosts the fragment stored in msFragment. msFragment must be set before this activity starts,
 * because onCreate puts it in place as it stands, also in place of one restored on recreation.
 */
public class FragmentLoadActivity extends BaseActivity {
	public static Fragment msFragment = null;
	private static Handler msHandler = null;
	private static final int FINISH = 0;
			
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler()
	{
        @Override
        public void handleMessage(Message msg)
        {
        	switch(msg.what)
        	{
        		case FINISH:
        			finish();
        			break;
        	}
        }
    };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		  super.onCreate(savedInstanceState);
		  setContentView(R.layout.activity_fragment_load);
		  // The static handler lets FinishMsg close the most recently created instance from any
		  // class. The message is handled on the main thread.
		  msHandler = mHandler;
		  FragmentManager fragmentManager = getSupportFragmentManager();
		  FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		  fragmentTransaction.replace(R.id.fragment_group, msFragment);
		  fragmentTransaction.commitAllowingStateLoss();
		  fragmentManager.executePendingTransactions();
	}
	
	@Override
	protected void onDestroy() {
		if (msHandler == mHandler)
			msHandler = null;
		super.onDestroy();
	}
	
	/**
	 * Does nothing until an instance has been created.
	 */
	public static void FinishMsg()
	{
		if(msHandler != null)
			msHandler.sendEmptyMessage(FINISH);
	}
	
	/**
	 * Back is consumed only when the fragment's view has a btn_back. Clicking that button does the
	 * navigation. Otherwise default handling runs and its result is returned.
	 */
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event) {
		boolean consume = false;
		switch(keyCode)
		{
			case KeyEvent.KEYCODE_BACK: 
				if(msFragment.getView() != null && msFragment.getView().findViewById(R.id.btn_back) != null)
				{
					msFragment.getView().findViewById(R.id.btn_back).performClick(); 
					consume = true;
					break;
				}
				// No back button in the fragment: fall through to the default handling
				
			default:
				consume = super.onKeyDown(keyCode,event);
				break;
		}
		
		return consume;
	}
}
