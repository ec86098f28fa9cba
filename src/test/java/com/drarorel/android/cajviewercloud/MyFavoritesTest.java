/*
 * Robolectric tests of the bookshelf child ("MYFAVORITES"), started with the home tab hidden.
 * start() resets the shared static state before each test, and stop() destroys the hosted
 * activities after it. Records reach the shelf as real files under the Documents folder or as maps
 * passed to addAllBooks, and refresh() redraws the list. The helpers read rows through the list
 * adapter and drive popups, dialogs and started intents through Robolectric shadows. Several tests
 * log in with a demo account and talk to the online service.
 */
package com.drarorel.android.cajviewercloud;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarorel.android.data.BookClassRoot;
import com.drarorel.android.data.BooksManager;
import com.drarorel.android.data.ReadStatus;
import com.drarorel.android.data.ServerAddr;
import com.drarorel.android.data.UserData;
import com.drarorel.android.data.server.SyncUtility;
import com.drarorel.android.note.NoteObject;
import com.drarorel.android.util.Httputil;

/** The bookshelf jobs (MyFavorites), from the program's start. */
@RunWith(RobolectricTestRunner.class)
public class MyFavoritesTest {
	/**
	 * Set by start(): main is the host activity, mf its bookshelf child, and bm the shelf's book
	 * manager, whose list the tests change directly.
	 */
	MainActivity main;
	MyFavorites mf;
	BooksManager bm;

	/** The shelf shown at start, without the records, downloads, login or settings of earlier tests. */
	void start() {
		PersonalActivity.GetMyCnkiAccount().exit();
		// Sort key and direction go back to 0, the order the sort test checks first.
		UserData.mSortBy = 0;
		UserData.mSortAs = 0;
		// theEpubCopyIsDownloadedAndOpened turns this prompt flag off, so it is set back here.
		UserData.mShowAutoEpubPrompt = true;
		UserData.mDocumentPaths.clear();
		// false hides the home tab, so the shelf is the child that is shown.
		main = AppRunner.startMain(false);
		mf = AppRunner.child(main, "MYFAVORITES");
		bm = MyFavorites.GetBooksManager();
		bm.getBookData().clear();
		// A new class lands at index 2 of the tree, so keeping the first two entries drops every
		// class an earlier test added.
		while (UserData.getBookClassRoot().size() > 2)
			UserData.getBookClassRoot().remove(2);
		MyFavorites.GetCnkiArticlesDownloadManager().close();
		refresh();
		// getNextStartedActivity removes one queued intent per call. This empty loop drains the
		// intents earlier tests started, so later started() calls see only this test's intents.
		while (started() != null)
			;
	}

	/** Ends the shelf, so its timer and handler do not take the messages of the next test's downloads. */
	@org.junit.After
	public void stop() {
		// dispatchDestroy(true) finishes every child activity that main hosts, the shelf among
		// them.
		if (main != null)
			main.getLocalActivityManager().dispatchDestroy(true);
	}

	static void refresh() {
		MyFavorites.RefreshView();
		// Rows are read from the adapter, so a test must call this after changing bm's list or a
		// record outside the UI.
		AppRunner.idle(300);
	}

	void login() {
		PersonalActivity pa = AppRunner.child(main, "Personal");
		((EditText) pa.findViewById(R.id.user_name_text)).setText("demo01");
		((EditText) pa.findViewById(R.id.user_pwd_text)).setText("demo123");
		pa.findViewById(R.id.btn_login).performClick();
		// Logging in needs the account service to answer within this idle time; the assert fails
		// the test otherwise.
		AppRunner.idle(2500);
		assertTrue(PersonalActivity.GetMyCnkiAccount().isLogin());
	}

	static File write(File f, String text) throws Exception {
		// Makes any missing parent folders, then writes the text as UTF-8, replacing an existing
		// file.
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return f;
	}

	/** A document file in the user's Documents folder, on the shelf as a local file. */
	Map<String, Object> local(String file, String author) throws Exception {
		// The file's first line is a heading with the file name. The returned map is the record on
		// the shelf, so later put calls on it, such as Author or Class, show after refresh.
		Map<String, Object> m = bm.addBookToList(write(new File(UserData.getDocumentsDir(), file), "# " + file + "\ntext of " + file + "\n").getPath(), false);
		if (author != null)
			m.put("Author", author);
		return m;
	}

	/** A record as a download or the sync leaves it. */
	Map<String, Object> rec(Object... kv) {
		Map<String, Object> m = new HashMap<String, Object>();
		// Latest Read Time defaults to N/A, and a later pair may override it. kv holds key/value
		// pairs, so it needs an even length.
		m.put("Latest Read Time", "N/A");
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		// addAllBooks is given this same map, so the test can keep changing the record through the
		// returned value.
		bm.addAllBooks(m);
		return m;
	}

	ListView books() {
		RelativeLayout l = (RelativeLayout) mf.findViewById(R.id.bookview);
		// The book list is taken as the last child of the bookview layout.
		return (ListView) l.getChildAt(l.getChildCount() - 1);
	}

	View row(int i) {
		ListView lv = books();
		// Each row is built from the adapter rather than read from visible children, so rows off
		// screen can be read too.
		return lv.getAdapter().getView(i, null, lv);
	}

