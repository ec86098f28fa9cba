// A stand-in for the EPUB reader program's ZLAndroidImageData, not the real one.
package org.geometerplus.zlibrary.ui.android.image;

import android.graphics.Bitmap;

public abstract class ZLAndroidImageData {
	/** The image scaled to fit in maxWidth x maxHeight. */
	public abstract Bitmap getBitmap(int maxWidth, int maxHeight);
}
