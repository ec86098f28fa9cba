/*
 * Collects font records reported one at a time through AddFont, then End replaces every face name
 * with text from a fixed-width character buffer. getFontList filters the collected fonts by
 * charset for language id 1033, keeping each face once in first-seen order.
 */
package com.drarorel.android.cnkireader;

import java.util.ArrayList;
import java.util.List;

public class FontList {

	public static final String TAG = "FontList";
	
	public class FontInfo {
		public String face;
		public int charset;
		public int langid;
		public FontInfo(String face, int charset, int langid) {
			super();
			this.face = face;
			this.charset = charset;
			this.langid = langid;
		}
	}
	
	public List<FontInfo> fontList = new ArrayList<FontInfo>();
	
	public void AddFont(String name, int charset, int langid) {
		fontList.add(new FontInfo(name, charset, langid));
	}
	
	/**
	 * Font i's name starts at i * max_chars in fontlist and is fontnames[i] chars long; with
	 * max_chars 32 and fontnames[1] equal to 5, the second face is fontlist[32..36]. fontnames
	 * needs one length for each collected font.
	 */
	public void End(int[] fontnames, char[] fontlist, int max_chars) {
		for(int i = 0; i < fontList.size(); i ++) {
			fontList.get(i).face = new String(fontlist, i * max_chars, fontnames[i]);
		}
	}
	
	public List<String> getFontList(int charset) {
		List<String> l = new ArrayList<String>();
		for(int i = 0; i < fontList.size(); i ++) {
			FontInfo fi = fontList.get(i);
			// contains keeps duplicates out, so a face listed under several entries with the same
			// charset appears once.
			if(fi.charset == charset && fi.langid == 1033 && !l.contains(fi.face))
				l.add(fi.face);
		}
		return l;
	}
	
}
