/*
 * Reads and submits the praise count for one article on a comment server. getPraiseCount posts the
 * ids to /comment/praisecount and reports the first number in the reply. addPraise first asks
 * /comment/haspraised whether the user has already praised; only if not does it post
 * /comment/praise and report the count that comes back. Both run on new threads and call the
 * listener from there, so setListener and setArticleInfo must come first. mPraiseCount keeps the
 * last reported value, and that is -1 after a failed read.
 */
package com.drarorel.android.data.server.comment;

import com.drarorel.android.data.server.CnkiWebData;
import com.drarorel.android.util.Httputil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ArticlePraise extends CnkiWebData {
	
	private PraiseListener mListener;
	private long mPraiseCount;
	private String mFileId;
	private String mTypeId;
	private String mTitle;
	/**
	 * Becomes GETING on the caller's thread when addPraise starts and ALREADY_GET when its thread
	 * ends, whether or not a praise was sent.
	 */
	private int mGetStatus;
	public static final int NO_GET = 0;
	public static final int GETING = 1;
	public static final int ALREADY_GET = 2;
	
	public interface PraiseListener
	{
		public abstract void OnGetPaiseCount(long count);
	}
	
	public ArticlePraise()
	{
		mPraiseCount = 0;
		mTitle = null;
		mGetStatus = NO_GET;
	}
	
	public void setListener(PraiseListener listener)
	{
		mListener = listener;
	}
	
	public void setTitle(String title)
	{
		mTitle = title;
	}
	
	/**
	 * Calls clear() only when the article changes. After the first call, both ids must be non-null
	 * because they are compared with equals.
	 */
	public void setArticleInfo(String fileid, String typeid)
	{
		if (mFileId==null)
		{
			mFileId = fileid;
			mTypeId = typeid;
		}
		else if (!fileid.equals(mFileId) || !typeid.equals(mTypeId))
		{
			mFileId = fileid;
			mTypeId = typeid;
			clear();
		}
	}
	
	/**
	 * The body is empty, so switching articles keeps mPraiseCount until the next read.
	 */
	public void clear()
	{
		
	}
	
	public void getPraiseCount()
	{
		Thread t = new Thread()
		{
			@Override
			public void run()
			{
				JSONTokener jsontoken;
				jsontoken = getPraiseCountFunction();
				// A failed read gives -1, which is stored and reported as the count.
				int result = readCount(jsontoken);
				ArticlePraise.this.mPraiseCount = result;
				mListener.OnGetPaiseCount(result);
			}
		};
		t.start();
	}
	
	public void addPraise()
	{
		mGetStatus = GETING;
		Thread t = new Thread()
		{
			@Override
			public void run()
			{
				JSONTokener jsontoken;
				// readHasPraise returns true on any failure, so a failed check skips the praise
				// and the listener is not called.
				if (readHasPraise(getHasPraiseFunction())==false)
				{
					jsontoken = getPraiseFunction();
					int result = readAfterPraiseCount(jsontoken);
					ArticlePraise.this.mPraiseCount = result;
					mListener.OnGetPaiseCount(result);
				}
				mGetStatus = ALREADY_GET;
			}
		};
		t.start();
	}
	
	protected JSONTokener getPraiseFunction()
	{
		JSONObject json = new JSONObject();
		JSONTokener jsontoken = null;
		
		try {
	        json.put("usertoken", mUserToken);
	        json.put("typeid", mTypeId);
	        json.put("fileid", mFileId);
	        json.put("title", mTitle);
	        jsontoken = Httputil.httpPost(mServer + "/comment/praise", json.toString());
		}catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jsontoken;
	}
	
	protected JSONTokener getHasPraiseFunction()
	{
		JSONObject json = new JSONObject();
		JSONTokener jsontoken = null;
		
		try {
	        json.put("usertoken", mUserToken);
	        json.put("typeid", mTypeId);
	        json.put("fileid", mFileId);
	        json.put("title", mTitle);
	        jsontoken = Httputil.httpPost(mServer + "/comment/haspraised", json.toString());
		}catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jsontoken;
	}
	
	/**
	 * The body is a one-element array holding the ids.
	 */
	protected JSONTokener getPraiseCountFunction()
	{
		JSONObject json = new JSONObject();
		JSONArray array = new JSONArray();
		JSONTokener jsontoken = null;
		
		try {
	        json.put("typeid", mTypeId);
	        json.put("fileid", mFileId);
	        
	        array.put(json);
	        jsontoken = Httputil.httpPost(mServer + "/comment/praisecount", array.toString());
		}catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jsontoken;
	}
	
	/**
	 * Expects a reply like {"result":true,"count":12}, which returns 12; anything else or an error
	 * returns -1.
	 */
	public int readAfterPraiseCount(JSONTokener jsontoken)
	{
		try {
			if (jsontoken != null)
			{
				Object obj = jsontoken.nextValue();
				if (obj!=null && JSONObject.class.isInstance(obj))
				{
					JSONObject obj1 = (JSONObject)obj;
					if (obj1.getBoolean("result"))
						return obj1.getInt("count");
				}
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}
		
		return -1;
	}
	
	/**
	 * Returns the first element of data, so {"result":true,"data":[5]} gives 5. A missing or empty
	 * array, result false or an error gives -1.
	 */
	public int readCount(JSONTokener jsontoken)
	{
		try {
			if (jsontoken != null)
			{
				Object obj = jsontoken.nextValue();
				if (obj!=null && JSONObject.class.isInstance(obj))
				{
					JSONObject obj1 = (JSONObject)obj;
					if (obj1.getBoolean("result") && JSONArray.class.isInstance(obj1.get("data")))
					{
						JSONArray array = (JSONArray)obj1.get("data");
						int object_count = array.length();
						if (object_count > 0)
							return array.getInt(0);
					}
				}
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}
		
		return -1;
	}
	
	/**
	 * Returns isexist only when result is true; a null reply, a non-object reply, result false or
	 * an exception all return true.
	 */
	public boolean readHasPraise(JSONTokener jsontoken)
	{
		try {
			if (jsontoken != null)
			{
				Object obj = jsontoken.nextValue();
				if (obj!=null && JSONObject.class.isInstance(obj))
				{
					JSONObject obj1 = (JSONObject)obj;
					if (obj1.getBoolean("result"))
						return obj1.getBoolean("isexist");
				}
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}
		
		return true;
	}
}
