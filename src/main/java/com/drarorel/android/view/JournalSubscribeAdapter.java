/*
 * Shows the user's subscribed journals in reverse order, newest last in the list shown first. Each
 * row shows a cover and has a delete button. getView loads the cover from the cache file or, when
 * downloads are allowed, queues a lookup of the cover's download URL. The handler then downloads
 * the file and puts the bitmap into the row's ImageView only if that view still shows the same
 * cover URL. Each Journal's image status guards against duplicate downloads: 0 lets a request
 * start, 1 marks one as queued, and later values stop getView from requesting again. Deleting asks
 * for confirmation and then removes the item from the shared list and from the subscription store.
 */
package com.drarorel.android.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarorel.android.cajviewercloud.PersonalSubscribeActivity;
import com.drarorel.android.cajviewercloud.R;
import com.drarorel.android.cnkireader.PixmapObjectCache;
import com.drarorel.android.data.UserData;
import com.drarorel.android.data.server.CnkiSubscribeItem;
import com.drarorel.android.data.server.Journal;
import com.drarorel.android.data.server.JournalImageView;
import com.drarorel.android.util.DataQueryWebApi;
import com.drarorel.android.util.DownloadUtility;
import com.drarorel.android.util.FileInformation;
import com.drarorel.android.util.JSONReader;

import java.util.List;

public class JournalSubscribeAdapter extends BaseAdapter
{
	private static final String TAG = "JournalSubscribeAdapter";
	
	/**
	 * 期刊的详细信息返回
	 */
	static final int GET_JOURNAL_DETAIL_INFO = 0;
	/**
	 * 查询期刊的封面下载URL
	 */
	static final int GET_IMAGE_URL = 1;
	/**
	 * 期刊封面下载地址返回，开始下载封面
	 */
	static final int DOWNLOAD_IMAGE = 2;
	/**
	 * 后台线程下载期刊封面通知信息
	 */
	static final int DOWNLOAD_IMAGE_BACK = 3;
	
	private LayoutInflater mInflater;
	private int mConvertViewId;
	/**
	 * Kept in insertion order; display positions are reversed onto this list by getItem and
	 * getItemId.
	 */
	private List<CnkiSubscribeItem> mData;
	private Context mContext;
	
	/**
	 * 初始化
	 * 
	 * @param context
	 * @param data
	 */
	public JournalSubscribeAdapter(Context context, List<CnkiSubscribeItem> data)
	{
		mInflater = LayoutInflater.from(context);
		mData = data;
		
		mContext = context;
		mConvertViewId = R.layout.journal_subscribe_list;
	}
	
	/**
	 * 重新设置数据
	 * 
	 * @param data
	 */
	public void setData(List<CnkiSubscribeItem> data)
	{
		// Replaces the list reference only; the caller must call notifyDataSetChanged for the view
		// to update.
		mData = data;
	}
	
	/**
	 * 获得数据
	 * 
	 * @return
	 */
	public List<CnkiSubscribeItem> getData()
	{
		return mData;
	}
	
	@Override
	public int getCount()
	{
		return mData.size();
	}
	
	@Override
	public CnkiSubscribeItem getItem(int position)
	{
		// Reverses order. With 5 items, position 0 maps to index 4 and position 4 to index 0.
		return mData.get(mData.size() - 1 - position);
	}
	
	@Override
	public long getItemId(int position)
	{
		// Returns the index in mData rather than the display position, and the delete listener
		// relies on this to remove the right item.
		return mData.size() - 1 - position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (null == convertView)
		{
			convertView = mInflater.inflate(mConvertViewId, null);
		}
		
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
		
		Journal data = getItem(position).getJournal();
		
		// 标题
		text = (TextView) convertView.findViewById(R.id.journal_title);
		String sTitle = data.getJournalName();
		text.setText(sTitle);
		
		// 封面，先从缓存里面找
		ImageView view = (ImageView) convertView.findViewById(R.id.journal_cover);
		// The tag records which cover URL the view currently stands for. Because views are
		// recycled, the download callback compares this tag before setting a bitmap.
		view.setTag(data.getImageUrlByInstance(0));
		String sImageFileName = data.getJournalCoverCachePathName(0);
		// Falls back to the cover cached for instance 1 when the instance 0 file is absent.
		if (!FileInformation.IsFileExist(sImageFileName))
		{
			sImageFileName = data.getJournalCoverCachePathName(1);
		}
		Bitmap bm = PixmapObjectCache.getBitmapFromPath(sImageFileName);
		if (bm != null)
		{
			view.setImageBitmap(bm);
		}
		else
		{
			view.setImageResource(R.drawable.bookcover);
			if (UserData.canDownloadImage())
			{
				Journal database = getItem(position).getJournal();
				// Only a journal whose image status is 0 starts a request, so rebinding the row
				// while a download is queued or finished does not request it again.
				if (database.getImageUrlThreadStatus() == 0 && UserData.canDownloadImage())
				{
					// 封面下载地址
					String sUrl = database.getImageUrlByInstance(0);
					// 测试，打印一下获取期刊封面图片url路径
					Log.d(TAG, String.valueOf(sUrl));
					if (sUrl != null)
					{
						view.setTag(sUrl);
						JournalImageView jiv = new JournalImageView(database, view, sUrl);
						
						// The JournalImageView carries the journal, target view and URL through
						// the URL lookup and the file download, and back to the handler.
						DataQueryWebApi.addQuery(sUrl, mHandler, DOWNLOAD_IMAGE, jiv);
						// 添加到通道后就修改当前期刊的图片下载状态
						database.setImageUrlthreadStatus(1);
					}
				}
			}
		}
		
		// 简介
		text = (TextView) convertView.findViewById(R.id.journal_description);
		String sDescription = data.getDescriptionShort();
		text.setText(sDescription);
		
		// 删除
		Button btn = (Button) convertView.findViewById(R.id.journal_delete);
		// The display position is stored here; onClick converts it to an index in mData through
		// getItemId.
		btn.setTag(position);
		btn.setOnClickListener(deleteOnListener);
		
		return convertView;
	}
	
