/*
 * Represents a document outline as a tree of entries linked through Child, Sibling and Parent, and
 * builds that tree from catalog XML. fromXML streams the bytes through the SAX
 * CatalogParserHandler, which moves one cursor down on each items element, along on each item
 * element and back up when an items element ends. fromXML1 parses a DOM and hands the root's
 * children to parseChild, which recurses into each nested items element and never sets Parent.
 * Both leave an empty placeholder at the start of every list, so the first real entry of a level
 * is that placeholder's Sibling.
 */
package com.drarorel.android.cajreader;

import com.drarorel.android.util.NdList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class CatalogItem {
	
	public static final String TAG = "CatalogItem";
	public int Level;
	public String Title;
	public int Page;
	public int Type;
	/**
	 * Destination coordinates from the dest element's x and y attributes, 0 when absent or empty.
	 */
	public int x, y;
	public CatalogItem Child, Sibling;
	public CatalogItem Parent;
	
	public CatalogItem(){
		this.Child = null;
		this.Sibling = null;
		this.Parent = null;
	}
	
	public void SetItem(String Title, int Level, int Page, int x, int y){
		this.Title = Title;
		this.Level = Level;
		this.Page = Page;
		this.x = x;
		this.y = y;
	}
	
	public void SetChild(CatalogItem Child){
		this.Child = Child;
	}
	
	public void SetSibling(CatalogItem Sibling){
		this.Sibling = Sibling;
	}
	
	/**
	 * Returns the value of the node's first child, which for an element like <name>Intro</name> is
	 * its text "Intro"; a node without children gives its own value instead.
	 */
	public static String getNodeValue(Node node) {
		String value;
		NdList children = new NdList(node.getChildNodes());
		if(children != null && children.getLength() > 0) {
			Node textNode = children.item(0);   
			value = textNode.getNodeValue();
		}
		else
			value = node.getNodeValue();
		return value;
	}
	
	/**
	 * Returns null when the attribute is absent, which the callers turn into 0 for type, x and y.
	 */
	private static String getAttrValue(NamedNodeMap attrs, String name) {
		Node attr = attrs.getNamedItem(name);
		return attr != null ? attr.getNodeValue() : null;
	}
	
	/**
	 * Builds a chain from a DOM node list. The returned head takes its fields from elements
	 * directly in the list, and each "item" element appends a new sibling filled from its own
	 * children. Missing or empty type, x or y become 0. Page has no default, so a non-numeric page
	 * throws NumberFormatException out of this method. A missing page hits the NullPointerException
	 * catch and returns the chain built so far.
	 */
	public static CatalogItem parseChild(NodeList nodelist){
		// The head is a placeholder filled only by name or dest elements sitting directly in this
		// list; oChild keeps it while child advances onto each appended item.
		CatalogItem child = new CatalogItem();
		CatalogItem oChild = child;
		try {
			for(int i = 0; i < nodelist.getLength(); i ++) {
				Node node = nodelist.item(i);
				String name = node.getNodeName();
				if(name.equals("items")){
					// A nested list becomes the Child of the current cursor: the head at first, or
					// the last item appended earlier in this same list.
					child.Child = parseChild(node.getChildNodes());
				}
				else if(name.equals("name")) {
					child.Title = getNodeValue(node);
				}
				else if(name.equals("dest")){	//get attributes of "dest"
					NamedNodeMap map = node.getAttributes();
					String tmp = getAttrValue(map, "type");
					if(tmp != null && tmp.length() > 0)
						child.Type = Integer.parseInt(tmp);
					else
						child.Type = 0;
					child.Page = Integer.parseInt(map.getNamedItem("page").getNodeValue());
					tmp = getAttrValue(map, "x");
					if(tmp != null && tmp.length() > 0)
						child.x = Integer.parseInt(tmp);
					else
						child.x = 0;
					tmp = getAttrValue(map, "y");
					if(tmp != null && tmp.length() > 0)
						child.y = Integer.parseInt(tmp);
					else
						child.y = 0;
				}
				else if (name.equals("item")) {
					// Appends the new entry and moves the cursor onto it, so name or dest elements
					// appearing later in this same list fill this entry rather than the head.
					child.Sibling = new CatalogItem();
					child = child.Sibling;
					NodeList list = node.getChildNodes();
					// Only the item's direct children are scanned here; deeper lists go through
					// the recursive parseChild call.
					for(int j = 0; j < list.getLength(); j ++) {
						Node nodex = list.item(j);
						String namex = nodex.getNodeName();
						if(namex.equals("items")){
							child.Child = parseChild(nodex.getChildNodes());
						}
						else if(namex.equals("name")) {
							child.Title = getNodeValue(nodex);
						}
						else if(namex.equals("dest")){
							NamedNodeMap map = nodex.getAttributes();
							String tmp = getAttrValue(map, "type");
							if(tmp != null && tmp.length() > 0)
								child.Type = Integer.parseInt(tmp);
							else
								child.Type = 0;
							child.Page = Integer.parseInt(map.getNamedItem("page").getNodeValue());
							tmp = getAttrValue(map, "x");
							if(tmp != null && tmp.length() > 0)
								child.x = Integer.parseInt(tmp);
							else
								child.x = 0;
							tmp = getAttrValue(map, "y");
							if(tmp != null && tmp.length() > 0)
								child.y = Integer.parseInt(tmp);
							else
								child.y = 0;
						}
					}
				}
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return oChild;
	}
	
	/**
	 * Always returns the root object, never null; on a parse or I/O error it holds whatever the
	 * handler linked before the failure. A NumberFormatException raised in the handler is not one
	 * of the caught types and leaves this method.
	 */
	public static CatalogItem fromXML(byte[] xml) {
		InputStream instream = new ByteArrayInputStream(xml);
		SAXParserFactory spf = SAXParserFactory.newInstance();
		try {
			// keep external entities out of the catalog
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			// the platform parser does not support these features
		}
        SAXParser sp;
        // The root itself gets no title; its Child is the placeholder opened by the first items
        // element.
        CatalogItem items = new CatalogItem();
		try {
			CatalogParserHandler handler = new CatalogParserHandler(items);
			sp = spf.newSAXParser();
			sp.parse(instream, handler);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return items;
	}
	
	/**
	 * Returns null when parsing fails or the root element is not named catalog, otherwise the head
	 * built by parseChild.
	 */
	public static CatalogItem fromXML1(byte[] xml) {
		InputStream instream = new ByteArrayInputStream(xml);
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try {
				// keep external entities out of the catalog
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
				// the platform parser does not support these features
			}
			dbf.setCoalescing(false);
			// Whitespace text nodes are kept, but parseChild passes over them because their node
			// name "#text" matches none of its branches.
			dbf.setIgnoringElementContentWhitespace(false);
			Document doc = dbf.newDocumentBuilder().parse(instream);
			Element root = doc.getDocumentElement();
			if(root.getNodeName().equals("catalog")) {
				// Only the direct children of the root are passed; nested lists are parsed
				// recursively.
				NodeList items = root.getChildNodes();
				if(items != null)
					return parseChild(items);
			}
		} catch (SAXParseException e1) {
			e1.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Holds the cursor curItem and a text buffer; elements other than dest, items, item and name
	 * only clear the buffer.
	 */
	public static class CatalogParserHandler extends DefaultHandler {
		private StringBuffer currentValue = new StringBuffer();
		private CatalogItem curItem = null;
       
		public CatalogParserHandler(CatalogItem items) {
			this.curItem = items;
		}
		@Override
    	public void startElement(String uri, String localName, String qName,
	         Attributes attributes) throws SAXException {
			// Clearing the buffer at every start tag keeps text seen before <name> opened out of
			// the title that endElement reads.
			currentValue.delete(0, currentValue.length());
			if(qName.equals("dest")) {
				String tmp = attributes.getValue("type");
				if(tmp != null && tmp.length() > 0)
					curItem.Type = Integer.parseInt(tmp);
				else
					curItem.Type = 0;
				tmp = attributes.getValue("page");
				// page has no default: a missing attribute passes null to parseInt, which throws
				// NumberFormatException.
				curItem.Page = Integer.parseInt(tmp);
				tmp = attributes.getValue("x");
				if(tmp != null && tmp.length() > 0)
					curItem.x = Integer.parseInt(tmp);
				else
					curItem.x = 0;
				tmp = attributes.getValue("y");
				if(tmp != null && tmp.length() > 0)
					curItem.y = Integer.parseInt(tmp);
				else
					curItem.y = 0;
			}
			else if(qName.equals("items")) {
				// An items element opens an empty placeholder as the cursor's Child, pointing back
				// through Parent so the matching end tag can return to the owner.
				CatalogItem child = new CatalogItem();
				child.Parent = curItem;
				curItem.Child = child;
				curItem = child;
			}
			else if(qName.equals("item")) {
				CatalogItem sibling = new CatalogItem();
				// An item is chained after the cursor and copies its Parent, so every entry in a
				// list, placeholder included, points to the same owner.
				curItem.Sibling = sibling;
				sibling.Parent = curItem.Parent;
				curItem = sibling;
			}
    	}
		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			// The Characters may be called more than once ，so need to join the returned characters.
			currentValue.append(ch, start, length);
		}	  
	      
		@Override
		public void endElement(String uri, String localName, String qName)throws SAXException {
			if(qName.equals("name")){   
				// get the value of <name></name> tag
				curItem.Title = currentValue.toString().trim();
			}
			else if(qName.equals("items")){
				// Climbs from the last entry of the list to its owner, which is where a following
				// item or items element attaches next.
				curItem = curItem.Parent;
			}
		}
	}


}
