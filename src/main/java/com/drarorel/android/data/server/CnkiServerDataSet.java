/*
 * Collects one list of server records together with the paging state needed to fetch more. The
 * server's total arrives through add(String, String) and records through add(CnkiServerData).
 * nextPage compares the two and builds the next page URL from the base URL and mPage.
 */
package com.drarorel.android.data.server;

import java.util.ArrayList;
import java.util.List;

public class CnkiServerDataSet {

	/**
	 * Stays -1 until a recordCount value arrives, which keeps nextPage returning null.
	 */
	private long mRecordCount = -1;
	private int mTypeId = -1;
	private String mUrl;
	private int mPage;
	private List<CnkiServerData> mData;
	 
	public CnkiServerDataSet() {
		super();
		mPage = 0;
		mData = new ArrayList<CnkiServerData>();
	}
	
	public CnkiServerDataSet(String sUrl) {
		super();
		mPage = 0;
		mUrl = sUrl;
		mData = new ArrayList<CnkiServerData>();
	}
	
	public void addPage() {
		mPage++;
	}
	
	public void setPage(int nPage) {
		mPage = nPage;
	}
	
	public void setUrl(String sUrl) {
		mUrl = sUrl;
	}
	
	/**
	 * Returns the base URL plus "&page=" and mPage+1 while fewer records are held than the total,
	 * otherwise null. It does not advance mPage, so the caller calls addPage after loading.
	 * Example: mPage 0 with 20 of 45 held gives "...&page=1".
	 */
	public String nextPage() {
		
		String sUrlNext = null;
		
		int nDataCount = mData.size();
		
		if (nDataCount < mRecordCount) {
			sUrlNext = mUrl + "&page=" + (mPage+1);
		}
		
		return sUrlNext;
		
	}

	public void setTypeId(int nTypeId) {
		mTypeId = nTypeId;
	}

	public int getTypeId() {
		return mTypeId;
	}

	public List<CnkiServerData> getData() {
		return mData;
	}
	
	public long getRecordCount() {
		return mRecordCount;
	}
	
	public void add(CnkiServerData data)
	{
		 mData.add(data);
	}
	
	public static final String RECORDCOUNT = "recordCount";
	/**
	 * Only the recordCount property is used; its text is parsed as an int and throws
	 * NumberFormatException if it is not numeric.
	 */
	public void add(String srdfProperty, String sContentStr)
	{
		if (srdfProperty.equals(RECORDCOUNT))
		{
			mRecordCount = Integer.parseInt(sContentStr);
		}
	}
	
	public int size()
	{
		return mData.size();
	}
	
	/**
	 * Resets the page and the records but keeps the record count and the URL.
	 */
	public void clear()
	{
		mPage = 0;
		mData.clear();
	}
	
	public String outputAllContent() {
		String sContent = null;
		
		sContent = RECORDCOUNT;
		sContent += ":";
		sContent += mRecordCount;
		
		int nCount = mData.size();
		for (int i=0; i<nCount; i++)
		{
			sContent += "\n\n";
			sContent += (i+1);
			sContent += ":\n";
			sContent += mData.get(i).outputAllContent();
		}
		
		return sContent;
	}
}
