/*
 * Drives the file and folder picker through the two ways the app opens it: the bookshelf popup's
 * open entry, which picks one document, and the settings buttons, which pick folders. Each test
 * calls start() to launch the shell and write a small tree under the root folder's Pick directory.
 * It then builds the picker from the intent the app started, taps or checks rows found by name
 * through the list adapter, and reads the finish state, result code and result extras. start()
 * sets the shared fields, and stop() tears main down after every test.
 */
package com.drarorel.android.cajviewercloud;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.drarorel.android.data.UserData;

/** The folder and file picker, as the bookshelf and the settings start it. */
@RunWith(RobolectricTestRunner.class)
public class MyFileManagerTest {
	MainActivity main;
	File dir;

	void start() throws Exception {
		main = AppRunner.startMain(false);
		dir = new File(UserData.getRootDir(), "Pick");
		MyFavoritesTest.write(new File(dir, "a.caj"), "a");
		MyFavoritesTest.write(new File(dir, "b.txt"), "b");
		MyFavoritesTest.write(new File(dir, "sub/c.pdf"), "c");
		// Calls started() until it yields null, discarding intents recorded before the test acts.
		while (MyFavoritesTest.started() != null)
			;
	}

	@org.junit.After
	public void stop() {
		// Needs main set by start(); destroys the shell's child screens after each test.
		main.getLocalActivityManager().dispatchDestroy(true);
	}

	/** The picker the shelf's "open file" starts, in folder from. */
	MyFileManager fromShelf(File from) {
		// The shelf's picker opens in mLatestPath, so setting it chooses the starting folder.
		UserData.mLatestPath = from.getPath();
		MyFavorites mf = AppRunner.child(main, "MYFAVORITES");
		mf.findViewById(R.id.more).performClick();
		// Lets the popup show before its open item is clicked.
		AppRunner.idle(200);
		MyFavoritesTest.popupClick(R.id.open);
		// Builds the picker from the intent the click started, so the test holds the instance
		// directly.
		return Robolectric.buildActivity(MyFileManager.class, MyFavoritesTest.started()).setup().get();
	}

	/** The picker a settings button starts. */
	MyFileManager fromSetup(int button) {
		((PersonalActivity) AppRunner.child(main, "Personal")).findViewById(R.id.btn_setup).performClick();
		AppRunner.idle(500);
		AppRunner.child(main, "Setup").findViewById(button).performClick();
		return Robolectric.buildActivity(MyFileManager.class, MyFavoritesTest.started()).setup().get();
	}

	/**
	 * Row labels as a set, so assertions ignore row order.
	 */
	static Set<String> names(MyFileManager fm) {
		Set<String> s = new HashSet<String>();
		for (int i = 0; i < fm.getListAdapter().getCount(); i++)
			s.add((String) fm.getListAdapter().getItem(i));
		return s;
	}

	static int pos(MyFileManager fm, String name) {
		for (int i = 0; i < fm.getListAdapter().getCount(); i++)
			if (name.equals(fm.getListAdapter().getItem(i)))
				return i;
		// Lists every row name so a missing row is easy to diagnose.
		throw new AssertionError("no row " + name + " in " + names(fm));
	}

	static void tap(MyFileManager fm, String name) {
		shadowOf(fm.getListView()).performItemClick(pos(fm, name));
	}

	static void check(MyFileManager fm, String name) {
		ListView lv = fm.getListView();
		// Builds a fresh row view from the adapter and clicks its check box, so only the click
		// handler the adapter attaches matters.
		lv.getAdapter().getView(pos(fm, name), null, lv).findViewById(R.id.check).performClick();
	}

	static String shown(MyFileManager fm) {
		return ((TextView) fm.findViewById(R.id.mPath)).getText().toString();
	}

	/** Walks from "/" to the folder f by tapping each name on the way. */
	static void walk(MyFileManager fm, File f) {
		// For /r/Pick, substring(1) gives r/Pick, which splits into the taps r and Pick; the
		// picker must be showing / first.
		for (String part : f.getPath().substring(1).split("/"))
			tap(fm, part);
		assertEquals(f.getPath(), shown(fm));
	}

