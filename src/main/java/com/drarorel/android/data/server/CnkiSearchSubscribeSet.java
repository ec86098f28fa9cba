/*
 * Holds the user's subscriptions in one ordered list, with a sync timestamp beside them. Each
 * subscription is either a journal or a saved set of search conditions. The adds that take a
 * timestamp flag, both deletes and modify mark the set modified, stamp the sync time and call the
 * main activity's sync utility. The plain add used while loading does none of this.
 * saveSubscribeSetToLocal writes the set as an XML root/items/item document, and one shared DOM
 * reader rebuilds it from a file, a stream or a string by appending into the set it is given.
 * Listeners are told of changes only through the separate message methods.
 */
package com.drarorel.android.data.server;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.drarorel.android.cajviewercloud.MainActivity;
import com.drarorel.android.util.GeneralUtil;

import java.io.CharArrayReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

public class CnkiSearchSubscribeSet {
	private static final String TAG = "CnkiSearchSubscribeSet";
	public static final String SUBSCRIBE = "Subscribe";
	public static final String SHARE_XML_NAME = "subscribe.xml";
	/**
	 * Filtered views that getJournalSetList and getSearchSetList rebuild on every call. The same
	 * list objects are reused, so a list handed out earlier changes when its getter runs again.
	 */
	private List<CnkiSubscribeItem> journalSet;
	private List<CnkiSubscribeItem> searchSet;
	/**
	 * Master list in insertion or date order; every index-based accessor and the XML writer read
	 * from it.
	 */
	private List<CnkiSubscribeItem> mSubscribeData = new ArrayList<CnkiSubscribeItem>();
	/**
	 * Sync time is kept as milliseconds and as a formatted string; both setSyncTime overloads
	 * write both fields so they stay in step.
	 */
	private long mSyncTime = 0;
	private String synctime;
	/**
	 * Set to true by timestamped adds, both deletes and modify; only setModified sets it back.
	 */
	private boolean modified = false;
	/**
	 * Returns the field itself, so edits made through this list skip the modified flag and the
	 * sync call.
	 */
	public List<CnkiSubscribeItem> getSubscribeData() {
		return mSubscribeData;
	}
	private class SortSubscribes implements Comparator<CnkiSubscribeItem>{

		@Override
		public int compare(CnkiSubscribeItem lhs, CnkiSubscribeItem rhs) {
			// Orders by date ascending using explicit comparisons of the long values, not a
			// subtraction narrowed to int, so large differences cannot overflow.
			return (lhs.getDate() > rhs.getDate()) ? 1 : (
					(lhs.getDate() < rhs.getDate()) ? -1 : 0);
		}
		
	}
	
	/**
	 * A search with a name already in the set is rejected with false, and the set is left
	 * unchanged.
	 */
	public boolean add(CnkiServerDataSearchConditionSet searchCondtion,boolean IsAddTime){
		if (findBySearchName(searchCondtion.getName())!=null) {
			return false;
		}
		CnkiSubscribeItem subcribe = new CnkiSubscribeItem();
		subcribe.setSearchCondition(searchCondtion);
		mSubscribeData.add(subcribe);
		// With the flag false the item is only appended: no date is set here, the set is not
		// marked modified and no sync is started.
		if(IsAddTime){
			subcribe.setDate(System.currentTimeMillis());
			setSyncTime(System.currentTimeMillis());
			modified = true;
			MainActivity.GetSyncUtility().doSyncSubscrible();
		}
		return true;
	}
	
	public boolean isModified()
	{
		return modified;
	}
	
	public int size(){
		return mSubscribeData.size();	
	}
	
	public List<CnkiSubscribeItem> getJournalSetList()
	{
		if (journalSet == null){
			journalSet = new ArrayList<CnkiSubscribeItem>();
		}
		else{
			journalSet.clear();
		}
		for( CnkiSubscribeItem subscribe : mSubscribeData)
		{
			// Type 0 marks a journal subscription and every other value goes to the search list,
			// so the two lists together cover every item.
			if( subscribe.getType() == 0)
			{
				journalSet.add(subscribe);
			}
		}	
		return journalSet;
	}
	
