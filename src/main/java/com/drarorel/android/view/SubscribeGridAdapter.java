/*
 * Supplies the cells of a subscription grid: the stored subscriptions in reverse order, followed
 * by one extra "add" cell. getView builds each cell from a reused layout, sized by mLength, so
 * setLength should be called before the grid draws. In EDIT status each item shows a delete button
 * tagged with its position, and onClick uses that tag to remove the item. Taps on the add cell's
 * two choices either leave EDIT status or post a message to the parent handler. That message has
 * what = mBackId and arg1 = JOURNAL_ADD or SEARCH_ADD.
 */
package com.drarorel.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarorel.android.cajviewercloud.MainActivity;
import com.drarorel.android.cajviewercloud.PersonalActivity;
import com.drarorel.android.cajviewercloud.PersonalSubscribeActivity;
import com.drarorel.android.cajviewercloud.R;
import com.drarorel.android.cnkireader.PixmapObjectCache;
import com.drarorel.android.data.server.CnkiSearchSubscribeSet;
import com.drarorel.android.data.server.CnkiSubscribeItem;
import com.drarorel.android.util.FileInformation;

import java.util.Random;

public class SubscribeGridAdapter extends BaseAdapter implements View.OnClickListener {
	/**
	 * EDIT and NORMAL are the values of mStatus; in EDIT status item cells show their delete
	 * button.
	 */
	public static final int EDIT = 1;
	public static final int NORMAL = 0;
	
	/**
	 * Sent as arg1 to the parent handler to tell which add choice was tapped.
	 */
	public static final int SEARCH_ADD = 1;
	public static final int JOURNAL_ADD = 0;
	
    /**
     * Cell backgrounds are picked from these six colors by position modulo six, so position 7 gets
     * the second color.
     */
    public final int[] COLOR_LIST_SUBSCRIBE_BACKGROUND = {0xff2685bf, 0xffcf2258, 0xffeaa90c,
    	0xff16b396, 0xff82a509, 0xffb637a6};
	
	
	private int mStatus = NORMAL;
	private LayoutInflater mInflater;
    private CnkiSearchSubscribeSet mData;
    private Context mContext;
    private Handler mParentHandler;
    private int mBackId;
    
    /**
     * Side length in pixels of each square cell; it stays 0 until setLength is called.
     */
    private int mLength;
    
    
    public SubscribeGridAdapter(Context c, CnkiSearchSubscribeSet data, Handler handler, int backId) {
        // Cache the LayoutInflate to avoid asking for a new one each time.
        mInflater = LayoutInflater.from(c);
        mData = data;
        mContext = c;
        
        mParentHandler = handler;
        mBackId = backId;
    }
    
    /**
     * Removes the item from the account's subscribe set and from this adapter's set; the add
     * cell's position yields null, so nothing is removed.
     */
    public void delete(int pos) {
        CnkiSubscribeItem subscribe = getItem(pos);
        if(subscribe != null) {
        	PersonalActivity.GetMyCnkiAccount().getSubscribeSet().delete(subscribe);
        	mData.delete(subscribe);
        }
    }
    
    public void setData(CnkiSearchSubscribeSet data) {
        mData = data;
    }
    
    public void setLength(int length) {
    	mLength = length;
    }
    
    @Override
    public int getCount() {
    	// The extra one is the add cell, which is always last.
    	return mData.size() + 1;
    }
 
    @Override
    public CnkiSubscribeItem getItem(int i) {
    	// The position equal to size is the add cell; other positions count from the end, so with
    	// 3 items position 0 maps to data index 2.
    	if(i==mData.size()) {
    		return null;
    	}
    	else {
    		return mData.get(mData.size() - 1 - i);//倒序排列
    	}
    }
 
    @Override
    public long getItemId(int i) {
        // Uses the same reversed index as getItem, which gives -1 for the add cell.
        return mData.size() - 1 - i;
    }
 
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // normal view
    	if(null == convertView) {
    		// Recycled views keep their old state, so both branches below reset the visibility of
    		// the group, the add cell and the delete button.
    		convertView = mInflater.inflate(R.layout.subscribe_grdview, null);
    	}
    	
        View view = convertView.findViewById(R.id.group);
        View viewAdd = convertView.findViewById(R.id.subscribe_add);
        
        CnkiSubscribeItem data = getItem(position);
        if(data != null) {
            View deleteBtn = convertView.findViewById(R.id.delete_btn);
            if(mStatus == NORMAL) {
            	deleteBtn.setVisibility(View.GONE);
            }
            else {
            	// The position is stored so onClick can find the item again through getItem.
            	deleteBtn.setTag(position);
            	deleteBtn.setVisibility(View.VISIBLE);
            	deleteBtn.setOnClickListener(this);
            }
        	view.setVisibility(View.VISIBLE);
        	viewAdd.setVisibility(View.GONE);
        	
        	// Forces the item cell to an mLength by mLength square.
        	RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)view.getLayoutParams();
    		layoutParams.height = mLength;
    		layoutParams.width = mLength;
        	
            int color = cycleColor(position);
            view.setBackgroundColor(color);
            
            TextView text = (TextView) convertView.findViewById(R.id.index);
            // The numbering shown to the user starts at 1.
            text.setText((position + 1) + ".");
            
            
            text = (TextView) convertView.findViewById(R.id.title);
            String name = "";
            // Type 0 is a journal subscription and shows the journal name; any other type shows
            // the search name.
            if(data.getType() == 0) {
            	name = data.getJournalName();
            }
            else {
            	name = data.getSearchName();
            }
    		text.setText(name);
    		
