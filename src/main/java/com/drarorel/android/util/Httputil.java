package com.drarorel.android.util;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.json.JSONTokener;

/**
 * POST to the account server. The JSON text goes as the raw body with the same content type
 * SyncUtility sends, and a 200 reply is returned as a tokener over its UTF-8 text. Anything else
 * gives null.
 */
public class Httputil {
	private static final String TAG = "Httputil";

	public static JSONTokener httpPost(String sUrl) {
		return httpPost(sUrl, null);
	}

	public static JSONTokener httpPost(String sUrl, String sBody) {
		String s = httpPostString(sUrl, sBody);
		if (s == null) {
			return null;
		}
		return new JSONTokener(s);
	}

	/**
	 * A null body posts an empty one. Returns the reply text, or null.
	 */
	static String httpPostString(String sUrl, String sBody) {
		HttpURLConnection conn = null;
		try {
			byte[] data = sBody == null ? new byte[0] : sBody.getBytes("UTF-8");
			conn = HttpGetThread.openConnection(sUrl);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setFixedLengthStreamingMode(data.length);
			OutputStream out = conn.getOutputStream();
			out.write(data);
			out.close();
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				Log.d(TAG, sUrl + " " + code);
				return null;
			}
			InputStream in = conn.getInputStream();
			String s = new String(HttpGetThread.readAll(in), "UTF-8");
			in.close();
			return s;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return null;
	}
}
