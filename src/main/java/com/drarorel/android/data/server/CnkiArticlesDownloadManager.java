/*
 * Turns article links, server records and scanned journal codes into book maps, registers them
 * with BooksManager and starts their download or online open. Most requests go to one shared
 * CnkiArticlesDownloadThread, while direct file transfers use a DownloadUtility. Book maps are
 * plain String-keyed maps whose "DownloadStatus", "Url", "instance" and "fn" entries drive each
 * later step. Open documents and running transfers are kept in one CajObjectDownloadHandlers
 * registry, which the worker thread fills as well. The handler and items must be set before the
 * first download because the thread captures them when it is built, and close() stops it.
 */
package com.drarorel.android.data.server;

import android.content.Context;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.Handler;
import android.util.Log;

import com.drarorel.android.cajviewercloud.HomeActivity;
import com.drarorel.android.cajviewercloud.MainActivity;
import com.drarorel.android.cajviewercloud.MyFavorites;
import com.drarorel.android.cajviewercloud.PersonalActivity;
import com.drarorel.android.cajviewercloud.R;
import com.drarorel.android.cnkireader.CAJObject;
import com.drarorel.android.cnkireader.ReaderExLib;
import com.drarorel.android.data.BooksManager;
import com.drarorel.android.data.UserData;
import com.drarorel.android.util.DataQueryWebApi;
import com.drarorel.android.util.DownloadUtility;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CnkiArticlesDownloadManager {
    /**
     * Codes reuse values across groups; for example, DOWNLOAD_REPEAT and START_DOWNLOADING are
     * both 1. Their meaning depends on where they appear: the add methods return DOWNLOAD_REPEAT,
     * while thread messages put START_DOWNLOADING or OPEN_FILE in arg1.
     */
    public final static int DOWNLOAD_FALED = -1;
    public final static int DOWNLOAD_SUCESS = 0;
    public final static int DOWNLOAD_ARTICLE = 0;
    public final static int START_DOWNLOADING = 1;
    public final static int OPEN_FILE = 2;
    public final static int DOWNLOAD_REPEAT = 1;
    public final static int WAIT_DIALOG_ID = 3;
    public final static int DIMISS_WAIT_DIALOG_ID = 4;
    public final static int TOAST = 5;
    public final static int OPENBOOK_MSG = 6;
    
    /**
     * Request kinds used only inside this class; downloadOrOpen maps them to the thread's
     * DOWNLOAD_FILE or OPEN_FILE.
     */
    private final int DOWNLOAD_FILE = 0;
    private final int OPEN_ONLINE_FILE = 1;
    
    private List<Map<String, Object>> mItems;
    private Handler mParentHandler = null;
    private Context mContext;
    /**
     * The 'what' code stamped on every message the worker thread posts back to the parent handler.
     */
    private int msgBackId = -1;
    private CnkiArticlesDownloadThread mArticleDownloadThread = null;
    /**
     * Given to the worker thread too, so documents the thread opens and transfers started here
     * share one registry.
     */
    private CajObjectDownloadHandlers mDownloadHandlers = new CajObjectDownloadHandlers();

    public CnkiArticlesDownloadManager(Handler h, int t) {
        mParentHandler = h;
        msgBackId = t;
    }
    
    public void setContext(Context c) {
        mContext = c;
    }
    
    public void setHandler(Handler h) {
        mParentHandler =h;
    }

    public void setItems(List<Map<String, Object>> dataList) {
        mItems = dataList;
    }
    
    /**
     * Creates the worker thread once and reuses it until close() stops it. The thread keeps the
     * items, handler and id it was given here, so a later setHandler or setItems does not reach it.
     */
    private void startDownload() {
        if (null == mArticleDownloadThread) {
            mArticleDownloadThread = new CnkiArticlesDownloadThread(mItems, mParentHandler, msgBackId, mDownloadHandlers);
            mArticleDownloadThread.start();
        }
    }
    
    /**
     * Marks the book as downloading (status 1) and queues it on the worker thread, creating the
     * thread if needed. A book with no "instance" entry is marked but never queued and the view is
     * not refreshed.
     */
    private void downloadOrOpen(Map<String, Object> book, int nType) {
        book.put("DownloadStatus", 1);
        Object obj = book.get("instance");
        if (null != obj) {
            // The list is redrawn before queuing so the new status shows while the thread works.
            MyFavorites.RefreshView();
            startDownload();
            if (nType == DOWNLOAD_FILE) {
                mArticleDownloadThread.openUrl(book, CnkiArticlesDownloadThread.DOWNLOAD_FILE);
            } else {
                mArticleDownloadThread.openUrl(book, CnkiArticlesDownloadThread.OPEN_FILE);
            }
        }
    }
    
    /**
     * Dropping the reference makes the next download build a fresh thread, which picks up the
     * current handler, items and id.
     */
    public void close() {
        if (null != mArticleDownloadThread) {
            mArticleDownloadThread.close();
            mArticleDownloadThread = null;
        }
    }

    /**
     * Returns the text after "key=" up to the next comma or the end of the string. For example,
     * getString("a=1,key=abc,b=2", "key") gives "abc". It returns null when the key is absent. The
     * first textual match wins, even inside a longer name such as "mykey=".
     */
    public static String getString(String doc, String key) {
        String select = key + "=";
        int index = doc.indexOf(select);
        if (index == -1) {
            return null;
        }
        index += select.length();
        int nEnd = doc.indexOf(',', index);
        String ret = null;
        if (nEnd == -1) {
            ret = doc.substring(index);
        } else {
            ret = doc.substring(index, nEnd);
        }
         
        return ret;
    }
    
    /**
     * For http or cnki URLs, takes the instanceid query value, or id when that is missing, and
     * URL-decodes it. A value without a colon is rejected, because instances have the "type:id"
     * form that fetchDownloadUrl later splits. Other schemes and unparsable URLs give null.
     */
    public static String getInstanceByUrl(String url) {
        URI uri = null;
        try {
            uri = new URI(url);
            String scheme = uri.getScheme();
            if (null != scheme && (scheme.equals("http") || scheme.equals("cnki"))) {
                UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(url);
                String instance = sanitizer.getValue("instanceid");
                if (null == instance) {
                    instance = sanitizer.getValue("id");
                } 
                if (null != instance) {
                    instance = Uri.decode(instance);
                    if (instance.contains(":")) {
                        return instance;
                    }
                }
            }
                        
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Joins the last two path segments with a colon, so "/data/CJFD/ABC123" gives "CJFD:ABC123".
     * It needs more than two segments from split, which counts the empty one before a leading
     * slash, so "a/b" gives null and "/a/b" gives "a:b".
     */
    public static String getInstanceByPath(String path) {
        String[] strings = path.split("/");
        if (null != strings && strings.length > 2) {
            String instance = String.format("%s:%s", strings[strings.length - 2], strings[strings.length - 1]);
            return instance;
        }
        return null;
    }

    /**
     * Only cajviewer: links are accepted; the instance is their "key=" value, read by getString.
     */
    public static String getInstanceByCAJViewer(String url) {
        if (!url.startsWith("cajviewer:")) {
            return null;
        }

        return getString(url, "key");
    }
    
    /**
     * Acts only on cnki: URLs; any other scheme falls through and returns 0 with nothing done. The
     * file sign is fn with colons turned into underscores, so "CJFD:ABC" becomes "CJFD_ABC". That
     * sign is used for the lookup and stored as both "fn" and "FileMD5". A complete book returns
     * DOWNLOAD_REPEAT and is opened first when onlienOpen is set. An incomplete book is reused and
     * has its fields overwritten below. A bad URL returns -1.
     */
    public int addToDownloadList_OData(String fn, String url, CnkiServerData cnkiData, BooksManager bm, boolean onlienOpen) {
        try {
            URI uri = new URI(url);
            if(uri.getScheme().equals("cnki")){
                Map<String, Object> book = MyFavorites.GetBooksManager().lookupBookForFileSign(fn.replace(':', '_'));
                if (null != book) {
                    if (BooksManager.isDownloadComplete(book)) {
                        if(onlienOpen){
                            MyFavorites.OpenBookData(book);
                        }
                        return DOWNLOAD_REPEAT;
                    }
                } else {
                    book = new HashMap<String, Object>();
                    book.put("Latest Read Time", "N/A");
                }
                book.put("fn", fn.replace(':', '_'));
                book.put("Url", url);
                book.put("FileMD5", fn.replace(':', '_'));
                book.put("instance", fn);
                book.put("DownloadStatus", 1);
                book.put("RecordType", 1);
                book.put("CanSync", false);
                // Records whether the account was logged in at the moment the book was queued.
                book.put("IsUserFile", PersonalActivity.GetMyCnkiAccount().isLogin1());
                if (null != cnkiData) {
                    writeArticleData(book, cnkiData);
                } else {
                    book.put("Name", "");
                    book.put("Author", "");
                }
                // The book is registered before it is queued, so the list already holds it when
                // the thread reports back.
                bm.addAllBooks(book);
                int wid = onlienOpen ? R.string.text_online_opening :R.string.text_start_download;
                
                MainActivity.ShowWaitDialogWithPrompt(wid);
                downloadOrOpen(book, onlienOpen ? OPEN_ONLINE_FILE :DOWNLOAD_FILE);
                return 0;}
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }
    
    
    /**
     * Keys the book on cnkiData.getInstanceIdEx() and returns -1 when that is null. A
     * favorites-only entry is turned into a user download. A complete book returns
     * DOWNLOAD_REPEAT, opened first if requested. Any other existing book is requeued with its
     * fields unchanged. New books get the same field set as the OData path. After queuing, book
     * info is synced through MainActivity's SyncUtility.
     */
    public int addToDownloadList(String url, SyncUtility syncUtility, CnkiServerData cnkiData, BooksManager bm, boolean onlienOpen) {
        String fn = cnkiData.getInstanceIdEx();
        if (null == fn) {
            Log.e("download", "fn is null");
            return -1;
        }
        int ret = 0;
        Map<String, Object> book = MyFavorites.GetBooksManager().lookupBookByInstance(fn);
        if (null != book) {
            if (BooksManager.isFavorites(book)) {
                book.put("DownloadStatus", 1);
                book.put("RecordType", 1);
                book.put("Url", url);
                book.put("IsUserFile", true);
            } else if (BooksManager.isDownloadComplete(book)) {
                if(onlienOpen){
                    MyFavorites.OpenBookData(book);
                }
               return DOWNLOAD_REPEAT;
            } 
        } else {
            book = new HashMap<String, Object>();
            book.put("IsUserFile", true);
            book.put("DownloadStatus", 1);
            book.put("RecordType", 1);
            book.put("Latest Read Time", "N/A");
            book.put("fn", fn.replace(':', '_'));
            book.put("instance", fn);
            book.put("Url", url);
            book.put("FileMD5", fn.replace(':', '_'));
            book.put("Name", cnkiData.getTitle());
            book.put("Author", cnkiData.getCreatorToOne());
            bm.addAllBooks(book);
        } 
        int wid = onlienOpen ? R.string.text_online_opening :R.string.text_start_download;
        MainActivity.ShowWaitDialogWithPrompt(wid);
        downloadOrOpen(book, onlienOpen ? OPEN_ONLINE_FILE :DOWNLOAD_FILE);
        MainActivity.GetSyncUtility().doSyncBookInfo(book);
        return ret;
    }

    /**
     * Downloads a scanned journal file straight through DownloadUtility, without the worker thread
     * or the registry. A new book is placed in the user's documents folder under the last
     * component of the file name, with its cam, block size, password and validity stored. An
     * incomplete existing book resumes at its stored path. A complete book is returned with no
     * download.
     */
    public Map<String, Object> addToDownloadList2(HomeActivity.JournalQrDown jdown, Handler h, int what) {
        BooksManager bm = MyFavorites.GetBooksManager();
        Map<String, Object> book = bm.lookupBookForFileSign(jdown.filename);
        String path = null;
        if (null == book) {
            book = new HashMap<String, Object>();
            File f = new File(PersonalActivity.GetMyCnkiAccount().getUserDocumentsDir(), new File(jdown.filename).getName());
            path = f.getAbsolutePath();
            book.put("Name", jdown.title);
            book.put("Path", BooksManager.makeVariablePath(path));
            book.put("Latest Read Time", "N/A");
            book.put("fn", jdown.filename);
            book.put("FileMD5", jdown.filename);
            book.put("Url", jdown.url);
            book.put("cam", jdown.cam);
            book.put("blocksize", jdown.block);
            book.put("FilePwd", jdown.password);
            book.put("validity", jdown.validity);
            book.put("RecordType", 0);
            book.put("IsUserFile", PersonalActivity.GetMyCnkiAccount().isLogin1());
            book.put("CanSync", false);
        } else if (BooksManager.isDownloadComplete(book)) {
            return book;
        } else {
            path = BooksManager.getPath(book);
        }
        DownloadUtility du = new DownloadUtility(h, what);
        du.downloadToFile(jdown.url, null, path, false, book);
        return book;
    }

    public static void writeArticleData(Map<String, Object> book, CnkiServerData cnkiData) {
        book.put("Name", cnkiData.getTitle());
        book.put("Author", cnkiData.getCreatorToOne());
    }
    
    /**
     * Asks the sync service for a download URL. The "instance" entry is split on colons: part 0
     * becomes typeid and part 1 becomes both fileid and filename, so "CJFD:ABC123" gives typeid
     * CJFD and fileid ABC123. With an organization account, isband is "1" and the account name and
     * password go along, blank when no account is selected. The reply goes to handler under msg,
     * with a FetchDownloadUrl carrying the book and the foropen and iscaj flags.
     */
    public void fetchDownloadUrl(Map<String, Object> book, boolean iscaj, boolean foropen, Handler handler, int msg) {
        JSONObject jobj = new JSONObject();
        SyncUtility syncUtility = MainActivity.GetSyncUtility();
        try {
            String  instance[] = ((String)book.get("instance")).split(":"); 
            jobj.put("usertoken", syncUtility.getToken());
            jobj.put("fileid", instance[1]);
            jobj.put("filename", instance[1]);
            jobj.put("typeid", instance[0]);
            jobj.put("filetype", iscaj?"caj":"epub");
            if (UserData.mUseOrgAccount) {
                jobj.put("isband", "1");
                if (UserData.mCurrentOrgAccount != 0) {
                    jobj.put("orgname", UserData.getCurrentOrgAccountName());
                    jobj.put("orgpwd", UserData.getCurrentOrgAccountPassword());
                } else {
                    jobj.put("orgname", "");
                    jobj.put("orgpwd", "");
                }
            } else {
                jobj.put("isband", "0");
            }
            SyncUtility.FetchDownloadUrl obj = new SyncUtility.FetchDownloadUrl(book);
            obj.foropen = foropen;
            obj.iscaj = iscaj;
            syncUtility.doFetchDownloadUrl(jobj.toString(), handler, msg, obj);
        } catch(JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requeues an existing book on the worker thread, as an online open when open is set; returns
     * 0 in every case.
     */
    public int continueToDownloadList(Map<String, Object> book, BooksManager bm, boolean open) {
        downloadOrOpen(book, open ? OPEN_ONLINE_FILE : DOWNLOAD_FILE);
        return 0;
    }

    /**
     * Resumes the CAJ file at the book's stored path, passing the stored file size as the expected
     * content length. It starts only when the registry holds nothing for this book. The
     * DownloadUtility is then registered with the book, and the book list is saved and redrawn.
     */
    public int continueToDownloadList1(Map<String, Object> book, Handler h, int what) {
        if (null == mDownloadHandlers.get(book)) {
            String url = (String)book.get("Url");
            String path = BooksManager.getPath(book);
            DownloadUtility du = new DownloadUtility(h, what);  
            du.setContentLength(BooksManager.getFileSize(book));
            du.downloadToFile(url, null, path, true, book);
            mDownloadHandlers.put(du, book);
            MyFavorites.GetBooksManager().saveBookList();
            MyFavorites.RefreshView();
        }
        return 0;
    }
    
    /**
     * Same as continueToDownloadList1 but for the EPub copy from "EPubUrl". The user token is
     * URL-encoded and appended with "&", which assumes the stored URL already carries a query
     * part. No content length is set.
     */
    public int continueToDownloadList2(Map<String, Object> book, Handler h, int what) {
        if (null == mDownloadHandlers.get(book)) {
            String url = (String)book.get("EPubUrl");
            String path = BooksManager.getEpubPath(book);
            DownloadUtility du = new DownloadUtility(h, what); 
            String urlEncoded = url + "&usertoken="+ DataQueryWebApi.urlEncodeToUTF8ForChinese(MainActivity.GetSyncUtility().getToken());
            du.downloadToFile(urlEncoded, null, path, true, book);
            mDownloadHandlers.put(du, book);
            MyFavorites.GetBooksManager().saveBookList();
            MyFavorites.RefreshView();
        }
        return 0;
    }

    /**
     * Returns -1 when no parent handler is set, when the URL does not parse, or when a cnki: URL
     * lacks an fn query value. Only cnki: URLs with fn are requeued, always as downloads. Other
     * schemes return 0 untouched.
     */
    public int continueToDownloadList_OData(Map<String, Object> book, BooksManager bm) {
        if (null == mParentHandler) {
            return -1;
        }
         
        try {
            String url = book.get("Url").toString();
            URI uri = new URI(url);
            if (uri.getScheme().equals("cnki")) {
                UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(url);
                String fn = sanitizer.getValue("fn");
                if (null == fn) {
                    Log.e("download", "fn is null");
                    return -1;
                }
                downloadOrOpen(book, DOWNLOAD_FILE);
            }
            return 0;
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return -1;
        }
    }
    
    /**
     * Linear scan of the book list that compares "fn" case-insensitively; the first match wins,
     * and null is returned when nothing matches.
     */
    public Map<String, Object> lookupBookForFileSign(String fileSign){
        Map<String, Object> ret = null;
        BooksManager bm = MyFavorites.GetBooksManager();
        List<Map<String, Object>> items = bm.getBookData();
        for (int i = 0; i < items.size(); i++) {
            Map<String, Object> m = items.get(i);
            Object ofn = m.get("fn");
            if(null != ofn){
                if(ofn.toString().compareToIgnoreCase(fileSign) == 0){
                    ret = m;
                    break;
                }
            }
        }
        return ret;
    }
    
    public Map<String, Object> get(Object key) {
        return mDownloadHandlers.get(key);
    }

    public Map<String, Object> put(Object key, Map<String, Object> value) {
        return mDownloadHandlers.put(key, value);
    }
    
    public void refreshAll() {
        mDownloadHandlers.refreshAllDownload();
    }
    
    public CAJObject getDownloadForHandle(int hdoc) {
        return mDownloadHandlers.getKey(hdoc);
    }
    
    /**
     * Removes whatever the registry holds for this book, going through the Object overload; it
     * does nothing when no entry exists.
     */
    public void removeFromDownloadList(Map<String, Object> book) {
        Object o = lookupFileFromDownloadList(book);
        if (o != null) {
            removeFromDownloadList(o);
        }
    }
    
    public void removeFromDownloadList(Object currHDoc) {
        mDownloadHandlers.remove(currHDoc);
    }
    
    public void removeNoClose(Object currHDoc) {
        mDownloadHandlers.removeNoClose(currHDoc);
    }
    
    public int size() {
        return mDownloadHandlers.size();
    }
    
    public void clearDownloadList() {
        mDownloadHandlers.clear();
    }
    
    public Object lookupFileFromDownloadList(Map<String, Object> book) {
        return mDownloadHandlers.get(book);
    }
    
    public Map<String, Object> lookupMapFromDownloadList(CAJObject currHDoc) {
        return mDownloadHandlers.get(currHDoc);
    }

    /**
     * True when every incomplete book already has a registry entry, and true for an empty list. It
     * stops at the first incomplete book that has nothing registered.
     */
    public boolean noneNeedDownload() {
        boolean ret = true;
        BooksManager bm = MyFavorites.GetBooksManager();
        List<Map<String, Object>> items = bm.getBookData();
        for(int i = 0 ; i < items.size() ; i++) {
            Map<String, Object> m = items.get(i);
            if (!BooksManager.isDownloadComplete(m)) {
                Object doc = lookupFileFromDownloadList(m);
                if (doc == null) {
                    ret = false;
                    break;
                }
            }
        }
        return ret;
    }
    
    /**
     * Queries a document info field of the open handle through the reader library and decodes the
     * returned bytes as UTF-8.
     */
    public static String getPathByHandle(CAJObject handle) {
        byte pathBytes[] = ReaderExLib.GetDocInfoEx(handle.getFileHandle(), 13);
        String path = null;
        try {
            path = new String(pathBytes, 0, pathBytes.length, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        return path;
    }
    
    // Reads a little-endian 32-bit integer starting at pos.
    public static int byte2int(byte res[], int pos) { 
        // Byte pos is the least significant, so bytes 01 02 00 00 give 0x00000201 = 513. A top
        // byte of 0x80 or more makes the result negative. pos + 3 must lie inside the array.
        int targets = ((res[pos + 3] & 0xff) < 0 ? (res[pos + 3] & 0x1ff) : (res[pos + 3] & 0xff)) << 24
                | ((res[pos + 2] & 0xff) < 0 ? (res[pos + 2] & 0x1ff) : (res[pos + 2] & 0xff)) << 16
                | ((res[pos + 1] & 0xff) < 0 ? (res[pos + 1] & 0x1ff) : (res[pos + 1] & 0xff)) << 8
                | ((res[pos + 0] & 0xff) < 0 ? (res[pos + 0] & 0x1ff) : (res[pos + 0] & 0xff));
        return targets;
    }
}
