/*
 * Holds an ordered list of search conditions for one data type and turns it into query URLs, XML
 * and a readable summary. Rows are pulled from a list view's spinners and text fields by readData,
 * readListData or readDataEx, which write into the existing conditions by position. getFilter then
 * joins every condition that has a value into a filter clause, and getUrl or getUrlFromListView
 * put the root, type and fields before it and the order after it. The sort index and direction are
 * state shared by setOrder, getUrlFromListView and getUrl, and the summary string is cached after
 * its first build.
 */
package com.drarorel.android.data.server;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.drarorel.android.cajviewercloud.R;
import com.drarorel.android.customwidget.ListLayout;
import com.drarorel.android.util.DataQueryWebApi;
import com.drarorel.android.view.MySpinner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class CnkiServerDataSearchConditionSet {

	/**
	 * Conditions in display order, where entry i pairs with row i of the condition list. Each
	 * entry's mRelation joins it to the entry before it, so getFilter ignores the relation of the
	 * first condition it writes.
	 */
	private List<CnkiServerDataSearchCondition> mSearchConditionData;
	private int mTypeId = 0;
	private String mName;
	private int mOrder;
	private boolean mDAesc;

	/**
	 * Cached result of getSubscribeStringProcess; null means it has not been built yet.
	 */
	private String mDescriptionConditions;
	
	public CnkiServerDataSearchConditionSet() {
		
		mSearchConditionData = new ArrayList<CnkiServerDataSearchCondition>();
		
		mName = null;
		// Default sort index and direction that getUrl passes to getOrder until setOrder or
		// getUrlFromListView changes them.
		mOrder = 3;
		mDAesc = false;
		mDescriptionConditions = null;
	}
	
	public int size() 
	{
		return mSearchConditionData.size();
	}
	
	public void setOrder(int nIndex, boolean DAESC) {
		mOrder = nIndex;
		mDAesc = DAESC;
	}
	
	public String getType() {
		return CnkiServerData.search_ID2String(mTypeId);
	}
	
	public int getTypeId() {
		return mTypeId;
	}
	
	public void setTypeId(int nTypeId) {
		mTypeId = nTypeId;
	}
	
	public static String GetFields() {
		return "?fields=dc:title,cnki:issue,cnki:year,cnki:downloadedtime,dc:creator,cnki:citedtime,dc:source,dc:contributor,dc:source@py,dc:date,cnki:clccode,dc:description";
	}
	
	public static String GetOrder() {
		return "&order=cnki:downloadedtime desc";
	}
	
	/**
	 * Builds "&order=", then the field name for nIndex, a space and the direction word for DAESC,
	 * with both words taken from CnkiServerDataSearchCondition.
	 */
	public static String getOrder(int nIndex, boolean DAESC) {
		return "&order=" + CnkiServerDataSearchCondition.OrderId2String(nIndex) + " " + CnkiServerDataSearchCondition.OrderDescOrAesc(DAESC);
	}
	
	public static String GetUrlRoot() {
		return "http://api.data-service.example/data/";
	}
	
	/**
	 * Uses the fixed UPDATE_URL_ORDER and no filter, so the URL depends only on the type id.
	 */
	public static String GetUpdateUrl(int nTypeId)
	{
		return GetUrlRoot() + CnkiServerData.search_ID2String(nTypeId) + GetFields() + UPDATE_URL_ORDER;
	}
	
	public String getUrl() {
		
		// A null filter, as when no condition has a value, adds nothing here rather than text.
		String sUrl = GetUrlRoot() + getType() + GetFields() + (getFilter() != null ? getFilter() : "") + getOrder(mOrder, mDAesc);		

		return sUrl;
		
	}
	
	public String getUrlFromListView(ListView listView, int nIndex, boolean DAESC) {
		
		// The rows are read first, through getUrlFilterFromListView, so the filter matches what is
		// on screen.
		String sUrl = GetUrlRoot() + getType() + GetFields() + getUrlFilterFromListView(listView) + getOrder(nIndex, DAESC);		

		// Keeps the chosen order so a later getUrl call rebuilds the same sort.
		mOrder = nIndex;
		mDAesc = DAESC;
		
		return sUrl;
		
	}
	
	public void setName(String sName) {
		// Blank or whitespace-only names are ignored and the previous name is kept; stored names
		// are trimmed.
		String sNameNew = sName.trim();
		if (sNameNew.isEmpty() == false)
			mName = sNameNew;
	}
	
	public String getName() {
		return mName;
	}
	
	/**
	 * Index i of bBooleans is a property id: true adds one empty condition for it if none exists,
	 * and false removes every condition with it. Example: existing [1] with {true,false,true}
	 * becomes [1,0], then [0], then [0,2].
	 */
	public void setFields(Boolean[] bBooleans) {
		
		int nFields = bBooleans.length;
		
		if (nFields != 0) {
			
			for (int i=0; i<nFields; i++) 
			{
				if (bBooleans[i] == true) 
				{
					if (isContainProperty(i) == false) 
					{
						CnkiServerDataSearchCondition searchConditionData = new CnkiServerDataSearchCondition();
						searchConditionData.mProperty = i;
						mSearchConditionData.add(searchConditionData);
					}
				}
				else 
				{
					deleteByProperty(i);
				}
			}
		}
		
	}
	
	private boolean isContainProperty(int nProperty) 
	{
		boolean bResult = false;
		
		int nCount = mSearchConditionData.size();
		for (int i=0; i<nCount; i++) 
		{
			if (mSearchConditionData.get(i).mProperty == nProperty) 
			{
				bResult = true;
				break;
			}
		}
		
		return bResult;
	}
	
	public void deleteByProperty(int nProperty) 
	{
		int nCount = mSearchConditionData.size();
		// Walks backwards so that removing an entry does not shift the entries still to be
		// checked.
		for (int i=nCount-1; i>=0; i--) 
		{
			if (mSearchConditionData.get(i).mProperty == nProperty) 
			{
				mSearchConditionData.remove(i);
			}
		}
	}
	
	/**
	 * Returns the live list, not a copy, so a caller's changes affect this set.
	 */
	public List<CnkiServerDataSearchCondition> getSearchConditionData() {
		return mSearchConditionData;
	}

	/**
	 * Drops conditions with a negative property or no value, so only complete conditions are
	 * loaded.
	 */
	public void addFromLocal(CnkiServerDataSearchCondition searchConditionData) {
		if (searchConditionData.mProperty < 0 || searchConditionData.getValue() == null)
			return;
		else 
			mSearchConditionData.add(searchConditionData);
	}
	
	public void add(CnkiServerDataSearchCondition searchConditionData) {
		mSearchConditionData.add(searchConditionData);
	}
	
	public boolean subFromLast() 
	{
		boolean bResult = true;

		// Refuses to remove anything when zero or one condition remains and returns false, so at
		// least one row is kept.
		int nLastIndex = mSearchConditionData.size() - 1;
		
		if (nLastIndex <= 0)
		{
			bResult = false;
		}
		else 
		{
			mSearchConditionData.remove(nLastIndex);
		}
		
		return bResult;
	}
	
	public int readListData(ListView lvCondition) {
		
		// Expects at least as many conditions as list items, because row i writes into condition
		// i.
		int nCount = lvCondition.getCount();

		// the item count on success, -1 if an item view or condition is missing
		int nResult = nCount;

		// Carries the previous row's relation spinner: the relation picked on row i is stored in
		// condition i+1, and condition 0 keeps its own mRelation. Example: rows with relations r0,
		// r1 and r2 give condition 1 r0 and condition 2 r1, while r2 goes unused.
		int nRelationStore = -1;
		
		for (int i=0; i<nCount; i++) {
			
			View viewItem = lvCondition.getChildAt(i);
			CnkiServerDataSearchCondition condition = mSearchConditionData.get(i);
			if (viewItem == null || condition == null) {
				nResult = -1;
				break;
			}
			
			MySpinner relationSpinner = (MySpinner)viewItem.findViewById(R.id.search_senior_relation_select);
			if (nRelationStore != -1) {
				condition.mRelation = nRelationStore;
			}
			nRelationStore = relationSpinner.getCurId();

			MySpinner typeSpinner = (MySpinner)viewItem.findViewById(R.id.search_senior_type_select);
			condition.mProperty = typeSpinner.getCurId();
			
			EditText etContent = (EditText)viewItem.findViewById(R.id.search_condition_content);
			String sConditionContent = etContent.getText().toString();
			// Empty text leaves the condition's previous value as it was, unlike readData, which
			// clears it.
			if (sConditionContent != null && sConditionContent.isEmpty() == false) {
				condition.setText(etContent.getText().toString());
			}
		}
		
		return nResult;
	}
	
	public void readData(CnkiServerDataSearchConditionSet searchConditionSetSrc) {
		// Shares the source's list object rather than copying it. The order settings are not
		// taken, and the cached summary is dropped so it is rebuilt from the new conditions.
		mSearchConditionData = searchConditionSetSrc.getSearchConditionData();
		mName = searchConditionSetSrc.getName();
		mTypeId = searchConditionSetSrc.getTypeId();
		mDescriptionConditions = null;
	}
	
	public int readData(ListView lvCondition) {
		
		int nResult = 0;

		int nListItemCount = lvCondition.getCount();
		int nConditionCount = mSearchConditionData.size();
		
		// Only min(list items, conditions) rows are read, so any extra rows or conditions are left
		// untouched.
		int nCount = 0;
		if (nListItemCount > nConditionCount) {
			nCount = nConditionCount;
		} else {
			nCount = nListItemCount;
		}

		int nRelationStore = -1;
		
		for (int i=0; i<nCount; i++) {
			
			// getChildAt returns only laid-out children, so the loop stops at the first row that
			// has no view.
			View viewItem = lvCondition.getChildAt(i);
			if (viewItem == null)
				break;

			CnkiServerDataSearchCondition condition = mSearchConditionData.get(i);
			
			MySpinner relationSpinner = (MySpinner)viewItem.findViewById(R.id.search_senior_relation_select);
			if (nRelationStore != -1) {
				condition.mRelation = nRelationStore;
			}
			nRelationStore = relationSpinner.getCurId();

			MySpinner typeSpinner = (MySpinner)viewItem.findViewById(R.id.search_senior_type_select);
			condition.mProperty = typeSpinner.getCurId();
			
			EditText etContent = (EditText)viewItem.findViewById(R.id.search_condition_content);
			String sConditionContent = etContent.getText().toString(); 
			// Empty text clears the value, which makes getFilter, getConditionsXml and the summary
			// skip this condition.
			if (sConditionContent != null && sConditionContent.isEmpty() == false) {
				condition.setText(sConditionContent);
			} else 
				condition.setText(null);
		}
		
		// Always 0 as written.
		return nResult;
	}
	
	/**
	 * Reads rows the same way as readData, but from a ListLayout instead of a ListView.
	 */
	public int readDataEx(ListLayout lvCondition) {

		int nResult = 0;

		int nListItemCount = lvCondition.getCount();
		int nConditionCount = mSearchConditionData.size();
		
		int nCount =0;
		if (nListItemCount > nConditionCount) {
			nCount = nConditionCount;
		} else {
			nCount = nListItemCount;
		}

		int nRelationStore = -1;
		
		for (int i=0; i<nCount; i++) {
			
			View viewItem = lvCondition.getChildAt(i);
			if (viewItem == null)
				break;

			CnkiServerDataSearchCondition condition = mSearchConditionData.get(i);
			
			MySpinner relationSpinner = (MySpinner)viewItem.findViewById(R.id.search_senior_relation_select);
			if (nRelationStore != -1) {
				condition.mRelation = nRelationStore;
			}
			nRelationStore = relationSpinner.getCurId();

			MySpinner typeSpinner = (MySpinner)viewItem.findViewById(R.id.search_senior_type_select);
			condition.mProperty = typeSpinner.getCurId();
			
			EditText etContent = (EditText)viewItem.findViewById(R.id.search_condition_content);
			String sConditionContent = etContent.getText().toString(); 
			if (sConditionContent != null && sConditionContent.isEmpty() == false) {
				condition.setText(sConditionContent);
			} else 
				condition.setText(null);
		}

		return nResult;
	}
	
	public String getUrlFilterFromListView(ListView lvCondition) {
		
		String sFilter = null;
		
		// readData returns 0, so after the rows are read the filter comes from getFilter.
		int nReadListDataResult = readData(lvCondition);
		
		if (nReadListDataResult <= 0)
			sFilter = getFilter();
		
		return sFilter;
	}
	
	/**
	 * Writes "property eq value" for each condition that has a value, joined by each later
	 * condition's own relation, with values URL-encoded by DataQueryWebApi. Returns null for an
	 * empty list or when no value is set. Example: [A without value, B, C] gives "&filter=" +
	 * prop(B) + " eq " + enc(B) + " " + rel(C) + " " + prop(C) + " eq " + enc(C).
	 */
	public String getFilter() {
		
		int nCount = mSearchConditionData.size();

		if (nCount <= 0)
			return null;
		
		String sFilter = "&filter=";

		int nFindFirst = findFirst();
		if (nFindFirst >= nCount)
			return null;
		CnkiServerDataSearchCondition condition = mSearchConditionData.get(nFindFirst);
		sFilter += CnkiServerDataSearchCondition.condition_Index2Property(condition.mProperty);
		sFilter += " eq ";
		sFilter += DataQueryWebApi.urlEncodeToUTF8ForChinese(condition.getValue());
		
		for (int i=nFindFirst+1; i<nCount; i++) {
			condition = mSearchConditionData.get(i);
			if (condition.getValue() == null)
				continue;
			sFilter += ' ';
			sFilter += CnkiServerDataSearchCondition.condition_Index2Relation(condition.mRelation);
			sFilter += ' ';
			sFilter += CnkiServerDataSearchCondition.condition_Index2Property(condition.mProperty);
			sFilter += " eq ";
			sFilter += DataQueryWebApi.urlEncodeToUTF8ForChinese(condition.getValue());
		}
		return sFilter;
	}
	
	/**
	 * Returns the index of the first condition with a non-null value, or the list size when there
	 * is none, which callers test with >= size.
	 */
	private int findFirst() {
		int nCount = mSearchConditionData.size();
		int nCountLessSub = nCount;
		for (int i=0; i<nCount; i++) {
			CnkiServerDataSearchCondition condition = mSearchConditionData.get(i);
			if (condition.getValue() == null)
				continue;
			else {
				return i;
			}
		}
		return nCountLessSub;
	}
	
	/**
	 * Sets bSelected[property] for each condition and never clears entries, so the array must be
	 * longer than the largest property id.
	 */
	public void getFieldSelected(Boolean[] bSelected) {
		int nCount = mSearchConditionData.size();
		int nProperty;
		for (int i=0; i<nCount; i++) {
			nProperty = mSearchConditionData.get(i).mProperty;
			bSelected[nProperty] = true;
		}
	}
	
	/**
	 * Writes one condition element for each condition that has a value, each with field, operator
	 * "=", relation and value children.
	 */
	public void getConditionsXml(XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException, IOException
	{
		CnkiServerDataSearchCondition searchConditionSet;
		
		int nCount = mSearchConditionData.size();

		if (nCount <= 0) return;

		for (int i=0; i<nCount; i++) {
			searchConditionSet = mSearchConditionData.get(i);
			if (searchConditionSet.getValue() == null) continue;
			
			serializer.startTag("", "condition");
			serializer.startTag("", "field");
			serializer.text(CnkiServerDataSearchCondition.condition_Index2Property(searchConditionSet.mProperty));
			serializer.endTag("", "field");
			serializer.startTag("", "operator");
			serializer.text("=");
			serializer.endTag("", "operator");
			serializer.startTag("", "relation");
			// The relation element holds the next condition's relation, the one that links that
			// condition to this one; the last condition gets an empty relation element.
			if (i+1 < nCount) {
				serializer.text(CnkiServerDataSearchCondition.condition_Index2Relation(mSearchConditionData.get(i+1).mRelation));
			}
			serializer.endTag("", "relation");
			serializer.startTag("", "value");
			serializer.text(searchConditionSet.getValue());
			serializer.endTag("", "value");
			serializer.endTag("", "condition");
		}

	}
	
	/**
	 * Unlike getFilter, this writes every entry, including those without a value, and ignores the
	 * first entry's relation.
	 */
	public static String GetFilterExceptRead(List<CnkiServerDataSearchCondition> listSearchCondition) {

		int nCount = listSearchCondition.size();
		
		if (nCount <= 0)
			return null;
		
		String sUrl = "&filter=";

		CnkiServerDataSearchCondition condition = listSearchCondition.get(0);
		sUrl += CnkiServerDataSearchCondition.condition_Index2Property(condition.mProperty);
		sUrl += " eq ";
		sUrl += DataQueryWebApi.urlEncodeToUTF8ForChinese(condition.getValue()); 

		for (int i=1; i<nCount; i++) {
			condition = listSearchCondition.get(i);
			sUrl += ' ';
			sUrl += CnkiServerDataSearchCondition.condition_Index2Relation(condition.mRelation);
			sUrl += ' ';
			sUrl += CnkiServerDataSearchCondition.condition_Index2Property(condition.mProperty);
			sUrl += " eq ";
			sUrl += DataQueryWebApi.urlEncodeToUTF8ForChinese(condition.getValue());
		}

		return sUrl;
	}
	
	/**
	 * Built on the first call and reused until readData(CnkiServerDataSearchConditionSet) clears
	 * the cache.
	 */
	public String getSubscribeString(Context context) {
		
		if (mDescriptionConditions == null) {
			mDescriptionConditions = getSubscribeStringProcess(context); 
		}

		return mDescriptionConditions;
	}
	
	/**
	 * Same shape as getFilter but readable by people: labels come from the search_conditions_list
	 * array indexed by property, relations come from condition_Index2RelationChinese, and values
	 * are not encoded, e.g. "label:value rel label:value". Returns null when there are no
	 * conditions, the array is missing or no condition has a value.
	 */
	public String getSubscribeStringProcess(Context context) {
		
		String sDescription = null;

		int nCount = mSearchConditionData.size();

		if (nCount <= 0)
			return sDescription;
		
		Resources resources = context.getResources();
		String[] sConditions;
		try {
			sConditions = resources.getStringArray(R.array.search_conditions_list);
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
			return sDescription;
		}
		int nFisrst = findFirst();
		if (nFisrst >= nCount) 
			return sDescription;

		CnkiServerDataSearchCondition condition = mSearchConditionData.get(nFisrst);
		sDescription = sConditions[condition.mProperty] + ":" + condition.getValue();

		for (int i=nFisrst+1; i<nCount; i++) {
			condition = mSearchConditionData.get(i);
			if (condition.getValue() == null)
				continue;
			sDescription += ' ';
			sDescription +=  CnkiServerDataSearchCondition.condition_Index2RelationChinese(condition.mRelation);
			sDescription += ' ';
			sDescription +=  sConditions[condition.mProperty];
			sDescription += ':';
			sDescription +=  condition.getValue();
		}

		return sDescription;
	}
	
	@Override
	public CnkiServerDataSearchConditionSet clone() {
		
		// Each condition is cloned, so the copy can be edited without changing this set; the
		// cached summary is not copied and gets rebuilt.
		CnkiServerDataSearchConditionSet searchConditionSet = new CnkiServerDataSearchConditionSet();

		// copy list
		List<CnkiServerDataSearchCondition> listDest = searchConditionSet.getSearchConditionData();
		for (int i=0; i<mSearchConditionData.size(); i++)
		{
			listDest.add(mSearchConditionData.get(i).clone());
		}

		searchConditionSet.setTypeId(mTypeId);
		
		// copy order and asc
		searchConditionSet.setOrder(mOrder, mDAesc);
		
		if (mName != null)
			searchConditionSet.setName(mName);
		
		return searchConditionSet;
	}
	
	/**
	 * Fixed order clause that GetUpdateUrl uses in place of getOrder.
	 */
	public static final String UPDATE_URL_ORDER = "&order=" + "cnki:dec"; 
}
