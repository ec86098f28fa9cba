/*
 * Holds one journal's metadata in a key-value map filled from a JSON response, builds the query
 * URLs for the journal, its issue list and its title pinyin, renders a multi-line description, and
 * caches the raw JSON on disk. parseJournalJson(String) walks the "store" array and passes each
 * entry to parseJournalJson(JSONObject), which stores the stripped instance id and every
 * property/value pair, then refreshes the name and description. Cover URLs, cover cache paths and
 * cache file names are all keyed by the stored instance id, so it must be set first. Issue data is
 * delegated to a JournalIssue that exists only after initJournalIssue is called.
 */
package com.drarorel.android.data.server;

import android.content.res.Resources;

import com.drarorel.android.cajviewercloud.MainActivity;
import com.drarorel.android.cajviewercloud.R;
import com.drarorel.android.data.ServerAddr;
import com.drarorel.android.data.UserData;
import com.drarorel.android.util.DataQueryWebApi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Journal {
	public static final int IMAGE_URL_SMALL = 0;
	public static final int IMAGE_URL_BIG = 1;
	/**
	 * Map key under which the instance id is stored; the parser stores it with everything up to
	 * the first colon removed.
	 */
	public final static String INSTANCE = "instance";
	/**
	 * Download status codes; the image-thread status field starts at 0, the same value as
	 * UNDOWNLOAD.
	 */
	public final static int	UNDOWNLOAD = 0;
	public final static int DOWNLOADING = 1;
	public final static int DOWNLOAD_COMPLETE = 2;
	public final static int DOWNLOAD_ERROR = 3;	
	/**
	 * Not final, so the prefix can be reassigned at runtime; getImageUrlByInstance appends the id
	 * and a size suffix to it.
	 */
	public static String IMAGE_URL_PRE = "http://api.journals.example/image/journals/"; 
	public final static String JOURNAL_URL_PRE = "http://api.journals.example/data/journalinfo";
	public final static String JOURNAL_URL_PRE_RECOMMENDATION = "http://api.journals.example/journals/highquality";
	public final static String JOURNAL_ISSUE_URL_PRE = "http://api.journals.example/data/journalsyearinfo";
	/**
	 * The requested property names are the same keys the parser later stores in mJournalData, and
	 * setDescription reads some of them.
	 */
	public final static String JOURNAL_FIELD = "?fields=dc:title,dc:title@en,dc:creator,cnki:issn,cnki:cn,dc:contributor,cnki:journalinfonewyearissue,cnki:journalinfosize,dc:language,cnki:journalinfotype,cnki:journalinfoprovince,cnki:clccode,cnki:journalinfoclasscode,dc:publisher,cnki:journalinfopublisheroutside,cnki:journalinfocbr,cnki:downloadedtime,cnki:citedtime,cnki:journalinfobroswertime,cnki:impactfactor,cnki:journalinfocompositeimpactfactor";
	public final static String JOURNAL_ISSUE_FIELD_RECOMMENDATION = "?fields=dc:title,dc:title@en,dc:creator,cnki:issn,cnki:cn,dc:contributor,cnki:journalinfosize,dc:language,cnki:impactfactor,cnki:journalinfocompositeimpactfactor,cnki:journalinfotype";
	public final static String JOURNAL_ISSUE_SUFIXX_RECOMMENDATION = "&order=cnki:journalinfoqualityorder desc";
	/**
	 * 24 * 3600 * 1000 = 86,400,000 ms, one day; the product still fits in int before widening to
	 * long.
	 */
	public final static long JOURNAL_COVER_UPDATE_INTERVAL = 24*3600*1000; 
	final String JOURNAL_ISSUE_FIELD = "?fields=cnki:journalsyearinfoyear,cnki:journalsyearinfoissue,cnki:journalsyearinfoyearissue";
	final String JOURNAL_PY_FIELD = "?fields=dc:title@py";
	/**
	 * Descending year-issue order makes the first year and first issue that JournalIssue records
	 * the latest ones; size caps the rows returned.
	 */
	final String JOURNAL_ISSUE_SUFIXX = "&order=cnki:journalsyearinfoyearissue desc&size=1000";
	private String mJournalName = "";
	/**
	 * Null means not known yet; getJournalNamePY fills it from the instance id on demand.
	 */
	private String mJournalNamePY = null;
	private String mDescription = "";
	private Map<String, Object> mJournalData = new HashMap<String, Object>();
	private JournalIssue mJournalIssue = null;
	private int mImageUrlThreadSatatus = 0;
	private boolean mIsLoad = false;
	public Journal() {
	}
	public Journal(String journal) {
		setJournalName(journal);
	}
	public void setInstance(String instance) {
		mJournalData.put(INSTANCE, instance);
	}	
	public static String getJournalRecommendationUrl(){
		String url = ServerAddr.URL_USER_TOKEN_CLOUD + "/recommend/get";
		return url;
	}
	public String getRecommendationJournalInfoUrl(){
		String url = JOURNAL_URL_PRE + "/" + mJournalData.get("instance") + JOURNAL_ISSUE_FIELD_RECOMMENDATION;
		return url;
	}
	public String getJournalUrl(){
		String url = JOURNAL_URL_PRE + "/" + getJournalNamePY() + JOURNAL_FIELD;
		return url;
	}	
	public static String getJournalField(){
		return JOURNAL_FIELD;
	}	
	public static String getJournalFieldRecommendation(){
		return JOURNAL_ISSUE_FIELD_RECOMMENDATION;
	}
	public String getJournalFilter(){
		String url = "&filter=dc:title eq " + DataQueryWebApi.urlEncodeToUTF8ForChinese(mJournalName);
		return url;				
	}
	public String getJournalFilter(String sYearIssue){
		// Matches by title pinyin plus an encoded year-issue string; getJournalNamePY may fill the
		// pinyin from the instance id.
		String url = "&filter=dc:source@py eq " + getJournalNamePY() + " and cnki:yearissue eq " + DataQueryWebApi.urlEncodeToUTF8ForChinese(sYearIssue);
		return url;				
	}	
	public String getJournalIssuePyFilter() {
		// Reads the field directly without the instance fallback; getJournalIssueUrl calls
		// getJournalNamePY first, so the field is filled before this runs.
		return mJournalNamePY == null ? null: "&filter=dc:title@py eq " + mJournalNamePY;
	}
	/**
	 * Filters by pinyin when it is known (directly or through the instance id), otherwise by
	 * encoded title.
	 */
	public String getJournalIssueUrl(){
		return getJournalNamePY() != null ? 
				JOURNAL_ISSUE_URL_PRE + getJournalIssueField() + getJournalIssuePyFilter() + getJournalIssueSufixx() :
					getJournalIssueUrlByTitle();
	}	
	public String getJournalIssueUrlByTitle(){
		String url = JOURNAL_ISSUE_URL_PRE + getJournalIssueField() + getJournalIssueFilter() + getJournalIssueSufixx();		
		return url;
	}
	public String getTitlePyUrl() {
		return JOURNAL_ISSUE_URL_PRE + getJournalTitlePyField() + getJournalFilter() + getJournalIssueSufixxRecommendation();
	}
	public String getJournalTitlePyField() {
		return JOURNAL_PY_FIELD;
	}
	public String getJournalIssueField() {
		return JOURNAL_ISSUE_FIELD;
	}
	public String getJournalIssueSufixx() {
		return JOURNAL_ISSUE_SUFIXX;
	}
	public static String getJournalIssueSufixxRecommendation() {
		return JOURNAL_ISSUE_SUFIXX_RECOMMENDATION;
	}
	public String getJournalIssueFilter() {
		return getJournalFilter();
	}
	public void setJournalName(String name) {
		mJournalName = name;
	}
	public String getJournalName() {
		return mJournalName;
	}
	public void setJournalNamePY(String namePY) {
		mJournalNamePY = namePY;
	}	
	/**
	 * The first call with no pinyin but an instance id copies the id into the field, so a later
	 * change of the instance does not change the pinyin.
	 */
	public String getJournalNamePY() {
		if (mJournalNamePY == null){
			Object obj =  mJournalData.get(INSTANCE);
			if (obj != null){
				mJournalNamePY = obj.toString();
				return mJournalNamePY;
			}
			else
				return null;
		}
		else
			return mJournalNamePY;
	}
	public Object getValue(String key){
		return mJournalData.get(key);
	}
	public void setDescription(String description) {
		mDescription = description;
	}	
	/**
	 * Builds up to eight "label: value" lines in fixed order, labels taken from a resource array
	 * that needs at least eight entries; missing or empty values are skipped. Only the creator
	 * line has no leading newline, so when it is absent the text starts with a newline.
	 */
	public void setDescription(){
		Resources res = MainActivity.GetResourcesStatic();
		String[] fields = res.getStringArray(R.array.journal_desc_fields);
		StringBuffer s = new StringBuffer();
		Object obj =  mJournalData.get("dc:creator");
		if (obj != null){
			String sValue = obj.toString();
			if (!sValue.isEmpty())
				s.append(String.format("%s: %s", fields[0], sValue));				
		}
		obj =  mJournalData.get("cnki:journalinfotype");
		if (obj != null){
			String sValue = obj.toString();
			if (!sValue.isEmpty())
				s.append(String.format("\n%s: %s", fields[1], sValue));				
		}			
		obj =  mJournalData.get("dc:language");
		if (obj != null){
			String sValue = obj.toString();
			if (!sValue.isEmpty())
				s.append(String.format("\n%s: %s", fields[2], sValue));				
		}			
		obj =  mJournalData.get("cnki:journalinfosize");
		if (obj != null){
			String sValue = obj.toString();
			if (!sValue.isEmpty())
				s.append(String.format("\n%s: %s", fields[3], sValue));				
		}
		obj =  mJournalData.get("cnki:issn");
		if (obj != null){
			String sValue = obj.toString();
			if (!sValue.isEmpty())
				s.append(String.format("\n%s: %s", fields[4], sValue));				
		}
		obj =  mJournalData.get("cnki:cn");
		if (obj != null){
			String sValue = obj.toString();
			if (!sValue.isEmpty())
				s.append(String.format("\n%s: %s", fields[5], sValue));				
		}
		obj =  mJournalData.get("cnki:impactfactor");
		if (obj != null){
			String sValue = obj.toString();
			if (!sValue.isEmpty())
				s.append(String.format("\n%s: %s", fields[6], sValue));				
		}
		obj =  mJournalData.get("cnki:journalinfocompositeimpactfactor");
		if (obj != null){
			String sValue = obj.toString();
			if (!sValue.isEmpty())
				s.append(String.format("\n%s: %s", fields[7], sValue));				
		}								
		mDescription = s.toString();
	}	
	/**
	 * Keeps the first two lines: "A\nB\nC" gives "A\nB", while one or two lines come back whole.
	 */
	public String getDescriptionShort(){
		int index = mDescription.indexOf('\n', 0);
		if (index == -1)
			return mDescription;
		index = mDescription.indexOf('\n', index + 1);	
		return index == -1 ? mDescription : mDescription.substring(0, index);			
	}	
	public String getDescription() {
		return mDescription;
	}	
	public String getCoverFileName(){
		// The instance id must be set, or toString on the null map value throws
		// NullPointerException.
		return mJournalData.get(INSTANCE).toString() + ".jpg";
	}
	public void add(String key, Object value) {
		mJournalData.put(key, value);	
	}	
	public Map<String, Object> getJournalData(){
		return mJournalData;
	}
	/**
	 * Every "store" entry writes into the same map, so a later entry overwrites earlier keys. A
	 * top-level value that is not an object returns true without loading anything; null, empty or
	 * malformed JSON returns false.
	 */
	public boolean parseJournalJson(String sJson){
		if (sJson == null || sJson.isEmpty())
			return false;
		try{	
			JSONTokener jsonParser = new JSONTokener(sJson);
			Object obj = jsonParser.nextValue();
			if (obj != null && JSONObject.class.isInstance(obj)){
				JSONObject person = (JSONObject) obj;		
				JSONArray arry = person.getJSONArray("store");		                        
				int count = arry.length();
				for(int i=0; i<count; i++){
					JSONObject dataObject = arry.optJSONObject(i); 
					parseJournalJson(dataObject);
				}
				// Rebuilds the description after all entries are merged and marks the journal
				// loaded.
				setDescription();
				mIsLoad = true;
				return true;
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
	/**
	 * The instance id wins over the pinyin; with id "ABCD" and IMAGE_URL_BIG the result is the
	 * prefix plus "ABCD/big". An unknown type adds no suffix, and with neither id nor pinyin the
	 * result is null.
	 */
	public String getImageUrlByInstance(int nType) {
		String sUrl = null;
		Object obj =  mJournalData.get(INSTANCE);
		if (obj != null){
			sUrl = IMAGE_URL_PRE + obj.toString();
		}
		else{
			if (getJournalNamePY() == null)
				return null;
			sUrl = IMAGE_URL_PRE + getJournalNamePY();
		}
		switch (nType) {
		case IMAGE_URL_SMALL:
			sUrl += "/small";
			break;
		case IMAGE_URL_BIG:
			sUrl += "/big";
			break;
		default:
			break;
		}
		return sUrl;
	}
	/**
	 * Small covers map to "<id>.jpg" and big ones to "<id>_big.jpg" in the cover cache directory;
	 * other types give null. The instance id is required.
	 */
	public String getJournalCoverCachePathName(int nType) {
		String path = null;
		switch (nType) {
		case IMAGE_URL_SMALL:			
			path = UserData.getCoverCacheDir() + "/" + mJournalData.get(INSTANCE).toString() + ".jpg";
			break;
		case IMAGE_URL_BIG:
			path = UserData.getCoverCacheDir() + "/" + mJournalData.get(INSTANCE).toString() + "_big" + ".jpg";
			break;
		default:
			break;
		}
		return path;
	}
	public int getImageUrlThreadStatus() {
		return mImageUrlThreadSatatus;
	}
	public void setImageUrlthreadStatus(int status) {
		mImageUrlThreadSatatus = status;
	}
	public boolean parseJournalJson(JSONObject dataObject){
		try{
			String sInstance = dataObject.getString("instance");
			// "x:ABCD" becomes "ABCD"; with no colon indexOf gives -1 and substring(0) keeps the
			// whole string.
			int index = sInstance.indexOf(":");
			sInstance = sInstance.substring(index + 1);
			add(INSTANCE, sInstance);
			JSONArray valuearray = dataObject.optJSONArray("data"); 
            int n_ItemCount = valuearray.length();
            for (int j=0; j<n_ItemCount; j++)
            {
            	JSONObject value = valuearray.optJSONObject(j);
            	String srdfProperty = value.getString("rdfProperty");
            	String sValue = value.getString("value");
            	// Title and source keep their plain key only for lang "cn"; lang "en" turns
            	// "dc:title" into "dc:title@en", the key the field list asks for.
            	if (isQueryLang(srdfProperty)){
            		String sLan = value.getString("lang");
            		if (!sLan.equals("cn"))
            			srdfProperty += '@' + sLan;
            	}
            	add(srdfProperty, sValue);
    		}
    		
    		// The name changes only when a plain (cn) title was stored, including one left from an
    		// earlier entry.
    		Object obj =  mJournalData.get("dc:title");
			if (obj != null)
				mJournalName = obj.toString();
			setDescription();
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
	/**
	 * Throws NullPointerException unless initJournalIssue has run; only issueSize guards against
	 * that.
	 */
	public boolean parseJournalIssueJson(String sJson){
		return mJournalIssue.parseJournalIssueJson(sJson);
	}
	public boolean isQueryLang(String rdfProperty){
		return rdfProperty.equals("dc:source") || rdfProperty.equals("dc:title");
	}
	public void initJournalIssue() {
		mJournalIssue = new JournalIssue();
	}	
	public int issueSize() {
		return mJournalIssue == null ? 0 : mJournalIssue.size();
	}
	public int getYear(int index) {
		return mJournalIssue.getYear(index);	
	}
	public List<Integer> getYearInfo(){
		return mJournalIssue.getYearInfo();
	}
	public JournalIssue getJournalIssue(){
		return mJournalIssue;
	}
	public String getJournalCurrentIssue(){
		return mJournalIssue.getJournalCurrentIssue();
	}
	public JournalIssue.Issue getJournalLatestIssue(){
		return mJournalIssue.getJournalLatestIssue();
	}
	public int getJournalLatestYear(){
		return mJournalIssue.getJournalLatestYear();
	}
	public String getJournalIssueSearchUrl(String sYearIssue) {
		// The search URL combines parts from CnkiServerDataSearchConditionSet with this journal's
		// pinyin and year-issue filter.
		String url = CnkiServerDataSearchConditionSet.GetUrlRoot() +
				"journals" + CnkiServerDataSearchConditionSet.GetFields() + 
				getJournalFilter(sYearIssue) + CnkiServerDataSearchConditionSet.GetOrder() ;
		return url;
	}
	public int detailDataSize(){
		return mJournalData == null ? 0 : mJournalData.size();
	}
	/**
	 * Writes the JSON as UTF-8 to "<instance>.json" in the journal cache directory, replacing any
	 * older file. The stream is closed in finally, and an I/O error returns false.
	 */
	public boolean saveToCache(String json) {
		String path = UserData.getJournalCacheDir();
		Object obj =  mJournalData.get(INSTANCE);
		String fileName = String.format("%s.json", obj.toString());
		File file = new File(path, fileName);	
		try {
			FileOutputStream outputStream = new FileOutputStream(file);
			try {
				outputStream.write(json.getBytes(Charset.forName("UTF-8")));
			} finally {
				outputStream.close();
			}
			return true;	
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch(IOException e){
			e.printStackTrace();
		}
		return false;
	}
	public boolean isLoad() {
		return mIsLoad;
	}
	/**
	 * A missing or empty file has length 0 and returns false. Otherwise the whole file is read
	 * into one buffer and parsed, and true is returned once reading succeeds, whatever the parse
	 * result.
	 */
	public boolean readFromCache() {
		String path = UserData.getJournalCacheDir();
		Object obj =  mJournalData.get(INSTANCE);
		String fileName = String.format("%s.json", obj.toString());
		File file = new File(path, fileName);
		long len = file.length();
		if (len > 0){
			try {
				FileInputStream fs = new FileInputStream(file);
				try {
					byte[] buf = new byte[(int) len];
					fs.read(buf);
					String sJson = new String(buf, "UTF-8");
					parseJournalJson(sJson);
				} finally {
					fs.close();
				}
				mIsLoad = true;
				return true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch(IOException e){
				e.printStackTrace();
			}
		}
		return false;
	}
}
