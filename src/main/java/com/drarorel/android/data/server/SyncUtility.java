/*
 * Keeps a user's library in step with a cloud service over JSON POST requests: book records, each
 * book's notes, the class tree and the subscribe set. Callers queue jobs through addSyncJob, and a
 * single background SyncThread1 takes them in order from mSyncQueue under mSyncQueueLock, runs the
 * matching sync routine, then posts the job's Handler message. One-off requests (download
 * authority, payment, org binding, forced version, notice images) each run on a fresh SyncThread
 * instead. Every request goes through httpPost, which yields a JSONTokener or null; replies are
 * read from the result, data and time keys. Most routines need a prior successful login, which
 * fills mUserToken and mSyncFields.
 */
package com.drarorel.android.data.server;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;

import com.drarorel.android.cajviewercloud.MainActivity;
import com.drarorel.android.cajviewercloud.MyFavorites;
import com.drarorel.android.cajviewercloud.PersonalActivity;
import com.drarorel.android.cajviewercloud.PersonalSubscribeActivity;
import com.drarorel.android.data.BookClassRoot;
import com.drarorel.android.data.BooksManager;
import com.drarorel.android.data.ReadStatus;
import com.drarorel.android.data.ServerAddr;
import com.drarorel.android.data.UserData;
import com.drarorel.android.note.NoteObject;
import com.drarorel.android.util.DataQueryWebApi;
import com.drarorel.android.util.DownloadUtility;
import com.drarorel.android.util.FileInformation;
import com.drarorel.android.util.GeneralUtil;
import com.drarorel.android.util.Httputil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Queue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EncodingUtils;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

public
class SyncUtility {
    /**
     * Session token set by a successful login and cleared by doLogout. Together with a non-null
     * mSyncFields it is what isLogin tests, and it goes into nearly every request body.
     */
    private String mUserToken = null;
    /**
     * login reads this to decide whether the password is kept in mPassword for later DO_AUTO_LOGIN
     * jobs. It starts true and this class has no setter for it.
     */
    private boolean mAutoLogin = true;
    /**
     * Only stored and reported through getAutoSyncStatus and setAutoSyncStatus; the sync routines
     * in this class do not read it.
     */
    private boolean mAutoSync = true;
    /**
     * Gate for the one-off SyncThread launches in updateLocalFile, getLocalFile, getNoticePng and
     * getVersionForce. While it is false, those calls start nothing.
     */
    private boolean modifySync = true;

    private String mUserName = null;
    private String mPassword = null;

    /**
     * Server message text from the last rejected login or logout, handed out by getWrongInfo.
     */
    private String mWrongInfo;

    /**
     * login resets this to -1 and replaces it only with the server errorcode of a rejected login.
     * It therefore stays -1 after a success or after a network or parse failure.
     */
    private int mLoginErrorCode = 0;

    /**
     * Client identifier sent with login and keepAlive requests; set from outside through
     * setClientId.
     */
    private String mClientId;

    /**
     * Text of the syncfield configuration loaded by getRemoteConfig. serialBookInfo and
     * unserialBookInfo keep a book field only when its key occurs in this text as a substring. It
     * must therefore be loaded before any book is serialized.
     */
    private String mSyncFields;
    /**
     * Cloud records (JSONObject with recid, time, deleted) of books not deleted remotely.
     * getRemoteBookInfo fills it, and updateOrAddRemoteBookInfoFromLocal keeps it current after
     * uploads. syncBookInfo treats a book present here as already existing in the cloud.
     */
    private List<Object> mBookSyncInfoArray = new ArrayList();
    /**
     * Records the cloud marks deleted, from the same getRemoteBookInfo reply. syncBookInfo and
     * deleteBookInfoFromLocalExceptQuery compare their time with a local book's SyncTime.
     */
    private List<Object> mDeleteLocalBookInfo = new ArrayList();
    /**
     * Recids queued by willDeleteBookInfo. deleteBookInfoFromRemote marks them deleted on the
     * server in one request and empties the list only when the server reports success.
     */
    private List<String> mDeletedBookInfos = new ArrayList();
    /**
     * File ids queued by willDeleteLocalBook; deleteLocalBookFromRemote() sends each of them to
     * /upload/delete.
     */
    private List<String> mDeletedLocalBookFileIds = new ArrayList();
    private BookClassRoot mClassTree;
    /**
     * Subscribe set used for uploads and timestamp comparisons. It is replaced by a freshly parsed
     * set whenever the cloud copy is pulled.
     */
    CnkiSearchSubscribeSet mSubscribeSet;
    private BooksManager mBooksManager;
    /**
     * UI target for the toast and send* helpers at the end of the class. While it is null, those
     * notifications are dropped.
     */
    private MyFavorites mFavorites = null;
    /**
     * Cloud note states per book, keyed by recid and refreshed by getRemoteNoteInfo. A book's
     * entry is only replaced when the cloud returns at least one note for it.
     */
    private Map<String, List<NoteSyncItem> > mNoteSync = new HashMap();
    /**
     * Note ids per book that were deleted locally, set by addWillDeleteNotes and sent to the cloud
     * as deleted by updateNotes.
     */
    private Map<String, List<String>> mDeletedBookNotes = new HashMap();

    private static final String TAG = "SyncUtility";
    /**
     * Job and mode codes. DO_* and SYNC_* values travel through mSyncQueue to SyncThread1;
     * LOCAL_FILE_SHARE through USER_PAY select what a one-off SyncThread does. SYNC_ALL and
     * SYNC_ALL1 differ only in how autoBookListSynchronous requests the book list.
     */
    private static final int DO_AUTO_LOGIN = 1;
    private static final int DO_SYNC_SINGLE = 2;
    private static final int DO_DELETE_BOOKINFO = 4;
    private static final int SYNC_ALL = 5;
    private static final int DO_SYNC_CLASSFICATION = 6;
    private static final int DO_SYNC_SUBSCRIBE = 7;
    private static final int DO_LOGOUT = 17;
    private static final int SYNC_ALL1 = 18;
    private static final int LOCAL_FILE_SHARE = 10;
    private static final int DOWNLOAD_LOCAL_FILE = 11;
    private static final int GET_VERSION = 12;
    private static final int GET_NOTICE_PNG = 13;
    private static final int DO_TEST_ORG_LOGIN = 14;
    private static final int FETCH_DOWNLOAD_URL = 15;
    private static final int USER_PAY = 16;

    /**
     * 构造函数
     */
    public SyncUtility() {
        // Starts the single queue worker so that queued jobs are processed. This form leaves
        // mClassTree and mBooksManager null until setBookInfo supplies them.
        startSyncThread();
    }

    public SyncUtility(BookClassRoot classTree, BooksManager bmgr) {
        // Both references are shared with the caller, not copied; sync routines modify the tree
        // and book list in place.
        mClassTree = classTree;
        mBooksManager = bmgr;
        startSyncThread();
    }

    public int getLoginErrorCode() {
        return mLoginErrorCode;
    }

    public void setFavorites(MyFavorites act) {
        mFavorites = act;
    }

    public void setBookInfo(BookClassRoot classTree, BooksManager bmgr) {
        mClassTree = classTree;
        mBooksManager = bmgr;
    }

    public boolean getAutoSyncStatus() {
        return mAutoSync;
    }

    public void setAutoSyncStatus(boolean bSync) {
        mAutoSync = bSync;
    }

    public boolean getModifySync() {
        return modifySync;
    }

    public void setModifySync(boolean bSync) {
        modifySync = bSync;
    }

