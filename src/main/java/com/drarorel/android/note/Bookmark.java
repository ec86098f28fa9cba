/*
 * Places a bookmark icon on the page as a 3200-unit square whose top-left corner is the stored
 * point. load reads that point from the first child PT element, and save writes the left and top
 * of the first rectangle back. draw scales the square with PointtoDP and stretches the shared icon
 * into it. save and draw both skip this work when no rectangle exists.
 */
package com.drarorel.android.note;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.drarorel.android.util.NdList;

import java.io.IOException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlSerializer;

/**
 * 书签
 */
public class Bookmark extends NoteObject {
	public static Bitmap icon = null;

	public Bookmark(int type, int color) {
		super(type, color);
	}

	@Override
	public void load(Node node) {

		// 获取属性
		loadProperty(node);
		NdList nd = new NdList(node.getChildNodes());
		if (nd != null) {
			Node pt = nd.item(0);
			// Only the first child is examined; if it is not a PT element, no rectangle is added
			// and the bookmark has no position.
			if (pt != null && pt.getNodeName().equals("PT")) {
				NamedNodeMap attr = pt.getAttributes();
				int x = Integer.parseInt(attr.getNamedItem("x")
						.getNodeValue());
				int y = Integer.parseInt(attr.getNamedItem("y")
						.getNodeValue());
				Rect r = new Rect(x, y, x + 3200, y + 3200);
				rects.add(r);
			}
		}
	}

	@Override
	public void save(XmlSerializer serializer) {

		saveProperty(serializer);
		try {
			if (rects.size() > 0) {
				serializer.startTag("", "PT");
				serializer.attribute("", "x",
						Integer.toString(rects.get(0).left));
				serializer.attribute("", "y",
						Integer.toString(rects.get(0).top));
				serializer.endTag("", "PT");
			}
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

		if (rects.size() > 0) {
			Rect r = PointtoDP(rects.get(0), scale);
			r.offset(ptOffset.x, ptOffset.y);

			// 绘制书签图标
			if (icon != null)
				c.drawBitmap(icon, null, r, p);
		}
	}
}
