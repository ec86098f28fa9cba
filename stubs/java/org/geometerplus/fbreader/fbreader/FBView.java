// A stand-in for the EPUB reader program's FBView, not the real one: the book shown as a number
// of pages.
package org.geometerplus.fbreader.fbreader;

import org.geometerplus.zlibrary.text.view.ZLTextView;

public class FBView extends ZLTextView {
	private final int myPageCount;

	public FBView(int pageCount) {
		myPageCount = pageCount;
	}

	@Override
	protected int getPageCount() {
		return myPageCount;
	}
}
