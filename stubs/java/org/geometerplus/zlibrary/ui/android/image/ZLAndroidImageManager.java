// A stand-in for the EPUB reader program's ZLAndroidImageManager, not the real one.
package org.geometerplus.zlibrary.ui.android.image;

import org.geometerplus.zlibrary.core.image.ZLImage;

public class ZLAndroidImageManager {
	private static final ZLAndroidImageManager ourInstance = new ZLAndroidImageManager();

	public static ZLAndroidImageManager Instance() {
		return ourInstance;
	}

	/** The stand-in library makes no images (Library.getCover gives none), so it holds no data. */
	public ZLAndroidImageData getImageData(ZLImage image) {
		return null;
	}
}
