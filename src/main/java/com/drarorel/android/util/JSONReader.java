package com.drarorel.android.util;

import com.drarorel.android.data.server.CnkiServerData;
import com.drarorel.android.data.server.CnkiServerDataSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Readers for the data service replies:
 * {"recordCount":"n","store":[{"instance":"type:id","data":[{"rdfProperty","value","lang"},...]},...]}
 */
public class JSONReader {

	private static final String STORE = "store";
	private static final String INSTANCE = "instance";
	private static final String DATA = "data";
	private static final String RDFPROPERTY = "rdfProperty";
	private static final String VALUE = "value";
	private static final String LANG = "lang";

	/**
	 * Appends one CnkiServerData per stored record to the set, takes over the record count and
	 * counts the page as loaded, so nextPage asks for the following one. Each record gets the type
	 * named before the colon of its instance (a "literatures" search holds several types), or the
	 * set's type when the name is unknown. Returns false if the reply cannot be read.
	 */
	public static boolean parseJsonForSearch(String sJson, CnkiServerDataSet dataSet) {
		try {
			JSONObject jsonObj = new JSONObject(sJson);
			if (jsonObj.has(CnkiServerDataSet.RECORDCOUNT)) {
				dataSet.add(CnkiServerDataSet.RECORDCOUNT, jsonObj.getString(CnkiServerDataSet.RECORDCOUNT));
			}
			JSONArray store = jsonObj.getJSONArray(STORE);
			int nCount = store.length();
			for (int i = 0; i < nCount; i++) {
				JSONObject record = store.getJSONObject(i);
				CnkiServerData data = new CnkiServerData();
				String sInstance = record.getString(INSTANCE);
				int index = sInstance.indexOf(':');
				int nTypeId = dataSet.getTypeId();
				if (index >= 0) {
					int nId = CnkiServerData.search_String2ID(sInstance.substring(0, index));
					if (nId != -1) {
						nTypeId = nId;
					}
				}
				data.setTypeId(nTypeId);
				data.add(CnkiServerData.RDFPROPERTY_INTANCEID, sInstance.substring(index + 1));
				JSONArray values = record.getJSONArray(DATA);
				int nValues = values.length();
				for (int j = 0; j < nValues; j++) {
					JSONObject value = values.getJSONObject(j);
					data.add(getProperty(value), value.getString(VALUE));
				}
				dataSet.add(data);
			}
			dataSet.addPage();
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Reply of the cover lookup, {"result":true,"url":"<image url>"}: the image URL, or null.
	 */
	public static String parseJsonForDownloadUrl(String sJson) {
		try {
			JSONObject jsonObj = new JSONObject(sJson);
			if (jsonObj.getBoolean("result")) {
				return jsonObj.getString("url");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The dc:source@py value (journal code) of the first record, or null.
	 */
	public static String parseJsonForSubscribePinYinSource(String sJson) {
		try {
			JSONObject jsonObj = new JSONObject(sJson);
			JSONArray store = jsonObj.getJSONArray(STORE);
			if (store.length() <= 0) {
				return null;
			}
			JSONArray values = store.getJSONObject(0).getJSONArray(DATA);
			int nValues = values.length();
			for (int j = 0; j < nValues; j++) {
				JSONObject value = values.getJSONObject(j);
				if (CnkiServerData.RDFPROPERTY_SOURCE_PY.equals(getProperty(value))) {
					return value.getString(VALUE);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * As in Journal: a title or source in a language other than "cn" is keyed "<property>@<lang>",
	 * e.g. "dc:source@py".
	 */
	private static String getProperty(JSONObject value) throws JSONException {
		String sProperty = value.getString(RDFPROPERTY);
		if (sProperty.equals(CnkiServerData.RDFPROPERTY_TITLE)
				|| sProperty.equals(CnkiServerData.RDFPROPERTY_SOURCE)) {
			String sLang = value.optString(LANG);
			if (!sLang.isEmpty() && !sLang.equals("cn")) {
				sProperty += '@' + sLang;
			}
		}
		return sProperty;
	}
}
