/*
 * Checks, under Robolectric, that notes of six kinds survive a save and reload, that a note from
 * another client without sync time or text saves again unchanged, and which note or resize handle
 * a page finds under a point. roundTrip passes saveNoteList's text straight back into
 * loadNoteList, and note() builds each test note, setting page and desc before update().
 */
package com.drarorel.android.note;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.graphics.Point;
import android.graphics.Rect;

import com.drarorel.android.cajviewercloud.MyFavorites;

/** The note file the reader writes and reads (units of 1/7200 inch), and hit-testing on notes. */
@RunWith(RobolectricTestRunner.class)
public class NoteObjectTest {

	/**
	 * The saved text is re-read from its UTF-8 bytes into a new list, so the Chinese descriptions
	 * must survive the encoding in both directions.
	 */
	static List<NoteObject> roundTrip(List<NoteObject> notes) throws Exception {
		StringWriter out = new StringWriter();
		NoteObject.saveNoteList(notes, out);
		List<NoteObject> back = new ArrayList<NoteObject>();
		NoteObject.loadNoteList(back, new ByteArrayInputStream(out.toString().getBytes("UTF-8")));
		return back;
	}

	/**
	 * The returned object's class follows type, which is why callers can cast the rectangle
	 * results to RectangleObject.
	 */
	static NoteObject note(int type, int page, String desc) {
		NoteObject n = NoteObject.createNoteObject(type);
		n.page = page;
		n.desc = desc;
		n.update();
		return n;
	}

	@Test
	public void everyKindOfNoteIsSavedAndReadBack() throws Exception {
		List<NoteObject> notes = new ArrayList<NoteObject>();
		NoteObject hl = note(NoteObject.XOB_HIGHLIGHT, 2, "两行文字");
		// The second rect starts where the first ends (y 10800) but stops at x 20000, so one
		// corner of the union is covered by neither rect; the hit test below relies on that
		// corner.
		hl.rects.add(new Rect(7200, 9000, 30000, 10800));
		hl.rects.add(new Rect(7200, 10800, 20000, 12600));
		notes.add(hl);
		NoteObject bm = note(NoteObject.XOB_BOOKMARK, 1, "书签");
		bm.rects.add(new Rect(0, 0, 3200, 3200));
		notes.add(bm);
		NoteObject an = note(NoteObject.XOB_NOTE, 3, "see page 4");
		an.setCenterPoint(20000, 40000);
		notes.add(an);
		NoteObject line = note(NoteObject.XOB_LINE, 1, "直线");
		line.setCenterPoint(20000, 30000);
		notes.add(line);
		RectangleObject rc = (RectangleObject) note(NoteObject.XOB_RECTANGLE, 4, "矩形");
		rc.setCenterPoint(30000, 50000);
		rc.lineType = 2;
		notes.add(rc);
		NoteObject el = note(NoteObject.XOB_ELLIPSE, 4, "椭圆");
		el.setCenterPoint(15000, 15000);
		el.color = 0xFF00FF00;
		notes.add(el);

		List<NoteObject> back = roundTrip(notes);
		assertEquals(notes.size(), back.size());
		// Order survives the round trip, so the notes are compared pairwise by index, including
		// bounds(), which covers the geometry set through rects and setCenterPoint.
		for (int i = 0; i < notes.size(); i++) {
			NoteObject a = notes.get(i), b = back.get(i);
			assertEquals(a.type, b.type);
			assertEquals(a.getClass(), b.getClass());
			assertEquals(a.page, b.page);
			assertEquals(a.desc, b.desc);
			assertEquals(a.color, b.color);
			assertEquals(a.id, b.id);
			assertEquals(a.syncTime, b.syncTime);
			assertEquals(a.bounds(), b.bounds());
		}
		// Besides equal bounds, the highlight must keep both rects rather than their union, and
		// the rectangle must keep its lineType of 2.
		assertEquals(2, back.get(0).rects.size());
		assertEquals(2, ((RectangleObject) back.get(4)).lineType);
	}

