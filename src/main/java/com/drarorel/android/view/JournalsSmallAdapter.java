/*
 * Fills a grid whose first cell is a slider view; each later cell shows a journal cover and title,
 * with position n showing journal n-1. Each constructor starts a recommendation query with its
 * parameters in a JSON body. The reply is parsed, saved to cache and set as the grid's items. The
 * first item's column span is then restored, and the record count goes to the parent handler when
 * there is one. Covers are loaded from the cache paths through ImageLoader, or downloaded by a
 * query followed by a file download, both answered on mHandler.
 */
package com.drarorel.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarorel.android.cajviewercloud.MainActivity;
import com.drarorel.android.cajviewercloud.PersonalActivity;
import com.drarorel.android.cajviewercloud.R;
import com.drarorel.android.data.RecommendationItem;
import com.drarorel.android.data.UserData;
import com.drarorel.android.data.server.Journal;
import com.drarorel.android.data.server.Journals;
import com.drarorel.android.util.DataQueryWebApi;
import com.drarorel.android.util.DownloadUtility;
import com.drarorel.android.util.FileInformation;
import com.drarorel.android.util.HttpThreadURL;
import com.drarorel.android.util.JSONReader;
import com.drarorel.android.util.ThumbnailCache;
import com.felipecsl.asymmetricgridview.library.widget.AsymmetricGridView;
import com.felipecsl.asymmetricgridview.library.widget.AsymmetricGridViewAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import org.json.JSONException;
import org.json.JSONObject;

public class JournalsSmallAdapter extends AsymmetricGridViewAdapter<RecommendationItem> {

	final int STATUS_NORMAL = 0;
	final int STATUS_LOADING = 1;
	final int STATUS_COMPLETE = 2;

	private Journals mData;
	private LayoutInflater mInflater;
	private Context mContext;
	private int mConvertViewId;
	
	/**
	 * The slider shown at position 0. The five-argument constructor inflates it up front;
	 * otherwise getActualView inflates it on first use.
	 */
	private View mFoucsSlider = null;

	ThumbnailCache mBitmaps;
	
	private final static String TAG = "JournalsSmallAdapter";
	
	private Handler mParentHandler;
	private int mParentBackId;

	/**
	 * Message codes routed to mHandler; GET_RECOMMEND_JOURNALS answers doReStartSearch and REFRESH
	 * comes from mBitmaps.
	 */
	final static int GET_RECOMMEND_JOURNALS = 6;
	final static int DOWNLOAD_IMAGE = 2;
	final static int DOWNLOAD_IMAGE_BACK = 3;
	final static int NEXT_PAGE = 4;
	final static int REFRESH = 5;
	
	public JournalsSmallAdapter(Context context, AsymmetricGridView listview, Journals journals) {
		// The grid items come from getJournalData1, and setItems replaces them each time a
		// recommendation reply is parsed.
		super(context, listview, journals.getJournalData1());
		

		mInflater = LayoutInflater.from(context);
		mData = journals;
		mContext = context;
		
		setViewId();
		
		mBitmaps = new ThumbnailCache();
		// mHandler is set by a field initializer, so it already exists when the constructor body
		// runs and can be given to the cache.
		mBitmaps.setBackHandler(mHandler, REFRESH);
		doReStartSearch();
		
	}
	
	public JournalsSmallAdapter(Context context, AsymmetricGridView listview, Journals journals,
			Handler parentHandler, int parentBackId) {
		super(context, listview, journals.getJournalData1());
		
		mInflater = LayoutInflater.from(context);
		mFoucsSlider = mInflater.inflate(R.layout.slide_layout, null);
		mData = journals;
		mContext = context;
		
		mParentHandler = parentHandler;
		mParentBackId = parentBackId;
		
		setViewId();
		
		mBitmaps = new ThumbnailCache();
		mBitmaps.setBackHandler(mHandler, REFRESH);
		doReStartSearch();
	}
	
	public View getFoucsSliderView(){
		return mFoucsSlider;
	}
	
	public void clearImageCache() {
		mBitmaps.clearCache();
	}
	
