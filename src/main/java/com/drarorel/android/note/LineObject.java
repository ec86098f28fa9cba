/*
 * Models a selectable straight segment whose endpoints live in x1, y1, x2, y2 in page units rather
 * than in rects. load and save exchange the endpoints as two PT children, and hitTest and bounds
 * build padded axis-aligned rectangles around them. resizeBoxHitTest reports what a screen point
 * touches: 0 or 1 for an endpoint handle, 8 for the line body. moveOrResize takes the same code,
 * so that result decides whether one endpoint or the whole segment moves.
 */
package com.drarorel.android.note;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;

import com.drarorel.android.cajviewercloud.MyFavorites;

import java.io.IOException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

/**
 * 直线
 */
public class LineObject extends NoteObject {

	public int lineStyle = 0; // 线型
	public int lineType = 0; // 线型
	public int lineWidth = 100; // 线宽
	int x1, x2, y1, y2;

	public LineObject(int type, int color) {
		super(type, color);
		canSelect = true;
	}

	@Override
	public void setCenterPoint(int x, int y) {
		// A new line is horizontal and 12800 units long, centred on (x, y).
		x1 = x - 6400;
		y1 = y;
		x2 = x + 6400;
		y2 = y;
	}

	@Override
	public boolean hitTest(Point p) {
		Rect r = new Rect();
		int w = 2000;
		int h = 2000;
		// For a vertical or horizontal line the hit box extends 2000 units to each side of the
		// line but not past its ends.
		if (x1 == x2) {
			r.left = x1 - w;
			r.top = Math.min(y1, y2);
			r.right = x1 + w;
			r.bottom = Math.max(y1, y2);
		} else if (y1 == y2) {
			r.top = y1 - h;
			r.left = Math.min(x1, x2);
			r.bottom = y1 + h;
			r.right = Math.max(x1, x2);
		} else {
			r.left = Math.min(x1, x2);
			r.right = Math.max(x1, x2);
			r.top = Math.min(y1, y2);
			r.bottom = Math.max(y1, y2);
			// A slanted line's bounding box is widened to at least 4000 units: x from 0 to 1000
			// gives width 1000 and an inset of -(2000 - 500) = -1500 per side, so the box runs
			// from -1500 to 2500, 4000 wide.
			if (r.width() < w * 2)
				r.inset(-(w - r.width() / 2), 0);
			if (r.height() < h * 2)
				r.inset(0, -(h - r.height() / 2));
		}
		return r.contains(p.x, p.y);
	}

	@Override
	public Rect bounds() {
		Rect r = new Rect();
		// Unlike hitTest, bounds pads only axis-aligned lines, by 1000 units each side, and
		// returns a slanted line's exact bounding box.
		int w = 1000;
		int h = 1000;
		if (x1 == x2) {
			r.left = x1 - w;
			r.top = Math.min(y1, y2);
			r.right = x1 + w;
			r.bottom = Math.max(y1, y2);
		} else if (y1 == y2) {
			r.top = y1 - h;
			r.left = Math.min(x1, x2);
			r.bottom = y1 + h;
			r.right = Math.max(x1, x2);
		} else {
			r.left = Math.min(x1, x2);
			r.right = Math.max(x1, x2);
			r.top = Math.min(y1, y2);
			r.bottom = Math.max(y1, y2);
		}
		return r;
	}

