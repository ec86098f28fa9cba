package com.drarorel.android.note;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;
import android.util.Xml;

import com.drarorel.android.cajviewercloud.MyFavorites;
import com.drarorel.android.cajviewercloud.PersonalActivity;
import com.drarorel.android.cajviewercloud.R;
import com.drarorel.android.cnkireader.PageLayout;
import com.drarorel.android.data.BookClassObject;
import com.drarorel.android.util.GeneralUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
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
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

public class NoteObject {
	static final int XOB_UNKNOWN = -1;
	public static final int XOB_BOOKMARK = 0;
	public static final int XOB_HIGHLIGHT = 1;
	public static final int XOB_CROSSOUT = 2;
	public static final int XOB_UNDERLINE = 3;
	public static final int XOB_LINE = 4;
	public static final int XOB_NOTE = 5;
	static final int XOB_M = 6;
	static final int XOB_CURVE = 7;
	static final int XOB_LINK = 8;
	public static final int XOB_RECTANGLE = 9;
	public static final int XOB_ELLIPSE = 10;
	protected static final int XOB_TEXT = 11;
	public final String SYNCTIME = "sycnTime";
	public  int color, type, page;
	public  String date, desc, author, syncTime, id;
	public  List<Rect> rects = new ArrayList<Rect>();
	private static final String TAG = "NoteObject";
	public boolean canSelect = false;
	public boolean isSelected = false;
	
	@Override
	public String toString() {
		return "NoteObject [SYNCTIME=" + SYNCTIME + ", color=" + color
				+ ", type=" + type + ", page=" + page + ", date=" + date
				+ ", desc=" + desc + ", author=" + author + ", id=" + id
				+ ", syncTime=" + syncTime + ", rects=" + rects
				+ ", canSelect=" + canSelect + "]";
	}
	
	/**
	 * @return the isSelected
	 */
	public boolean isSelected() {
		return isSelected;
	}

	/**
	 * @param isSelected
	 *            the isSelected to set
	 */
	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	/**
	 * @return whether the note can be selected or not
	 */
	public boolean canSelect() {
		return canSelect;
	}

	/**
	 * create Note object and setup the default properties
	 * @param type
	 *            annotation type
	 * @param color
	 *            annotation color
	 */
	public NoteObject(int type, int color) {
		this.color = color;
		this.type = type;
		this.date = DateFormat.getDateTimeInstance().format(new Date());
		this.id = BookClassObject.randomString(16);
	}
	/**
	 * update annotation properties
	 */
	public void update(){
		this.syncTime = GeneralUtil.getTodayString(); 
	}
	/**
	 * set the reference point for resizing
	 * @param x the x coordinate of reference point
	 */
	public void setCenterPoint(int x, int y){
	};
	/**
	 * get the icon for annotation
	 */
	public int getIcon() {
		if (type == XOB_HIGHLIGHT)
			return R.drawable.highlight_32;
		else if (type == XOB_UNDERLINE)
			return R.drawable.underline_32;
		else if (type == XOB_CROSSOUT)
			return R.drawable.strikethrough_32;
		else if (type == XOB_BOOKMARK)
			return R.drawable.bookmark_32;
		else if (type == XOB_NOTE)
			return R.drawable.annotation_32;
		else if (type == XOB_LINE)
			return R.drawable.line_32;
		else if (type == XOB_RECTANGLE)
			return R.drawable.rectangle_32;
		else if (type == XOB_ELLIPSE)
			return R.drawable.ellipse_32;
		else
			return 0;
	}

	/**
	 * get type string of note type
	 */
	public String getTypeString() {
		String typestr = "";
		switch (type) {
		case XOB_BOOKMARK:
			typestr = "Bookmark";
			break;
		case XOB_HIGHLIGHT:
			typestr = "Highlight";
			break;
		case XOB_UNDERLINE:
			typestr = "Underline";
			break;
		case XOB_CROSSOUT:
			typestr = "Crossout";
			break;
		case XOB_LINE:
			typestr = "Line";
			break;
		case XOB_NOTE:
			typestr = "Note";
			break;
		case XOB_RECTANGLE:
			typestr = "Rectangle";
			break;
		case XOB_ELLIPSE:
			typestr = "Ellipse";
			break;
		}
		return typestr;
	}
	
