/*
 * Holds the named fields of one dictionary result plus a type code. getContent renders them as
 * text and getContentXml as HTML, always in the order bookname, summary, detailurl, and skipping
 * any key that is absent.
 */
package com.drarorel.android.util.words;

import java.util.HashMap;
import java.util.Map;

public class Interpretation {
	public static final int E = 0;
	public static final int C = 1;
	public static final int F = 2;
	
	private int mType;
	private Map<String, Object> dataMap = new HashMap<String, Object>();
	
	/**
	 * Package-private; instances are built by the words parser.
	 */
	Interpretation(int type){
		mType = type;
	}
	
	public void setType(int _type){
		mType = _type;
	};
	
	public void put(String key, Object value){
		dataMap.put(key, value);
	}
	
	public Object get(String key){
		return dataMap.get(key);
	}
	
	/**
	 * E.g. bookname "X", no summary, detailurl "u" gives "\nX\nu"; an empty map gives "".
	 */
	public String getContent(){
		String strIt = "";
		Object obj = dataMap.get("bookname");
		if( obj != null ) strIt += "\n"+obj.toString();
		obj = dataMap.get("summary");
		if( obj != null ) strIt += "\n"+obj.toString();
		obj = dataMap.get("detailurl");
		if( obj != null ) strIt += "\n"+obj.toString();
		return strIt;
	}
	
	public String getContentXml(){
		String strIt = "";
		Object obj = dataMap.get("bookname");
		if( obj != null ) strIt += "<div>"+obj.toString()+"</div>";
		obj = dataMap.get("summary");
		if( obj != null ) strIt += "<div>"+obj.toString()+"</div>";
		obj = dataMap.get("detailurl");
		// The URL becomes the href of a fixed link label.
		if( obj != null ) strIt += "<div>"+"<a href='"+obj.toString()+"'>查看详细</a>"+"</div>";
		return strIt;
	}
	
}
