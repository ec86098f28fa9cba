/*
 * Wraps one subscription, either a journal or a saved search condition set, together with a date,
 * and forwards calls to whichever it holds. mType decides which branch the filter, summary, URL
 * and clone methods take. The journal getters and the search getters assume that the matching
 * object is set.
 */
package com.drarorel.android.data.server;

import android.content.Context;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public class CnkiSubscribeItem {

	static public final int JOURNAL = 0;
	static public final int SEARCH_CONDITION = 1;

	/**
	 * Defaults to 0, which equals JOURNAL, until a setter runs; each setter switches the type but
	 * leaves the other object in place.
	 */
	private int mType;

	private CnkiServerDataSearchConditionSet mSearchCondition;
	private Journal mJournal;
	private long mDate;
	
	public CnkiSubscribeItem() {
		
		mSearchCondition = null;
		mJournal = null;
		mDate = 0;
		
	}
	
	public int getType() 
	{
		return mType;
	}
	
	public void setSearchCondition(CnkiServerDataSearchConditionSet searchCondition) {
		mSearchCondition = searchCondition;
		mType = SEARCH_CONDITION;
	}
	
	public CnkiServerDataSearchConditionSet getSearchCondition() {
		return mSearchCondition;
	}
	
	public void setJournal(Journal journal) {
		mJournal = journal;
		mType = JOURNAL;
	}
	
	public boolean isJournal() {
		return mType == JOURNAL;
	}
	
	public boolean isSearch() {
		return mType == SEARCH_CONDITION;
	}
	
	public Journal getJournal() {
		return mJournal;
	}
	
	/**
	 * Only search items yield a filter; journal items give null.
	 */
	public String getFilterString() {
		String sUrl = null;
		
		switch (mType) {
		case JOURNAL:
			break;
		case SEARCH_CONDITION:
			sUrl = mSearchCondition.getFilter();
			break;
		default:
			break;
		}
		
		return sUrl;
	}
	
	public String getJournalName() {
		return mJournal.getJournalName();
	}
	
	public String getJournalNamePY() {
		return mJournal.getJournalNamePY();
	}
	
	public String getJournalUrl() {
		return mJournal.getJournalUrl();
	}
	
	public String getJournalIssueUrl() {
		return mJournal.getJournalIssueUrl();
	}
	
	public String getJournalDescription() {
		return mJournal.getDescription();
	}
	
	/**
	 * Requires a Journal that has an "instance" value.
	 */
	public String getJournalInstance() {
		return "journalinfo:" + mJournal.getValue("instance").toString();
	}
	
	public String getSearchName() {
		return mSearchCondition.getName();
	}
	
	public int getSearchTypeId() {
		return mSearchCondition.getTypeId();
	}
	
	public String getSearchType() {
		return mSearchCondition.getType();
	}
	
	/**
	 * Requires a search condition set; it writes that set's conditions into the serializer.
	 */
	public void getSearchConditionsXml(XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException, IOException {
		mSearchCondition.getConditionsXml(serializer);
	}
	
	public String getSubscribeString(Context context) {
		
		String sResult = null;
		
		switch (mType) {
		case SEARCH_CONDITION:
			sResult = mSearchCondition.getSubscribeString(context);
			break;
		default:
			break;
		}
		
		return sResult;
		
	}
	
	/**
	 * Forces the search set's order to index 1 with direction false before building the URL. This
	 * changes the stored order of that set, so later getUrl calls on it use the same order.
	 */
	public String getSubscribeUrl() {
		
		String sResult = null;
		
		switch (mType) {
		
		case SEARCH_CONDITION:
			mSearchCondition.setOrder(1, false);
			sResult = mSearchCondition.getUrl();
			break;
			
		default:
			break;
		}
		
		return sResult;
		
	}
	
	public void setDate(long nDate)
	{
		mDate = nDate;
	}
	
	public long getDate()
	{
		return mDate;
	}
	
	/**
	 * Only the search-condition case copies state, through a deep clone of the condition set. The
	 * date is not copied and stays 0, and for any other type the copy has no objects set and type
	 * 0.
	 */
	@Override
	public CnkiSubscribeItem clone() {
		
		CnkiSubscribeItem subscribeItem = new CnkiSubscribeItem();

		switch (mType) {
		case JOURNAL:
			break;
		case SEARCH_CONDITION:
			subscribeItem.setSearchCondition(mSearchCondition.clone());
			break;
		default:
			break;
		}
		
		return subscribeItem;
		
	}
	
	
}
