// A stand-in for the EPUB reader program's BookModel, not the real one: the open book.
package org.geometerplus.fbreader.bookmodel;

import org.geometerplus.fbreader.library.Book;

public class BookModel {
	public final Book Book;

	public BookModel(Book book) {
		Book = book;
	}
}
