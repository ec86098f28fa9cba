// A stand-in for the EPUB reader program's Book, not the real one: a book's title is its file's
// name, and it has no authors.
package org.geometerplus.fbreader.library;

import org.geometerplus.zlibrary.core.filesystem.ZLFile;

import java.util.ArrayList;
import java.util.List;

public class Book {
	private final String myTitle;
	private final List<Author> myAuthors = new ArrayList<Author>();

	private Book(String title) {
		myTitle = title;
	}

	/** Null when the file does not exist. */
	public static Book getByFile(ZLFile file) {
		if (!file.exists())
			return null;
		return new Book(file.getShortName());
	}

	public String getTitle() {
		return myTitle;
	}

	public List<Author> authors() {
		return myAuthors;
	}
}
