/*
 * Wraps one document opened through the native ReaderExLib layer, holding its integer file, error
 * and auto-XML handles, where 0 means none. Most calls that hand the file handle to native code
 * run between lock() and unlock() on one shared ReentrantLock; the page, text, search and catalog
 * calls use try/finally so an exception still releases it. The constructor marks paths with a
 * network scheme and, when such a path comes with an open handle, swaps it for the local path the
 * library reports. close() and CloseXML() release the handles and reset them to 0, so calling them
 * again does nothing further.
 */
package com.drarorel.android.cajreader;

import com.drarorel.android.util.GeneralUtil;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CAJObject implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Zero means not open; isOpened, equals and hashCode all read this value, and close() sets it
	 * back to 0.
	 */
	protected int mFileHandle = 0;
	protected int mErrorHandle = 0;
	protected int mAutoXMLHandle = 0;
	private boolean mIsNetFile = false;
	/**
	 * Reentrant, so a thread that has taken it through lock() can still call the locking methods
	 * here without blocking itself.
	 */
	Lock mOpenLock = new ReentrantLock();
	/**
	 * Cached by getFileSize; 0 doubles as not yet read, so a real size of 0 or a null native
	 * result is queried again on the next call.
	 */
	private int mFileSize = 0;
	
	public CAJObject(String strPathName, int hReader, int hErrorInfo)
	{
		mFileHandle = hReader;
		mErrorHandle = hErrorInfo;
		mFileName = strPathName;
		mPathName = strPathName;
		if (strPathName.startsWith("cnki://") ||
			strPathName.startsWith("CNKI://") ||
			strPathName.startsWith("http://") ||
			strPathName.startsWith("HTTP://") )
		{
			mIsNetFile = true;
			// With a zero handle the network path itself is kept as the path name.
			if (hReader != 0) {
				mPathName = getPathByHandle(hReader);
			}
		}
	}
	
	/**
	 * Decodes the whole byte array returned for info id 13 as UTF-8; the result is null only when
	 * that charset is unsupported.
	 */
	public static String getPathByHandle(int hFileHandle) {
		// info id 13: local path of the document
		byte[] bytes = ReaderExLib.GetDocInfoEx(hFileHandle, 13);
		String path = null;
		try {
			path = new String(bytes, 0, bytes.length, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return path;
	}
	
	public int getFileSize() {
		// Only a zero cache takes the lock and asks the native layer; once a nonzero value is
		// stored it is returned without locking.
		if (mFileSize == 0) {
			lock();
			// info id 10: total file size
			byte[] fs = ReaderExLib.GetDocInfoEx(getFileHandle(), 10);
			if (fs != null) {
				mFileSize = GeneralUtil.byte2int(fs, 0);
			}
			unlock();
		}
		return mFileSize;
	}
	
	/**
	 * Read fresh on every call, unlike getFileSize; a null native result yields 0.
	 */
	public int getCurSize() {
		int iCurSize = 0;
		lock();
		// info id 11: size available so far
		byte[] cs = ReaderExLib.GetDocInfoEx(getFileHandle(), 11);
		if (cs != null) {
			iCurSize = GeneralUtil.byte2int(cs, 0);
		}
		unlock();
		return iCurSize;
	}
	
	public boolean isDownloadComplete() {
		// Local files count as complete without asking the native layer.
		if (!isNetFile()) {
			return true;
		}
		return ReaderExLib.IsFileComplete(getFileHandle());
	}
	
	public boolean isNetFile() {
		return mIsNetFile;
	}
	
	public int getFileHandle()
	{
		return mFileHandle;
	}
	
	public int getAutoXMLHandle()
	{
		return mAutoXMLHandle;
	}
	
	public int getErrorHandle()
	{
		return mErrorHandle;
	}
	
	public boolean isOpened()
	{
		return mFileHandle != 0;
	}
	
	public int getErrorCode()
	{
		// Returns 0 when there is no error object, including after close().
		return ((mErrorHandle != 0)? ReaderExLib.GetErrorCode(mErrorHandle) : 0);
	}
	
	private String mFileName;
	
	public String getFileName()
	{
		return mFileName;
	}
	
	private String mPathName;
	
	public String getPathName() {
		return mPathName;
	}
	
	public void close()
	{
		// Both handles are released under the lock, so no locked native call can run on a handle
		// while it is being closed; the auto-XML handle is left open here and needs CloseXML().
		lock();
		if (mFileHandle != 0)
		{
			ReaderExLib.CloseEx(mFileHandle, 1);
			mFileHandle = 0;
		}
		if (mErrorHandle != 0)
		{
			ReaderExLib.ReleaseErrorObject(mErrorHandle);
			mErrorHandle = 0;
		}
		unlock();
	}
	
	public byte[] FindAll(String findText, TextFindListener progress) {
		lock();
		try {
			return ReaderExLib.FindAll(getFileHandle(), findText, progress);
		} finally {
			unlock();
		}
	}

	public PixmapObject DrawPageSlice1(int iPage, int nFlag, int nRotate, int nScale, int nLeft, int nTop, int nWidth, int nHeight, int dpi)
	{
		lock();
		try {
			return ReaderExLib.DrawPageSlice1(getFileHandle(), iPage, nFlag, nRotate, nScale, nLeft, nTop, nWidth, nHeight, 0, 0, dpi);
		} finally {
			unlock();
		}
	}

	public PixmapObject DrawPageSlice2(int iPage, int nFlag, int nRotate, int nScale, int nLeft, int nTop, int nWidth, int nHeight, int dpi)
	{
		lock();
		try {
			// Passes the auto-XML handle as well, which stays 0 until OpenXML succeeds.
			return ReaderExLib.DrawPageSlice2(getFileHandle(), getAutoXMLHandle(),
					iPage, nFlag, nRotate, nScale, nLeft, nTop, nWidth, nHeight,
					0, 0, dpi);
		} finally {
			unlock();
		}
	}
	
	public SelectTextObject SelectTextEx(int iPage, int x1, int y1, int x2, int y2, int sel_mod) {
		lock();
		try {
			return ReaderExLib.SelectTextEx(getFileHandle(), iPage, x1, y1, x2, y2, sel_mod);
		} finally {
			unlock();
		}
	}
	
	public PageTextObject GetTextInfo(int iPage) {
		lock();
		try {
			return ReaderExLib.GetTextInfo(getFileHandle(), iPage);
		} finally {
			unlock();
		}
	}
	
	public int[] GetPageSize(int iPage) {
		return ReaderExLib.GetPageSize(getFileHandle(), iPage);
	}
	public int[] GetPageSize1(int iPage) {
		return ReaderExLib.GetPageSize1(getAutoXMLHandle(), iPage);
	}
	
	public byte[] GetCatalogXML() {
		lock();
		try {
			return ReaderExLib.GetCatalogXML(getFileHandle());
		} finally {
			unlock();
		}
	}
	
	public int GetPageCount() {
		return ReaderExLib.GetPageCount(getFileHandle());
	}

	public boolean IsFileComplete() {
		return ReaderExLib.IsFileComplete(getFileHandle());
	}
	
	public void lock() {
		mOpenLock.lock();
	}
	
	public void unlock() {
		mOpenLock.unlock();
	}
	
	public boolean OpenXML(String xmlpath) {
		// True when the native layer returns a nonzero handle; the new handle replaces any earlier
		// value in the field.
		mAutoXMLHandle = ReaderExLib.OpenXML(xmlpath);
		return mAutoXMLHandle != 0;
	}
	
    @Override  
    public boolean equals(Object o) {  
        // Equality rests only on the file handle, so two closed objects, both with handle 0,
        // compare equal; hashCode returns the same handle to stay consistent. The cast assumes o
        // is a CAJObject.
        if ((null != o) && (((CAJObject)o).getFileHandle() == getFileHandle())) {  
            return true;  
        } else {  
            return false;  
        }  
    }  
  
    @Override  
    public int hashCode() {  
        return getFileHandle();
    }

    public int PreparePage(int iPage, boolean bText) {
    	return ReaderExLib.PreparePage(getFileHandle(), iPage, bText);
    }

    public void CloseXML() {
    	// The zero check means a second call does not close the handle twice.
    	if (mAutoXMLHandle != 0) {
    		ReaderExLib.CloseXML(mAutoXMLHandle);
    		mAutoXMLHandle = 0;
    	}
    }
}
