package com.drarorel.android.data.server;

/**
 * One condition of an advanced search: a property index (position in R.array.search_conditions_list
 * and in the row's property spinner), the relation that links it to the condition before it
 * (-1 = none yet) and the value. The operator is always "eq".
 */
public class CnkiServerDataSearchCondition {

	public int mProperty = 0;
	public int mRelation = -1;
	private String mValue = null;

	/**
	 * RDF properties in the order of R.array.search_conditions_list: subject, full text, title,
	 * creator, keyword, abstract, publisher (the same fields as the simple search).
	 */
	private static final String[] PROPERTIES = {
		"cnki:subject",
		"cnki:fulltext",
		"dc:title",
		"dc:creator",
		"dc:subject",
		"dc:description",
		"dc:publisher",
	};

	/**
	 * Filter tokens in the order of R.array.search_conditions_relation_list.
	 */
	private static final String[] RELATIONS = {
		"and",
		"or",
		"not",
	};

	private static final String[] RELATIONS_CHINESE = {
		"并且",
		"或者",
		"不含",
	};

	/**
	 * Sort properties in the order of R.array.search_type_sort_list: subject (relevance),
	 * publishing date, times cited, times downloaded.
	 */
	private static final String[] ORDERS = {
		"cnki:subject",
		"dc:date",
		"cnki:citedtime",
		"cnki:downloadedtime",
	};

	public String getValue() {
		return mValue;
	}

	/**
	 * null clears the value.
	 */
	public void setText(String sText) {
		mValue = sText;
	}

	@Override
	public CnkiServerDataSearchCondition clone() {
		CnkiServerDataSearchCondition condition = new CnkiServerDataSearchCondition();
		condition.mProperty = mProperty;
		condition.mRelation = mRelation;
		condition.mValue = mValue;
		return condition;
	}

	/**
	 * null for an index outside the table.
	 */
	public static String condition_Index2Property(int nIndex) {
		if (nIndex < 0 || nIndex >= PROPERTIES.length)
			return null;
		return PROPERTIES[nIndex];
	}

	/**
	 * -1 for an unknown property.
	 */
	public static int condition_Property2Index(String sProperty) {
		for (int i = 0; i < PROPERTIES.length; i++) {
			if (PROPERTIES[i].equals(sProperty))
				return i;
		}
		return -1;
	}

	/**
	 * A relation not set yet (-1) or out of range links with "and".
	 */
	public static String condition_Index2Relation(int nIndex) {
		if (nIndex < 0 || nIndex >= RELATIONS.length)
			return RELATIONS[0];
		return RELATIONS[nIndex];
	}

	/**
	 * -1 for an unknown relation.
	 */
	public static int condition_Relation2Index(String sRelation) {
		for (int i = 0; i < RELATIONS.length; i++) {
			if (RELATIONS[i].equals(sRelation))
				return i;
		}
		return -1;
	}

	public static String condition_Index2RelationChinese(int nIndex) {
		if (nIndex < 0 || nIndex >= RELATIONS_CHINESE.length)
			return RELATIONS_CHINESE[0];
		return RELATIONS_CHINESE[nIndex];
	}

	/**
	 * An index outside the table sorts by downloads, the default.
	 */
	public static String OrderId2String(int nIndex) {
		if (nIndex < 0 || nIndex >= ORDERS.length)
			return ORDERS[3];
		return ORDERS[nIndex];
	}

	public static String OrderDescOrAesc(boolean bAsc) {
		return bAsc ? "asc" : "desc";
	}
}
