/*
 * Holds a list of Journal entries loaded from a paged JSON web service or from a recommendation
 * JSON feed, and mirrors the recommendation list to an XML cache file. parseJournalJson appends
 * one page per call and advances the page counter that nextPage uses to build the next request
 * from the stored URL. parseRecommendJournalJson replaces the whole list instead. saveToCache and
 * readCache write and read the same root/items/item layout, so a saved recommendation list can be
 * reloaded later. The record count is shared by both parsers and decides when paging stops.
 */
package com.drarorel.android.data.server;

import android.util.Log;
import android.util.Xml;

import com.drarorel.android.data.RecommendationItem;
import com.drarorel.android.data.UserData;
import com.drarorel.android.util.DataQueryWebApi;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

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

public class Journals  {

	/**
	 * Total reported by the server; it starts at -1 so nextPage returns null until a parse has set
	 * it, and clear leaves it unchanged.
	 */
	private long	mRecordCount = -1;
	/**
	 * Number of pages parsed so far; nextPage asks for the page after it.
	 */
	private long	mPage        = 0;
	private String mUrl;
	private List<Journal> mData = new ArrayList<Journal>();
	private String updateTime;
	
	public Journals() {
	}
	public Journals(String sUrl) {
		mUrl = sUrl;
	}
	
	public List<Journal> getJournalData() {
		return mData;
	}
	
	/**
	 * Starts with one RecommendationItem built from (4, 1, 0), then adds one default-constructed
	 * item per held journal, so the result is always one longer than size().
	 */
	public List<RecommendationItem> getJournalData1() {
		List<RecommendationItem> listdata1 = new ArrayList<RecommendationItem>();
		RecommendationItem item1 = new RecommendationItem(4, 1, 0);
		listdata1.add(item1);
		for(Journal journal:mData) {
			RecommendationItem item = new RecommendationItem();
			listdata1.add(item);
		}
		return listdata1;
	}
	
	public void add(Journal journal) {
		mData.add(journal);
	}
	
	public void setUrl(String url) {
		mUrl = url;
	}
	
	public String getUrl() {
		return mUrl;
	}
	
	public String getUpdateTime() {
		return updateTime;
	}
	
	/**
	 * While fewer journals are held than the server reported, this builds the next page URL;
	 * otherwise it returns null. Example: with recordCount 45, 20 journals held and mPage 1, it
	 * gives mUrl + "&page=2". Once 45 are held it returns null.
	 */
	public String nextPage() {
		if (mData.size() < mRecordCount) {
			return mUrl + "&page=" + (mPage + 1);
		}
		return null;
	}
	
	public void clear(){
		mPage = 0;
		mData.clear();
	}
	
	/**
	 * Yields the same value as getjournalUrl; both give null for an index outside the list.
	 */
	public String getjournalFilter(int index) {
		String filter = null;
		Journal journal = get(index);
		if (journal != null) {
			filter = journal.getJournalUrl();
		}
		return filter;
	}
	
	public String getjournalUrl(int index) {
		String url = null;
		Journal journal = get(index);
		if (journal != null) {
			url = journal.getJournalUrl();
		}
		
		return url;
	}
	
	public boolean delete(int index){
		boolean bResult = false;
		if (index < mData.size()&&index>=0) {
			mData.remove(index);
			bResult = true;
		}
		
		return bResult;
	}
	
	public Journal get(int index){
		Journal journal = null;
		if (index < mData.size() && index >= 0) {
			journal = mData.get(index);
		}
		return journal;
	}
	
	public long getRecordCount(){
		return mRecordCount;
	}
	
	public int size(){
		return mData.size();
	}

	/**
	 * Appends the journals from one page of JSON and returns false for null, empty or unparsable
	 * text. recordCount is read as a string and converted before any journal is added, so a bad
	 * count adds nothing. A failure inside the loop keeps the journals already added but does not
	 * advance mPage. If the top-level value is not an object, nothing changes, yet true is
	 * returned.
	 */
	public boolean parseJournalJson(String sJson) {
		boolean bResult = false;
		if (sJson != null && sJson.isEmpty() == false) {
			try{
				JSONTokener jsonParser = new JSONTokener(sJson);
		    	Object obj = jsonParser.nextValue(); 
		        if (obj != null && JSONObject.class.isInstance(obj)) {
		        	JSONObject person = (JSONObject)obj;
		        	String strrecode = (String)person.getString("recordCount");
		        	mRecordCount = Integer.valueOf(strrecode);
					JSONArray arry = person.getJSONArray("store");
					int count = arry.length();
					for (int i = 0; i < count; i++) {
						Journal journal = new Journal();
						// optJSONObject gives null for an entry that is not an object, and that
						// null is handed on to Journal.parseJournalJson.
						JSONObject dataObject = arry.optJSONObject(i);
						journal.parseJournalJson(dataObject);
						add(journal);
					}
					mPage += 1;
		        }
		        bResult = true;
			}
			catch(JSONException ex){
				ex.printStackTrace();
			}
			catch(ClassCastException e){
				e.printStackTrace();
			}
			catch(NumberFormatException e){
				e.printStackTrace();
			}
		}

		return bResult;
	}
	
