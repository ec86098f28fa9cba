package com.drarorel.android.util;

import android.os.Handler;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Downloads one URL on its own thread, to a file or into memory. Every state change is posted to
 * the handler as Message{what, arg1, arg2, obj = this}:
 * arg1 DOWNLOAD_START once the server has answered with the content, DOWNLOAD_COMPLETE when done,
 * DOWNLOAD_CANCEL when cancelled before starting, DOWNLOAD_FAILED otherwise, with arg2
 * FAILED_ERROR_BODY (a JSON reply such as {"Error":n} kept in getDownloadStream()), FAILED_RETRY
 * (the server refused to resume; the partial file is deleted, so a new attempt starts over) or
 * FAILED_USER_CANCEL (cancelled while transferring). The byte counts can be polled for progress.
 */
public class DownloadUtility {
	private static final String TAG = "DownloadUtility";

	public static final int DOWNLOAD_FAILED = 0;
	public static final int DOWNLOAD_START = 1;
	public static final int DOWNLOAD_CANCEL = 2;
	public static final int DOWNLOAD_COMPLETE = 3;

	public static final int FAILED_ERROR_BODY = 1;
	public static final int FAILED_RETRY = 2;
	public static final int FAILED_USER_CANCEL = 3;

	private Handler mHandler;
	private int mWhat;
	private Object mDataItem = null;
	private String mPath = null;
	private byte[] mStream = null;
	private long mContentLength = 0;
	private long mDownloadLength = 0;
	private volatile boolean mCancel = false;
	private volatile HttpURLConnection mConnection = null;

	public DownloadUtility(Handler h, int what) {
		mHandler = h;
		mWhat = what;
	}

	/**
	 * Expected total size, used for progress until the server reports one.
	 */
	public void setContentLength(long length) {
		mContentLength = length;
	}

	public long getContentLength() {
		return mContentLength;
	}

	public long getDownloadLength() {
		return mDownloadLength;
	}

	public Object getDataItem() {
		return mDataItem;
	}

	public String getPath() {
		return mPath;
	}

	/**
	 * The downloaded bytes of downloadToStream, or the error body of a failed download.
	 */
	public byte[] getDownloadStream() {
		return mStream;
	}

	public Thread downloadToFile(String url, String postData, String path, boolean resume) {
		return downloadToFile(url, postData, path, resume, null);
	}

	/**
	 * Saves url (POSTing postData when it is not null) to path. With resume, an existing partial
	 * file is continued through a Range request; without it the file is rewritten and removed
	 * again if the download does not finish.
	 */
	public Thread downloadToFile(final String url, final String postData, final String path,
			final boolean resume, Object dataItem) {
		mDataItem = dataItem;
		mPath = path;
		Thread thread = new Thread() {
			@Override
			public void run() {
				download(url, postData, path, resume);
			}
		};
		thread.start();
		return thread;
	}

	/**
	 * GETs url into memory, read back with getDownloadStream().
	 */
	public Thread downloadToStream(final String url) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				download(url, null, null, false);
			}
		};
		thread.start();
		return thread;
	}

	/**
	 * Stops the download; the thread reports it and ends.
	 */
	public void cancel() {
		mCancel = true;
		HttpURLConnection conn = mConnection;
		if (conn != null) {
			conn.disconnect();
		}
	}

	private void download(String url, String postData, String path, boolean resume) {
		File file = path == null ? null : new File(path);
		long start = 0;
		if (file != null && resume && file.exists()) {
			start = file.length();
		}
		boolean started = false;
		OutputStream out = null;
		ByteArrayOutputStream memory = null;
		HttpURLConnection conn = null;
		try {
			conn = HttpGetThread.openConnection(url);
			mConnection = conn;
			if (start > 0) {
				conn.setRequestProperty("Range", "bytes=" + start + "-");
			}
			if (postData != null) {
				byte[] data = postData.getBytes("UTF-8");
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				conn.setFixedLengthStreamingMode(data.length);
				OutputStream os = conn.getOutputStream();
				os.write(data);
				os.close();
			}
			int code = conn.getResponseCode();
			if (mCancel) {
				sendMessage(DOWNLOAD_CANCEL, 0);
				return;
			}
			if (code == 416 && start > 0) {
				// the server will not continue this partial file
				file.delete();
				sendMessage(DOWNLOAD_FAILED, FAILED_RETRY);
				return;
			}
			String type = conn.getContentType();
			boolean jsonReply = type != null && type.toLowerCase().contains("json");
			if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
				Log.d(TAG, url + " " + code);
				if (jsonReply) {
					InputStream err = conn.getErrorStream();
					if (err != null) {
						mStream = HttpGetThread.readAll(err);
						err.close();
					}
				}
				sendMessage(DOWNLOAD_FAILED, jsonReply ? FAILED_ERROR_BODY : 0);
				return;
			}
			InputStream in = conn.getInputStream();
			if (jsonReply && file != null) {
				mStream = HttpGetThread.readAll(in);
				in.close();
				sendMessage(DOWNLOAD_FAILED, FAILED_ERROR_BODY);
				return;
			}
			boolean append = code == HttpURLConnection.HTTP_PARTIAL;
			mDownloadLength = append ? start : 0;
			int length = conn.getContentLength();
			if (length >= 0) {
				mContentLength = mDownloadLength + length;
			}
			if (file != null) {
				File dir = file.getParentFile();
				if (dir != null && !dir.exists()) {
					dir.mkdirs();
				}
				out = new FileOutputStream(file, append);
			} else {
				memory = new ByteArrayOutputStream();
				out = memory;
			}
			started = true;
			sendMessage(DOWNLOAD_START, 0);
			byte[] buf = new byte[8192];
			int n;
			while (!mCancel && (n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
				mDownloadLength += n;
			}
			in.close();
			out.close();
			out = null;
			if (mCancel) {
				finishFailed(file, resume, FAILED_USER_CANCEL);
				return;
			}
			if (memory != null) {
				mStream = memory.toByteArray();
			}
			sendMessage(DOWNLOAD_COMPLETE, 0);
		} catch (IOException e) {
			e.printStackTrace();
			if (out != null) {
				try {
					out.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			if (!started && mCancel) {
				sendMessage(DOWNLOAD_CANCEL, 0);
			} else {
				finishFailed(file, resume, mCancel ? FAILED_USER_CANCEL : 0);
			}
		} finally {
			mConnection = null;
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private void finishFailed(File file, boolean resume, int reason) {
		if (file != null && !resume) {
			file.delete();
		}
		sendMessage(DOWNLOAD_FAILED, reason);
	}

	private void sendMessage(int arg1, int arg2) {
		if (mHandler != null) {
			mHandler.sendMessage(mHandler.obtainMessage(mWhat, arg1, arg2, this));
		}
	}
}
