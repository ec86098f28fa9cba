/*
 * Tree node for a document catalog, linked by first-child, next-sibling and parent references and
 * carrying a title, target page, x/y position and type. fromXML feeds SAX events to
 * CatalogParserHandler, which moves one cursor through the tree. fromXML1 builds a DOM and walks
 * it recursively with parseChild. In both, every list level starts with an empty placeholder node:
 * each "item" is chained from the previous node's Sibling, so the first real entry is the
 * placeholder's Sibling.
 */
package com.drarorel.android.cnkireader;

import com.drarorel.android.util.NdList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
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
	public String Title;
	public int Page;
	public int x;
	public int y;
	public int Level;
	public int Type;

	public static final String TAG = "CatalogItem";

	public CatalogItem Child = null;
	public CatalogItem Sibling = null;
	public CatalogItem Parent = null;

	public void SetItem(String Title, int Level, int Page, int x, int y) {
		this.Title = Title;
		this.Level = Level;
		this.Page = Page;
		this.x = x;
		this.y = y;
	}

	public void SetChild(CatalogItem Child) {
		this.Child = Child;
	}

	public void SetSibling(CatalogItem Sibling) {
		this.Sibling = Sibling;
	}

	/**
	 * State machine over SAX events; curItem is the node that the next dest, name or nested list
	 * applies to.
	 */
	public static class CatalogParserHandler extends DefaultHandler {

		private StringBuffer currentValue = new StringBuffer();
		private CatalogItem curItem = null;

		public CatalogParserHandler(CatalogItem item) {
			curItem = item;
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			// The text buffer is cleared at every opening tag, so at a closing "name" it holds
			// only the text since the last tag, trimmed: for example "  Intro " gives "Intro".
			currentValue.delete(0, currentValue.length());

			if (qName.equals("dest")) {
				String valueT = attributes.getValue("type");
				if (valueT != null && valueT.length() > 0)
					curItem.Type = Integer.parseInt(valueT);
				else
					curItem.Type = 0;
				valueT = attributes.getValue("page");
				// page is mandatory here: a missing or non-numeric value makes parseInt throw
				// NumberFormatException, while missing type, x and y default to 0.
				curItem.Page = Integer.parseInt(valueT);
				valueT = attributes.getValue("x");
				if (valueT != null && valueT.length() > 0)
					curItem.x = Integer.parseInt(valueT);
				else
					curItem.x = 0;
				valueT = attributes.getValue("y");
				if (valueT != null && valueT.length() > 0)
					curItem.y = Integer.parseInt(valueT);
				else
					curItem.y = 0;
			} else if (qName.equals("items")) {
				// A nested list adds an empty placeholder child under the current node; the first
				// "item" inside it becomes the placeholder's sibling.
				CatalogItem item = new CatalogItem();
				item.Parent = curItem;
				curItem.Child = item;
				curItem = item;
			} else if (qName.equals("item")) {
				CatalogItem item = new CatalogItem();
				curItem.Sibling = item;
				// A sibling inherits the placeholder's parent, so the closing "items" below can
				// climb back from any entry in the list.
				item.Parent = curItem.Parent;
				curItem = item;
			}
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			currentValue.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			if (qName.equals("name")) {
				curItem.Title = currentValue.toString().trim();
			} else if (qName.equals("items")) {
				// Returns the cursor to the item that owns the list, so a following "item" becomes
				// that item's sibling.
				curItem = curItem.Parent;
			}
		}

	}

	public static String getNodeValue(Node node) {
		// Only the first child's value is taken. Because fromXML1 disables coalescing, a title
		// split across text and CDATA nodes yields just its first piece.
		NdList nodes = new NdList(node.getChildNodes());
		String value = "";
		if (nodes != null && nodes.getLength() > 0) {
			Node subNode = nodes.item(0);
			value = subNode.getNodeValue();
		} else {
			value = node.getNodeValue();
		}
		return value;
	}

	private static String getAttrValue(NamedNodeMap attrs, String name) {
		Node attr = attrs.getNamedItem(name);
		return attr != null ? attr.getNodeValue() : null;
	}

	public static CatalogItem parseChild(NodeList nodes) {

		// oitem keeps the empty head of this level; item advances along the sibling chain as
		// entries are found.
		CatalogItem item = new CatalogItem(), oitem = item;
		Node node;
		try {
			for (int i = 0; i < nodes.getLength(); i++) {

				node = nodes.item(i);
				String name = node.getNodeName();
				if (name.equals("items")) {
					// A name, dest or items met directly at this level, outside any item, is
					// applied to whichever node item currently points at.
					item.Child = parseChild(node.getChildNodes());
				} else if (name.equals("name")) {
					item.Title = getNodeValue(node);
				} else if (name.equals("dest")) {
					NamedNodeMap attrs = node.getAttributes();
					String valueT = getAttrValue(attrs, "type");
					if (valueT != null && valueT.length() > 0)
						item.Type = Integer.parseInt(valueT);
					else
						item.Type = 0;
					// A dest without page makes getNamedItem return null. The resulting
					// NullPointerException is caught below, and the level built so far is
					// returned.
					item.Page = Integer.parseInt(attrs.getNamedItem("page")
							.getNodeValue());
					valueT = getAttrValue(attrs, "x");
					if (valueT != null && valueT.length() > 0)
						item.x = Integer.parseInt(valueT);
					else
						item.x = 0;
					valueT = getAttrValue(attrs, "y");
					if (valueT != null && valueT.length() > 0)
						item.y = Integer.parseInt(valueT);
					else
						item.y = 0;
				} else if (name.equals("item")) {
					// Each item's own children are scanned one level deep here, and only a nested
					// items element recurses.
					CatalogItem newItem = new CatalogItem();
					item.Sibling = newItem;
					item = newItem;

					NodeList nodes2 = node.getChildNodes();
					for (int j = 0; j < nodes2.getLength(); j++) {
						node = nodes2.item(j);
						String name2 = node.getNodeName();
						if (name2.equals("items")) {
							// The recursive result starts with its own empty placeholder, so the
							// first nested entry is Child.Sibling. Parent is not set on this path.
							item.Child = parseChild(node.getChildNodes());
						} else if (name2.equals("name")) {
							item.Title = getNodeValue(node);
						} else if (name2.equals("dest")) {
							NamedNodeMap attrs = node.getAttributes();
							String valueT = getAttrValue(attrs, "type");
							if (valueT != null && valueT.length() > 0)
								item.Type = Integer.parseInt(valueT);
							else
								item.Type = 0;
							item.Page = Integer.parseInt(attrs
									.getNamedItem("page").getNodeValue());
							valueT = getAttrValue(attrs, "x");
							if (valueT != null && valueT.length() > 0)
								item.x = Integer.parseInt(valueT);
							else
								item.x = 0;
							valueT = getAttrValue(attrs, "y");
							if (valueT != null && valueT.length() > 0)
								item.y = Integer.parseInt(valueT);
							else
								item.y = 0;
						}
					}
				}
			}
			return oitem;
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return oitem;
	}

	public static CatalogItem fromXML(byte[] catalogxml) {
		InputStream inputStream = new ByteArrayInputStream(catalogxml);

		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Refuse external entities where the parser supports these features
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			// features not supported by this parser
		}
		// Parse errors are only printed, so the caller receives the tree built up to the failure,
		// and at minimum the empty root.
		CatalogItem item = new CatalogItem();
		CatalogParserHandler handler = new CatalogParserHandler(item);
		try {
			SAXParser parser = factory.newSAXParser();
			parser.parse(inputStream, handler);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return item;
	}

	/**
	 * Returns null when the root is not "catalog" or parsing fails. The root's children are passed,
	 * and nested "items" are parsed by recursion.
	 */
	public static CatalogItem fromXML1(byte[] catalogxml) {
		InputStream inputStream = new ByteArrayInputStream(catalogxml);

		try {
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
					.newInstance();
			// Refuse external entities where the parser supports these features
			try {
				docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// features not supported by this parser
			}
			// With coalescing off and whitespace kept, text and whitespace nodes between elements
			// reach parseChild, which skips them by name.
			docBuilderFactory.setCoalescing(false);
			docBuilderFactory.setIgnoringElementContentWhitespace(false);
			DocumentBuilder docBuilder = docBuilderFactory
					.newDocumentBuilder();
			Document doc = docBuilder.parse(inputStream);
			Element root = doc.getDocumentElement();
			if (root.getNodeName().equals("catalog")) {
				NodeList nodes = root.getChildNodes();
				if (nodes != null) {
					return parseChild(nodes);
				}
			}

		} catch (SAXParseException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}
