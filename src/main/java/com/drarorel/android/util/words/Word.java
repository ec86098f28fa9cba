/*
 * A headword with an ordered list of Interpretation objects; getXml and getInteretation render the
 * word followed by each interpretation's HTML or text output.
 */
package com.drarorel.android.util.words;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Word {
	private String mWord;
	private List<Interpretation> mInterpretations = new ArrayList<Interpretation>();
	private String mXml;
	
	Word(String word){
		mWord = word;
	}
	
	public void setWord(String word){
		mWord = word;
	}
	
	public String getWord(){
		return mWord;
	}
	
	public void setXml(String _xml){
		mXml = _xml;
	}
	
	/**
	 * Built from the interpretations, not from the string given to setXml. E.g. word "w" with
	 * parts A and B gives "w<br/><br/>A<br/>B".
	 */
	public String getXml(){
		String strXml = new String(mWord);
		strXml += "<br/>";
		Iterator<Interpretation> iter = mInterpretations.iterator();
		while(iter.hasNext()){
			Interpretation interpretation = iter.next();
			strXml += "<br/>"+interpretation.getContentXml();
		}
		return strXml;
	}
	
	public void add( Interpretation interpretation ){
		mInterpretations.add(interpretation);
	}
	
	/**
	 * Compares only the headword text; interpretations are ignored.
	 */
	public boolean equal(Word word){
		if( word.getWord().equals(mWord) ) return true;
		return false;
	}
	
	public String getInteretation(){
		String strInteretation = new String(mWord);
		Iterator<Interpretation> iter = mInterpretations.iterator();
		while(iter.hasNext()){
			Interpretation interpretation = iter.next();
			strInteretation += "\n"+interpretation.getContent();
		}
		return strInteretation;
	}
	
	/**
	 * Keeps the headword and drops its interpretations, so a reparse starts from empty.
	 */
	public void clear(){
		mInterpretations.clear();
	}
	
	public int size(){
		return mInterpretations.size();
	}
	
}
