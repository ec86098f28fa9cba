/*
 * Shows a list of recommended journals, each row with its number, title, cover and description,
 * and loads further pages on demand. Binding the last row with paging enabled queues a query for
 * the next page's URL through DataQueryWebApi; the reply comes back on mHandlerNextPage, which
 * parses it into mData and refreshes the list. When a caller Handler is supplied, a row whose
 * cover is missing, or whose cached cover file is more than a day old, posts a message so that the
 * caller can fetch a new cover. mStatus is shared between getView and the reply handler and stops
 * duplicate page requests.
 */
package com.drarorel.android.view;

import android.annotation.SuppressLint;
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
import com.drarorel.android.data.server.Journal;
import com.drarorel.android.data.server.Journals;
import com.drarorel.android.util.DataQueryWebApi;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class JournalRecommendationAdapter extends BaseAdapter
{
	/**
	 * Message code for a next-page reply; it is the only value mHandlerNextPage acts on.
	 */
	final int NEXT_PAGE = 0;
	
	/**
	 * Paging states: NORMAL allows a request, LOADING means one is pending, and COMPLETE stops
	 * paging for good.
	 */
	final int STATUS_NORMAL = 0;
	final int STATUS_LOADING = 1;
	final int STATUS_COMPLETE = 2;
	
	private LayoutInflater mInflater;
	private int mConvertViewId;
	private Journals mData;
	/**
	 * Receives cover requests; when it is null, rows never post cover messages.
	 */
	private Handler mHandler;
	/**
	 * Sent as msg.what in cover requests, so the receiving Handler can tell these messages apart
	 * from its own.
	 */
	private int mBackId;
	private int mStatus  = STATUS_NORMAL;
	/**
	 * Caches each row's cover file time, keyed by list position, so the file system is read once
	 * per position.
	 */
	@SuppressLint("UseSparseArrays")
	private Map<Integer, Long> mSubscribeCoverUpdateDate = new HashMap<Integer, Long>();
	
	/**
	 * 初始化
	 * 
	 * @param context
	 * @param data
	 */
	public JournalRecommendationAdapter(Context context, Journals data)
	{
		mInflater = LayoutInflater.from(context);
		mData = data;
		// With no handler and paging marked complete, this adapter only displays the given data
		// and never requests covers or pages.
		mHandler = null;
		
		mConvertViewId = R.layout.journal_subscribe_list;
		
		// 禁用加载下一页
		mStatus = STATUS_COMPLETE;
	}
	
	/**
	 * 初始化
	 * 
	 * @param context
	 * @param data
	 */
	public JournalRecommendationAdapter(Context context, Journals data, Handler handler, int nBackId, int nBackViewId)
	{
		mInflater = LayoutInflater.from(context);
		mData = data;
		mHandler = handler;
		mBackId = nBackId;
		
		mConvertViewId = R.layout.journal_subscribe_list;
	}
	
	@Override
	public int getCount()
	{
		return mData.size();
	}
	
	@Override
	public Journal getItem(int position)
	{
		return mData.get(position);
	}
	
	@Override
	public long getItemId(int position)
	{
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (null == convertView)
		{
			convertView = mInflater.inflate(mConvertViewId, null);
		}
		
		// Rows alternate background colours: position 0 uses the even colour and position 1 the
		// odd colour.
		if (position % 2 == 0)
		{
			convertView.setBackgroundResource(R.color.LIST_BACKGROUND_EVEN_COLOR);
		}
		else
		{
			convertView.setBackgroundResource(R.color.LIST_BACKGROUND_ODD_COLOR);
		}
		
		// 序号
		TextView text = (TextView) convertView.findViewById(R.id.index);
		text.setText((position + 1) + ".");
		
		Journal data = getItem(position);
		
		// 标题
		text = (TextView) convertView.findViewById(R.id.journal_title);
		String sTitle = data.getJournalName();
		// If the journal name is empty, the title falls back to the "dc:title" value, and stays
		// empty when that value is absent.
		if (sTitle.isEmpty())
		{
			Object o = data.getValue("dc:title");
			if (o != null)
				sTitle = o.toString();
		}
		text.setText(sTitle);
		
		// 封面，先从缓存里面找
		ImageView view = (ImageView) convertView.findViewById(R.id.journal_cover);
		String sImageFileName = data.getJournalCoverCachePathName(0);
		Bitmap bm = PixmapObjectCache.getBitmapFromPath(sImageFileName);
		if (bm != null)
		{
			view.setImageBitmap(bm);
			// A cover request is made only when the journal's image status is 0, so journals whose
			// cover is already in progress are not requested again.
			if (mHandler != null && data.getImageUrlThreadStatus() == 0)
			{
				// 24 * 3600 * 1000 is 86,400,000 ms, or one day. A file modified 25 hours ago
				// gives 90,000,000, which is above that, so a refresh is requested. A cached time
				// of 0 always counts as stale.
				if ((System.currentTimeMillis() - getFileDate(sImageFileName, position)) > 24 * 3600 * 1000)
				{
					Message msg = mHandler.obtainMessage();
					msg.what = mBackId;
					msg.arg1 = position;
					mHandler.sendMessage(msg);
				}
			}
		}
		else
		{
			// With no cached bitmap, the placeholder cover is shown and a request is posted at
			// once, without any age check.
			view.setImageResource(R.drawable.bookcover);
			if (mHandler != null && data.getImageUrlThreadStatus() == 0)
			{
				Message msg = mHandler.obtainMessage();
				msg.what = mBackId;
				msg.arg1 = position;
				mHandler.sendMessage(msg);
			}
		}
		
		// 简介
		text = (TextView) convertView.findViewById(R.id.journal_description);
		String sDescription = data.getDescription();
		text.setText(sDescription);
		
		// 删除按钮，隐藏掉，目前未使用
		Button btn = (Button) convertView.findViewById(R.id.journal_delete);
		btn.setVisibility(View.GONE);
		
		// 下一页
		int nPostion = position + 1;
		// The last row triggers paging. With 20 items, binding position 19 gives nPostion 20,
		// which equals getCount().
		if (nPostion == getCount() && mStatus == STATUS_NORMAL)
		{
			// Set before the query is queued, so that binding the last row again while the reply
			// is pending does not issue a second request.
			mStatus = STATUS_LOADING;
			String sUrl = mData.nextPage();
			// A null next-page URL means there are no more pages, so paging stops permanently.
			if (sUrl != null)
				DataQueryWebApi.addQuery(sUrl, mHandlerNextPage, sUrl, 0);
			else
				mStatus = STATUS_COMPLETE;
		}
		
		return convertView;
	}
	
	@SuppressLint("HandlerLeak")
	private Handler mHandlerNextPage = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case NEXT_PAGE:
				{
					// Reset before any checks so that a failed or stale reply still lets the next
					// binding of the last row retry.
					mStatus = STATUS_NORMAL;
					// 下一页数据返回
					String sUrl = msg.obj.toString();
					if (sUrl != null && !sUrl.isEmpty())
					{
						// The reply is used only if its request key still matches the adapter's
						// current next-page URL; replies for other pages are ignored.
						if (mData.nextPage() != null && mData.nextPage().equals(msg.getData().getString("String")))
						{
							// The list is refreshed only when parsing succeeds, so failed replies
							// leave the visible rows unchanged.
							if (mData.parseJournalJson(sUrl))
							{
								notifyDataSetChanged();
							}
						}
					}
				}
				break;
			}
		}
	};
	
	/**
	 * 获取订阅时封面下载日期
	 * 
	 * @param sPath
	 *            完整路径（含文件名）
	 * @param pos
	 *            期刊在List中的位置
	 * @return 文件更新日期
	 */
	private long getFileDate(String sPath, int pos)
	{
		// Returns the file's last-modified time, reading it the first time a position is seen and
		// reusing the cached value afterwards. File.lastModified gives 0 for a missing file, and
		// that 0 is cached.
		long nDate = 0;
		Object obj = mSubscribeCoverUpdateDate.get(pos);
		
		if (obj == null)
		{
			File f = new File(sPath);
			nDate = f.lastModified();
			mSubscribeCoverUpdateDate.put(pos, nDate);
		}
		else
		{
			nDate = (Long) obj;
		}
		
		return nDate;
	}
}
