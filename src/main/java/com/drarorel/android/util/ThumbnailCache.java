/*
 * Keeps decoded thumbnails keyed by file path and loads missing ones on one background thread.
 * getBitmap returns the cached bitmap or null; on a miss it queues a LoadIt and wakes the worker.
 * The worker starts on the first miss and takes requests in FIFO order. It stores each loaded
 * bitmap in the map, then posts a message to the handler set by setBackHandler so the caller can
 * ask again. mQueueLock guards both the queue and the map, and mWaitObj is the monitor the idle
 * worker sleeps on; close stops the worker before recycling the cache.
 */
package com.drarorel.android.util;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.drarorel.android.cnkireader.PixmapObjectCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ThumbnailCache{
	public Handler handler;
	private Map<String, Bitmap> mBitmaps = new HashMap<String, Bitmap>();
	public int mBackId = 0;
	/**
	 * One queued request: filename is the cache key, and idx is passed back as arg1 of the
	 * completion message.
	 */
	public class LoadIt{
		public String filename;
		public int idx;
		public LoadIt(String file, int _idx){
			filename = file; idx = _idx;
		}
	}
	/**
	 * Pending requests, shared with the worker thread; guarded by mQueueLock.
	 */
	List<LoadIt> mLoadQueue = new ArrayList<LoadIt>();
	Thread mLoadBitmapThread = null;
	Lock mQueueLock = new ReentrantLock();
	Integer mWaitObj = new Integer(0);
	boolean mStopLoadThread = false;
	
	public void setBackHandler(Handler _handler, int _id){
		handler = _handler; mBackId = _id;
	}
	
	@Override
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}
	
	/**
	 * Sets the stop flag and notifies so a sleeping worker wakes to see it, then spins until the
	 * thread ends. The cache is cleared only after that, so the worker cannot put a bitmap after
	 * the clear.
	 */
	public void close(){
		if( mLoadBitmapThread != null ) {
			mStopLoadThread = true;
			synchronized(mWaitObj){
				mWaitObj.notify();
			}
			while(mLoadBitmapThread.isAlive());
		}
		clearCache();
	}
	
	/**
	 * Holds the lock so the worker cannot insert while entries are recycled; bitmaps already
	 * returned by getBitmap are recycled too.
	 */
	public void clearCache(){
		mQueueLock.lock();
		Iterator<Map.Entry<String, Bitmap>> iter = mBitmaps.entrySet().iterator();
		Map.Entry<String, Bitmap> entry;
		Bitmap obj;
		while (iter.hasNext()) {
			entry = iter.next();
			obj = entry.getValue();
			if( obj != null ) obj.recycle();
		}
		mBitmaps.clear();
		mQueueLock.unlock();
	}
	
	/**
	 * Duplicate requests may be queued; since one worker handles the queue in order, a repeat for
	 * a file already loaded is dropped when it is dequeued.
	 */
	private void loadBitamp(String filename, int idx){
		mQueueLock.lock();
		mLoadQueue.add(new LoadIt(filename,idx));
		mQueueLock.unlock();
		
		// The worker is created only once, on the first miss.
		if( mLoadBitmapThread == null ){
			mLoadBitmapThread = new Thread(){
				public void run(){
					while( mStopLoadThread == false ){
						LoadIt load = null;
						mQueueLock.lock();
						if( mLoadQueue.size() > 0 ){
							load = mLoadQueue.get(0);
							mLoadQueue.remove(0);
							if( mBitmaps.get(load.filename) != null ){
								// Unlocks here because continue skips the unlock below.
								mQueueLock.unlock();
								continue;
							}
						}
						mQueueLock.unlock();
						
						if( load == null ){
							synchronized(mWaitObj){
								try {
									// Emptiness is rechecked inside the mWaitObj monitor.
									// loadBitamp adds to the queue before it notifies under that
									// monitor, so a request added between the dequeue and the wait
									// is not missed.
									mQueueLock.lock();
									boolean empty = mLoadQueue.isEmpty();
									mQueueLock.unlock();
									if( empty && mStopLoadThread == false ) mWaitObj.wait();
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							continue;
						}
						
						// Loads outside the lock so getBitmap callers are not blocked meanwhile; a
						// null result caches nothing and sends no message.
						Bitmap bmp = PixmapObjectCache.getBitmapFromPath(load.filename);
						if( bmp != null ){
							mQueueLock.lock();
							mBitmaps.put(load.filename, bmp);
							mQueueLock.unlock();
							// E.g. after setBackHandler(h, 7), a miss on getBitmap("a.png", 3)
							// later delivers to h a message with what 7 and arg1 3.
							if( handler != null ){
								Message msg = handler.obtainMessage();
								msg.what = mBackId;
								msg.arg1 = load.idx;
								handler.sendMessage(msg);
							}
						}
					}
				}
			};
			mLoadBitmapThread.start();
		}
		
		synchronized(mWaitObj){
			mWaitObj.notify();
		}
	}
	
	/**
	 * A miss returns null and queues a load, so the caller must call again after the completion
	 * message.
	 */
	public Bitmap getBitmap(String filename, int idx){
		mQueueLock.lock();
		Bitmap bmp = mBitmaps.get(filename);
		mQueueLock.unlock();
		
		if( bmp == null ) loadBitamp(filename, idx);
		return bmp;
	}
	
}