	public List<CnkiSubscribeItem> getSearchSetList()
	{
		if (searchSet == null){
			searchSet = new ArrayList<CnkiSubscribeItem>();
		}
		else{
			searchSet.clear();
		}
		for( CnkiSubscribeItem subscribe : mSubscribeData)
		{
			if( subscribe.getType() != 0)
			{
				searchSet.add(subscribe);
			}
		}	
		return searchSet;
	}
	
	/**
	 * Duplicates are found by journal name alone; a journal with the same name but a different
	 * instance is still rejected.
	 */
	public boolean add(Journal journal,boolean IsAddTime){
		if (findByJournalName(journal.getJournalName())!=null) {
			return false;
		}
		CnkiSubscribeItem subcribe = new CnkiSubscribeItem();
		subcribe.setJournal(journal);
		mSubscribeData.add(subcribe);
		if(IsAddTime){
			subcribe.setDate(System.currentTimeMillis());
			setSyncTime(System.currentTimeMillis());
			modified = true;
			MainActivity.GetSyncUtility().doSyncSubscrible();
		}
		return true;
	}
	
	/**
	 * Appends with no duplicate check and leaves the modified flag and sync time alone;
	 * readFromDocument loads every item through this method.
	 */
	public void add(CnkiSubscribeItem subscribe)
	{
		mSubscribeData.add(subscribe);
	}
	
	//按照时间排序
	public void sortByDate(){ 
		// Collections.sort is stable, so items with equal dates keep their current relative order.
		Collections.sort(mSubscribeData, new SortSubscribes()); 
	}
	
	//顺序查找按时间需要插入的点的位置(插入点升序由小到大)，找不到返回-1
	public int binarySerach(CnkiSubscribeItem subscribe){
		int count = mSubscribeData.size();
		//若新插入数字比最后一位大、自动插入
		for (int i = 0; i < count; i++) 
		{
			if (mSubscribeData.get(i).getDate() > subscribe.getDate()) 
				return i; 
		}
		return -1;
	}
	//插入按时间排序直接插入的基本结构
	public void insertByDate(CnkiSubscribeItem subscribe)
	{
		// A result of -1 means no later item exists, so the item goes at the end and ascending
		// order is kept if the list was already sorted.
		int position = binarySerach(subscribe);
		if (position != -1) {
			mSubscribeData.add(position, subscribe);
		} else {
			mSubscribeData.add(subscribe);
		}
	}
	
	//拷贝n个CnkiSubscribeItem，并按时间排序
	public void initialByDateSort(CnkiSearchSubscribeSet set){
		// Items are appended after any existing entries, and the whole list is then sorted,
		// existing entries included.
		int count = set.size();
		for (int i = 0; i < count; i++) {
			mSubscribeData.add(set.get(i));
		}
		this.sortByDate();
	}
	
	//插入一个按时间排序的n个CnkiSubscribeItem
	public void insertSetByDate(CnkiSearchSubscribeSet set){
		// Each item is placed with its own scan, so the result stays sorted only if this list was
		// sorted beforehand.
		int count = set.size();
		for (int i = 0; i < count; i++) {
			insertByDate(set.get(i));
		}
		
	}
	
	public void setSyncTime(long time){
		mSyncTime = time;
		// Keeps the string form derived from the millisecond value.
		synctime = GeneralUtil.TimeLongToString(time);
	}
	
	public void  setSyncTime(String time)
	{
		Log.d(TAG, "setSyncTime "+time);
		synctime = time;
		// The reverse of the long overload: the string is stored as given and parsed for the
		// millisecond field.
		mSyncTime = GeneralUtil.TimeStringToLong(time);
	}
	
	public void setModified(boolean value)
	{
		modified = value;
	}
	
	public long getSyncTimeLong()
	{
		return mSyncTime;
	}
	
	public String getSyncTime()
	{
		return synctime;
	}
	
	/**
	 * Returns the journal of the first journal item whose name matches exactly, or null if none
	 * does.
	 */
	public Journal findByJournalName(String sTitle)
	{
		int count = mSubscribeData.size();
		for( int i = 0; i < count; i++)
		{
			CnkiSubscribeItem subscribe = mSubscribeData.get(i);
			if( subscribe.isJournal() && subscribe.getJournalName().equals(sTitle))
			{
				return subscribe.getJournal();
			}
		}
		
		return null;
	}
	