	/**
	 * Stores the span so it can be reapplied after a reload, and widens the first item, the
	 * slider, to count columns.
	 */
	public void setColoumnCount(int count){
		coloumnCount = count;
		RecommendationItem item = getItem(0);
		if(item != null){
			item.setColumnSpan(count);
		}
	}
	
	private void setViewId() {
		mConvertViewId = R.layout.journal_grdview;
	}
	
	int coloumnCount = 0;
	/**
	 * The pending recommendation query; while it is non-null and unfinished, doReStartSearch
	 * starts nothing.
	 */
	HttpThreadURL.Job executeSearchJob = null;
	/**
	 * Asks for 200 records starting at 1, of type journalinfo, for the current account. It passes
	 * the last update time, or an empty string when none is known. A JSONException is only
	 * printed, leaving executeSearchJob unchanged.
	 */
	public void doReStartSearch(){
		if(executeSearchJob == null || executeSearchJob.isFinish()){
			JSONObject bd_param = new JSONObject();
			try {
				if(mData.getUpdateTime() == null){
					bd_param.put("updatetime", "");
					bd_param.put("typeid", "journalinfo");
					bd_param.put("start", 1);
					bd_param.put("length", 200);
				}
				else{
					bd_param.put("updatetime", mData.getUpdateTime());
					bd_param.put("typeid", "journalinfo");
					bd_param.put("start", 1);
					bd_param.put("length", 200);
				}
				
				bd_param.put("username", PersonalActivity.GetMyCnkiAccount().getUserName());
				
				executeSearchJob = DataQueryWebApi.addQuery( mData.getUrl(), mHandler, GET_RECOMMEND_JOURNALS, bd_param.toString());
			} catch (JSONException e) {
				
				e.printStackTrace();
			}
		}
	}

	@Override
	public View getActualView(int position, View convertView, ViewGroup arg2) {
		Journal journal;
		String text, url;

		// Position 0 returns the single slider view. If the slider is still attached to a
		// LinearLayout it is removed first, since a view cannot be added to a second parent.
		if(position == 0){
			if(mFoucsSlider == null){
				mFoucsSlider = mInflater.inflate(R.layout.slide_layout, null);
			}else{
				ViewParent p = mFoucsSlider.getParent();
				if(p != null){
					if(LinearLayout.class.isInstance(p)){
						((LinearLayout)p).removeView(mFoucsSlider);
					}
					
				}
			}
			return mFoucsSlider;
		}
		
		// Only views tagged 1 here are journal cells. Any other recycled view, such as the slider,
		// is dropped and a new cell is inflated.
		if(convertView != null){
			if(convertView.getTag() != (Integer)1)
				convertView = null;
		}
		
		if (convertView == null){
			convertView = mInflater.inflate(mConvertViewId, null);
			convertView.setTag((Integer)1);
		}
		
		TextView title = (TextView) convertView.findViewById(R.id.journal_title);
		
		ImageView iv = (ImageView) convertView.findViewById(R.id.journal_cover);
		
		// Cell positions are offset by one because the slider takes position 0.
		journal = mData.get(position -1);
		text = journal.getJournalName();
		title.setText(text);
		
		// Cache path 0 is tried first, then path 1; downloads here only write path 0.
		text = journal.getJournalCoverCachePathName(0);
		if (!FileInformation.IsFileExist(text))
			text = journal.getJournalCoverCachePathName(1);
		if (!FileInformation.IsFileExist(text)) {
			iv.setImageResource(R.drawable.bookcover);
			// Only status 0 starts a download, and 1 is set once it is queued so later binds do
			// not queue the same cover again.
			if (journal.getImageUrlThreadStatus() == 0) {
				if (UserData.canDownloadImage() == false) {
					// 移动网络，非wifi状态，不自动下载缩略图
				}else{
					url = journal.getImageUrlByInstance(0);
					if (url != null) {
						// The tag records which URL this view waits for; the download reply draws
						// only while the tag still matches.
						iv.setTag(url);
						DataQueryWebApi.addQuery(url, mHandler, DOWNLOAD_IMAGE,
								new JournalImageLoad(journal, iv, url));
						journal.setImageUrlthreadStatus(1);
					}
				}
				
			}
		} else {
			// Retagging here makes a pending download for an earlier journal in this recycled cell
			// fail its tag check.
			iv.setTag(journal.getImageUrlByInstance(0));
			loadImage(text, iv);
		}
		
		return convertView;
	}
	
