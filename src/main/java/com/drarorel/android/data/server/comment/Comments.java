package com.drarorel.android.data.server.comment;

import com.drarorel.android.data.server.CnkiWebData;

import java.util.ArrayList;
import java.util.List;

/**
 * The comments loaded so far for one article, newest first, plus the total count on the server.
 * Filled from worker threads and read by the list adapter.
 */
public class Comments extends CnkiWebData {

	private static class Comment {
		String mContent;
		String mUserName;
		String mDate;
		String mPhoto;
		String mUserId;
		int mScore;

		Comment(String content, String username, String date, String photo, String userid, int score) {
			mContent = content;
			mUserName = username;
			mDate = date;
			mPhoto = photo;
			mUserId = userid;
			mScore = score;
		}
	}

	private List<Comment> mComments = new ArrayList<Comment>();
	private volatile int mCount = 0;

	public synchronized void clear() {
		mComments.clear();
	}

	public synchronized int size() {
		return mComments.size();
	}

	public synchronized void add(String content, String username, String date, String photo, String userid, int score) {
		mComments.add(new Comment(content, username, date, photo, userid, score));
	}

	public synchronized void add(int index, String content, String username, String date, String photo, String userid, int score) {
		mComments.add(index, new Comment(content, username, date, photo, userid, score));
	}

	/**
	 * Total number of comments on the server.
	 */
	public void setCount(int count) {
		mCount = count;
	}

	public int getCount() {
		return mCount;
	}

	public synchronized String getContent(int index) {
		return mComments.get(index).mContent;
	}

	public synchronized String getUserName(int index) {
		return mComments.get(index).mUserName;
	}

	public synchronized String getDate(int index) {
		return mComments.get(index).mDate;
	}

	public synchronized String getPhoto(int index) {
		return mComments.get(index).mPhoto;
	}

	public synchronized String getUserId(int index) {
		return mComments.get(index).mUserId;
	}

	public synchronized int getScore(int index) {
		return mComments.get(index).mScore;
	}
}
