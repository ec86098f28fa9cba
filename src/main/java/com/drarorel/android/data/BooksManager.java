package com.drarorel.android.data;

import android.util.Log;
import android.util.Xml;

import com.drarorel.android.cajviewercloud.MainActivity;
import com.drarorel.android.cajviewercloud.PersonalActivity;
import com.drarorel.android.cajviewercloud.R;
import com.drarorel.android.data.server.CnkiServerData;
import com.drarorel.android.data.server.MyCnkiAccount;
import com.drarorel.android.util.GeneralUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

/**
 * Owns the book records of the current account, each a Map<String,Object>. The list is saved to
 * booklist.xml in the account's Library/Profile folder.
 *
 * Kinds of record:
 * - local file: no "RecordType" and no "instance", the file is at "Path";
 * - service download: "RecordType" 1 with "instance" (TYPE:ID) and "DownloadStatus" (1 running,
 *   2 complete);
 * - QR (touch) download: "RecordType" 0;
 * - favourite: an "instance" without "DownloadStatus", nothing downloaded.
 * Paths are stored in variable form (see makeVariablePath) so the root folder can move.
 */
public class BooksManager {
	private static final String TAG = "BooksManager";
	private static final String BOOK_LIST_FILE = "booklist.xml";
	private static final String ROOT_VARIABLE = "$(RootDir)";

	private static final String BOOKLIST = "booklist";
	private static final String BOOK = "book";
	private static final String ITEM = "item";
	private static final String KEY = "key";
	private static final String TYPE = "type";
	private static final String VALUE = "value";
	private static final String PLATFORM = "platform";
	private static final String LATEST_READ_TIME = "latest-read-time";
	private static final String OPEN_TIMES = "open-times";
	private static final String READ_DURATION = "read-duration";

	private final List<Map<String, Object>> mBookData = new ArrayList<Map<String, Object>>();
	private boolean mLoaded = false;
	private String mUserName;

	/**
	 * Switches to the account's list. The list held so far is saved to its own account first.
	 */
	public void initial(MyCnkiAccount account) {
		synchronized (mBookData) {
			if (mLoaded) {
				saveBookList();
			}
			mUserName = account.getUserName();
			mLoaded = true;
			loadBookList();
		}
	}

	private String getBookListPath() {
		return new File(UserData.getUserProfileDir(mUserName), BOOK_LIST_FILE).getAbsolutePath();
	}

	public List<Map<String, Object>> getBookData() {
		return mBookData;
	}

	/**
	 * A copy of the list holding the same record objects.
	 */
	public List<Map<String, Object>> getBookDataClone() {
		synchronized (mBookData) {
			return new ArrayList<Map<String, Object>>(mBookData);
		}
	}

	/**
	 * Adds the record unless this very record is already in the list.
	 */
	public void addAllBooks(Map<String, Object> data) {
		synchronized (mBookData) {
			for (Map<String, Object> m : mBookData) {
				if (m == data) {
					return;
				}
			}
			mBookData.add(data);
		}
	}

	/**
	 * Creates the record of a local document file, named after the file. Its "fn" and "FileMD5"
	 * are the MD5 of the file content, so notes and sync follow the file wherever it lies. A
	 * record added by a folder scan is saved with the scan's result; any other one is saved at
	 * once.
	 */
	public Map<String, Object> addBookToList(String path, boolean fromScan) {
		File file = new File(path);
		String name = file.getName();
		int n = name.lastIndexOf('.');
		if (n > 0) {
			name = name.substring(0, n);
		}
		String md5 = calcFileMd5(file);
		if (md5 == null) {
			md5 = GeneralUtil.CalcMd5(path);
		}

		Map<String, Object> data = new HashMap<String, Object>();
		data.put("Name", name);
		data.put("Path", makeVariablePath(path));
		data.put("fn", md5);
		data.put("FileMD5", md5);
		data.put("Latest Read Time", "N/A");
		addAllBooks(data);
		if (!fromScan) {
			saveBookList();
		}
		return data;
	}

