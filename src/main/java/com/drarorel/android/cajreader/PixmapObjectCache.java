/*
 * Stores and loads page bitmaps as PNG files, named by the caller, inside UserData's cache
 * directory. savePixmapObject writes a PixmapObject's bitmap, getPixmapObject wraps whatever
 * getBitmap can decode, IsExistCache checks for the file, and deleteCachePixmapObject empties a
 * directory. Both decode methods share one static BitmapFactory.Options and set its config before
 * each decode, to ARGB_4444 for cache files and ARGB_8888 for arbitrary paths.
 */
package com.drarorel.android.cajreader;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;

import com.drarorel.android.data.UserData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;

public class PixmapObjectCache {
	public static final int CACHE_TIME = 4000;
    
    static BitmapFactory.Options mOptions = new BitmapFactory.Options();

    /**
     * The returned object is never null, but its bitmap is null when the file is missing or could
     * not be decoded.
     */
    public static PixmapObject getPixmapObject(String sName) {
    	PixmapObject pixmapobject = new PixmapObject();
        Bitmap bmp =  getBitmap(sName);
        pixmapobject.bitmap = bmp;
        return pixmapobject;
    }

    /**
     * Always returns true; an IOException is only printed. The file path is the cache directory,
     * '/', then sName, the same rule getBitmap and IsExistCache use.
     */
    public static boolean savePixmapObject(PixmapObject pixel, String sName) {
    	try {
    			String bitmapname = UserData.getCacheDir() + '/' + sName; 
    			saveMyBitmap(bitmapname, pixel.bitmap);
    	} catch (IOException e) {
    		e.printStackTrace(); 
    	} 
        return true;
    }

    /**
     * With no children, or when the path is not a directory, the path itself is deleted and false
     * is returned; otherwise each direct child is deleted, the directory stays and true is
     * returned. For a directory holding a.png and b.png, both go and the result is true. Failed
     * deletes, such as a non-empty subdirectory, are ignored.
     */
    public static boolean deleteCachePixmapObject(String sDir) {
    	boolean flag = false;
    	File obj = null;
    	obj = new File(sDir);
    	File []childfile;
    	if((childfile = obj.listFiles()) == null || childfile.length == 0){
    		obj.delete();
    	}
    	else{
    		for(File f : childfile){
    			f.delete();
    		}
    		flag = true;
    	}
    	return flag;
    }

    static Bitmap getBitmap(String sName) {
        // 返回值
        Bitmap bmp = null;
        
        String bitmapname = UserData.getCacheDir() + '/' + sName; 
        File file = new File(bitmapname);
        if (file.exists() == false)
            return null;
        
        // ARGB_4444 uses two bytes per pixel instead of four, halving memory for cached pages at
        // reduced colour depth.
        mOptions.inPreferredConfig = Config.ARGB_4444;
        mOptions.inPurgeable = true;
        mOptions.inInputShareable = true;
        mOptions.inScaled = false;
        
        try {
            bmp = BitmapFactory.decodeFile(bitmapname,mOptions);
        } 
        catch (OutOfMemoryError err) { 
            System.out.println("out of memory");
            bmp = null;
            System.gc();
        }

        if (bmp != null) {
            SoftReference<Bitmap> sr;
            sr = new SoftReference<Bitmap>(bmp);
            bmp = sr.get();
        }

        return bmp;
    }
    
    public static boolean IsExistCache(String sName) {
    	String bitmapname = UserData.getCacheDir() + '/' + sName; 
        File file = new File(bitmapname);
        return file.exists();
    }
    
    public static Bitmap getBitmapFromPath(String sPath) {
        // 返回值
        Bitmap bmp = null;
        
        File file = new File(sPath);
        if (file.exists() == false)
            return null;
        
        // Set explicitly because getBitmap leaves the shared options at ARGB_4444.
        mOptions.inPreferredConfig = Config.ARGB_8888;
        mOptions.inPurgeable = true;
        mOptions.inInputShareable = true;
        mOptions.inScaled = false;
        
        bmp = BitmapFactory.decodeFile(sPath,mOptions);

        if (bmp != null) {
            SoftReference<Bitmap> sr;
            sr = new SoftReference<Bitmap>(bmp);
            bmp = sr.get();
        }

        return bmp;
    }
    
    /**
     * PNG ignores the quality value; I/O errors are printed here and do not reach the caller.
     */
    static void saveMyBitmap(String bitName, Bitmap mBitmap) throws IOException{
        FileOutputStream fOut = null; 
        try {
	        fOut = new FileOutputStream(bitName); 
	        mBitmap.compress(CompressFormat.PNG, 100, fOut); 
	        fOut.close();
        } catch (IOException e) { 
        	e.printStackTrace(); 
        } 
    } 

}
