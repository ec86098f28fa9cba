/*
 * Represents a selectable annotation as a fixed 4800-unit square in page coordinates. The square
 * is held as the first entry of rects and centred on the point given to setCenterPoint or read
 * from a PT child in load. save writes only that centre, so load rebuilds the identical square.
 * draw and resizeBoxHitTest convert the square to screen units with PointtoDP and need it to
 * exist.
 */
package com.drarorel.android.note;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.drarorel.android.util.NdList;

import java.io.IOException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlSerializer;

/**
 * 批注
 */
public class AnnotationObject extends NoteObject {
	/**
	 * Shared by every annotation; when it is null, draw shows only the selection frame.
	 */
	public static Bitmap icon = null;

	public AnnotationObject(int type, int color) {
		super(type, color);
		canSelect = true;
	}

	@Override
	public void setCenterPoint(int x, int y) {
		// Example: centre (10000, 5000) gives Rect(7600, 2600, 12400, 7400), whose centerX and
		// centerY return the same point that save writes.
		rects.add(new Rect(x - 2400, y - 2400, x + 2400, y + 2400));
	}

	@Override
	public int resizeBoxHitTest(int x, int y, float scale) {
		Rect r = PointtoDP(rects.get(0), scale);
		// A hit anywhere inside the square returns 8, the code LineObject.moveOrResize uses to
		// move a whole object; this method returns no endpoint or corner codes.
		if (r.contains(x, y))
			return 8;
		return -1;
	}

	@Override
	public void load(Node node) {
		loadProperty(node);

		// 读取批注中心坐标
		NdList nd = new NdList(node.getChildNodes());
		if (nd != null)
			for (int i = 0; i < 1; i++) {
				Node pt = nd.item(i);
				if (pt.getNodeName().equals("PT")) {
					NamedNodeMap attr = pt.getAttributes();
					int x = Integer.parseInt(attr.getNamedItem("x")
							.getNodeValue());
					int y = Integer.parseInt(attr.getNamedItem("y")
							.getNodeValue());
					rects.add(new Rect(x - 2400, y - 2400, x + 2400, y + 2400));
				}
			}
	}

	@Override
	public void save(XmlSerializer serializer) {

		saveProperty(serializer);
		try {
			// 保存批注坐标
			serializer.startTag("", "PT");
			serializer.attribute("", "x",
					Integer.toString(rects.get(0).centerX()));
			serializer.attribute("", "y",
					Integer.toString(rects.get(0).centerY()));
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

		Rect r = PointtoDP(rects.get(0), scale);
		r.offset(ptOffset.x, ptOffset.y);

		if (icon != null)
			c.drawBitmap(icon, null, r, p);

		// 绘制选框
		if (isSelected) {
			p.setColor(Color.BLUE);
			p.setStyle(Paint.Style.STROKE);
			p.setPathEffect(new DashPathEffect(new float[] { 10, 5, 8, 5 }, 0));
			p.setStrokeWidth(1);
			r.inset(-10, -10);
			c.drawRect(r, p);
			// The paint is shared with later drawing, so the dash effect is cleared after the
			// frame is drawn.
			p.setPathEffect(null);
		}
	}

}
