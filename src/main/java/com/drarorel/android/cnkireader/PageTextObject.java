/*
 * Holds a page's text as an ordered list of lines and finds the line under a point. Lines are
 * registered first by AddLine calls with null xLeft and Text; a later call carrying the page's
 * full text and x-position array slices both across those lines in order.
 */
package com.drarorel.android.cnkireader;

import java.util.ArrayList;

public class PageTextObject {

	public int page;
	public ArrayList<TextLineObject> Lines;
	
	public PageTextObject(int iPage) {
		page = iPage;
		Lines = new ArrayList<TextLineObject>();
	}
	
	public void AddLine(int nChars, int nLeft, int nRight, int[]xLeft, int size, String Text) {
		if(xLeft != null || Text != null) {
			// the whole page text arrives at once and is split across the lines added before
			char[] data = new char[Text.length()];
			Text.getChars(0, Text.length(), data, 0);
			int pos = 0;
			// Slices follow line order: with lines of 3 and 5 chars, the first gets chars 0 to 2
			// and xLeft[0..2], the second chars 3 to 7; Text must hold at least the sum of all
			// line lengths.
			for(int i = 0; i < Lines.size(); i ++) {
				TextLineObject line = Lines.get(i);
				line.text = new String(data, pos, line.chars);
				System.arraycopy(xLeft, pos, line.xLeft, 0, line.chars);
				pos += line.chars;
			}
		}
		else {
			TextLineObject line = new TextLineObject(nChars, nLeft, nRight, xLeft, size, Text);
			Lines.add(line);
		}
    }
	
	/**
	 * Returns the first line in list order whose own hitTest accepts the point, or null when none
	 * does.
	 */
	public TextLineObject hitTest(int x, int y) {
		for(int i = 0; i < Lines.size(); i ++) {
			if(Lines.get(i).hitTest(x, y)) {
				return Lines.get(i);
			}
		}
		return null;
	}
	
}
