// A stand-in for the EPUB reader program's ZLLoadableImage, not the real one: an image whose data
// is loaded by synchronize().
package org.geometerplus.zlibrary.core.image;

public interface ZLLoadableImage extends ZLImage {
	boolean isSynchronized();

	void synchronize();
}
