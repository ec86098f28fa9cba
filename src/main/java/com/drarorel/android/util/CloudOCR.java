package com.drarorel.android.util;

import android.os.Handler;

import com.drarorel.android.data.ServerAddr;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Text recognition of a picture by the OCR server (ServerAddr.OCR_SEVER): the PNG file is
 * POSTed as the request body (Content-Type image/png) and the reply body is the recognised
 * text in UTF-8.
 */
public class CloudOCR {
	/**
	 * Recognises the PNG at pngPath on a background thread, then sends what to handler with obj
	 * = the text, or null when the request failed.
	 */
	public static void OCRThread(final String pngPath, final Handler handler, final int what) {
		new Thread() {
			@Override
			public void run() {
				String text = postFile(ServerAddr.OCR_SEVER, pngPath);
				handler.sendMessage(handler.obtainMessage(what, text));
			}
		}.start();
	}

	/**
	 * POSTs the file as the request body and returns the reply body as UTF-8 text, or null on
	 * any failure or a status other than 200.
	 */
	static String postFile(String url, String path) {
		HttpURLConnection conn = null;
		try {
			byte[] data = FileInformation.readSDFileToByteArray(path);
			conn = HttpGetThread.openConnection(url);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "image/png");
			conn.setFixedLengthStreamingMode(data.length);
			OutputStream out = conn.getOutputStream();
			out.write(data);
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			byte[] body = HttpGetThread.readAll(in);
			in.close();
			return new String(body, "UTF-8");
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