	/**
	 * hit-test function for detecting clicking annotation<br>
	 * only return true if the click point is in the union of the annotation rects
	 * 
	 * @param point the point to test
	 * @return whether the point is in the annotation range
	 * 
	 */
	public boolean hitTest(Point point){
		boolean hit = false;
		Rect mbounds = null;
		if (rects.size() > 0) {
			for (int i = 0; i < rects.size(); i++) {
				Rect bound = rects.get(i);
				if (mbounds == null) {
					mbounds = new Rect(bound);
				} else {
					mbounds.union(bound);
				}
			}
			hit = mbounds.contains(point.x, point.y);

		}
		return hit;
	}
	
	/** 
	 * get the bound of the annotation
	 * @return Rect
	 */
	public Rect bounds(){
		Rect mbounds = new Rect();
		if (rects.size() > 0) {
			Rect bound;
			for (int i=0; i<rects.size(); i++){
				bound = rects.get(i);
				if (i==0){
					mbounds.set(bound);
				} else {
					mbounds.union(bound);
				}
			}
		}
		return mbounds;
	}
	/**
	 * draw the annotation object
	 */
	public void draw(Canvas canvas, Paint paint, Point ptoffset, float scale) {
		// should be reimplemented by sub-class
	}

	/**
	 * load rect from annotation node
	 * 
	 * @param RCNode the node to be loaded
	 * 
	 */
	public void loadRect(Node RCNode) {
		NamedNodeMap attrs;
		NodeList nodes = RCNode.getChildNodes();
		if (nodes != null) {
			for (int i = 0; i < nodes.getLength(); i++) {
				RCNode = nodes.item(i);
				if (RCNode.getNodeName().equals("RC")) {
					attrs = RCNode.getAttributes();
					int l = Integer.parseInt(attrs.getNamedItem("l")
							.getNodeValue());
					int t = Integer.parseInt(attrs.getNamedItem("t")
							.getNodeValue());
					int r = Integer.parseInt(attrs.getNamedItem("r")
							.getNodeValue());
					int b = Integer.parseInt(attrs.getNamedItem("b")
							.getNodeValue());
					Rect rect = new Rect(l, t, r, b);
					
					rects.add(rect);
				}
			}
		}
	}

	/**
	 * load annotation from annotation node
	 * 
	 * @param noteNode the node to be loaded
	 * 
	 */
	public void load(Node noteNode) {
		loadProperty(noteNode);
		loadRect(noteNode);
	}
	
	/**
	 * save annotation 
	 * @param serializer the xml serializer to be used
	 */
	public void save(XmlSerializer serializer) {

		saveProperty(serializer);
		saveRect(serializer);
	}

