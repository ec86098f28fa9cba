// A stand-in for the EPUB reader program's ZLTextView, not the real one: a view of numbered
// pages, 1 to the page count.
package org.geometerplus.zlibrary.text.view;

public abstract class ZLTextView {
	public static class PagePosition {
		public final int Current;
		public final int Total;

		PagePosition(int current, int total) {
			Current = current;
			Total = total;
		}
	}

	private int myCurrentPage = 1;

	protected abstract int getPageCount();

	public PagePosition pagePosition() {
		return new PagePosition(myCurrentPage, getPageCount());
	}

	/** A page outside 1..count goes to the nearest end. */
	public void gotoPage(int page) {
		myCurrentPage = Math.max(1, Math.min(page, getPageCount()));
	}

	/** The stand-in host draws no text, so there is nothing to redraw. */
	public void repaint() {
	}
}