    /**
     * Writes the subscribe set to the account's subscribe file first, then reads that file back
     * and Base64-encodes it without line wraps, so the upload carries exactly what is on disk. Any
     * read failure returns the empty string, which callers still send as classxml.
     */
    private String serialSubscribeInfo() {
        String sPath = PersonalActivity.GetMyCnkiAccount().getSubscribePath();
        CnkiSearchSubscribeSet.saveSubscribeSetToLocal(sPath, mSubscribeSet);

        try {
            return Base64.encodeToString(FileInformation
                    .readSDFileToByteArray(sPath), Base64.NO_WRAP);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns Base64 (no line wraps) of a UTF-8 XML document whose root catalog element wraps
     * whatever the tree's save method writes. Serialization errors return the empty string.
     */
    String serialClassInfo(BookClassRoot enmroot) {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();

            XmlSerializer serializer = Xml.newSerializer();
            OutputStreamWriter writer = new OutputStreamWriter(output);
            serializer.setOutput(writer);

            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "catalog");
            enmroot.save(serializer);
            serializer.endTag("", "catalog");

            serializer.endDocument();
            // Output is read only after endDocument, which closes every tag still open in the
            // document.
            return Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Only queues the work so the network calls run on the worker thread. No handler is attached,
     * so nothing is notified when the job finishes.
     */
    public void doUpdateClassficationLocalToCloud(BookClassRoot root) {
        addSyncJob(null, 0, DO_SYNC_CLASSFICATION, root);
    }

    /**
     * Probes /info/get for the classification record to learn whether the cloud already has one.
     * It then uploads the local tree with /info/add when the data array is empty, or /info/update
     * otherwise. The tree's update time is stamped after the probe succeeds, whether or not the
     * upload itself succeeded.
     */
    public void doUpdateClassficationLocalToCloudThread(BookClassRoot root) {
        JSONObject json = new JSONObject();

        try {
            json.put("usertoken", mUserToken);
            json.put("name", "classification");
            json.put("username", mUserName);
            json.put("time", "");

            JSONTokener jsontoken = httpPost("/info/get", json.toString());

            if (jsontoken != null) {
                Object obj = jsontoken.nextValue();

                if (obj != null) {
                    // Every reply is handled the same way: the body must parse to a JSONObject
                    // whose result flag is true before data is read. Otherwise nothing happens.
                    if (JSONObject.class.isInstance(obj) && ((JSONObject) obj).getBoolean(RESULT)) {
                        JSONArray ar = ((JSONObject) obj).getJSONArray(DATA);

                        if (ar.length() == 0) {
                            // There is no class info in cloud
                            updateRemoteClassInfoFromLocal(root, true);
                        } else {
                            updateRemoteClassInfoFromLocal(root, false);
                        }
                        root.setUpdateTime(System.currentTimeMillis());
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setSubscribe(CnkiSearchSubscribeSet subscribe) {
        mSubscribeSet = subscribe;
    }

    /**
     * Queues a DO_SYNC_SUBSCRIBE job; the worker runs autoSubscribeInfoSynchronous only while
     * isLogin holds.
     */
    public void doSyncSubscrible() {
        addSyncJob(null, 0, DO_SYNC_SUBSCRIBE, null);
    }

    /**
     * Same probe-then-write pattern as the class tree. An empty data array means the cloud has no
     * subscribe record, so the set is added; otherwise it is updated.
     */
    public void updateSubscribeLocalToCloud() {
        JSONObject json = new JSONObject();

        try {
            json.put("usertoken", mUserToken);
            json.put("name", "subscribe");
            json.put("username", mUserName);
            json.put("time", "");

            JSONTokener jsontoken = httpPost("/info/get", json.toString());

            if (jsontoken != null) {
                Object obj = jsontoken.nextValue();

                if (obj != null) {
                    if (JSONObject.class.isInstance(obj)) {
                        JSONObject jobj = (JSONObject) obj;

                        if (jobj.getBoolean(RESULT)) {
                            JSONArray ar = jobj.getJSONArray(DATA);

                            if (ar.length() == 0) {
                                // There is no subscribe info in cloud
                                updateSubscribeFromLocalToCloud(true);
                            } else {
                                updateSubscribeFromLocalToCloud(false);
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uploads the serialized subscribe set, with bAdd choosing /info/add or /info/update. On
     * success the server's time becomes the set's sync time and its modified flag is cleared.
     * autoSubscribeInfoSynchronous later compares against that time.
     */
    public void updateSubscribeFromLocalToCloud(boolean bAdd) {
        JSONObject json = new JSONObject();

        try {
            json.put("usertoken", mUserToken);
            json.put("name", "subscribe");
            json.put("username", mUserName);

            // The subscribe payload reuses the classxml key that the class tree uses.
            json.put("classxml", serialSubscribeInfo());

            JSONTokener jsontoken;

            if (bAdd) {
                jsontoken = httpPost("/info/add", json.toString());
            } else {
                jsontoken = httpPost("/info/update", json.toString());
            }

            if (jsontoken != null) {
                Object obj = jsontoken.nextValue();

                if (obj != null) {
                    if (JSONObject.class.isInstance(obj)) {
                        JSONObject jobj = (JSONObject) obj;

                        if (jobj.getBoolean(RESULT)) {
                            String s = jobj.getString(TIME);
                            mSubscribeSet.setModified(false);
                            mSubscribeSet.setSyncTime(s);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads the first returned subscribe record, Base64-decodes its classxml and parses it
     * into a new set. Only when parsing succeeds does the new set replace both the account's set
     * and mSyncribeSet, and the subscribe screen get refreshed. A payload that fails to parse
     * leaves local state as it was.
     */
    private void updateSubscribeCloudToLocal() {
        JSONObject json = new JSONObject();
        try {
            json.put("usertoken", mUserToken);
            json.put("name", "subscribe");
            json.put("username", mUserName);
            json.put("time", "");
            json.put("classxml", "");

            JSONTokener jsontoken = httpPost("/info/get", json.toString());

            if (jsontoken != null) {
                Object obj = jsontoken.nextValue();

                if (obj != null) {
                    if (JSONObject.class.isInstance(obj)) {
                        JSONObject jobj = (JSONObject) obj;

                        if (jobj.getBoolean(RESULT)) {
                            JSONArray ar = jobj.getJSONArray(DATA);

                            if (ar.length() > 0) {
                                JSONObject obj1 = ar.getJSONObject(0);
                                byte[] bytexml = Base64.decode(obj1
                                        .getString("classxml"), Base64.NO_WRAP);

                                CnkiSearchSubscribeSet set = new CnkiSearchSubscribeSet();

                                if (CnkiSearchSubscribeSet.parseClassXml(
                                        EncodingUtils.getString(bytexml, "UTF-8"), set)) {
                                    String s = obj1.getString(TIME);
                                    PersonalActivity.GetMyCnkiAccount().setSubscribeSet(set);
                                    mSubscribeSet = set;
                                    mSubscribeSet.setSyncTime(s);
                                    PersonalSubscribeActivity.DataSync();
                                }
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uploads the class tree, with bAdd choosing /info/add for a first upload and /info/update
     * otherwise. On success the tree's modified flag is cleared and the server time is recorded as
     * its sync time.
     */
    public void updateRemoteClassInfoFromLocal(BookClassRoot enmroot,
            boolean bAdd) {
        JSONObject json = new JSONObject();
        try {
            json.put("usertoken", mUserToken);
            json.put("name", "classification");
            json.put("username", mUserName);

            json.put("classxml", serialClassInfo(enmroot));

            JSONTokener jsontoken;
            if (bAdd) {
                jsontoken = httpPost("/info/add", json.toString());
            } else {
                jsontoken = httpPost("/info/update", json.toString());
            }

            if (jsontoken != null) {
                Object obj = jsontoken.nextValue();

                if (obj != null) {
                    if (JSONObject.class.isInstance(obj)) {
                        JSONObject jobj = (JSONObject) obj;

                        if (jobj.getBoolean(RESULT)) {
                            enmroot.setModified(false);
                            enmroot.setSyncTime(jobj.getString(TIME));
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes the Base64 payload, parses it into a DOM and loads the root element into mClassTree
     * in place. Returns false only on parser configuration, SAX or IO errors; in those cases load
     * is never reached, so the tree is untouched.
     */
    boolean parseClassXml(String xml) {
        byte[] bytexml = Base64.decode(xml, Base64.NO_WRAP);
        DocumentBuilder docBuilder;

        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Do not expand entity references in data received from the server
            factory.setExpandEntityReferences(false);
            docBuilder = factory.newDocumentBuilder();
            /* Parse the text to obtain DOM tree. */
            Document domdoc = docBuilder.parse(new ByteArrayInputStream(bytexml));

            Element root = domdoc.getDocumentElement();

            mClassTree.load(root);

            return true;
        } catch (ParserConfigurationException e1) {
            e1.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Fetches the classification record and loads it into mClassTree. Only when parsing succeeds
     * is the record's time adopted as the tree's sync time, so a later autoClassInfoSynchronous
     * finds no newer cloud copy.
     */
    void updateLocalClassInfoFromRemote() {
        JSONObject json = new JSONObject();
        try {
            json.put("usertoken", mUserToken);
            json.put("name", "classification");
            json.put("username", mUserName);
            json.put("time", "");
            json.put("classxml", "");

            JSONTokener jsontoken = httpPost("/info/get", json.toString());

            if (jsontoken != null) {
                Object obj = jsontoken.nextValue();

                if (obj != null) {
                    if (JSONObject.class.isInstance(obj)) {
                        JSONObject jobj = (JSONObject) obj;

                        if (jobj.getBoolean(RESULT)) {
                            JSONArray ar = jobj.getJSONArray(DATA);

                            if (ar.length() > 0) {
                                JSONObject obj1 = ar.getJSONObject(0);
                                if (parseClassXml(obj1.getString("classxml")))
                                    mClassTree.setSyncTime(obj1.getString(TIME));
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Chooses the sync direction for the class tree by timestamps. With no cloud record, the tree
     * is uploaded only if it changed. With a cloud record and local changes, a positive
     * TimeInterval(cloud time, local update time) downloads, and zero or negative uploads. With no
     * local changes, the tree is downloaded only when the interval against the last sync time is
     * positive.
     */
    private void autoClassInfoSynchronous() {
        JSONObject json = new JSONObject();
        try {
            json.put("usertoken", mUserToken);
            json.put("name", "classification");
            json.put("username", mUserName);
            json.put("time", "");

            JSONTokener jsontoken = httpPost("/info/get", json.toString());

            if (jsontoken != null) {
                Object obj = jsontoken.nextValue();

                if (obj != null) {
                    if (JSONObject.class.isInstance(obj)) {
                        JSONObject jobj = (JSONObject) obj;

                        if (jobj.getBoolean(RESULT)) {
                            JSONArray ar = jobj.getJSONArray(DATA);

                            if (ar.length() == 0) {
                                // There is no class info in cloud
                                if (mClassTree.isChanged()) {
                                    updateRemoteClassInfoFromLocal(mClassTree,
                                            true);
                                }
                            } else {
                                String remoteTime = ar.getJSONObject(0).getString(TIME);
                                if (mClassTree.isChanged()) {
                                    long t = GeneralUtil.TimeInterval(remoteTime,
                                            mClassTree.getUpdateTime());

                                    if (t > 0) {
                                        updateLocalClassInfoFromRemote();
                                    } else {
                                        updateRemoteClassInfoFromLocal(mClassTree,
                                                false);
                                    }
                                } else {
                                    long t = GeneralUtil.TimeInterval(remoteTime,
                                            mClassTree.getSyncTime());

                                    if (t > 0) {
                                        updateLocalClassInfoFromRemote();
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The UI is asked to redraw the class tree after every completed request, even when
            // nothing moved. A JSONException skips this call.
            sendUpdateClassMessage();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares the cloud record's time with the set's stored sync time: a positive TimeInterval
     * pulls from the cloud, a negative one pushes, and zero does nothing. An empty cloud list
     * pushes. Each push repeats the /info/get probe inside updateSubscribeLocalToCloud to choose
     * between add and update.
     */
    private void autoSubscribeInfoSynchronous() {
        Log.d(TAG, "autoSubscribeInfoSynchronous");

        JSONObject json = new JSONObject();
        try {
            json.put("usertoken", mUserToken);
            json.put("name", "subscribe");
            json.put("username", mUserName);
            json.put("time", "");

            JSONTokener jsontoken = httpPost("/info/get", json.toString());

            if (jsontoken != null) {
                Object obj = jsontoken.nextValue();

                if (obj != null) {
                    Log.d(TAG, obj.toString());

                    if (JSONObject.class.isInstance(obj)) {
                        JSONObject jobj = (JSONObject) obj;

                        if (jobj.getBoolean(RESULT)) {
                            JSONArray ar = jobj.getJSONArray(DATA);

                            if (ar.length() > 0) {
                                String remoteTime = ar.getJSONObject(0).getString(TIME);
                                String s = mSubscribeSet.getSyncTime();
                                Log.d(TAG, remoteTime + " " + s);
                                long t = GeneralUtil.TimeInterval(remoteTime, s);

                                if (t > 0) {
                                    updateSubscribeCloudToLocal();
                                } else if (t < 0) {
                                    updateSubscribeLocalToCloud();
                                }
                            } else {
                                updateSubscribeLocalToCloud();
                            }
                        }
                    } else {
                        // A reply that parses but is not a JSON object is only logged; no sync
                        // happens.
                        Log.e(TAG, "format error");
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Requests the myfavorites records and splits them by their deleted flag: "0" goes to
     * mBookSyncInfoArray and anything else to mDeleteLocalBookInfo. Both lists are cleared first,
     * so an incremental call replaces the earlier full list rather than extending it. Returns the
     * server's updatetime, or null when the request or parse fails; callers treat null as a reason
     * to stop.
     */
    String getRemoteBookInfo(String updatetime) {
        JSONObject json = new JSONObject();
        try {
            json.put("usertoken", mUserToken);
            json.put("name", "myfavorites");
            json.put("username", mUserName);
            json.put("deleted", "");

            if (updatetime != null) {
                // The filter is a comparison string. With updatetime T the field becomes ">=T", so
                // only records changed at or after T come back.
                json.put("time", ">=" + updatetime);
            } else {
                json.put("time", "");
            }

            json.put("recid", "");

            Log.d(TAG, "getRemoteBookInfo time=" + json.optString("time"));
            JSONTokener jsontoken = httpPost("/info/get", json.toString());

            if (jsontoken != null) {
                Object obj = jsontoken.nextValue();

                if (obj != null) {
                    if (JSONObject.class.isInstance(obj)) {
                        JSONObject jobj = (JSONObject) obj;

                        if (jobj.getBoolean(RESULT)) {
                            String updateTime = jobj.getString("updatetime");
                            JSONArray ar = jobj.getJSONArray(DATA);

                            Log.d(TAG, "getRemoteBookInfo " + ar.length());
                            Log.d(TAG, "getRemoteBookInfo " + jobj.toString());

                            mBookSyncInfoArray.clear();
                            mDeleteLocalBookInfo.clear();

                            for (int i = 0; i < ar.length(); i++) {
                                JSONObject jsonObj = ar.getJSONObject(i);

                                // The deleted flag is compared as text, so a value sent as the
                                // number 0 would need getString to render it as "0".
                                if (jsonObj.getString("deleted").equals("0")) {
                                    mBookSyncInfoArray.add(ar.get(i));
                                    // Costs one extra /info/get per live book. The note states
                                    // land in mNoteSync, and the boolean result is ignored here.
                                    getRemoteNoteInfo(jsonObj.getString("recid"));
                                } else {
                                    mDeleteLocalBookInfo.add(ar.get(i));
                                }
                            }

                            return updateTime;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Requests every note record of book fn and stores each one's itemid, deleted flag and time as
     * a NoteSyncItem under fn in mNoteSync. Returns true whenever the server reports success. With
     * no notes the previous list for fn is kept, since put only happens for a non-empty array.
     */
    boolean getRemoteNoteInfo(String fn) {
        JSONObject json = new JSONObject();
        try {
            List<NoteSyncItem> items;

            json.put("usertoken", mUserToken);
            json.put("name", "note");
            json.put("username", mUserName);
            json.put("time", "");
            json.put("recid", fn);
            json.put("itemid", "");
            json.put("deleted", "");

            JSONTokener jsontoken = httpPost("/info/get", json.toString());
            if (jsontoken != null) {
                Object obj = jsontoken.nextValue();

                if (obj != null) {
                    if (JSONObject.class.isInstance(obj)) {
                        JSONObject jobj = (JSONObject) obj;

                        if (jobj.getBoolean(RESULT)) {
                            Log.d(TAG, jobj.toString());
                            JSONArray ar = jobj.getJSONArray(DATA);
                            if (ar.length() > 0) {
                                items = new ArrayList();

                                for (int i = 0; i < ar.length(); i++) {
                                    JSONObject obj1 = ar.getJSONObject(i);
                                    NoteSyncItem item = new NoteSyncItem();

                                    item.deleted = obj1.getInt("deleted");
                                    item.id = obj1.getString("itemid");
                                    item.syncTime = obj1.getString(TIME);

                                    items.add(item);
                                }

                                mNoteSync.put(fn, items);
                            }
                            return true;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /*
     {
     "usertoken": "",
     "name": "myfavorites",
     "username": "",
     "recid": "",
     "docinfo": "",
     "readstatus": "",
     "deleted": ""
     }
     */

    void updateOrAddRemoteBookInfoFromLocal(Map<String, Object> dataItem,
            boolean bAdd, boolean bUpdateBookInfo, boolean bUpdateReadStatus) {
        // Uploads one book record keyed by its fn. An add sends both docinfo and readstatus; an
        // update sends only the parts whose flag is set. On success setSyncTime stamps the book
        // with the server time and clears both update flags. The cached sync record is then
        // appended (add) or has its time refreshed (update), so later syncBookInfo calls in the
        // same pass see the book as current.
        JSONObject json = new JSONObject();

        try {
            String fn = (String) dataItem.get("fn");

            json.put("usertoken", mUserToken);
            json.put("name", "myfavorites");
            json.put("username", mUserName);
            json.put("deleted", 0);
            json.put("recid", fn);

            JSONTokener jsontoken;
            if (bAdd) {
                json.put("docinfo", serialBookInfo(dataItem));
                json.put("readstatus", serialReadStatus(dataItem));
                jsontoken = httpPost("/info/add", json.toString());
            } else {
                if (bUpdateBookInfo) {
                    json.put("docinfo", serialBookInfo(dataItem));
                }

                if (bUpdateReadStatus) {
                    json.put("readstatus", serialReadStatus(dataItem));
                }
                jsontoken = httpPost("/info/update", json.toString());
            }

            if (jsontoken != null) {
                Object obj = jsontoken.nextValue();

                if (obj != null) {
                    if (JSONObject.class.isInstance(obj)) {
                        JSONObject obj1 = (JSONObject) obj;

                        if (obj1.getBoolean(RESULT)) {
                            setSyncTime(dataItem, obj1.getString(TIME));

                            // The new cache entry has the same shape getRemoteBookInfo stores:
                            // recid, time and deleted 0.
                            if (bAdd) {
                                JSONObject dict = new JSONObject();
                                dict.put("recid", (String) dataItem.get("fn"));
                                dict.put(TIME, obj1.getString(TIME));
                                dict.put("deleted", 0);

                                mBookSyncInfoArray.add(dict);
                            } else {
                                // lookupBookForRecId1 skips entries without a recid instead of
                                // throwing, and a missing entry just leaves the cache unchanged.
                                JSONObject dict = (JSONObject) lookupBookForRecId1(
                                        mBookSyncInfoArray, (String) dataItem
                                        .get("fn"));
                                if (dict != null) {
                                    dict.put(TIME, obj1.getString(TIME));
                                }
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reconciles one local book with the cloud records that getRemoteBookInfo cached, which must
     * have run earlier in the same pass. There are three cases: the cloud has a live record, the
     * cloud has no record, or the cloud marks the book deleted. In the first two cases the book's
     * notes are synced afterwards; in the deleted case they are synced only when the book is
     * re-added.
     */
    void syncBookInfo(Map<String, Object> dataItem)
            throws JSONException, IllegalArgumentException,
            IllegalStateException, IOException, ParserConfigurationException,
            SAXException {
        if (dataItem == null) {
            return;
        }

        // Books that BooksManager.canSync rejects, and records without an fn, never reach the
        // server.
        if (!BooksManager.canSync(dataItem)) {
            return;
        }

        Object obj = dataItem.get("fn");
        if (obj == null) {
            return;
        }

        String fn = obj.toString();

        JSONObject dict = lookupBookSyncRec(fn);
        /*
         * dict: { "recid": "xxx", "time": "xxx" }
         */

        JSONObject dictDelete = lookupBookSyncRec(mDeleteLocalBookInfo, fn);

        // Only books the cloud has not marked deleted take the normal path.
        if (dictDelete == null) {
            if (dict != null) {
                String strLocalTime = (String) dataItem.get("SyncTime");
                boolean bUpdateReadStatus = false;
                boolean bUpdateBookInfo = false;
                boolean bUpdateNote = false;

                // Missing flag entries count as false, so a book without ReadStatusUpdate or
                // BookInfoUpdate is treated as having no local edits.
                obj = dataItem.get("ReadStatusUpdate");

                if (obj != null) {
                    bUpdateReadStatus = (boolean) obj;
                }

                if (dataItem.get("BookInfoUpdate") != null) {
                    bUpdateBookInfo = (boolean) dataItem.get("BookInfoUpdate");
                }

                // With a local SyncTime, a positive TimeInterval(cloud time, local SyncTime) makes
                // the cloud copy win. Local edits are then merged by diffAndUpdateBookInfo, and a
                // book without edits is overwritten from the cloud. Otherwise local edits are
                // pushed as an update, and a book without edits is left alone.
                if (strLocalTime != null) {
                    String strRemoteTime = dict.getString(TIME);
                    long t = GeneralUtil.TimeInterval(strRemoteTime,
                            strLocalTime);

                    if (t > 0) {
                        if (bUpdateReadStatus || bUpdateBookInfo || bUpdateNote) {
                            diffAndUpdateBookInfo(dataItem, bUpdateBookInfo,
                                    bUpdateReadStatus);
                        } else {
                            updateLocalBookInfoFromRemote(dataItem, false);
                        }
                    } else {
                        if (bUpdateReadStatus || bUpdateBookInfo || bUpdateNote) {
                            updateOrAddRemoteBookInfoFromLocal(dataItem, false,
                                    bUpdateBookInfo, bUpdateReadStatus);
                        }
                    }
                } else {
                    // A book never stamped with a SyncTime takes the same route as the cloud-newer
                    // case: merge when edited, overwrite otherwise.
                    if (bUpdateReadStatus || bUpdateBookInfo || bUpdateNote) {
                        diffAndUpdateBookInfo(dataItem, bUpdateBookInfo,
                                bUpdateReadStatus);
                    } else {
                        updateLocalBookInfoFromRemote(dataItem, false);
                    }
                }

                updateNotes(dataItem);
            } else {
                // No cloud record and no BookInfoUpdate entry at all means the book has never been
                // synced, so it is added with both parts.
                if (dataItem.get("BookInfoUpdate") == null) {
                    updateOrAddRemoteBookInfoFromLocal(dataItem, true, true,
                            true);
                    updateNotes(dataItem);
                } else {
                    boolean bUpdateReadStatus = false;

                    obj = dataItem.get("ReadStatusUpdate");
                    if (obj != null) {
                        bUpdateReadStatus = (boolean) obj;
                    }

                    // The flag entry exists but the cloud list lacks the book. A pending
                    // read-status edit sends it as an update; otherwise it is added again.
                    if (bUpdateReadStatus) {
                        updateOrAddRemoteBookInfoFromLocal(dataItem, false,
                                true, true);
                        updateNotes(dataItem);
                    } else {
                        updateOrAddRemoteBookInfoFromLocal(dataItem, true,
                                true, true);
                        updateNotes(dataItem);
                    }
                }
            }
        } else {
            // The cloud marked this book deleted. It is re-added only when TimeInterval(deletion
            // time, local SyncTime) is negative. Removing the book locally is left to
            // deleteBookInfoFromLocalExceptQuery.
            String strLocalTime = (String) dataItem.get("SyncTime");
            String strRemoteTime = dictDelete.getString(TIME);

            long t = GeneralUtil.TimeInterval(strRemoteTime, strLocalTime);

            if (t < 0) {
                updateOrAddRemoteBookInfoFromLocal(dataItem, true, false, false);
                updateNotes(dataItem);
            }
        }
    }

    /**
     * Merges when both sides changed. It pulls the cloud record, takes its time as SyncTime and
     * clears the pending read-status flag. Unless the local book info itself was edited, the cloud
     * docinfo then overwrites the synced fields. Finally it pushes the merged record back as an
     * update of both parts. An empty data array makes ar.get(0) throw JSONException to the caller.
     */
    void diffAndUpdateBookInfo(Map<String, Object> dataItem,
            boolean bUpdateBookInfo, boolean bUpdateReadStatus)
            throws JSONException, FileNotFoundException {
        String fn = (String) dataItem.get("fn");

        JSONObject json = new JSONObject();

        json.put("usertoken", mUserToken);
        json.put("name", "myfavorites");
        json.put("username", mUserName);
        json.put("recid", fn);
        json.put("docinfo", "");
        json.put("readstatus", "");
        json.put("time", "");

        JSONTokener jsontoken = httpPost("/info/get", json.toString());

        String docInfo = null;

        if (jsontoken != null) {
            Object obj = jsontoken.nextValue();

            if (obj != null) {
                if (JSONObject.class.isInstance(obj)) {
                    JSONObject jobj = (JSONObject) obj;

                    if (jobj.getBoolean(RESULT)) {
                        JSONArray ar = jobj.getJSONArray(DATA);
                        JSONObject dict = (JSONObject) ar.get(0);

                        dataItem.put("SyncTime", dict.getString(TIME));
                        dataItem.put("ReadStatusUpdate", false);
                        docInfo = dict.getString("docinfo");
                    }
                }
            }
        }

        if (!bUpdateBookInfo) {
            if (docInfo != null) {
                // The literal text "null" is treated as no docinfo and is not parsed.
                if (!docInfo.equals("null")) {
                    unserialBookInfo(dataItem, docInfo);
                }
            }
        }

        // Both parts are always sent here, so the cloud ends up with the local read status
        // whichever side was newer.
        updateOrAddRemoteBookInfoFromLocal(dataItem, false, true, true);
    }

    /**
     * Writes each non-null entry whose key occurs in mSyncFields as an item with key, type and
     * value children, then Base64-encodes the XML. Types map String to string, Integer to number
     * and Boolean to boolean. Any other class gets an empty type element, but its toString value
     * is still written. Example: Name="A" and a count of 3, both listed, yield two items typed
     * string and number.
     */
    String serialBookInfo(Map<String, Object> dataItem) {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();

            XmlSerializer serializer = Xml.newSerializer();
            OutputStreamWriter writer = new OutputStreamWriter(output);
            serializer.setOutput(writer);

            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "package");
            for (Entry<String, Object> entry : dataItem.entrySet()) {
                // Matching is by substring of mSyncFields, so a key contained inside a longer
                // listed name also passes.
                if (mSyncFields.contains(entry.getKey())) {
                    Object obj = entry.getValue();
                    if (obj != null) {
                        serializer.startTag("", "item");
                        serializer.startTag("", "key");
                        serializer.text(entry.getKey());
                        serializer.endTag("", "key");

                        String classname = obj.getClass().getSimpleName();

                        serializer.startTag("", "type");
                        if (classname.equals("String")) {
                            serializer.text("string");
                        } else if (classname.equals("Integer")) {
                            serializer.text("number");
                        } else if (classname.equals("Boolean")) {
                            serializer.text("boolean");
                        }
                        serializer.endTag("", "type");

                        serializer.startTag("", "value");
                        serializer.text(obj.toString());
                        serializer.endTag("", "value");

                        serializer.endTag("", "item");
                    }
                }
            }
            serializer.endTag("", "package");
            serializer.endDocument();
            return Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Reverse of serialBookInfo. For each item element it collects key, type and value, then
     * stores the value under key converted by type: string as is, number or integer as int,
     * boolean as Boolean. This happens only when the key occurs in mSyncFields and the value is
     * non-empty; unknown types leave the existing entry untouched. Returns false on parse errors,
     * and a value that is not an int throws NumberFormatException to the caller.
     */
    boolean unserialBookInfo(Map<String, Object> dataItem, String docInfo) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Do not expand entity references in data received from the server
            factory.setExpandEntityReferences(false);
            DocumentBuilder docBuilder = factory.newDocumentBuilder();
            // Parse the text to obtain DOM tree.
            Document domdoc = docBuilder.parse(new ByteArrayInputStream(Base64
                    .decode(docInfo, Base64.NO_WRAP)));

            Element root = domdoc.getDocumentElement();
            Node node;
            NodeList nodes = root.getElementsByTagName("item");
            String key, value, typename;
            NodeList nodes1;

            if (nodes != null) {
                for (int i = 0; i < nodes.getLength(); i++) {
                    node = nodes.item(i);

                    // Children are matched by node name, so whitespace text nodes between the key,
                    // type and value elements are passed over.
                    nodes1 = node.getChildNodes();
                    key = null;
                    value = null;
                    typename = null;

                    if (nodes1 != null) {
                        for (int j = 0; j < nodes1.getLength(); j++) {
                            Node node1 = nodes1.item(j);
                            String nodename = node1.getNodeName();

                            if (nodename.equals("key")) {
                                key = node1.getTextContent();
                            } else if (nodename.equals("type")) {
                                typename = node1.getTextContent();
                            } else if (nodename.equals("value")) {
                                value = node1.getTextContent();
                            }
                        }
                    }

                    if (key != null && value != null && typename != null
                            && value.length() > 0) {
                        if (mSyncFields.contains(key)) {
                            if (typename.equals("string")) {
                                dataItem.put(key, value);
                            } else if (typename.equals("number")) {
                                dataItem.put(key, Integer.parseInt(value));
                            } else if (typename.equals("integer")) {
                                dataItem.put(key, Integer.parseInt(value));
                            } else if (typename.equals("boolean")) {
                                dataItem.put(key, Boolean.parseBoolean(value));
                            }
                        }
                    }
                }
            }

            // Every book restored from cloud docinfo is flagged as a user file, whatever the
            // payload contained.
            dataItem.put("IsUserFile", true);

            dataItem.get("Path");

            return true;
        } catch (ParserConfigurationException e1) {
            e1.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Cloud-side state of one note: its id, last server time, and deleted flag, where any non-zero
     * value means deleted in the cloud.
     */
    public class NoteSyncItem {
        /*
         *   itemid: note id,
         *   syncTime: last modified time
         */
        public String id;
        public String syncTime;
        public int deleted;
    }

    /**
     * Out-parameter filled by noteNeedUpdateRemote. isnew is set when the cloud has no record with
     * that id; deleted is set when the cloud has one marked deleted.
     */
    private class NoteSyncProp {
        public boolean isnew;
        public boolean deleted;
    }

    /**
     * Decides whether a local note (id, time) needs action. With no matching cloud item it returns
     * true and sets isnew. With a matching item deleted in the cloud it returns true and sets
     * deleted, and the caller then drops the note locally. With a live match it returns false when
     * TimeInterval(cloud time, local time) is zero or more, and true otherwise, meaning an update.
     */
    boolean noteNeedUpdateRemote(List<NoteSyncItem> items, String id,
            String time, NoteSyncProp prop) {
        // Reset on each call because updateNotes reuses one prop object for every note.
        prop.isnew = true;
        prop.deleted = false;

        if (items != null) {
            for (NoteSyncItem o : items) {
                if (o.id.equals(id)) {
                    prop.isnew = false;
                    if (o.deleted != 0) {
                        prop.deleted = true;
                    } else if (GeneralUtil.TimeInterval(o.syncTime, time) >= 0) {
                        return false;
                    }

                    break;
                }
            }
        }

        return true;
    }

    /**
     * Returns true when no local note has this cloud id, or when the matching local note is older
     * by a positive TimeInterval(cloud time, local time). Only the first local note with a
     * matching id is compared.
     */
    boolean noteNeedUpdateLocal(NoteSyncItem item, List<NoteObject> l) {
        for (NoteObject o : l) {
            if (o.id.equals(item.id)) {
                /*
                   There is this note in local
                 */
                if (GeneralUtil.TimeInterval(item.syncTime, o.syncTime) <= 0) {
                    return false;
                }
                break;
            }
        }

        return true;
    }

    /**
     * Serializes one note inside an Item element, then cuts everything before "<Item" so the XML
     * declaration is not sent. The remainder is re-encoded as UTF-8 and Base64-encoded;
     * unserialNoteItem puts a declaration back when the note is received.
     */
    String serialNoteItem(NoteObject o)
            throws IllegalArgumentException, IllegalStateException,
            IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        XmlSerializer serializer = Xml.newSerializer();
        OutputStreamWriter writer = new OutputStreamWriter(output);
        serializer.setOutput(writer);

        serializer.startDocument("UTF-8", true);
        serializer.startTag("", "Item");
        o.save(serializer);
        serializer.endTag("", "Item");
        serializer.endDocument();

        int n;
        StringBuilder note = new StringBuilder(output.toString());

        n = note.indexOf("<Item");
        if (n != -1) {
            note.delete(0, n);
        }
        // Charset.encode may return a buffer whose backing array is longer than the text, so only
        // the bytes up to limit are encoded.
        ByteBuffer buf = Charset.forName("utf-8").encode(note.toString());
        return Base64.encodeToString(buf.array(), 0, buf.limit(), Base64.NO_WRAP);
    }

    /**
     * Decodes the Base64 note and prepends an XML declaration when the text does not already begin
     * with one. It then hands the bytes to NoteObject.loadNote, which accepts both the trimmed
     * form serialNoteItem produces and a full document.
     */
    NoteObject unserialNoteItem(String s) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ByteBuffer buf = Charset.forName("utf-8").encode("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>");
        byte[] buf1;

        buf1 = Base64.decode(s, Base64.NO_WRAP);

        if (!new String(buf1, "utf-8").startsWith("<?xml version=")) {
            output.write(buf.array(), 0, buf.limit());
        }

        output.write(buf1);

        ByteArrayInputStream input = new ByteArrayInputStream(output.toByteArray());

        return NoteObject.loadNote(input);
    }

    /**
     * Replaces, rather than merges, the pending deleted-note ids for book fn. updateNotes clears
     * this list once the server accepts it.
     */
    public void addWillDeleteNotes(String fn, ArrayList<String> ar) {
        mDeletedBookNotes.put(fn, ar);
    }

    /**
     * Two-way note sync for one book, run after its book record. It loads the local note file and
     * refreshes the cloud note list. It pushes new or newer local notes and drops locally those
     * the cloud marks deleted, then sends pending deletions. Last, it pulls cloud notes that are
     * missing locally or newer. The file is rewritten only when something changed. Returns true on
     * every path that does not throw.
     */
    boolean updateNotes(Map<String, Object> dataItem) throws IllegalArgumentException, IllegalStateException, IOException,
            JSONException {
        List<NoteObject> l = new ArrayList();

        File file = NoteObject.getNoteFile(dataItem, false);
        // A book without a note file starts from an empty list, so every live cloud note counts as
        // new locally.
        if (file.exists()) {
            NoteObject.loadNoteList(l, new FileInputStream(file));
        }

        String fn = (String) dataItem.get("fn");
        // Refreshed here so the comparisons use the current cloud state rather than the copy
        // cached during getRemoteBookInfo.
        getRemoteNoteInfo(fn);
        List<NoteSyncItem> items = mNoteSync.get(fn);
        NoteSyncProp prop = new NoteSyncProp();
        boolean bShouldWrite = false;
        boolean bHasSync = false;
        /*
         *   1. Check the local notes
         *     1.1 If the local note is an new one, save it on cloud
         *     1.2 If there is the same note in cloud, update the cloud if is old in cloud
         */
        if (l.size() > 0) {
            List<NoteObject> deletedNotes = new ArrayList();

            for (NoteObject o : l) {
                if (noteNeedUpdateRemote(items, o.id, o.syncTime, prop)) {
                    if (prop.deleted) {
                        // Notes deleted in the cloud are collected and removed after the loop,
                        // because removing inside the for-each would break the iteration.
                        deletedNotes.add(o);
                        bShouldWrite = true;
                        bHasSync = true;
                        continue;
                    }

                    bHasSync = true;
                    JSONObject json = new JSONObject();

                    json.put("usertoken", mUserToken);
                    json.put("name", "note");
                    json.put("username", mUserName);
                    json.put("recid", fn);
                    json.put("item", serialNoteItem(o));
                    json.put("itemid", o.id);
                    json.put("deleted", 0);

                    JSONTokener jsontoken;
                    // isnew chooses /info/add for a note the cloud has never seen and /info/update
                    // for an older cloud copy.
                    if (prop.isnew) {
                        jsontoken = httpPost("/info/add", json.toString());
                    } else {
                        jsontoken = httpPost("/info/update", json.toString());
                    }

                    if (jsontoken != null) {
                        Object obj = jsontoken.nextValue();

                        if (obj != null) {
                            if (JSONObject.class.isInstance(obj)) {
                                JSONObject jobj = (JSONObject) obj;

                                if (jobj.getBoolean(RESULT)) {
                                    // The note takes the server time so the next comparison finds
                                    // the cloud and local copies equal.
                                    o.syncTime = jobj.getString(TIME);
                                    bShouldWrite = true;
                                }
                            }
                        }
                    }
                }
            }

            if (deletedNotes.size() > 0) {
                l.removeAll(deletedNotes);
            }
        }

        List<String> willDeleted = mDeletedBookNotes.get(fn);

        if (willDeleted != null && willDeleted.size() > 0) {
            bHasSync = true;
            JSONObject json = new JSONObject();

            json.put("usertoken", mUserToken);
            json.put("name", "note");
            json.put("username", mUserName);
            json.put("recid", fn);
            json.put("deleted", 1);
            // All pending ids go in one request as a JSON array, with deleted set to 1.
            json.put("itemid", new JSONArray(willDeleted));

            JSONTokener jsontoken = httpPost("/info/update", json.toString());

            if (jsontoken != null) {
                Object obj = jsontoken.nextValue();

                if (obj != null) {
                    if (JSONObject.class.isInstance(obj)) {
                        JSONObject jobj = (JSONObject) obj;

                        if (jobj.getBoolean(RESULT)) {
                            willDeleted.clear();
                            bShouldWrite = true;

                            // The cloud list is re-read so the pull step below sees these notes as
                            // deleted and does not download them again.
                            getRemoteNoteInfo(fn);
                        }
                    }
                }
            }
        }
        /*
         *  2. Check the cloud
         *    2.1 If there are the new notes, save it in local
        *     2.2 If there is the same note in local, update the local if the cloud is new
         */
        items = mNoteSync.get(fn);

        // The list is fetched again from mNoteSync because the deletion step may have replaced it.
        if (items != null) {
            for (NoteSyncItem o : items) {
                if (o.deleted == 0) {
                    if (noteNeedUpdateLocal(o, l)) {
                    /*
                 * 1. download from serve
                 * 2. first do unserialNoteItem before parse it.
                 * 3. insert into list, then send to local file.
                 */
                        JSONObject json = new JSONObject();

                        json.put("usertoken", mUserToken);
                        json.put("name", "note");
                        json.put("username", mUserName);
                        json.put("recid", fn);
                        json.put("itemid", o.id);
                        json.put("item", "");
                        json.put("time", "");

                        JSONTokener jsontoken = httpPost("/info/get", json.toString());

                        if (jsontoken != null) {
                            Object obj = jsontoken.nextValue();

                            if (obj != null) {
                                if (JSONObject.class.isInstance(obj)) {
                                    JSONObject jobj = (JSONObject) obj;

                                    if (jobj.getBoolean(RESULT)) {
                                        JSONArray ar = jobj.getJSONArray(DATA);
                                        String syncTime;

                                        if (ar.length() > 0) {
                                            JSONObject obj1 = (JSONObject) ar.get(0);

                                            syncTime = obj1.getString("time");
                                            // The downloaded item is decoded before parsing; when
                                            // loading yields null, the local list is left
                                            // unchanged.
                                            NoteObject o1 = unserialNoteItem(obj1.getString("item"));

                                            if (o1 != null) {
                                                Log.d(TAG, o1.toString());
                                                o1.syncTime = syncTime;
                                                replaceNoteItem(l, o1);

                                                bShouldWrite = true;
                                                bHasSync = true;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        if (bHasSync) {
            if (bShouldWrite) {
                // The whole list, including pulled notes and minus dropped ones, is written out;
                // the file is fetched with true here and false when reading.
                OutputStream output = new FileOutputStream(NoteObject.getNoteFile(
                        dataItem, true));
                OutputStreamWriter writer = new OutputStreamWriter(output);
                NoteObject.saveNoteList(l, writer);
            }

            // Cleared whenever bHasSync is true, independently of bShouldWrite.
            dataItem.put("NoteUpdate", false);
        }

        return true;
    }

    /**
     * Removes the first note with the same id and appends the new one, so a replaced note moves to
     * the end of the list. The break right after remove keeps the for-each from stepping over the
     * modified list.
     */
    void replaceNoteItem(List<NoteObject> l, NoteObject o1) {
        for (NoteObject o : l) {
            if (o.id.equals(o1.id)) {
                l.remove(o);
                break;
            }
        }

        l.add(o1);
    }

    /**
     * Writes the three per-reader children in a fixed order: latest-read-time, open-times,
     * read-duration. Null counts are written as 0, and latestRead is written as given.
     */
    void putReadStatusItem(XmlSerializer serializer, Integer readDuration,
            Integer openTimes, String latestRead)
            throws IllegalArgumentException, IllegalStateException, IOException {
        serializer.startTag("", "latest-read-time");
        serializer.text(latestRead);
        serializer.endTag("", "latest-read-time");

        serializer.startTag("", "open-times");

        if (openTimes == null) {
            serializer.text((new Integer(0)).toString());
        } else {
            serializer.text(openTimes.toString());
        }

        serializer.endTag("", "open-times");

        serializer.startTag("", "read-duration");

        if (readDuration == null) {
            serializer.text((new Integer(0)).toString());
        } else {
            serializer.text(readDuration.toString());
        }

        serializer.endTag("", "read-duration");
    }

    /**
     * Builds a version 1.0 read-status document. It holds latest-page (default 1), an optional
     * latest-page-mode, and the book-wide read time and counters. After those comes one item per
     * platform whose ReadStatus_* entry exists. Example: LastReadPage 12, no fileOpenTimes and
     * ReadDuration 30 give latest-page 12, open-times 0 and read-duration 30. The result is Base64
     * of the XML.
     */
    String serialReadStatus(Map<String, Object> dataItem)
            throws IllegalArgumentException, IllegalStateException, IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        XmlSerializer serializer = Xml.newSerializer();
        OutputStreamWriter writer = new OutputStreamWriter(output);
        serializer.setOutput(writer);

        serializer.startDocument("UTF-8", true);
        serializer.startTag("", "read-status");
        serializer.attribute("", "version", "1.0");

        serializer.startTag("", "latest-page");
        if (dataItem.get("LastReadPage") != null) {
            serializer.text(dataItem.get("LastReadPage").toString());
        } else {
            serializer.text("1");
        }
        serializer.endTag("", "latest-page");

        if (dataItem.get("LastPageMode") != null) {
            serializer.startTag("", "latest-page-mode");
            serializer.text(dataItem.get("LastPageMode").toString());
            serializer.endTag("", "latest-page-mode");
        }

        // Latest Read Time must be present, or toString throws NullPointerException.
        // syncAllBookList and syncNoFnAllBookList create new records with N/A here.
        String latestTime = dataItem.get("Latest Read Time").toString();
        Integer openTimes;
        if (dataItem.get("fileOpenTimes") != null) {
            openTimes = (Integer) dataItem.get("fileOpenTimes");
        } else {
            openTimes = 0;
        }

        Integer readDuration;
        if (dataItem.get("ReadDuration") != null) {
            readDuration = (Integer) dataItem.get("ReadDuration");
        } else {
            readDuration = 0;
        }

        putReadStatusItem(serializer, readDuration, openTimes, latestTime);

        // Each platform entry must hold a ReadStatus; the cast fails for any other type.
        Object o = dataItem.get("ReadStatus_Android");

        if (o != null) {
            serializer.startTag("", "item");
            serializer.attribute("", "platform", "android");

            ReadStatus r = (ReadStatus) o;

            putReadStatusItem(serializer, r.getReadDuration(), r.getOpenTimes(),
                    r.getLatestRead());
            serializer.endTag("", "item");
        }

        o = dataItem.get("ReadStatus_MacOS");

        if (o != null) {
            serializer.startTag("", "item");
            serializer.attribute("", "platform", "macos");

            ReadStatus r = (ReadStatus) o;

            putReadStatusItem(serializer, r.getReadDuration(), r.getOpenTimes(),
                    r.getLatestRead());
            serializer.endTag("", "item");
        }

        o = dataItem.get("ReadStatus_IOS");

        if (o != null) {
            serializer.startTag("", "item");
            serializer.attribute("", "platform", "ios");

            ReadStatus r = (ReadStatus) o;

            putReadStatusItem(serializer, r.getReadDuration(), r.getOpenTimes(),
                    r.getLatestRead());
            serializer.endTag("", "item");
        }

        o = dataItem.get("ReadStatus_Windows");

        if (o != null) {
            serializer.startTag("", "item");
            serializer.attribute("", "platform", "windows");

            ReadStatus r = (ReadStatus) o;

            putReadStatusItem(serializer, r.getReadDuration(), r.getOpenTimes(),
                    r.getLatestRead());
            serializer.endTag("", "item");
        }

        o = dataItem.get("ReadStatus_WindowsPhone");

        if (o != null) {
            serializer.startTag("", "item");
            serializer.attribute("", "platform", "windows-phone");

            ReadStatus r = (ReadStatus) o;

            putReadStatusItem(serializer, r.getReadDuration(), r.getOpenTimes(),
                    r.getLatestRead());
            serializer.endTag("", "item");
        }

        serializer.endTag("", "read-status");
        serializer.endDocument();
        // Closing the writer flushes buffered text into output before toByteArray reads it.
        writer.close();
        return Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Reverse of serialReadStatus, filling the book-wide entries and one ReadStatus per platform
     * item. getElementsByTagName searches all descendants, and serialReadStatus writes the
     * top-level values before the items. item(0) therefore picks the book-wide value. An empty
     * latest-page becomes 1. Missing read time, open times and duration become N/A, 0 and 0 only
     * if not already set.
     */
    void unserialReadStatus(Map<String, Object> dataItem, String readStatus) throws ParserConfigurationException, SAXException,
            IOException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Do not expand entity references in data received from the server
        factory.setExpandEntityReferences(false);
        DocumentBuilder docBuilder = factory.newDocumentBuilder();
        Document domdoc = docBuilder.parse(new ByteArrayInputStream(Base64
                .decode(readStatus, Base64.NO_WRAP)));

        Element root = domdoc.getDocumentElement();
        NodeList nodes = root.getElementsByTagName("latest-page");
        Node node;
        String s;

        if (nodes != null && nodes.getLength() > 0) {
            s = nodes.item(0).getTextContent();
            if (!s.isEmpty()) {
                dataItem.put("LastReadPage", Integer.parseInt(nodes.item(0).getTextContent()));
            } else {
                dataItem.put("LastReadPage", 1);
            }
        }

        nodes = root.getElementsByTagName("latest-page-mode");
        if (nodes != null && nodes.getLength() > 0) {
            // latest-page-mode must be an integer; any other text throws NumberFormatException to
            // the caller.
            dataItem.put("LastPageMode", Integer.parseInt(nodes.item(0).getTextContent()));
        }

        // Making sure the key exists before and after the lookup means a document without
        // latest-read-time keeps any earlier value, or gets N/A.
        if (dataItem.get("Latest Read Time") == null) {
            dataItem.put("Latest Read Time", "N/A");
        }

        nodes = root.getElementsByTagName("latest-read-time");
        if (nodes != null && nodes.getLength() > 0) {
            dataItem.put("Latest Read Time", nodes.item(0).getTextContent());
        }

        if (dataItem.get("Latest Read Time") == null) {
            dataItem.put("Latest Read Time", "N/A");
        }

        nodes = root.getElementsByTagName("open-times");
        if (nodes != null && nodes.getLength() > 0) {
            dataItem.put("fileOpenTimes", GeneralUtil.ParseInt(nodes.item(0).getTextContent()));
        }

        if (dataItem.get("fileOpenTimes") == null) {
            dataItem.put("fileOpenTimes", 0);
        }

        nodes = root.getElementsByTagName("read-duration");
        if (nodes != null && nodes.getLength() > 0) {
            dataItem.put("ReadDuration", GeneralUtil.ParseInt(nodes.item(0).getTextContent()));
        }

        if (dataItem.get("ReadDuration") == null) {
            dataItem.put("ReadDuration", 0);
        }

        // Each platform item becomes a ReadStatus stored under its ReadStatus_* key; an unknown
        // platform name is stored under the bare name itself.
        nodes = root.getElementsByTagName("item");
        if (nodes != null && nodes.getLength() > 0) {
            // Per-platform items; nodes is reused for the lookups inside each item
            NodeList itemNodes = nodes;
            for (int i = 0; i < itemNodes.getLength(); i++) {
                node = itemNodes.item(i);
                Element ele = (Element) node;
                String platform = ele.getAttribute("platform");
                if (platform != null) {
                    Integer readDuration, openTimes;
                    String latestTime;

                    // These lookups are scoped to the item element, so each platform reads its own
                    // counters, with 0 or N/A for missing ones.
                    nodes = ele.getElementsByTagName("read-duration");
                    if (nodes != null && nodes.getLength() > 0) {
                        readDuration = GeneralUtil.ParseInt(nodes.item(0).getTextContent());
                    } else {
                        readDuration = 0;
                    }

                    nodes = ele.getElementsByTagName("open-times");
                    if (nodes != null && nodes.getLength() > 0) {
                        openTimes = GeneralUtil.ParseInt(nodes.item(0).getTextContent());
                    } else {
                        openTimes = 0;
                    }

                    nodes = ele.getElementsByTagName("latest-read-time");
                    if (nodes != null && nodes.getLength() > 0) {
                        latestTime = nodes.item(0).getTextContent();
                    } else {
                        latestTime = "N/A";
                    }

                    ReadStatus r = new ReadStatus(platform, readDuration, openTimes, latestTime);

                    String key = platform;
                    if (platform.equals("android")) {
                        key = "ReadStatus_Android";
                    } else if (platform.equals("windows")) {
                        key = "ReadStatus_Windows";
                    } else if (platform.equals("windows-phone")) {
                        key = "ReadStatus_WindowsPhone";
                    } else if (platform.equals("macos")) {
                        key = "ReadStatus_MacOS";
                    } else if (platform.equals("ios")) {
                        key = "ReadStatus_IOS";
                    }

                    dataItem.put(key, r);
                }
            }
        }
    }

    /**
     * Marks the book as matching the cloud at the given server time by storing that time and
     * clearing both pending-update flags.
     */
    void setSyncTime(Map<String, Object> dataItem, String cloudsynctime) {
        dataItem.put("SyncTime", cloudsynctime);
        dataItem.put("ReadStatusUpdate", false);
        dataItem.put("BookInfoUpdate", false);
    }

    /**
     * Overwrites the local record with the cloud copy. It stamps SyncTime first, then applies
     * docinfo and read status when they are not the literal text "null". Returns true on any
     * successful reply, even with an empty data array. Returns false on network failure or when
     * the docinfo does not parse.
     */
    boolean updateLocalBookInfoFromRemote(Map<String, Object> dataItem,
            boolean bNewBook) throws JSONException,
            IllegalArgumentException, IllegalStateException, IOException, ParserConfigurationException, SAXException {
        String fn = (String) dataItem.get("fn");

        JSONObject json = new JSONObject();

        json.put("usertoken", mUserToken);
        json.put("name", "myfavorites");
        json.put("username", mUserName);
        json.put("recid", fn);
        json.put("docinfo", "");
        json.put("readstatus", "");
        json.put("time", "");

        JSONTokener jsontoken = httpPost("/info/get", json.toString());

        if (jsontoken != null) {
            Object obj = jsontoken.nextValue();

            if (obj != null) {
                if (JSONObject.class.isInstance(obj)) {
                    JSONObject jobj = (JSONObject) obj;

                    if (jobj.getBoolean(RESULT)) {
                        JSONArray ar = jobj.getJSONArray(DATA);
                        String syncTime;

                        if (ar.length() > 0) {
                            JSONObject obj1 = (JSONObject) ar.get(0);

                            syncTime = obj1.getString(TIME);

                            setSyncTime(dataItem, syncTime);

                            String docInfo = obj1.getString("docinfo");
                            String readstatus = obj1.getString("readstatus");
                            if (docInfo != null && !docInfo.equals("null") && !unserialBookInfo(dataItem, docInfo)) {
                                return false;
                            }

                            if (!readstatus.equals("null")) {
                                unserialReadStatus(dataItem, readstatus);
                            }
                        }

                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Linear search of local records by fn: the first match wins, and null is returned when none
     * matches.
     */
    Map<String, Object> lookupBookForRecId(List<Map<String, Object>> ar,
            String recId) {
        for (Map<String, Object> dataItem : ar) {
            String fn = (String) dataItem.get("fn");

            if (fn != null) {
                if (fn.equals(recId)) {
                    return dataItem;
                }
            }
        }

        return null;
    }

    /**
     * Batch-asks /download/getepubstatus about every syncable, non-favorite book that has no
     * EPubUrl and whose instance splits into exactly two parts. Example: instance "5:abc" sends
     * typeid 5 and fileid abc, while "5" or "5:a:b" is skipped.
     */
    void getEPubDownloadUrl(List<Map<String, Object>> ar) {
        List<Map<String, Object>> ar1 = new ArrayList();

        try {
            JSONArray jsonar = new JSONArray();

            for (Map<String, Object> dataItem : ar) {
                if (BooksManager.canSync(dataItem)) {
                    if (!BooksManager.isFavorites(dataItem)) {
                        if (dataItem.get("EPubUrl") == null) {
                            JSONObject jobj = new JSONObject();
                            String instance = (String) dataItem.get("instance");

                            if (instance != null) {
                                String[] inst = instance.toString().split(":");
                                if (inst.length == 2) {
                                    jobj.put("typeid", inst[0]);
                                    jobj.put("fileid", inst[1]);
                                    jsonar.put(jobj);
                                    // ar1 grows in the same order as jsonar, so reply entry i
                                    // belongs to ar1.get(i).
                                    ar1.add(dataItem);
                                }
                            } else {
                                Log.d(TAG, dataItem.toString());
                            }
                        }
                    }
                }
            }

            if (jsonar.length() > 0) {
                Log.d(TAG, jsonar.toString());
                JSONTokener jsontoken = httpPost("/download/getepubstatus", jsonar.toString());

                if (jsontoken != null) {
                    Object obj = jsontoken.nextValue();

                    if (obj != null) {
                        if (JSONObject.class.isInstance(obj)) {
                            Log.d(TAG, "getEPubDownloadUrl " + obj.toString());
                            JSONObject jobj = (JSONObject) obj;

                            if (jobj.getBoolean(RESULT)) {
                                jsonar = jobj.getJSONArray(DATA);

                                if (jsonar != null && jsonar.length() > 0) {
                                    for (int i = 0; i < jsonar.length(); i++) {
                                        int status = jsonar.getJSONObject(i).getInt("status");
                                        // Status 1 stores the returned epuburl, and status 0
                                        // stores the text "null" so the book has an EPubUrl and is
                                        // not asked about again. Other statuses leave the entry
                                        // unset.
                                        if (status == 1) {
                                            ar1.get(i).put("EPubUrl", jsonar.getJSONObject(i).getString("epuburl"));
                                        } else if (status == 0) {
                                            ar1.get(i).put("EPubUrl", "null");
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Like lookupBookSyncRec, but an entry without a recid is skipped instead of ending the search
     * with an exception.
     */
    Object lookupBookForRecId1(List<Object> ar, String recId)
            throws JSONException {
        String fn;

        for (Object dataItem : ar) {
            try {
                JSONObject jobj = (JSONObject) dataItem;
                fn = jobj.getString("recid");

                if (fn != null) {
                    if (fn.equals(recId)) {
                        return dataItem;
                    }
                }
            } catch (JSONException e) {
                // records without a "recid" field are skipped
            }
        }

        return null;
    }

    /**
     * Only queues the recid. The server learns of it at the next deleteBooksRemote, either from a
     * DO_DELETE_BOOKINFO job or at the end of a full book sync.
     */
    public void willDeleteBookInfo(String fn) {
        mDeletedBookInfos.add(fn);
    }

    private void deleteBooksRemote() {
        /*
         *  1. Notify server the deleted book file
         */
        deleteBookInfoFromRemote();
    }

    /**
     * Sends all queued recids in one /info/update with deleted 1. On success each one is also
     * dropped from mBookSyncInfoArray, so later passes do not treat it as live, and the queue is
     * emptied. On failure the queue is kept for the next attempt.
     */
    void deleteBookInfoFromRemote() {
        if (mDeletedBookInfos.size() > 0) {
            JSONObject json = new JSONObject();

            try {
                json.put("usertoken", mUserToken);
                json.put("name", "myfavorites");
                json.put("username", mUserName);
                json.put("recid", new JSONArray(mDeletedBookInfos));
                json.put("deleted", 1);

                JSONTokener jsontoken = httpPost("/info/update", json.toString());

                if (jsontoken != null) {
                    Object obj = jsontoken.nextValue();

                    if (obj != null) {
                        if (JSONObject.class.isInstance(obj)) {
                            JSONObject jobj = (JSONObject) obj;

                            if (jobj.getBoolean(RESULT)) {
                                for (String o : mDeletedBookInfos) {
                                    removeBookSyncRec(o);
                                }

                                mDeletedBookInfos.clear();
                            } else {
                                Log.d(TAG, jobj.toString());
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void willDeleteLocalBook(String fileId) {
        mDeletedLocalBookFileIds.add(fileId);
    }

    /**
     * Builds a full /upload/delete URL with the encoded token and the fileId and sends it through
     * Httputil.httpPost rather than this class's httpPost; the fileId is appended without
     * encoding.
     */
    private void deleteLocalBookFromRemote(String fileId) {
        try {
            String s = ServerAddr.URL_USER_TOKEN_CLOUD;
            s += "/upload/delete?";
            s += "usertoken=";
            s += DataQueryWebApi.urlEncodeToUTF8ForChinese(mUserToken);
            s += "&";
            s += "fileid";
            s += "=";
            s += fileId;

            JSONTokener jsonTokener = Httputil.httpPost(s);

            if (jsonTokener != null) {
                Object obj = jsonTokener.nextValue();

                if (obj != null) {
                    if (JSONObject.class.isInstance(obj)) {
                        JSONObject jobj = (JSONObject) obj;

                        jobj.getBoolean(RESULT);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends each queued file id in its own request.
     */
    private void deleteLocalBookFromRemote() {
        for (String o : mDeletedLocalBookFileIds) {
            deleteLocalBookFromRemote(o);
        }
    }

    /**
     * Works from the deleted records getRemoteBookInfo already fetched, without a new request. A
     * local book matching a deleted recid is handed to the UI for removal when it has no SyncTime,
     * or when TimeInterval(deletion time, SyncTime) is positive. A zero or negative interval keeps
     * the book; negative is the case where syncBookInfo re-added it.
     */
    private void deleteBookInfoFromLocalExceptQuery() {
        /*
         *  mDeleteLocalBookInfo {
         *    "recid": "",
         *    "time", ""
         *  }
         */
        List<Object> l = mDeleteLocalBookInfo;
        List<Map<String, Object>> removed = new ArrayList();

        for (int i = 0; i < l.size(); i++) {
            JSONObject obj1 = (JSONObject) l.get(i);
            String recid = null, remoteTime = null;

            try {
                // When recid cannot be read, the record is logged and skipped.
                recid = (String) obj1.get("recid");
                remoteTime = obj1.getString(TIME);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (recid != null) {
                Map<String, Object> dataItem = lookupBookForRecId(
                        mBooksManager.getBookData(), recid);

                if (dataItem != null) {
                    Object obj = dataItem.get("SyncTime");
                    if (obj != null) {
                        long timeInterval = GeneralUtil.TimeInterval(remoteTime, obj.toString());
                        if (timeInterval > 0) {
                            removed.add(dataItem);
                        }
                    } else {
                        removed.add(dataItem);
                    }
                }
            }
        }

        if (removed.size() > 0) {
            sendDeleteFileMessage(removed);
        }
    }

    /**
     * Unlike deleteBookInfoFromLocalExceptQuery, this asks the server for every deleted record and
     * removes each matching local book without comparing times.
     */
    void deleteBookInfoFromLocal() {
        /*
         *  request from remote server those files which have been deleted.
         *  those files should be deleted from local.
         */
        JSONObject json = new JSONObject();
        try {
            json.put("usertoken", mUserToken);
            json.put("name", "myfavorites");
            json.put("username", mUserName);
            json.put("deleted", 1);
            json.put("recid", "");

            JSONTokener jsontoken = httpPost("/info/get", json.toString());

            if (jsontoken != null) {
                Object obj = jsontoken.nextValue();

                if (obj != null) {
                    if (JSONObject.class.isInstance(obj)) {
                        JSONObject jobj = (JSONObject) obj;

                        if (jobj.getBoolean(RESULT)) {
                            JSONArray ar = jobj.getJSONArray(DATA);

                            List<Map<String, Object>> removed = new ArrayList();
                            for (int i = 0; i < ar.length(); i++) {
                                Object tmp = ar.get(i);
                                String recid = (String) ((JSONObject) tmp).get("recid");

                                if (recid != null) {
                                    Map<String, Object> dataItem = lookupBookForRecId(
                                            mBooksManager.getBookData(), recid);

                                    if (dataItem != null) {
                                        removed.add(dataItem);
                                    }
                                }
                            }

                            if (removed.size() > 0) {
                                sendDeleteFileMessage(removed);
                            }
                        }
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes only the first cached record with this recid; a cached record without recid throws
     * JSONException.
     */
    void removeBookSyncRec(String recid) throws JSONException {
        for (int i = 0; i < mBookSyncInfoArray.size(); i++) {
            JSONObject obj = (JSONObject) mBookSyncInfoArray.get(i);

            if (obj.getString("recid").equals(recid)) {
                mBookSyncInfoArray.remove(i);
                break;
            }
        }
    }

    /**
     * Returns the cached live record for recid, or null when the cloud has none.
     */
    JSONObject lookupBookSyncRec(String recid) throws JSONException {
        for (int i = 0; i < mBookSyncInfoArray.size(); i++) {
            JSONObject obj = (JSONObject) mBookSyncInfoArray.get(i);

            if (obj.getString("recid").equals(recid)) {
                return obj;
            }
        }

        return null;
    }

    JSONObject lookupBookSyncRec(List<Object> l, String recid)
            throws JSONException {
        for (int i = 0; i < l.size(); i++) {
            JSONObject obj = (JSONObject) l.get(i);

            if (obj.getString("recid").equals(recid)) {
                return obj;
            }
        }

        return null;
    }

    /**
     * Full book pass, run after getRemoteBookInfo. It reconciles each local book, then creates a
     * local entry for every cloud record that has no local book and pulls that entry's info and
     * notes. Afterwards queued remote deletions are sent, cloud-deleted books are removed locally
     * and ePub links are fetched. If fetching a new book fails, the pass stops and returns false.
     */
    private boolean syncAllBookList() {
        try {
            // The loop works on a clone, so books added below through addAllBooks do not change
            // what this loop visits.
            List<Map<String, Object>> allBooks = mBooksManager.getBookDataClone();

            for (Map<String, Object> dataItem : allBooks) {
                syncBookInfo(dataItem);
            }

            String recid;

            for (int i = 0; i < mBookSyncInfoArray.size(); i++) {
                JSONObject jobj = (JSONObject) mBookSyncInfoArray.get(i);
                recid = jobj.getString("recid");

                Map<String, Object> dataItem = lookupBookForRecId(allBooks,
                        recid);

                // A cloud-only book gets recid as both fn and FileMD5, plus Latest Read Time N/A,
                // which serialReadStatus needs present.
                if (dataItem == null) {
                    dataItem = new HashMap();
                    dataItem.put("fn", recid);
                    dataItem.put("FileMD5", recid);
                    dataItem.put("Latest Read Time", "N/A");
                    dataItem.put("Name", "");

                    // Any failure here returns false, so the caller neither saves the list nor
                    // advances the stored update time.
                    if (!updateLocalBookInfoFromRemote(dataItem, true) ||
                            !updateNotes(dataItem))
                        return false;

                    mBooksManager.addAllBooks(dataItem);
                }
            }
            deleteBooksRemote();
            deleteBookInfoFromLocalExceptQuery();
            getEPubDownloadUrl(mBooksManager.getBookDataClone());
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * SYNC_ALL requests only records changed since UserData.mBookInfoLatestUpdateTime; SYNC_ALL1
     * and other codes fetch the whole list. Only after a complete, successful pass is the list
     * saved, the UI notified and the stored time advanced to the server's updatetime. A failed
     * pass therefore starts again from the same time.
     */
    public void autoBookListSynchronous(int what) {
        /*
         1. Firstly, getting the list and updating the local list
         2. Then syncing the book list one by one
         */
        String updateTime;

        if (what == SYNC_ALL) {
            updateTime = getRemoteBookInfo(UserData.mBookInfoLatestUpdateTime);
        } else {
            updateTime = getRemoteBookInfo(null);
        }

        if (updateTime != null) {
            if (syncAllBookList()) {
                mBooksManager.saveBookList();
                sendUpdateBookListMessage();
                UserData.mBookInfoLatestUpdateTime = updateTime;
            }
        }
    }

    /**
     * Refreshes the cached cloud lists incrementally first, because syncBookInfo decides between
     * add and update from those lists.
     */
    private void syncSingleBookInfo(Map<String, Object> syncDataItem) {
        try {
            getRemoteBookInfo(UserData.mBookInfoLatestUpdateTime);
            syncBookInfo(syncDataItem);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports presence with the client id, a status and a platform string of the form
     * android-release-manufacturer-model; the token is included only when logged in. Returns the
     * server's interval on success and 0 on any failure, so 0 means no interval was received.
     */
    public int keepAlive(int status) {
        JSONObject json = new JSONObject();

        try {
            if (isLogin()) {
                json.put("usertoken", mUserToken);
            }

            json.put("clientid", mClientId);
            json.put("status", status);
            json.put("platform", String.format("android-%s-%s-%s",
                    Build.VERSION.RELEASE,
                    Build.MANUFACTURER,
                    Build.MODEL));

            JSONTokener jsontoken = httpPost("/users/keepalive", json.toString());

            if (jsontoken != null) {
                Log.d(TAG, jsontoken.toString());
                Object obj = jsontoken.nextValue();

                if (obj != null) {
                    if (JSONObject.class.isInstance(obj)) {
                        JSONObject jobj = (JSONObject) obj;

                        if (jobj.getBoolean(RESULT)) {
                            return jobj.getInt("interval");
                        }
                    }
                }
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        return 0;
    }

    /**
     * Runs the authority check on its own thread. obj must be a FetchDownloadUrl; the thread fills
     * it, then posts what to handler with arg1 1 on success or 0 otherwise.
     */
    public void doFetchDownloadUrl(String postData, Handler handler, int what, Object obj) {
        SyncThread thread = new SyncThread(FETCH_DOWNLOAD_URL, postData, handler, what, obj);
        thread.start();
    }

    /**
     * Same contract as doFetchDownloadUrl, but the thread posts to /download/feefile.
     */
    public void doUserPay(String postData, Handler handler, int what, Object obj) {
        SyncThread thread = new SyncThread(USER_PAY, postData, handler, what, obj);
        thread.start();
    }

    /**
     * Splits pathName into the file name after the last '/' and the extension after the last '.',
     * then asks /download/getfilelist for that file's id. A path without '/' or a name without '.'
     * returns null. Example: dir/b.caj sends filename b.caj and filetype caj. Returns fileid only
     * when result is true.
     */
    private String updateLocalFileList(String pathName) {
        JSONObject json = new JSONObject();

        try {
            int n = pathName.lastIndexOf('/');
            if (n == -1) {
                return null;
            }

            String name = pathName.substring(n + 1);
            n = name.lastIndexOf('.');
            if (n == -1) {
                return null;
            }

            String s = ServerAddr.URL_USER_TOKEN_CLOUD;

            s += "/download/getfilelist";
            s += "?usertoken=";
            s += DataQueryWebApi.urlEncodeToUTF8ForChinese(mUserToken);
            s += "&filename=";
            s += DataQueryWebApi.urlEncodeToUTF8ForChinese(name);
            s += "&filetype=";
            s += name.substring(n + 1);

            json.put("fileid", "");
            // This overload posts to url exactly as given, so s already holds the base address and
            // query string.
            JSONTokener jsontoken = httpPost(s, json);

            if (jsontoken != null) {
                Object obj = jsontoken.nextValue();

                if (obj != null) {
                    if (JSONObject.class.isInstance(obj)) {
                        JSONObject obj1 = (JSONObject) obj;

                        boolean success = obj1.getBoolean(RESULT);
                        String fileId = obj1.getString("fileid");

                        if (success) {
                            return fileId;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Same name parsing as updateLocalFileList, plus md5 and byte length in the query string.
     * Returns the fileid from /upload/getid only when result is true; a missing fileid throws and
     * yields null.
     */
    private String updateLocalFileGetId(String pathName, String md5, long size) {
        JSONObject json = new JSONObject();

        try {
            int n = pathName.lastIndexOf('/');
            if (n == -1) {
                return null;
            }

            String name = pathName.substring(n + 1);
            n = name.lastIndexOf('.');
            if (n == -1) {
                return null;
            }

            String s = ServerAddr.URL_USER_TOKEN_CLOUD;

            s += "/upload/getid";
            s += "?usertoken=";
            s += DataQueryWebApi.urlEncodeToUTF8ForChinese(mUserToken);
            s += "&filename=";
            s += DataQueryWebApi.urlEncodeToUTF8ForChinese(name);
            s += "&filetype=";
            s += name.substring(n + 1);
            s += "&md5=";
            s += md5;
            s += "&length=";
            s += size;

            json.put("fileid", "");
            JSONTokener jsontoken = httpPost(s, json);

            if (jsontoken != null) {
                Object obj = jsontoken.nextValue();

                if (obj != null) {
                    if (JSONObject.class.isInstance(obj)) {
                        JSONObject obj1 = (JSONObject) obj;

                        boolean success = obj1.getBoolean(RESULT);
                        String fileId = obj1.getString("fileid");

                        if (success) {
                            return fileId;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Single consumer of mSyncQueue. It peeks at the head without removing it, runs the job
     * outside the lock, posts the job's message, and only then removes it. A job therefore stays
     * at the head of the queue while it runs. When the queue is empty it waits on mWaitObj. A
     * DO_LOGOUT job sets exit_thread, and the loop ends once that job is removed.
     */
    private class SyncThread1 extends Thread {
        @Override
        public void run() {
            SyncJob job;

            while (!exit_thread) {
                mSyncQueueLock.lock();
                job = mSyncQueue.peek();
                mSyncQueueLock.unlock();

                if (job != null) {
                    switch (job.getWhat()) {
                        case LOCAL_FILE_SHARE:
                            break;
                        case DOWNLOAD_LOCAL_FILE:
                            break;
                        case DO_LOGOUT:
                            doLogout();
                            exit_thread = true;
                            break;
                        case SYNC_ALL1:
                        case SYNC_ALL:
                            // Full sync order is class tree, then subscriptions, then books; all
                            // three are skipped when not logged in.
                            if (isLogin()) {
                                autoClassInfoSynchronous();
                                autoSubscribeInfoSynchronous();
                                autoBookListSynchronous(job.getWhat());
                            }
                            break;
                        case DO_SYNC_SINGLE:
                            if (isLogin()) {
                                syncSingleBookInfo((Map<String, Object>) job.getData());
                            }
                            break;
                        // Logs in again with the stored name and password; skipped when no user
                        // name is stored.
                        case DO_AUTO_LOGIN:
                            if (mUserName != null && mUserName.length() > 0) {
                                login(mUserName, mPassword);
                            }
                            break;
                        case DO_DELETE_BOOKINFO:
                            if (isLogin()) {
                                deleteBooksRemote();
                            }
                            break;
                        case DO_SYNC_CLASSFICATION:
                            if (isLogin()) {
                                autoClassInfoSynchronous();
                            }
                            break;
                        case DO_SYNC_SUBSCRIBE:
                            if (isLogin()) {
                                autoSubscribeInfoSynchronous();
                            }
                            break;
                    }

                    // The handler gets its message even when the job was skipped for not being
                    // logged in; arg1, arg2 and obj go out as 0, 0 and null.
                    job.SendMessage();

                    mSyncQueueLock.lock();
                    mSyncQueue.remove();
                    mSyncQueueLock.unlock();
                } else {
                    if (exit_thread) {
                        break;
                    }

                    // Emptiness is rechecked while holding mWaitObj. addSyncJob notifies under the
                    // same monitor, so a job added after the peek still wakes this thread instead
                    // of being missed.
                    synchronized (mWaitObj) {
                        try {
                            mSyncQueueLock.lock();
                            boolean empty = mSyncQueue.isEmpty();
                            mSyncQueueLock.unlock();
                            if (empty) {
                                mWaitObj.wait();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * One-shot worker: mod picks the single request run() performs. Results go back through
     * mHandler as message mMsgWhat with arg1 1 or 0 and obj mObj.
     */
    private class SyncThread extends Thread {
        private boolean mStop = false;
        private String mPostData = null;
        private Handler mHandler = null;
        private int mMsgWhat = 0;
        private Object mObj = null;

        private int mod;
        private Map<String, Object> mData;


        public SyncThread(int n, String postData, Handler handler, int msgwhat) {
            mod = n;
            mPostData = postData;
            mHandler = handler;
            mMsgWhat = msgwhat;
        }

        public SyncThread(int n, String postData, Handler handler, int msgwhat, Object obj) {
            mod = n;
            mPostData = postData;
            mHandler = handler;
            mMsgWhat = msgwhat;
            mObj = obj;
        }

        public SyncThread(int n, String postData) {
            mod = n;
            mPostData = postData;
        }

        public SyncThread(int n, Map<String, Object> dataItem) {
            mod = n;
            mData = dataItem;
        }

        public void stopThread() {
            mStop = false;
        }

        @Override
        public void run() {
            switch (mod) {
                case LOCAL_FILE_SHARE: {
                    break;
                }
                case GET_NOTICE_PNG: {
                    getNoticePngThread(mPostData);
                    break;
                }
                case DOWNLOAD_LOCAL_FILE: {
                    break;
                }
                case GET_VERSION: {
                    getVersionForceThread();
                    break;
                }
                case DO_TEST_ORG_LOGIN: {
                    doTestOrgLoginThread(mPostData);
                    break;
                }
                case FETCH_DOWNLOAD_URL: {
                    doFetchDownloadUrl(mPostData);
                    break;
                }
                case USER_PAY: {
                    doUserPay(mPostData);
                    break;
                }
            }
        }

        /**
         * Nothing is posted when the thread was built without a handler.
         */
        private void sendMessage(int arg) {
            if (null != mHandler) {
                Message msg = mHandler.obtainMessage(mMsgWhat, arg, 0);
                msg.obj = mObj;
                mHandler.sendMessage(msg);
            }
        }

        /**
         * Posts the caller's body to /users/bindorg. It replies 1 only when both result and binded
         * are true, and 0 otherwise, including on network or parse failure.
         */
        private void doTestOrgLoginThread(String postData) {
            JSONTokener jsontoken = httpPost("/users/bindorg", postData);

            if (jsontoken != null) {
                Log.d(TAG, jsontoken.toString());
                try {
                    Object obj = jsontoken.nextValue();

                    if (obj != null) {
                        if (JSONObject.class.isInstance(obj)) {
                            JSONObject jobj = (JSONObject) obj;

                            if (jobj.getBoolean(RESULT)) {
                                if (jobj.getBoolean("binded")) {
                                    sendMessage(1);
                                    return;
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            sendMessage(0);
        }

        /**
         * On success the whole reply is kept in the FetchDownloadUrl for the handler to read. A
         * false result stores the server errorcode. Every non-success path ends with isok false
         * and a 0 message.
         */
        private void doFetchDownloadUrl(String postData) {
            JSONTokener jsontoken = httpPost("/download/chkauthority", postData);

            if (jsontoken != null) {
                try {
                    Object obj = jsontoken.nextValue();

                    if (obj != null) {
                        Log.d(TAG, obj.toString());
                        if (JSONObject.class.isInstance(obj)) {
                            JSONObject jobj = (JSONObject) obj;

                            if (jobj.getBoolean(RESULT)) {
                                ((FetchDownloadUrl) mObj).isok = true;
                                ((FetchDownloadUrl) mObj).json = jobj;
                                sendMessage(1);
                                return;
                            } else {
                                ((FetchDownloadUrl) mObj).errcode = jobj.getInt("errorcode");
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            ((FetchDownloadUrl) mObj).isok = false;
            sendMessage(0);
        }

        /**
         * Same result handling as doFetchDownloadUrl, for the /download/feefile request.
         */
        private void doUserPay(String postData) {
            JSONTokener jsontoken = httpPost("/download/feefile", postData);

            if (jsontoken != null) {
                try {
                    Object obj = jsontoken.nextValue();

                    if (obj != null) {
                        Log.d(TAG, obj.toString());
                        if (JSONObject.class.isInstance(obj)) {
                            JSONObject jobj = (JSONObject) obj;

                            if (jobj.getBoolean(RESULT)) {
                                ((FetchDownloadUrl) mObj).isok = true;
                                ((FetchDownloadUrl) mObj).json = jobj;
                                sendMessage(1);
                                return;
                            } else {
                                ((FetchDownloadUrl) mObj).errcode = jobj.getInt("errorcode");
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            ((FetchDownloadUrl) mObj).isok = false;
            sendMessage(0);
        }
    }

    /**
     * FIFO of pending jobs; addSyncJob and the worker touch it only while holding mSyncQueueLock.
     */
    private Queue<SyncJob> mSyncQueue = new LinkedList();
    private Lock mSyncQueueLock = new ReentrantLock();

    /**
     * Monitor the worker sleeps on while the queue is empty; addSyncJob notifies it after each
     * add.
     */
    Object mWaitObj = new Object();
    /**
     * Set by the worker on DO_LOGOUT and reset by startSyncThread; once it is set, the send*
     * helpers stop notifying the UI.
     */
    private boolean exit_thread = false;

    /**
     * One queued request. what selects the action, data carries its argument (the book map for
     * DO_SYNC_SINGLE, the tree for DO_SYNC_CLASSFICATION), and handler with msgid describe the
     * completion message. arg1, arg2 and obj keep their defaults.
     */
    private class SyncJob {
        Handler handler = null;
        int msgid = 0;
        int arg1 = 0;
        int arg2 = 0;
        Object obj = null;
        Object data = null;
        int what = 0;

        public SyncJob(Handler h, int id, int w, Object param) {
            handler = h;
            msgid = id;
            what = w;
            data = param;
        }

        public Object getData() {
            return data;
        }

        public int getWhat() {
            return what;
        }

        public void SendMessage() {
            if (handler != null) {
                Message msg = handler.obtainMessage(msgid, arg1, arg2, obj);

                handler.sendMessage(msg);
            }
        }
    }

    SyncThread1 mthread = null;

    /**
     * Starts a worker only when none is recorded. After close() clears mthread, the next call
     * starts a fresh one, which is how addSyncJob resumes processing after a logout.
     */
    public void startSyncThread() {
        if (mthread == null) {
            exit_thread = false;
            mthread = new SyncThread1();
            mthread.start();
        }
    }

    /**
     * Page size for syncNoFnAllBookList; a page of exactly this many entries triggers a request
     * for the next page.
     */
    private final int NO_FN_DEFAULT_LENGTH = 100;

    public final int NO_FN_FILE_SHARE = 0;

    /**
     * Carries a book into the fetch and pay threads, and their results out: isok, the server reply
     * json, and errcode from a refused request.
     */
    public static class FetchDownloadUrl {
        public boolean foropen;
        public Map<String, Object> dataItem;
        public boolean iscaj;
        public boolean isok;
        public JSONObject json;
        public int errcode = 0;

        public FetchDownloadUrl(Map<String, Object> d) {
            dataItem = d;
        }
    }

    /**
     * Makes sure a worker exists, appends the job under the lock, then wakes the worker. The
     * notify is issued under mWaitObj, matching the worker's wait.
     */
    private void addSyncJob(Handler h, int id, int what, Object o) {
        startSyncThread();

        mSyncQueueLock.lock();
        mSyncQueue.add(new SyncJob(h, id, what, o));
        mSyncQueueLock.unlock();

        synchronized (mWaitObj) {
            mWaitObj.notify();
        }
    }

    /**
     * With a handler the job is SYNC_ALL1, which fetches the whole remote book list. Without one
     * it is SYNC_ALL, which fetches only changes since the stored update time.
     */
    public void doAutoSyncAll(Handler h, int id) {
        if (h != null) {
            addSyncJob(h, id, SYNC_ALL1, null);
        } else {
            addSyncJob(h, id, SYNC_ALL, null);
        }
    }

    public void doDeleteBookInfo() {
        addSyncJob(null, 0, DO_DELETE_BOOKINFO, null);
    }

    /**
     * Queues DO_LOGOUT behind any pending jobs, then yields in a loop until the worker has run
     * them all and exited. Only then are the queue and mthread cleared. The calling thread is held
     * up for as long as those remaining jobs take.
     */
    public void close() {
        addSyncJob(null, 0, DO_LOGOUT, null);

        if (mthread != null) {
            while (mthread.isAlive()) {
                Thread.yield();
            }

            mthread = null;
        }

        mSyncQueue.clear();

        Log.d(TAG, "close");
    }

    public void doSyncBookInfo(Map<String, Object> dataItem) {
        addSyncJob(null, 0, DO_SYNC_SINGLE, dataItem);
    }

    /**
     * Reply keys: result is the success flag, message the error text, data the record array and
     * time the server timestamp.
     */
    final static String RESULT = "result";
    final static String MSG = "message";
    final static String DATA = "data";
    final static String TIME = "time";

    /**
     * Loads the syncfield configuration into mSyncFields from the reply's value key without
     * checking result. A reply lacking value throws inside, leaves the old value and returns
     * false.
     */
    boolean getRemoteConfig() {
        JSONObject json = new JSONObject();
        try {
            json.put("usertoken", mUserToken);
            json.put("name", "syncfield");

            JSONTokener jsontoken = httpPost("/conf/get", json.toString());

            if (jsontoken != null) {
                Object obj = jsontoken.nextValue();

                if (obj != null) {
                    if (JSONObject.class.isInstance(obj)) {
                        JSONObject obj1 = (JSONObject) obj;
                        mSyncFields = obj1.getString("value");
                        return true;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Stores the user name before the request, so it is kept even when login fails. On success it
     * saves the token and loads the sync field list; on rejection it records message and
     * errorcode. The password is remembered only when auto-login is on and a token is held.
     * Returns true when a non-empty token and mSyncFields are both held afterwards, the same test
     * isLogin applies.
     */
    public boolean login(String userName, String pwd) {
        mUserName = userName;

        JSONObject json = new JSONObject();
        mLoginErrorCode = -1;

        try {
            json.put("username", userName);
            json.put("password", pwd);
            json.put("clientid", mClientId);
            json.put("version", UserData.mUpdateInfo.mCurrentVersionName);

            json.put("platform", String.format("android-%s-%s-%s",
                    Build.VERSION.RELEASE,
                    Build.MANUFACTURER,
                    Build.MODEL));

            JSONTokener jsontoken = httpPost("/users/login", json.toString());

            if (jsontoken != null) {
                Object obj = jsontoken.nextValue();

                if (obj != null) {
                    Log.d(TAG, "login " + (JSONObject.class.isInstance(obj)
                            ? String.valueOf(((JSONObject) obj).optBoolean(RESULT)) : obj.toString()));
                    if (JSONObject.class.isInstance(obj)) {
                        JSONObject jsonObj = (JSONObject) obj;

                        if (jsonObj.getBoolean(RESULT)) {
                            mUserToken = jsonObj.getString("usertoken");
                            getRemoteConfig();
                        } else {
                            mWrongInfo = jsonObj.getString(MSG);
                            mLoginErrorCode = jsonObj.getInt("errorcode");
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Otherwise the password is replaced by the empty string, so a later DO_AUTO_LOGIN job
        // sends no password.
        if (mAutoLogin && mUserToken != null) {
            mPassword = pwd;
        } else {
            mPassword = "";
        }

        if (mUserToken == null || mSyncFields == null || mUserToken.isEmpty()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Tells the server to end the session when a token exists. The token is cleared locally
     * whether or not the server agreed or could be reached.
     */
    public void doLogout() {
        JSONObject json = new JSONObject();
        try {
            if (mUserToken != null) {
                json.put("usertoken", mUserToken);

                JSONTokener jsontoken = httpPost("/users/logout", json.toString());

                if (jsontoken != null) {
                    Object obj = jsontoken.nextValue();

                    if (obj != null) {
                        Log.d(TAG, "logout " + obj.toString());
                        if (JSONObject.class.isInstance(obj)) {
                            JSONObject jsonObj = (JSONObject) obj;

                            if (!jsonObj.getBoolean(RESULT)) {
                                mWrongInfo = jsonObj.getString(MSG);
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mUserToken = null;
    }

    /**
     * Logging out goes through close(), so the DO_LOGOUT job runs on the worker after all earlier
     * jobs, and the worker then exits.
     */
    public void logout() {
        close();
    }

    /**
     * Logged in means holding a non-empty token and a loaded sync field list.
     */
    public boolean isLogin() {
        return mUserToken != null && 0 != mUserToken.length() && mSyncFields != null;
    }

    public String getUserName() {
        return mUserName;
    }

    public void setUserName(String u) {
        mUserName = u;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String p) {
        mPassword = p;
    }

    public boolean autoLogin() {
        return mAutoLogin;
    }

    public String getWrongInfo() {
        return mWrongInfo;
    }

    public String getToken() {
        return mUserToken;
    }

    public void setClientId(String s) {
        mClientId = s;
    }

    /**
     * Returns -1 when logged out or when the book has no sync_status; otherwise the stored
     * Integer.
     */
    public int querySyncStatus(Map<String, Object> dataItem) {
        if (isLogin()) {
            Object obj = dataItem.get("sync_status");
            if (obj != null) {
                return (Integer) obj;
            }
        }

        return -1;
    }

    /**
     * List.indexOf compares with Map.equals, so a map with the same contents counts as contained
     * even if it is a different object.
     */
    public boolean isContain(Map<String, Object> dataItem) {
        int n = mBooksManager.getBookData().indexOf(dataItem);
        return (n != -1);
    }

    /**
     * Posts postString to the service base address plus url with a form-urlencoded content type
     * and 15-second connect and read timeouts. Returns a tokenizer over the UTF-8 body only for
     * HTTP 200; any other status or IO error gives null, which every caller checks. A new client
     * is made and shut down on each call.
     */
    public static JSONTokener httpPost(String url, String postString) {

        DefaultHttpClient httpclient = new DefaultHttpClient();
        httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);

        HttpPost httppost = new HttpPost(ServerAddr.URL_USER_TOKEN_CLOUD + url);

        try {

            StringEntity entity = new StringEntity(postString);

            entity.setContentType("application/x-www-form-urlencoded");
            httppost.setEntity(entity);

            httpclient.getParams().setParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 15 * 1000);

            httpclient.getParams().setParameter(HttpConnectionParams.SO_TIMEOUT, 15 * 1000);

            HttpResponse res = httpclient.execute(httppost);

            if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                return new JSONTokener(EntityUtils.toString(res.getEntity(), "utf-8"));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, including after the body has been read for a 200 reply.
            httpclient.getConnectionManager().shutdown();
        }

        return null;
    }

    /**
     * Same as the static form, except url must already be absolute; used where parameters ride in
     * the query string and the body is just the JSON object.
     */
    private JSONTokener httpPost(String url, JSONObject jsonObj) {

        DefaultHttpClient httpclient = new DefaultHttpClient();
        httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);

        HttpPost httppost = new HttpPost(url);

        try {

            StringEntity entity = new StringEntity(jsonObj.toString());

            entity.setContentType("application/x-www-form-urlencoded");
            httppost.setEntity(entity);

            httpclient.getParams().setParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 15 * 1000);
            httpclient.getParams().setParameter(HttpConnectionParams.SO_TIMEOUT, 15 * 1000);

            HttpResponse res = httpclient.execute(httppost);

            if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                return new JSONTokener(EntityUtils.toString(res.getEntity(), "utf-8"));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            httpclient.getConnectionManager().shutdown();
        }

        return null;
    }

    /**
     * Starts a LOCAL_FILE_SHARE thread carrying the book map, only while modifySync is on.
     */
    public void updateLocalFile(Map<String, Object> dataItem) {
        if (modifySync) {
            SyncThread t = new SyncThread(LOCAL_FILE_SHARE, dataItem);
            t.start();
        }
    }

    /**
     * Pages through the cloud file list from start, NO_FN_DEFAULT_LENGTH entries at a time. Each
     * completed file whose fileid no local book has becomes a new local book with its size, name
     * and N/A read time. Example with 230 files: starts 0 and 100 get full pages and recurse, and
     * start 200 gets 30 and stops. Returns true once this page parses; later pages' results are
     * ignored.
     */
    boolean syncNoFnAllBookList(int start) {
        JSONObject json = new JSONObject();

        try {
            json.put("usertoken", mUserToken);
            json.put("start", String.valueOf(start));
            json.put("length", String.valueOf(NO_FN_DEFAULT_LENGTH));

            JSONTokener jsontoken = httpPost("/download/getfilelist", json.toString());

            if (jsontoken != null) {
                Object obj = jsontoken.nextValue();

                if (obj != null) {
                    // This reply must be a bare JSON array; an object reply falls through to
                    // false.
                    if (JSONArray.class.isInstance(obj)) {
                        JSONArray ar = (JSONArray) obj;
                        int n = ar.length();
                        JSONObject jsonObj;

                        for (int i = 0; i < n; i++) {
                            jsonObj = ar.getJSONObject(i);
                            // Files whose iscompleted is not "1" are skipped.
                            if (jsonObj.getString("iscompleted").equals("1")) {
                                String s = jsonObj.getString("fileid");
                                String title = jsonObj.getString("filename");
                                Integer size = jsonObj.getInt("filesize");
                                if (s != null && size != null && title != null) {
                                    Map<String, Object> dataItem = BooksManager
                                            .findData("fileid", s, mBooksManager.getBookData());

                                    if (dataItem == null) {
                                        dataItem = new HashMap();
                                        dataItem.put("fileid", s);
                                        dataItem.put("FileSize", size);
                                        dataItem.put("Latest Read Time", "N/A");
                                        dataItem.put("Name", title);

                                        mBooksManager.addAllBooks(dataItem);
                                    }
                                }
                            }
                        }

                        if (n == NO_FN_DEFAULT_LENGTH) {
                            syncNoFnAllBookList(start + NO_FN_DEFAULT_LENGTH);
                        }
                        return true;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Starts a DOWNLOAD_LOCAL_FILE thread carrying the book map, only while modifySync is on.
     */
    public void getLocalFile(Map<String, Object> dataItem) {
        if (modifySync) {
            SyncThread t = new SyncThread(DOWNLOAD_LOCAL_FILE, dataItem);
            t.start();
        }
    }

    /**
     * Needs at least two notice entries, each with imgsrc and backcolor. Only when
     * UserData.updateSplashUrl returns true are the two images downloaded, to the paths from
     * getSplashImagePath and getSplashLandscopeImagePath.
     */
    private void getNoticePngThread(String postData) {
        JSONTokener jsontoken = httpPost("/image/getnotice", postData);

        if (jsontoken != null) {
            try {
                Object obj = jsontoken.nextValue();

                if (obj != null) {
                    if (JSONObject.class.isInstance(obj)) {
                        JSONObject jobj = (JSONObject) obj;
                        Log.d(TAG, jobj.toString());

                        if (jobj.getBoolean(RESULT)) {
                            JSONArray jArray = jobj.getJSONArray(DATA);
                            String url1, url2, color1, color2;

                            if (jArray.length() >= 2) {
                                url1 = jArray.getJSONObject(0).getString("imgsrc");
                                url2 = jArray.getJSONObject(1).getString("imgsrc");

                                color1 = jArray.getJSONObject(0).getString("backcolor");
                                color2 = jArray.getJSONObject(1).getString("backcolor");

                                if (UserData.updateSplashUrl(url1, url2, color1, color2)) {
                                    DownloadUtility download1 = new DownloadUtility(null, 0);
                                    download1.downloadToFile(url1, null, UserData.getSplashImagePath(), false);
                                    DownloadUtility download2 = new DownloadUtility(null, 0);
                                    download2.downloadToFile(url2, null, UserData.getSplashLandscopeImagePath(), false);
                                }
                            }
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Runs the org binding check on its own thread; h receives msgwhat with arg1 1 when bound and
     * 0 otherwise.
     */
    public void doTestOrgLogin(String postData, Handler h, int msgwhat) {
        SyncThread t = new SyncThread(DO_TEST_ORG_LOGIN, postData, h, msgwhat);
        t.start();
    }

    /**
     * Passes the server's versioncode, parsed from a string, to MainActivity.ForceVersion. A
     * non-numeric code throws NumberFormatException, which the JSONException catch does not
     * handle.
     */
    private void getVersionForceThread() {
        JSONObject json = new JSONObject();

        try {
            json.put("usertoken", mUserToken);
            json.put("client", "android");

            JSONTokener jsontoken = httpPost("/version/getforce", json.toString());

            if (jsontoken != null) {
                Object obj = jsontoken.nextValue();

                if (obj != null) {
                    Log.d(TAG, obj.toString());

                    if (JSONObject.class.isInstance(obj)) {
                        JSONObject jObj = (JSONObject) obj;

                        if (jObj.getBoolean(RESULT)) {
                            MainActivity.ForceVersion(Integer.parseInt(jObj.getString("versioncode")));
                        }
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Currently only triggers the forced-version check.
     */
    public void getAppInfo() {
        getVersionForce();
    }

    /**
     * Starts the notice image request on its own thread, only while modifySync is on.
     */
    public void getNoticePng(String postData) {
        if (modifySync) {
            Thread thread = new SyncThread(GET_NOTICE_PNG, postData);
            thread.start();
        }
    }

    /**
     * Starts the forced-version request on its own thread, only while modifySync is on.
     */
    public void getVersionForce() {
        if (modifySync) {
            Thread thread = new SyncThread(GET_VERSION, (String) null);
            thread.start();
        }
    }

    /**
     * These UI bridges do nothing after the worker has been told to exit, or before setFavorites
     * has supplied a target.
     */
    private void toastMessage(String s) {
        if (!exit_thread && mFavorites != null) {
            mFavorites.toastMessage(s);
        }
    }

    private void sendUpdateBookListMessage() {
        if (!exit_thread && mFavorites != null) {
            mFavorites.sendUpdateBookListMessage();
        }
    }

    private void sendDeleteFileMessage(List<Map<String, Object>> removed) {
        if (!exit_thread && mFavorites != null) {
            mFavorites.sendDeleteFileMessage(removed);
        }
    }

    private void sendUpdateClassMessage() {
        if (!exit_thread && mFavorites != null) {
            mFavorites.sendUpdateClassMessage();
        }
    }

    /**
     * Only code 0 triggers a book-list refresh; the other listed codes are accepted and ignored.
     */
    private void sendMessage(int message) {
        if (!exit_thread && mFavorites != null) {
            switch (message) {
                case LOCAL_FILE_SHARE:
                    break;
                case DOWNLOAD_LOCAL_FILE:
                    break;
                case DO_TEST_ORG_LOGIN:
                    break;
                case 0:
                    mFavorites.sendUpdateBookListMessage();
                    break;
            }
        }
    }
}