	private static String calcFileMd5(File file) {
		InputStream in = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			byte[] buffer = new byte[64 * 1024];
			int len;
			while ((len = in.read(buffer)) > 0) {
				digest.update(buffer, 0, len);
			}
			StringBuilder s = new StringBuilder();
			for (byte b : digest.digest()) {
				s.append(String.format("%02x", b & 0xff));
			}
			return s.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		return null;
	}

	/**
	 * Adds a favourite (an article of the service, not downloaded) and syncs it. Returns false
	 * when the article is already on the shelf.
	 */
	public boolean addFavorites(CnkiServerData serverData) {
		String instance = serverData.getInstanceIdEx();
		if (lookupBookByInstance(instance) != null) {
			return false;
		}
		Map<String, Object> book = new HashMap<String, Object>();
		book.put("fn", instance.replace(':', '_'));
		book.put("FileMD5", instance.replace(':', '_'));
		book.put("instance", instance);
		book.put("Name", serverData.getTitle());
		book.put("Author", serverData.getCreatorToOne());
		book.put("Latest Read Time", "N/A");
		book.put("IsUserFile", true);
		addAllBooks(book);
		saveBookList();
		MainActivity.GetSyncUtility().doSyncBookInfo(book);
		return true;
	}

	public void removeDoc(Map<String, Object> data) {
		synchronized (mBookData) {
			for (int i = 0; i < mBookData.size(); i++) {
				if (mBookData.get(i) == data) {
					mBookData.remove(i);
					break;
				}
			}
		}
		saveBookList();
	}

	/**
	 * Drops the local-file records whose file is gone. Returns true if any was dropped.
	 */
	public boolean removeNotExistRecordFromLocal() {
		boolean changed = false;
		synchronized (mBookData) {
			for (int i = mBookData.size() - 1; i >= 0; i--) {
				Map<String, Object> data = mBookData.get(i);
				String path = getPath(data);
				if (isLocalFile(data) && path != null && !new File(path).exists()) {
					mBookData.remove(i);
					changed = true;
				}
			}
		}
		return changed;
	}

	public Map<String, Object> lookupBookForPathName(String path) {
		for (Map<String, Object> data : getBookDataClone()) {
			String p = getPath(data);
			if (p != null && p.equals(path)) {
				return data;
			}
		}
		return null;
	}

	/**
	 * Looks the record up by its "fn", ignoring case.
	 */
	public Map<String, Object> lookupBookForFileSign(String fn) {
		for (Map<String, Object> data : getBookDataClone()) {
			Object o = data.get("fn");
			if (o != null && o.toString().equalsIgnoreCase(fn)) {
				return data;
			}
		}
		return null;
	}

	/**
	 * Looks the record up by its "instance", TYPE:ID, ignoring case (a cnki: link's instance is
	 * kept in lower case).
	 */
	public Map<String, Object> lookupBookByInstance(String instance) {
		for (Map<String, Object> data : getBookDataClone()) {
			Object o = data.get("instance");
			if (o != null && o.toString().equalsIgnoreCase(instance)) {
				return data;
			}
		}
		return null;
	}

	/**
	 * The folder of the record's thumbnail and notes.
	 */
	public String getBookProfile(String md5) {
		return new File(PersonalActivity.GetMyCnkiAccount().getUserBookProfileDir(), md5).getAbsolutePath();
	}

	public static Map<String, Object> findData(String key, String value, List<Map<String, Object>> list) {
		for (Map<String, Object> data : list) {
			Object o = data.get(key);
			if (o != null && o.toString().equals(value)) {
				return data;
			}
		}
		return null;
	}

	private static int getInt(Map<String, Object> data, String key, int def) {
		Object o = data.get(key);
		if (o instanceof Number) {
			return ((Number) o).intValue();
		}
		return def;
	}

	private static boolean isLocalFile(Map<String, Object> data) {
		return data.get("RecordType") == null && data.get("instance") == null;
	}

