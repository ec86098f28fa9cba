// A stand-in for the EPUB reader program's ZLImage, not the real one.
package org.geometerplus.zlibrary.core.image;

public interface ZLImage {
}