	/**
	 * load annotation properties from the node
	 * @param noteNode the node to be loaded
	 */
	public void loadProperty(Node noteNode) {
		NamedNodeMap attrs = noteNode.getAttributes();
		Node attr;
		attr = attrs.getNamedItem("Page");
		if (attr != null) {
			page = Integer.parseInt(attr.getNodeValue());
			attr = attrs.getNamedItem("Author");
			if (attr != null)
				author = attr.getNodeValue();
			attr = attrs.getNamedItem("id");
			if (attr != null)
				id = attr.getNodeValue();
			attr = attrs.getNamedItem(SYNCTIME);
			if (attr != null)
				syncTime = attr.getNodeValue();
			attr = attrs.getNamedItem("Color");
			if (attr != null) {
				color = (int) Long.parseLong(attr.getNodeValue(), 16);
				color |= 0xFF000000;
			}

			attr = attrs.getNamedItem("DescText");
			if (attr != null) {
				byte[] data = Base64.decode(attr.getNodeValue(),
						Base64.DEFAULT);
				try {
					desc = new String(data, "UTF-16");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			attr = attrs.getNamedItem("Date");
			if (attr != null)
				date = attr.getNodeValue();
		}
	}

	/**
	 * save annotation properties
	 */
	public void saveProperty(XmlSerializer serializer) {

		try {
			serializer.attribute("", "ReadOnly", "0");
			if (author != null)
				serializer.attribute("", "Author", author);
			if (id != null)
				serializer.attribute("", "id", id);
			if (syncTime != null)
				serializer.attribute("", SYNCTIME, syncTime);
			serializer.attribute("", "acp", "936");
			serializer.attribute("", "Page", Integer.toString(page));
			serializer.attribute("", "Type", getTypeString());
			serializer.attribute("", "Date", date);
			serializer.attribute("", "Color",
					Integer.toHexString(color & 0xFFFFFFFF));
			if (desc != null)
				serializer.attribute("", "DescText", Base64.encodeToString(
						desc.getBytes("UTF-16"), Base64.DEFAULT));
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * save annotation rects
	 * @param serializer the xml serializer to be used
	 */
	public void saveRect(XmlSerializer serializer) {

		try {
			for (int i = 0; i < rects.size(); i++) {
				Rect r = rects.get(i);
				serializer.startTag("", "RC");
				serializer.attribute("", "l", Integer.toString(r.left));
				serializer.attribute("", "t", Integer.toString(r.top));
				serializer.attribute("", "r", Integer.toString(r.right));
				serializer.attribute("", "b", Integer.toString(r.bottom));
				serializer.endTag("", "RC");
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	

	/**
	 * create Note object based on the type
	 * 
	 * @param type
	 *            the type of annotation
	 * @return  NoteObject
	 */
	public static NoteObject createNoteObject(int type) {
		NoteObject pNote = null;
		switch (type) {
		case NoteObject.XOB_BOOKMARK:
			pNote = new Bookmark(type, Color.BLUE);
			break;
		case NoteObject.XOB_HIGHLIGHT:
			pNote = new HighlightObject(type, Color.YELLOW);
			break;
		case NoteObject.XOB_UNDERLINE:
			pNote = new UnderlineObject(type, Color.RED);
			break;
		case NoteObject.XOB_CROSSOUT:
			pNote = new StrikethroughObject(type, Color.BLUE);
			break;
		case NoteObject.XOB_LINE:
			pNote = new LineObject(type, Color.RED);
			break;
		case NoteObject.XOB_RECTANGLE:
			pNote = new RectangleObject(type, Color.RED);
			break;
		case NoteObject.XOB_ELLIPSE:
			pNote = new EllipseObject(type, Color.RED);
			break;
		case NoteObject.XOB_NOTE:
			pNote = new AnnotationObject(type, Color.BLUE);
			break;
		}

		return pNote;
	}

	/**
	 * return annotation type based on type string
	 */
	public static int getNoteType(String typeString) {
		int note_type;
		if (typeString.equals("Highlight"))
			note_type = NoteObject.XOB_HIGHLIGHT;
		else if (typeString.equals("Underline"))
			note_type = NoteObject.XOB_UNDERLINE;
		else if (typeString.equals("Crossout"))
			note_type = NoteObject.XOB_CROSSOUT;
		else if (typeString.equals("Bookmark"))
			note_type = NoteObject.XOB_BOOKMARK;
		else if (typeString.equals("Note"))
			note_type = NoteObject.XOB_NOTE;
		else if (typeString.equals("Line"))
			note_type = NoteObject.XOB_LINE;
		else if (typeString.equals("Rectangle"))
			note_type = NoteObject.XOB_RECTANGLE;
		else if (typeString.equals("Ellipse"))
			note_type = NoteObject.XOB_ELLIPSE;
		else
			note_type = NoteObject.XOB_UNKNOWN;

		return note_type;
	}

	/**
	 * transfer rect coordinates from points to dp coordinate system
	 * @return  the transfer rect
	 */
	public static Rect PointtoDP(Rect rect, float scale) {
		Rect dprect = new Rect();
		dprect.left = (int) PageLayout.mulDiv(rect.left, scale, 7200.0F);
		dprect.top = (int) PageLayout.mulDiv(rect.top, scale, 7200.0F);
		dprect.right = (int) PageLayout.mulDiv(rect.right, scale, 7200.0F);
		dprect.bottom = (int) PageLayout.mulDiv(rect.bottom, scale, 7200.0F);
		return dprect;
	}

	/**
	 * transfer point coordinates from points to dp coordinate system
	 * @return  the transfer point
	 */
	public static Point PointtoDP(Point pt, float scale) {
		Point ptdp = new Point();
		ptdp.x = (int) PageLayout.mulDiv(pt.x, scale, 7200.0F);
		ptdp.y = (int) PageLayout.mulDiv(pt.y, scale, 7200.0F);
		return ptdp;
	}

	/**
	 * transfer point x from points to dp coordinate system
	 * @return  the transfer point x
	 */
	public static int PointtoDP(int x, float scale) {
		return (int) PageLayout.mulDiv(x, scale, 7200.0F);
	}
	/**
	 * transfer point coordinates from dp to points coordinate system
	 * @return  the transfer point
	 */
	public static Point DPtoPoint(Point pt, float scale) {
		Point ptPoint = new Point();
		ptPoint.x = (int) PageLayout.mulDiv(pt.x, 7200.0F, scale);
		ptPoint.y = (int) PageLayout.mulDiv(pt.y, 7200.0F, scale);
		return ptPoint;
	}
	/**
	 * transfer point x from dp to points coordinate system
	 * @return  the transfer point x
	 */
	public static int DPtoPoint(int x, float scale) {
		return (int) PageLayout.mulDiv(x, 7200.0F, scale);
	}

	/**
	 *  draw the select resize box
	 */
	protected void drawSelectResizeBox(Canvas canvas, Paint paint, Rect rect) {
		if (isSelected) {
			paint.setColor(Color.BLUE);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(1);
			Path path = new Path();
			addResizeBox(path, rect.left, rect.top, 0);
			addResizeBox(path, rect.left, rect.bottom, 0);
			addResizeBox(path, rect.right, rect.top, 0);
			addResizeBox(path, rect.right, rect.bottom, 0);

			addResizeBox(path, rect.centerX(), rect.top, 2);
			addResizeBox(path, rect.centerX(), rect.bottom, 2);
			addResizeBox(path, rect.left, rect.centerY(), 1);
			addResizeBox(path, rect.right, rect.centerY(), 1);
			canvas.drawPath(path, paint);
		}
	}
	
	
	/**
	 *  draw the resize box
	 */
	protected void addResizeBox(Path path, int x, int y, int sign) {
		int w = MyFavorites.resize_box_width / 2;
		int w2 = w / 2;
		if (sign == 0) {
			path.moveTo(x - w, y - w);
			path.lineTo(x - w + w2, y - w);
			path.moveTo(x - w, y - w);
			path.lineTo(x - w, y - w + w2);
			path.moveTo(x + w, y - w);
			path.lineTo(x + w - w2, y - w);
			path.moveTo(x + w, y - w);
			path.lineTo(x + w, y - w + w2);
			path.moveTo(x + w, y + w);
			path.lineTo(x + w - w2, y + w);
			path.moveTo(x + w, y + w);
			path.lineTo(x + w, y + w - w2);
			path.moveTo(x - w, y + w);
			path.lineTo(x - w + w2, y + w);
			path.moveTo(x - w, y + w);
			path.lineTo(x - w, y + w - w2);
		} else if (sign == 1) {
			path.moveTo(x - w, y - w);
			path.lineTo(x - w + w2, y - w);
			path.moveTo(x - w, y - w);
			path.lineTo(x - w, y + w);
			path.lineTo(x - w + w2, y + w);
			path.moveTo(x + w, y - w);
			path.lineTo(x + w - w2, y - w);
			path.moveTo(x + w, y - w);
			path.lineTo(x + w, y + w);
			path.lineTo(x + w - w2, y + w);
		} else if (sign == 2) {
			path.moveTo(x - w, y - w);
			path.lineTo(x + w, y - w);
			path.lineTo(x + w, y - w + w2);

			path.moveTo(x + w, y + w - w2);
			path.lineTo(x + w, y + w);
			path.lineTo(x - w, y + w);
			path.lineTo(x - w, y + w - w2);

			path.moveTo(x - w, y - w);
			path.lineTo(x - w, y - w + w2);
		}
	}

	/**
	 *  move or resize the annotation object
	 */
	public void moveOrResize(int hitSign, int offsetX, int offsetY) {
		Rect rect = rects.get(0);
		switch (hitSign) {
		case 0: {
			// top left
			rect.left += offsetX;
			rect.top += offsetY;
		}
			break;
		case 1:
			// top center
			rect.top += offsetY;
			break;
		case 2:
			// top right
			rect.top += offsetY;
			rect.right += offsetX;
			break;
		case 3:
			// right center
			rect.right += offsetX;
			break;
		case 4:
			// bottom right
			rect.right += offsetX;
			rect.bottom += offsetY;
			break;
		case 5:
			// bottom center
			rect.bottom += offsetY;
			break;
		case 6:
			// bottom left
			rect.left += offsetX;
			rect.bottom += offsetY;
			break;
		case 7:
			// left center
			rect.left += offsetX;
			break;
		case 8:
			// mid middle
			rect.offset(offsetX, offsetY);
			break;
		default:
			break;
		}

	}
	
	
	/**
	 *  sort the coordinates of the rect
	 */
	public void sort(){
		Rect rect = rects.get(0);
		rect.sort();
	}

	/**
	 * hit-test for resize box
	 * @param    x  screen x coordinate
	 * @param    y  screen y coordinate
	 * @param    scale  screen scale
	 * @return   the corner clicked
	 * 			 0 - top-left
	 * 			 1 - top-center
	 * 			 2 - top-right
	 * 			 3 - right-center
	 * 			 4 - bottom-right
	 * 			 5 - bottom-center
	 * 			 6 - bottom-left
	 * 			 7 - left-center
	 * 			 8 - mid-center,
	 * 			-1 - nothing
	 */
	public int resizeBoxHitTest(int x, int y, float scale) {
		int w = MyFavorites.resize_box_width / 2;
		Rect rect = PointtoDP(rects.get(0), scale);
		Rect selectbin = new Rect();
		int hitSign = -1;
		selectbin.set(rect.left - w, rect.top - w, rect.left + w, rect.top + w);
		if (selectbin.contains(x, y)) {
			hitSign = 0;
			return hitSign;
		}
		selectbin.set(rect.centerX() - w, rect.top - w, rect.centerX() + w,
				rect.top + w);
		if (selectbin.contains(x, y)) {
			hitSign = 1;
			return hitSign;
		}
		selectbin.set(rect.right - w, rect.top - w, rect.right + w, rect.top
				+ w);
		if (selectbin.contains(x, y)) {
			hitSign = 2;
			return hitSign;
		}
		selectbin.set(rect.right - w, rect.centerY() - w, rect.right + w,
				rect.centerY() + w);
		if (selectbin.contains(x, y)) {
			hitSign = 3;
			return hitSign;
		}
		selectbin.set(rect.right - w, rect.bottom - w, rect.right + w,
				rect.bottom + w);
		if (selectbin.contains(x, y)) {
			hitSign = 4;
			return hitSign;
		}
		selectbin.set(rect.centerX() - w, rect.bottom - w, rect.centerX() + w,
				rect.bottom + w);
		if (selectbin.contains(x, y)) {
			hitSign = 5;
			return hitSign;
		}
		selectbin.set(rect.left - w, rect.bottom - w, rect.left + w,
				rect.bottom + w);
		if (selectbin.contains(x, y)) {
			hitSign = 6;
			return hitSign;
		}
		selectbin.set(rect.left - w, rect.centerY() - w, rect.left + w,
				rect.centerY() + w);
		if (selectbin.contains(x, y)) {
			hitSign = 7;
			return hitSign;
		}
		if (rect.contains(x, y)) {
			hitSign = 8;
			return hitSign;
		}
		return hitSign;
	}

	/**
	 * load annotation list from an input stream
	 * @param noteList list of annotation to load
	 * @param is  xml input stream
	 */
	public static void loadNoteList(List<NoteObject> noteList, InputStream is) {

		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			factory.setCoalescing(true);
			factory.setIgnoringElementContentWhitespace(true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(is);
			Element ch;

			ch = doc.getDocumentElement();
			NodeList nodes = ch.getElementsByTagName("Note-Package");
			nodes = nodes.item(0).getChildNodes();
			if (nodes != null) {
				Node node = nodes.item(0);
				if (node.getNodeName().equals("NoteItems")) {
					NodeList items = node.getChildNodes();
					for (int i = 0; i < items.getLength(); i++) {
						node = items.item(i);
						NamedNodeMap attrs = node.getAttributes();
						Node attr = attrs.getNamedItem("Type");
						int note_type = NoteObject.getNoteType(attr.getNodeValue());
						NoteObject noteobj = NoteObject.createNoteObject(note_type);
						// unsupported annotation types are skipped
						if (noteobj == null)
							continue;
						noteobj.load(node);
						noteList.add(noteobj);
					}
				}
			}

		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * load annotation from an input stream
	 * @param is xml input stream
	 */
	public static NoteObject loadNote(InputStream is) {
		NoteObject noteobj = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			factory.setCoalescing(true);
			factory.setIgnoringElementContentWhitespace(true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(is);
			Element noteNode;

			noteNode = doc.getDocumentElement();
			if (noteNode != null) {
				NamedNodeMap attrs = noteNode.getAttributes();
				Node attr = attrs.getNamedItem("Type");
				int note_type = NoteObject.getNoteType(attr.getNodeValue());
				noteobj = NoteObject.createNoteObject(note_type);
				if (noteobj != null)
					noteobj.load(noteNode);
			}

		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return noteobj;
	}
	
	
	private static PageNoteObjects getPageObjects(
			SparseArray<PageNoteObjects> pageNoteObjs, int pageIdx,
			boolean createIfNotFound) {
		PageNoteObjects pageObjs = pageNoteObjs.get(pageIdx);
		if (pageObjs == null && createIfNotFound) {
			pageObjs = new PageNoteObjects(pageIdx);
			pageNoteObjs.put(pageIdx, pageObjs);
		}
		return pageObjs;
	}
	
	/**
	 * get annotation list from the specified file
	 * @param file  the annotation file
	 * @param noteList list of annotation to load 
	 * @param pageNoteObjs sparse annotation list 
	 */
	public static void getNoteList(File file, List<NoteObject> noteList,
			SparseArray<PageNoteObjects> pageNoteObjs) {

		if (file.exists()) {
			Log.d(TAG, file.getAbsolutePath() + " exists");
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory
						.newInstance();
				factory.setCoalescing(true);
				factory.setIgnoringElementContentWhitespace(true);
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document doc = builder.parse(file);
				Element ch;

				ch = doc.getDocumentElement();
				NodeList nodes = ch.getElementsByTagName("Note-Package");
				nodes = nodes.item(0).getChildNodes();
				if (nodes != null) {
					Node node = nodes.item(0);
					if (node.getNodeName().equals("NoteItems")) {
						NodeList items = node.getChildNodes();
						for (int i = 0; i < items.getLength(); i++) {
							node = items.item(i);
							NamedNodeMap attrs = node.getAttributes();
							Node attr = attrs.getNamedItem("Type");
							int note_type = NoteObject
									.getNoteType(attr.getNodeValue());
							NoteObject noteobj = null;
							noteobj = NoteObject.createNoteObject(note_type);
							// unsupported annotation types are skipped
							if (noteobj == null)
								continue;
							noteobj.load(node);
							noteList.add(noteobj);
							PageNoteObjects pageObjs;
							pageObjs = getPageObjects(pageNoteObjs,
									noteobj.page, true);
							pageObjs.addObject(noteobj);
						}
					}
				}

			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			Log.d(TAG, file.getAbsolutePath() + "not exists");
		}
	}

	/**
	 * save annotation list to an output file
	 * @param file  save file
	 * @param noteList list of annotation to save 
	 */
	public static void saveNoteList(File file, List<NoteObject> noteList) {
		FileOutputStream fos;
		boolean saved = false;
		try {
			fos = new FileOutputStream(file);
			OutputStreamWriter out = new OutputStreamWriter(fos);
			saveNoteList(noteList, out);
			out.close();
			fos.close();
			saved = true;

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (!saved)
			file.delete();

	}

	/**
	 * save annotation list to a writer
	 * @param noteList list of annotation to save 
	 * @param out the output writer
	 */
	public static void saveNoteList(List<NoteObject> noteList, Writer out) {
		XmlSerializer serializer;
		try {
			serializer = Xml.newSerializer();
			serializer.setOutput(out);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "Package");
			serializer.startTag("", "Note-Package");

			serializer.startTag("", "NoteItems");
			serializer.attribute("", "Unit", "PointsM");
			serializer.attribute("", "IsImport", "False");
			serializer.attribute("", "ReadOnly", "False");
			serializer.attribute("", "TextEncode1", "Unicode");
			serializer.attribute("", "Author", "Default");

			for (int i = 0; i < noteList.size(); i++) {
				serializer.startTag("", "Item");
				noteList.get(i).save(serializer);
				serializer.endTag("", "Item");
			}

			serializer.endTag("", "NoteItems");

			serializer.endTag("", "Note-Package");

			serializer.endTag("", "Package");
			serializer.endDocument();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new IllegalStateException(e);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			throw e;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw new IllegalStateException(e);
		}

	}
	
	/**
	 * get the annotation file, falling back to the backup file if only the backup exists
	 * @param resource reference object
	 * @return the specified file 
	 */
	public static File getNoteFile(Map<String, Object> resource) {
		Object obj = resource.get("fn");
		String md5;
		if (obj != null)
			md5 = obj.toString();
		else {
			obj = resource.get("FileMD5");

			if (obj == null)
				return null;

			md5 = resource.get("FileMD5").toString();
		}
		File noteFile = new File(PersonalActivity.GetMyCnkiAccount()
				.getUserBookProfileDir(), md5);
		noteFile.mkdirs();
		File noteXML = new File(noteFile, "note.xml");
		if (!noteXML.exists() && new File(noteFile, "note.bak.xml").exists()) {
			noteXML = new File(noteFile, "note.bak.xml");
		}
		return noteXML;
	}
	
	/**
	 * get the annotation file
	 * @param resource reference object
	 * @param backup  whether backup older version of annotation file
	 * @return the specified file 
	 */
	public static File getNoteFile(Map<String, Object> resource, boolean backup) {
		Object obj = resource.get("fn");
		String md5;
		if (obj != null)
			md5 = obj.toString();
		else {
			obj = resource.get("FileMD5");

			if (obj == null)
				return null;

			md5 = resource.get("FileMD5").toString();
		}
		File noteFile = new File(PersonalActivity.GetMyCnkiAccount()
				.getUserBookProfileDir(), md5);
		noteFile.mkdirs();
		File noteXML = new File(noteFile, "note.xml");
		if (backup) {
			if (noteXML.exists()) {
				File backFile = new File(noteFile, "note.bak.xml");
				if (backFile.exists())
					backFile.delete();
				noteXML.renameTo(backFile);
			}
		}
		return noteXML;
	}

	/**
	 * get the directory path of the annotation file
	 * @param resource reference object
	 * @return the directory path
	 */
	public static String getNotePath(Map<String, Object> resource) {
		Object md5 = resource.get("fn");
		String md5s;
		if (md5 != null)
			md5s = md5.toString();
		else {
			md5 = resource.get("FileMD5");

			if (md5 == null)
				return null;

			md5s = md5.toString();
		}

		File noteDir = new File(PersonalActivity.GetMyCnkiAccount()
				.getUserBookProfileDir(), md5s);
		noteDir.mkdirs();
		return noteDir.getAbsolutePath();
	}
}
