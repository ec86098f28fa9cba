/*
 * Fetches, pages and posts comments for one article, identified by a file id and a type id,
 * against a comment server, and reports results through a listener. Each public request starts a
 * new thread that builds a JSON body in a private helper, posts it with Httputil.httpPost and
 * parses the reply into the inherited comment list or count, so listener callbacks run on that
 * worker thread. setArticleInfo has to come before any request so the ids are filled in, and
 * setListener has to come before any request that calls the listener. getComments and
 * getNewComment share a busy flag, so a second list fetch returns at once while one is running. A
 * successful add refetches the count before it reports back.
 */
package com.drarorel.android.data.server.comment;

import android.util.Log;

import com.drarorel.android.util.Httputil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ArticleComments extends Comments {
	
	// 日志tag
	private static final String TAG = "ArticleComments";
	/**
	 * Called from the worker threads, never from the caller's thread, so implementations must hand
	 * UI work back themselves.
	 */
	private ComentsListener mListener;
	private String mFileId;
	private String mTypeId;
	private String mTitle;
	private String mScore;
	private String mContent;
	
	// 防止重复获取
	private boolean mGetFlag = false;
	
	/**
	 * OnGetComments receives readJosn's result, OnGetCommentsCount receives the count or -1, and
	 * OnAddComments receives whether the server answered result true.
	 */
	public interface ComentsListener
	{
		public abstract void OnGetComments(boolean result);
		public abstract void OnGetCommentsCount(int result);
		public abstract void OnAddComments(boolean result);
	}
	
	public void setListener(ComentsListener listener)
	{
		mListener = listener;
	}
	
	/**
	 * The title is only sent with a new comment, through addCommentsFunction.
	 */
	public void setTitle(String title)
	{
		mTitle = title;
	}
	
	public String getTitle()
	{
		return mTitle;
	}
	
	/**
	 * clear() runs on every call, even for the same article; the count stays for the same article
	 * and goes back to 0 for another. Once an article is set, both ids must
	 * be non-null because they are compared with equals.
	 */
	public void setArticleInfo(String fileid, String typeid)
	{
		clear();
		// On the first article the ids are stored and the inherited count is kept as it is.
		if (mFileId==null)
		{
			mFileId = fileid;
			mTypeId = typeid;
		}
		else if (!fileid.equals(mFileId) || !typeid.equals(mTypeId))
		{
			mFileId = fileid;
			mTypeId = typeid;
			// A different article resets the inherited count to 0, so a count from the old article
			// is never shown for the new one.
			setCount(0);
		}
	}
	
	/**
	 * Posts the user token and both ids to /comment/isshow, and returns null if putting a field
	 * throws.
	 */
	private JSONTokener getCommentsIsShowFunction()
	{
		JSONObject json = new JSONObject();
		JSONTokener jsontoken = null;
		
		try {
			json.put("usertoken", mUserToken);
	        json.put("typeid", mTypeId);
	        json.put("fileid", mFileId);
	        jsontoken = Httputil.httpPost(mServer + "/comment/isshow", json.toString());
		}catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jsontoken;
	}
	
	public void getCommentsIsShow()
	{
		Thread t = new Thread()
		{
			@Override
			public void run()
			{
				JSONTokener jsontoken;
				try {
					jsontoken = getCommentsIsShowFunction();
					if (jsontoken != null)
					{
						Object obj = jsontoken.nextValue();
						// Only an array reply is walked; any other JSON value is ignored, and a
						// malformed entry throws and ends the loop.
						if (obj!=null && JSONArray.class.isInstance(obj))
						{
							JSONArray array = (JSONArray)obj;
							int object_count = array.length();
							for (int i=0; i<object_count; i++)
							{
								
								JSONObject object = array.getJSONObject(i);
								
								String iscompleted = object.getString("iscompleted");
								if (iscompleted.equals("1"))
								{
									String id = object.getString("fileid");
									String filename = object.getString("filename");
									Integer filesize = object.getInt("filesize");
								}
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		t.start();
	}
	
	/**
	 * Reads score and content from the fields that addComments filled in just before starting the
	 * thread.
	 */
	private JSONTokener addCommentsFunction()
	{
		JSONObject json = new JSONObject();
		JSONTokener jsontoken = null;
		
		try {
			json.put("usertoken", mUserToken);
	        json.put("typeid", mTypeId);
	        json.put("fileid", mFileId);
	        json.put("title", mTitle);
	        json.put("score", mScore);
	        json.put("content", mContent);
	        Log.d(TAG, "add comment typeid=" + mTypeId + " fileid=" + mFileId);
	        jsontoken = Httputil.httpPost(mServer + "/comment/add", json.toString());
		}catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jsontoken;
	}
	
	
	public void addComments(String score, String content)
	{
		// Stored in fields because the worker thread reads them later through addCommentsFunction.
		mScore = score;
		mContent = content;
		Thread t = new Thread()
		{
			@Override
			public void run()
			{
				JSONTokener jsontoken;
				try {
					jsontoken = addCommentsFunction();
					if (jsontoken != null)
					{
						Log.d(TAG, jsontoken.toString());
						Object obj = jsontoken.nextValue();
						if (obj!=null && JSONObject.class.isInstance(obj))
						{
							JSONObject obj1 = (JSONObject)obj;
							if (obj1.getBoolean("result"))
							{
								// The count is fetched on this same thread, so getCount already
								// holds the new total when OnAddComments(true) fires; if that read
								// fails, the old count stays.
								JSONTokener jsontoken1 = getCommentsCountFunction();
								readCountJosn(jsontoken1);
								mListener.OnAddComments(true);
								return;
							}
						}
					}
				}catch (JSONException e) {
					e.printStackTrace();
				}
				
				// Reached on a null reply, a reply that is not an object, result false, or a JSON
				// exception.
				mListener.OnAddComments(false);
			}
		};
		t.start();
	}
	
	private JSONTokener getCommentsFunction()
	{
		JSONObject json = new JSONObject();
		JSONTokener jsontoken = null;
		
		try {
	        json.put("typeid", mTypeId);
	        json.put("fileid", mFileId);
	        
	        // Start is 1-based: with 20 comments loaded, the next page asks for start 21 and
	        // length 20.
	        json.put("start", String.valueOf(size()+1));// 查询的条目的开始序号
	        json.put("length", "20"); 					
	        
	        jsontoken = Httputil.httpPost(mServer + "/comment/get", json.toString());
		}catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jsontoken;
	}
	
	/**
	 * Asks for only the first entry (start 1, length 1), which getNewComment then inserts at the
	 * front.
	 */
	private JSONTokener getNewCommentFunction()
	{
		JSONObject json = new JSONObject();
		JSONTokener jsontoken = null;
		
		try {
	        json.put("typeid", mTypeId);
	        json.put("fileid", mFileId);
	        
	        json.put("start", String.valueOf(1));// 查询的条目的开始序号
	        json.put("length", "1"); 					
	        
	        jsontoken = Httputil.httpPost(mServer + "/comment/get", json.toString());
		}catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jsontoken;
	}
	
	public void getComments()
	{
		// The flag is checked and set on the caller's thread, and cleared on the worker thread
		// after the listener returns.
		if (mGetFlag)
		{
			return;
		}
		else
		{
			mGetFlag = true;
		}
		
		Thread t = new Thread()
		{
			@Override
			public void run()
			{
				JSONTokener jsontoken;
				jsontoken = getCommentsFunction();
				// false appends the page after the comments already loaded.
				mListener.OnGetComments(readJosn(jsontoken, false));
				mGetFlag = false;
			}
		};
		t.start();
	}
	
	public void getNewComment()
	{
		if (mGetFlag)
		{
			return;
		}
		else
		{
			mGetFlag = true;
		}
		
		Thread t = new Thread()
		{
			@Override
			public void run()
			{
				JSONTokener jsontoken;
				jsontoken = getNewCommentFunction();
				// true inserts the fetched comment at index 0, ahead of the loaded ones.
				mListener.OnGetComments(readJosn(jsontoken, true));
				mGetFlag = false;
			}
		};
		t.start();
	}
	
	
	public void getCommentsCount()
	{
		Thread t = new Thread()
		{
			@Override
			public void run()
			{
				JSONTokener jsontoken;
				jsontoken = getCommentsCountFunction();
				mListener.OnGetCommentsCount(readCountJosn(jsontoken));
			}
		};
		t.start();
	}
	
	/**
	 * The body is a one-element array holding the ids, not a single object as the other requests
	 * send.
	 */
	private JSONTokener getCommentsCountFunction()
	{
		JSONObject json = new JSONObject();
		JSONArray array = new JSONArray();
		JSONTokener jsontoken = null;
		
		try {
	        json.put("typeid", mTypeId);
	        json.put("fileid", mFileId);
	        
	        array.put(json);
	        
	        jsontoken = Httputil.httpPost(mServer + "/comment/count", array.toString());
		}catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jsontoken;
	}
	
	/**
	 * Returns false only for a null tokener, a reply that is not an object, or a JSON exception. A
	 * reply with result false or without a data array still returns true and adds nothing. An
	 * exception partway through keeps the entries already added but returns false.
	 */
	private boolean readJosn(JSONTokener jsontoken, boolean insert)
	{
		try {
			if (jsontoken != null)
			{
				Object obj = jsontoken.nextValue();
				if (obj!=null && JSONObject.class.isInstance(obj))
				{
					JSONObject obj1 = (JSONObject)obj;
					Log.d(TAG, obj1.toString());
					if (obj1.getBoolean("result") && JSONArray.class.isInstance(obj1.get("data")))
					{
						JSONArray array = (JSONArray)obj1.get("data");
						int object_count = array.length();
						if (object_count > 0)
						{
							for (int i=0; i<object_count; i++)
							{
								JSONObject object = array.getJSONObject(i);
								
								String content = object.getString("content");
								String username = object.getString("username");
								String date = object.getString("time");
								// The fields map as read: tablename fills the photo slot and id
								// fills the user id slot.
								String photo = object.getString("tablename");
								String userid = object.getString("id");
								int score = object.getInt("score");
								if (content != null && username != null
										&& date != null && photo != null
										&& userid != null
										)
								{
									if (insert)
									{
										// Index 0 puts the entry first. With several entries, each
										// one goes in front of the previous, which reverses their
										// order.
										add(0, content, username, date, photo, userid, score);
									}
									else
									{
										add(content, username, date, photo, userid, score);
									}
									
								}
							}
							return true;
						}
						else
						{
							return true;
						}
					}
					return true;
				}
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Expects a reply like {"result":true,"data":[7]}, which gives setCount(7) and a return of 7.
	 * Any other shape or an error returns -1 and leaves the stored count unchanged.
	 */
	protected int readCountJosn(JSONTokener jsontoken)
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
						{
							setCount(array.getInt(0));
							return getCount();
						}
					}
				}
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}
		
		return -1;
	}
}
