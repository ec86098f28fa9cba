/*
 * Drives the document reader end to end under Robolectric: each test puts a plain-text document on
 * the bookshelf (or serves one over a local HTTP server), lets the bookshelf start the reader, and
 * then acts through synthetic touches, toolbar clicks, popups and dialogs. Helpers turn page units
 * (7200 per inch, as line uses) into pixels of the page area through each page's PageBox and the
 * reader's scroll offsets, so presses land on chosen text lines. The fields main, mf, book, ctl
 * and pr are set by open or reopen and shared by every helper, so a test must open the reader
 * before touching, clicking or reading notes. idle draws the window at each 200 ms step, and
 * close, also run after each test, tears the reader down and lets it save its state into book.
 */
package com.drarorel.android.cajviewercloud;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.drarorel.android.cnkireader.CAJObject;
import com.drarorel.android.cnkireader.ReaderExLib;
import com.drarorel.android.data.UserData;
import com.drarorel.android.data.server.SyncUtility;
import com.drarorel.android.note.NoteObject;
import com.drarorel.android.note.PageNoteObjects;
import com.drarorel.android.pageview.PageBox;
import com.sun.net.httpserver.HttpServer;

/** The reader's jobs, from a document on the bookshelf to the reader's own views. */
@RunWith(RobolectricTestRunner.class)
public class PageRenderTest {
	/** Four A4 pages of the engine stand-in; '#' lines make the catalog. */
	static final String DOC = "# One\nalpha beta gamma\ndelta epsilon\nzeta eta\n数据检索方法\n\f# Two\n## Two A\niota\n\f# Three\nkappa\n\f# Four\nlambda\n";
	/** Top of the n-th line of a page in the stand-in's units (1 inch margin, 18 pt lines). */
	static int line(int n) {
		// Each line starts 1800 units below the previous one: line(1) = 7200, line(2) = 9000,
		// line(3) = 10800; tests add 900, half a line, to press inside a line's band.
		return 7200 + 1800 * (n - 1);
	}
	MainActivity main;
	MyFavorites mf;
	/**
	 * The bookshelf entry for the open document, the same map the books manager holds; after
	 * close, tests read LastReadPage, LastPageMode and NoteUpdate back from it.
	 */
	Map<String, Object> book;
	/**
	 * Null when no reader is running; idle skips drawing and close does nothing while it is null.
	 */
	ActivityController<PageRender> ctl;
	PageRender pr;

	/** Puts DOC on the bookshelf, taps it there and starts the reader the bookshelf asked for. */
	PageRender open(int pageMode, Object... fields) throws Exception {
		main = AppRunner.startMain(false);
		mf = AppRunner.child(main, "MYFAVORITES");
		// The document is written as UTF-8 into the app's files directory so the bookshelf can add
		// it as a local file.
		File f = new File(mf.getFilesDir(), "paper.txt");
		FileOutputStream out = new FileOutputStream(f);
		out.write(DOC.getBytes("UTF-8"));
		out.close();
		MyFavorites.GetBooksManager().getBookData().clear(); // the shelf outlives a test's sandbox
		// The returned entry is kept so reopen can find its row and tests can read what the reader
		// stored in it.
		book = MyFavorites.GetBooksManager().addBookToList(f.getAbsolutePath(), false);
		// A negative mode leaves LastPageMode unset, so the reader starts in whatever mode it
		// picks for a new book.
		if (pageMode >= 0)
			book.put("LastPageMode", pageMode);
		// The extra fields are name/value pairs, e.g. "RecordType", 1; an odd count throws at
		// fields[i + 1].
		for (int i = 0; i < fields.length; i += 2)
			book.put((String) fields[i], fields[i + 1]);
		return reopen();
	}

	PageRender reopen() {
		// The shelf is refreshed first so its list, and mCurBooks, include the entry added or
		// changed since the last draw.
		MyFavorites.RefreshView();
		AppRunner.idle(300);
		ListView shelf = (ListView) ((ViewGroup) mf.findViewById(R.id.bookview)).getChildAt(0);
		// The row position is the entry's index in mCurBooks; the click makes the bookshelf start
		// the reader.
		shelf.performItemClick(null, mf.mCurBooks.indexOf(book), 0);
		// Robolectric records the started intent without launching it, so the test builds the
		// activity itself from that exact intent, extras included.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(PageRender.class.getName(), intent.getComponent().getClassName());
		// setup runs create, start, resume and makes the window visible, so the decor view has a
		// size before idle draws it.
		ctl = Robolectric.buildActivity(PageRender.class, intent).setup();
		pr = ctl.get();
		idle(1000);
		return pr;
	}

	/**
	 * Runs the looper and draws the reader's window now and then, as the display would: only a
	 * draw lets scroll animations advance and end.
	 */
	void idle(long ms) {
		// Time runs in 200 ms steps and rounds up: idle(300) runs two steps, 400 ms in all.
		for (long t = 0; t < ms; t += 200) {
			AppRunner.idle(200);
			// Drawing is skipped when no reader was built or once it is destroyed, since a
			// finished activity's window is not drawn any more.
			if (ctl != null && !pr.isDestroyed()) {
				View d = pr.getWindow().getDecorView();
				d.draw(new Canvas(Bitmap.createBitmap(d.getWidth(), d.getHeight(),
						Bitmap.Config.ARGB_8888)));
			}
		}
	}

