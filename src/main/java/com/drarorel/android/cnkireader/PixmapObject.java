/*
 * Holds one Bitmap built either from raw ARGB pixel ints or from encoded image bytes. SetPixmap
 * encodes the pixels to PNG in memory and decodes them again with purgeable, unscaled options.
 * SetPixmap1 decodes the given bytes directly. The decode options object is static and shared by
 * every instance.
 */
package com.drarorel.android.cnkireader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

public class PixmapObject {
	static BitmapFactory.Options mOptions = new BitmapFactory.Options();
    Bitmap bitmap;
	public PixmapObject()
	{
	}

	public void SetPixmap(int width, int height, int bits, int rowSize, int[] lpData) 
	{
		// lpData needs at least width × height ints, one ARGB colour per pixel: a 100 × 50 pixmap
		// needs 5000.
		Bitmap src = Bitmap.createBitmap(lpData, width, height, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		src.compress(Bitmap.CompressFormat.PNG, 100, os);
		src.recycle();
		byte[] bitstream = os.toByteArray();
        mOptions.inPurgeable = true;
        // Unscaled decoding keeps the bitmap's pixel size equal to the PNG's, whatever the screen
        // density.
        mOptions.inScaled = false;
        bitmap = BitmapFactory.decodeByteArray(bitstream, 0, bitstream.length,mOptions);
	}
	public void SetPixmap1(byte[] lpData) 
	{
        mOptions.inPurgeable = true;
        mOptions.inScaled = false;
        bitmap = BitmapFactory.decodeByteArray(lpData, 0, lpData.length,mOptions);
	}
	public Bitmap getBitmap()
	{
		return bitmap;
	}
}
