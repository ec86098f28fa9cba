/*
 * Runs one background worker that opens queued book URLs through the reader library, one at a time
 * in arrival order. openUrl adds an item under a lock and then notifies mWaitObj. The worker waits
 * on that object only after rechecking the queue while holding it, so an item added between its
 * poll and its wait still wakes it. Each opened document's path goes into its book, the book is
 * recorded in the shared registry, and a message goes to the parent handler. close() sets the stop
 * flag and wakes the worker so the loop ends.
 */
package com.drarorel.android.data.server;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.drarorel.android.cnkireader.CAJObject;
import com.drarorel.android.cnkireader.ReaderExLib;
import com.drarorel.android.data.BooksManager;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CnkiArticlesDownloadThread extends Thread {
    public final static String TAG = "CnkiArticlesDownloadThreads";
    public final static int DOWNLOAD_FILE = 0;
    public final static int OPEN_FILE = 1;
    public final static int DOWNLOAD_FILE1 = 2;
    public final static int OPEN_FILE1 = 3;
    public final static int DOWNLOAD_FILE2 = 4;
    
    private boolean mStopThread;
    private Lock mOpenUrlQueueLock = new ReentrantLock();
    /**
     * Monitor the idle worker parks on; openUrl and close() notify it.
     */
    private Object mWaitObj = null;
    private boolean mIsStart = false;
    private boolean mIsWait = false;
    private List<Map<String, Object>> mItems;
    /**
     * Guarded by mOpenUrlQueueLock because openUrl runs on caller threads while run() polls.
     */
    private Queue<QueueItem> mOpenUrlQueue = new LinkedList<QueueItem>();
    private Handler mParentHandler;
    private int msgBackId;
    private CajObjectDownloadHandlers mDownloadList;
    
    public CnkiArticlesDownloadThread(List<Map<String, Object>> items, Handler parentHandler, int msgbackid, CajObjectDownloadHandlers downloadList) {
        mItems = items;
        mParentHandler = parentHandler;
        msgBackId = msgbackid;
        mDownloadList = downloadList;
        mWaitObj = new Object();
        mOpenUrlQueue.clear();
    }
    
    public void close() {
        mStopThread = true;
        downloadThreadWaitObj();
    }
    
    public void start() {
        mIsStart = true;
        super.start();
    }
    
    public void run() {
        while (!mStopThread) {
            mOpenUrlQueueLock.lock();
            QueueItem item = mOpenUrlQueue.poll();
            mOpenUrlQueueLock.unlock();
            // An empty poll either ends the loop on stop or parks the worker until openUrl or
            // close() notifies it.
            if(null == item){
                if(mStopThread){
                    break;
                }
                else{
                    synchronized (mWaitObj) {
                        try {
                            mOpenUrlQueueLock.lock();
                            boolean empty = mOpenUrlQueue.isEmpty();
                            mOpenUrlQueueLock.unlock();
                            if (empty && !mStopThread) {
                                mIsWait = true;
                                mWaitObj.wait();
                                mIsWait = false;
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                continue;
            }
            
            CAJObject h = null;

            Map<String, Object> data = item.getData();
            if(null != data){
                String url = data.get("Url").toString().replace("cnki:", "http:");
                Log.d(TAG, "ReaderExLib.OpenEx " + url);
                h = ReaderExLib.OpenEx(url);
            }
            // Reached whether or not opening succeeded, so the parent is notified for every queued
            // item.
            this.addDownloadItem(h, data, item.getType());
            if(mStopThread){
                break;
            }
        }
    }
    public void openUrl(Map<String, Object> data, int type) {
        QueueItem item = new QueueItem(data, type);
        Log.d(TAG, "openUrl");
        mOpenUrlQueueLock.lock();
        mOpenUrlQueue.add(item);
        mOpenUrlQueueLock.unlock();
        this.downloadThreadWaitObj();
    }
    
    public void downloadThreadWaitObj() {
        synchronized (mWaitObj) {
            mWaitObj.notify();
        }
    }
    
    /**
     * Only an opened document whose path can be read gets that path stored as a variable path in
     * the book and a registry entry. A message is sent in every case: OPEN_FILE for open requests
     * and START_DOWNLOADING for every other type.
     */
    private boolean addDownloadItem(CAJObject hdoc, Map<String, Object> book, int nMsg) {
        if (hdoc.isOpened()) {
            String path = CnkiArticlesDownloadManager.getPathByHandle(hdoc);
            if (null != path) {
                book.put("Path", BooksManager.makeVariablePath(path));
                mDownloadList.put(hdoc, book);
            }
        }
        if (nMsg == OPEN_FILE) {
            openPageRenderMsg(hdoc);
        } else {
            downloadMsg(hdoc);
        }
        return true;
    }
    
    /**
     * Tags the message with the manager's callback id and carries the document handle so the
     * receiver can render it.
     */
    private void openPageRenderMsg(CAJObject hDoc) {
        if (mParentHandler != null) {
            Message msg = mParentHandler.obtainMessage();
            msg.what = msgBackId;
            msg.arg1 = CnkiArticlesDownloadManager.OPEN_FILE;
            msg.obj = hDoc;
            mParentHandler.sendMessage(msg);
        }

    }
    
    private void downloadMsg(CAJObject hdoc) {
        if (mParentHandler != null) {
            Message msg = mParentHandler.obtainMessage();
            msg.what = msgBackId;
            msg.arg1 = CnkiArticlesDownloadManager.START_DOWNLOADING;
            msg.obj = hdoc;
            mParentHandler.sendMessage(msg);
        }

    }
    
    /**
     * True only while the worker is parked in mWaitObj.wait().
     */
    public boolean isWait() {
        return mIsWait;
    }
    /**
     * Pairs a book map with the request type that decides which message addDownloadItem sends.
     */
    private class QueueItem {
        private Map<String, Object> mData;
        private int mType;
        public QueueItem(Map<String, Object> data, int type) {
            mData = data;
            mType = type;
        }
        public Map<String, Object> getData() {
            return mData;
        }
        public int getType() {
            return mType;
        }
    }
}
