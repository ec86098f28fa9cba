/*
 * Holds one rendered image, either as a Bitmap built from ARGB pixels or as encoded image bytes
 * that getBitmap decodes on first request and then keeps. SetPixmap round-trips the pixels through
 * an in-memory PNG before decoding, while SetPixmap1 only stores a copy of the bytes. All
 * instances share one static BitmapFactory.Options, which each decode overwrites before use.
 */
package com.drarorel.android.cajreader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.drarorel.android.cajviewercloud.MyFavorites;

import java.io.ByteArrayOutputStream;

public class PixmapObject {
	
	private static final String TAG = "PixmapObject";
	
	static BitmapFactory.Options mOptions = new BitmapFactory.Options();
	Bitmap bitmap = null;
	byte[] data = null;
	
	public void SetPixmap(int width, int height, int stride, int format, int[] data) {
		// data must hold at least width * height ARGB ints, row after row; a 100 x 50 image needs
		// 5000 entries.
		Bitmap src = Bitmap.createBitmap(data, width, height, Bitmap.Config.ARGB_8888);
		// compress to memory
		ByteArrayOutputStream outstr = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value is ignored and the decoded pixels keep the source
		// colours.
		src.compress(Bitmap.CompressFormat.PNG, 100, outstr);
		//recycle the source bitmap and release memories
		src.recycle();
		
		// decode from memory
		byte[] bitstream = outstr.toByteArray(); 
		mOptions.inPurgeable = true;
		mOptions.inScaled = false;
		bitmap = BitmapFactory.decodeByteArray(bitstream, 0, bitstream.length,mOptions);
    }
	
	public void SetPixmap1(byte[] data) {
        android.util.Log.d(TAG, "SetPixmap1 length=" + data.length);
        // Copied, so later changes to the caller's array do not affect the stored image.
        this.data = new byte[data.length];
        System.arraycopy(data, 0, this.data, 0, data.length);
    }
	
	public void recycle() {
		// Only the decoded bitmap is freed; data, when set, stays, so a later getBitmap decodes it
		// again.
		if(bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
	}
	
	public Bitmap getBitmap() {
		if(bitmap == null) {
			mOptions.inPurgeable = true;
			mOptions.inScaled = false;
			// The density comes from the shared display metrics; with inScaled off the decoded
			// pixels are not rescaled.
			mOptions.inDensity = MyFavorites.mdm.densityDpi;
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, mOptions);
	        android.util.Log.d(TAG, "getBitmap length=" + data.length + ", size=" + (bitmap == null ? "null" : String.valueOf(bitmap.getByteCount())));
		}
        return bitmap;
    }
}