	/**
	 * 删除订阅按钮实现
	 */
	int mCurSelect = -1;
	View.OnClickListener deleteOnListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			mCurSelect = (int) getItemId((Integer) v.getTag());
			new AlertDialog.Builder(mContext).setTitle(R.string.text_delete)
					.setMessage(mContext.getResources().getString(R.string.text_delete_subscribe))
					.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							// The item is fetched before removal so that it can still be passed to
							// DeleteSubscribe.
							CnkiSubscribeItem csi = mData.get(mCurSelect);
							mData.remove(mCurSelect);
							PersonalSubscribeActivity.DeleteSubscribe(csi, 0);
						}
					}).setNegativeButton(R.string.alert_dialog_cancel, null).create().show();
		}
	};
	
	/**
	 * 消息句柄
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			Journal journal = null;
			DownloadUtility dt = null;
			JournalImageView jiv = null;
			
			switch (msg.what)
			{
				// arg1 is used directly as an index into mData, not as a reversed display
				// position.
				case GET_JOURNAL_DETAIL_INFO:
				{
					String sJson = msg.getData().getString("result");
					if (sJson != null)
					{
						CnkiSubscribeItem csi = mData.get(msg.arg1);
						Journal detail = csi.getJournal();
						detail.parseJournalJson(sJson);
					}
				}
				break;
				
				case GET_IMAGE_URL:
				{
					CnkiSubscribeItem csi = mData.get(msg.arg1);
					journal = csi.getJournal();
					
					if (journal.getImageUrlThreadStatus() == 0)
					{
						String sUrl = journal.getImageUrlByInstance(0);
						DataQueryWebApi.addQuery(sUrl, mHandler, DOWNLOAD_IMAGE, journal);
						journal.setImageUrlthreadStatus(1);
					}
				}
				break;
				
				case DOWNLOAD_IMAGE:
				{
					jiv = (JournalImageView) msg.obj;
					String sJson = msg.getData().getString("result");
					// The result is JSON holding the cover's real download address. That address
					// is extracted, and the file is written to the instance 0 cache path, with
					// completion reported as DOWNLOAD_IMAGE_BACK.
					if (sJson != null && !sJson.isEmpty())
					{
						if (jiv != null)
						{
							journal = jiv.getJournal();
							if (journal != null)
							{
								sJson = JSONReader.parseJsonForDownloadUrl(sJson);
								if (sJson != null && !sJson.isEmpty())
								{
									DownloadUtility down = new DownloadUtility(mHandler, DOWNLOAD_IMAGE_BACK);
									down.downloadToFile(sJson, null, journal.getJournalCoverCachePathName(0), false, jiv);
								}
							}
						}
					}
				}
				break;
				
				case DOWNLOAD_IMAGE_BACK:
				{
					// The message object is the DownloadUtility, and its data item is the
					// JournalImageView passed to downloadToFile.
					dt = (DownloadUtility) msg.obj;
					jiv = null;
					
					if (dt != null)
						jiv = (JournalImageView) dt.getDataItem();
					
					switch (msg.arg1)
					{
						// Marks the journal as downloaded with status 2, then updates the image
						// only if it is on screen and its tag still equals the URL that was
						// downloaded.
						case 3:
						{
							// 下载图片完成，且下载成功
							if (jiv != null)
							{
								journal = jiv.getJournal();
								if (journal != null)
								{
									journal.setImageUrlthreadStatus(2);
								}
								
								ImageView image = jiv.getImageview();
								if (image != null && image.isShown())
								{
									String sUrl = (String) image.getTag();
									if (sUrl != null && sUrl.equals(jiv.getImageUrl()))
									{
										// Falls back to the URL as a path when no journal is
										// available; normally the instance 0 cache path is used.
										String sFileName = sUrl;
										
										if (journal != null)
										{
											sFileName = journal.getJournalCoverCachePathName(0);
										}
										
										Bitmap bitmap = PixmapObjectCache.getBitmapFromPath(sFileName);
										if (bitmap != null)
										{
											image.setImageBitmap(bitmap);
										}
									}
								}
							}
						}
						break;
						
						case 0:
						{
							if (jiv != null)
							{
								journal = jiv.getJournal();
								if (journal != null)
								{
									// Status 3 is not 0, so getView will not queue this journal's
									// cover again. Values of arg1 other than 3 and 0 leave the
									// status unchanged.
									journal.setImageUrlthreadStatus(3);
								}
							}
						}
						break;
					}
				}
				break;
			}
		}
	};
}
