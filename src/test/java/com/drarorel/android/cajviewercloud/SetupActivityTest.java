/*
 * Robolectric tests for the settings screen, opened from the Personal page through
 * Screens.openSetup. Each test clicks one row by id and checks what follows: dialogs, toasts,
 * started intents, files on disk and static UserData fields. The helpers ok and pick answer a
 * dialog's positive button and a folder picker's result. Tests share state through the preferences
 * under MainActivity.PREFS_NAME, static UserData fields and files under the root folder. Some
 * tests therefore restore what they changed before they end, by clicking the toggles again or
 * clearing mDocumentPaths, so later tests start from the same defaults.
 */
package com.drarorel.android.cajviewercloud;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.drarorel.android.data.UserData;

/** The settings screen (Personal, then its settings button) and each of its rows. */
@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {

	/**
	 * Clicking the positive button is followed by a short idle so the button's work finishes
	 * before the caller asserts.
	 */
	private static void ok(Dialog d) {
		((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRunner.idle(300);
	}

	/** The folder picker the row started, answered with the given folders. */
	private static void pick(SetupActivity setup, boolean one, String... paths) {
		// Finds the started intent for the folder picker; a null here would mean the row started
		// no picker.
		Intent picker = Screens.started(MyFileManager.class.getName());
		// The default is !one, so a missing "SelectOne" extra fails the assertion whichever mode
		// is expected.
		assertEquals(one, picker.getBooleanExtra("SelectOne", !one));
		// The chosen folders go back to the settings screen as a "SelectedPaths" array.
		shadowOf(setup).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("SelectedPaths", paths));
		AppRunner.idle(300);
	}

	/**
	 * Both the screen's own back button and the back key sent to main must return to Personal and
	 * show the bottom navigation again.
	 */
	@Test
	public void backButtonOrKeyReturnsToMyPage() {
		MainActivity main = AppRunner.startMain(true);
		SetupActivity setup = Screens.openSetup(main);
		assertEquals("Setup", Screens.shownChild(main));
		assertEquals(View.GONE, main.findViewById(R.id.main_navi_layout).getVisibility());
		setup.findViewById(R.id.btn_back).performClick();
		AppRunner.idle(300);
		assertEquals("Personal", Screens.shownChild(main));
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_navi_layout).getVisibility());
		Screens.openSetup(main);
		// The key goes to main with a real ACTION_DOWN event, because main hosts the settings
		// screen as a child.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AppRunner.idle(300);
		assertEquals("Personal", Screens.shownChild(main));
	}

	@Test
	public void switchesTakeEffectAndAreKeptForTheNextStart() {
		// Presets all six switches to known values so that one click on each gives a known result.
		RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putBoolean("HomeVisible", true).putBoolean("MoreOrderVisible", true).putBoolean("SearchVisible", true)
				.putBoolean("WifiDownloadImage", false).putBoolean("BlockIntoStandby", false).putBoolean("SaveViewStatus", true)
				.commit();
		// The controller is kept so this first start can be paused and stopped before the second
		// start.
		ActivityController<MainActivity> c = Screens.start(null);
		MainActivity main = c.get();
		SetupActivity setup = Screens.openSetup(main);
		int[] switches = { R.id.tb_home_select, R.id.tb_subscribe_select, R.id.tb_search_select, R.id.tb_wifi_select,
				R.id.tb_block_into_standby, R.id.tb_save_view_status };
		// One click flips each switch: the three tab switches turn off, wifi and standby turn on,
		// and save-status turns off.
		for (int id : switches)
			setup.findViewById(id).performClick();
		AppRunner.idle(300);
		TableLayout tabs = main.findViewById(R.id.TableLayout1);
		// Three tab columns collapse and two stay shown.
		assertTrue(tabs.isColumnCollapsed(0) && tabs.isColumnCollapsed(1) && tabs.isColumnCollapsed(3));
		assertFalse(tabs.isColumnCollapsed(2) || tabs.isColumnCollapsed(4));
		assertTrue(UserData.isWifiDownloadImage() && UserData.mBlockIntoStandby && !UserData.mSaveViewStatus);
		c.pause().stop();

		main = Screens.start(null).get();
		tabs = main.findViewById(R.id.TableLayout1);
		assertTrue(tabs.isColumnCollapsed(0) && tabs.isColumnCollapsed(1) && tabs.isColumnCollapsed(3));
		// With the Home tab hidden, the next start opens on MYFAVORITES.
		assertEquals("MYFAVORITES", Screens.shownChild(main));
		setup = Screens.openSetup(main);
		// These are the states read back after the restart, in the same order as the switches
		// array.
		boolean[] expected = { false, false, false, true, true, false };
		for (int i = 0; i < switches.length; i++) {
			assertEquals(expected[i], ((ToggleButton) setup.findViewById(switches[i])).isChecked());
			setup.findViewById(switches[i]).performClick(); // back as they were, for the tests after this one
		}
	}

	@Test
	public void rootFolderMoveTakesTheFilesAlongAndRestarts() throws Exception {
		MainActivity main = AppRunner.startMain(true);
		SetupActivity setup = Screens.openSetup(main);
		String oldRoot = UserData.getRootDir();
		// A one-byte marker file under the old root shows whether files were moved along.
		File mark = new File(oldRoot, "Documents/mark.txt");
		mark.getParentFile().mkdirs();
		Files.write(mark.toPath(), new byte[] { 1 });
		String newRoot = new File(Environment.getExternalStorageDirectory(), "CAJViewer").getPath();
		setup.findViewById(R.id.btn_select_dir).performClick();
		pick(setup, true, newRoot);
		// The confirm dialog is found by the new path and must also name the old root.
		Dialog confirm = Screens.dialog(newRoot);
		assertTrue(Screens.texts(confirm.getWindow().getDecorView()).contains(oldRoot));
		ok(confirm);
		AppRunner.idle(1000);
		boolean waited = false;
		// Checks every dialog shown so far, so the wait dialog is still found even though the move
		// has already finished.
		for (Dialog d : ShadowDialog.getShownDialogs())
			waited |= d instanceof ProgressDialog && "正在移动文件…".equals(((ShadowProgressDialog) shadowOf(d)).getMessage());
		assertTrue("wait dialog", waited);
		assertTrue(new File(newRoot, "Documents/mark.txt").exists());
		// The marker exists under the new root and no longer under the old one, so the files were
		// moved, not copied.
		assertFalse(mark.exists());
		assertEquals(newRoot, ((TextView) setup.findViewById(R.id.tv_root_dir)).getText().toString());
		ok(Screens.dialog("根目录已更改，程序将重新启动。"));
		// After the restart prompt is confirmed, main finishes and a new MainActivity start is
		// recorded.
		assertTrue(main.isFinishing());
		Intent restart = Screens.started(MainActivity.class.getName());
		assertNotNull(restart);

		// Starting from that recorded intent shows that the new root was stored, not only held in
		// memory.
		main = Screens.start(restart).get();
		assertEquals(newRoot, UserData.getRootDir());
		assertEquals(newRoot, ((TextView) Screens.openSetup(main).findViewById(R.id.tv_root_dir)).getText().toString());
	}

	@Test
	public void rootFolderMoveRefusesNestedFoldersAndReportsAFailedMove() throws Exception {
		MainActivity main = AppRunner.startMain(true);
		SetupActivity setup = Screens.openSetup(main);
		String root = UserData.getRootDir();
		// Two paths are refused: one inside the current root and the root's parent folder.
		for (String path : new String[] { root + "/Sub", new File(root).getParent() }) {
			// The second select button opens the same picker and must enforce the same rule.
			setup.findViewById(R.id.btn_select_dir1).performClick();
			pick(setup, true, path);
			assertEquals("新目录不能包含原根目录，也不能位于其中", ShadowToast.getTextOfLatestToast());
			// Refused paths produce only a toast and no confirm dialog.
			assertNull(Screens.dialog(path));
		}
		// A plain file at the picked path makes the move fail, and the Documents folder gives the
		// move something to carry.
		File notAFolder = new File(Environment.getExternalStorageDirectory(), "file");
		notAFolder.getParentFile().mkdirs();
		Files.write(notAFolder.toPath(), new byte[] { 1 });
		new File(root, "Documents").mkdirs();
		setup.findViewById(R.id.btn_select_dir).performClick();
		pick(setup, true, notAFolder.getPath());
		ok(Screens.dialog(notAFolder.getPath()));
		AppRunner.idle(1000);
		assertEquals("移动文件失败", ShadowToast.getTextOfLatestToast());
		// After the failed move the root stays the same, both in UserData and on screen.
		assertEquals(root, UserData.getRootDir());
		assertEquals(root, ((TextView) setup.findViewById(R.id.tv_root_dir)).getText().toString());
	}

	@Test
	public void documentFoldersAreReplacedByThePickAndRemovedByLongPress() {
		MainActivity main = AppRunner.startMain(true);
		SetupActivity setup = Screens.openSetup(main);
		setup.findViewById(R.id.btn_add_dir).performClick();
		// Several folders can be picked at once here, so the picker is expected in multi-select
		// mode.
		pick(setup, false, "/storage/a", "/storage/b");
		LinearLayout dirs = setup.findViewById(R.id.dirs);
		// The list shows the documents folder first and then the picked folders, each followed by
		// a newline.
		assertEquals(UserData.getDocumentsDir() + "\n/storage/a\n/storage/b\n", Screens.texts(dirs));
		// Row 0, the documents folder, does not take a long press, so performLongClick returns
		// false.
		assertFalse(dirs.getChildAt(0).performLongClick());
		dirs.getChildAt(1).performLongClick();
		AppRunner.idle(300);
		ok(Screens.dialog("从列表中移除该目录？"));
		assertEquals(UserData.getDocumentsDir() + "\n/storage/b\n", Screens.texts(dirs));
		// The static list holds only the added folders, not the documents folder.
		assertEquals(java.util.Arrays.asList("/storage/b"), UserData.mDocumentPaths);
		setup.findViewById(R.id.btn_add_dir).performClick();
		Intent picker = Screens.started(MyFileManager.class.getName());
		// The picker opens with the current list already selected.
		assertArrayEquals(new String[] { "/storage/b" }, picker.getStringArrayExtra("SelectedPaths"));
		// Empties the static list so the folders do not carry into later tests.
		UserData.mDocumentPaths.clear();
	}

	@Test
	public void defaultFontIsPickedFromTheEngineFontList() throws Exception {
		File fonts = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Fonts");
		// The font file is copied from the test resources into the Fonts folder under the app's
		// external files, where the font list is read from.
		fonts.mkdirs();
		try (InputStream in = getClass().getResourceAsStream("/fonts/DroidSansFallback.ttf")) {
			Files.copy(in, new File(fonts, "DroidSansFallback.ttf").toPath());
		}
		// A stored font name with no matching file shows on the screen in red.
		RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putString("ZhTwFont", "Gone Font").commit();
		MainActivity main = AppRunner.startMain(true);
		SetupActivity setup = Screens.openSetup(main);
		TextView tw = setup.findViewById(R.id.tv_zh_tw);
		assertEquals("Gone Font", tw.getText().toString());
		assertEquals(Color.RED, tw.getCurrentTextColor());
		setup.findViewById(R.id.rl_zh_tw).performClick();
		// The font list opens as a popup window whose content view holds one TextView per face.
		ViewGroup list = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		TextView item = (TextView) list.getChildAt(0);
		String face = item.getText().toString();
		assertTrue(face, face.startsWith("Droid Sans Fallback"));
		item.performClick();
		assertEquals(face, tw.getText().toString());
		assertEquals(Color.BLACK, tw.getCurrentTextColor());
		// Picking a face stores it in UserData and turns the text black.
		assertEquals(face, UserData.mZh_tw_font);
	}

	@Test
	public void aboutShowsTheVersion() {
		SetupActivity setup = Screens.openSetup(AppRunner.startMain(true));
		setup.findViewById(R.id.tv_about).performClick();
		// The dialog is found by the app name followed by the version in parentheses.
		assertNotNull(Screens.dialog(setup.getString(R.string.app_name) + " for Android (2.0.0)"));
	}

	@Test
	public void helpOpensTheFivePageManual() {
		SetupActivity setup = Screens.openSetup(AppRunner.startMain(true));
		setup.findViewById(R.id.tv_help).performClick();
		Intent manual = Screens.started(HelpActivity.class.getName());
		// The manual is opened with "manual" set to true, and it has 5 pages.
		assertTrue(manual.getBooleanExtra("manual", false));
		ActivityController<HelpActivity> help = Robolectric.buildActivity(HelpActivity.class, manual).setup();
		ViewPager pager = help.get().findViewById(R.id.help_pager);
		assertEquals(5, pager.getAdapter().getCount());
		pager.setCurrentItem(4);
		AppRunner.idle(100);
		// The manual's last page has no btn_start, unlike the first-run tour.
		assertNull(pager.findViewById(R.id.btn_start));
		help.get().onBackPressed();
		assertTrue(help.get().isFinishing());
	}

	@Test
	public void feedbackOpensTheBrowserOrSaysThereIsNone() {
		SetupActivity setup = Screens.openSetup(AppRunner.startMain(true));
		setup.findViewById(R.id.tv_comment).performClick();
		Intent browser = Screens.started(Intent.ACTION_VIEW);
		assertEquals("feedback.example", browser.getData().getHost());
		// From here Robolectric's package manager must resolve the intent, and none does, so the
		// second click has no browser to start and shows the toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		setup.findViewById(R.id.tv_comment).performClick();
		assertEquals("未安装浏览器", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deviceInfoIsShownAndCopied() {
		SetupActivity setup = Screens.openSetup(AppRunner.startMain(true));
		setup.findViewById(R.id.tv_device_info).performClick();
		Dialog info = Screens.dialog("DisplayMetrics:");
		((AlertDialog) info).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppRunner.idle(300);
		ClipboardManager clip = (ClipboardManager) setup.getSystemService(Context.CLIPBOARD_SERVICE);
		// densityDpi=160 matches the mdpi density Robolectric uses by default.
		assertTrue(clip.getPrimaryClip().getItemAt(0).getText().toString().contains("densityDpi=160"));
	}

	@Test
	public void clearCacheDeletesTheCacheFolderAfterConfirming() {
		SetupActivity setup = Screens.openSetup(AppRunner.startMain(true));
		File cache = new File(UserData.getCacheDir());
		// The test requires a cache folder that is not empty to begin with.
		assertTrue(cache.list().length > 0);
		setup.findViewById(R.id.delete_cache).performClick();
		Dialog confirm = Screens.dialog("确定清除缓存吗？");
		((AlertDialog) confirm).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppRunner.idle(300);
		// Cancelling keeps the folder; confirming deletes the folder itself, not only its
		// contents.
		assertTrue(cache.exists());
		setup.findViewById(R.id.delete_cache).performClick();
		ok(Screens.dialog("确定清除缓存吗？"));
		assertFalse(cache.exists());
	}
}
