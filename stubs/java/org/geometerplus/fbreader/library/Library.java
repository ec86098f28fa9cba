// A stand-in for the EPUB reader program's Library, not the real one: it reads no covers.
package org.geometerplus.fbreader.library;

import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.geometerplus.zlibrary.core.image.ZLImage;

public class Library {
	/** The stand-in does not read EPUB files, so no book has a cover. */
	public static ZLImage getCover(ZLFile file) {
		return null;
	}
}
