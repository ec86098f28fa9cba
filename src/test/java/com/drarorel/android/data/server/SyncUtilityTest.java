/*
 * Exercises SyncUtility against the local server from two sides. One side is the app, logged in
 * through PersonalActivity. The other is "another device" that calls the same HTTP endpoints
 * directly through post(), using a token of its own. Each sync test seeds remote rows with
 * /info/add and /info/update, seeds local records, notes, classes or subscriptions, runs one sync
 * call, and then reads both sides back. Payloads travel as Base64 of XML text, which b64 and unb64
 * wrap, and OLD and NEW decide which side counts as newer.
 */
package com.drarorel.android.data.server;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.widget.EditText;

import com.drarorel.android.cajviewercloud.AppRunner;
import com.drarorel.android.cajviewercloud.MainActivity;
import com.drarorel.android.cajviewercloud.MyFavorites;
import com.drarorel.android.cajviewercloud.PersonalActivity;
import com.drarorel.android.cajviewercloud.R;
import com.drarorel.android.data.BookClassRoot;
import com.drarorel.android.data.BooksManager;
import com.drarorel.android.data.UserData;
import com.drarorel.android.note.NoteObject;
import com.drarorel.android.util.MessageHolder;

@RunWith(RobolectricTestRunner.class)
public class SyncUtilityTest {
	private PersonalActivity pa;