	@Test
	public void fileModeListsFoldersAndDocumentsAndReturnsTheTappedFile() throws Exception {
		start();
		MyFileManager fm = fromShelf(dir);
		// b.txt is not listed, while the document, the folder and the b1 and b2 rows are; OK stays
		// hidden in this mode.
		assertEquals(new HashSet<String>(Arrays.asList("b1", "b2", "a.caj", "sub")), names(fm));
		assertEquals(View.GONE, fm.findViewById(R.id.btn_ok).getVisibility());
		tap(fm, "sub");
		// Entering a folder records it as the latest path.
		assertEquals(new File(dir, "sub").getPath(), UserData.mLatestPath);
		tap(fm, "c.pdf");
		// Tapping a document closes the picker with RESULT_OK and its full path under PathName.
		assertTrue(fm.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(fm).getResultCode());
		assertEquals(new File(dir, "sub/c.pdf").getPath(), shadowOf(fm).getResultIntent().getStringExtra("PathName"));
	}

	@Test
	public void folderModeReturnsTheCheckedFoldersToTheSettings() throws Exception {
		start();
		new File(dir, "more").mkdirs();
		// Emptied so the set comparison sees only the folders this pick adds.
		UserData.mDocumentPaths.clear();
		MyFileManager fm = fromSetup(R.id.btn_add_dir);
		assertEquals("/", shown(fm));
		fm.findViewById(R.id.btn_ok).performClick();
		// Pressing OK with nothing checked only shows a toast and keeps the picker open.
		assertEquals(MyFavoritesTest.text(R.string.text_no_dir_selected), ShadowToast.getTextOfLatestToast());
		assertFalse(fm.isFinishing());
		walk(fm, dir);
		// Folder mode lists no documents.
		assertFalse(names(fm).contains("a.caj"));
		check(fm, "sub");
		check(fm, "more");
		fm.findViewById(R.id.btn_ok).performClick();
		assertTrue(fm.isFinishing());
		Intent result = shadowOf(fm).getResultIntent();
		((SetupActivity) AppRunner.child(main, "Setup")).onActivityResult(0, shadowOf(fm).getResultCode(), result);
		assertEquals(new HashSet<String>(Arrays.asList(new File(dir, "sub").getPath(), new File(dir, "more").getPath())),
				new HashSet<String>(UserData.mDocumentPaths));
		// the root folder: one folder only
		fm = fromSetup(R.id.btn_select_dir);
		walk(fm, dir);
		check(fm, "sub");
		check(fm, "more");
		fm.findViewById(R.id.btn_ok).performClick();
		// Checking a second folder replaces the first, so only more is returned.
		assertEquals(List.of(new File(dir, "more").getPath()), Arrays.asList(shadowOf(fm).getResultIntent().getStringArrayExtra("SelectedPaths")));
	}

	@Test
	public void navigationGoesUpToTheParentOrTheRootAndBackCloses() throws Exception {
		start();
		MyFileManager fm = fromShelf(new File(dir, "sub"));
		// b2 leads to the parent folder.
		tap(fm, "b2");
		assertEquals(dir.getPath(), shown(fm));
		fm.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(dir.getParent(), shown(fm));
		// While not at /, finish() moves up one level instead of closing.
		fm.finish();
		assertFalse(fm.isFinishing());
		assertEquals(dir.getParentFile().getParent(), shown(fm));
		tap(fm, "b1");
		assertEquals("/", shown(fm));
		// At / the b1 row is not listed.
		assertFalse(names(fm).contains("b1"));
		// Back at / closes the picker.
		fm.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(fm.isFinishing());
		fm = fromShelf(dir);
		fm.findViewById(R.id.btn_back).performClick();
		assertTrue(fm.isFinishing());
		// The back button cancels without a result.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(fm).getResultCode());
	}
}
