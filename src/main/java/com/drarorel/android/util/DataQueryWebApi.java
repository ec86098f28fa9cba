package com.drarorel.android.util;

import android.os.Handler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Queries to the data services, all run in order on one background thread (started on first
 * use). Replies arrive on the caller's handler; a failed request still replies, with a null
 * "result".
 */
public class DataQueryWebApi {

	private static HttpThreadURL msQueryThread = null;

	private static synchronized HttpThreadURL.Job addJob(HttpThreadURL.Job job) {
		if (msQueryThread == null) {
			msQueryThread = new HttpThreadURL();
			msQueryThread.start();
		}
		msQueryThread.addJob(job);
		return job;
	}

	/**
	 * GET; the reply has obj = tag and data{"result"}.
	 */
	public static HttpThreadURL.Job addQuery(String url, Handler h, int what, Object tag) {
		return addJob(new HttpThreadURL.Job(url, h, what, tag, null, null));
	}

	/**
	 * GET; the reply has data{"String": key, "result"} and the body also in obj.
	 */
	public static HttpThreadURL.Job addQuery(String url, Handler h, String key, int what) {
		return addJob(new HttpThreadURL.Job(url, h, what, null, key, null));
	}

	/**
	 * POST of the JSON text; the reply has data{"result"}.
	 */
	public static HttpThreadURL.Job addQuery(String url, Handler h, int what, String jsonBody) {
		return addJob(new HttpThreadURL.Job(url, h, what, null, null, jsonBody));
	}

	public static synchronized void closeQueryThread() {
		if (msQueryThread != null) {
			msQueryThread.close();
			msQueryThread = null;
		}
	}

	/**
	 * UTF-8 URL encoding of a value put into a query. Returns null if the encoding is unavailable.
	 */
	public static String urlEncodeToUTF8ForChinese(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}
}