	public static boolean isDownloadComplete(Map<String, Object> data) {
		if (data.get("DownloadStatus") != null) {
			return getInt(data, "DownloadStatus", 0) == 2;
		}
		return isLocalFile(data);
	}

	public static boolean isEpubDownloadComplete(Map<String, Object> data) {
		return getInt(data, "EpubDownloadStatus", 0) == 2;
	}

	public static boolean isFavorites(Map<String, Object> data) {
		return data.get("instance") != null && data.get("DownloadStatus") == null;
	}

	public static boolean isCajTouch(Map<String, Object> data) {
		return getInt(data, "RecordType", -1) == 0;
	}

	public static boolean haveEpub(Map<String, Object> data) {
		Object url = data.get("EPubUrl");
		return (url != null && !url.toString().equals("null")) || data.get("EPubPath") != null;
	}

	public static boolean canSync(Map<String, Object> data) {
		return !Boolean.FALSE.equals(data.get("CanSync"));
	}

	/**
	 * Tells whether the record belongs to one of the shelf's views (R.id.all_doc, local_doc,
	 * download, downloading, my_favorites).
	 */
	public static boolean bookIs(Map<String, Object> data, int viewId) {
		if (viewId == R.id.all_doc) {
			return true;
		} else if (viewId == R.id.local_doc) {
			return isLocalFile(data);
		} else if (viewId == R.id.download) {
			return !isLocalFile(data) && !isFavorites(data) && isDownloadComplete(data);
		} else if (viewId == R.id.downloading) {
			return !isLocalFile(data) && !isFavorites(data) && !isDownloadComplete(data);
		} else if (viewId == R.id.my_favorites) {
			return isFavorites(data);
		}
		return false;
	}

	/**
	 * Stores a path below the root folder relative to it, e.g. "<root>/a/Documents/x.caj" as
	 * "$(RootDir)/a/Documents/x.caj"; getPath gives it back under the current root.
	 */
	public static String makeVariablePath(String path) {
		String root = UserData.getRootDir();
		if (path != null && root != null && path.startsWith(root + "/")) {
			return ROOT_VARIABLE + path.substring(root.length());
		}
		return path;
	}

	private static String expandVariablePath(Object path) {
		if (path == null) {
			return null;
		}
		String s = path.toString();
		if (s.startsWith(ROOT_VARIABLE)) {
			return UserData.getRootDir() + s.substring(ROOT_VARIABLE.length());
		}
		return s;
	}

	public static String getPath(Map<String, Object> data) {
		return expandVariablePath(data.get("Path"));
	}

	public static String getEpubPath(Map<String, Object> data) {
		return expandVariablePath(data.get("EPubPath"));
	}

	public static String getMD5(Map<String, Object> data) {
		Object o = data.get("FileMD5");
		return o == null ? null : o.toString();
	}

	public static int getFileSize(Map<String, Object> data) {
		return getInt(data, "FileSize", 0);
	}