	void close() {
		// Pause, stop and destroy run in lifecycle order; the reader writes its last page, mode
		// and notes while shutting down, which later asserts read.
		if (ctl != null)
			ctl.pause().stop().destroy();
		// Clearing ctl makes the tearDown call after an explicit close a no-op.
		ctl = null;
		AppRunner.idle(600);
	}

	@After
	public void tearDown() {
		close();
	}

	// ---- touches on the reader's page area (render_parent coordinates)

	void touch(int action, float x, float y, long down) {
		// Every event of one gesture shares the down time passed in; coordinates are relative to
		// render_parent, the reader's page area.
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		pr.findViewById(R.id.render_parent).dispatchTouchEvent(e);
		e.recycle();
	}

	void tap(float x, float y) {
		// Down and up are sent with no time between, so the gesture reads as a tap rather than a
		// press.
		long d = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, x, y, d);
		touch(MotionEvent.ACTION_UP, x, y, d);
		idle(400);
	}

	void longPress(float x, float y) {
		long d = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, x, y, d);
		// The looper runs 300 ms while the finger is down, giving callbacks timed from the down
		// event a chance to fire before release.
		idle(300);
		touch(MotionEvent.ACTION_UP, x, y, d);
		idle(200);
	}

	void drag(float x0, float y0, float x1, float y1) {
		long d = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, x0, y0, d);
		// Four moves at quarter steps: a drag from (0, 0) to (40, 20) passes (10, 5), (20, 10),
		// (30, 15) and (40, 20) before the up.
		for (int i = 1; i <= 4; i++)
			touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4, d);
		touch(MotionEvent.ACTION_UP, x1, y1, d);
		idle(400);
	}

	/** Screen x of page units on a page. */
	float sx(int page, int units) {
		// Pages are 1-based here while pageRects is 0-based.
		PageBox b = pr.pageRects.get(page - 1);
		// scaleF is pixels per 7200 units: with scaleF 36, 9000 units lie 45 px right of the
		// content's left edge, minus the horizontal scroll.
		return b.contentLeft() + units * b.scaleF / 7200 - pr.getScrollX1();
	}

	float sy(int page, int units) {
		PageBox b = pr.pageRects.get(page - 1);
		return b.contentTop() + units * b.scaleF / 7200 - pr.getScrollY1();
	}

	/** A view shown in any window (the reader's toolbars and popups are windows of their own). */
	static View shown(int id) {
		List<View> roots = WindowManagerGlobal.getInstance().getWindowViews();
		// Windows are searched from the last added back, so a popup on top wins over a view with
		// the same id beneath it; only a view that isShown counts, else null.
		for (int i = roots.size() - 1; i >= 0; i--) {
			View v = roots.get(i).findViewById(id);
			if (v != null && v.isShown())
				return v;
		}
		return null;
	}

	void click(int id) {
		View v = shown(id);
		// The failure message names the resource entry of the missing view.
		assertNotNull("not shown: " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id), v);
		v.performClick();
		// 1200 ms lets popups, page turns and their animations finish before the next check.
		idle(1200);
	}

	/** Taps the middle of the page, which toggles the toolbars. */
	void toolbar() {
		// The point is the middle of the page area, clear of the left and right page-turn zones; a
		// second call would hide the toolbars again.
		tap(160, 240);
		assertNotNull(shown(R.id.page_no));
	}

	String pageNo() {
		// The label reads current/total, e.g. "2/4".
		return ((TextView) shown(R.id.page_no)).getText().toString();
	}

	// ---- jobs

	@Test
	public void opensDocumentFromBookshelfAndDrawsItsPages() throws Exception {
		open(-1);
		assertEquals(4, pr.mPageCount);
		// A non-null image shows page 1 was rendered at its fit scale.
		assertNotNull(pr.myview.getPageImage(1, pr.getPageScale(1), 1));
		toolbar();
		assertEquals("1/4", pageNo());
		// The title is the file name without its extension.
		assertEquals("paper", ((TextView) shown(R.id.doc_title)).getText().toString());
	}

	@Test
	public void continuousModeScrollsThroughPages() throws Exception {
		open(PageRender.PLM_CONTINUOUS);
		// pageRects index 2 is page 3; scrolling 5 px past its top makes it the top page.
		pr.myview1.scrollTo(0, pr.pageRects.get(2).top + 5);
		idle(800);
		assertEquals(3, pr.mTopPage);
		assertNotNull(pr.myview.getPageImage(3, pr.getPageScale(3), 1));
	}

	@Test
	public void tapZonesTurnPagesInSingleMode() throws Exception {
		open(PageRender.PLM_SINGLE);
		// A tap near the right edge (310 of 320 px) turns forward, one near the left edge (10 px)
		// turns back.
		tap(310, 240);
		assertEquals(2, pr.mCurPage);
		tap(10, 240);
		assertEquals(1, pr.mCurPage);
	}

	/** On a 3x screen the scroll views' touch slop (24 px) is wider than the 20 px of a swipe. */
	@Test
	@Config(qualifiers = "xxhdpi")
	public void swipeTurnsOnePageEachWay() throws Exception {
		open(PageRender.PLM_SINGLE);
		for (int dir : new int[] { -1, 1 }) {
			long d = SystemClock.uptimeMillis();
			// The leftward swipe (dir -1) starts at 700 and turns to page 2; the rightward one
			// starts at 200 and turns back to 1.
			float x = dir < 0 ? 700 : 200;
			touch(MotionEvent.ACTION_DOWN, x, 700, d);
			// After 21 and 23 px the finger is past the 20 px swipe distance but still inside the
			// 24 px slop, so the reader claims the gesture before the scroll views can.
			for (int dx : new int[] { 21, 23, 150 })
				touch(MotionEvent.ACTION_MOVE, x + dir * dx, 700, d);
			touch(MotionEvent.ACTION_UP, x + dir * 150, 700, d);
			idle(400);
			assertEquals(dir < 0 ? 2 : 1, pr.mCurPage);
		}
	}

	@Test
	public void toolbarButtonsTurnToFirstPrevNextLast() throws Exception {
		open(PageRender.PLM_SINGLE);
		toolbar();
		click(R.id.btn_next_page);
		assertEquals("2/4", pageNo());
		click(R.id.btn_last_page);
		assertEquals("4/4", pageNo());
		click(R.id.btn_prev_page);
		assertEquals("3/4", pageNo());
		click(R.id.btn_first_page);
		assertEquals("1/4", pageNo());
	}

	@Test
	public void progressBarScrubTurnsOnRelease() throws Exception {
		open(PageRender.PLM_SINGLE);
		toolbar();
		View bar = shown(R.id.progressBar_read_layout);
		// 16 + 288 * 0.6 = 188.8 px, 60 % along the bar inside 16 px at each end, which falls on
		// page 3 of 4.
		float x = 16 + (320 - 32) * 0.6f;
		long d = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(d, d, MotionEvent.ACTION_DOWN, x, 10, 0));
		// While the finger is down the label previews 3/4 but the page stays 1; only the release
		// turns.
		assertEquals("3/4", pageNo());
		assertEquals(1, pr.mCurPage);
		bar.dispatchTouchEvent(MotionEvent.obtain(d, d, MotionEvent.ACTION_UP, x, 10, 0));
		idle(600);
		assertEquals(3, pr.mCurPage);
	}

	@Test
	public void pageListTurnsToTheTappedPage() throws Exception {
		open(PageRender.PLM_SINGLE);
		toolbar();
		click(R.id.page_no);
		// The list is found through one of its rows.
		ListView list = (ListView) shown(R.id.text_num2).getParent();
		assertEquals(4, list.getCount());
		// Position 2 is page 3; the page list closes after the pick.
		list.performItemClick(list.getChildAt(2), 2, 2);
		idle(600);
		assertEquals(3, pr.mCurPage);
		assertNull(shown(R.id.text_num2));
	}

	@Test
	public void doubleTapZoomsToTwiceTheWidthAndBack() throws Exception {
		open(PageRender.PLM_CONTINUOUS);
		float fit = pr.getPageScale(1);
		for (int i = 0; i < 2; i++) {
			doubleTap();
			// The first double tap gives twice the fit scale, the second returns to fit, each
			// within a fifth of fit.
			assertEquals(i == 0 ? 2 * fit : fit, pr.getPageScale(1), fit / 5);
		}
	}

	void doubleTap() {
		for (int i = 0; i < 2; i++) {
			long d = SystemClock.uptimeMillis();
			touch(MotionEvent.ACTION_DOWN, 160, 240, d);
			touch(MotionEvent.ACTION_UP, 160, 240, d);
			// Only the main looper runs, 100 ms, without drawing, so the second tap follows the
			// first closely enough to count as a double tap.
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
		idle(600);
	}

	@Test
	public void pinchZooms() throws Exception {
		open(PageRender.PLM_CONTINUOUS);
		float fit = pr.getPageScale(1);
		long d = SystemClock.uptimeMillis();
		// The first finger goes down alone, then pointer index 1 joins.
		pinch(MotionEvent.ACTION_DOWN, d, 100);
		pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), d, 100);
		// Half the spread grows from 100 to 150 px in steps of 10, so the fingers go from 200 to
		// 300 px apart, a 1.5 times zoom; the assert only asks for more than 1.2.
		for (int s = 110; s <= 150; s += 10)
			pinch(MotionEvent.ACTION_MOVE, d, s);
		pinch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), d, 150);
		pinch(MotionEvent.ACTION_UP, d, 150);
		idle(600);
		// A pinch leaves the reader on a numeric scale instead of a fit mode.
		assertEquals(PageRender.SCALE_MODE.NUMBER, pr.ScaleMode);
		assertTrue(pr.getPageScale(1) > 1.2f * fit);
	}

	/** Two fingers at 160 +- half (the first alone for DOWN and UP). */
	void pinch(int action, long down, int half) {
		// DOWN and UP carry only the first pointer; every other action carries both.
		int n = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP ? 1 : 2;
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			pp[i] = new MotionEvent.PointerProperties();
			pp[i].id = i;
			pc[i] = new MotionEvent.PointerCoords();
			pc[i].x = i == 0 ? 160 - half : 160 + half;
			pc[i].y = 240;
		}
		// After the pointer arrays come meta state 0, button state 0, x and y precision 1, device
		// 0, edge flags 0, source 0 and flags 0.
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
		pr.findViewById(R.id.render_parent).dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void pageModeSwitchesBetweenSingleAndContinuous() throws Exception {
		open(PageRender.PLM_SINGLE);
		toolbar();
		click(R.id.btn_page_mode1);
		assertEquals(PageRender.PLM_CONTINUOUS, pr.layoutMode);
		// In continuous mode page 2 starts below the bottom of page 1, leaving a gap.
		assertTrue(pr.pageRects.get(1).top > pr.pageRects.get(0).bottom);
		click(R.id.btn_page_mode1);
		assertEquals(PageRender.PLM_SINGLE, pr.layoutMode);
	}

	@Test
	public void reopensAtTheLastPageAndMode() throws Exception {
		open(PageRender.PLM_CONTINUOUS);
		toolbar();
		click(R.id.btn_last_page);
		// Closing makes the reader store the page and mode in the entry that reopen uses.
		close();
		assertEquals(4, book.get("LastReadPage"));
		assertEquals(PageRender.PLM_CONTINUOUS, book.get("LastPageMode"));
		reopen();
		assertEquals(PageRender.PLM_CONTINUOUS, pr.layoutMode);
		assertEquals(4, pr.mCurPage);
	}

	@Test
	public void backButtonLeavesAndClosesTheFile() throws Exception {
		open(-1);
		// The engine's handle is taken from the intent before the reader closes it.
		int handle = ((CAJObject) pr.getIntent().getSerializableExtra("FileHandle")).getFileHandle();
		toolbar();
		click(R.id.btn_back);
		assertTrue(pr.isFinishing());
		close();
		// A page count of 0 for the handle after destroy shows the engine no longer has the file
		// open.
		assertEquals(0, ReaderExLib.GetPageCount(handle));
	}

	/** Long press at page units (x, y) of the current page. */
	void longPressAt(int x, int y) {
		longPress(sx(pr.mCurPage, x), sy(pr.mCurPage, y));
	}

	PageNoteObjects notes(int page) {
		return pr.myview.getPageObjects(page, false);
	}

	String clipboard() {
		return ((ClipboardManager) pr.getSystemService(Context.CLIPBOARD_SERVICE)).getText()
				.toString();
	}

	@Test
	public void catalogTurnsToTheTappedEntry() throws Exception {
		open(PageRender.PLM_SINGLE);
		toolbar();
		click(R.id.btn_catalog);
		ListView list = (ListView) shown(R.id.catalog);
		List<String> titles = new ArrayList<String>();
		View three = null;
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = (TextView) list.getChildAt(i).findViewById(R.id.title);
			// Hidden placeholder rows are left out of the titles.
			if (t.isShown())
				titles.add(t.getText().toString());
			if (t.getText().toString().equals("Three"))
				three = list.getChildAt(i);
		}
		assertEquals(Arrays.asList("One", "Two", "Two A", "Three", "Four"), titles);
		long d = SystemClock.uptimeMillis();
		// The row is hit with real down and up events at its vertical middle, not
		// performItemClick.
		float y = three.getTop() + three.getHeight() / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(d, d, MotionEvent.ACTION_DOWN, 50, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(d, d, MotionEvent.ACTION_UP, 50, y, 0));
		idle(600);
		assertEquals(3, pr.mCurPage);
	}

	@Test
	public void bookmarkTogglesOnTheCurrentPageAndIsListed() throws Exception {
		open(PageRender.PLM_SINGLE);
		toolbar();
		click(R.id.btn_next_page);
		// The bookmark goes on page 2, where the previous click turned.
		click(R.id.btn_bookmark);
		NoteObject bm = notes(2).getObject(NoteObject.XOB_BOOKMARK, 0);
		assertNotNull(bm);
		click(R.id.btn_first_page);
		click(R.id.btn_catalog);
		// Tab 1 of the catalog popup lists notes; the single row is the bookmark, and tapping it
		// returns to page 2.
		pr.mTabHost.setCurrentTab(1);
		idle(400);
		ListView list = (ListView) shown(R.id.note_list);
		assertEquals(1, list.getCount());
		list.performItemClick(list.getChildAt(0), 0, 0);
		idle(600);
		assertEquals(2, pr.mCurPage);
		// The same button on a bookmarked page removes the bookmark.
		click(R.id.btn_bookmark);
		assertNull(notes(2).getObject(NoteObject.XOB_BOOKMARK, 0));
	}

	@Test
	public void longPressOnTextSelectsTheLine() throws Exception {
		open(PageRender.PLM_SINGLE);
		longPressAt(9000, line(2) + 900);
		assertEquals("alpha beta gamma", pr.selectedTextObject.desc);
		assertNotNull(shown(R.id.btn_highlight));
	}

	@Test
	public void dragSelectsTextAcrossLines() throws Exception {
		open(PageRender.PLM_SINGLE);
		// (20000, 40000) is far below DOC's short lines, an empty spot that still opens the press
		// menu.
		longPressAt(20000, 40000);
		click(R.id.btn_select_text);
		drag(sx(1, 7300), sy(1, line(2) + 900), sx(1, 50000), sy(1, line(3) + 900));
		assertEquals("alpha beta gamma\ndelta epsilon", pr.selectedTextObject.desc);
		assertNotNull(shown(R.id.btn_highlight));
	}

	@Test
	public void copyPutsTheSelectedTextOnTheClipboard() throws Exception {
		open(PageRender.PLM_SINGLE);
		longPressAt(9000, line(3) + 900);
		click(R.id.btn_copy);
		assertEquals("delta epsilon", clipboard());
	}

	@Test
	public void highlightUnderlineStrikethroughMarkTheSelectedLines() throws Exception {
		open(PageRender.PLM_SINGLE);
		int[] buttons = { R.id.btn_highlight, R.id.btn_underline, R.id.btn_strikethrough };
		int[] types = { NoteObject.XOB_HIGHLIGHT, NoteObject.XOB_UNDERLINE, NoteObject.XOB_CROSSOUT };
		for (int i = 0; i < 3; i++) {
			longPressAt(9000, line(2 + i) + 900);
			click(buttons[i]);
			NoteObject n = notes(1).getObject(types[i], 0);
			assertEquals(line(2 + i), n.bounds().top);
			// Applying a mark clears the selection.
			assertNull(pr.selectedTextObject);
		}
		assertEquals("zeta eta", notes(1).getObject(NoteObject.XOB_CROSSOUT, 0).desc);
	}

	@Test
	public void annotationIsAddedWithItsText() throws Exception {
		open(PageRender.PLM_SINGLE);
		longPressAt(20000, 40000);
		click(R.id.btn_add_annotation);
		((TextView) shown(R.id.editText1)).setText("see page 3");
		click(R.id.btn_done);
		NoteObject n = notes(1).getObject(NoteObject.XOB_NOTE, 0);
		assertEquals("see page 3", n.desc);
		// The note is placed at the press point, so it hit-tests true there.
		assertTrue(n.hitTest(new Point(20000, 40000)));
		assertNull(shown(R.id.editText1));
	}

	@Test
	public void lineRectangleEllipseAreAddedAtThePress() throws Exception {
		open(PageRender.PLM_SINGLE);
		int[] buttons = { R.id.btn_add_line, R.id.btn_add_rectangle, R.id.btn_add_ellipse };
		int[] types = { NoteObject.XOB_LINE, NoteObject.XOB_RECTANGLE, NoteObject.XOB_ELLIPSE };
		for (int i = 0; i < 3; i++) {
			// Presses at x 15000, 30000 and 45000, all at y 40000; each new shape is centred on
			// its press within 300 units, 12800 units wide within 2100, and left selected.
			longPressAt(15000 + 15000 * i, 40000);
			click(buttons[i]);
			NoteObject n = notes(1).getObject(types[i], 0);
			assertTrue(n.isSelected());
			assertEquals(15000 + 15000 * i, n.bounds().centerX(), 300);
			assertEquals(12800, n.bounds().width(), 2100);
		}
	}

	@Test
	public void shapeIsResizedAndMovedByItsHandles() throws Exception {
		open(PageRender.PLM_SINGLE);
		longPressAt(25000, 40000);
		click(R.id.btn_add_rectangle);
		NoteObject n = notes(1).getObject(NoteObject.XOB_RECTANGLE, 0);
		Rect r0 = n.bounds();
		float dx = 20;
		// Dragging the bottom-right handle by 20 px right and down resizes; du turns pixels back
		// into units, e.g. 20 * 7200 / 36 = 4000.
		drag(sx(1, r0.right), sy(1, r0.bottom), sx(1, r0.right) + dx, sy(1, r0.bottom) + dx);
		int du = (int) (dx * 7200 / pr.getScaleF(1));
		assertEquals(r0.right + du, n.bounds().right, 300);
		assertEquals(r0.top, n.bounds().top);
		Rect r1 = n.bounds();
		// Dragging from the centre moves the whole shape 20 px left, so its left edge moves by du
		// while its width stays.
		drag(sx(1, r1.centerX()), sy(1, r1.centerY()), sx(1, r1.centerX()) - dx, sy(1, r1.centerY()));
		assertEquals(r1.left - du, n.bounds().left, 300);
		assertEquals(r1.width(), n.bounds().width());
	}

	@Test
	public void noteMenuEditsRecoloursCopiesAndDeletes() throws Exception {
		open(PageRender.PLM_SINGLE);
		longPressAt(9000, line(2) + 900);
		click(R.id.btn_highlight);
		NoteObject n = notes(1).getObject(NoteObject.XOB_HIGHLIGHT, 0);
		// Each action needs a fresh long press on the highlight to reopen the note's menu.
		longPressAt(9000, line(2) + 900);
		click(R.id.btn_copytext);
		assertEquals("alpha beta gamma", clipboard());
		longPressAt(9000, line(2) + 900);
		click(R.id.btn_edit);
		((TextView) shown(R.id.editText1)).setText("remember");
		click(R.id.btn_done);
		assertEquals("remember", n.desc);
		longPressAt(9000, line(2) + 900);
		int before = n.color;
		click(R.id.btn_color);
		View hue = shown(yuku.ambilwarna.R.id.ambilwarna_viewHue);
		long d = SystemClock.uptimeMillis();
		// Touching the hue bar near its left end at mid height picks a new hue; the colour
		// dialog's positive button then applies it.
		hue.dispatchTouchEvent(MotionEvent.obtain(d, d, MotionEvent.ACTION_DOWN, 5, hue.getHeight() / 2f, 0));
		hue.dispatchTouchEvent(MotionEvent.obtain(d, d, MotionEvent.ACTION_UP, 5, hue.getHeight() / 2f, 0));
		((AlertDialog) ShadowDialog.getLatestDialog())
				.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(400);
		assertNotEquals(before, n.color);
		longPressAt(9000, line(2) + 900);
		click(R.id.btn_delete);
		assertNull(notes(1).getObject(NoteObject.XOB_HIGHLIGHT, 0));
		// A deleted note's id is kept in mDeletedNotes.
		assertEquals(Arrays.asList(n.id), pr.mDeletedNotes);
	}

	@Test
	public void notesAreSavedWhereSyncReadsThem() throws Exception {
		open(PageRender.PLM_SINGLE);
		longPressAt(9000, line(2) + 900);
		click(R.id.btn_underline);
		longPressAt(20000, 40000);
		click(R.id.btn_add_rectangle);
		// Notes are written to the note file when the reader closes.
		close();
		List<NoteObject> saved = new ArrayList<NoteObject>();
		// The file is read back from the path derived from the book entry; notes come back in the
		// order they were added.
		NoteObject.loadNoteList(saved, new FileInputStream(NoteObject.getNoteFile(book, false)));
		assertEquals(2, saved.size());
		assertEquals("alpha beta gamma", saved.get(0).desc);
		assertEquals(NoteObject.XOB_RECTANGLE, saved.get(1).type);
		assertEquals(Boolean.TRUE, book.get("NoteUpdate"));
	}

	/** The titles of the catalog popup (placeholder rows are hidden), then closes it. */
	List<String> catalog() {
		click(R.id.btn_catalog);
		ListView list = (ListView) shown(R.id.catalog);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = (TextView) list.getChildAt(i).findViewById(R.id.title);
			if (t.isShown())
				titles.add(t.getText().toString());
		}
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
		return titles;
	}

	@Test
	public void onlineDocumentShowsPagesAsTheyArrive() throws Exception {
		// The handler sends page 1, then blocks on this latch until the test lets the rest of the
		// document through.
		final CountDownLatch rest = new CountDownLatch(1);
		HttpServer http = HttpServer
				.create(new InetSocketAddress(System.getProperty("stubserver.host"), 0), 0);
		http.createContext("/", ex -> {
			ex.getResponseHeaders().set("X-Page-Count", "3"); // as the local server gives it
			// A length of 0 sends the body chunked, with no length known ahead.
			ex.sendResponseHeaders(200, 0);
			OutputStream o = ex.getResponseBody();
			o.write("# One\nalpha\n\f".getBytes("UTF-8"));
			// The flush puts page 1 in the reader's hands while the handler waits.
			o.flush();
			try {
				rest.await();
			} catch (InterruptedException e) {
			}
			// The rest is sent even if the wait was interrupted.
			o.write("# Two\nbeta\n\f# Three\ngamma\n".getBytes("UTF-8"));
			o.close();
		});
		http.start();
		try {
			main = AppRunner.startMain(false);
			mf = AppRunner.child(main, "MYFAVORITES");
			// The entry has no file on disk, only the name, file name and instance the bookshelf
			// uses to fetch the document.
			book = new HashMap<String, Object>();
			book.put("Name", "online");
			book.put("fn", "online1");
			book.put("instance", "journals:ONLINE1");
			book.put("LastPageMode", PageRender.PLM_CONTINUOUS);
			MyFavorites.GetBooksManager().getBookData().clear();
			MyFavorites.GetBooksManager().addAllBooks(book);
			// the service's answer to the bookshelf's request for the document's address
			SyncUtility.FetchDownloadUrl fetch = new SyncUtility.FetchDownloadUrl(book);
			fetch.isok = fetch.iscaj = fetch.foropen = true;
			fetch.json = new JSONObject().put("downurl",
					"http://" + System.getProperty("stubserver.host") + ":" + http.getAddress().getPort() + "/online1.caj");
			// With these flags the bookshelf takes the address and starts the reader in online
			// mode.
			mf.checkFetchDownloadUrlResult(fetch);
			AppRunner.idle(600);
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertTrue(intent.getBooleanExtra("IsOnline", false));
			ctl = Robolectric.buildActivity(PageRender.class, intent).setup();
			pr = ctl.get();
			idle(1000);
			// The page count of 3 is known from the header before pages 2 and 3 arrive.
			assertEquals(3, pr.mPageCount);
			assertNotNull(pr.myview.getPageImage(1, pr.getPageScale(1), 1));
			// Page 2 has not arrived, so no image can be drawn for it yet.
			assertNull(pr.myview.getPageImage(2, pr.getPageScale(2), 1));
			toolbar();
			assertEquals(Arrays.asList("One"), catalog());
			rest.countDown();
			idle(2000);
			// Page 3's size becomes known once its text has arrived.
			assertEquals(59528, pr.pageSizes.get(2).cx);
			assertNotNull(pr.myview.getPageImage(2, pr.getPageScale(2), 1));
			assertEquals(Arrays.asList("One", "Two", "Three"), catalog());
			// A second reading shows the catalog stays complete after being reopened.
			assertEquals(Arrays.asList("One", "Two", "Three"), catalog());
		} finally {
			// Releasing the latch again lets a blocked handler finish even when an assert failed;
			// counting down an already open latch changes nothing.
			rest.countDown();
			http.stop(0);
		}
	}

	/** Drags a rectangle on the selection overlay that share, OCR and picture search open. */
	void selectRegion() {
		// The overlay is the first child of the selection view.
		View overlay = ((ViewGroup) shown(R.id.sharedrawview)).getChildAt(0);
		long d = SystemClock.uptimeMillis();
		overlay.dispatchTouchEvent(MotionEvent.obtain(d, d, MotionEvent.ACTION_DOWN, 40, 40, 0));
		overlay.dispatchTouchEvent(MotionEvent.obtain(d, d, MotionEvent.ACTION_MOVE, 100, 80, 0));
		overlay.dispatchTouchEvent(MotionEvent.obtain(d, d, MotionEvent.ACTION_MOVE, 140, 100, 0));
		// The drag from (40, 40) to (140, 100) selects a 100 x 60 px rectangle, the size the OCR
		// and picture search checks expect.
		overlay.dispatchTouchEvent(MotionEvent.obtain(d, d, MotionEvent.ACTION_UP, 140, 100, 0));
		idle(400);
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void shareSendsTheSelectedRegionToTheChosenService() throws Exception {
		open(PageRender.PLM_SINGLE);
		toolbar();
		click(R.id.btn_share);
		selectRegion();
		((TextView) dialog().findViewById(R.id.sharetext)).setText("a figure");
		// After the share text, the positive button opens the list of services; clickOnItem(0)
		// picks the first.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(200);
		shadowOf(dialog()).clickOnItem(0);
		idle(1200);
		assertEquals(pr.getString(R.string.text_share_success), ShadowToast.getTextOfLatestToast());
		// The shared picture is also kept as a PNG file, which must not be empty.
		assertTrue(new File(UserData.getSharePngBakPath()).length() > 0);
	}

	@Test
	public void cloudOcrFillsTheTextOfTheSelectedRegion() throws Exception {
		open(PageRender.PLM_SINGLE);
		toolbar();
		click(R.id.btn_cloud_ocr);
		selectRegion();
		// The neutral button starts the cloud OCR, whose answer fills mText.
		dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle(1500);
		assertEquals("100 x 60", pr.mText.getText().toString());
	}

	@Test
	public void pictureSearchOpensTheResultPage() throws Exception {
		open(PageRender.PLM_SINGLE);
		toolbar();
		click(R.id.btn_picture_search);
		selectRegion();
		idle(1500);
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The search address carries the selected region's width and height.
		assertTrue(view.getDataString(), view.getDataString().startsWith("http://pictures.example/picsearch?w=100&h=60"));
	}

	@Test
	public void segmentationListsTheWordsAndExplainsTheTappedOne() throws Exception {
		open(PageRender.PLM_SINGLE);
		longPressAt(7200 + 1200 * 2 + 600, line(5) + 900);
		click(R.id.btn_segment);
		idle(1500);
		ListView words = (ListView) shown(R.id.listView);
		assertEquals("检索", words.getAdapter().getItem(0));
		// The segmentation yields 3 words, "检索" first, and the explanation view shows its English
		// text.
		assertEquals(3, words.getCount());
		WebView explained = (WebView) shown(R.id.text_word_interetation);
		assertTrue(shadowOf(explained).getLastLoadDataWithBaseURL().data.contains("retrieval"));
	}

	@Test
	public void commentsOpenForAnArticleOfTheService() throws Exception {
		// RecordType, DownloadStatus and instance mark the book as an article of the service,
		// which makes the comment button usable.
		open(PageRender.PLM_SINGLE, "instance", "journals:HJKX201501001", "RecordType", 1, "DownloadStatus", 2);
		// 21 comments are more than fit in one page of 20, so scrolling must load another.
		OnlineSteps.comment("journals:HJKX201501001", 21);
		toolbar();
		click(R.id.btn_comment);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		FragmentLoadActivity comments = Robolectric.buildActivity(FragmentLoadActivity.class, intent).setup().get();
		idle(600);
		// The title is the comments label followed by the document name, "paper".
		assertEquals(pr.getString(R.string.text_comments1) + "paper",
				((TextView) comments.findViewById(R.id.title)).getText().toString());
		ListView list = (ListView) comments.findViewById(R.id.comments_list);
		list.setSelection(19); // the last of the first 20: the next page loads
		idle(1000);
		// More than 20 rows show the second page of comments was loaded.
		assertTrue(list.getCount() > 20);
	}

	@Test
	public void volumeKeysSetTheBrightnessInEighths() throws Exception {
		open(PageRender.PLM_SINGLE);
		// The system brightness starts at 128, about half of its 0 to 255 range, in automatic
		// mode.
		Settings.System.putInt(pr.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
		Settings.System.putInt(pr.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
		pr.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(0, KeyEvent.KEYCODE_VOLUME_UP));
		// One volume-up step sets the window's brightness to 5 eighths, 0.625; volume-down then
		// sets 4 eighths, 0.5.
		assertEquals(5 * 0.125f, pr.getWindow().getAttributes().screenBrightness, 0.001f);
		pr.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(0, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(4 * 0.125f, pr.getWindow().getAttributes().screenBrightness, 0.001f);
		close();
		// After the reader closes, the system brightness mode is automatic again.
		assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Settings.System
				.getInt(pr.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
	}

	@Test
	public void screenStaysOnWhileReading() throws Exception {
		// The static flag asks the reader to keep the screen on; finally resets it so other tests
		// start without it.
		UserData.mBlockIntoStandby = true;
		try {
			open(PageRender.PLM_SINGLE);
			// The reader holds a wake lock while open and releases it when closed.
			assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
			close();
			assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		} finally {
			UserData.mBlockIntoStandby = false;
		}
	}

	@Test
	public void rotationLaysOutPagesAndToolbarsAgain() throws Exception {
		open(PageRender.PLM_CONTINUOUS);
		toolbar();
		// +land adds landscape to the current qualifiers; configurationChange then applies it to
		// the running reader.
		RuntimeEnvironment.setQualifiers("+land");
		ctl.configurationChange();
		idle(600);
		// The same instance shows the reader handles the change itself instead of being recreated.
		assertSame(pr, ctl.get());
		// With 20 px margins at each side, a 470 px wide window leaves 430 px for the page box.
		assertEquals(470 - 40, pr.pageRects.get(0).rcBox.width());
		assertEquals(470, shown(R.id.page_no).getRootView().getWidth());
	}

	/** A4 pages on the 320 x 470 window with 20 px margins; swipes first scroll a zoomed page. */
	@Test
	public void pageLayoutInBothModesAndWhenSwipesTurn() throws Exception {
		open(PageRender.PLM_CONTINUOUS);
		for (int i = 0; i < 4; i++) {
			PageBox b = pr.pageRects.get(i);
			assertEquals(20, b.left, 1);
			assertEquals(280, b.rcBox.width(), 1);
			// Continuous pages stack with a 20 px gap: page 1 starts at 20, each later page 20 px
			// below the previous bottom.
			assertEquals(i == 0 ? 20 : pr.pageRects.get(i - 1).bottom + 20, b.top, 1);
		}
		// The content ends 20 px below the last page.
		assertEquals(pr.pageRects.get(3).bottom + 20, pr.myview.getMeasuredHeight(), 1);
		assertFalse(pr.myview.canSwipe(0));
		toolbar();
		click(R.id.btn_page_mode1);
		PageBox b = pr.pageRects.get(0);
		assertEquals(20, b.left, 1);
		assertEquals(280, b.rcBox.width(), 1);
		// In single mode the page is centred vertically in the 470 px height.
		assertEquals((470 - b.rcBox.height()) / 2, b.top, 1);
		assertTrue(pr.myview.canSwipe(0) && pr.myview.canSwipe(1));
		doubleTap();
		// A double tap zooms to twice the width, 640 px, so the page can scroll 320 px sideways.
		assertEquals(640, pr.myview.getMeasuredWidth(), 1);
		pr.scrollTo(0, 200);
		idle(200);
		// At the left edge only canSwipe(1) holds; at the right edge, scrolled 320 px, only
		// canSwipe(0).
		assertTrue(pr.myview.canSwipe(1));
		assertFalse(pr.myview.canSwipe(0));
		pr.scrollTo(320, 0);
		idle(200);
		assertTrue(pr.myview.canSwipe(0));
		assertFalse(pr.myview.canSwipe(1));
	}
}