	@Override
	public void load(Node node) {
		loadProperty(node);

		NamedNodeMap attr = node.getAttributes();
		Node attritem = attr.getNamedItem("LineStyle");
		if (attritem != null)
			lineStyle = Integer.parseInt(attritem.getNodeValue());
		attritem = attr.getNamedItem("Width");
		if (attritem != null)
			lineWidth = Integer.parseInt(attritem.getNodeValue());
		attritem = attr.getNamedItem("LineType");
		if (attritem != null)
			lineType = Integer.parseInt(attritem.getNodeValue());

		// 读取直线顶点坐标
		NodeList nd = node.getChildNodes();
		if (nd != null) {
			int j = 0;
			int n = nd.getLength();
			for (int i = 0; i < n; i++) {
				Node pt = nd.item(i);
				if (pt.getNodeName().equals("PT")) {
					// The first PT sets the first endpoint and the second PT sets the other; later
					// PT elements are counted but ignored, and non-PT children are skipped.
					switch (j) {
					case 0:
						attr = pt.getAttributes();
						x1 = Integer.parseInt(attr.getNamedItem("x")
								.getNodeValue());
						y1 = Integer.parseInt(attr.getNamedItem("y")
								.getNodeValue());
						break;
					case 1:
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
		}
	}

	@Override
	public void save(XmlSerializer serializer) {
		saveProperty(serializer);
		try {
			// Attributes precede the PT tags because XmlSerializer rejects attributes once child
			// content has started.
			serializer.attribute("", "LineStyle", Integer.toString(lineStyle));
			serializer.attribute("", "Width", Integer.toString(lineWidth));
			serializer.attribute("", "LineType", Integer.toString(lineType));

			// 保存直线顶点坐标
			serializer.startTag("", "PT");
			serializer.attribute("", "x", Integer.toString(x1));
			serializer.attribute("", "y", Integer.toString(y1));
			serializer.endTag("", "PT");
			serializer.startTag("", "PT");
			serializer.attribute("", "x", Integer.toString(x2));
			serializer.attribute("", "y", Integer.toString(y2));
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
	public void moveOrResize(int t, int dx, int dy) {
		switch (t) {
		case 0:
			x1 += dx;
			y1 += dy;
			break;
		case 1:
			x2 += dx;
			y2 += dy;
			break;
		case 8:
			x1 += dx;
			x2 += dx;
			y1 += dy;
			y2 += dy;
			break;
		default:
			break;
		}
	}

	/**
	 * Does nothing, so x1, y1 stays handle 0 and x2, y2 stays handle 1 for moveOrResize.
	 */
	@Override
	public void sort() {

	}

	@Override
	public int resizeBoxHitTest(int x, int y, float scale) {
		// x and y are screen units relative to the page, compared with endpoints converted by
		// PointtoDP with no offset applied. Handle 0 is tested first, so it wins where the two
		// handles overlap. Otherwise the point is converted back with DPtoPoint for the body test.
		int w = MyFavorites.resize_box_width / 2;
		Rect r = new Rect();
		int x1p = PointtoDP(x1, scale);
		int y1p = PointtoDP(y1, scale);
		r.set(x1p - w, y1p - w, x1p + w, y1p + w);
		if (r.contains(x, y))
			return 0;
		int x2p = PointtoDP(x2, scale);
		int y2p = PointtoDP(y2, scale);
		r.set(x2p - w, y2p - w, x2p + w, y2p + w);
		if (r.contains(x, y))
			return 1;
		if (hitTest(new Point(DPtoPoint(x, scale), DPtoPoint(y, scale))))
			return 8;
		return -1;
	}

	@Override
	public void draw(Canvas c, Paint p, Point ptOffset, float scale) {
		super.draw(c, p, ptOffset, scale);

		// 绘制线段
		p.setColor(color);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(PointtoDP(lineWidth, scale));

		// Screen endpoints are computed once and reused for both the segment and the selection
		// handles.
		int x1p = PointtoDP(x1, scale) + ptOffset.x;
		int y1p = PointtoDP(y1, scale) + ptOffset.y;
		int x2p = PointtoDP(x2, scale) + ptOffset.x;
		int y2p = PointtoDP(y2, scale) + ptOffset.y;
		c.drawLine(x1p, y1p, x2p, y2p, p);

		// 绘制选框
		if (isSelected) {
			p.setColor(Color.BLUE);
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeWidth(1);
			Path path = new Path();
			addResizeBox(path, x1p, y1p, 0);
			addResizeBox(path, x2p, y2p, 0);
			c.drawPath(path, p);
		}
	}
}
