// A stand-in for the EPUB reader program's ZLAndroidImageManager, not the real one.
package org.geometerplus.zlibrary.ui.android.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.geometerplus.fbreader.library.Library;
import org.geometerplus.zlibrary.core.image.ZLImage;

public class ZLAndroidImageManager {
	private static final ZLAndroidImageManager ourInstance = new ZLAndroidImageManager();

	public static ZLAndroidImageManager Instance() {
		return ourInstance;
	}

	/** The decoded cover of Library.getCover; null for an empty or unreadable one. */
	public ZLAndroidImageData getImageData(ZLImage image) {
		byte[] data = image instanceof Library.Cover ? ((Library.Cover) image).data : null;
		final Bitmap bitmap = data == null || data.length == 0 ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
		if (bitmap == null)
			return null;
		return new ZLAndroidImageData() {
			@Override
			public Bitmap getBitmap(int maxWidth, int maxHeight) {
				return bitmap;
			}
		};
	}
}
