/*
 * Groups a journal's issues by year as parsed from an issue-list JSON response. mYear keeps each
 * year once, in first-seen order, and mIssueMap keeps each year's issues in arrival order. With
 * the response sorted newest first, index 0 of both is the latest year and issue, which the
 * getters rely on.
 */
package com.drarorel.android.data.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JournalIssue {
	private Map<Integer, List<Issue>> mIssueMap = new HashMap<Integer, List<Issue>>();
	private List<Integer> mYear = new ArrayList<Integer>();	

	/**
	 * Example: adding "2020" a, then "2020" b, then "2019" c gives years [2020, 2019] and 2020 →
	 * [a, b]. A null or non-numeric year throws NumberFormatException.
	 */
	public void add(String sYear, Issue issue) {
		List<Issue> vec =  mIssueMap.get(Integer.valueOf(sYear));
		if (vec == null){
			vec = new ArrayList<Issue>();
			vec.add(issue);
			int nYear = Integer.valueOf(sYear);
			mIssueMap.put(nYear, vec);
			mYear.add(nYear);
		}
		else{
			vec.add(issue);	
		}
	}

	public int size() {
		return mIssueMap.size();
	}
	
	public List<Integer> getYearInfo(){
		return mYear;
	}
	
	/**
	 * Out-of-range indexes return -1 instead of throwing.
	 */
	public int getYear(int index) {
		return index < mYear.size() && index >= 0 ? mYear.get(index) : -1;
	}

	public List<Issue> getYearData(int nYear) {
		return mIssueMap.get(nYear);
	}

	/**
	 * Inner class, so it needs an enclosing JournalIssue; it keeps only the issue and year-issue
	 * properties and ignores others.
	 */
	public class Issue{
		public String mIssue = null;
		public String mYearIssue = null;
		
		void add(String sRdf, String sValue) {
			if (sRdf.equals("cnki:journalsyearinfoissue"))
				mIssue = sValue;
			else if (sRdf.equals("cnki:journalsyearinfoyearissue"))
				mYearIssue = sValue;
		}
		
	}

	/**
	 * Year-issue string of the first issue of the first year seen, or null when no years are
	 * stored.
	 */
	public String getJournalCurrentIssue() {
		if (mYear.size() > 0){
			List<Issue> list = mIssueMap.get(mYear.get(0));
			if (list.size() > 0)
				return list.get(0).mYearIssue;
		}
		return null;
	}
	
	public Issue getJournalLatestIssue(){
		if (mYear.size() > 0){
			List<Issue> list = mIssueMap.get(mYear.get(0));
			if (list.size() > 0)
				return list.get(0);
		}
		return null;
	}
	
	public int getJournalLatestYear() {		
		return mYear.size() > 0 ? mYear.get(0) : -1;
	}
	
	public boolean parseJournalIssueJson(String sJson) {
		if (sJson == null || sJson.isEmpty())
			return false;
		try{	
			JSONTokener jsonParser = new JSONTokener(sJson);
			Object obj = jsonParser.nextValue();
			if (obj != null && JSONObject.class.isInstance(obj)){
				JSONObject person = (JSONObject) obj;		
				// The value is discarded, but a missing "recordCount" throws JSONException, so the
				// parse returns false.
				person.getString("recordCount");
				JSONArray arry = person.getJSONArray("store");		                        
				int count = arry.length();
				for(int i=0; i<count; i++){
					JSONObject dataObject = arry.optJSONObject(i); 
					JSONArray valuearray = dataObject.optJSONArray("data"); 				       
		            String sYear = null;
					Issue issue = new Issue();
					int n_ItemCount = valuearray.length();
					for (int j=0; j<n_ItemCount; j++)
		            {
		            	JSONObject value = valuearray.optJSONObject(j);
		            	String srdfProperty = value.getString("rdfProperty");
		            	String sValue = value.getString("value");
		            	// The year property picks the group; every other property goes to the
		            	// issue. An entry with no year ends in NumberFormatException, and issues
		            	// added before it remain.
		            	if (srdfProperty.equals("cnki:journalsyearinfoyear"))
		            		sYear = sValue;
		            	else
		            		issue.add(srdfProperty, sValue);
		    		}
					add(sYear, issue);
				}
			}
			return true;
		}catch (JSONException ex){
			ex.printStackTrace();
		}
		catch (ClassCastException e){
			e.printStackTrace();
		}
		catch (NumberFormatException e){
			e.printStackTrace();
		}
		return false;
	}
}
