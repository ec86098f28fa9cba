// A stand-in for the EPUB reader program's Author, not the real one.
package org.geometerplus.fbreader.library;

public class Author {
	public final String DisplayName;

	public Author(String displayName) {
		DisplayName = displayName;
	}
}
