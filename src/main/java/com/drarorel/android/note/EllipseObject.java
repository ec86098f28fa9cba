/*
 * Draws an outlined ellipse that fills a rectangle kept as the first entry of rects, and reads and
 * writes line style, width, type and fill colour as attributes. save writes the rectangle as four
 * PT corners clockwise from top-left. load reads back only the first and third of these, the
 * opposite corners (left, top) and (right, bottom). draw needs a rectangle from setCenterPoint or
 * load and adds resize handles when the ellipse is selected.
 */
package com.drarorel.android.note;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.IOException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public class EllipseObject extends NoteObject {

	public int fillColor = Color.WHITE;
	public int lineStyle = 0;
	public int lineType = 0;
	public int lineWidth = 100;
	/**
	 * Scratch corners that load fills before building the rectangle.
	 */
	int x1, x2, y1, y2;

	public EllipseObject(int type, int color) {
		super(type, color);
		canSelect = true;
	}

	@Override
	public void setCenterPoint(int x, int y) {
		// A new ellipse starts as a 12800-unit square, a circle, centred on (x, y).
		rects.add(new Rect(x - 6400, y - 6400, x + 6400, y + 6400));
	}

	@Override
	public void load(Node node) {
		loadProperty(node);

		// Each attribute is optional; a missing one keeps the field's current value, starting at
		// the defaults above.
		NamedNodeMap attr = node.getAttributes();
		Node attritem = attr.getNamedItem("LineStyle");
		if (attritem != null)
			lineStyle = Integer.parseInt(attritem.getNodeValue());
		attritem = attr.getNamedItem("Width");
		if (attritem != null)
			lineWidth = Integer.parseInt(attritem.getNodeValue());
		attritem = attr.getNamedItem("FillColor");
		if (attritem != null)
			fillColor = Integer.parseInt(attritem.getNodeValue());
		attritem = attr.getNamedItem("LineType");
		if (attritem != null)
			lineType = Integer.parseInt(attritem.getNodeValue());

		// 读取椭圆顶点坐标
		NodeList nd = node.getChildNodes();
		if (nd != null) {
			int j = 0;
			int n = nd.getLength();
			for (int i = 0; i < n; i++) {
				Node pt = nd.item(i);
				if (pt.getNodeName().equals("PT")) {
					// j counts PT elements only, so whitespace or other children do not shift the
					// corner indices; PT elements 1 and 3 are skipped.
					switch (j) {
					case 0:
						attr = pt.getAttributes();
						x1 = Integer.parseInt(attr.getNamedItem("x")
								.getNodeValue());
						y1 = Integer.parseInt(attr.getNamedItem("y")
								.getNodeValue());
						break;
					case 2:
						attr = pt.getAttributes();
						x2 = Integer.parseInt(attr.getNamedItem("x")
								.getNodeValue());
						y2 = Integer.parseInt(attr.getNamedItem("y")
								.getNodeValue());
						break;
					}
					j++;
				}
			}
			// If fewer than three PT elements exist, x2 and y2 keep their previous values, which
			// are 0 on a fresh object.
			Rect r = new Rect(x1, y1, x2, y2);
			rects.add(r);
		}
	}

	@Override
	public void save(XmlSerializer serializer) {

		saveProperty(serializer);
		try {
			// These attributes must come before the first PT start tag, because XmlSerializer
			// accepts attributes only while the element's start tag is still open.
			serializer.attribute("", "LineStyle", Integer.toString(lineStyle));
			serializer.attribute("", "Width", Integer.toString(lineWidth));
			serializer.attribute("", "LineType", Integer.toString(lineType));
			serializer.attribute("", "FillColor", Integer.toString(fillColor));

			// 保存矩形坐标
			Rect r = rects.get(0);
			serializer.startTag("", "PT");
			serializer.attribute("", "x", Integer.toString(r.left));
			serializer.attribute("", "y", Integer.toString(r.top));
			serializer.endTag("", "PT");
			serializer.startTag("", "PT");
			serializer.attribute("", "x", Integer.toString(r.right));
			serializer.attribute("", "y", Integer.toString(r.top));
			serializer.endTag("", "PT");
			serializer.startTag("", "PT");
			serializer.attribute("", "x", Integer.toString(r.right));
			serializer.attribute("", "y", Integer.toString(r.bottom));
			serializer.endTag("", "PT");
			serializer.startTag("", "PT");
			serializer.attribute("", "x", Integer.toString(r.left));
			serializer.attribute("", "y", Integer.toString(r.bottom));
			serializer.endTag("", "PT");
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void draw(Canvas c, Paint p, Point ptOffset, float scale) {
		super.draw(c, p, ptOffset, scale);

		// 绘制椭圆
		p.setColor(color);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(PointtoDP(lineWidth, scale));

		RectF r = new RectF(PointtoDP(rects.get(0), scale));
		r.offset(ptOffset.x, ptOffset.y);
		// sort swaps reversed edges, so a rectangle loaded with right < left or bottom < top still
		// draws; drawArc from 0 over 360 degrees traces the full oval.
		r.sort();
		c.drawArc(r, 0, 360, true, p);

		// 绘制选框
		if (isSelected) {
			Rect box = new Rect();
			r.round(box);
			drawSelectResizeBox(c, p, box);
		}
	}
}
