/*
 * Lists the issues of one journal for a single year, one row per issue, using a list taken from
 * the journal's issue data at construction. setData swaps in another journal or year by re-reading
 * that list and refreshing the view, so the adapter always shows exactly the list for the current
 * mYear.
 */
package com.drarorel.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drarorel.android.cajviewercloud.R;
import com.drarorel.android.data.server.Journal;
import com.drarorel.android.data.server.JournalIssue;

import java.util.List;

@SuppressLint("InflateParams")
public class JournalYearIssueAdapter extends BaseAdapter
{
	private LayoutInflater mInflater;
	private Context mContext;
	private Journal mData;
	private int mYear;
	private List<JournalIssue.Issue> mIssueList;
	
	/**
	 * 初始化
	 * 
	 * @param context
	 * @param data
	 */
	public JournalYearIssueAdapter(Context context, Journal data, int nYear)
	{
		mInflater = LayoutInflater.from(context);
		mData = data;
		mContext = context;
		mYear = nYear;
		
		// getCount and getItem read this cached list, so it must be rebuilt whenever the journal
		// or year changes.
		mIssueList = mData.getJournalIssue().getYearData(mYear);
	}
	
	/**
	 * 切换年份并刷新列表
	 * 
	 * @param data
	 * @param nYear
	 */
	public void setData(Journal data, int nYear)
	{
		mData = data;
		mYear = nYear;
		// The list is rebuilt before notifyDataSetChanged, because the view calls getCount again
		// during the refresh.
		mIssueList = mData.getJournalIssue().getYearData(mYear);
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount()
	{
		return mIssueList.size();
	}
	
	@Override
	public JournalIssue.Issue getItem(int position)
	{
		return mIssueList.get(position);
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
			convertView = mInflater.inflate(R.layout.journal_year_issue_list, null);
		}
		
		if (position % 2 == 0)
		{
			convertView.setBackgroundResource(R.color.LIST_BACKGROUND_EVEN_COLOR);
		}
		else
		{
			convertView.setBackgroundResource(R.color.LIST_BACKGROUND_ODD_COLOR);
		}
		
		TextView text = (TextView) convertView.findViewById(R.id.journal_issue_year);
		// The formatter receives the year and the issue's mIssue. For year 2015, every row shows
		// 2015 together with its own issue value.
		text.setText(String.format(mContext.getResources().getString(R.string.text_year_issue_formatter), mYear, getItem(position).mIssue));
		
		return convertView;
	}
}