	/**
	 * Builds the JSON body from alternating key/value arguments, so kv needs an even length with
	 * String keys. For example, post(p, "a", 1) sends {"a":1}. The reply must be a JSON object, or
	 * the cast fails.
	 */
	public static JSONObject post(String path, Object... kv) throws Exception {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2)
			o.put((String) kv[i], kv[i + 1]);
		return (JSONObject) SyncUtility.httpPost(path, o.toString()).nextValue();
	}

	/**
	 * NO_WRAP keeps the encoding free of line breaks, and UTF-8 carries non-ASCII names and XML
	 * unchanged.
	 */
	static String b64(String s) {
		return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}

	static String unb64(String s) {
		return new String(Base64.decode(s, Base64.NO_WRAP), StandardCharsets.UTF_8);
	}

	/** Registers the user, then gives a token of "another device" of that user. */
	public static String otherDevice(String user) throws Exception {
		// Starts the server here, so a test that begins with this call needs no separate start.
		stubserver.StubServer.start();
		post("/users/register", "username", user, "password", "pw1234", "email", user + "@example.org");
		// This token comes from a separate login of the same user, so rows written with it count
		// as changes made elsewhere, not by the app under test.
		return post("/users/login", "username", user, "password", "pw1234").getString("usertoken");
	}

	/** Starts the program and logs the user in on the Personal tab. */
	private void start(String user) {
		// Only logs in through the UI; the idle lets the login reply arrive before isLogin() is
		// checked.
		MainActivity main = AppRunner.startMain(false);
		main.findViewById(R.id.button_user).performClick();
		pa = AppRunner.child(main, "Personal");
		((EditText) pa.findViewById(R.id.user_name_text)).setText(user);
		((EditText) pa.findViewById(R.id.user_pwd_text)).setText("pw1234");
		pa.findViewById(R.id.btn_login).performClick();
		AppRunner.idle(3000);
		assertTrue(MainActivity.GetSyncUtility().isLogin());
	}

	@After
	public void logout() {
		if (pa != null)
			pa.findViewById(R.id.user_logout).performClick();
	}

	/**
	 * Minimal local record. As the checks below show, fn also serves as FileMD5 and as the
	 * record's recid on the server. "N/A" is the value unserialReadStatus gives for a missing read
	 * time.
	 */
	static Map<String, Object> book(String fn, String name) {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("fn", fn);
		m.put("FileMD5", fn);
		m.put("Name", name);
		m.put("Latest Read Time", "N/A");
		return m;
	}

	@Test
	public void manualFullSyncPushesAndPullsRecordsNotesAndClasses() throws Exception {
		String t = otherDevice("sync7full");
		start("sync7full");
		BooksManager books = MyFavorites.GetBooksManager();
		books.addAllBooks(book("L_NEW", "Local Book"));
		Map<String, Object> gone = book("R_GONE", "Gone Book");
		// An OLD SyncTime marks R_GONE as synced before its remote deletion, so the full sync
		// removes it here instead of sending it back.
		gone.put("SyncTime", OLD);
		books.addAllBooks(gone);
		Map<String, Object> off = book("L_OFF", "Not synced");
		// With CanSync false, the full sync skips this record.
		off.put("CanSync", false);
		books.addAllBooks(off);
		// Service articles: the first two get DownloadStatus 2 and the third none. Each fn is the
		// instance with ':' replaced by '_', the form later passed to lookupBookForFileSign.
		String[][] docs = { { "journals:JSJS201504001", "2" }, { "journals:JSJS201503001", "2" }, { "journals:XXKX201502001", null } };
		for (String[] d : docs) {
			Map<String, Object> m = book(d[0].replace(':', '_'), d[0]);
			m.put("instance", d[0]);
			if (d[1] != null)
				m.put("DownloadStatus", 2);
			books.addAllBooks(m);
		}

		String u = "sync7full";
		// Remote record with both docinfo and a read status that includes a windows platform item.
		// The item should arrive as ReadStatus_Windows and the typed FileSize as an integer.
		post("/info/add", "usertoken", t, "username", u, "name", "myfavorites", "deleted", 0, "recid", "R_REMOTE",
				"docinfo", b64("<package><item><key>Name</key><type>string</type><value>Remote Book</value></item>"
						+ "<item><key>FileSize</key><type>integer</type><value>42</value></item></package>"),
				"readstatus", b64("<read-status version=\"1.0\"><latest-page>7</latest-page><latest-read-time>2015-02-03 04:05:06</latest-read-time>"
						+ "<open-times>3</open-times><read-duration>90</read-duration><item platform=\"windows\"><latest-read-time>2015-02-03 04:05:06</latest-read-time>"
						+ "<open-times>2</open-times><read-duration>60</read-duration></item></read-status>"));
		// Read status only, with no docinfo: its latest page 2 must still reach the local record.
		post("/info/add", "usertoken", t, "username", u, "name", "myfavorites", "deleted", 0, "recid", "R_NULL",
				"readstatus", b64("<read-status version=\"1.0\"><latest-page>2</latest-page><latest-read-time>N/A</latest-read-time><open-times>0</open-times><read-duration>0</read-duration></read-status>"));
		post("/info/add", "usertoken", t, "username", u, "name", "myfavorites", "deleted", 0, "recid", "R_GONE", "docinfo", b64("<package/>"));
		// Deletion is set by /info/update with deleted 1 and a JSON array of recids.
		post("/info/update", "usertoken", t, "username", u, "name", "myfavorites", "deleted", 1, "recid", new JSONArray().put("R_GONE"));
		// Note item stored under R_REMOTE, so after the pull it is found in that record's note
		// file.
		post("/info/add", "usertoken", t, "username", u, "name", "note", "deleted", 0, "recid", "R_REMOTE", "itemid", "n1",
				"item", b64(note("n1", "", 1)));
		post("/info/add", "usertoken", t, "username", u, "name", "classification",
				"classxml", b64("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><catalog><class uid=\"c1\" name=\"Remote Class\"/></catalog>"));

		// The two clicks start the sync from the Personal tab; the idle gives the background
		// requests time to finish before both sides are read.
		pa.findViewById(R.id.auto_sync).performClick();
		pa.findViewById(R.id.sync_manual).performClick();
		AppRunner.idle(4000);

		// pushed: the new local record, not the one that may not sync
		JSONArray l = post("/info/get", "usertoken", t, "username", u, "name", "myfavorites", "recid", "L_NEW", "docinfo", "", "time", "").getJSONArray("data");
		assertEquals(1, l.length());
		assertTrue(unb64(l.getJSONObject(0).getString("docinfo")).contains("Local Book"));
		assertEquals(0, post("/info/get", "usertoken", t, "username", u, "name", "myfavorites", "recid", "L_OFF", "time", "").getJSONArray("data").length());
		// pulled: the remote records, with their read status and notes; the deleted one is gone
		Map<String, Object> remote = books.lookupBookForFileSign("R_REMOTE");
		assertEquals("Remote Book", remote.get("Name"));
		// Values come back with their declared type, so FileSize typed integer is compared as a
		// number, not a string.
		assertEquals(42, remote.get("FileSize"));
		assertEquals(7, remote.get("LastReadPage"));
		assertNotNull(remote.get("ReadStatus_Windows"));
		assertTrue(new String(Files.readAllBytes(NoteObject.getNoteFile(remote, false).toPath()), StandardCharsets.UTF_8).contains("n1"));
		assertEquals(2, books.lookupBookForFileSign("R_NULL").get("LastReadPage"));
		assertNull(books.lookupBookForFileSign("R_GONE"));
		BookClassRoot tree = UserData.getBookClassRoot();
		// The tree holds two entries before any user class, so the single remote class lands at
		// index 2.
		assertEquals("Remote Class", tree.get(2).getName());
		// downloaded service articles learn whether an EPUB copy exists; favourites are not asked
		assertTrue(books.lookupBookForFileSign("journals_JSJS201504001").get("EPubUrl").toString().contains("epub"));
		// A downloaded article that was asked about but has no EPUB stores the string "null". The
		// one without DownloadStatus has no key at all.
		assertEquals("null", books.lookupBookForFileSign("journals_JSJS201503001").get("EPubUrl"));
		assertNull(books.lookupBookForFileSign("journals_XXKX201502001").get("EPubUrl"));
		// The full sync stamps the time of its latest book-info update.
		assertNotNull(UserData.mBookInfoLatestUpdateTime);
		// the subscriptions went up at the first sync
		assertEquals(1, post("/info/get", "usertoken", t, "username", u, "name", "subscribe", "time", "").getJSONArray("data").length());
	}

	/**
	 * OLD and NEW lie before and after any server write. A local SyncTime set to one of them makes
	 * this side older or newer than the remote row.
	 */
	static final String OLD = "2000-01-01 00:00:00", NEW = "2099-01-01 00:00:00";

	private static String docinfo(String name) {
		return b64("<package><item><key>Name</key><type>string</type><value>" + name + "</value></item></package>");
	}

	/**
	 * Reads one row back with its docinfo, readstatus and time; getJSONObject(0) throws if the
	 * server has no such row.
	 */
	private static JSONObject remoteRow(String t, String u, String recid) throws Exception {
		return post("/info/get", "usertoken", t, "username", u, "name", "myfavorites", "recid", recid, "docinfo", "",
				"readstatus", "", "time", "").getJSONArray("data").getJSONObject(0);
	}

	/**
	 * A null argument leaves that key out, so a record built with all nulls has never synced and
	 * carries no dirty flags.
	 */
	private static Map<String, Object> local(String fn, String name, String syncTime, Boolean infoDirty, Boolean readDirty) {
		Map<String, Object> m = book(fn, name);
		if (syncTime != null)
			m.put("SyncTime", syncTime);
		if (infoDirty != null)
			m.put("BookInfoUpdate", infoDirty);
		if (readDirty != null)
			m.put("ReadStatusUpdate", readDirty);
		return m;
	}

	@Test
	public void eachRecordStateIsPushedOrPulled() throws Exception {
		String u = "sync7rec", t = otherDevice(u);
		start(u);
		for (String r : new String[] { "PUSH", "PULL", "SAME", "DIFF", "REVIVE", "STAYS" })
			post("/info/add", "usertoken", t, "username", u, "name", "myfavorites", "deleted", 0, "recid", r, "docinfo", docinfo("remote " + r));
		post("/info/update", "usertoken", t, "username", u, "name", "myfavorites", "deleted", 1, "recid", new JSONArray().put("REVIVE").put("STAYS"));
		// The server's own time for SAME, reused as the local SyncTime so that both sides match
		// exactly.
		String remoteTime = remoteRow(t, u, "SAME").getString("time");
		SyncUtility su = MainActivity.GetSyncUtility();
		// Loads the remote record list that lookupBookSyncRec reads from; each syncBookInfo call
		// below is judged against it.
		assertNotNull(su.getRemoteBookInfo(null));
		// The listed time for PUSH becomes OLD while the local SyncTime is NEW. Only
		// ReadStatusUpdate is set, so only the read status goes up and the remote docinfo stays.
		su.lookupBookSyncRec("PUSH").put("time", OLD); // the list as read before a later remote write

		// known, local read status changed after the remote write: only the read status goes up
		Map<String, Object> push = local("PUSH", "local PUSH", NEW, false, true);
		push.put("LastReadPage", 12);
		su.syncBookInfo(push);
		JSONObject row = remoteRow(t, u, "PUSH");
		assertTrue(unb64(row.getString("readstatus")).contains("<latest-page>12</latest-page>"));
		assertTrue(unb64(row.getString("docinfo")).contains("remote PUSH"));
		// After the push, the local SyncTime and the listed time both take the row's new server
		// time, so the next sync sees the two sides equal.
		assertEquals(row.getString("time"), push.get("SyncTime"));
		// The read-status dirty flag is cleared once the server holds it.
		assertEquals(false, push.get("ReadStatusUpdate"));
		assertEquals(row.getString("time"), su.lookupBookSyncRec("PUSH").getString("time"));

		// known, unchanged here, newer there: pulled
		Map<String, Object> pull = local("PULL", "local PULL", OLD, false, false);
		su.syncBookInfo(pull);
		assertEquals("remote PULL", pull.get("Name"));
		// A pulled record is marked as a user file.
		assertEquals(true, pull.get("IsUserFile"));

		// same time on both sides, nothing changed: left alone
		Map<String, Object> same = local("SAME", "local SAME", remoteTime, false, false);
		su.syncBookInfo(same);
		assertEquals("local SAME", same.get("Name"));

		// changed on both sides, the record's info here: the local info wins and goes up
		Map<String, Object> diff = local("DIFF", "local DIFF", OLD, true, false);
		su.syncBookInfo(diff);
		assertTrue(unb64(remoteRow(t, u, "DIFF").getString("docinfo")).contains("local DIFF"));
		assertEquals("local DIFF", diff.get("Name"));

		// unknown there and never synced: added
		su.syncBookInfo(local("NEWREC", "local NEWREC", null, null, null));
		assertTrue(unb64(remoteRow(t, u, "NEWREC").getString("docinfo")).contains("local NEWREC"));

		// deleted there: revived when changed here after the deletion, else it stays deleted
		su.syncBookInfo(local("REVIVE", "local REVIVE", NEW, false, true));
		// deleted comes back as the string "0" or "1", not as a number.
		assertEquals("0", remoteRow(t, u, "REVIVE").getString("deleted"));
		su.syncBookInfo(local("STAYS", "local STAYS", OLD, false, true));
		assertEquals("1", remoteRow(t, u, "STAYS").getString("deleted"));

		// a record that may not sync is never sent
		Map<String, Object> off = local("OFF", "local OFF", null, null, null);
		off.put("CanSync", false);
		su.syncBookInfo(off);
		assertEquals(0, post("/info/get", "usertoken", t, "username", u, "name", "myfavorites", "recid", "OFF", "time", "").getJSONArray("data").length());
	}

	/**
	 * One highlight note in the file's XML form. The time attribute is what the sync compares, and
	 * Page is the value the checks use to tell which copy won.
	 */
	private static String note(String id, String time, int page) {
		return "<Item ReadOnly=\"0\" id=\"" + id + "\" sycnTime=\"" + time + "\" acp=\"936\" Page=\"" + page
				+ "\" Type=\"Highlight\" Date=\"d\" Color=\"ff0000\" DescText=\"\"/>";
	}

	private static JSONObject remoteNote(String t, String u, String id) throws Exception {
		JSONArray a = post("/info/get", "usertoken", t, "username", u, "name", "note", "recid", "NOTES", "itemid", id,
				"item", "", "time", "").getJSONArray("data");
		// Returns null when the server has no row for that note id.
		return a.length() == 0 ? null : a.getJSONObject(0);
	}

	@Test
	public void notesArePushedPulledAndDeleted() throws Exception {
		String u = "sync7note", t = otherDevice(u);
		start(u);
		// Remote notes b, c, d, q and e sit on pages 1, 5, 6, 7 and 8; e is then deleted there.
		for (String[] n : new String[][] { { "b", "1" }, { "c", "5" }, { "d", "6" }, { "q", "7" }, { "e", "8" } })
			post("/info/add", "usertoken", t, "username", u, "name", "note", "deleted", 0, "recid", "NOTES", "itemid", n[0],
					"item", b64(note(n[0], "", Integer.parseInt(n[1]))));
		post("/info/update", "usertoken", t, "username", u, "name", "note", "deleted", 1, "recid", "NOTES", "itemid", "e");
		Map<String, Object> rec = book("NOTES", "Notes");
		File file = NoteObject.getNoteFile(rec, false);
		// Local file: a exists only here; b is newer here (NEW); c is older here (OLD); e is older
		// here and deleted there. d and q exist only remotely.
		Files.write(file.toPath(), ("<Package><Note-Package><NoteItems>" + note("a", OLD, 2) + note("b", NEW, 3)
				+ note("c", OLD, 4) + note("e", OLD, 8) + "</NoteItems></Note-Package></Package>").getBytes(StandardCharsets.UTF_8));
		SyncUtility su = MainActivity.GetSyncUtility();
		java.util.ArrayList<String> gone = new java.util.ArrayList<String>();
		gone.add("q");
		// q is queued as deleted here, so updateNotes marks it deleted on the server instead of
		// pulling it back.
		su.addWillDeleteNotes("NOTES", gone);
		su.updateNotes(rec);

		assertTrue(unb64(remoteNote(t, u, "a").getString("item")).contains("Page=\"2\"")); // new here: added
		assertTrue(unb64(remoteNote(t, u, "b").getString("item")).contains("Page=\"3\"")); // newer here: updated
		assertTrue(unb64(remoteNote(t, u, "c").getString("item")).contains("Page=\"5\"")); // newer there: kept
		assertEquals("1", post("/info/get", "usertoken", t, "username", u, "name", "note", "recid", "NOTES", "itemid", "q",
				"time", "").getJSONArray("data").getJSONObject(0).getString("deleted"));
		assertEquals("1", remoteNote(t, u, "e").getString("deleted")); // deleted there: not sent back, gone here
		java.util.List<NoteObject> l = new java.util.ArrayList<NoteObject>();
		NoteObject.loadNoteList(l, new java.io.FileInputStream(NoteObject.getNoteFile(rec, false)));
		Map<String, Integer> pages = new HashMap<String, Integer>();
		for (NoteObject o : l)
			pages.put(o.id, o.page);
		// Four notes remain: a and b from here, c and d from there; e and q are gone.
		assertEquals(4, l.size());
		assertEquals(Integer.valueOf(2), pages.get("a"));
		assertEquals(Integer.valueOf(3), pages.get("b"));
		assertEquals(Integer.valueOf(5), pages.get("c")); // pulled over the older local one
		assertEquals(Integer.valueOf(6), pages.get("d")); // only there: pulled
		// NoteUpdate is cleared once the note file and the server agree.
		assertEquals(false, rec.get("NoteUpdate"));
		// a deletion there as the only change of a sync: gone here
		post("/info/update", "usertoken", t, "username", u, "name", "note", "deleted", 1, "recid", "NOTES", "itemid", "a");
		su.updateNotes(rec);
		l.clear();
		NoteObject.loadNoteList(l, new java.io.FileInputStream(NoteObject.getNoteFile(rec, false)));
		assertEquals(3, l.size());
	}

	/**
	 * Returns "" when no class catalog is stored for the user.
	 */
	private static String remoteClasses(String t, String u) throws Exception {
		JSONArray a = post("/info/get", "usertoken", t, "username", u, "name", "classification", "time", "", "classxml", "").getJSONArray("data");
		return a.length() == 0 ? "" : unb64(a.getJSONObject(0).getString("classxml"));
	}

	@Test
	public void classTreeAndSubscriptionChangesSync() throws Exception {
		String u = "sync7class", t = otherDevice(u);
		start(u);
		SyncUtility su = MainActivity.GetSyncUtility();
		BookClassRoot tree = UserData.getBookClassRoot();
		assertEquals("", remoteClasses(t, u)); // unchanged: nothing sent at login

		tree.addClass("Mine");
		// The upload runs in the background; the idle lets it finish before the catalog is read
		// back.
		su.doUpdateClassficationLocalToCloud(tree);
		AppRunner.idle(1000);
		assertTrue(remoteClasses(t, u).contains("Mine"));
		// A successful upload clears the tree's changed flag.
		assertFalse(tree.isChanged());

		post("/info/update", "usertoken", t, "username", u, "name", "classification",
				"classxml", b64("<catalog><class uid=\"x1\" name=\"Theirs\"/></catalog>"));
		// Idling 1100 places the next local change more than a second after the remote write.
		AppRunner.idle(1100);
		tree.addClass("Later"); // changed here too, but after the remote change: goes up
		su.doUpdateClassficationLocalToCloud(tree);
		AppRunner.idle(1000);
		assertTrue(remoteClasses(t, u).contains("Later"));

		post("/info/update", "usertoken", t, "username", u, "name", "classification",
				"classxml", b64("<catalog><class uid=\"x2\" name=\"Newest\"/></catalog>"));
		tree.addClass("Stale");
		tree.setUpdateTime(0); // changed here before the remote change: the remote tree wins
		su.doUpdateClassficationLocalToCloud(tree);
		AppRunner.idle(1000);
		// The remote catalog replaces the local one: the two entries present before any user
		// class, plus Newest.
		assertEquals(3, tree.size());
		assertEquals("Newest", tree.get(2).getName());
		assertTrue(remoteClasses(t, u).contains("Newest"));

		post("/info/update", "usertoken", t, "username", u, "name", "classification",
				"classxml", b64("<catalog><class uid=\"x3\" name=\"Pulled\"/></catalog>"));
		su.doUpdateClassficationLocalToCloud(tree); // unchanged here, newer there: pulled
		AppRunner.idle(1000);
		assertEquals("Pulled", tree.get(2).getName());

		CnkiSearchSubscribeSet set = PersonalActivity.GetMyCnkiAccount().getSubscribeSet();
		Journal j = new Journal("Journal of Computing Technology");
		j.setInstance("jsjs");
		// The idle after adding lets the set's upload reach the server before the subscribe row is
		// read.
		set.add(j, true);
		AppRunner.idle(1000);
		JSONArray a = post("/info/get", "usertoken", t, "username", u, "name", "subscribe", "time", "", "classxml", "").getJSONArray("data");
		assertTrue(unb64(a.getJSONObject(0).getString("classxml")).contains("Journal of Computing Technology"));

		set.clear(); // older here than there: the remote subscriptions come down
		// With its sync time at 0, the empty local set is older than the server's, so
		// doSyncSubscrible pulls the remote subscriptions.
		set.setSyncTime(0);
		su.doSyncSubscrible();
		AppRunner.idle(1000);
		assertNotNull(PersonalActivity.GetMyCnkiAccount().getSubscribeSet().findByJournalName("Journal of Computing Technology"));
	}

	@Test
	public void docinfoAndReadStatusPayloadsReadBack() throws Exception {
		otherDevice("sync7load");
		start("sync7load");
		SyncUtility su = MainActivity.GetSyncUtility();
		Map<String, Object> rec = book("LOAD", "Name <&> 名");
		rec.put("FileSize", 1234);
		rec.put("IsUserFile", false); // a key the server does not sync
		rec.put("Class", "");
		rec.put("Path", "/x/y.caj");
		rec.put("Latest Read Time", "2015-01-02 03:04:05");
		rec.put("LastReadPage", 9);
		rec.put("LastPageMode", 2);
		rec.put("fileOpenTimes", 4);
		rec.put("ReadDuration", 300);
		// The ReadStatus constructor takes platform, read duration, open times and latest read
		// time, as the getters checked below show.
		rec.put("ReadStatus_Android", new com.drarorel.android.data.ReadStatus("android", 100, 2, "2015-01-02 03:04:05"));
		rec.put("ReadStatus_WindowsPhone", new com.drarorel.android.data.ReadStatus("windows-phone", 7, 1, "N/A"));

		// serialBookInfo leaves Path out of the payload, checked next.
		String doc = su.serialBookInfo(rec);
		assertFalse(unb64(doc).contains("Path"));
		Map<String, Object> back = new HashMap<String, Object>();
		assertTrue(su.unserialBookInfo(back, doc));
		assertEquals("Name <&> 名", back.get("Name"));
		assertEquals(1234, back.get("FileSize"));
		assertFalse(back.containsKey("Class")); // empty values are skipped
		assertFalse(back.containsKey("Path"));
		// unserialBookInfo sets IsUserFile to true even though false was put in the record.
		assertEquals(true, back.get("IsUserFile"));

		su.unserialReadStatus(back, su.serialReadStatus(rec));
		assertEquals(9, back.get("LastReadPage"));
		assertEquals(2, back.get("LastPageMode"));
		assertEquals("2015-01-02 03:04:05", back.get("Latest Read Time"));
		assertEquals(4, back.get("fileOpenTimes"));
		assertEquals(300, back.get("ReadDuration"));
		com.drarorel.android.data.ReadStatus r = (com.drarorel.android.data.ReadStatus) back.get("ReadStatus_Android");
		assertEquals(Integer.valueOf(100), r.getReadDuration());
		assertEquals(Integer.valueOf(2), r.getOpenTimes());
		r = (com.drarorel.android.data.ReadStatus) back.get("ReadStatus_WindowsPhone");
		assertEquals("N/A", r.getLatestRead());
		// No iOS status was put in, so none comes back.
		assertFalse(back.containsKey("ReadStatus_IOS"));
		rec.remove("fileOpenTimes"); // a reading time without an open count still goes up
		su.unserialReadStatus(back, su.serialReadStatus(rec));
		assertEquals(300, back.get("ReadDuration"));

		Map<String, Object> empty = new HashMap<String, Object>();
		// Defaults: an empty latest-page gives page 1, and absent fields give "N/A" and 0.
		su.unserialReadStatus(empty, b64("<read-status version=\"1.0\"><latest-page></latest-page></read-status>"));
		assertEquals(1, empty.get("LastReadPage"));
		assertEquals("N/A", empty.get("Latest Read Time"));
		assertEquals(0, empty.get("fileOpenTimes"));
		assertEquals(0, empty.get("ReadDuration"));
	}

	@Test
	public void oneBookAfterReadingThenItsDeletion() throws Exception {
		String u = "sync7read", t = otherDevice(u);
		start(u);
		SyncUtility su = MainActivity.GetSyncUtility();
		Map<String, Object> rec = book("READ1", "Read me");
		MyFavorites.GetBooksManager().addAllBooks(rec);
		// doSyncBookInfo works in the background; the idle lets it reach the server before the row
		// is read.
		su.doSyncBookInfo(rec);
		AppRunner.idle(800);
		assertEquals("0", remoteRow(t, u, "READ1").getString("deleted"));

		// BeforeOpen raises the open count from 0 to 1, and AddReadDuration adds 30 of reading
		// time, so the pushed status shows both.
		MyFavorites.BeforeOpen(rec);
		rec.put("LastReadPage", 4);
		MyFavorites.AddReadDuration(rec, 30);
		su.doSyncBookInfo(rec);
		AppRunner.idle(800);
		String status = unb64(remoteRow(t, u, "READ1").getString("readstatus"));
		assertTrue(status.contains("<latest-page>4</latest-page>"));
		assertTrue(status.contains("<open-times>1</open-times><read-duration>30</read-duration>"));
		assertTrue(status.contains("platform=\"android\""));
		assertEquals(false, rec.get("ReadStatusUpdate"));

		// Deleting takes two steps: willDeleteBookInfo queues the recid, and doDeleteBookInfo
		// sends the queue.
		su.willDeleteBookInfo("READ1");
		su.doDeleteBookInfo();
		AppRunner.idle(800);
		assertEquals("1", remoteRow(t, u, "READ1").getString("deleted"));
	}

	@Test
	public void downloadUrlFeeOrganisationAndKeepAliveCalls() throws Exception {
		otherDevice("sync7fee");
		start("sync7fee");
		SyncUtility su = MainActivity.GetSyncUtility();
		// Each message is copied with obtain(msg), because the looper recycles the original once
		// handleMessage returns.
		final java.util.List<android.os.Message> got = new java.util.ArrayList<android.os.Message>();
		android.os.Handler h = new android.os.Handler(android.os.Looper.getMainLooper()) {
			@Override
			public void handleMessage(android.os.Message msg) {
				got.add(android.os.Message.obtain(msg));
			}
		};
		String token = su.getToken();
		// Each FetchDownloadUrl collects one reply's isok, json and errcode, read after the idle.
		SyncUtility.FetchDownloadUrl free = new SyncUtility.FetchDownloadUrl(null);
		su.doFetchDownloadUrl(new JSONObject().put("usertoken", token).put("typeid", "journals").put("fileid", "JSJS201504001")
				.put("filename", "JSJS201504001").put("filetype", "caj").put("isband", "0").toString(), h, 7, free);
		SyncUtility.FetchDownloadUrl priced = new SyncUtility.FetchDownloadUrl(null);
		su.doUserPay(new JSONObject().put("usertoken", token).put("typeid", "journals").put("fileid", "JSJS201504002")
				.put("filename", "JSJS201504002").put("filetype", "caj").toString(), h, 8, priced);
		SyncUtility.FetchDownloadUrl org = new SyncUtility.FetchDownloadUrl(null);
		su.doFetchDownloadUrl(new JSONObject().put("usertoken", token).put("typeid", "journals").put("fileid", "JSJS201504001")
				.put("filename", "JSJS201504001").put("filetype", "caj").put("isband", "1").put("orgname", "beiling-lib")
				.put("orgpwd", "wrong").toString(), h, 9, org);
		AppRunner.idle(1000);
		assertEquals(3, got.size());
		for (android.os.Message m : got)
			assertEquals(m.what == 9 ? 0 : 1, m.arg1);
		assertTrue(free.isok);
		assertTrue(free.json.getString("downurl").contains("JSJS201504001"));
		assertTrue(priced.isok);
		assertEquals(0, priced.json.getInt("pay")); // unpaid: no download URL
		assertFalse(priced.json.has("downurl"));
		assertFalse(org.isok);
		// The refused organisation login reports errcode -3.
		assertEquals(-3, org.errcode);
		assertEquals(300000, su.keepAlive(1));
	}

	/**
	 * arg1 of the last login reply; -1 means none has arrived yet, which ends the wait loop in
	 * login().
	 */
	private int loginResult;

	/** Logs the account in as PersonalActivity's login button does; returns the reply's arg1. */
	private int login(String name, String password) {
		MyCnkiAccount account = PersonalActivity.GetMyCnkiAccount();
		account.setUserName(name);
		account.setUserPwd(password);
		loginResult = -1;
		MainActivity.GetCnkiToken().startGetUserTokenCloud(account, MainActivity.GetSyncUtility(),
				new Handler(Looper.getMainLooper()) {
					@Override
					public void handleMessage(Message msg) {
						loginResult = msg.arg1;
					}
				}, 0);
		// Waits up to 100 idles of 100 for the handler to store a result.
		for (int i = 0; i < 100 && loginResult == -1; i++)
			AppRunner.idle(100);
		return loginResult;
	}

	@Test
	public void wrongPasswordIsRefused() {
		AppRunner.startMain(false);
		SyncUtility sync = MainActivity.GetSyncUtility();
		// Both the wrong password and the unknown user are refused, and the stored error code maps
		// to the 1003 message.
		assertEquals(CnkiToken.LOGIN_FAILED, login("demo01", "demo124"));
		assertFalse(sync.isLogin());
		assertEquals(R.string.text_login_error_1003, MessageHolder.getLoginErrorMsgId(sync.getLoginErrorCode()));
		assertEquals(CnkiToken.LOGIN_FAILED, login("nobody01", "demo123"));
		assertEquals(CnkiToken.LOGIN_SUCCESS, login("demo01", "demo123"));
		assertTrue(sync.isLogin());
	}

	@Test
	public void recordAddedUpdatedAndReadBack() throws Exception {
		AppRunner.startMain(false);
		assertEquals(CnkiToken.LOGIN_SUCCESS, login("demo01", "demo123"));
		SyncUtility sync = MainActivity.GetSyncUtility();
		Map<String, Object> book = new HashMap<String, Object>();
		book.put("fn", "journals_JSJS201504001");
		book.put("Name", "基于深度学习的图像检索方法研究");
		book.put("Author", "王明");
		book.put("Latest Read Time", "2015-06-01 10:00:00");
		book.put("LastReadPage", 7);
		// The first call, with all flags true, adds the record and stamps SyncTime.
		sync.updateOrAddRemoteBookInfoFromLocal(book, true, true, true);
		assertNotNull(book.get("SyncTime"));
		book.put("Name", "图像检索");
		book.put("LastReadPage", 9);
		// the book's information only; the read status stays as added
		sync.updateOrAddRemoteBookInfoFromLocal(book, false, true, false);

		Map<String, Object> back = new HashMap<String, Object>();
		back.put("fn", "journals_JSJS201504001");
		// A map holding only fn is filled from the server by that id. It gets the updated Name,
		// the first call's LastReadPage 7, and the same SyncTime.
		assertTrue(sync.updateLocalBookInfoFromRemote(back, true));
		assertEquals("图像检索", back.get("Name"));
		assertEquals("王明", back.get("Author"));
		assertEquals(7, back.get("LastReadPage"));
		assertEquals("2015-06-01 10:00:00", back.get("Latest Read Time"));
		assertEquals(book.get("SyncTime"), back.get("SyncTime"));
	}
}