	List<String> titles() {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < books().getAdapter().getCount(); i++)
			l.add(((TextView) row(i).findViewById(R.id.title)).getText().toString());
		return l;
	}

	void tap(int i) {
		books().performItemClick(row(i), i, i);
		AppRunner.idle(500);
	}

	String classButton() {
		return ((Button) mf.findViewById(R.id.select_class)).getText().toString();
	}

	static ListView popupList() {
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(p.isShowing());
		return (ListView) p.getContentView().findViewById(R.id.listView1);
	}

	/** Taps the entry of the latest popup whose item id is id (or, below 100, its position). */
	static void popupClick(int id) {
		ListView lv = popupList();
		ListAdapter a = lv.getAdapter();
		for (int i = 0; i < a.getCount(); i++)
			if (a.getItemId(i) == id || (id < 100 && i == id)) {
				lv.performItemClick(a.getView(i, null, lv), i, a.getItemId(i));
				AppRunner.idle(1200);
				return;
			}
		fail("no popup entry " + id);
	}

	void more(int id) {
		// Opens the shelf's "more" popup, then taps the entry with this id.
		mf.findViewById(R.id.more).performClick();
		AppRunner.idle(200);
		popupClick(id);
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void press(int button) {
		dialog().getButton(button).performClick();
		AppRunner.idle(800);
	}

	static Intent started() {
		// Returns null once no started intent is left in the queue.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void shelfListsRecordsWithTheClassCount() throws Exception {
		start();
		local("alpha.caj", "Wang");
		rec("instance", "journals:JSJS201504001", "fn", "journals_JSJS201504001", "Name", "Beta");
		refresh();
		// The class button shows the total of all records in parentheses, followed by a space:
		// here one local file plus one record.
		assertEquals(text(R.string.text_all_class) + "(2) ", classButton());
		List<String> t = titles();
		assertTrue(t.contains("alpha") && t.contains("Beta"));
		View r = row(t.indexOf("alpha"));
		assertEquals("Wang", ((TextView) r.findViewById(R.id.author)).getText().toString());
		// A local file has no detail button, while a record carrying an instance shows one.
		assertEquals(View.GONE, r.findViewById(R.id.btn_detail).getVisibility());
		assertEquals(View.VISIBLE, row(t.indexOf("Beta")).findViewById(R.id.btn_detail).getVisibility());
	}

	@Test
	public void viewFilterShowsEachKindOfRecord() throws Exception {
		start();
		local("local.caj", null);
		// From these asserts: RecordType 1 with DownloadStatus 2 lists under download, status 1
		// under downloading, a record without RecordType under my_favorites, and the added file
		// under local_doc.
		rec("Name", "Done", "instance", "journals:A", "fn", "journals_A", "RecordType", 1, "DownloadStatus", 2);
		rec("Name", "Running", "instance", "journals:B", "fn", "journals_B", "RecordType", 1, "DownloadStatus", 1);
		rec("Name", "Fav", "instance", "journals:C", "fn", "journals_C");
		refresh();
		assertEquals(4, titles().size());
		more(R.id.local_doc);
		assertEquals(List.of("local"), titles());
		more(R.id.download);
		assertEquals(List.of("Done"), titles());
		more(R.id.downloading);
		assertEquals(List.of("Running"), titles());
		more(R.id.my_favorites);
		assertEquals(List.of("Fav"), titles());
		mf.findViewById(R.id.more).performClick();
		AppRunner.idle(200);
		ListView lv = popupList();
		// Only the filter just chosen, my_favorites, has its check box ticked.
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			assertEquals(lv.getAdapter().getItemId(i) == R.id.my_favorites,
					((android.widget.CheckBox) lv.getAdapter().getView(i, null, lv).findViewById(R.id.check)).isChecked());
		popupClick(R.id.all_doc);
		assertEquals(4, titles().size());
	}

	@Test
	public void pickingAClassShowsItsBooks() throws Exception {
		start();
		BookClassRoot tree = UserData.getBookClassRoot();
		String uid = tree.addClass("数学").getClassOwnUid();
		// Setting Class to the new class's uid files a under that class, while b keeps no Class.
		local("a.caj", null).put("Class", uid);
		local("b.caj", null);
		refresh();
		mf.findViewById(R.id.select_class).performClick();
		AppRunner.idle(300);
		// Position 2 of the class popup is the new class, and position 1 lists only the book
		// without a class.
		popupClick(2);
		assertEquals("数学(1) ", classButton());
		assertEquals(List.of("a"), titles());
		mf.findViewById(R.id.select_class).performClick();
		AppRunner.idle(300);
		popupClick(1);
		assertEquals(List.of("b"), titles());
	}

	/** The class popup's row at position i. */
	static View classRow(int i) {
		ListView lv = popupList();
		// getChildAt counts from the first visible row, so position i is shifted by
		// getFirstVisiblePosition.
		return lv.getChildAt(i - lv.getFirstVisiblePosition());
	}

	static View popupView(int id) {
		// Reads a view from the latest popup's content without checking that the popup is still
		// showing.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
	}

	@Test
	public void classesAreAddedRenamedAndDeleted() throws Exception {
		start();
		BookClassRoot tree = UserData.getBookClassRoot();
		mf.findViewById(R.id.select_class).performClick();
		AppRunner.idle(300);
		// new_book_class_btn adds an editable row at position 2, after the two built-in entries,
		// and edit_book_class_btn commits the typed name into the tree.
		popupView(R.id.new_book_class_btn).performClick();
		AppRunner.idle(800);
		((EditText) classRow(2).findViewById(R.id.edit_class_title)).setText("物理");
		popupView(R.id.edit_book_class_btn).performClick();
		AppRunner.idle(300);
		assertEquals(3, tree.size());
		assertEquals("物理", tree.get(2).getName());
		// a second class may not take the same name, and is dropped
		popupView(R.id.new_book_class_btn).performClick();
		AppRunner.idle(800);
		((EditText) classRow(3).findViewById(R.id.edit_class_title)).setText("物理");
		popupView(R.id.edit_book_class_btn).performClick();
		AppRunner.idle(300);
		// The duplicate name is reported in a dialog whose message contains text_dup_class_name.
		assertTrue(((TextView) dialog().findViewById(android.R.id.message)).getText().toString().contains(text(R.string.text_dup_class_name)));
		assertEquals(3, tree.size());
		dialog().dismiss();
		// rename the first: edit, tap the row, type, done
		popupView(R.id.edit_book_class_btn).performClick();
		AppRunner.idle(300);
		// In edit mode a tap on row 2 makes its title editable again.
		popupList().performItemClick(classRow(2), 2, 2);
		AppRunner.idle(800);
		((EditText) classRow(2).findViewById(R.id.edit_class_title)).setText("化学");
		popupView(R.id.edit_book_class_btn).performClick();
		AppRunner.idle(300);
		assertEquals("化学", tree.get(2).getName());
		// a new class left blank is dropped, and the rename above is still to be sent
		popupView(R.id.new_book_class_btn).performClick();
		AppRunner.idle(800);
		popupView(R.id.edit_book_class_btn).performClick();
		AppRunner.idle(300);
		assertTrue(tree.isChanged());
		// delete: edit, the row's delete button
		int n = tree.size();
		popupView(R.id.edit_book_class_btn).performClick();
		AppRunner.idle(300);
		// Deleting the last row, n - 1, shrinks the tree by one.
		classRow(n - 1).findViewById(R.id.btn_delete).performClick();
		AppRunner.idle(300);
		assertEquals(n - 1, tree.size());
	}

	@Test
	public void sortByDateTitleAuthorAndFlip() throws Exception {
		start();
		rec("Name", "北京", "Author", "C", "Latest Read Time", "2026-01-03 10:00:00");
		rec("Name", "Zeta", "Author", "A", "Latest Read Time", "2026-01-01 10:00:00");
		rec("Name", "阿姨", "Author", "B", "Latest Read Time", "2026-01-02 10:00:00");
		rec("Name", "Alpha", "Author", "D", "Latest Read Time", "N/A");
		refresh();
		// Default order: the N/A record first, then the rest by read time from oldest to latest,
		// giving Zeta, 阿姨, 北京.
		assertEquals(List.of("Alpha", "Zeta", "阿姨", "北京"), titles());
		mf.findViewById(R.id.order_btn).performClick();
		AppRunner.idle(200);
		popupClick(1);
		assertEquals(List.of("Alpha", "Zeta", "阿姨", "北京"), titles());
		// Sort entry 1 sets mSortBy to 1 and leaves this list in the same order.
		assertEquals(1, UserData.mSortBy);
		mf.findViewById(R.id.order_btn).performClick();
		AppRunner.idle(200);
		popupClick(2);
		// Entry 2 orders by author, A, B, C, D, which gives Zeta, 阿姨, 北京, Alpha.
		assertEquals(List.of("Zeta", "阿姨", "北京", "Alpha"), titles());
		mf.findViewById(R.id.order_show).performClick();
		AppRunner.idle(200);
		popupClick(2);
		// Entry 2 of order_show reverses the direction and sets mSortAs to 1: authors D, C, B, A
		// give Alpha, 北京, 阿姨, Zeta.
		assertEquals(List.of("Alpha", "北京", "阿姨", "Zeta"), titles());
		assertEquals(1, UserData.mSortAs);
	}

	@Test
	public void searchMatchesNameAndAuthorAsYouType() throws Exception {
		start();
		local("alpha.caj", "Wang");
		local("beta.caj", "Li");
		refresh();
		EditText box = (EditText) mf.findViewById(R.id.edit_search);
		// "WAN" matches the author "Wang", so matching ignores case here. While the box has text
		// it shows a right-hand compound drawable, and clearing the box removes it.
		box.setText("WAN");
		AppRunner.idle(200);
		assertEquals(List.of("alpha"), titles());
		assertNotNull(box.getCompoundDrawables()[2]);
		box.setText("");
		AppRunner.idle(200);
		assertEquals(2, titles().size());
		assertNull(box.getCompoundDrawables()[2]);
	}

	@Test
	public void editModeSelectsMovesAndDeletes() throws Exception {
		start();
		String uid = UserData.getBookClassRoot().addClass("文学").getClassOwnUid();
		Map<String, Object> a = local("a.caj", null);
		local("b.caj", null);
		Map<String, Object> c = local("c.caj", null);
		// A thumbnail is placed in c's note folder, so the test can check that deleting the book
		// removes that folder as well.
		File profile = new File(NoteObject.getNotePath(c));
		write(new File(profile, "thumbnail.png"), "x");
		refresh();
		mf.findViewById(R.id.book_edit).performClick();
		AppRunner.idle(200);
		// move_book stays disabled until a book is selected.
		assertFalse(mf.findViewById(R.id.move_book).isEnabled());
		tap(titles().indexOf("a"));
		assertTrue(mf.findViewById(R.id.move_book).isEnabled());
		mf.findViewById(R.id.move_book).performClick();
		AppRunner.idle(300);
		popupClick(2);
		// The moved book keeps its row because the shelf still shows all classes.
		assertEquals(uid, a.get("Class"));
		assertEquals(3, titles().size());
		tap(titles().indexOf("c"));
		mf.findViewById(R.id.delete_book).performClick();
		AppRunner.idle(300);
		press(AlertDialog.BUTTON_POSITIVE);
		// The order left after the delete is not part of the check, so the titles are sorted
		// first.
		assertEquals(List.of("a", "b"), titles().stream().sorted().toList());
		assertFalse(new File(BooksManager.getPath(c)).exists());
		assertFalse(profile.exists());
		mf.findViewById(R.id.selectall_book).performClick();
		// With nothing selected after the delete, selectall_book selects everything and switches
		// its label to text_unselectall.
		assertEquals(text(R.string.text_unselectall), ((Button) mf.findViewById(R.id.selectall_book)).getText().toString());
		mf.findViewById(R.id.finish).performClick();
		// finish leaves edit mode and shows the search box again.
		assertEquals(View.VISIBLE, mf.findViewById(R.id.edit_search).getVisibility());
	}

	@Test
	public void aMoveAfterTheFirstSyncReachesTheServer() throws Exception {
		start();
		login();
		String uid = UserData.getBookClassRoot().addClass("历史").getClassOwnUid();
		Map<String, Object> a = local("moved.caj", null);
		SyncUtility su = MainActivity.GetSyncUtility();
		// The first sync uploads a's record, so the second sync after the move must change a
		// record the server already holds.
		su.doSyncBookInfo(a);
		AppRunner.idle(800);
		refresh();
		mf.findViewById(R.id.book_edit).performClick();
		AppRunner.idle(200);
		tap(titles().indexOf("moved"));
		mf.findViewById(R.id.move_book).performClick();
		AppRunner.idle(300);
		popupClick(2);
		su.doSyncBookInfo(a);
		AppRunner.idle(800);
		// Reads the record back by its fn from the service's info/get endpoint. The docinfo field
		// comes back Base64 encoded and must contain the new class uid.
		JSONObject get = new JSONObject().put("usertoken", su.getToken()).put("name", "myfavorites").put("recid", a.get("fn"))
				.put("docinfo", "").put("time", "");
		JSONObject got = (JSONObject) Httputil.httpPost(ServerAddr.URL_USER_TOKEN_CLOUD + "/info/get", get.toString()).nextValue();
		String doc = new String(Base64.decode(got.getJSONArray("data").getJSONObject(0).getString("docinfo"), Base64.NO_WRAP), "UTF-8");
		assertTrue(doc, doc.contains(uid));
	}

	/** Long-presses row i and picks the context menu entry with the text textId. */
	void contextMenu(int i, int textId) {
		ListView lv = books();
		// The long-click listener is called directly and showContextMenu opens the menu as a
		// dialog. Its entries are then matched by their text, not by position.
		lv.getOnItemLongClickListener().onItemLongClick(lv, row(i), i, i);
		assertTrue(lv.showContextMenu());
		AppRunner.idle(200);
		ListView items = dialog().getListView();
		for (int k = 0; k < items.getAdapter().getCount(); k++)
			if (items.getAdapter().getItem(k).toString().equals(text(textId))) {
				items.performItemClick(items.getAdapter().getView(k, null, items), k, k);
				AppRunner.idle(800);
				return;
			}
		fail("no menu entry " + text(textId));
	}

	@Test
	public void longPressMenuRefreshesAndDeletes() throws Exception {
		start();
		Map<String, Object> a = local("a.caj", null);
		Map<String, Object> b = local("b.caj", null);
		local("c.caj", null);
		refresh();
		File thumb = new File(NoteObject.getNotePath(a), "thumbnail.png");
		contextMenu(titles().indexOf("a"), R.string.text_refresh_cur);
		AppRunner.idle(1000);
		// Refreshing the row redraws a's thumbnail and shows the text_refresh_complete toast.
		assertTrue(thumb.length() > 0);
		assertEquals(text(R.string.text_refresh_complete), ShadowToast.getTextOfLatestToast());
		contextMenu(titles().indexOf("a"), R.string.text_delete_cur);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(List.of("b", "c"), titles().stream().sorted().toList());
		// delete_all from any row, once confirmed, empties both the list and bm's records.
		contextMenu(0, R.string.text_delete_all);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, titles().size());
		assertFalse(bm.getBookData().contains(a) || bm.getBookData().contains(b));
	}

	/** An EPUB-like zip whose "cover.png" entry holds cover (a PNG, or nothing). */
	static File epub(File f, boolean cover) throws Exception {
		f.getParentFile().mkdirs();
		java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new FileOutputStream(f));
		// The mimetype entry comes first, as in an EPUB container.
		zip.putNextEntry(new java.util.zip.ZipEntry("mimetype"));
		zip.write("application/epub+zip".getBytes("UTF-8"));
		zip.putNextEntry(new java.util.zip.ZipEntry("OEBPS/cover.png"));
		// Without cover the cover.png entry stays empty, and the rescan test expects no thumbnail
		// from it.
		if (cover)
			javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(20, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", zip);
		zip.close();
		return f;
	}

	@Test
	public void rescanFindsDocumentsInSubfoldersWithThumbnailsAndEpubTitles() throws Exception {
		start();
		File docs = new File(UserData.getDocumentsDir());
		write(new File(docs, "a.caj"), "# A\na\n");
		write(new File(docs, "sub/deeper/b.PDF"), "# B\nb\n");
		// notes.txt is not a document and must be skipped. b.PDF, two folders down, checks that
		// subfolders are walked and that the upper-case extension is accepted.
		write(new File(docs, "notes.txt"), "not a document");
		File extra = new File(UserData.getRootDir(), "Extra");
		write(new File(extra, "c.kdh"), "# C\nc\n");
		// Extra lies outside Documents and is scanned only because it is listed in mDocumentPaths.
		UserData.mDocumentPaths.add(extra.getPath());
		epub(new File(docs, "cover.epub"), true);
		epub(new File(docs, "sub/blank.epub"), false);
		// gone's file is deleted, so the rescan has to drop its record.
		Map<String, Object> gone = local("gone.caj", null);
		new File(BooksManager.getPath(gone)).delete();
		more(R.id.refresh);
		press(AlertDialog.BUTTON_POSITIVE);
		AppRunner.idle(3000);
		// a, b and c are listed by base name and the EPUBs by full file name. Five titles, with
		// gone absent, match the "(5)" on the class button.
		assertEquals(List.of("a", "b", "blank.epub", "c", "cover.epub"), titles().stream().sorted().toList());
		for (Map<String, Object> m : bm.getBookData())
			if (!m.get("Name").equals("blank.epub"))
				assertTrue(m.get("Name").toString(), new File(NoteObject.getNotePath(m), "thumbnail.png").length() > 0);
		assertEquals(text(R.string.text_all_class) + "(5) ", classButton());
	}

	@Test
	public void outsideFileIsPickedAddedAndOpened() throws Exception {
		start();
		File outside = write(new File(UserData.getRootDir(), "Download/paper.caj"), "# P\np\n");
		// mLatestPath points at the folder holding paper.caj, which the picker's list is then
		// expected to contain.
		UserData.mLatestPath = outside.getParent();
		more(R.id.open);
		Intent pick = started();
		assertTrue(pick.getBooleanExtra("SelectFile", false));
		// Robolectric only records started intents, so the picker is built by hand from the intent
		// the shelf started.
		MyFileManager fm = org.robolectric.Robolectric.buildActivity(MyFileManager.class, pick).setup().get();
		ListView lv = fm.getListView();
		int pos = -1;
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if ("paper.caj".equals(lv.getAdapter().getItem(i)))
				pos = i;
		shadowOf(lv).performItemClick(pos);
		assertTrue(fm.isFinishing());
		// The picker's result is handed back by hand with SELECTFILE_RESULT_CODE, which opens the
		// file in PageRender.
		mf.onActivityResult(MyFavorites.SELECTFILE_RESULT_CODE, shadowOf(fm).getResultCode(), shadowOf(fm).getResultIntent());
		AppRunner.idle(300);
		Intent reader = started();
		assertEquals(PageRender.class.getName(), reader.getComponent().getClassName());
		assertEquals(outside.getPath(), reader.getStringExtra("Path"));
		// The picked file is also added to the shelf under its path.
		assertNotNull(bm.lookupBookForPathName(outside.getPath()));
	}

	@Test
	public void openingABookStartsTheReaderOrTheEpubReader() throws Exception {
		start();
		Map<String, Object> a = local("a.caj", null);
		// LastReadPage is passed on to the reader as an extra.
		a.put("LastReadPage", 3);
		local("b.epub", null);
		Map<String, Object> gone = local("gone.pdf", null);
		new File(BooksManager.getPath(gone)).delete();
		refresh();
		tap(titles().indexOf("a"));
		Intent reader = started();
		assertEquals(PageRender.class.getName(), reader.getComponent().getClassName());
		assertEquals(a.get("fn"), reader.getStringExtra("fn"));
		assertEquals(a.get("FileMD5"), reader.getStringExtra("FileMD5"));
		assertEquals("a", reader.getStringExtra("Name"));
		assertEquals(BooksManager.getPath(a), reader.getStringExtra("Path"));
		assertFalse(reader.getBooleanExtra("IsOnline", true));
		assertEquals(3, reader.getIntExtra("LastReadPage", 0));
		// The shelf opens the file handle before starting the reader.
		assertTrue(((com.drarorel.android.cnkireader.CAJObject) reader.getSerializableExtra("FileHandle")).isOpened());
		tap(titles().indexOf("b"));
		Intent epub = started();
		assertEquals(org.geometerplus.android.fbreader.FBReader.class.getName(), epub.getComponent().getClassName());
		assertTrue(epub.getStringExtra("BookPath").endsWith("b.epub"));
		tap(titles().indexOf("gone"));
		// A record whose file is missing starts nothing and shows text_file_not_exist.
		assertNull(started());
		assertEquals(text(R.string.text_file_not_exist), ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
		// a synced record of a local file of another device has no Path
		dialog().dismiss();
		// A record with no Path starts nothing either and shows a dialog.
		rec("Name", "away", "fn", "away", "FileMD5", "away");
		refresh();
		tap(titles().indexOf("away"));
		assertNull(started());
		assertTrue(dialog().isShowing());
	}

	@Test
	public void openingCountsReadsAndTheReaderAddsDuration() throws Exception {
		start();
		Map<String, Object> a = local("a.caj", null);
		refresh();
		tap(0);
		tap(0);
		assertEquals(2, a.get("fileOpenTimes"));
		assertEquals(2, ((ReadStatus) a.get("ReadStatus_Android")).getOpenTimes().intValue());
		assertNotEquals("N/A", a.get("Latest Read Time"));
		MyFavorites.AddReadDuration(a, 95);
		// The negative duration is ignored, so the total stays at 95.
		MyFavorites.AddReadDuration(a, -1);
		assertEquals(95, a.get("ReadDuration"));
		assertEquals(95, ((ReadStatus) a.get("ReadStatus_Android")).getReadDuration().intValue());
		refresh();
		// 95 seconds is shown as 0:01:35, that is 0 hours, 1 minute and 35 seconds.
		assertTrue(((TextView) row(0).findViewById(R.id.read_duration)).getText().toString().contains("0:01:35"));
	}

	@Test
	public void closingTheReaderClosesTheFileAndDrawsTheThumbnail() throws Exception {
		start();
		Map<String, Object> a = local("a.caj", null);
		refresh();
		tap(0);
		Intent reader = started();
		com.drarorel.android.cnkireader.CAJObject handle = (com.drarorel.android.cnkireader.CAJObject) reader.getSerializableExtra("FileHandle");
		File thumb = new File(NoteObject.getNotePath(a), "thumbnail.png");
		// The thumbnail is deleted first, so its reappearance shows that CloseFile drew it.
		thumb.delete();
		MyFavorites.CloseFile(handle, reader.getStringExtra("Path"));
		AppRunner.idle(1500);
		assertFalse(handle.isOpened());
		assertTrue(thumb.length() > 0);
	}

	@Test
	public void backTwiceQuitsAndMenuShowsNothing() throws Exception {
		start();
		Dialog before = ShadowDialog.getLatestDialog();
		mf.onKeyDown(android.view.KeyEvent.KEYCODE_MENU, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_MENU));
		AppRunner.idle(200);
		// The menu key opens no dialog, so the latest dialog is still the same object.
		assertSame(before, ShadowDialog.getLatestDialog());
		android.view.KeyEvent back = new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK);
		// The first back is handled: it shows a toast naming the app and keeps main running. A
		// second back finishes main.
		assertTrue(mf.onKeyDown(back.getKeyCode(), back));
		AppRunner.idle(100);
		assertFalse(main.isFinishing());
		assertTrue(ShadowToast.getTextOfLatestToast().contains(text(R.string.app_name)));
		mf.onKeyDown(back.getKeyCode(), back);
		AppRunner.idle(100);
		assertTrue(main.isFinishing());
	}

	/**
	 * Instance id and file sign of one service article that several tests use; ART_URL is its
	 * download link.
	 */
	static final String ART = "journals:JSJS201504001", ART_FN = "journals_JSJS201504001";
	static final String ART_URL = "http://api.docs.example/file/journals/JSJS201504001/download/JSJS201504001.caj";

	/** A service article as a download from a search leaves it, not yet complete. */
	Map<String, Object> article(int status) {
		// RecordType 1 with IsUserFile true marks a download from a search, and status becomes its
		// DownloadStatus.
		return rec("Name", "Art", "instance", ART, "fn", ART_FN, "FileMD5", ART_FN, "RecordType", 1, "DownloadStatus", status,
				"Url", ART_URL, "IsUserFile", true);
	}

	Map<String, Object> find(String fn) {
		// Looks a record up by its fn, the file sign.
		return bm.lookupBookForFileSign(fn);
	}

	@Test
	public void anUnfinishedArticleOpensOnlineAndCompletes() throws Exception {
		start();
		login();
		Map<String, Object> a = article(1);
		refresh();
		tap(0);
		AppRunner.idle(2000);
		Intent reader = started();
		assertEquals(PageRender.class.getName(), reader.getComponent().getClassName());
		// An unfinished article (status 1) opens online while its download goes on, and its Url
		// gains a ticket= parameter.
		assertTrue(reader.getBooleanExtra("IsOnline", false));
		assertTrue(a.get("Url").toString().contains("ticket="));
		AppRunner.idle(2000);
		// After more idle time the download reaches status 2 and the file is on disk.
		assertEquals(2, a.get("DownloadStatus"));
		assertTrue(new File(BooksManager.getPath(a)).length() > 0);
	}

	@Test
	public void theEpubCopyIsDownloadedAndOpened() throws Exception {
		start();
		login();
		Map<String, Object> a = article(2);
		// A local CAJ file already on disk is given as Path, and EPubUrl lets the open popup offer
		// open_epub.
		a.put("Path", BooksManager.makeVariablePath(write(new File(UserData.getDocumentsDir(), "JSJS201504001.caj"), "# A\n").getPath()));
		a.put("EPubUrl", "http://api.docs.example/file/journals/JSJS201504001/epub/JSJS201504001.epub?fmt=epub");
		refresh();
		tap(0);
		popupClick(R.id.open_epub);
		// The neutral button of the prompt starts the EPUB download.
		press(AlertDialog.BUTTON_NEUTRAL);
		AppRunner.idle(2000);
		assertEquals(2, a.get("EpubDownloadStatus"));
		assertTrue(new File(BooksManager.getEpubPath(a)).length() > 0);
		// Ticking the check box before the positive button turns mShowAutoEpubPrompt off, which
		// start() sets back.
		dialog().findViewById(R.id.check).performClick();
		press(AlertDialog.BUTTON_POSITIVE);
		assertFalse(UserData.mShowAutoEpubPrompt);
		Intent epub = started();
		assertEquals(org.geometerplus.android.fbreader.FBReader.class.getName(), epub.getComponent().getClassName());
		assertEquals(BooksManager.getEpubPath(a), epub.getStringExtra("BookPath"));
	}

	@Test
	public void aLinkDownloadCompletesWithItsThumbnail() throws Exception {
		start();
		// The colon of the instance id is encoded as %3A. With op=download the article is fetched
		// without starting any activity.
		MyFavorites.OpenExternal("cnki://api.docs.example/get?instanceid=journals%3AJSJS201503001&op=download", new android.os.Bundle());
		AppRunner.idle(3000);
		Map<String, Object> a = find("journals_JSJS201503001");
		assertEquals(2, a.get("DownloadStatus"));
		assertNotNull(a.get("DownloadDate"));
		assertNull(started());
		// A finished download is no longer in the download list.
		assertNull(MyFavorites.GetCnkiArticlesDownloadManager().lookupFileFromDownloadList(a));
		assertTrue(new File(NoteObject.getNotePath(a), "thumbnail.png").length() > 0);
		more(R.id.download);
		assertEquals(1, titles().size());
		// a link to another article by the same path gets its own file
		MyFavorites.OpenExternal("cnki://api.docs.example/get?instanceid=journals%3AXXKX201502001&op=download", new android.os.Bundle());
		AppRunner.idle(3000);
		assertNotEquals(BooksManager.getPath(a), BooksManager.getPath(find("journals_XXKX201502001")));
		// closing the shelf ends the download worker
		List<Thread> workers = new ArrayList<Thread>();
		// Collects the live download threads among all the JVM's threads; destroying the host must
		// end each within 2 seconds.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof com.drarorel.android.data.server.CnkiArticlesDownloadThread && t.isAlive())
				workers.add(t);
		assertFalse(workers.isEmpty());
		main.getLocalActivityManager().dispatchDestroy(true);
		for (Thread t : workers) {
			t.join(2000);
			assertFalse(t.isAlive());
		}
	}

	/** A journal issue got by QR code (CAJ-Touch), not downloaded yet. */
	Map<String, Object> touch(String name) {
		// RecordType 0 with CanSync false and a Path to a file not yet written is the kind of
		// record the row's download button acts on.
		return rec("Name", name, "fn", name + ".caj", "FileMD5", name + ".caj", "RecordType", 0, "CanSync", false,
				"Url", "http://api.docs.example/qr/file/jsjs/201504?userid=demo01", "cam", 0, "blocksize", 0, "FilePwd", "pw", "validity", 30,
				"Path", BooksManager.makeVariablePath(new File(UserData.getDocumentsDir(), name + ".caj").getPath()));
	}

	@Test
	public void theRowButtonStartsAQrDownload() throws Exception {
		start();
		article(1);
		refresh();
		// The article download record has no row download button, while the QR record below shows
		// one.
		assertEquals(View.GONE, row(0).findViewById(R.id.btn_download).getVisibility());
		bm.getBookData().clear();
		Map<String, Object> t = touch("JSJS201504");
		refresh();
		Button b = (Button) row(0).findViewById(R.id.btn_download);
		assertEquals(View.VISIBLE, b.getVisibility());
		assertEquals(text(R.string.text_start_cur_download), b.getText().toString());
		b.performClick();
		AppRunner.idle(2000);
		assertEquals(2, t.get("DownloadStatus"));
		assertTrue(ShadowToast.getTextOfLatestToast().contains(text(R.string.text_download_success)));
		assertTrue(new File(BooksManager.getPath(t)).length() > 0);
		assertEquals(View.GONE, row(0).findViewById(R.id.btn_download).getVisibility());
	}

	/** MainActivity started by another app with intent, the way AppRunner starts it. */
	void startWith(Intent intent) {
		// HomeVisible false in the saved preferences starts main with the shelf shown.
		RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS_NAME, android.content.Context.MODE_PRIVATE)
				.edit().putBoolean("HomeVisible", false).commit();
		main = org.robolectric.Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		AppRunner.idle(3000);
		mf = AppRunner.child(main, "MYFAVORITES");
	}

	@Test
	public void anotherAppOpensAFileOrALink() throws Exception {
		start();
		File f = write(new File(UserData.getRootDir(), "Mail/x.caj"), "# X\nx\n");
		Intent view = new Intent(Intent.ACTION_VIEW, android.net.Uri.fromFile(f));
		// backmode exit makes the cancelled reader result below finish main, and NotePath reaches
		// the reader with notes enabled.
		view.putExtra("backmode", "exit");
		view.putExtra("NotePath", new File(f.getParent(), "x.xml").getPath());
		startWith(view);
		Intent reader = started();
		assertEquals(f.getPath(), reader.getStringExtra("Path"));
		assertTrue(reader.getBooleanExtra("External", false));
		assertTrue(reader.getBooleanExtra("EnableNote", false));
		assertEquals(view.getStringExtra("NotePath"), reader.getStringExtra("NotePath"));
		mf.onActivityResult(0, android.app.Activity.RESULT_CANCELED, null);
		AppRunner.idle(300);
		assertTrue(main.isFinishing());
		// a link to a new article adds it with the service's title and opens it online
		startWith(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("cnki://api.docs.example/open?instanceid=journals%3AXXKX201502001&op=open")));
		reader = started();
		assertTrue(reader.getBooleanExtra("IsOnline", false));
		// The new record takes its Name from the service for this instance.
		assertEquals("信息检索模型综述", find("journals_XXKX201502001").get("Name"));
		// a link to an article already on the shelf continues that record
		Map<String, Object> a = article(1);
		// op=download on an instance already on the shelf keeps that record's Name and Url, and
		// completes its download.
		MyFavorites.OpenExternal("cnki://api.docs.example/open?instanceid=" + ART.replace(":", "%3A") + "&op=download", new android.os.Bundle());
		AppRunner.idle(2000);
		assertEquals("Art", a.get("Name"));
		assertEquals(ART_URL, a.get("Url"));
		assertNotEquals(false, a.get("CanSync"));
		assertEquals(2, a.get("DownloadStatus"));
	}

	/** Scans a QR code holding text with the scanner the shelf's scan button starts. */
	void scan(String text) throws Exception {
		// Encodes text as a 300x300 QR matrix and paints set modules black (0) and the rest white
		// (0xffffff). The image is saved as a PNG at CaptureActivity.getScanFile().
		com.google.zxing.common.BitMatrix m = new com.google.zxing.qrcode.QRCodeWriter().encode(text, com.google.zxing.BarcodeFormat.QR_CODE, 300, 300);
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(300, 300, java.awt.image.BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 300; x++)
			for (int y = 0; y < 300; y++)
				img.setRGB(x, y, m.get(x, y) ? 0 : 0xffffff);
		File f = zxing.com.zxing.activity.CaptureActivity.getScanFile();
		f.getParentFile().mkdirs();
		javax.imageio.ImageIO.write(img, "png", f);
		mf.findViewById(R.id.search_scan).performClick();
		Intent intent = started();
		android.app.Activity c = org.robolectric.Robolectric.buildActivity(zxing.com.zxing.activity.CaptureActivity.class, intent).setup().get();
		// The capture result is passed back to the shelf's onActivityResult by hand.
		mf.onActivityResult(0, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
		AppRunner.idle(2000);
	}

	@Test
	public void qrScanShowsAnArticleOrDownloadsAJournalIssueThatOpensWhileValid() throws Exception {
		start();
		login();
		// A detail link opens DetailDocumentActivity with a data extra.
		scan("http://api.docs.example/kcms/detail?instanceid=journals%3AJSJS201504001");
		Intent detail = started();
		assertEquals(DetailDocumentActivity.class.getName(), detail.getComponent().getClassName());
		assertNotNull(detail.getSerializableExtra("data"));
		scan("cnkird://api.journals.example/qr/journal?id=jsjs&userid=");
		// A journal QR code asks for confirmation, and the positive button downloads the issue as
		// the record JSJS201504.caj.
		press(AlertDialog.BUTTON_POSITIVE);
		AppRunner.idle(2000);
		Map<String, Object> t = find("JSJS201504.caj");
		assertEquals(2, t.get("DownloadStatus"));
		assertTrue(ShadowToast.getTextOfLatestToast().contains(text(R.string.text_download_success)));
		refresh();
		tap(titles().indexOf(t.get("Name")));
		assertEquals(PageRender.class.getName(), started().getComponent().getClassName());
		// The download date is moved back 31 days (31 * 24 * 3600 * 1000 ms). After that a tap
		// opens nothing and shows the text_file_unvalidity toast.
		t.put("DownloadDate", com.drarorel.android.util.GeneralUtil.TimeLongToString(System.currentTimeMillis() - 31L * 24 * 3600 * 1000));
		tap(titles().indexOf(t.get("Name")));
		assertNull(started());
		assertEquals(text(R.string.text_file_unvalidity), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aFavouriteShowsItsDetailAndComments() throws Exception {
		start();
		rec("Name", "Fav", "instance", ART, "fn", ART_FN);
		refresh();
		// Tapping a favourite, a record with no RecordType, opens its detail screen.
		tap(0);
		AppRunner.idle(1500);
		assertEquals(DetailDocumentActivity.class.getName(), started().getComponent().getClassName());
		row(0).findViewById(R.id.btn_detail).performClick();
		AppRunner.idle(1500);
		Intent detail = started();
		assertEquals(ART, ((com.drarorel.android.data.server.CnkiServerData) detail.getSerializableExtra("data")).getInstanceIdEx());
		OnlineSteps.comment(ART, 21);
		row(0).findViewById(R.id.btn_comment).performClick();
		AppRunner.idle(300);
		ListView list = (ListView) comments(started()).findViewById(R.id.comments_list);
		list.setSelection(19); // the last of the first 20: the next page loads
		AppRunner.idle(1500);
		assertTrue(list.getCount() > 20);
	}

	/** The comments screen that a FragmentLoadActivity intent shows. */
	static FragmentLoadActivity comments(Intent intent) {
		FragmentLoadActivity f = org.robolectric.Robolectric.buildActivity(FragmentLoadActivity.class, intent).setup().get();
		AppRunner.idle(1500);
		return f;
	}

	@Test
	public void aLinkedArticleShowsTheCommentsOfItsDetail() throws Exception {
		start();
		login();
		// a cnki: link keeps the instance in lower case
		rec("Name", "Art", "instance", ART.toLowerCase(), "fn", ART_FN.toLowerCase());
		refresh();
		row(titles().indexOf("Art")).findViewById(R.id.btn_detail).performClick();
		AppRunner.idle(1500);
		DetailDocumentActivity d = org.robolectric.Robolectric.buildActivity(DetailDocumentActivity.class, started()).setup().get();
		AppRunner.idle(1500);
		d.findViewById(R.id.pinglun_btn).performClick();
		FragmentLoadActivity f = comments(started());
		// Posts a comment from the detail's comment screen. The row's own comment button must then
		// list it first, so both reach the same article even though the record holds the instance
		// in lower case.
		f.findViewById(R.id.comment_add_btn).performClick();
		((EditText) f.findViewById(R.id.comment_edit)).setText("链接打开的文章");
		f.findViewById(R.id.comment_send).performClick();
		AppRunner.idle(2000);
		row(titles().indexOf("Art")).findViewById(R.id.btn_comment).performClick();
		AppRunner.idle(300);
		View first = ((ListView) comments(started()).findViewById(R.id.comments_list)).getChildAt(0);
		assertEquals("链接打开的文章", ((TextView) first.findViewById(R.id.content)).getText().toString());
	}
}