	private void loadImage(String fileName, ImageView imageView)
	{
		ImageLoader.getInstance().displayImage("file://" + fileName, imageView, MainActivity.msDisplayImageOptions, new SimpleImageLoadingListener() {
			
			public void onLoadingStarted(String imageUri, View view) {
				
			}
			
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				
			}
			
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				
			}
		}, new ImageLoadingProgressListener() {
			
			public void onProgressUpdate(String imageUri, View view, int current, int total) {
				
			}
		});
	}
	
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			JournalImageLoad jload = null;

			String url, result;
			

			switch (msg.what) {
			
			case GET_RECOMMEND_JOURNALS:
				result = msg.getData().getString("result");
				if(result != null){
					Log.d(TAG, "GET_RECOMMEND_JOURNALS " + result);
					// Only a successful parse saves the data, replaces the items and notifies the
					// parent. executeSearchJob is cleared regardless, so another search can start.
					if (mData.parseRecommendJournalJson(result)) {
						mData.saveToCache();
						setItems(mData.getJournalData1());
						// setItems replaces item 0, so the stored column span must be set on it
						// again.
						RecommendationItem item = getItem(0);
						if(item != null)
							item.setColumnSpan(coloumnCount);
						// the three-argument constructor has no parent handler
						if (mParentHandler != null) {
							Message msgParent = mParentHandler.obtainMessage();
							msgParent.what = mParentBackId;
							msgParent.obj = mData.getRecordCount();
							mParentHandler.sendMessage(msgParent);
						}
					}
				}
				executeSearchJob = null;
				break;
			case DOWNLOAD_IMAGE:
				jload = (JournalImageLoad) msg.obj;
				result = msg.getData().getString("result");
				if (result != null) {
					// The query reply is JSON holding the actual download URL. The file is saved
					// to cover cache path 0, and jload is passed along to the DOWNLOAD_IMAGE_BACK
					// reply.
					url = JSONReader.parseJsonForDownloadUrl(result);
					if (url != null) {
						DownloadUtility down = new DownloadUtility(mHandler,
								DOWNLOAD_IMAGE_BACK);
						down.downloadToFile(url, null,
								jload.journal.getJournalCoverCachePathName(0),
								false, jload);
					}
				}
				break;
			case DOWNLOAD_IMAGE_BACK:
				DownloadUtility dt = (DownloadUtility) msg.obj;
				jload = (JournalImageLoad) dt.getDataItem();
				// Result 0 sets the journal's status to 3. Result 3 sets it to 2 and loads the
				// saved file, if the view still carries this URL as its tag.
				switch (msg.arg1) {
				case 0:
					jload.journal.setImageUrlthreadStatus(3);
					break;
				case 3:
					jload.journal.setImageUrlthreadStatus(2);
					if (jload.url.equals(jload.view.getTag()))
						loadImage(jload.journal.getJournalCoverCachePathName(0), jload.view);
					break;
				}
				break;
				
			case NEXT_PAGE:
				result = msg.getData().getString("result");
				if (mData.parseJournalJson(result)) {
					notifyDataSetChanged();

				}
				break;
				
			// Sent by mBitmaps through the back handler set in the constructors.
			case REFRESH:
				notifyDataSetChanged();
				break;
			}
		}
	};
	
	/**
	 * Ties a journal to the ImageView that asked for its cover and the URL that view was tagged
	 * with, carried through the query and the download.
	 */
	private class JournalImageLoad {
		String url;
		public Journal journal;
		public ImageView view;

		JournalImageLoad(Journal j, ImageView v, String url) {
			this.journal = j;
			this.view = v;
			this.url = url;
		}
	}
}
