/*
 * Binds a paged list of journals to list rows, loading covers and further pages in the background.
 * Each row shows its cover from the cache path, or else a placeholder, and queues a cover query
 * when image download is allowed. The private handler turns that reply into a download URL and
 * saves the file to the cache path. It draws the file only if the ImageView still carries the same
 * URL tag. Binding the last row requests the next page, and mStatus allows one such request at a
 * time. startSearch loads the first page, replaces the data and reports the record count to the
 * parent handler.
 */
package com.drarorel.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarorel.android.cajviewercloud.R;
import com.drarorel.android.cnkireader.PixmapObjectCache;
import com.drarorel.android.data.UserData;
import com.drarorel.android.data.server.Journal;
import com.drarorel.android.data.server.JournalImageView;
import com.drarorel.android.data.server.Journals;
import com.drarorel.android.util.DataQueryWebApi;
import com.drarorel.android.util.DownloadUtility;
import com.drarorel.android.util.JSONReader;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class JournalsAdapter extends BaseAdapter {

	/**
	 * Paging state. NORMAL lets binding the last row request another page, and LOADING blocks that
	 * until the NEXT_PAGE reply. COMPLETE stops it once nextPage returns null, until the
	 * first-page reply resets it.
	 */
	final int STATUS_NORMAL = 0;
	final int STATUS_LOADING = 1;
	final int STATUS_COMPLETE = 2;

	private int mStatus = STATUS_NORMAL;

	private Journals mData;
	private LayoutInflater mInflater;
	private Context mContext;
	private int mConvertViewId;

	private Map<Integer, Long> mSubscribeCoverUpdateDate = new HashMap<Integer, Long>();

	/**
	 * The parent handler receives a message whose what is mParentBackId and whose obj is the
	 * record count, each time a first-page reply is parsed.
	 */
	private Handler mParentHandler;
	private int mParentBackId;

	/**
	 * Message codes for mHandler; each request passes one so its reply reaches the matching case.
	 */
	final static int GET_JOURNAL_DETAIL_INFO = 0;
	final static int GET_IMAGE_URL = 1;
	final static int DOWNLOAD_IMAGE = 2;
	final static int DOWNLOAD_IMAGE_BACK = 3;
	final static int NEXT_PAGE = 4;
	
	public JournalsAdapter(Context context, Journals journals,
			Handler parentHandler, int parentBackId) {
		mInflater = LayoutInflater.from(context);
		mData = journals;
		mContext = context;
		
		mParentHandler = parentHandler;
		mParentBackId = parentBackId;
		
		mConvertViewId = R.layout.journal_subscribe_list;
	}
	
	
	/**
	 * Queues the query for mData's URL; the reply arrives at mHandler as GET_JOURNAL_DETAIL_INFO.
	 */
	public void startSearch() {
		DataQueryWebApi.addQuery(mData.getUrl(), mHandler,
				mData.getUrl(), GET_JOURNAL_DETAIL_INFO);
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Journal getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Journal journal;
		String text, url;
		if (convertView == null)
			convertView = mInflater.inflate(mConvertViewId, null);
		// The background colour alternates by position parity and is set on every bind, because a
		// recycled view keeps the previous row's colour.
		if(position%2 == 0)
			convertView.setBackgroundResource(R.color.LIST_BACKGROUND_EVEN_COLOR);
		else
			convertView.setBackgroundResource(R.color.LIST_BACKGROUND_ODD_COLOR);
		TextView t = (TextView) convertView.findViewById(R.id.index);
		// Rows are numbered from 1, so position 0 shows "1.".
		t.setText(String.valueOf((position + 1)) + ".");
		journal = getItem(position);
		t = (TextView) convertView.findViewById(R.id.journal_title);
		text = journal.getJournalName();
		t.setText(text);

		ImageView iv = (ImageView) convertView.findViewById(R.id.journal_cover);
		// The tag is reset to this journal's cover URL on every bind, so a download started for
		// the view's previous row no longer matches and is not drawn here.
		iv.setTag(journal.getImageUrlByInstance(0));
		Bitmap bm;
		bm = PixmapObjectCache.getBitmapFromPath(journal.getJournalCoverCachePathName(0));
		if (bm != null) {
			iv.setImageBitmap(bm);
		} else {
			iv.setImageResource(R.drawable.bookcover);
			journal = mData.get(position);
			// Only status 0 starts a request, and setting 1 once it is queued keeps repeated binds
			// of the row from queueing the same cover again.
			if (journal != null && journal.getImageUrlThreadStatus() == 0) {
				if (UserData.canDownloadImage() == false) {
					// 移动网络，非wifi状态，不自动下载缩略图
				}else{
					url = journal.getImageUrlByInstance(0);
					if (url != null) {
						iv.setTag(url);
						// Carries the journal, the target view and the URL through the query and
						// the download, so the reply knows where to draw.
						JournalImageView journalImageView = new JournalImageView(
								journal, iv, url);
						DataQueryWebApi.addQuery(url,
								mHandler, DOWNLOAD_IMAGE, journalImageView);
						journal.setImageUrlthreadStatus(1);
					}	
				}
				
			}
		}

		t = (TextView) convertView.findViewById(R.id.journal_description);
		text = journal.getDescription();
		t.setText(text);
		
		Button deleteButton = (Button) convertView.findViewById(R.id.journal_delete);
		// The delete button in the shared row layout is hidden in this list.
		deleteButton.setVisibility(View.GONE);

		// load next page if needed
		if ((position + 1) == getCount() && mStatus == STATUS_NORMAL) {
			// The status is marked LOADING before the query, so rebinding the last row while the
			// reply is pending does not request the page twice. A null next-page URL means there
			// are no more pages, and COMPLETE stops further attempts.
			mStatus = STATUS_LOADING;
			url = mData.nextPage();
			if (url != null)
				DataQueryWebApi.addQuery(url, mHandler, url, NEXT_PAGE);
			else
				mStatus = STATUS_COMPLETE;
		}

		return convertView;
	}

	/**
	 * Reads the file's last-modified time only the first time a position is asked. Later calls for
	 * that position are answered from mSubscribeCoverUpdateDate, even if sPath differs.
	 */
	private long getFileDate(String sPath, int pos) {
		Object obj = mSubscribeCoverUpdateDate.get(pos);
		long timeLong = 0;
		if (obj == null) {
			File f = new File(sPath);
			timeLong = f.lastModified();
			mSubscribeCoverUpdateDate.put(pos, timeLong);
		} else {
			timeLong = (Long) obj;
		}

		return timeLong;
	}

	
	/**
	 * Created without a Looper argument, so messages are handled on the thread that constructs the
	 * adapter.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			JournalImageView journalImageView;
			String url, result;
			Journal journal;
			Bitmap bm;

			switch (msg.what) {
			case GET_JOURNAL_DETAIL_INFO:
				result = msg.getData().getString("result");
				if (result != null) {
					if (mData.getUrl() == msg.getData().getString("String")) {
						mStatus = STATUS_NORMAL;
						// The list is cleared and the status reset before parsing, so paging
						// restarts from the new result. The view is refreshed and the count sent
						// to the parent whether or not parsing succeeds.
						mData.clear();
						if (mData.parseJournalJson(result)) {
							notifyDataSetChanged();
							
							//refresh the main activity's count of result
							Message msgParent = mParentHandler.obtainMessage();
							msgParent.what = mParentBackId;
							msgParent.obj = mData.getRecordCount();
							mParentHandler.sendMessage(msgParent);
						} else {
							notifyDataSetChanged();
							
							//refresh the main activity's count of result
							Message msgParent = mParentHandler.obtainMessage();
							msgParent.what = mParentBackId;
							msgParent.obj = mData.getRecordCount();
							mParentHandler.sendMessage(msgParent);
						}
					}
				}
				break;
			case GET_IMAGE_URL:
				journal = mData.get(msg.arg1);
				if (journal.getImageUrlThreadStatus() == 0) {
					url = journal.getImageUrlByInstance(0);
					DataQueryWebApi.addQuery(url, mHandler, 
							DOWNLOAD_IMAGE, msg.arg1);
					journal.setImageUrlthreadStatus(1);
				}
				break;
			case DOWNLOAD_IMAGE:
				// The cover query reply is JSON holding the real download URL. The file is saved
				// to the journal's cover cache path, and DownloadUtility reports back as
				// DOWNLOAD_IMAGE_BACK with the JournalImageView as its data item.
				journalImageView = (JournalImageView) msg.obj;
				result = msg.getData().getString("result");
				if (result != null && !result.isEmpty()) {
					if (journalImageView != null) {
						journal = journalImageView.getJournal();
						if (journal != null) {
							url = JSONReader.parseJsonForDownloadUrl(result);
							if (url != null && !url.isEmpty()) {
								DownloadUtility down = new DownloadUtility(
										mHandler, DOWNLOAD_IMAGE_BACK);
								down.downloadToFile(url, null,
										journal.getJournalCoverCachePathName(0),
										false, journalImageView);
							}
						}
					}
				}
				break;
			case DOWNLOAD_IMAGE_BACK:
				DownloadUtility dt = (DownloadUtility) msg.obj;
				journalImageView = null;
				if (dt != null)
					journalImageView = (JournalImageView) dt.getDataItem();
				// Only results 0 and 3 are handled. Result 0 sets the journal's status to 3,
				// result 3 sets it to 2 and draws the saved file, and any other value changes
				// nothing.
				switch (msg.arg1) {
				case 0:
					if (journalImageView != null) {
						journal = journalImageView.getJournal();
						if (journal != null)
							journal.setImageUrlthreadStatus(3);
					}
					break;
				case 3:
					if (journalImageView != null) {
						journal = journalImageView.getJournal();
						if (journal != null)
							journal.setImageUrlthreadStatus(2);
						ImageView iv = journalImageView.getImageview();
						// The cover is drawn only while the view is shown and its tag still equals
						// this download's URL, because a recycled row may now show another
						// journal.
						if (iv != null && iv.isShown()) {
							String tag = (String) iv.getTag();
							if (tag != null && tag.equals(journalImageView.getImageUrl())) {
								if (journal != null)
									url = journal.getJournalCoverCachePathName(0);
								else
									url = tag;
								bm = PixmapObjectCache.getBitmapFromPath(url);
								if (bm != null)
									iv.setImageBitmap(bm);
							}
						}
					}
					break;
				}
				break;
			case NEXT_PAGE:
				// The status returns to NORMAL even when the reply is empty or stale, so binding
				// the last row can try again.
				mStatus = STATUS_NORMAL;
				result = msg.getData().getString("result");
				if (result != null && !result.isEmpty()) {
					// The reply is used only if it was requested for the current next-page URL, so
					// a page asked for before a new search is dropped.
					if (mData.nextPage() != null
							&& mData.nextPage()
									.equals(msg.getData().getString("String"))) {
						if (mData.parseJournalJson(result))
							notifyDataSetChanged();
					}
				}
				break;
			}
		}
	};

	/**
	 * Empties the shared Journals data and refreshes the list.
	 */
	public void clear() {
		mData.clear();
		notifyDataSetChanged();
	}
}