    		ImageView picture = (ImageView) convertView.findViewById(R.id.cover);
    		float scale = MainActivity.GetScreenInfomation().getScale();
    		if(data.getType() == 0) {
        		// Tries cached cover variant 0 first and falls back to variant 1 when that file
        		// does not exist.
        		name = data.getJournal().getJournalCoverCachePathName(0);
        		if(false == FileInformation.IsFileExist(name)) {
        			name = data.getJournal().getJournalCoverCachePathName(1);
        		}
        		Bitmap bm = PixmapObjectCache.getBitmapFromPath(name);
				if(bm != null) {
					picture.setImageBitmap(bm);
					RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams)picture.getLayoutParams();
					// With scale 2 the cut-off is 320 px: an mLength of 400 gives a fixed 170x250
					// cover, while 300 gives 132x201.
					if(mLength > (int) (160 * scale)) {
						layoutParams1.width = (int) (85 * scale);
						layoutParams1.height = (int) (125 * scale);
					}
					else {
						layoutParams1.width = (int) (mLength * 0.44);
						layoutParams1.height =  (int) (mLength * 0.67);
					}
				}
				else {
					// With no cached cover, a default journal icon is drawn at 45 by 45 scaled
					// units.
					picture.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.home_subscribe_journal));
					RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams)picture.getLayoutParams();
					layoutParams1.width = (int) (45 * scale);
					layoutParams1.height = (int) (45 * scale);
				}
    		}
    		else {
				picture.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.home_subscribe_search));
				RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams)picture.getLayoutParams();
				layoutParams1.width = (int) (45 * scale);
				layoutParams1.height = (int) (45 * scale);
    		}
        }
        else {
        	View deleteBtn = convertView.findViewById(R.id.delete_btn);
        	deleteBtn.setVisibility(View.GONE);
        	view.setVisibility(View.GONE);
        	viewAdd.setVisibility(View.VISIBLE);
        	
        	//设置图标长宽
        	RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)viewAdd.getLayoutParams();
    		layoutParams.height = mLength;
    		layoutParams.width = mLength;
    		
    		//设置图标高度
        	View view1 = viewAdd.findViewById(R.id.subscribe_journals);
        	// Each add choice is 45% of the cell height, so an mLength of 300 gives 135 px.
        	int addViewLen = (int) (mLength * 0.45);
        	RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams)view1.getLayoutParams();
    		layoutParams1.height = addViewLen;
    		view1.setOnClickListener(this);
        	
    		//设置图标高度
        	view1 = viewAdd.findViewById(R.id.subscribe_search);
    		layoutParams1 = (RelativeLayout.LayoutParams)view1.getLayoutParams();
    		layoutParams1.height = addViewLen;
    		view1.setOnClickListener(this);
        }
        
        return convertView;
    }
    
    private int randColor() {
        int COLORS = COLOR_LIST_SUBSCRIBE_BACKGROUND.length;
        Random random = new Random();
        int index = random.nextInt(COLORS);
        return COLOR_LIST_SUBSCRIBE_BACKGROUND[index];
    }
    
    /**
     * Maps a position onto the color list by modulo, so colors repeat every six cells.
     */
    private int cycleColor(int nPos) {
        int COLORS = COLOR_LIST_SUBSCRIBE_BACKGROUND.length;
        int index = nPos % COLORS;
        
        return COLOR_LIST_SUBSCRIBE_BACKGROUND[nPos % COLORS];
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.subscribe_journals:
			// While editing, a tap on either add choice only leaves EDIT status and posts no
			// message.
			if(mStatus == EDIT) {
				setStatus(NORMAL);
			}
			else {
	    		Message msg = mParentHandler.obtainMessage();
	    		msg.what = mBackId;
	    		msg.arg1 = JOURNAL_ADD;
	    		mParentHandler.sendMessage(msg);
			}
			break;
		case R.id.subscribe_search:
			if(mStatus == EDIT) {
				setStatus(NORMAL);
			}
			else {
	    		Message msg = mParentHandler.obtainMessage();
	    		msg.what = mBackId;
	    		msg.arg1 = SEARCH_ADD;
	    		mParentHandler.sendMessage(msg);
			}
			break;
		case R.id.delete_btn:
			if(mStatus == EDIT) {
				// The tag holds the adapter position set in getView, and getItem turns it back
				// into the reversed data index.
				int index = (Integer)v.getTag();
				CnkiSubscribeItem item = getItem(index);
				// Only this adapter's set is changed here; the grid then redraws and the subscribe
				// screen refreshes the list that matches the item's type.
				mData.delete(item);
				this.notifyDataSetChanged();
				if(item.getType() == 0) {
					PersonalSubscribeActivity.RefreshJournalList();
				}
				else {
					PersonalSubscribeActivity.RefreshSearchList();
				}
			}
			break;
		default:
			break;
		}
	}
	
    /*
     * 0--正常状态
     * 1--删除状态
     */
    public int getStatus() {
    	return this.mStatus;
    }
    
    /**
     * Redraws every cell so that delete buttons appear or disappear at once.
     */
    public void setStatus(int status) {
    	this.mStatus = status;
    	this.notifyDataSetChanged();
    }
}
