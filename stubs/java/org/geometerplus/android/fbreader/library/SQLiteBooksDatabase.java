// A stand-in for the EPUB reader program's book database, not the real one: it is only the
// singleton that the library calls expect to exist, and keeps no records.
package org.geometerplus.android.fbreader.library;

import android.content.Context;

public class SQLiteBooksDatabase {
	private static SQLiteBooksDatabase ourInstance;

	public SQLiteBooksDatabase(Context context, String instance) {
		ourInstance = this;
	}

	public static SQLiteBooksDatabase Instance() {
		return ourInstance;
	}
}