	/**
	 * Like findByJournalName but matches on the journal instance, the value the XML writer stores
	 * under key.
	 */
	public Journal findByJournalInstance(String instance)
	{
		int count = mSubscribeData.size();
		for( int i = 0; i < count; i++)
		{
			CnkiSubscribeItem subscribe = mSubscribeData.get(i);
			if( subscribe.isJournal() && subscribe.getJournalInstance().equals(instance))
			{
				return subscribe.getJournal();
			}
		}
		
		return null;
	}
	
	
	/**
	 * Only search items are compared; a journal with the same name is never returned here.
	 */
	public CnkiServerDataSearchConditionSet findBySearchName(String sTitle)
	{
		int count = mSubscribeData.size();
		for( int i = 0; i < count; i++)
		{
			CnkiSubscribeItem subscribe = mSubscribeData.get(i);
			if( subscribe.isSearch() && subscribe.getSearchName().equals(sTitle))
			{
				return subscribe.getSearchCondition();
			}
		}
		
		return null;
	}
	
	public void clear()
	{
		mSubscribeData.clear();
	}
	
	public String getSubscribeFilter(int index)
	{
		CnkiSubscribeItem subcribe = mSubscribeData.get(index);
		String filter = subcribe.getFilterString();
		return filter;
	}
	
	public String getSubscribeString(int index, Context context)
	{
		CnkiSubscribeItem subcribe = mSubscribeData.get(index);
		String subscribeString = subcribe.getSubscribeString(context);
		return subscribeString;
	}

	public String getSubscribeUrl(int index)
	{
		CnkiSubscribeItem subcribe = mSubscribeData.get(index);
		String url = subcribe.getSubscribeUrl();
		return url;
	}
	
	public int getSubscribeTypeId(int index)
	{
		CnkiSubscribeItem subcribe = mSubscribeData.get(index);
		return subcribe.getSearchTypeId();
	}
	
	public String getSubscribeType(int index)
	{
		CnkiSubscribeItem subcribe = mSubscribeData.get(index);
		return subcribe.getSearchType();
	}
	
	public boolean delete(int index)
	{
		// An index at or beyond the size returns false with no side effects.
		if( index >= mSubscribeData.size())
		{
			return false;
		}
		// The set is marked modified and its sync time stamped before the item is removed, and the
		// sync call comes only after the removal.
		modified = true;
		setSyncTime(System.currentTimeMillis());
		mSubscribeData.remove(index);
		MainActivity.GetSyncUtility().doSyncSubscrible();
		return true;
	}
	
	
	public boolean delete(CnkiSubscribeItem subscribe)
	{
		// The item is located through indexOf, which compares with equals, and the actual removal
		// is left to delete(int).
		int index = mSubscribeData.indexOf(subscribe);
		if( index != -1 )
		{
			return delete(index);
		}
		return false;	
	}
	
	/**
	 * Does not touch the list or the item passed in; it only marks the set modified, stamps the
	 * sync time and starts a sync after the caller has changed the item.
	 */
	public void modify(CnkiSubscribeItem subscribe)
	{
		modified = true;
		setSyncTime(System.currentTimeMillis());
		MainActivity.GetSyncUtility().doSyncSubscrible();
	}
	
	public CnkiSubscribeItem get(int index)
	{
		// Returns null rather than throwing for an index past the end.
		if( index >= mSubscribeData.size())
		{
			return null;
		}
		return mSubscribeData.get(index);
		
	}
	
