/*
 * Keeps what is known about one subscribed journal, namely its name, its pinyin code and its
 * Journal record, and builds the service URLs that depend on them. getPinYinSourceUrl looks up the
 * pinyin code from the name. getImageUrl needs that code, taking it from mSourcePY or, when that
 * is unset, from the Journal, which must then be set.
 */
package com.drarorel.android.data.server;

import com.drarorel.android.util.DataQueryWebApi;

public class CnkiSubscribeDetail {
	
	static public final int IMAGE_URL_SMALL = 0;
	static public final int IMAGE_URL_BIG = 1;

	private String mSource;
	private String mSourcePY;

	private Journal mJournal;
	
	public CnkiSubscribeDetail(String sSource) {
		
		mSourcePY = null;
		mJournal = null;
		
		mSource = sSource;
		
	}
	
	public void setSource(String sSource) {
		mSource = sSource;
	}
	
	public String getSource() {
		return mSource;
	}
	
	/**
	 * The name is URL-encoded into the filter, and the query asks for a single record holding only
	 * the pinyin source field. Returns null when no name is set or encoding yields null.
	 */
	public String getPinYinSourceUrl() {
		
		String sUrl = null;

		if (mSource != null) {
			String sEncode = DataQueryWebApi.urlEncodeToUTF8ForChinese(mSource);
			if (sEncode != null) {
				sUrl = "http://api.data-service.example/data/journals?fields=dc:source@py&filter=dc:source eq " + sEncode + "&size=1";
			}
		}

		return sUrl;
		
	}
	
	/**
	 * Requires a Journal that has an "instance" value.
	 */
	public String getJournalInstance() {
		return "journalinfo:" + mJournal.getValue("instance").toString();
	}
	
	public void setSourcePY(String sSourcePY) 
	{
		mSourcePY = sSourcePY;
	}
	
	public String getSourcePY() {
		return mSourcePY;
	}
	
	/**
	 * A pinyin code taken from the Journal is kept in mSourcePY for later calls. IMAGE_URL_BIG
	 * appends "/big", IMAGE_URL_SMALL appends "/small", and any other type gives the bare path.
	 */
	public String getImageUrl(int nType) {
		
		if (mSourcePY == null) {
			mSourcePY = mJournal.getJournalNamePY();
		}
		
		String sUrl = "http://api.data-service.example/image/journals/" + mSourcePY;

		switch (nType) {
		case IMAGE_URL_BIG:
			sUrl += "/big";
			break;
		case IMAGE_URL_SMALL:
			sUrl += "/small";
			break;
		default:
			break;
		}
		
		return sUrl;
		
	}
	
	public void setJournal(Journal journal) {
		mJournal = journal;
	}
	
	public Journal getJournal() {
		return mJournal;
	}
	
	public String getDescription() {
		return mJournal == null ? null : mJournal.getDescription();		
	}
	
	public String getTitleEn() {
		
		String sResult = null;
		
		if (mJournal != null) {
			// Reads the English title from the journal's raw data map; null when the key is
			// absent.
			Object object = mJournal.getJournalData().get("dc:title@en");
			if (object != null)
				sResult = object.toString();
		}
		
		return sResult;
	}
	
	public void clean() {
		mJournal = null;
	}
}
