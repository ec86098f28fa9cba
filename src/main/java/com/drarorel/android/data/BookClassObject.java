package com.drarorel.android.data;

import java.util.Random;

/**
 * One class (category) of the bookshelf. The first two classes of a BookClassRoot are the fixed
 * "All" and "Unclassified" entries; their own uid is "", which is what a record's "Class" holds
 * when it belongs to no user class.
 */
public class BookClassObject {
	static final int TYPE_ALL = 0;
	static final int TYPE_UNCLASSIFIED = 1;
	static final int TYPE_USER = 2;

	private static final String CHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static final Random msRandom = new Random();

	private int mType;
	private String mUid;
	private String mName;

	/**
	 * Set while the class is the one shown on the shelf.
	 */
	public boolean checked = false;

	BookClassObject(int type, String uid, String name) {
		mType = type;
		mUid = uid;
		mName = name;
	}

	public String getName() {
		return mName;
	}

	void setName(String name) {
		mName = name;
	}

	public boolean isAll() {
		return mType == TYPE_ALL;
	}

	public boolean isUnclassified() {
		return mType == TYPE_UNCLASSIFIED;
	}

	public boolean isClassByUid(String uid) {
		return mUid.equals(uid);
	}

	public String getClassOwnUid() {
		return mUid;
	}

	/**
	 * Random letters and digits, used for class uids and note ids.
	 */
	public static String randomString(int length) {
		StringBuilder s = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			s.append(CHARS.charAt(msRandom.nextInt(CHARS.length())));
		}
		return s.toString();
	}
}
