/*
 * Holds one focus recommendation read from a JSON object and finds its cached image file, whose
 * name joins the type id and instance under the cover cache directory. mThread is assigned by
 * other code, and isImageDownloading only reports whether that thread is still alive.
 */
package com.drarorel.android.data;

import android.graphics.Bitmap;

import com.drarorel.android.cnkireader.PixmapObjectCache;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class FoucsRecommend {
	public String mInstance;		//唯一标识，形如detail:1
	public String mTypeId;			//类型ID ,形如detail
	public String mTitle;
	public String mImageUrl;
	public String mDesc;
	
	public Thread mThread = null;

	public BaseSliderView mSlider;
	

	public FoucsRecommend() {		
	}
	
	/**
	 * Each getString throws JSONException when its key is missing, so an entry gets all five
	 * fields or none.
	 */
	public static FoucsRecommend load(JSONObject object) throws JSONException {
		
		FoucsRecommend foucs = new FoucsRecommend();
		foucs.mTitle = object.getString("title");
		foucs.mDesc = object.getString("desc");
		foucs.mTypeId = object.getString("typeid");
		foucs.mInstance = object.getString("instance");
		foucs.mImageUrl = object.getString("imgsrc");		
		return foucs;		
	}
	
	public boolean isImageDownloading( ) {
		return  mThread != null && mThread.isAlive();		
	}
	
	public String  getInstance() {
		// Joins type and instance with a colon: "detail" and "1" give "detail:1".
		return mTypeId + ":"+ mInstance;
	}
	
	public String getBitmapSrc() {
		// No separator is used here: "detail" and "1" give "detail1_focus.png".
		File src = new File(UserData.getCoverCacheDir(),mTypeId + mInstance + "_focus.png" );
		return src.getAbsolutePath();
	}
	
    public Bitmap getBitmap() {
    	return PixmapObjectCache.getBitmapFromPath(getBitmapSrc());    	
    }
}
