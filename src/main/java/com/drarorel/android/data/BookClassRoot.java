package com.drarorel.android.data;

import android.util.Log;
import android.util.Xml;

import com.drarorel.android.util.GeneralUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

/**
 * The bookshelf class tree. Entries 0 and 1 are the fixed "All" and "Unclassified" classes, the
 * user classes follow. The user classes travel to the cloud as the children of <catalog>:
 * <class uid="..." name="..."/>. Locally the same element also carries the sync state as
 * attributes.
 */
public class BookClassRoot {
	private static final String TAG = "BookClassRoot";
	private static final String CLASS = "class";
	private static final String UID = "uid";
	private static final String NAME = "name";
	private static final String CATALOG = "catalog";
	private static final String SYNCTIME = "synctime";
	private static final String UPDATETIME = "updatetime";
	private static final String MODIFIED = "modified";

	private List<BookClassObject> mClasses = new ArrayList<BookClassObject>();
	private boolean mModified = false;
	private long mUpdateTime = 0;
	private String mSyncTime;

	public BookClassRoot(String allName, String unclassifiedName) {
		mClasses.add(new BookClassObject(BookClassObject.TYPE_ALL, "", allName));
		mClasses.add(new BookClassObject(BookClassObject.TYPE_UNCLASSIFIED, "", unclassifiedName));
		mSyncTime = GeneralUtil.TimeLongToString(0);
	}

	public BookClassObject get(int index) {
		return mClasses.get(index);
	}

	public int size() {
		return mClasses.size();
	}

	public int indexOf(BookClassObject cl) {
		return mClasses.indexOf(cl);
	}

	public void remove(int index) {
		mClasses.remove(index);
	}

	/**
	 * Appends a user class with a new uid, e.g. the blank row the class popup adds before its
	 * name is typed.
	 */
	public BookClassObject addClass(String name) {
		BookClassObject cl = new BookClassObject(BookClassObject.TYPE_USER,
				BookClassObject.randomString(16), name);
		mClasses.add(cl);
		setModified(true);
		return cl;
	}

	/**
	 * Renames the class at pos. Returns false, leaving it unchanged, when another class already
	 * has that name.
	 */
	public boolean setName(String name, int pos) {
		for (int i = 0; i < mClasses.size(); i++) {
			if (i != pos && name.equals(mClasses.get(i).getName())) {
				return false;
			}
		}
		BookClassObject cl = mClasses.get(pos);
		if (!name.equals(cl.getName())) {
			cl.setName(name);
			setModified(true);
		}
		return true;
	}

	public boolean isChanged() {
		return mModified;
	}

	/**
	 * A change also stamps the update time that the sync compares with the cloud's time.
	 */
	public void setModified(boolean modified) {
		mModified = modified;
		if (modified) {
			mUpdateTime = System.currentTimeMillis();
		}
	}

	public void setUpdateTime(long ms) {
		mUpdateTime = ms;
	}

	public String getUpdateTime() {
		return GeneralUtil.TimeLongToString(mUpdateTime);
	}

	public void setSyncTime(String time) {
		mSyncTime = time;
	}

	public String getSyncTime() {
		return mSyncTime;
	}

	/**
	 * Writes the user classes; the caller writes the enclosing <catalog>.
	 */
	public void save(XmlSerializer serializer) throws IOException {
		for (int i = 2; i < mClasses.size(); i++) {
			BookClassObject cl = mClasses.get(i);
			serializer.startTag("", CLASS);
			serializer.attribute("", UID, cl.getClassOwnUid());
			serializer.attribute("", NAME, cl.getName());
			serializer.endTag("", CLASS);
		}
	}

	/**
	 * Replaces the user classes with the ones under root, the <catalog> element. The tree is
	 * then the same as the source, so it counts as unchanged.
	 */
	public void load(Element root) {
		while (mClasses.size() > 2) {
			mClasses.remove(mClasses.size() - 1);
		}
		NodeList nodes = root.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE && CLASS.equals(node.getNodeName())) {
				Element e = (Element) node;
				mClasses.add(new BookClassObject(BookClassObject.TYPE_USER,
						e.getAttribute(UID), e.getAttribute(NAME)));
			}
		}
		mModified = false;
	}

	public void saveToLocal(String path) {
		FileOutputStream fout = null;
		try {
			fout = new FileOutputStream(path);
			OutputStreamWriter writer = new OutputStreamWriter(fout, "UTF-8");
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", CATALOG);
			serializer.attribute("", SYNCTIME, mSyncTime == null ? "" : mSyncTime);
			serializer.attribute("", UPDATETIME, Long.toString(mUpdateTime));
			serializer.attribute("", MODIFIED, Boolean.toString(mModified));
			save(serializer);
			serializer.endTag("", CATALOG);
			serializer.endDocument();
			writer.close();
		} catch (IOException e) {
			Log.e(TAG, "saveToLocal " + path, e);
			if (fout != null) {
				try {
					fout.close();
				} catch (IOException ignored) {
				}
				new File(path).delete();
			}
		}
	}

	/**
	 * Loads the tree saved by saveToLocal in place, so holders of this object see the new
	 * account's classes. A missing file gives an empty tree.
	 */
	public void readFromLocal(String path) {
		while (mClasses.size() > 2) {
			mClasses.remove(mClasses.size() - 1);
		}
		mModified = false;
		mUpdateTime = 0;
		mSyncTime = GeneralUtil.TimeLongToString(0);

		File file = new File(path);
		if (!file.exists()) {
			return;
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setExpandEntityReferences(false);
			Element root = factory.newDocumentBuilder().parse(file).getDocumentElement();
			load(root);
			if (root.hasAttribute(SYNCTIME)) {
				mSyncTime = root.getAttribute(SYNCTIME);
			}
			if (root.hasAttribute(UPDATETIME)) {
				mUpdateTime = Long.parseLong(root.getAttribute(UPDATETIME));
			}
			mModified = Boolean.parseBoolean(root.getAttribute(MODIFIED));
		} catch (Exception e) {
			Log.e(TAG, "readFromLocal " + path, e);
		}
	}
}
