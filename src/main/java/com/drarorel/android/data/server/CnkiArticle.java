package com.drarorel.android.data.server;

import java.util.Map;

/**
 * Tests on book records that stand for articles of the data service.
 */
public class CnkiArticle {

	/**
	 * True when the record's "instance" is "<type>:<id>" with a known type, as for records added
	 * from search results or service links (the comment server keys on type and id).
	 */
	public static boolean IsICNKIArticle(Map<String, Object> data) {
		Object obj = data.get("instance");
		if (obj == null)
			return false;
		String sInstance = obj.toString();
		int index = sInstance.indexOf(':');
		if (index <= 0 || index + 1 >= sInstance.length())
			return false;
		return CnkiServerData.search_String2ID(sInstance.substring(0, index)) != -1;
	}
}
