/*
 * Holds one search-result record built from RDF-style property/value pairs. A parser calls add
 * once per property; add routes each known key to a field, parses the numeric ones and collects
 * repeated creator values into a list. A record is identified by a type id plus an instance id,
 * written together as "type:instance" by getInstanceIdEx and read back by setInstanceIdEx. equals
 * and hashCode both rest on that combined string. Static tables map type ids 0 to 6 to type names,
 * which the URL builders put into request paths next to the instance id.
 */
package com.drarorel.android.data.server;

import com.drarorel.android.data.ServerAddr;
import com.drarorel.android.util.DataQueryWebApi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CnkiServerData implements Serializable{
	private static final long serialVersionUID = 1L;
	
	protected String mTitle = null;//dc:title
	
	protected String mSource = null;//dc:source
	protected String mSourcePy = null;//dc:source@py
	protected String mDescription = null;//dc:description
	protected String mDate = null;//dc:date
	
	protected String mContributor = null;//dc:contributor
	protected String mClccode = null;//cnki:clccode
	protected String mIssue = null;//cnki:issue
	protected String mInstanceId = null;//instance
	
	protected String mFulltext = null;//cnki:fulltext
	
	/**
	 * -1 means no type has been set; search_ID2String returns null for it, so getInstanceIdEx
	 * would then begin with "null:".
	 */
	private int mTypeId = -1;
	
	/**
	 * Stays null until the first creator value arrives through add, which appends only non-empty
	 * values, so one empty creator leaves an empty list rather than null.
	 */
	private List<String> mAuthor = null;//dc:creator
	/**
	 * Year and download count start at the -1 sentinel, while the cited count starts at 0.
	 */
	private int mDownloadedtime = -1;//cnki:downloadedtime
	private int mYear = -1;//cnki:year
	private int mCitedTime = 0;//cnki:citedtime
	
	public static String GetUrlByInstance(String sInstanceId){
		return CnkiServerDataSearchConditionSet.GetUrlRoot() + sInstanceId + CnkiServerDataSearchConditionSet.GetFields();
	}
	
	public String getTitle(){
		return mTitle;
	}
	
	public int getYear(){
		return mYear;
	}
	public String getDate(){
		return mDate;
	}
	public String getSource(){
		return mSource;//(期刊名或者论坛名)
	}
	public int getCited(){
		return mCitedTime;
	}
	public int getDownloadTime(){
		return mDownloadedtime;
	}
	public String getDescription(){
		return mDescription;
	}
	
	public String getSourcePY(){
		return mSourcePy;
	}
	
	public String getContributor(){
		return mContributor;
	}
	public String getClcCode(){
		return mClccode;//CLC code
	}
	public String getIssue(){
		return mIssue;//issue
	}
	public String getInstanceId(){
		return mInstanceId;
	}
	public String getInstanceIdEx(){
		// Type 1 with instance "X1" gives "journals:X1"; an unset type gives "null:X1".
		return search_ID2String(getTypeId())+":"+mInstanceId;//带类型的 instanceId
	}
	public void setInstanceIdEx(String sInstanceIdEx_){
		// Splits on every colon and keeps only the first two pieces; input without a colon throws
		// ArrayIndexOutOfBoundsException, and an unknown type name sets the type id to -1.
		String[] strs = sInstanceIdEx_.split(":");
		mTypeId = search_String2ID(strs[0]);
		mInstanceId = strs[1];
	}
	
	public String getFulltext(){
		return mFulltext;//Fulltext
	}
	public void setTypeId(int nTypeId_){
		mTypeId = nTypeId_;
	}
	public int getTypeId(){
		return mTypeId;
	}
	
	public static final String RDFPROPERTY_TITLE = "dc:title";
	public static final String RDFPROPERTY_TITLE_EN = "dc:title@en";//的翻译与title会有差异但英文大致相同
	public static final String RDFPROPERTY_SOURCE = "dc:source";//期刊名(刊名)
	public static final String RDFPROPERTY_SOURCE_PY = "dc:source@py";
	public static final String RDFPROPERTY_CREATOR = "dc:creator";//作者: 一般为NAME ; NAME ; NAME
	public static final String RDFPROPERTY_DESCRIPTION = "dc:description";//摘要
	public static final String RDFPROPERTY_LANGUAGE = "dc:language";//语言
	public static final String RDFPROPERTY_DATE = "dc:date";//Date
	public static final String RDFPROPERTY_ISSN = "cnki:issn";//ISSN
	public static final String RDFPROPERTY_CN = "cnki:cn";//cn
	public static final String RDFPROPERTY_ISSUE_YEAR = "cnki:journalsyearinfoyear";//cnki:journalsyearinfoyear
	public static final String RDFPROPERTY_DOWNTIME = "cnki:downloadedtime";//下载次数
	public static final String RDFPROPERTY_YEAR = "cnki:year";//cnki:year 卷年
	public static final String RDFPROPERTY_ISSUE_INFO="cnki:journalsyearinfoissue";//cnki:journalsyearinfoissue  卷期
	public static final String RDFPROPERTY_ISSUE_YEARINFO = "cnki:journalsyearinfoyearissue";//卷年期---比如：2015,192(4)
	
	
	public static final String RDFPROPERTY_IMACTFACTOR="cnki:impactfactor";//cnki:impactfactor 影响因子
	public static final String RDFPROPERTY_CIMACTFACTOR="cnki:journalinfocompositeimpactfactor";//cnki:journalinfocompositeimpactfactor 综合影响因子 
	public static final String RDFPROPERTY_JOURNALINFO_SIZE="cnki:journalinfosize"; //cnki:journalinfosize 版面数
	public static final String RDFPROPERTY_JOURNALINFO_TYPE="cnki:journalinfotype";//cnki:journalinfotype 学报
	
	public static final String  RDFPROPERTY_CONTRIBUTOR="dc:contributor";//dc:contributor 文献来源
	public static final String  RDFPROPERTY_CITEDTIME="cnki:citedtime";//cnki:citedtime 被引次数
	public static final String  RDFPROPERTY_INTANCEID="instance";//instance 
	public static final String  RDFPROPERTY_ISSUE="cnki:issue";//cnki:issue 期
	public static final String  RDFPROPERTY_CLCCODE="cnki:clccode";//cnki:clccode 中图分类号
	public static final String  RDFPROPERTY_FULLTEXT="cnki:fulltext";//cnki:fulltext 全文
	
	/**
	 * Matches keys exactly and case-sensitively; keys with no branch, such as the title@en or issn
	 * ones, are dropped silently, and a null key throws NullPointerException. Every branch
	 * overwrites its field except creator, which appends.
	 */
	public void add(String srdfProperty_,String sValue_){
		if(srdfProperty_.equals(RDFPROPERTY_TITLE)){
			mTitle = sValue_;
		}else if(srdfProperty_.equals(RDFPROPERTY_YEAR)){
			try{
				// An unparseable year resets to the -1 sentinel.
				mYear = Integer.parseInt(sValue_);
			}catch(NumberFormatException e){
				mYear = -1;
			}
		}else if(srdfProperty_.equals(RDFPROPERTY_DOWNTIME)){
			try{
				// An unparseable download count becomes 0, not -1 as for year, so 0 here can mean
				// either a real zero or bad input.
				mDownloadedtime = Integer.parseInt(sValue_);
			}catch(NumberFormatException e){
				mDownloadedtime = 0;
			}
		}else if(srdfProperty_.equals(RDFPROPERTY_CREATOR)){
			if(mAuthor==null){
				// The list is created on the first creator call even when that value is empty, so
				// outputAllContent then prints a creator line with no names.
				mAuthor = new ArrayList<String>();
				if(!sValue_.isEmpty())
					mAuthor.add(sValue_);
			}else if(!sValue_.isEmpty()) {
				mAuthor.add(sValue_);
			}
		}else if(srdfProperty_.equals(RDFPROPERTY_CITEDTIME)){
			try{
				mCitedTime = Integer.parseInt(sValue_);
			}catch(NumberFormatException e){
				// keep the previous cited count
			}
		}else if(srdfProperty_.equals(RDFPROPERTY_SOURCE)){
			mSource = sValue_;
		}else if(srdfProperty_.equals(RDFPROPERTY_DESCRIPTION)){
			mDescription = sValue_;
		}else if(srdfProperty_.equals(RDFPROPERTY_DATE)){
			mDate = sValue_;
		}else if(srdfProperty_.equals(RDFPROPERTY_SOURCE_PY)){
			mSourcePy = sValue_;
		}else if(srdfProperty_.equals(RDFPROPERTY_CONTRIBUTOR)){
			mContributor = sValue_;
		}else if(srdfProperty_.equals(RDFPROPERTY_CLCCODE)){
			mClccode = sValue_;
		}else if(srdfProperty_.equals(RDFPROPERTY_ISSUE)){
			mIssue = sValue_;
		}else if(srdfProperty_.equals(RDFPROPERTY_INTANCEID)){
			mInstanceId = sValue_;
		}else if(srdfProperty_.equals(RDFPROPERTY_FULLTEXT)){
			mFulltext = sValue_;
			
		}
	}
	/**
	 * Builds newline-separated "key:value" lines in a fixed order. Title and description are left
	 * out when null, but source is always printed, giving "dc:source:null" when unset. Unset year
	 * and download count show as -1.
	 */
	public String outputAllContent(){
		String 
		sContent = "dc:title:";
		if (mTitle!=null) {
			sContent+=mTitle;
		}
		sContent+="\ncnki:year:"+mYear+'\n'
		+RDFPROPERTY_DOWNTIME+':'+mDownloadedtime;
		if(mAuthor!=null){
			sContent+="\ndc:creator:";
			int n=mAuthor.size();
			// Each name is followed by a comma, so ["A","B"] prints "dc:creator:A,B,".
			for(int i=0;i<n;i++)
				sContent+=mAuthor.get(i)+',';
		}
		
		sContent+="\ncnki:citedtime:"+mCitedTime+'\n'
		+RDFPROPERTY_SOURCE+':'+mSource;
		if (mDescription!=null) {
			sContent += "\ndc:description:"+mDescription;
		}
		return sContent;
		
	}
	/**
	 * Joins with commas and no trailing comma, so ["A","B"] gives "A,B"; returns null when there
	 * are no authors.
	 */
	public String getCreatorToOne(){
		if(mAuthor!=null&&mAuthor.size()>0){
			int n=mAuthor.size();
			String sTemp = mAuthor.get(0);
			for(int i=1;i<n;i++)
				sTemp = sTemp + ',' + mAuthor.get(i);
			return sTemp;
		}
		return null;
	}
	/**
	 * Shows only the first author, marking any others with ",...": ["A","B","C"] gives "A,...".
	 */
	public String getCreatorToOneHint(){
		if(mAuthor!=null&&mAuthor.size()>0){
			String sTemp = mAuthor.get(0);
			if(mAuthor.size()>1){
				sTemp += ",...";
			}
			return sTemp;
		}
		return null;
	}
	
	/**
	 * Ids 0 to 6 index the name table; TYPE_COUNT bounds the loop in search_String2ID, so adding a
	 * type needs a new id, name, switch case and count.
	 */
	public static final int LITERATURES_ID = 0;
	public static final int JOURNALS_ID = 1;
	public static final int MASTERTHESES_ID = 2;
	public static final int DOCTORTHESES_ID = 3;
	public static final int CONFERENCES_ID = 4;//会议
	public static final int NEWSPAPERS_ID = 5;//报纸
	public static final int REFERENCEBOOKS_ID = 6;//工具书
	public static final int TYPE_COUNT = 7;
	
	public static final String LITERATURES = "literatures";
	public static final String JOURNALS = "journals";//期刊
	public static final String MASTERTHESES = "mastertheses";//硕士论文
	public static final String DOCTORTHESES = "doctortheses";//博士论文
	public static final String CONFERENCES = "conferences";//会议
	public static final String NEWSPAPERS = "newspapers";//报纸
	public static final String REFERENCEBOOKS = "referencebooks";//工具书
	/**
	 * Returns null for any id outside 0 to 6, including the -1 default.
	 */
	public static String search_ID2String(int nType_){
		String sType = null;
		switch(nType_){
		case LITERATURES_ID:
			sType = LITERATURES;
			break;
		case JOURNALS_ID:
			sType = JOURNALS;
			break;
		case MASTERTHESES_ID:
			sType = MASTERTHESES;
			break;
		case DOCTORTHESES_ID:
			sType = DOCTORTHESES;
			break;
		case CONFERENCES_ID:
			sType = CONFERENCES;
			break;
		case NEWSPAPERS_ID:
			sType = NEWSPAPERS;
			break;
		case REFERENCEBOOKS_ID:
			sType = REFERENCEBOOKS;
			break;
		default:
			break;
		}
		return sType;
	}
	/**
	 * Linear search over ids 0 to TYPE_COUNT-1. Each of those ids has a non-null name, so equals
	 * never runs on null. A null or unknown name yields -1; "doctortheses" yields 3.
	 */
	public static int search_String2ID(String sType_){
		int nId = -1;
		for(int i=0;i<TYPE_COUNT;i++){
			if(search_ID2String(i).equals(sType_)){
				nId = i;
				break;
			}
		}
		return nId;
	}
	/**
	 * The type name and instance id become path segments, so an unset type puts "null" into the
	 * path.
	 */
	public String getODataDownloadUrl(){
		return "http://api.docs.example/file/"+search_ID2String(getTypeId())+"/"+getInstanceId()+"/download";
	}
	public String getODataReadUrl(){
		return "http://api.docs.example/file/"+search_ID2String(getTypeId())+"/"+getInstanceId()+"/read";
	}
	public String getDownloadUrl(){
		// Type name and instance id go into the query string as they are, without URL encoding.
		return ServerAddr.URL_USER_TOKEN_CLOUD +"/download/getfile?typeid="+search_ID2String(getTypeId())+"&fileid="+getInstanceId();
	}
	public String getDownloadUrl(String sUserToken){//DataQueryWebApi.urlEncodeToUTF8ForChinese
		// Only the user token passes through the encoding helper before being appended to the base
		// download URL.
		return getDownloadUrl()+"&usertoken="+DataQueryWebApi.urlEncodeToUTF8ForChinese(sUserToken);
	}
	public static String GetDownloadUrl(String sDownloadUrl_,String sUserToken){//DataQueryWebApi.urlEncodeToUTF8ForChinese
		return sDownloadUrl_+"&usertoken="+DataQueryWebApi.urlEncodeToUTF8ForChinese(sUserToken);
	}
	public String getReadUrl(String sUserToken){//DataQueryWebApi.urlEncodeToUTF8ForChinese
		// Reading uses exactly the same token-bearing URL as downloading.
		return getDownloadUrl(sUserToken);
	}

	@Override
	public boolean equals(Object o) {
		if(o==null)
			return false;
		// Compares the combined type:instance strings, so records with the same instance id but
		// different types are unequal.
		return ((CnkiServerData)o).getInstanceIdEx().equals(getInstanceIdEx());
	}
	@Override
	public int hashCode() {
		// Hashes the same combined string that equals compares, so equal records share a hash code
		// in hash-based collections.
		return getInstanceIdEx().hashCode();
	}
	public static String getDownloadUrlByInstance(String sInstanceId_){
		String 
		sInstanceId = sInstanceId_.replace(':', '/');
		return "http://api.docs.example/file/"+sInstanceId+"/download";
	}
	
}
