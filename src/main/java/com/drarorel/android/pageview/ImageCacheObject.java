/*
 * Holds one cached page bitmap with its page, scale and path. save recycles the bitmap and clears
 * Image and Path, and does nothing if Image is already null.
 */
package com.drarorel.android.pageview;

import android.graphics.Bitmap;

public class ImageCacheObject {
	public static final int PRIORITY_NORMAL = 0;
	public static final int PRIORITY_HIGH = 1;
	public int mPriority;	
	public Bitmap Image;
	public String Path;
	public int Page;
	public float Scale;
	public void save(){
		if(Image!=null){
			Image.recycle();
			Image = null;
			Path = null;
		}
	}
}
