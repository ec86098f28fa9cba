/*
 * Keeps a rectangle annotation in the first entry of the inherited rects list. It is read from and
 * written to XML as style attributes plus corner PT child nodes. load takes the first and third PT
 * nodes as opposite corners and appends one Rect, save writes all four corners, and draw converts
 * the rectangle with PointtoDP, offsets it and strokes it. save and draw read rects index 0, so
 * something such as setCenterPoint or load must have filled rects first.
 */
package com.drarorel.android.note;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import java.io.IOException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public class RectangleObject extends NoteObject {
	public int fillColor;
	public int lineStyle;
	public int lineType;
	public int lineWidth;
	int x1,y1,x2,y2;
	public RectangleObject(int type ,int color) {
		super(type,color);
		fillColor = -1;
		this.lineStyle = 0;
		this.lineType = 0;
		// The default line width of 100 is in the same units that draw passes through PointtoDP.
		this.lineWidth = 100;
		this.canSelect = true;
	}
	@Override
	public void setCenterPoint(int x,int y){
		// Appends a square 12800 units wide centred on (x, y); for example (10000, 10000) gives
		// (3600, 3600, 16400, 16400). Since it appends, calling it after load leaves the loaded
		// rectangle at index 0, which save and draw use.
		rects.add(new Rect(x-6400,y-6400,x+6400,y+6400));
	}
	public void load(Node node){
		loadProperty(node);
		NamedNodeMap nm = node.getAttributes();
		Node subNode;
		subNode =nm.getNamedItem("LineStyle");
		// Each attribute is optional and keeps its constructor default when absent. A present but
		// non-numeric value throws NumberFormatException.
		if(subNode!=null)lineStyle = Integer.parseInt(subNode.getNodeValue());
		subNode =nm.getNamedItem("Width");
		if(subNode!=null)lineWidth = Integer.parseInt(subNode.getNodeValue());
		subNode =nm.getNamedItem("FillColor");
		if(subNode!=null)fillColor = Integer.parseInt(subNode.getNodeValue());
		subNode =nm.getNamedItem("LineType");
		if(subNode!=null)lineType = Integer.parseInt(subNode.getNodeValue());
		
		NodeList children = node.getChildNodes();
		if(children != null) {
			int count = children.getLength();
			int i,j = 0;
			for (i = 0; i < count; i++) {
				Node curChild = children.item(i);
				// j counts only PT elements, so text or other nodes between them do not change
				// which points are picked. With fewer than three PTs, x2 and y2 keep their
				// previous values, which are 0 on a new object.
				if(curChild.getNodeName().equals("PT")){
					// the first and third points are opposite corners
					switch(j){
					case 0:
						NamedNodeMap attrs = curChild.getAttributes();
						x1 = Integer.parseInt(attrs.getNamedItem("x").getNodeValue());
						y1 = Integer.parseInt(attrs.getNamedItem("y").getNodeValue());
						break;
					case 2:
						attrs = curChild.getAttributes();
						x2 = Integer.parseInt(attrs.getNamedItem("x").getNodeValue());
						y2 = Integer.parseInt(attrs.getNamedItem("y").getNodeValue());
						break;
					}
					j++;
				}
			}
			// The Rect is built in PT order and not sorted, so left can exceed right until draw
			// sorts the converted copy.
			Rect rc = new Rect(x1,y1,x2,y2);
			rects.add(rc);
		}
	}
	public void save(XmlSerializer s){
		saveProperty(s);
		try {
			s.attribute("", "LineStyle", Integer.toString(lineStyle));
			s.attribute("", "Width", Integer.toString(lineWidth));
			s.attribute("", "LineType", Integer.toString(lineType));
			s.attribute("", "FillColor", Integer.toString(fillColor));
			// Writes corners in the order top-left, top-right, bottom-right, bottom-left, so
			// load's first and third picks give back (left, top) and (right, bottom).
			Rect rc = (Rect)rects.get(0);
			s.startTag("", "PT");
				s.attribute("", "x", Integer.toString(rc.left));
				s.attribute("", "y", Integer.toString(rc.top));
			s.endTag("", "PT");
			s.startTag("", "PT");
				s.attribute("", "x", Integer.toString(rc.right));
				s.attribute("", "y", Integer.toString(rc.top));
			s.endTag("", "PT");
			s.startTag("", "PT");
				s.attribute("", "x", Integer.toString(rc.right));
				s.attribute("", "y", Integer.toString(rc.bottom));
			s.endTag("", "PT");
			s.startTag("", "PT");
				s.attribute("", "x", Integer.toString(rc.left));
				s.attribute("", "y", Integer.toString(rc.bottom));
			s.endTag("", "PT");
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	public void draw(Canvas canvas,Paint paint,Point ptOffset,float scale){
		super.draw(canvas,paint,ptOffset,scale);
		paint.setColor(this.color);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(PointtoDP(lineWidth,scale));
		Rect rect = (Rect)rects.get(0);
		rect = PointtoDP(rect,scale);
		rect.offset(ptOffset.x, ptOffset.y);
		// Sorting after conversion and offset gives drawRect and the selection box left <= right
		// and top <= bottom, whatever corner order was loaded.
		rect.sort();
		canvas.drawRect(rect, paint);
		drawSelectResizeBox(canvas,paint,rect);
	}
}