	/**
	 * Writes every record as <book> of <item>s with key, type and value, the way the sync's
	 * docinfo does. "Selected" and "Name_PinYin" belong to the screen and are left out.
	 */
	public void saveBookList() {
		synchronized (mBookData) {
			if (!mLoaded) {
				return;
			}
			String path = getBookListPath();
			File tmp = new File(path + ".tmp");
			FileOutputStream fout = null;
			try {
				fout = new FileOutputStream(tmp);
				OutputStreamWriter writer = new OutputStreamWriter(fout, "UTF-8");
				XmlSerializer serializer = Xml.newSerializer();
				serializer.setOutput(writer);
				serializer.startDocument("UTF-8", true);
				serializer.startTag("", BOOKLIST);
				serializer.attribute("", "version", "1.0");
				for (Map<String, Object> data : mBookData) {
					serializer.startTag("", BOOK);
					for (Entry<String, Object> entry : data.entrySet()) {
						writeItem(serializer, entry.getKey(), entry.getValue());
					}
					serializer.endTag("", BOOK);
				}
				serializer.endTag("", BOOKLIST);
				serializer.endDocument();
				writer.close();
				if (!tmp.renameTo(new File(path))) {
					Log.e(TAG, "saveBookList rename " + path);
				}
			} catch (IOException e) {
				Log.e(TAG, "saveBookList " + path, e);
			} finally {
				if (fout != null) {
					try {
						fout.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}

	private static void writeItem(XmlSerializer serializer, String key, Object value) throws IOException {
		String type;
		if (value == null || key.equals("Selected") || key.equals("Name_PinYin")) {
			return;
		} else if (value instanceof String) {
			type = "string";
		} else if (value instanceof Integer) {
			type = "number";
		} else if (value instanceof Long) {
			type = "long";
		} else if (value instanceof Boolean) {
			type = "boolean";
		} else if (value instanceof ReadStatus) {
			type = "readstatus";
		} else {
			return;
		}

		serializer.startTag("", ITEM);
		writeText(serializer, KEY, key);
		writeText(serializer, TYPE, type);
		if (value instanceof ReadStatus) {
			ReadStatus r = (ReadStatus) value;
			writeText(serializer, PLATFORM, r.getPlatform());
			writeText(serializer, LATEST_READ_TIME, r.getLatestRead());
			writeText(serializer, OPEN_TIMES, r.getOpenTimes() == null ? null : r.getOpenTimes().toString());
			writeText(serializer, READ_DURATION, r.getReadDuration() == null ? null : r.getReadDuration().toString());
		} else {
			writeText(serializer, VALUE, value.toString());
		}
		serializer.endTag("", ITEM);
	}

	private static void writeText(XmlSerializer serializer, String tag, String text) throws IOException {
		if (text != null) {
			serializer.startTag("", tag);
			serializer.text(text);
			serializer.endTag("", tag);
		}
	}

	private void loadBookList() {
		mBookData.clear();
		File file = new File(getBookListPath());
		if (!file.exists()) {
			return;
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setExpandEntityReferences(false);
			Element root = factory.newDocumentBuilder().parse(file).getDocumentElement();
			NodeList books = root.getChildNodes();
			for (int i = 0; i < books.getLength(); i++) {
				Node book = books.item(i);
				if (book.getNodeType() != Node.ELEMENT_NODE || !BOOK.equals(book.getNodeName())) {
					continue;
				}
				Map<String, Object> data = new HashMap<String, Object>();
				NodeList items = book.getChildNodes();
				for (int j = 0; j < items.getLength(); j++) {
					Node item = items.item(j);
					if (item.getNodeType() == Node.ELEMENT_NODE && ITEM.equals(item.getNodeName())) {
						readItem((Element) item, data);
					}
				}
				mBookData.add(data);
			}
		} catch (Exception e) {
			Log.e(TAG, "loadBookList " + file, e);
		}
	}

	private static void readItem(Element item, Map<String, Object> data) {
		Map<String, String> fields = new HashMap<String, String>();
		NodeList nodes = item.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				fields.put(node.getNodeName(), node.getTextContent());
			}
		}
		String key = fields.get(KEY);
		String type = fields.get(TYPE);
		String value = fields.get(VALUE);
		if (key == null || type == null) {
			return;
		}
		if (type.equals("readstatus")) {
			data.put(key, new ReadStatus(fields.get(PLATFORM),
					parseInteger(fields.get(READ_DURATION)),
					parseInteger(fields.get(OPEN_TIMES)),
					fields.get(LATEST_READ_TIME)));
		} else if (value == null) {
			return;
		} else if (type.equals("string")) {
			data.put(key, value);
		} else if (type.equals("number")) {
			data.put(key, Integer.valueOf(value));
		} else if (type.equals("long")) {
			data.put(key, Long.valueOf(value));
		} else if (type.equals("boolean")) {
			data.put(key, Boolean.valueOf(value));
		}
	}

	private static Integer parseInteger(String s) {
		return s == null ? null : Integer.valueOf(s);
	}
}
