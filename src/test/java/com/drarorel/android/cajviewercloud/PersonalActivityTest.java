/*
 * Robolectric tests of the Personal screen, run as a child of MainActivity. Each test reaches the
 * screen through the main user button, types into its fields and clicks its buttons, then idles
 * and checks views, dialogs, toasts and the static account and sync objects. The helpers all read
 * the pa field, so open must run before them. Several tests call the stub server directly over
 * HTTP to create accounts or records before any UI step. After each test, logout signs the user
 * out and clears the static loginHandler, so the next test starts signed out.
 */
package com.drarorel.android.cajviewercloud;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.json.JSONObject;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.drarorel.android.data.ServerAddr;
import com.drarorel.android.data.UserData;
import com.drarorel.android.data.server.MyCnkiAccount;
import com.drarorel.android.data.server.SyncUtility;
import com.drarorel.android.util.GeneralUtil;

@RunWith(RobolectricTestRunner.class)
public class PersonalActivityTest {
	/**
	 * The Personal child of the latest MainActivity. open sets it, and the helpers below and the
	 * After method read it.
	 */
	private PersonalActivity pa;

	/**
	 * Clicks the main screen's user button and takes the child registered as Personal, keeping it
	 * in pa for the other helpers.
	 */
	private PersonalActivity open(MainActivity main) {
		main.findViewById(R.id.button_user).performClick();
		pa = AppRunner.child(main, "Personal");
		return pa;
	}

	/**
	 * Fills both login fields and presses the login button. The answer comes later, so callers
	 * idle before they check the result.
	 */
	private void login(String name, String pwd) {
		((EditText) pa.findViewById(R.id.user_name_text)).setText(name);
		((EditText) pa.findViewById(R.id.user_pwd_text)).setText(pwd);
		pa.findViewById(R.id.btn_login).performClick();
	}

	/**
	 * Text of a TextView on the Personal screen, as a String so it compares with assertEquals.
	 */
	private String text(int id) {
		return ((TextView) pa.findViewById(id)).getText().toString();
	}

	/**
	 * isShown is true only when the view and all its parents are visible, so it tells which panel
	 * of the screen is up.
	 */
	private boolean shown(int id) {
		return pa.findViewById(id).isShown();
	}