	/**
	 * Replaces the list only when both result and isupdate are true, and keeps updatetime for
	 * saveToCache. Any other answer returns false and keeps the current list. Each data entry
	 * contributes only its instance and title.
	 */
	public boolean parseRecommendJournalJson(String sJson){
		boolean isSucceed = false;
		if (sJson != null && sJson.isEmpty() == false) {
			try {
				JSONTokener jsonParser = new JSONTokener(sJson);
				Object obj = jsonParser.nextValue();
				if (obj != null && JSONObject.class.isInstance(obj)) {
					JSONObject person = (JSONObject) obj;
					if (person.getBoolean("result")) {
						if (person.getBoolean("isupdate")) {
							updateTime = person.getString("updatetime");
							JSONArray arry = person.getJSONArray("data");
							// The list is cleared only after updatetime and data have been read,
							// so a response lacking them leaves the old list intact. An error
							// later in the loop leaves a partly filled list.
							clear();

							int count = arry.length();
							for (int i = 0; i < count; i++) {
								JSONObject jobj = (JSONObject) arry.getJSONObject(i);
								Journal journal = new Journal();
								journal.setInstance(jobj.getString("instance"));
								journal.setJournalName(jobj
										.getString("title"));
								add(journal);
							}
							// The record count equals the list size, so nextPage returns null for
							// a recommendation list.
							mRecordCount = mData.size();
							isSucceed =true;
						}else{
							isSucceed = false;
						}
					}
				}
			} catch (JSONException ex) {
				ex.printStackTrace();
			} catch (ClassCastException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return isSucceed;
	}

	/**
	 * Writes Recommendation.xml in the recommendation cache directory as root (update-time
	 * attribute), then items (count attribute), then one item per journal holding name and
	 * instance. An empty list returns false without touching the file.
	 */
	public boolean saveToCache() {
		boolean bResult = false;
		if (mData.size() != 0) {
			File file = new File(UserData.getRecommendJournalCacheDir(),
					"Recommendation.xml");
			try {

				FileOutputStream output = new FileOutputStream(file);
				XmlSerializer serializer = Xml.newSerializer();
				OutputStreamWriter writer = new OutputStreamWriter(output);
				serializer.setOutput(writer);
				serializer.startDocument("UTF-8", true);
				serializer.startTag("", "root");
				serializer.attribute("", "update-time", updateTime);
				serializer.startTag("", "items");
				serializer.attribute("", "count",
						String.valueOf(mData.size()));

				for (int i = 0; i < mData.size(); i++) {
					serializer.startTag("", "item");
					Journal journal = mData.get(i);
					serializer.startTag("", "name");
					serializer.text(journal.getJournalName());
					serializer.endTag("", "name");
					serializer.startTag("", "instance");
					serializer.text(journal.getValue("instance").toString());
					serializer.endTag("", "instance");
					serializer.endTag("", "item");
				}
				serializer.endTag("", "items");
				serializer.endTag("", "root");
				serializer.endDocument();
				writer.close();
				output.close();
				bResult = true;
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		return bResult;
	}
	
	/**
	 * Rebuilds journals from the file that saveToCache writes, appending them to the current list
	 * rather than replacing it. It then sets the record count to the resulting size. Returns false
	 * when the file is missing or empty or when parsing fails.
	 */
	public boolean readCache() {
		File file = new File(UserData.getRecommendJournalCacheDir(),
				"Recommendation.xml");
		if (file.exists() && file.length() > 0) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Refuse DOCTYPE declarations where the parser supports it
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}
			factory.setExpandEntityReferences(false);
			try {
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document document = builder.parse(file);
				Element root = document.getDocumentElement();
				updateTime = root.getAttribute("update-time");
				Node node_items = root.getElementsByTagName("items").item(0);
				NodeList nodes = node_items.getChildNodes();
				int count = nodes.getLength();
				// Every child node of items becomes a Journal. The serializer in saveToCache
				// writes no whitespace between tags, so in a file it produced these nodes are
				// exactly the item elements.
				for(int i=0;i<count;i++){
					Node node_item = nodes.item(i);
					NodeList item_childNodes = node_item.getChildNodes();
					int n_item = item_childNodes.getLength();
					Journal journal = new Journal();
					for (int j = 0; j < n_item; j++) {
						Node node = item_childNodes.item(j);
						String sName = node.getNodeName();
						// name and description go to their setters; instance and any other tag are
						// stored under their tag name, so extra tags in the file survive as keyed
						// values.
						if (sName.equals("instance")) {
							String value = node.getTextContent();
							journal.add("instance", value);
						} else if (sName.equals("name")) {
							String value = node.getTextContent();
							journal.setJournalName(value);
						} else if (sName.equals("description")) {
							String value = node.getTextContent();
							journal.setDescription(value);
						} else {
							journal.add(sName, node.getTextContent());
						}
					}
					mData.add(journal);
				}
				mRecordCount = mData.size();
				return true;
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}else{
			Log.d("", file.getAbsolutePath()+"not exists");
		}
		return false;
	}
	
	/**
	 * An empty title adds no filter. Otherwise a dc:title like clause with the encoded title goes
	 * between the field list and the issue suffix.
	 */
	public static String getJournalsUrl(String title) {
		String sUrl = "http://api.library.example/data/journalinfo" + Journal.getJournalFieldRecommendation();
		if (!title.isEmpty()) {		
			sUrl += "&filter=dc:title like "+ DataQueryWebApi.urlEncodeToUTF8ForChinese(title);
		}
		sUrl += Journal.getJournalIssueSufixxRecommendation();
		return sUrl;
	}

	
}
