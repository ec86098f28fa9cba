/*
 * Turns each search result into a row showing its page and its text, with the part between <H> and
 * </H> drawn in red. It reads the owner's list directly, so the owner's changes appear after
 * notifyDataSetChanged.
 */
package com.drarorel.android.cajviewercloud;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drarorel.android.cajreader.TextSearchResultItem;

import java.util.List;

public class TextSearchResultAdapter extends BaseAdapter
{
	LayoutInflater mInflater;
	List<TextSearchResultItem> elements;
	Context mContext;
	
	public TextSearchResultAdapter(Context c, List<TextSearchResultItem> list)
	{
		mContext = c;
		mInflater = LayoutInflater.from(c);
		elements = list;
	}
	
	@Override
	public int getCount()
	{
		return elements.size();
	}

	@Override
	public Object getItem(int location)
	{
		return elements.get(location);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup p)
	{
		ViewHolder h;
		// A new row is inflated once and its two text views are cached in a ViewHolder tag;
		// recycled rows reuse that tag.
		if(v == null)
		{
			v = mInflater.inflate(R.layout.text_search_result_item, null);
			h = new ViewHolder();
			h.page = (TextView)v.findViewById(R.id.tv_search_result);
			h.text = (TextView)v.findViewById(R.id.tv_result_text);
			v.setTag(h);
		}
		else
			h = (ViewHolder)v.getTag();
		
		h.page.setText(String.format(mContext.getResources().getString(R.string.text_search_result_page), elements.get(position).mPage));
		String tval = elements.get(position).mText;
		// Span bounds are taken on the text with the markers removed: "ab<H>cd</H>e" gives start
		// 2, then "abcd</H>e" gives end 4, and the displayed "abcde" shows "cd" in red.
		int start = tval.indexOf("<H>");
		tval = tval.replace("<H>", "");
		int end = tval.indexOf("</H>");
		tval= tval.replace("</H>", "");
		SpannableString ss = new SpannableString(tval);
		ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor("#CC0000"));
		ss.setSpan(span, start, end, 0);
		h.text.setText(ss);
		
		return v;
	}
	
	private class ViewHolder
	{
		TextView page;
		TextView text;
	}
}