	public static boolean saveSubscribeSetToLocal(String sPath, CnkiSearchSubscribeSet set)
	{
		XmlSerializer serializer;
		FileOutputStream fout = null;
		try {
				fout = new FileOutputStream(sPath);
				serializer = Xml.newSerializer();
	            OutputStreamWriter writer = new OutputStreamWriter(fout);
	            serializer.setOutput(writer);
	            serializer.startDocument("UTF-8", true);
	            serializer.startTag("", "root");
	            // Both synctime and updatetime carry the same millisecond value.
	            serializer.attribute("", "synctime", Long.valueOf(set.getSyncTimeLong()).toString());
	            serializer.attribute("", "updatetime", Long.valueOf(set.getSyncTimeLong()).toString());
	            serializer.startTag("", "items");
	            serializer.attribute("", "totalcount", Integer.valueOf(set.size()).toString());
	            for (int i = 0; i < set.size(); i++) {
					CnkiSubscribeItem subscribe =set.get(i);
					serializer.startTag("", "item");
	            // The branch is chosen by whether the item has a journal, not by getType. Journals
	            // are written with subscribetype 1 and everything else with 2, the two codes
	            // readFromDocument recognises.
	            if (subscribe.getJournal() != null) {//期刊订阅
	                serializer.startTag("", "subscribetype");
					serializer.text("1");
					serializer.endTag("", "subscribetype");
					serializer.startTag("", "name");
					serializer.text(subscribe.getJournalName());
					serializer.endTag("", "name");
					serializer.startTag("", "uri");
					serializer.text("journals");
					serializer.endTag("", "uri");
					serializer.startTag("", "key");
					// The journal's instance value is stored under key; on reading, key is copied
					// back into both the instance and the name PY of the journal.
					serializer.text(subscribe.getJournal().getValue("instance").toString());
					serializer.endTag("", "key");
					serializer.startTag("", "date");
					serializer.text(Long.valueOf(subscribe.getDate()).toString());
					serializer.endTag("", "date");
					serializer.startTag("", "description");
					serializer.text(subscribe.getJournalDescription());
					serializer.endTag("", "description");
					// A journal is written as one condition, source = its name joined with and, so
					// it has the same shape as a search subscription.
					serializer.startTag("", "conditions");
					serializer.startTag("", "condition");
						serializer.startTag("", "field");
						serializer.text("source");
						serializer.endTag("", "field");
						serializer.startTag("", "operator");
						serializer.text("=");
						serializer.endTag("", "operator");
						serializer.startTag("", "relation");
						serializer.text("and");
						serializer.endTag("", "relation");
						serializer.startTag("", "value");
						serializer.text(subscribe.getJournalName());
						serializer.endTag("", "value");
					serializer.endTag("", "condition");
					serializer.endTag("", "conditions");
	            } else {//其他类型检索订阅
                    serializer.startTag("", "subscribetype");
					serializer.text("2");
					serializer.endTag("", "subscribetype");
					serializer.startTag("", "name");
					serializer.text(subscribe.getSearchName());
					serializer.endTag("", "name");
					serializer.startTag("", "uri");
					serializer.text(subscribe.getSearchType());
					serializer.endTag("", "uri");
					// Key and description are written empty for searches, so every item carries
					// the same child elements.
					serializer.startTag("", "key");
					serializer.endTag("", "key");
					serializer.startTag("", "date");
					serializer.text(Long.valueOf(subscribe.getDate()).toString());
					serializer.endTag("", "date");
					serializer.startTag("", "description");
					serializer.endTag("", "description");
					
					serializer.startTag("", "conditions");
					// The item writes its own condition elements into the serializer while the
					// conditions tag is open, so the start and end tags must stay around this
					// call.
					subscribe.getSearchConditionsXml(serializer);
					serializer.endTag("", "conditions");
					
				}
	            serializer.endTag("", "item");
	            }
	            serializer.endTag("", "items");
	            serializer.endTag("", "root");
	            serializer.endDocument();
	            // Closing the writer flushes its buffered characters into the file; without this
	            // the end of the document could be lost.
	            writer.close();
	            fout.close();
	            return true;
		} catch (Exception e) {
			e.printStackTrace();
			if (fout != null) {
				try {
					fout.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			return false;
		}
		
	}
	
	//创建不加载外部实体的解析工厂
	private static DocumentBuilderFactory newDocumentBuilderFactory()
	{
		DocumentBuilderFactory domfac = DocumentBuilderFactory.newInstance();
		try {
			domfac.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domfac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// 解析器不支持该特性时保持默认设置
		}
		return domfac;
	}
	
	private static boolean readFromDocument(Document doc, final CnkiSearchSubscribeSet set){
		String text;
		Element root= doc.getDocumentElement();
		
		// getAttribute gives an empty string when synctime is absent, and then the set's sync time
		// is left as it was.
		text = root.getAttribute("synctime");
		if (!text.isEmpty()) {
			// A colon marks a formatted time string, which goes to the string overload; otherwise
			// the text is read as milliseconds, so 1700000000000 goes through Long.valueOf.
			if ( text.lastIndexOf(':')!=-1) {
				set.setSyncTime(text);
			}else {
				set.setSyncTime(Long.valueOf(text));
			}
			
		}
		// Only the first items element is read; its children are the item elements.
		Node node = root.getElementsByTagName("items").item(0);
		NodeList nodes = node.getChildNodes();
		Node node_item;
		for (int i = 0,count = nodes.getLength(); i < count; i++) {
			node_item = nodes.item(i);
			// Whitespace text between item elements also appears among the child nodes and is
			// skipped here.
			if (node_item.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			 String sName;
	         NodeList item_childNodes = node_item.getChildNodes();
	         int n_item = item_childNodes.getLength();
	         // subscribetype is looked up among all descendants of the item, and the first match
	         // decides the kind.
	         Node subscribetype_node = ((Element)node_item).getElementsByTagName("subscribetype").item(0);
	         text = subscribetype_node.getTextContent();
	         if (text.equals("1")) {
	        	 final Journal journal = new Journal();
	        	 final CnkiSubscribeItem subscribe = new CnkiSubscribeItem();
	        	 // Each child node of a journal item is mapped by its node name: name, key,
	        	 // description and date go to their own setters.
	        	 for (int j = 0; j < n_item; j++) {
					Node node1 = item_childNodes.item(j);
					sName = node1.getNodeName();
					if (sName.equals("name")) {
	                        text = node1.getTextContent();
	                        journal.setJournalName(text);
					}else if (sName.equals("key")) {
							text = node1.getTextContent();
							journal.setJournalNamePY(text);
							journal.setInstance(text);
						}else if(sName.equals("description")){
							text = node1.getTextContent();
							journal.setDescription(text);
							
						}else if(sName.equals("date")){
							subscribe.setDate((Long.parseLong(node1.getTextContent())));
						} else {
							// Every other child node, text nodes included, is stored on the
							// journal by its node name with its text.
							journal.add(sName, node1.getTextContent());
						}
				}
	        	 subscribe.setJournal(journal);
	        	 set.add(subscribe);
	         }else if (text.equals("2")) {//检索类型订阅
	        	 final CnkiServerDataSearchConditionSet searchConditions = new CnkiServerDataSearchConditionSet();
	        	 final CnkiSubscribeItem subscribe = new CnkiSubscribeItem();
	        	 Node search_node = ((Element)node_item).getElementsByTagName("name").item(0);
	        	 text = search_node.getTextContent();
	        	 searchConditions.setName(text);
	        	 // The uri text is converted to a search type id by
	        	 // CnkiServerData.search_String2ID; saveSubscribeSetToLocal writes the search type
	        	 // name there.
	        	 searchConditions.setTypeId(CnkiServerData.search_String2ID(((Element)node_item).getElementsByTagName("uri").item(0).getTextContent()));
	        	 search_node = (((Element)node_item).getElementsByTagName("date")).item(0);
	        	 // A search item without a date element is dropped: no conditions are read and
	        	 // nothing is added to the set.
	        	 if (search_node != null) {
	        		 subscribe.setDate(Long.parseLong(search_node.getTextContent()));
	        		 search_node = ( ((Element)node_item).getElementsByTagName("conditions") ).item(0);
	        		 String sRelation=null;
	        		 NodeList search_childNodes = search_node.getChildNodes();
		        	 int n_search = search_childNodes.getLength();
		        	 for (int j = 0; j < n_search; j++) {
						 // Every child of conditions produces one condition object, filled from
						 // the field, relation and value children it holds.
						 NodeList nodelist = search_childNodes.item(j).getChildNodes();
						 int n_condition = nodelist.getLength();
						 CnkiServerDataSearchCondition conditions = new CnkiServerDataSearchCondition();
						 for (int k = 0; k < n_condition; k++) {
							Node node1 = nodelist.item(k);
							sName = node1.getNodeName();
							if (sName.equals("field")) {
							   // The field text is converted to a property index; the operator is
							   // always written as = and is ignored on reading.
							   conditions.mProperty = CnkiServerDataSearchCondition.condition_Property2Index((String)node1.getTextContent());
							}else if (sName.equals("operator")) {
								// 操作符不读取
							}else if (sName.equals("relation")) {
								text = node1.getTextContent();
                                        if (sRelation != null) {
                                        	conditions.mRelation = CnkiServerDataSearchCondition.condition_Relation2Index(sRelation);
										}
                                        sRelation = text;
							
							}else if (sName.equals("value")) {
								    text = node1.getTextContent();
								    conditions.setText(text);
							}
						}
						 // addFromLocal is used for conditions loaded from XML.
						 searchConditions.addFromLocal(conditions);
					}
	        		 subscribe.setSearchCondition(searchConditions);
	        		 set.add(subscribe);
				}
				
			 }
		}
		
		// Returns true whenever the walk finishes, however many items were recognised; items with
		// an unknown subscribetype are skipped.
		return true;
	}
	
	
	/**
	 * Loaded items are appended to the given set and its existing entries are kept, so a fresh
	 * load needs the set cleared first. Parser and I/O errors are printed and give false.
	 */
	public static boolean readSubscribeFromStream(InputStream input , final CnkiSearchSubscribeSet set)
	{
		DocumentBuilderFactory domfac = newDocumentBuilderFactory();
		DocumentBuilder dombuilder ;
		try {
			dombuilder = domfac.newDocumentBuilder();
			Document doc = dombuilder.parse(input);
			return readFromDocument(doc, set);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}  
		
		return false;
	}
	
	
	public static boolean readSubscribeSetFromLocal(String sPath, final CnkiSearchSubscribeSet set){
		File file = new File(sPath);
		
		// A missing file is only logged and gives false, with the set unchanged.
		if( file.exists()){
			DocumentBuilderFactory domfac = newDocumentBuilderFactory();
			DocumentBuilder dombuilder ;
			try {
				dombuilder = domfac.newDocumentBuilder();
				Document doc = dombuilder.parse(file);
				return readFromDocument(doc, set);
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}  
		}else{
			Log.d("CNKI",file.getAbsolutePath()+"not exists");
		}
		return false;
		
	}
	public static boolean parseClassXml(String sXml, final CnkiSearchSubscribeSet set)
	{
		DocumentBuilderFactory domfac = newDocumentBuilderFactory();
		DocumentBuilder dombuilder ;
		try {
			dombuilder = domfac.newDocumentBuilder();
			 // The string is wrapped in a character reader, so the XML is parsed from the chars
			 // already in memory.
			 InputSource is = new InputSource( new CharArrayReader(sXml.toCharArray()));
			Document doc = dombuilder.parse(is);
			return readFromDocument(doc, set);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}  
		
		return false;
	}
	
	
	/**
	 * Callbacks for views that mirror the set. No method that changes the list calls them; the
	 * code making a change must call addToLastMsg, initDataMsg or deleteDataMsg itself.
	 */
	public interface DataListener{
        public void addToLast(CnkiSubscribeItem subscribe);
		public void init();
		public void delete(CnkiSubscribeItem subscribe);
	}
	
	List<DataListener> mListenerList = new ArrayList<DataListener>();
	public boolean addDataListener(DataListener listener)
	{
		// A listener already registered, by equals, is not added twice, and the call returns
		// false.
		if( mListenerList.indexOf(listener) != -1)
		{
			return false;
		}
		mListenerList.add(listener);
		return true;
	}
	
	public void addToLastMsg(CnkiSubscribeItem subscribe)
	{
		// Listeners are called in the order they were registered.
		for( DataListener listener : mListenerList)
		{
			listener.addToLast(subscribe);
		}
	}
	
	public void initDataMsg()
	{
		for( DataListener listener : mListenerList)
		{
			listener.init();
		}
	}
	
	public void deleteDataMsg(CnkiSubscribeItem subscribe)
	{
		for( DataListener listener : mListenerList)
		{
			listener.delete(subscribe);
		}
	}
	
	public void clearListener()
	{
		mListenerList.clear();
	}
	
}
