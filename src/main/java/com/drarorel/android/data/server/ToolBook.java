/*
 * Builds query URLs for reference books, dictionaries, encyclopedias and handbooks on one web
 * service, each with the same field list and an optional exact-title filter.
 */
package com.drarorel.android.data.server;

import com.drarorel.android.util.DataQueryWebApi;

public class ToolBook {
			
	public static String  FIELDS = "?fields=dc:title,dc:subject,dc:description,dc:source,cnki:downloadedtime,cnki:fulltext,cnki:smarts";

	private static String PRE_URL = "http://api.library.example/";
	
	public static String GetFields(){
		return FIELDS;
	}
	
	public static String getUrl(String title){
		String sResult = PRE_URL +"data/referencebooks"+FIELDS + getFilter(title);
		return sResult;
	}
	
	public static String getDictionaryUrl(String title){
		String sResult = PRE_URL +"data/dictionaries"+FIELDS + getFilter(title);
		return sResult;
	}
	
	/**
	 * An empty title adds nothing; otherwise an exact dc:title eq match on the encoded title is
	 * appended, unlike the like match that Journals uses. A null title throws.
	 */
	private static String getFilter(String sTitle){
		return sTitle.isEmpty()?"":"&filter=dc:title eq "+ DataQueryWebApi.urlEncodeToUTF8ForChinese(sTitle);
	}
	
	public static String getEncyclopediasUrl(String title){
		String sResult = PRE_URL +"data/encyclopedias"+FIELDS+getFilter(title);
		return sResult;
	}
	
	public static String getHandbooksUrl(String title){
		String sResult = PRE_URL +"data/handbooks"+FIELDS + getFilter(title);
		return sResult;
	}
}
