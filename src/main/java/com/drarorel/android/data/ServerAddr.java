/*
 * Central table of the HTTP endpoints the app calls. Most are final constants. OCR_SEVER,
 * URL_USER_TOKEN_CLOUD and CAJVIEWER_ANDROID are non-final statics and can be reassigned at
 * runtime. Entries ending in "=", "?" or "eq " are prefixes, and callers append their values to
 * them.
 */
package com.drarorel.android.data;

public class ServerAddr {
	
	public static String  OCR_SEVER = "http://portal.example/ocronline/gettext.ashx";
	
	/**
	 * Base path: FoucsRecommends appends "/recommend/getimportant" to it.
	 */
	public static String  URL_USER_TOKEN_CLOUD = "http://sync.example/mdlmngr";
	
	/**
	 * UpdateInfo fetches this XML and reads its version-name, version-code, url and info elements.
	 */
	public static String  CAJVIEWER_ANDROID = "http://portal.example/download/cajviewercloud_android.xml";
	
	public static final String  HTTPPOSTURI = "http://portal.example/link/redirect.aspx?r=DUINFO";
	
	public static final String URL_ROOT = "http://service.example/";
	
	public static final String  RECHARGE = "http://account.example/CNKIRecharging/czzx.html";
	
	public static final String URL_OAUTH_TOKEN = "http://service.example/OAuth/OAuth/Token";
	
	public static final String LICENSE_AGREEMENT = "http://account.example/elibregister/RegisterStruction.htm"; 
	
	public static final String MyCnki = "http://account.example"; 
	
	public static final String IMAGE_SEARCH = "http://pictures.example/cajpost.ashx?fileName=&Description="; 
	
	public static final String IMAGE_URL_PRE = "http://service.example/image/journals/"; 
	
	/**
	 * The filter value is appended directly after "eq ".
	 */
	public static final String PY_SOURCE_URL_PRE = "http://service.example/data/journals?fields=dc:source@py&filter=dc:source eq "; 
	
	public static final String WORDS_SEGMENTATION = "http://portal.example/swords/default.aspx?"; 
	
	public static final String FEEDBACK = "http://portal.example/feedback/feedback.aspx?appkey=YOUR_APP_KEY"; 
	
	public static final String DICTIONARY = "http://portal.example/link/redirect.aspx?r=SWORDS&cls=A001&words=";
}
