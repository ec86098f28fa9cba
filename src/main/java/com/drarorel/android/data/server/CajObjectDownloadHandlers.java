package com.drarorel.android.data.server;

import com.drarorel.android.cnkireader.CAJObject;
import com.drarorel.android.cnkireader.ReaderExLib;
import com.drarorel.android.data.BooksManager;
import com.drarorel.android.util.DownloadUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The running downloads: each handle, a CAJObject the native reader streams from the server or a
 * DownloadUtility (EPUB and journal QR files), paired with its book record. Used from the UI
 * thread and the download thread.
 */
public class CajObjectDownloadHandlers {

	/**
	 * Progress in percent written into the record by refreshAllDownload: the document ("Path")
	 * and the EPUB copy ("EPubPath").
	 */
	public static final String DOWNLOAD_PERCENT = "DownloadPercent";
	public static final String EPUB_DOWNLOAD_PERCENT = "EpubDownloadPercent";

	// native document info ids: total size, size available so far
	private static final int DOC_INFO_FILE_SIZE = 10;
	private static final int DOC_INFO_CUR_SIZE = 11;

	private static class Entry {
		Object mHandle;
		Map<String, Object> mRecord;

		Entry(Object handle, Map<String, Object> record) {
			mHandle = handle;
			mRecord = record;
		}
	}

	private List<Entry> mEntries = new ArrayList<Entry>();

	/**
	 * Handles of the same class are matched with equals, so a CAJObject matches any object with
	 * the same native handle.
	 */
	private int indexOfHandle(Object handle) {
		if (handle == null)
			return -1;
		for (int i = 0; i < mEntries.size(); i++) {
			Object h = mEntries.get(i).mHandle;
			if (h == handle || (h.getClass() == handle.getClass() && h.equals(handle)))
				return i;
		}
		return -1;
	}

	/**
	 * Records are matched by identity.
	 */
	private int indexOfRecord(Map<String, Object> record) {
		for (int i = 0; i < mEntries.size(); i++) {
			if (mEntries.get(i).mRecord == record)
				return i;
		}
		return -1;
	}

	public synchronized Map<String, Object> get(Object handle) {
		int i = indexOfHandle(handle);
		return i < 0 ? null : mEntries.get(i).mRecord;
	}

	public synchronized Object get(Map<String, Object> record) {
		int i = indexOfRecord(record);
		return i < 0 ? null : mEntries.get(i).mHandle;
	}

	/**
	 * Returns the record the handle had before, or null.
	 */
	public synchronized Map<String, Object> put(Object handle, Map<String, Object> record) {
		int i = indexOfHandle(handle);
		if (i >= 0) {
			Map<String, Object> old = mEntries.get(i).mRecord;
			mEntries.get(i).mRecord = record;
			return old;
		}
		mEntries.add(new Entry(handle, record));
		return null;
	}

	public synchronized CAJObject getKey(int hFileHandle) {
		for (int i = 0; i < mEntries.size(); i++) {
			Object handle = mEntries.get(i).mHandle;
			if (handle instanceof CAJObject && ((CAJObject) handle).getFileHandle() == hFileHandle)
				return (CAJObject) handle;
		}
		return null;
	}

	/**
	 * Stops tracking the handle and ends its download: a CAJObject is closed, a DownloadUtility
	 * cancelled.
	 */
	public void remove(Object handle) {
		Object removed = null;
		synchronized (this) {
			int i = indexOfHandle(handle);
			if (i >= 0) {
				removed = mEntries.remove(i).mHandle;
			}
		}
		if (removed != null) {
			stop(removed);
		}
	}

	public synchronized void removeNoClose(Object handle) {
		int i = indexOfHandle(handle);
		if (i >= 0) {
			mEntries.remove(i);
		}
	}

	public synchronized int size() {
		return mEntries.size();
	}

	/**
	 * Ends every download.
	 */
	public void clear() {
		List<Entry> entries;
		synchronized (this) {
			entries = mEntries;
			mEntries = new ArrayList<Entry>();
		}
		for (Entry entry : entries) {
			stop(entry.mHandle);
		}
	}

	/**
	 * Writes each download's progress into its record for the book list.
	 */
	public synchronized void refreshAllDownload() {
		for (Entry entry : mEntries) {
			Object handle = entry.mHandle;
			long total = 0;
			long current = 0;
			String key = DOWNLOAD_PERCENT;
			if (handle instanceof CAJObject) {
				CAJObject doc = (CAJObject) handle;
				if (!doc.isOpened())
					continue;
				doc.lock();
				byte[] fs = ReaderExLib.GetDocInfoEx(doc.getFileHandle(), DOC_INFO_FILE_SIZE);
				byte[] cs = ReaderExLib.GetDocInfoEx(doc.getFileHandle(), DOC_INFO_CUR_SIZE);
				doc.unlock();
				if (fs != null)
					total = CnkiArticlesDownloadManager.byte2int(fs, 0);
				if (cs != null)
					current = CnkiArticlesDownloadManager.byte2int(cs, 0);
			} else if (handle instanceof DownloadUtility) {
				DownloadUtility download = (DownloadUtility) handle;
				total = download.getContentLength();
				current = download.getDownloadLength();
				if (!BooksManager.isCajTouch(entry.mRecord))
					key = EPUB_DOWNLOAD_PERCENT;
			}
			if (total > 0) {
				entry.mRecord.put(key, (int) (current * 100 / total));
			}
		}
	}

	private static void stop(Object handle) {
		if (handle instanceof CAJObject) {
			((CAJObject) handle).close();
		} else if (handle instanceof DownloadUtility) {
			((DownloadUtility) handle).cancel();
		}
	}
}
