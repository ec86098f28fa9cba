package com.drarorel.android.util;

import android.net.Uri;
import android.os.Handler;

import com.drarorel.android.data.ServerAddr;

import java.io.File;

/**
 * Picture search: the PNG file is POSTed as the request body (Content-Type image/png) to
 * ServerAddr.IMAGE_SEARCH with its file name in the fileName parameter. The reply body is the
 * URL of the result page in UTF-8, empty when nothing was found.
 */
public class ImageSearch {
	/**
	 * Searches on a background thread, then sends what to handler with obj = the result URL
	 * ("" for no result), or null when the request failed.
	 */
	public static void ImageSearchThread(final String pngPath, final Handler handler, final int what) {
		new Thread() {
			@Override
			public void run() {
				String url = ServerAddr.IMAGE_SEARCH.replace("fileName=",
						"fileName=" + Uri.encode(new File(pngPath).getName()));
				String result = CloudOCR.postFile(url, pngPath);
				if (result != null) {
					result = result.trim();
				}
				handler.sendMessage(handler.obtainMessage(what, result));
			}
		}.start();
	}
}
