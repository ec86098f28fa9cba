/*
 * Lists saved subscription searches in reverse order of the backing list, each row with a delete
 * button and a modify button. The adapter handles both buttons itself. Delete opens a confirmation
 * dialog whose OK removes the item from the list and passes it to
 * PersonalSubscribeActivity.DeleteSubscribe. Modify sends the parent handler a message with
 * mBackId as its what and the displayed row position as arg1.
 */
package com.drarorel.android.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.drarorel.android.cajviewercloud.PersonalSubscribeActivity;
import com.drarorel.android.cajviewercloud.R;
import com.drarorel.android.data.server.CnkiSubscribeItem;

import java.util.List;

public class SearchSubscribeAdapter extends BaseAdapter implements View.OnClickListener {
	private List<CnkiSubscribeItem> mDataList;
	private LayoutInflater mInflater;
	private Context mContext;
	private Handler mParentHandler;
	private int mBackId;
	
	private int mConvertViewId;
	
	/**
	 * This holds the item whose delete button was pressed last, and the dialog's OK acts on it; a
	 * second delete press before confirming replaces it.
	 */
	CnkiSubscribeItem mCurData = null;
	
	public SearchSubscribeAdapter(Context context, List<CnkiSubscribeItem> data, Handler handler, int backId) {
		mInflater = LayoutInflater.from(context);
		mDataList = data;
		mContext = context;
		mParentHandler = handler;
		mBackId = backId;
		
		mConvertViewId = R.layout.search_subscribe_list; 

	}
	
	public void setData(List<CnkiSubscribeItem> data) {
		// No refresh is requested, so the caller must notify the list after swapping data.
		mDataList = data;
	}
	
	public List<CnkiSubscribeItem> getData() {
		return mDataList;
	}
	
	@Override
	public int getCount() {
		return mDataList.size();
	}

	// Items are shown newest first
	@Override
	public CnkiSubscribeItem getItem(int position) {
		// With five items, position 0 maps to index 4 and position 4 maps to index 0.
		return mDataList.get(mDataList.size()-1-position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(mConvertViewId, null);
		}

		if (position % 2 == 0) {
			convertView.setBackgroundResource(R.color.LIST_BACKGROUND_EVEN_COLOR);
		}
		else {
			convertView.setBackgroundResource(R.color.LIST_BACKGROUND_ODD_COLOR);
		}

		TextView text = (TextView) convertView.findViewById(R.id.search_index);
		text.setText(String.valueOf(position + 1) + ".");

		CnkiSubscribeItem data = getItem(position);

		TextView text1 = (TextView) convertView.findViewById(R.id.search_title);

		String s = data.getSearchName();
		text1.setText(s);
		
		TextView text2 = (TextView) convertView.findViewById(R.id.search_content);

		s = data.getSubscribeString(mContext);
		text2.setText(s);
		
		Button btn = (Button) convertView.findViewById(R.id.subscribe_delete);                 
		// The delete button carries the item itself, while the modify button below carries the
		// displayed position, which counts from the end of the backing list.
		btn.setTag(data);
		btn.setOnClickListener(this);

		btn = (Button) convertView.findViewById(R.id.subscribe_modify);                 
		btn.setTag(position);
		btn.setOnClickListener(this);
		return convertView;
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch(id) {
		case R.id.subscribe_delete:
			mCurData = (CnkiSubscribeItem)view.getTag();
			new AlertDialog.Builder(mContext)
            .setTitle(R.string.text_delete)
            .setMessage(mContext.getResources().getString(R.string.text_delete_subscribe))
            .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                	// The item is removed by equality from the backing list, whichever position it
                	// is shown at.
                	mDataList.remove(mCurData);
            		// The second argument of 1 is passed unchanged to the activity's delete
            		// routine.
            		PersonalSubscribeActivity.DeleteSubscribe(mCurData, 1);
                }
            })
            .setNegativeButton(R.string.alert_dialog_cancel, null)
            .create().show();
			break;
		case R.id.subscribe_modify:
			SearchSubscribeModityMsg((Integer)view.getTag());
			break;
		}
	}
	private void SearchSubscribeModityMsg(int n) {
		Message msg = mParentHandler.obtainMessage();
		msg.what = mBackId;
		// arg1 is the displayed position, so the receiver must reverse it (size - 1 - arg1) to
		// reach the backing list index.
		msg.arg1 = n; 
		mParentHandler.sendMessage(msg);		
	}
}
