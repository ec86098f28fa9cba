/*
 * Robolectric tests that drive the home tab of MainActivity end to end: the recommended journal
 * grid with its covers and focus slider, the Wi-Fi-only cover setting, the no-data picture and its
 * retries, opening journals and articles and leaving them with Back, the search box, QR scans, and
 * grid columns after rotation. A final rule test checks HomeActivity.ReplaceParameter. Each test
 * starts the app through AppRunner.startMain and then runs the main looper with AppRunner.idle so
 * that background loads finish before any assertion. The static helpers lay the window out, find
 * visible texts, press Back, log in and out, and feed pictures to the scanner. Tests that redirect
 * the server address or change a preference restore it in finally.
 */
package com.drarorel.android.cajviewercloud;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.slider.library.SliderLayout;
import com.drarorel.android.data.ServerAddr;
import com.drarorel.android.data.UserData;
import com.felipecsl.asymmetricgridview.library.widget.AsymmetricGridView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpServer;

import zxing.com.zxing.activity.CaptureActivity;

/**
 * Native graphics give bitmaps real pixels, which centre() reads from covers and scan() writes for
 * the QR picture.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeActivityTest {
	/**
	 * The colour that cover centres are compared against: a loaded cover must differ from it, and
	 * a cover held back until Wi-Fi must match it.
	 */
	static final int BOOKCOVER = 0xff8d6e63;

	// ---- helpers shared by the home, journal and "more" tests

	/** Lays the screen out (as a 720x1280 window) so lists have their rows. */
	public static View layout(MainActivity main) {
		View root = main.getWindow().getDecorView();
		// Exact specs fix a 720x1280 window whatever the configured screen, and the layout pass
		// makes adapter views create the child rows that text() and getChildAt later walk.
		root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 720, 1280);
		return root;
	}

	/** The first shown TextView with this text under v, or null. */
	public static TextView text(View v, String text) {
		// This is a depth-first search in child order. A hidden view returns null before its
		// children are visited, so text under a GONE or INVISIBLE ancestor is never found.
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return (TextView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView t = text(((ViewGroup) v).getChildAt(i), text);
				if (t != null)
					return t;
			}
		return null;
	}

	public static boolean shown(View v) {
		// The walk climbs parents until the parent is no longer a View, which is the window root.
		// Any ancestor that is INVISIBLE or GONE makes the view count as not shown.
		for (; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null)
			if (v.getVisibility() != View.VISIBLE)
				return false;
		return true;
	}

	public static Activity home(MainActivity main) {
		return AppRunner.child(main, "Home");
	}

	/** Taps the recommended journal's cell. */
	public static void openJournal(MainActivity main, String title) {
		layout(main);
		// row 0 is the focus slider, which may show the same title
		ViewGroup grid = (ViewGroup) home(main).findViewById(R.id.recommendation_grid);
		TextView cell = null;
		// Index 0 is skipped so a slider slide with the same title is not clicked. If no cell
		// carries the title, cell stays null and the click fails the test with a
		// NullPointerException.
		for (int i = 1; cell == null && i < grid.getChildCount(); i++)
			cell = text(grid.getChildAt(i), title);
		((View) cell.getParent()).performClick();
		AppRunner.idle(2000);
	}

	public static void back(MainActivity main) {
		// Only the key-down event is sent, straight to onKeyDown, because that is where
		// MainActivity handles Back. The idle lets the view change settle.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AppRunner.idle(500);
	}

	public static boolean naviShown(MainActivity main) {
		return main.findViewById(R.id.main_navi_layout).getVisibility() == View.VISIBLE;
	}

	public static AlertDialog dialog() {
		// This returns the most recent dialog shown anywhere, so callers use it right after the
		// step that opens the dialog they expect.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	public static String message(AlertDialog d) {
		return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	public static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Runs the program until the condition holds, for at most 10 s. */
	public static void until(java.util.function.BooleanSupplier done) {
		// 50 rounds of 200 ms give the 10 s limit. On timeout it returns silently, so callers
		// assert the condition afterwards, as login does.
		for (int i = 0; i < 50 && !done.getAsBoolean(); i++)
			AppRunner.idle(200);
	}

	/** Logs demo01 in through the login prompt of the "my subscribe" tile. */
	public static void login(MainActivity main) {
		// A user still logged in would skip the login prompt that the following clicks expect.
		if (PersonalActivity.GetMyCnkiAccount().isLogin1())
			logout(main); // left so by an earlier test
		main.findViewById(R.id.button_more).performClick();
		AppRunner.idle(500);
		Activity more = AppRunner.child(main, "More Order");
		android.widget.GridView grid = (android.widget.GridView) more.findViewById(R.id.order_grid);
		// The layout pass must come before the click so that getChildAt(0), the "my subscribe"
		// tile, exists.
		layout(main);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		AppRunner.idle(300);
		dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // "log in now"
		AppRunner.idle(300);
		AlertDialog d = dialog();
		((TextView) d.findViewById(R.id.name)).setText("demo01");
		((TextView) d.findViewById(R.id.password)).setText("demo123");
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		until(() -> PersonalActivity.GetMyCnkiAccount().isLogin1());
		AppRunner.idle(500);
		assertTrue(PersonalActivity.GetMyCnkiAccount().isLogin1());
	}

	/** Logs out with the button of the personal page. */
	public static void logout(MainActivity main) {
		main.findViewById(R.id.button_user).performClick();
		AppRunner.idle(500);
		AppRunner.child(main, "Personal").findViewById(R.id.user_logout).performClick();
		AppRunner.idle(1000);
	}

	private static int centre(ImageView v) {
		// The drawable must be a BitmapDrawable, otherwise the cast throws. For example, a 240x320
		// bitmap is sampled at (120, 160).
		Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	/**
	 * Puts a QR code of the text where the scanner stand-in reads its picture, taps the scan
	 * button of the child, runs the scanner and hands its result back as the activity group does.
	 * A null text puts a blank picture.
	 */
	private static void scan(MainActivity main, String child, String qr) throws Exception {
		// new BitMatrix(240) is a square with every module false, so a null text gives an
		// all-white picture. Otherwise each module becomes one opaque black or white pixel of the
		// 240x240 bitmap.
		BitMatrix m = qr == null ? new BitMatrix(240) : new QRCodeWriter().encode(qr, BarcodeFormat.QR_CODE, 240, 240);
		Bitmap b = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 240; x++)
			for (int y = 0; y < 240; y++)
				b.setPixel(x, y, m.get(x, y) ? 0xff000000 : 0xffffffff);
		File f = CaptureActivity.getScanFile();
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		AppRunner.child(main, child).findViewById(R.id.search_scan).performClick();
		// The scan button starts the scanner for a result through main, the hosting activity, so
		// the request is recorded on main's shadow and not on the child's.
		ShadowActivity.IntentForResult started = Shadows.shadowOf(main).getNextStartedActivityForResult();
		assertEquals(CaptureActivity.class.getName(), started.intent.getComponent().getClassName());
		ShadowActivity sc = Shadows.shadowOf(Robolectric.buildActivity(CaptureActivity.class, started.intent).setup().get());
		// dispatchActivityResult is not public, so it is looked up by name and by its six
		// parameters. Passing the child's id as "who" makes main route the scanner's result code
		// and intent to that child, as a real result would be routed.
		for (java.lang.reflect.Method result : Activity.class.getDeclaredMethods())
			if (result.getName().equals("dispatchActivityResult") && result.getParameterCount() == 6) {
				result.setAccessible(true); // (who, requestCode, resultCode, data, caller, reason)
				result.invoke(main, child, started.requestCode, sc.getResultCode(), sc.getResultIntent(), null, "scan");
			}
		AppRunner.idle(2000);
	}

	// ---- jobs

	@Test
	public void recommendedJournalsShowWithTheirCoversAndTheFocusSlider() {
		MainActivity main = AppRunner.startMain(true);
		Activity home = home(main);
		// The extra idle gives the recommendation and cover downloads time to finish.
		AppRunner.idle(3000);
		View grid = home.findViewById(R.id.recommendation_grid);
		layout(main);
		assertTrue(shown(grid));
		assertFalse(shown(home.findViewById(R.id.recommendation_image_no_data)));
		// A centre pixel that differs from BOOKCOVER shows that the cover image replaced the
		// default cover.
		for (String title : new String[] { "信息科学进展", "计算技术学报" }) {
			ImageView cover = (ImageView) ((View) text(grid, title).getParent()).findViewById(R.id.journal_cover);
			assertNotEquals(title, BOOKCOVER, centre(cover));
		}
		// the slider is the grid's first cell: top journal, two articles, the advert
		SliderLayout slider = (SliderLayout) grid.findViewById(R.id.slider);
		assertTrue(shown(slider));
		// Moving to the fourth slide makes it visible, so text() can find the advert's title.
		slider.setCurrentPosition(3);
		AppRunner.idle(300);
		assertNotNull(text(slider, "新版本 2.1.0"));
	}

	@Test
	public void coversWaitForWifiWhenSetSo() {
		// The preference is written before startMain so the home page reads it when it starts. The
		// finally block clears it through UserData so that later tests load covers again.
		RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE)
				.edit().putBoolean("WifiDownloadImage", true).commit();
		try {
			MainActivity main = AppRunner.startMain(true); // the test device is on a mobile network
			AppRunner.idle(2000);
			layout(main);
			for (String title : new String[] { "信息科学进展", "计算技术学报" }) {
				View cell = (View) text(home(main).findViewById(R.id.recommendation_grid), title).getParent();
				assertEquals(BOOKCOVER, centre((ImageView) cell.findViewById(R.id.journal_cover)));
			}
		} finally {
			UserData.setWifiDownloadImage(false);
		}
	}

	/** Points the sync server at a gate that fails until up[0] is set, then passes requests on. */
	private static HttpServer gate(final boolean[] up) throws Exception {
		// Port 0 lets the system pick a free port. The host comes from the stubserver.host
		// property and falls back to the loopback address.
		HttpServer gate = HttpServer.create(new InetSocketAddress(System.getProperty("stubserver.host", "127.0.0.1"), 0), 0);
		gate.createContext("/", ex -> {
			byte[] body = new byte[0];
			if (up[0]) {
				// setDoOutput makes the forwarded request a POST carrying the original body, sent
				// with the same path and query to the sync host; the response body is passed back
				// unchanged.
				HttpURLConnection c = (HttpURLConnection) new URL("http://sync.example" + ex.getRequestURI()).openConnection();
				c.setDoOutput(true);
				c.getOutputStream().write(ex.getRequestBody().readAllBytes());
				body = c.getInputStream().readAllBytes();
			}
			// While down, every request gets 503 with no body. A length of -1 tells HttpServer
			// that no body follows.
			ex.sendResponseHeaders(up[0] ? 200 : 503, body.length == 0 ? -1 : body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		gate.start();
		// Every call the app makes to this static address now goes through the gate, so callers
		// save the old value first and restore it.
		ServerAddr.URL_USER_TOKEN_CLOUD = "http://" + gate.getAddress().getHostString() + ":" + gate.getAddress().getPort() + "/mdlmngr";
		return gate;
	}

	@Test
	public void noDataPictureRetries() throws Exception {
		String server = ServerAddr.URL_USER_TOKEN_CLOUD;
		boolean[] up = { false };
		HttpServer gate = gate(up);
		try {
			MainActivity main = AppRunner.startMain(true);
			Activity home = home(main);
			View noData = home.findViewById(R.id.recommendation_image_no_data);
			// The gate is down during start-up, so the recommendation load fails and the no-data
			// picture replaces the grid.
			assertTrue(shown(noData));
			assertFalse(shown(home.findViewById(R.id.recommendation_grid)));
			up[0] = true;
			// With the gate up, tapping the picture loads the recommendations again.
			noData.performClick();
			AppRunner.idle(2000);
			assertFalse(shown(noData));
			layout(main);
			assertNotNull(text(home.findViewById(R.id.recommendation_grid), "计算技术学报"));
		} finally {
			ServerAddr.URL_USER_TOKEN_CLOUD = server;
			gate.stop(0);
		}
	}

	@Test
	public void leavingMySubscribeFetchesMissingRecommendations() throws Exception {
		String server = ServerAddr.URL_USER_TOKEN_CLOUD;
		boolean[] up = { false };
		HttpServer gate = gate(up);
		try {
			MainActivity main = AppRunner.startMain(true);
			Activity home = home(main);
			assertTrue(shown(home.findViewById(R.id.recommendation_image_no_data)));
			up[0] = true;
			login(main);
			// The recommendations stay missing after start-up; they are fetched only when the
			// personal page reports that "my subscribe" is left.
			logout(main); // the personal page tells home that "my subscribe" is left
			main.findViewById(R.id.button_home).performClick();
			AppRunner.idle(1500);
			assertTrue(shown(home.findViewById(R.id.home_recommendation_layout)));
			assertFalse(shown(home.findViewById(R.id.recommendation_image_no_data)));
			layout(main);
			assertNotNull(text(home.findViewById(R.id.recommendation_grid), "计算技术学报"));
		} finally {
			ServerAddr.URL_USER_TOKEN_CLOUD = server;
			gate.stop(0);
		}
	}

	@Test
	public void journalOpensFromGridOrSliderAndBackLeavesIt() {
		MainActivity main = AppRunner.startMain(true);
		Activity home = home(main);
		View journalView = home.findViewById(R.id.fragment_journal_view);
		openJournal(main, "计算技术学报");
		assertTrue(shown(journalView));
		assertFalse(naviShown(main));
		assertEquals("计算技术学报", ((TextView) home.findViewById(R.id.detail_journal_title)).getText().toString());
		back(main);
		assertFalse(shown(journalView));
		assertTrue(naviShown(main));
		// At the root, Back only shows the quit warning toast, with the app name filled into the
		// string's format.
		back(main); // at the root: the first press only warns
		assertEquals(String.format(string(R.string.text_quit_cajviewer), string(R.string.app_name)),
				ShadowToast.getTextOfLatestToast());

		SliderLayout slider = (SliderLayout) home.findViewById(R.id.slider);
		slider.setCurrentPosition(0);
		AppRunner.idle(300);
		layout(main);
		((View) text(slider, "信息科学进展").getParent().getParent()).performClick();
		AppRunner.idle(2000);
		assertTrue(shown(journalView));
		assertEquals("信息科学进展", ((TextView) home.findViewById(R.id.detail_journal_title)).getText().toString());
	}

	@Test
	public void sliderOpensArticleAndAdvert() {
		MainActivity main = AppRunner.startMain(true);
		Activity home = home(main);
		SliderLayout slider = (SliderLayout) home.findViewById(R.id.slider);
		slider.setCurrentPosition(1);
		AppRunner.idle(300);
		layout(main);
		((View) text(slider, "信息检索模型综述").getParent().getParent()).performClick();
		AppRunner.idle(2000);
		View documentView = home.findViewById(R.id.fragment_document_view);
		assertTrue(shown(documentView));
		assertEquals("信息检索模型综述", ((TextView) documentView.findViewById(R.id.detail_docment_title)).getText().toString());
		back(main);
		assertFalse(shown(documentView));
		assertTrue(naviShown(main));

		slider.setCurrentPosition(3);
		AppRunner.idle(300);
		layout(main);
		((View) text(slider, "新版本 2.1.0").getParent().getParent()).performClick();
		// The advert opens WebViewActivity, passing its page in the "Url" extra.
		Intent web = Shadows.shadowOf(main).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://portal.example/news/version.html", web.getStringExtra("Url"));
	}

	@Test
	public void searchBoxGoesToTheSearchTab() {
		MainActivity main = AppRunner.startMain(true);
		home(main).findViewById(R.id.search_content).performClick();
		AppRunner.idle(500);
		// Switching tabs is checked through the child windows: the search tab's window becomes
		// visible and home's window is GONE.
		assertEquals(View.VISIBLE, AppRunner.child(main, "SEARCH").getWindow().getDecorView().getVisibility());
		assertEquals(View.GONE, home(main).getWindow().getDecorView().getVisibility());
	}

	@Test
	public void scannedArticleLinkOpensTheArticleAndBadCodesAreRefused() throws Exception {
		MainActivity main = AppRunner.startMain(true);
		if (PersonalActivity.GetMyCnkiAccount().isLogin1())
			logout(main); // left so by an earlier test
		Activity home = home(main);
		scan(main, "Home", "http://api.docs.example/detail?instanceid=journals:JSJS201504001");
		View documentView = home.findViewById(R.id.fragment_document_view);
		assertTrue(shown(documentView));
		assertEquals("基于深度学习的图像检索方法研究",
				((TextView) documentView.findViewById(R.id.detail_docment_title)).getText().toString());
		back(main);

		// scanned on the search tab: home comes to the front with the article
		main.findViewById(R.id.button_search).performClick();
		AppRunner.idle(500);
		// A scan on the search tab still brings home to the front with the article open.
		scan(main, "SEARCH", "http://api.docs.example/detail?instanceid=journals:XXKX201502001");
		assertTrue(shown(documentView));
		assertEquals("信息检索模型综述", ((TextView) documentView.findViewById(R.id.detail_docment_title)).getText().toString());
		back(main);

		// Text that is not a link gives the cannot-get-URL toast, and a blank picture gives the
		// no-result toast.
		scan(main, "Home", "just some text");
		assertEquals(string(R.string.text_cannot_get_url), ShadowToast.getTextOfLatestToast());
		scan(main, "Home", null);
		assertEquals(string(R.string.text_scan_no_result), ShadowToast.getTextOfLatestToast());

		// a journal code while nobody is logged in: the server refuses it
		scan(main, "Home", "cnkird://api.docs.example/qr?m=1&userid=&id=" + Base64.encodeToString("jsjs:201504".getBytes("UTF-8"), Base64.NO_WRAP));
		assertEquals(string(R.string.text_qr_error_2), message(dialog()));
	}

	@Test
	public void scannedJournalCodeAsksThenDownloadsTheIssue() throws Exception {
		MainActivity main = AppRunner.startMain(true);
		login(main);
		main.findViewById(R.id.button_home).performClick();
		AppRunner.idle(500);
		scan(main, "Home", "cnkird://api.docs.example/qr?m=1&userid=&id=" + Base64.encodeToString("jsjs:201504".getBytes("UTF-8"), Base64.NO_WRAP));
		AlertDialog confirm = dialog();
		// After login the same code first asks for confirmation, showing the issue's title and a
		// loaded cover.
		assertEquals("计算技术学报 2015年第04期", ((TextView) confirm.findViewById(R.id.title)).getText().toString());
		assertNotEquals(BOOKCOVER, centre((ImageView) confirm.findViewById(R.id.cover)));
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRunner.idle(2000);
		// The downloaded issue is found by its file sign, and its stored Url has the logged-in
		// user's id in place of the scanned empty userid.
		java.util.Map<String, Object> book = MyFavorites.GetBooksManager().lookupBookForFileSign("JSJS201504.caj");
		assertEquals("http://api.docs.example/qr/file/jsjs/201504?userid=demo01", book.get("Url"));
		logout(main);
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void rotationRecountsTheGridColumns() {
		MainActivity main = AppRunner.startMain(true);
		AsymmetricGridView grid = (AsymmetricGridView) home(main).findViewById(R.id.recommendation_grid);
		// Columns are the screen width divided by 110dp, rounded down: 360 / 110 gives 3, and
		// after rotation 640 / 110 gives 5.
		assertEquals(3, grid.getNumColumns()); // 360dp / 110dp
		openJournal(main, "计算技术学报");
		RuntimeEnvironment.setQualifiers("w640dp-h360dp-land");
		main.onConfigurationChanged(main.getResources().getConfiguration());
		AppRunner.idle(500);
		assertEquals(5, grid.getNumColumns());
		// Rotation must not close an open journal.
		assertTrue(shown(home(main).findViewById(R.id.fragment_journal_view)));
	}

	// ---- rules

	@Test
	public void qrLinkParametersAreReplacedByName() {
		// ReplaceParameter swaps the value after "name=" up to the separator and URL-encodes the
		// new value, so ":" becomes %3A and a space becomes %20. An empty value is filled in, and
		// a URL without the parameter comes back unchanged.
		assertEquals("http://h/qr?userid=demo01&id=jsjs%3A201504&m=1",
				HomeActivity.ReplaceParameter(HomeActivity.ReplaceParameter("http://h/qr?userid=&id=x&m=1", "userid", "&",
						"demo01"), "id", "&", "jsjs:201504"));
		assertEquals("http://h/qr?id=a&userid=b%20c", HomeActivity.ReplaceParameter("http://h/qr?id=a&userid=", "userid", "&", "b c"));
		assertEquals("http://h/android/qr?m=1", HomeActivity.ReplaceParameter("http://h/android/qr?m=1", "id", "&", "z"));
	}
}
