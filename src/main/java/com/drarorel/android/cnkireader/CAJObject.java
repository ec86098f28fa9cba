/*
 * Wraps two native integer handles from ReaderExLib, one for an open file and one for an error
 * object, where 0 means no handle. close takes the lock, frees whichever handles are nonzero and
 * zeroes them, so a second close does nothing. lock and unlock expose the same lock to callers.
 * Equality and hash code use only the file handle.
 */
package com.drarorel.android.cnkireader;

import java.io.Serializable;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CAJObject implements Serializable {
	private static final long serialVersionUID = 1L;
	protected int mFileHandle;
	protected int mErrorHandle;
	/**
	 * Reentrant, so a thread that already holds it through lock() can still call close() without
	 * deadlocking.
	 */
	Lock mOpenLock;

	public CAJObject(int fileHandle, int errorHandle) {
		mOpenLock = new ReentrantLock();
		mFileHandle = fileHandle;
		mErrorHandle = errorHandle;
	}

	public int getFileHandle() {
		return mFileHandle;
	}

	int getErrorHandle() {
		return mErrorHandle;
	}

	public boolean isOpened() {
		return (mFileHandle != 0);
	}

	public int getErrorCode() {
		// With no error object the result is 0, and the native library is not called.
		if (mErrorHandle != 0) {
			return ReaderExLib.GetErrorCode(mErrorHandle);
		} else
			return 0;
	}

	public void close() {
		lock();
		if (mFileHandle != 0) {
			ReaderExLib.CloseEx(mFileHandle, 1);
			mFileHandle = 0;
		}
		if (mErrorHandle != 0) {
			ReaderExLib.ReleaseErrorObject(mErrorHandle);
			mErrorHandle = 0;
		}
		unlock();
	}

	public void lock() {
		mOpenLock.lock();
	}

	public void unlock() {
		mOpenLock.unlock();
	}
	
	@Override
	public boolean equals(Object o) {
		
		if (o == null) return false;
		
		return ((CAJObject)o).getFileHandle() == getFileHandle();
	}
	
	@Override
	public int hashCode(){
		// After close both handles are 0, so every closed object has hash 0 and equals every other
		// closed object.
		return getFileHandle();
	}
}
