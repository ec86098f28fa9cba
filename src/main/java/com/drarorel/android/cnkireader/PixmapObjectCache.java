/*
 * Stores and loads bitmaps as PNG files. Cached files live under UserData's cache directory at
 * cache dir + '/' + name. savePixmapObject writes there through saveMyBitmap, while
 * getPixmapObject, getBitmap and IsExistCache read the same paths. getBitmapFromPath takes a full
 * path instead. Both decode methods share the static options, setting the config before each
 * decode: cached files load as ARGB_4444 and full-path files as ARGB_8888.
 */
package com.drarorel.android.cnkireader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.drarorel.android.data.UserData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;

public class PixmapObjectCache {
	public static final int CACHE_TIME = 4000;
	static BitmapFactory.Options mOptions = new BitmapFactory.Options();

	public PixmapObjectCache() {
	}

	/**
	 * Always returns a PixmapObject; its bitmap is null when the file is missing or decoding
	 * fails.
	 */
	public static PixmapObject getPixmapObject(String sPath) {
		PixmapObject pixmapObject = new PixmapObject();

		Bitmap bitmap = getBitmap(sPath);

		pixmapObject.bitmap = bitmap;
		return pixmapObject;
	}

	/**
	 * saveMyBitmap rethrows any write error, so this returns true only when the file was
	 * written.
	 */
	public static boolean savePixmapObject(PixmapObject pixel, String sName) {
		boolean result = false;
		try {
			String sPath = UserData.getCacheDir() + '/' + sName;
			saveMyBitmap(sPath, pixel.bitmap);
			result = true;
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}

		return result;
	}

	/**
	 * Deletes only the files directly inside sDir and returns true. The directory itself is kept,
	 * and a non-empty subdirectory fails to delete. An empty or unlistable path is deleted itself
	 * and false is returned.
	 */
	public static boolean deleteCachePixmapObject(String sDir) {

		boolean bRet = false;
		File file = new File(sDir);
		File[] childFile = file.listFiles();
		if (childFile == null || childFile.length == 0) {
			file.delete();
			return bRet;
		}
		for (File f : childFile) {
			f.delete();
		}
		bRet = true;

		return bRet;
	}

	static Bitmap getBitmap(String sName) {
		String sPath = UserData.getCacheDir() + '/' + sName;
		File file = new File(sPath);
		if (!file.exists())
			return null;
		// ARGB_4444 uses 2 bytes per pixel against 4 for ARGB_8888, so a 1000 × 1000 page takes
		// about 2 MB instead of 4 MB.
		mOptions.inPreferredConfig = Bitmap.Config.ARGB_4444;
		mOptions.inPurgeable = true;
		mOptions.inInputShareable = true;
		mOptions.inScaled = false;

		Bitmap bm = null;
		try {
			bm = BitmapFactory.decodeFile(sPath, mOptions);
		} catch (OutOfMemoryError e) {
			System.out.println("out of memory");
			bm = null;
			System.gc();
		}
		if (bm != null) {
			SoftReference<Bitmap> bitmapRef = new SoftReference<Bitmap>(bm);
			bm = bitmapRef.get();
		}
		return bm;
	}
	public static boolean IsExistCache(String sName)
	{
		String sPath = UserData.getCacheDir() + '/' + sName;
		File file = new File(sPath);
		return file.exists();
	}
	
	public static Bitmap getBitmapFromPath(String sPath)
	{
		File file = new File(sPath);
		if (!file.exists())
			return null;
		mOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
		mOptions.inPurgeable = true;
		mOptions.inInputShareable = true;
		mOptions.inScaled = false;

		Bitmap bm = BitmapFactory.decodeFile(sPath,mOptions);
		if (bm != null) {
			SoftReference<Bitmap> bitmapRef = new SoftReference<Bitmap>(bm);
			bm = bitmapRef.get();
		}
		return bm;
	}

	static void saveMyBitmap(String sPath, Bitmap bm) throws IOException {
		try {
			FileOutputStream fOut = new FileOutputStream(sPath);
			// PNG is lossless, so the quality value 100 has no effect. The stream is closed before
			// the result is checked, so a failed write can still leave a file at sPath.
			boolean written = bm.compress(Bitmap.CompressFormat.PNG, 100, fOut);
			fOut.close();
			if (!written)
				throw new IOException("PNG compress failed: " + sPath);
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}
}
