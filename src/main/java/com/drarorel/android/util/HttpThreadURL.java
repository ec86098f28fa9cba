package com.drarorel.android.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;

/**
 * One background thread working through queued requests in order. Each reply goes to the job's
 * handler as Message{what, data{"result": body or null}}; obj is the job's tag, or for a keyed job
 * the body itself with the key echoed in data{"String"}.
 */
public class HttpThreadURL extends Thread {

	public static class Job {
		String mUrl;
		Handler mHandler;
		int mWhat;
		Object mTag;
		String mKey;
		// null for a GET, else the body of a POST
		String mPostData;
		private volatile boolean mFinish = false;

		Job(String url, Handler h, int what, Object tag, String key, String postData) {
			mUrl = url;
			mHandler = h;
			mWhat = what;
			mTag = tag;
			mKey = key;
			mPostData = postData;
		}

		/**
		 * True once the request has been answered or has failed.
		 */
		public boolean isFinish() {
			return mFinish;
		}

		void reply(String result) {
			if (mHandler == null) {
				return;
			}
			Message msg = mHandler.obtainMessage(mWhat);
			Bundle data = new Bundle();
			if (mKey != null) {
				data.putString("String", mKey);
				msg.obj = result;
			} else {
				msg.obj = mTag;
			}
			data.putString("result", result);
			msg.setData(data);
			mHandler.sendMessage(msg);
		}
	}

	private final LinkedList<Job> mJobs = new LinkedList<Job>();
	private volatile boolean mStop = false;

	public void addJob(Job job) {
		synchronized (mJobs) {
			mJobs.add(job);
			mJobs.notify();
		}
	}

	/**
	 * Drops the queued jobs and ends the thread after the current request; its reply is not sent.
	 */
	public void close() {
		synchronized (mJobs) {
			mStop = true;
			mJobs.clear();
			mJobs.notify();
		}
	}

	@Override
	public void run() {
		while (true) {
			Job job;
			synchronized (mJobs) {
				while (!mStop && mJobs.isEmpty()) {
					try {
						mJobs.wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				if (mStop) {
					return;
				}
				job = mJobs.removeFirst();
			}
			String result;
			if (job.mPostData == null) {
				result = toString(HttpGetThread.httpGet1(job.mUrl));
			} else {
				result = Httputil.httpPostString(job.mUrl, job.mPostData);
			}
			job.mFinish = true;
			if (!mStop) {
				job.reply(result);
			}
		}
	}

	private static String toString(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		try {
			return new String(bytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}
}