	/**
	 * Resolves a string resource, so expectations follow the app's own strings rather than literal
	 * text.
	 */
	private static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/**
	 * Message of the most recent AlertDialog. An older dialog's message is returned until a newer
	 * dialog appears.
	 */
	private static CharSequence lastDialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
	}

	@After
	public void logout() throws Exception {
		// Clicks logout only when an account is held, so tests that never opened the screen, or
		// already logged out, skip it.
		if (pa != null && PersonalActivity.GetMyCnkiAccount().hasUserInfo())
			pa.findViewById(R.id.user_logout).performClick();
		// the handler a prompt's login registers stays for the process; later tests start without it
		java.lang.reflect.Field f = PersonalActivity.class.getDeclaredField("loginHandler");
		// The field is private, so access is opened first. A null target is passed because the
		// field is static.
		f.setAccessible(true);
		f.set(null, null);
	}

	@Test
	public void loginByHand() {
		open(AppRunner.startMain(false));
		// An empty name is rejected at once: the dialog is checked with no idle in between.
		login("", "x");
		assertEquals(str(R.string.text_username_cannot_empty), lastDialogMessage());

		login("demo01", "wrong");
		// While the request runs, the button is disabled and its label changes to the logging-in
		// text, so it cannot be pressed twice.
		assertFalse(pa.findViewById(R.id.btn_login).isEnabled());
		assertEquals(str(R.string.text_logining), text(R.id.btn_login));
		AppRunner.idle(1500);
		// A wrong password gives the failed text with the 1003 error text appended in brackets.
		// The login form stays up and the button is enabled again.
		assertEquals(str(R.string.text_login_failed) + "(" + str(R.string.text_login_error_1003) + ")", lastDialogMessage());
		assertTrue(shown(R.id.personal_login));
		assertTrue(pa.findViewById(R.id.btn_login).isEnabled());

		login("demo01", "demo123");
		AppRunner.idle(1500);
		assertTrue(shown(R.id.personal_user_info));
		assertFalse(shown(R.id.personal_login));
		assertEquals("demo01", text(R.id.user_info));
		// Only the first ten characters of today's string are compared, so later characters, which
		// can differ from the login moment, are ignored.
		assertTrue(text(R.id.user_info_last_time).startsWith(GeneralUtil.getTodayString().substring(0, 10)));
		assertFalse(shown(R.id.login_retry));
		// Success is also checked on the shared sync helper, not only on the screen.
		assertTrue(MainActivity.GetSyncUtility().isLogin());
	}

	/**
	 * Starts the stub server, sets up a fresh MainActivity and idles 4000 ms. It returns the
	 * controller rather than the activity, so the caller can drive the lifecycle.
	 */
	private static ActivityController<MainActivity> launch() {
		stubserver.StubServer.start();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		AppRunner.idle(4000);
		return main;
	}

	/**
	 * Logs in by hand, quits the program as Android stops it and starts it again; with serverDown
	 * the sync server does not answer during that start.
	 */
	private void loginAndRestart(boolean serverDown) {
		ActivityController<MainActivity> first = launch();
		open(first.get());
		login("demo01", "demo123");
		AppRunner.idle(1500);
		// Runs the rest of the lifecycle, so the first instance is gone before the second start.
		first.pause().stop().destroy();
		// The static address is restored in finally, so a failing start cannot leave later tests
		// pointing at the dead address.
		String server = ServerAddr.URL_USER_TOKEN_CLOUD;
		if (serverDown)
			ServerAddr.URL_USER_TOKEN_CLOUD = "http://127.0.0.17:1/mdlmngr"; // nothing listens there
		try {
			// The address is swapped only around this start, so the automatic login from the saved
			// account is the part that fails.
			open(AppRunner.startMain(false));
			AppRunner.idle(1000);
		} finally {
			ServerAddr.URL_USER_TOKEN_CLOUD = server;
		}
	}

	@Test
	public void autoLoginAtStartWithSavedAccount() {
		loginAndRestart(false);
		MyCnkiAccount account = PersonalActivity.GetMyCnkiAccount();
		assertEquals("demo01", account.getUserName());
		// The saved account is flagged for auto login, which is why the restart signed in without
		// the form.
		assertTrue(account.isAutoLogin());
		assertTrue(MainActivity.GetSyncUtility().isLogin());
		assertTrue(shown(R.id.personal_user_info));
		assertEquals("demo01", text(R.id.user_info));
		assertFalse(shown(R.id.login_retry));
	}

	@Test
	public void retryAfterAutoLoginFailed() {
		loginAndRestart(true);
		// With the server unreachable, the saved user is still shown. Sync is not logged in, and
		// the retry button and error message appear.
		assertFalse(MainActivity.GetSyncUtility().isLogin());
		assertTrue(shown(R.id.personal_user_info));
		assertTrue(shown(R.id.login_retry));
		assertEquals(str(R.string.text_login_error_no_connect), text(R.id.login_error_msg));
		// The last-time line holds the failed text instead of a date.
		assertEquals(str(R.string.text_login_failed), text(R.id.user_info_last_time));
		// Auto sync stays disabled until a login succeeds.
		assertFalse(pa.findViewById(R.id.auto_sync).isEnabled());
		// Even offline, documents point at the saved user's own directory.
		assertEquals(PersonalActivity.GetMyCnkiAccount().getUserDocumentsDir(), UserData.getDocumentsDir());

		// The address was restored before this click, so the retry reaches the stub server. The
		// button stays disabled while it runs.
		pa.findViewById(R.id.login_retry).performClick();
		assertFalse(pa.findViewById(R.id.login_retry).isEnabled());
		AppRunner.idle(1500);
		assertTrue(MainActivity.GetSyncUtility().isLogin());
		assertFalse(shown(R.id.login_retry));
		assertFalse(shown(R.id.login_error_msg));
		assertTrue(pa.findViewById(R.id.auto_sync).isEnabled());
	}

	@Test
	public void loginFromAnotherScreensPrompt() {
		MainActivity main = AppRunner.startMain(false);
		open(main);
		// Opens the More Order tab and clicks its first grid item, which asks for a login because
		// nobody is signed in.
		main.findViewById(R.id.button_more).performClick();
		GridView grid = (GridView) AppRunner.child(main, "More Order").findViewById(R.id.order_grid);
		grid.performItemClick(null, 0, grid.getAdapter().getItemId(0));
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(str(R.string.text_login_prompt), shadowOf(prompt).getMessage());
		// Here the negative button goes on to the login dialog, which is then the latest alert.
		prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppRunner.idle(200);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.name)).setText("demo01");
		((EditText) dialog.findViewById(R.id.password)).setText("wrong");
		// The form's negative button submits it. On a wrong password a toast reports failure and
		// the dialog stays open for another try.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppRunner.idle(1500);
		assertEquals(str(R.string.text_login_failed), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());

		((EditText) dialog.findViewById(R.id.password)).setText("demo123");
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppRunner.idle(1500);
		assertEquals(str(R.string.text_login_success), ShadowToast.getTextOfLatestToast());
		// Success closes the dialog and also updates the Personal screen opened earlier, which now
		// shows the name.
		assertFalse(dialog.isShowing());
		assertTrue(PersonalActivity.GetMyCnkiAccount().isLogin());
		assertEquals("demo01", text(R.id.user_info));
	}

	@Test
	public void registerThroughSignUpForm() {
		MainActivity main = AppRunner.startMain(false);
		open(main);
		// The sign-in button opens the registration form, hiding the login view and the main
		// navigation bar.
		pa.findViewById(R.id.btn_sign_in).performClick();
		AppRunner.idle(300);
		assertFalse(shown(R.id.user_view));
		assertTrue(shown(R.id.username));
		assertFalse(main.findViewById(R.id.main_navi_layout).isShown());
		back(main); // leaves the form: the plain login page again
		assertTrue(shown(R.id.user_view));
		assertFalse(shown(R.id.username));
		assertFalse(shown(R.id.btn_back));
		assertTrue(shown(R.id.logo_cnki));
		assertTrue(main.findViewById(R.id.main_navi_layout).isShown());

		// The form is opened again, to be filled in. This time its back button is shown.
		pa.findViewById(R.id.btn_sign_in).performClick();
		AppRunner.idle(300);
		assertTrue(shown(R.id.btn_back));
		EditText name = (EditText) pa.findViewById(R.id.username);
		EditText pwd = (EditText) pa.findViewById(R.id.password);
		EditText pwd1 = (EditText) pa.findViewById(R.id.password1);
		// Moving focus off the name field to the password field is what starts the name check.
		name.requestFocus();
		name.setText("demo01");
		pwd.requestFocus();
		AppRunner.idle(1000); // the name is checked on the server
		// A name that is taken shows a toast starting with the exists text.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(str(R.string.text_username_exist)));
		name.requestFocus();
		name.setText("reg7user");
		pwd.requestFocus();
		AppRunner.idle(1000);
		pwd.setText("secret7");
		pwd1.requestFocus();
		pwd1.setText("secret7");
		((EditText) pa.findViewById(R.id.email)).setText("reg7user@example.org");
		// The licence box is ticked before register is pressed.
		pa.findViewById(R.id.accept_user_license_agreement).performClick();
		pa.findViewById(R.id.user_reg).performClick();
		AppRunner.idle(2500);
		// Registering also signs the new user in and switches to the user info panel.
		assertTrue(PersonalActivity.GetMyCnkiAccount().isLogin());
		assertTrue(shown(R.id.personal_user_info));
		assertEquals("reg7user", text(R.id.user_info));
		// The form's views are gone afterwards, so no username field is found.
		assertNull(pa.findViewById(R.id.username));
	}

	/**
	 * Starts the stub server, sends the JSON body through SyncUtility and parses the reply as a
	 * JSONObject. It can run before any activity exists.
	 */
	private static JSONObject post(String path, String json) throws Exception {
		stubserver.StubServer.start();
		return (JSONObject) SyncUtility.httpPost(path, json).nextValue();
	}

	/**
	 * True when the favourites manager holds a book for this file sign.
	 */
	private static boolean onShelf(String fn) {
		return MyFavorites.GetBooksManager().lookupBookForFileSign(fn) != null;
	}

	@Test
	public void logoutAndLogoutRemovingLocalData() throws Exception {
		// Creates a second account with one favourites record, KEEP, without the UI, so that
		// logging in has something to download.
		post("/users/register", "{\"username\":\"rm7user\",\"password\":\"pw1234\",\"email\":\"r@example.org\"}");
		String other = post("/users/login", "{\"username\":\"rm7user\",\"password\":\"pw1234\"}").getString("usertoken");
		post("/info/add", "{\"usertoken\":\"" + other + "\",\"username\":\"rm7user\",\"name\":\"myfavorites\",\"deleted\":0,"
				+ "\"recid\":\"KEEP\",\"docinfo\":\"PHBhY2thZ2UvPg==\"}");
		open(AppRunner.startMain(false));
		login("rm7user", "pw1234");
		AppRunner.idle(1500);
		// Logging in brings the server's favourites onto the shelf.
		assertTrue(onShelf("KEEP"));
		// The user directory is read while still signed in, so it can be checked after removal.
		File dir = new File(PersonalActivity.GetMyCnkiAccount().getUserDir());
		pa.findViewById(R.id.logout_and_remove).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(str(R.string.text_logout_and_remove_prompt), shadowOf(confirm).getMessage());
		// Positive confirms: the user's local directory is deleted and the login form returns.
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRunner.idle(500);
		assertFalse(dir.exists());
		assertTrue(shown(R.id.personal_login));

		login("rm7user", "pw1234"); // nothing left here: the whole shelf comes back from the cloud
		AppRunner.idle(1500);
		assertTrue(onShelf("KEEP"));

		// The token is kept to check afterwards that the server no longer accepts it.
		String token = MainActivity.GetSyncUtility().getToken();
		pa.findViewById(R.id.user_logout).performClick();
		AppRunner.idle(500);
		assertTrue(shown(R.id.personal_login));
		assertFalse(shown(R.id.personal_user_info));
		// Logout clears the password field.
		assertEquals("", text(R.id.user_pwd_text));
		assertFalse(PersonalActivity.GetMyCnkiAccount().hasUserInfo());
		// A plain logout also empties the account's books from the shelf.
		assertFalse(onShelf("KEEP"));
		// The old token no longer works: the server answers with result false.
		assertFalse(post("/info/get", "{\"usertoken\":\"" + token + "\",\"name\":\"subscribe\"}").getBoolean("result"));
	}

	@Test
	public void changePasswordAndHeadPicture() throws Exception {
		MainActivity main = AppRunner.startMain(false);
		open(main);
		login("demo01", "demo123");
		AppRunner.idle(1500);
		// Changing the password starts an outside VIEW intent for the account page, not a screen
		// of the app.
		pa.findViewById(R.id.pwd_modify).performClick();
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://account.example", browser.getDataString());

		// Item 0 of the head picture dialog starts the camera for a result, with an output file
		// given in EXTRA_OUTPUT.
		pa.findViewById(R.id.user_head_image).performClick();
		AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(choose).clickOnItem(0);
		ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// A 4×4 JPEG is written where the camera's picture would go, since no camera runs under
		// Robolectric.
		Bitmap bmp = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		try (FileOutputStream o = new FileOutputStream(out.getPath())) {
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, o);
		}
		pa.onActivityResult(camera.requestCode, Activity.RESULT_OK, null); // as the group hands it on
		AppRunner.idle(200);
		ImageView head = (ImageView) pa.findViewById(R.id.user_head_image);
		// The camera output file is head.jpg in the user's directory.
		assertEquals(out.getPath(), new File(PersonalActivity.GetMyCnkiAccount().getUserDir(), "head.jpg").getPath());
		// The head view no longer shows the default head drawable.
		assertNotEquals(R.drawable.head, shadowOf(head.getDrawable()).getCreatedFromResId());
	}

	/**
	 * A child counts as shown when its window's decor view is VISIBLE.
	 */
	private static boolean tabShown(MainActivity main, String child) {
		return AppRunner.child(main, child).getWindow().getDecorView().getVisibility() == View.VISIBLE;
	}

	/**
	 * Sends back to MainActivity, which handles it for its children, and idles 300 ms.
	 */
	private static void back(MainActivity main) {
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AppRunner.idle(300);
	}

	@Test
	public void subscriptionEntriesAndSettingsEntry() {
		MainActivity main = AppRunner.startMain(false);
		open(main);
		// Settings opens as its own child and hides the navigation bar. Back returns to Personal.
		pa.findViewById(R.id.btn_setup).performClick();
		AppRunner.idle(500);
		assertTrue(tabShown(main, "Setup"));
		assertFalse(main.findViewById(R.id.main_navi_layout).isShown());
		back(main);
		assertTrue(tabShown(main, "Personal"));
		assertTrue(main.findViewById(R.id.main_navi_layout).isShown());
		assertTrue(shown(R.id.personal_login));

		login("demo01", "demo123");
		AppRunner.idle(1500);
		// Each of the two subscription buttons opens the Subscribe child in place of Personal.
		// Back returns to the signed-in view.
		for (int id : new int[] { R.id.journal_subscribe, R.id.search_subscribe }) {
			pa.findViewById(id).performClick();
			AppRunner.idle(500);
			assertTrue(tabShown(main, "Subscribe"));
			assertFalse(tabShown(main, "Personal"));
			assertFalse(main.findViewById(R.id.main_navi_layout).isShown());
			back(main);
			assertTrue(tabShown(main, "Personal"));
			assertTrue(main.findViewById(R.id.main_navi_layout).isShown());
			assertTrue(shown(R.id.personal_user_info));
		}
	}

	@Test
	public void syncSettingsAndManualSync() {
		MainActivity main = AppRunner.startMain(false);
		open(main);
		login("demo01", "demo123");
		AppRunner.idle(1500);
		// auto_sync opens the sync setup panel, hiding the password row and the navigation bar.
		pa.findViewById(R.id.auto_sync).performClick();
		AppRunner.idle(200);
		assertTrue(shown(R.id.sync_setup));
		assertFalse(shown(R.id.pwd_modify));
		assertFalse(main.findViewById(R.id.main_navi_layout).isShown());
		ToggleButton toggle = (ToggleButton) pa.findViewById(R.id.sync_option);
		// Auto sync is on after login. The toggle writes its state through to the sync helper.
		assertTrue(toggle.isChecked());
		toggle.performClick();
		assertFalse(toggle.isChecked());
		assertFalse(MainActivity.GetSyncUtility().getAutoSyncStatus());
		// Pressing login_sync checks the toggle again and turns auto sync back on.
		pa.findViewById(R.id.login_sync).performClick();
		assertTrue(toggle.isChecked());
		assertTrue(MainActivity.GetSyncUtility().getAutoSyncStatus());

		// Manual sync shows a progress dialog with the syncing message, which is closed once the
		// 2000 ms have passed.
		pa.findViewById(R.id.sync_manual).performClick();
		AppRunner.idle(2000);
		ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(str(R.string.text_syncing), shadowOf(wait).getMessage());
		assertFalse(wait.isShowing());

		// The screen's back button leaves the panel. The back key then reaches MainActivity, which
		// shows the quit toast formatted with the app name.
		pa.findViewById(R.id.btn_back).performClick();
		AppRunner.idle(200);
		assertFalse(shown(R.id.sync_setup));
		assertTrue(shown(R.id.pwd_modify));
		assertTrue(main.findViewById(R.id.main_navi_layout).isShown());
		back(main);
		assertEquals(String.format(str(R.string.text_quit_cajviewer), str(R.string.app_name)), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Fills the latest dialog's title, name and password fields, submits it with the negative
	 * button and idles.
	 */
	private void fillOrgDialog(String title, String name, String pwd) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.title)).setText(title);
		((EditText) d.findViewById(R.id.name)).setText(name);
		((EditText) d.findViewById(R.id.password)).setText(pwd);
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppRunner.idle(200);
	}

	/**
	 * Long-clicks a row, then clicks the popup menu entry whose Pair first equals item.
	 */
	private void orgMenu(LinearLayout list, int row, String item) {
		list.getChildAt(row).performLongClick();
		ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication())
				.getLatestPopupWindow().getContentView().findViewById(R.id.listView1);
		for (int i = 0; i < menu.getAdapter().getCount(); i++)
			if (item.equals(((Pair<?, ?>) menu.getAdapter().getItem(i)).first))
				menu.performItemClick(null, i, menu.getAdapter().getItemId(i));
		AppRunner.idle(200);
	}

	/**
	 * Presses the account test button, checks it is disabled while the test runs and enabled
	 * after, and returns the result dialog's message.
	 */
	private String orgTest() {
		pa.findViewById(R.id.org_account_test).performClick();
		assertFalse(pa.findViewById(R.id.org_account_test).isEnabled());
		AppRunner.idle(1000);
		assertTrue(pa.findViewById(R.id.org_account_test).isEnabled());
		return lastDialogMessage().toString();
	}

	@Test
	public void organisationAccounts() throws Exception {
		// The account is registered straight on the server, so its organisation list starts with
		// only the built-in row.
		post("/users/register", "{\"username\":\"org7user\",\"password\":\"pw1234\",\"email\":\"o@example.org\"}");
		ActivityController<MainActivity> first = launch();
		open(first.get());
		login("org7user", "pw1234");
		AppRunner.idle(1500);
		pa.findViewById(R.id.contribute_relative).performClick();
		AppRunner.idle(200);
		assertTrue(shown(R.id.org_account));
		assertFalse(shown(R.id.sync_setup));
		LinearLayout list = (LinearLayout) pa.findViewById(R.id.org_account_list1);
		// At first the list has one row, and adding is disabled until organisation accounts are
		// switched on.
		assertEquals(1, list.getChildCount());
		assertFalse(pa.findViewById(R.id.org_account_add).isEnabled());
		pa.findViewById(R.id.use_org_account).performClick();
		assertTrue(UserData.mUseOrgAccount);
		assertTrue(pa.findViewById(R.id.org_account_add).isEnabled());
		assertEquals(str(R.string.text_login_success), orgTest()); // the built-in row: by address

		pa.findViewById(R.id.org_account_add).performClick();
		// An empty title is refused with a toast and the dialog stays open. The second try, with a
		// title, adds a row at index 1.
		fillOrgDialog("", "beiling-lib", "lib123");
		assertEquals(str(R.string.text_name_cannot_empty), ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		fillOrgDialog("Library", "beiling-lib", "lib123");
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(2, list.getChildCount());
		assertEquals("Library", ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString());

		// Clicking the row makes it current, index 1, and moves the radio check to it.
		list.getChildAt(1).performClick();
		assertEquals(1, UserData.mCurrentOrgAccount);
		assertTrue(((RadioButton) list.getChildAt(1).findViewById(R.id.radioButton1)).isChecked());
		assertFalse(((RadioButton) list.getChildAt(0).findViewById(R.id.radioButton1)).isChecked());
		assertEquals(str(R.string.text_login_success), orgTest());

		// kept with the account: after logging out and starting anew, logging in brings them back
		File profile = new File(PersonalActivity.GetMyCnkiAccount().getUserProfileDir());
		pa.findViewById(R.id.user_logout).performClick();
		for (File f : profile.listFiles()) // the root, which other apps may read, holds no password
			assertFalse(new String(Files.readAllBytes(f.toPath()), "UTF-8").contains("lib123"));
		// The first instance is destroyed, so after the new start the rows must come back from
		// what was saved with the account.
		first.pause().stop().destroy();
		open(AppRunner.startMain(false));
		login("org7user", "pw1234");
		AppRunner.idle(1500);
		pa.findViewById(R.id.contribute_relative).performClick();
		list = (LinearLayout) pa.findViewById(R.id.org_account_list1);
		assertEquals(2, list.getChildCount());
		assertTrue(((ToggleButton) pa.findViewById(R.id.use_org_account)).isChecked());
		assertTrue(pa.findViewById(R.id.org_account_add).isEnabled());
		assertTrue(((RadioButton) list.getChildAt(1).findViewById(R.id.radioButton1)).isChecked());

		// Edit keeps the row but stores the new password, which the account test then rejects.
		orgMenu(list, 1, str(R.string.text_edit));
		fillOrgDialog("Library", "beiling-lib", "wrong");
		assertEquals("wrong", UserData.getCurrentOrgAccountPassword());
		assertEquals(str(R.string.text_login_failed), orgTest());

		// Delete asks for confirmation. Afterwards the row is gone and the current index falls
		// back to 0.
		orgMenu(list, 1, str(R.string.text_delete));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRunner.idle(200);
		assertEquals(1, list.getChildCount());
		assertEquals(0, UserData.mCurrentOrgAccount);

		// Back from the organisation panel shows the subscribe manager.
		pa.findViewById(R.id.btn_back).performClick();
		assertFalse(shown(R.id.org_account));
		assertTrue(shown(R.id.subscribe_manager));
	}

	@Test
	public void rotationSwapsTopPicturesAndKeepsButtonsAQuarterWide() {
		MainActivity main = AppRunner.startMain(false);
		open(main);
		ImageView top = (ImageView) pa.findViewById(R.id.imageView1);
		assertEquals(R.drawable.personal_no_login, shadowOf(top.getDrawable()).getCreatedFromResId());
		// Switches to landscape qualifiers and hands the new configuration to MainActivity, as the
		// system would deliver it.
		RuntimeEnvironment.setQualifiers("+land");
		main.onConfigurationChanged(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		AppRunner.idle(200);
		// In landscape the top picture and the background change to their landscape drawables.
		assertEquals(R.drawable.personal_no_login_landscope, shadowOf(top.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.personal_background_pad_big,
				shadowOf(((ImageView) pa.findViewById(R.id.personal_background)).getDrawable()).getCreatedFromResId());
		// Each of the four buttons is a quarter of the screen width; for example, 1280 pixels
		// gives 320.
		int quarter = MainActivity.GetScreenInfomation().getWidth() / 4;
		for (int id : new int[] { R.id.journal_subscribe, R.id.search_subscribe, R.id.auto_sync, R.id.contribute_relative })
			assertEquals(quarter, pa.findViewById(id).getLayoutParams().width);
	}
}
