package com.drarorel.android.cajviewercloud;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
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
import com.drarorel.android.data.UserData;
import com.drarorel.android.note.NoteObject;

/** The bookshelf jobs (MyFavorites), from the program's start. */
@RunWith(RobolectricTestRunner.class)
public class MyFavoritesTest {
	MainActivity main;
	MyFavorites mf;
	BooksManager bm;

	/** The shelf shown at start, without the records, downloads, login or settings of earlier tests. */
	void start() {
		PersonalActivity.GetMyCnkiAccount().exit();
		UserData.mSortBy = 0;
		UserData.mSortAs = 0;
		UserData.mShowAutoEpubPrompt = true;
		UserData.mDocumentPaths.clear();
		main = AppRunner.startMain(false);
		mf = AppRunner.child(main, "MYFAVORITES");
		bm = MyFavorites.GetBooksManager();
		bm.getBookData().clear();
		while (UserData.getBookClassRoot().size() > 2)
			UserData.getBookClassRoot().remove(2);
		MyFavorites.GetCnkiArticlesDownloadManager().close();
		refresh();
	}

	static void refresh() {
		MyFavorites.RefreshView();
		AppRunner.idle(300);
	}

	void login() {
		PersonalActivity pa = AppRunner.child(main, "Personal");
		((EditText) pa.findViewById(R.id.user_name_text)).setText("demo01");
		((EditText) pa.findViewById(R.id.user_pwd_text)).setText("demo123");
		pa.findViewById(R.id.btn_login).performClick();
		AppRunner.idle(2500);
		assertTrue(PersonalActivity.GetMyCnkiAccount().isLogin());
	}

	static File write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return f;
	}

	/** A document file in the user's Documents folder, on the shelf as a local file. */
	Map<String, Object> local(String file, String author) throws Exception {
		Map<String, Object> m = bm.addBookToList(write(new File(UserData.getDocumentsDir(), file), "# " + file + "\ntext of " + file + "\n").getPath(), false);
		if (author != null)
			m.put("Author", author);
		return m;
	}

	/** A record as a download or the sync leaves it. */
	Map<String, Object> rec(Object... kv) {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("Latest Read Time", "N/A");
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		bm.addAllBooks(m);
		return m;
	}

	ListView books() {
		RelativeLayout l = (RelativeLayout) mf.findViewById(R.id.bookview);
		return (ListView) l.getChildAt(l.getChildCount() - 1);
	}

	View row(int i) {
		ListView lv = books();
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
		assertEquals(text(R.string.text_all_class) + "(2) ", classButton());
		List<String> t = titles();
		assertTrue(t.contains("alpha") && t.contains("Beta"));
		View r = row(t.indexOf("alpha"));
		assertEquals("Wang", ((TextView) r.findViewById(R.id.author)).getText().toString());
		assertEquals(View.GONE, r.findViewById(R.id.btn_detail).getVisibility());
		assertEquals(View.VISIBLE, row(t.indexOf("Beta")).findViewById(R.id.btn_detail).getVisibility());
	}

	@Test
	public void viewFilterShowsEachKindOfRecord() throws Exception {
		start();
		local("local.caj", null);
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
		local("a.caj", null).put("Class", uid);
		local("b.caj", null);
		refresh();
		mf.findViewById(R.id.select_class).performClick();
		AppRunner.idle(300);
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
		return lv.getChildAt(i - lv.getFirstVisiblePosition());
	}

	static View popupView(int id) {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
	}

	@Test
	public void classesAreAddedRenamedAndDeleted() throws Exception {
		start();
		BookClassRoot tree = UserData.getBookClassRoot();
		mf.findViewById(R.id.select_class).performClick();
		AppRunner.idle(300);
		popupView(R.id.new_book_class_btn).performClick();
		AppRunner.idle(800);
		((EditText) classRow(2).findViewById(R.id.edit_class_title)).setText("物理");
		popupView(R.id.edit_book_class_btn).performClick();
		AppRunner.idle(300);
		assertEquals(3, tree.size());
		assertEquals("物理", tree.get(2).getName());
		// a second class may not take the same name
		popupView(R.id.new_book_class_btn).performClick();
		AppRunner.idle(800);
		((EditText) classRow(3).findViewById(R.id.edit_class_title)).setText("物理");
		popupView(R.id.edit_book_class_btn).performClick();
		AppRunner.idle(300);
		assertTrue(((TextView) dialog().findViewById(android.R.id.message)).getText().toString().contains(text(R.string.text_dup_class_name)));
		dialog().dismiss();
		// rename the first: edit, tap the row, type, done
		popupView(R.id.edit_book_class_btn).performClick();
		AppRunner.idle(300);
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
		assertEquals(List.of("Alpha", "Zeta", "阿姨", "北京"), titles());
		mf.findViewById(R.id.order_btn).performClick();
		AppRunner.idle(200);
		popupClick(1);
		assertEquals(List.of("Alpha", "Zeta", "阿姨", "北京"), titles());
		assertEquals(1, UserData.mSortBy);
		mf.findViewById(R.id.order_btn).performClick();
		AppRunner.idle(200);
		popupClick(2);
		assertEquals(List.of("Zeta", "阿姨", "北京", "Alpha"), titles());
		mf.findViewById(R.id.order_show).performClick();
		AppRunner.idle(200);
		popupClick(2);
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
		File profile = new File(NoteObject.getNotePath(c));
		write(new File(profile, "thumbnail.png"), "x");
		refresh();
		mf.findViewById(R.id.book_edit).performClick();
		AppRunner.idle(200);
		assertFalse(mf.findViewById(R.id.move_book).isEnabled());
		tap(titles().indexOf("a"));
		assertTrue(mf.findViewById(R.id.move_book).isEnabled());
		mf.findViewById(R.id.move_book).performClick();
		AppRunner.idle(300);
		popupClick(2);
		assertEquals(uid, a.get("Class"));
		assertEquals(3, titles().size());
		tap(titles().indexOf("c"));
		mf.findViewById(R.id.delete_book).performClick();
		AppRunner.idle(300);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(List.of("a", "b"), titles().stream().sorted().toList());
		assertFalse(new File(BooksManager.getPath(c)).exists());
		assertFalse(profile.exists());
		mf.findViewById(R.id.selectall_book).performClick();
		assertEquals(text(R.string.text_unselectall), ((Button) mf.findViewById(R.id.selectall_book)).getText().toString());
		mf.findViewById(R.id.finish).performClick();
		assertEquals(View.VISIBLE, mf.findViewById(R.id.edit_search).getVisibility());
	}

	/** Long-presses row i and picks the context menu entry with the text textId. */
	void contextMenu(int i, int textId) {
		ListView lv = books();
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
		local("b.caj", null);
		local("c.caj", null);
		refresh();
		File thumb = new File(NoteObject.getNotePath(a), "thumbnail.png");
		contextMenu(titles().indexOf("a"), R.string.text_refresh_cur);
		AppRunner.idle(1000);
		assertTrue(thumb.length() > 0);
		assertEquals(text(R.string.text_refresh_complete), ShadowToast.getTextOfLatestToast());
		contextMenu(titles().indexOf("a"), R.string.text_delete_cur);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(List.of("b", "c"), titles().stream().sorted().toList());
		contextMenu(0, R.string.text_delete_all);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, titles().size());
		assertTrue(bm.getBookData().isEmpty());
	}
}
