/*
 * Keeps the list of focus recommendations and refreshes it from the server and from a local cache
 * file named foucs.json. update() posts a request through DataQueryWebApi with the last update
 * time and the user name, and the reply goes to the handler and message id given to the
 * constructor. A reply string handed to load(String) replaces the list, stores the raw data array
 * in the cache file and asks HomeActivity to refresh. loadFromCache reads that same file back
 * through load(JSONArray).
 */
package com.drarorel.android.data;

import android.os.Handler;
import android.util.Log;

import com.drarorel.android.cajviewercloud.HomeActivity;
import com.drarorel.android.cajviewercloud.PersonalActivity;
import com.drarorel.android.util.DataQueryWebApi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FoucsRecommends {
	private List<FoucsRecommend>  mData = new  ArrayList<FoucsRecommend>();
	private Handler mHandler;
	private int mMsgId; 
	private static final String TAG = "FoucsRecommends";
	
	public FoucsRecommends(Handler handler, int msgid ) {
		mHandler = handler;
		mMsgId = msgid;
	}
	
	public int getCount() {
		return mData.size();
	}
	
	public FoucsRecommend getItem(int location) {
		return mData.get(location);
	}
	
	/**
	 * The list is cleared before parsing, so a JSONException partway through leaves only the
	 * entries that were read before it.
	 */
	public void load(JSONArray array ) {
		if (array == null ) return ;	
		try {			
			mData.clear();						
			for(int i=0;i<array.length();i++) {
				JSONObject object =  array.getJSONObject(i);
				FoucsRecommend foucs = FoucsRecommend.load(object);
				if (foucs != null){
					// An instance of exactly one character is replaced by the entry's array index:
					// the third entry with instance "x" becomes "2".
					if (foucs.mInstance.length() == 1)
						foucs.mInstance = Integer.valueOf(i).toString();
					mData.add(foucs);	
				}					
			}
		}
		catch (JSONException e) {
			e.printStackTrace();						
		}					
	}
	
	public void load(String jsonStr) 
	{
		JSONTokener jsontoken = new JSONTokener(jsonStr);
    	if (jsontoken != null) {    		
    		try 
    		{
    			Object  value = jsontoken.nextValue();
    			if (value!= null && JSONObject.class.isInstance(value)) 
    			{
    				JSONObject jsonObj = (JSONObject)value;
    				Log.d(TAG, jsonObj.toString());
    				// Both flags must be true. Otherwise the list and the cache stay as they were.
    				// A missing flag throws and is only logged.
    				if (jsonObj.getBoolean("result") 
    					&& jsonObj.getBoolean("isupdate")) 
    				{   
    					// The time is stored first, so the next update() sends it as long as the
    					// cache file exists.
    					UserData.mFoucsRecommendUpdateTime = jsonObj.getString("updatetime");
    					JSONArray  jArray = jsonObj.getJSONArray("data");
    					load(jArray);
    					// Runs after load so that the empty-list check in writeToCache sees the
    					// new data. An empty data array leaves the old cache file in place.
    					writeToCache(jArray.toString());
    					HomeActivity.RefreshFoucsRecommend();
    				}
    			}
    		}catch (JSONException e) {
				e.printStackTrace();
			}
    	} 
	}
	
	public void update() {
		JSONObject json = new JSONObject();
		try {
			File file = new File(UserData.getRecommendCacheDir(), "foucs.json");
			// With no cache file an empty time is sent, so the stored time is used only when there
			// is something on disk.
			if(file.exists()) {
				json.put("updatetime", UserData.mFoucsRecommendUpdateTime);
			} else {
				json.put("updatetime", "");
			}
			json.put("username", PersonalActivity.GetMyCnkiAccount().getUserName());
			DataQueryWebApi.addQuery(ServerAddr.URL_USER_TOKEN_CLOUD + "/recommend/getimportant", 
					mHandler, mMsgId, json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void loadFromCache()
	{			
				File file = new File(UserData.getRecommendCacheDir(), "foucs.json");
				if (file.exists()) {				
					long len = file.length(); 
					if (len > 0 ) {
						try {
							FileInputStream stream = new FileInputStream(file);
							try {
								// The whole file goes into one buffer sized from its length and is
								// decoded as UTF-8.
								byte[] buffer = new byte[(int) len];
								stream.read(buffer);						

								String str  = new String(buffer, "UTF-8");
								JSONTokener json = new JSONTokener(str);	
							
								Object value = json.nextValue();
								// Only a top-level JSON array is accepted, which is the shape
								// writeToCache stores (jArray.toString()).
								if (value != null && JSONArray.class.isInstance(value)) {
									JSONArray ar = (JSONArray)value;
									load( ar);
								}
							} finally {
								stream.close();
							}
						} catch (FileNotFoundException e) {
							e.printStackTrace();							
						} catch (IOException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
	}
	
	public void writeToCache(String jsonStr) {
		// Skips writing when the list is empty, so an empty result never overwrites a previous
		// cache.
		if(mData.size()==0) return;
		File file = new File(UserData.getRecommendCacheDir(), "foucs.json");
		try {
			FileOutputStream stream = new FileOutputStream(file);
			try {
				stream.write(jsonStr.getBytes("UTF-8"));
			} finally {
				stream.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();							
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}
}
