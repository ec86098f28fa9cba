/*
 * Checks BooksManager's rules on bookshelf records, which are plain string-keyed maps. It covers
 * which views a record belongs to and the completion, isCajTouch, favourite, EPUB and sync tests.
 * It also covers paths stored relative to the root directory, and lookups by file sign, instance
 * and path in a BooksManager instance.
 */
package com.drarorel.android.data;

import static org.junit.Assert.*;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.drarorel.android.cajviewercloud.R;

/** The record rules the bookshelf's views, opening and downloads rest on. */
@RunWith(RobolectricTestRunner.class)
public class BooksManagerTest {
	/**
	 * Builds a record from alternating keys and values; for example, rec("Path", "/d/a.caj") gives
	 * one entry. An odd number of arguments throws, because the last key has no value.
	 */
	static Map<String, Object> rec(Object... kv) {
		Map<String, Object> m = new HashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	/**
	 * Order matters: views() pairs each id with the boolean in the same position.
	 */
	static final int[] VIEWS = { R.id.all_doc, R.id.local_doc, R.id.download, R.id.downloading, R.id.my_favorites };

	static void views(Map<String, Object> m, boolean... in) {
		// A failure message names the record and the view's index, for example "view 2" for the
		// download view.
		for (int i = 0; i < VIEWS.length; i++)
			assertEquals(m + " view " + i, in[i], BooksManager.bookIs(m, VIEWS[i]));
	}

	@Test
	public void eachKindOfRecordBelongsToItsViews() {
		Map<String, Object> local = rec("Path", "/d/a.caj");
		Map<String, Object> done = rec("instance", "journals:A", "RecordType", 1, "DownloadStatus", 2);
		Map<String, Object> running = rec("instance", "journals:A", "RecordType", 1, "DownloadStatus", 1);
		Map<String, Object> fav = rec("instance", "journals:A");
		// The qr record (type 0, with a cam key) is the one isCajTouch accepts. With no
		// DownloadStatus it sits in the downloading view; once the status is 2 it moves to the
		// downloaded view.
		Map<String, Object> qr = rec("RecordType", 0, "Path", "/d/q.caj", "cam", 0);
		views(local, true, true, false, false, false);
		views(done, true, false, true, false, false);
		views(running, true, false, false, true, false);
		views(fav, true, false, false, false, true);
		views(qr, true, false, false, true, false);
		assertTrue(BooksManager.isDownloadComplete(local) && !BooksManager.isDownloadComplete(qr));
		qr.put("DownloadStatus", 2);
		views(qr, true, false, true, false, false);
		assertTrue(BooksManager.isCajTouch(qr) && !BooksManager.isCajTouch(done) && !BooksManager.isCajTouch(local));
		assertTrue(BooksManager.isFavorites(fav) && !BooksManager.isFavorites(running));
		// An EPUB URL whose text is "null" counts as none, while a real URL or a local EPUB path
		// counts.
		assertFalse(BooksManager.haveEpub(rec("EPubUrl", "null")));
		assertTrue(BooksManager.haveEpub(rec("EPubUrl", "http://x/a.epub?f=1")) && BooksManager.haveEpub(rec("EPubPath", "/d/a.epub")));
		assertFalse(BooksManager.canSync(rec("CanSync", false)));
		// A record without a CanSync key can sync.
		assertTrue(BooksManager.canSync(local));
	}

	@Test
	public void pathsBelowTheRootFollowTheRootWhenItMoves() {
		UserData.init(RuntimeEnvironment.getApplication());
		UserData.setRootDir("/sd/old");
		// makeVariablePath stores a path under the current root relative to that root. getPath and
		// getEpubPath then resolve it under whatever root is set later, so
		// /sd/old/u/Documents/a.caj becomes /card/new/u/Documents/a.caj.
		Map<String, Object> m = rec("Path", BooksManager.makeVariablePath("/sd/old/u/Documents/a.caj"),
				"EPubPath", BooksManager.makeVariablePath("/sd/old/u/Documents/a.epub"));
		assertEquals("/other/b.caj", BooksManager.makeVariablePath("/other/b.caj"));
		// Only a whole directory prefix counts. /sd/oldish shares the text /sd/old but is not
		// below it, so it is kept as is.
		assertEquals("/sd/oldish/b.caj", BooksManager.makeVariablePath("/sd/oldish/b.caj"));
		UserData.setRootDir("/card/new");
		assertEquals("/card/new/u/Documents/a.caj", BooksManager.getPath(m));
		assertEquals("/card/new/u/Documents/a.epub", BooksManager.getEpubPath(m));
		// IsEpub returns the resolved path when a record's Path is the EPUB one, and null for the
		// .caj record.
		assertEquals("/card/new/u/Documents/a.epub", UserData.IsEpub(rec("Path", m.get("EPubPath"))));
		assertNull(UserData.IsEpub(m));
	}

	@Test
	public void recordsAreFoundBySignInstanceAndPath() {
		UserData.init(RuntimeEnvironment.getApplication());
		BooksManager bm = new BooksManager();
		Map<String, Object> a = rec("fn", "journals_JSJS01", "instance", "journals:JSJS01", "Path", "/x/a.caj");
		bm.addAllBooks(a);
		bm.addAllBooks(a);
		// Adding the same record twice keeps one entry.
		assertEquals(1, bm.getBookData().size());
		// File-sign and instance lookups ignore case, but a file sign does not match the
		// instance's colon form.
		assertSame(a, bm.lookupBookForFileSign("JOURNALS_jsjs01"));
		assertSame(a, bm.lookupBookByInstance("journals:jsjs01"));
		assertSame(a, bm.lookupBookForPathName("/x/a.caj"));
		assertNull(bm.lookupBookForFileSign("journals:JSJS01"));
		bm.removeDoc(a);
		assertNull(bm.lookupBookForPathName("/x/a.caj"));
		File f = new File(UserData.getRootDir(), "b.caj");
		// For a file added by path, the fn value returned equals the FileMD5 of the record found
		// by that path.
		assertEquals(bm.addBookToList(f.getPath(), true).get("fn"), bm.lookupBookForPathName(f.getPath()).get("FileMD5"));
	}
}
