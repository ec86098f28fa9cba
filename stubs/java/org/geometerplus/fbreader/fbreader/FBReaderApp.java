// A stand-in for the EPUB reader program's FBReaderApp, not the real one: the open book, its text
// view, the colour profile, and the actions that change the page or the profile.
package org.geometerplus.fbreader.fbreader;

import org.geometerplus.fbreader.bookmodel.BookModel;
import org.geometerplus.fbreader.library.Book;
import org.geometerplus.zlibrary.core.application.ZLApplication;

public class FBReaderApp extends ZLApplication {
	public static final String COLOR_PROFILE_DAY = "defaultLight";
	public static final String COLOR_PROFILE_NIGHT = "defaultDark";

	public final BookModel Model;
	private final FBView myTextView;
	private String myColorProfileName = COLOR_PROFILE_DAY;

	public FBReaderApp(Book book, int pageCount) {
		Model = new BookModel(book);
		myTextView = new FBView(pageCount);
		addAction("day", new Runnable() {
			public void run() {
				myColorProfileName = COLOR_PROFILE_DAY;
			}
		});
		addAction("night", new Runnable() {
			public void run() {
				myColorProfileName = COLOR_PROFILE_NIGHT;
			}
		});
		addAction("nextPage", new Runnable() {
			public void run() {
				myTextView.gotoPage(myTextView.pagePosition().Current + 1);
			}
		});
		addAction("previousPage", new Runnable() {
			public void run() {
				myTextView.gotoPage(myTextView.pagePosition().Current - 1);
			}
		});
	}

	public String getColorProfileName() {
		return myColorProfileName;
	}

	public FBView getTextView() {
		return myTextView;
	}
}