	/** A note of another client may come without sync time or text; saving it must not fail. */
	@Test
	public void noteWithoutSyncTimeOrTextIsSavedAsItCame() throws Exception {
		// The colour has six hex digits; after the round trip it is expected as 0xFFFF0000, an
		// opaque red.
		String xml = "<Package><Note-Package><NoteItems Unit=\"PointsM\">"
				+ "<Item id=\"a1\" Page=\"2\" Type=\"Underline\" Color=\"ff0000\"><RC l=\"7200\" t=\"9000\" r=\"20000\" b=\"10800\"/></Item>"
				+ "</NoteItems></Note-Package></Package>";
		List<NoteObject> notes = new ArrayList<NoteObject>();
		NoteObject.loadNoteList(notes, new ByteArrayInputStream(xml.getBytes("UTF-8")));
		NoteObject n = notes.get(0);
		assertNull(n.syncTime);
		assertNull(n.desc);
		List<NoteObject> back = roundTrip(notes);
		assertEquals(1, back.size());
		assertEquals("a1", back.get(0).id);
		assertEquals(0xFFFF0000, back.get(0).color);
		assertEquals(new Rect(7200, 9000, 20000, 10800), back.get(0).bounds());
		assertNull(back.get(0).syncTime);
	}

	@Test
	public void hitTestsFindTheNoteAndHandleUnderThePoint() {
		// This static is process-wide, so it is set before any hit test, because the handle checks
		// below assume this width.
		MyFavorites.resize_box_width = 12;
		PageNoteObjects page = new PageNoteObjects(1);
		NoteObject hl = note(NoteObject.XOB_HIGHLIGHT, 1, "x");
		hl.rects.add(new Rect(7200, 9000, 30000, 10800));
		hl.rects.add(new Rect(7200, 10800, 20000, 12600));
		page.addObject(hl);
		NoteObject line = note(NoteObject.XOB_LINE, 1, "l");
		line.setCenterPoint(40000, 30000);
		page.addObject(line);
		RectangleObject rc = (RectangleObject) note(NoteObject.XOB_RECTANGLE, 1, "r");
		rc.setCenterPoint(40000, 60000);
		page.addObject(rc);
		NoteObject an = note(NoteObject.XOB_NOTE, 1, "a");
		an.setCenterPoint(10000, 70000);
		page.addObject(an);

		// the union of a note's rects counts, also the corner that no single rect covers
		assertSame(hl, page.hitTest(new Point(25000, 12000)));
		assertNull(page.hitTest(new Point(31000, 12000)));
		// a line is hit within 2000 units of it
		assertSame(line, page.hitTest(new Point(35000, 31900)));
		assertNull(page.hitTest(new Point(35000, 32100)));
		assertSame(rc, page.hitTest(new Point(40000, 60000)));
		assertSame(an, page.hitTest(new Point(11000, 71000)));
		assertNull(page.hitTest(new Point(5000, 5000)));

		// handles, in pixels at 72 dpi zoom (1 pixel = 100 units): corners 0 and 4, body 8
		float scale = 72;
		// The bounds of rc divided by 100 are 336..464 by 536..664, which the resize at the end
		// confirms, so these points are its top-left corner, bottom-right corner, right-edge
		// middle, centre, and a point 36 pixels left of it.
		assertEquals(0, rc.resizeBoxHitTest(336, 536, scale));
		assertEquals(4, rc.resizeBoxHitTest(464, 664, scale));
		assertEquals(3, rc.resizeBoxHitTest(464, 600, scale));
		assertEquals(8, rc.resizeBoxHitTest(400, 600, scale));
		assertEquals(-1, rc.resizeBoxHitTest(300, 600, scale));
		// The annotation gives 8 at its own point (100, 700) but -1 only 30 pixels to the right.
		assertEquals(8, an.resizeBoxHitTest(100, 700, scale));
		assertEquals(-1, an.resizeBoxHitTest(130, 700, scale));
		// Handle 4 moves the bottom-right corner by (1000, 2000), so the right edge goes from
		// 46400 to 47400 and the bottom from 66400 to 68400, while left and top stay put.
		rc.moveOrResize(4, 1000, 2000);
		assertEquals(new Rect(33600, 53600, 47400, 68400), rc.bounds());
	}
}
