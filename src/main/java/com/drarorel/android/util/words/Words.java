/*
 * Builds a dictionary from two XML forms. readData reads a word list, adding each new text to the
 * map and to the ordered list. readInterpretation parses one word's result document, replacing
 * that word's interpretations and merging the attributes of any "more" element into moreMap. The
 * getInteretation methods render a stored word together with the "url" entry of moreMap.
 */
package com.drarorel.android.util.words;

import java.io.CharArrayReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Words {
	/**
	 * A text enters mWordList only when it is absent from this map, so the list keeps first-seen
	 * order without duplicates.
	 */
	Map<String, Word> mWordMap = new HashMap<String, Word>();
	/**
	 * Shared by all words; a later "more" element overwrites attributes of the same name.
	 */
	Map<String, Object> moreMap = new HashMap<String, Object>();
	List<String> mWordList = new ArrayList<String>();
	
	public List<String> getWordsList(){
		return mWordList;
	}
	
	public Word getWord(String sWord){
		Word word = mWordMap.get(sWord);
		return word;
	}
	
	/**
	 * The word must already be in the map, from readData or readInterpretation.
	 */
	public String getInteretation(String sWord){
		Word word = mWordMap.get(sWord);
		String strInteretation = word.getInteretation();
		Object obj = moreMap.get("url");
		if( obj != null ) strInteretation += "\n\n"+"更多:"+"\n"+obj.toString();
		return strInteretation;
	}
	
	public String getInteretationXml(String sWord){
		Word word = mWordMap.get(sWord);
		// Fixed dark background and white text for the HTML view.
		String strInteretation = "<BODY STYLE=\"BACKGROUND-COLOR:#3e3e3e;color:#ffffff\">";
		strInteretation += word.getXml();
		Object obj = moreMap.get("url");
		if( obj != null ) strInteretation += "<br/>"+"<a href='"+obj.toString()+"'> 更多...</a>";
		return strInteretation;
	}
	
	/**
	 * Creates the Word if needed and clears its old interpretations before parsing. On a parse
	 * error it returns false, and the word stays in the map with no interpretations.
	 */
	public boolean readInterpretation(String word, String sXml){
		Word wordValue = mWordMap.get(word);
		if( wordValue == null ){
			wordValue = new Word(word);
			mWordMap.put(word, wordValue);
		}
		wordValue.clear();
		wordValue.setXml(sXml);
		
		DocumentBuilder docBuilder;
		try {
			docBuilder = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder();
			InputSource is = new InputSource(new CharArrayReader(sXml.toCharArray() ));
			Document doc = docBuilder.parse(is);
			return readInterpretation(doc,wordValue);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	private boolean readInterpretation(Document doc, Word wordValue){
		Element root = doc.getDocumentElement();
		NodeList nodes = root.getChildNodes();
		int n = nodes.getLength();
		for( int i = 0; i < n; ++i ){
			Node node_item = nodes.item(i);
			String name = node_item.getNodeName();
			// Only direct children of the root are examined.
			if( name.equals("more")){
				NamedNodeMap nodeMap = node_item.getAttributes();
				int nameLength = nodeMap.getLength();
				for( int j = 0; j < nameLength; ++j ){
					Node node_name = nodeMap.item(j);
					String sName = node_name.getNodeName();
					String sValue = node_name.getTextContent();
					moreMap.put(sName, sValue);
				}
			} else if( name.equals("tab")){
				// The tab's "name" attribute picks the type among the three known names; a tab
				// with any other name is skipped.
				Node node = node_item.getAttributes().getNamedItem("name");
				name = node.getTextContent();
				int type_interpretation;
				if( name.equals("百科") ) type_interpretation = Interpretation.E;
				else if( name.equals("语词") ) type_interpretation = Interpretation.C;
				else if( name.equals("翻译") ) type_interpretation = Interpretation.F;
				else continue;
				Element item_element = (Element)node_item;
				// Only the first "word" element in the tab is used. Each "item" under it becomes
				// one Interpretation, and each child of the item is stored under its tag name,
				// e.g. <bookname>A</bookname> gives put("bookname", "A"). Whitespace text nodes
				// ("#text") are skipped.
				node = item_element.getElementsByTagName("word").item(0);
				if( node != null ){
					NodeList item_childNodes = ((Element)node).getElementsByTagName("item");
					int n_item = item_childNodes.getLength();
					for( int j = 0; j < n_item; ++j ){
						Interpretation interpretation = new Interpretation(type_interpretation);
						NodeList item_interpretation_childNodes = item_childNodes.item(j).getChildNodes();
						int n_interpretation = item_interpretation_childNodes.getLength();
						for( int k = 0; k < n_interpretation; ++k ){
							Node item_interpretation = item_interpretation_childNodes.item(k);
							name = item_interpretation.getNodeName();
							if( name.equals("#text") ) continue;
							String value = item_interpretation.getTextContent();
							interpretation.put(name, value);
						}
						wordValue.add(interpretation);
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * Returns false on a parse error; words read earlier are kept.
	 */
	public boolean readData(String sXml){
		DocumentBuilder docBuilder;
		try {
			docBuilder = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder();
			InputSource is = new InputSource(new CharArrayReader(sXml.toCharArray() ));
			Document doc = docBuilder.parse(is);
			return readData(doc,mWordMap,mWordList);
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
	 * Every child node of each root child contributes its text content. E.g.
	 * <r><l><w>a</w><w>b</w><w>a</w></l></r> adds "a" and "b" once each, in that order.
	 */
	private boolean readData(Document doc, Map<String, Word> data, List<String> list){
		Element root = doc.getDocumentElement();
		NodeList nodes = root.getChildNodes();
		int n = nodes.getLength();
		for( int i = 0; i < n; ++i ){
			Node node_item = nodes.item(i);
			NodeList item_childNodes = node_item.getChildNodes();
			int n_item = item_childNodes.getLength();
			for( int j = 0; j < n_item; ++j ){
				Node node = item_childNodes.item(j);
				String text = node.getTextContent();
				if( data.get(text) == null ){
					data.put(text, new Word(text));
					list.add(text);
				}
			}
		}
		return true;
	}
	
}
