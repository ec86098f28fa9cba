/*
 * Tests for start-up. Each test first writes a preference or a file, then starts MainActivity and
 * checks what it starts or stores. The tests cover the splash timing and the image fetched for the
 * next splash, and the first-run tour. They also cover files and links handed in by another app,
 * the heartbeat interval stored from the server, and a settings file that repoints server
 * addresses. Static fields such as ServerAddr's addresses, BaseActivity.applicationRun and
 * MainActivity.mLocalInterval outlive a single test, which is why some tests reset or restore
 * them.
 */
package com.drarorel.android.cajviewercloud;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.drarorel.android.data.ServerAddr;

/** The start: splash, first-run tour, opening from another app, heartbeat, server override file. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

	/**
	 * Uses commit so the value is written before the activity started next reads it.
	 */
	private static void prefs(String key, boolean value) {
		RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putBoolean(key, value).commit();
	}

	@Test
	public void splashClosesAfterThreeSecondsAndNextTimeShowsTheServerImage() {
		prefs("FirstRun", false);
		stubserver.StubServer.start();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The splash is built from the intent that main recorded, so it runs as main started it.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, Screens.started(SplashActivity.class.getName()))
				.setup().get();
		ImageView image = splash.findViewById(R.id.splash);
		assertNull(image.getDrawable());
		// On the first start there is no drawable, only a bitmap background.
		assertTrue(image.getBackground() instanceof BitmapDrawable);
		// Idles for 4000 ms, more than the splash's three seconds, so the splash has closed by
		// then.
		AppRunner.idle(4000);
		assertTrue(splash.isFinishing());
		assertEquals("Home", Screens.shownChild(main));
		assertNull("no tour after the first run", Screens.started(HelpActivity.class.getName()));
		// the start image the server announced was fetched meanwhile
		image = Robolectric.buildActivity(SplashActivity.class).setup().get().findViewById(R.id.splash);
		assertEquals(240, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		assertEquals(0xFF603CBA, ((ColorDrawable) image.getBackground()).getColor());
	}

	@Test
	public void firstRunShowsTheTourAfterTheSplash() {
		prefs("FirstRun", true);
		AppRunner.startMain(true);
		Intent tour = Screens.started(HelpActivity.class.getName());
		assertNotNull(tour);
		// Starting the tour clears FirstRun, so later starts skip it.
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE)
				.getBoolean("FirstRun", true));
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, tour).setup().get();
		ViewPager pager = help.findViewById(R.id.help_pager);
		assertEquals(4, pager.getAdapter().getCount());
		for (int page = 1; page < 4; page++) {
			pager.setCurrentItem(page);
			AppRunner.idle(100);
			// The navigation view's private mCurPage is read by reflection to check that it
			// follows each page turn of the pager.
			assertEquals(page, (int) ReflectionHelpers.getField(help.findViewById(R.id.helpNavView1), "mCurPage"));
		}
		assertFalse(help.isFinishing());
		// After the loop the pager is on page 3, the last of the 4, where btn_start is found.
		pager.findViewById(R.id.btn_start).performClick();
		assertTrue(help.isFinishing());
	}

	@Test
	public void documentFileOrLinkFromAnotherAppOpensOnTheBookshelf() throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), "paper.caj");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), "#Title\nSome text\n".getBytes(StandardCharsets.UTF_8));
		// A file intent lands on the bookshelf, starts the reader with the file path and shows no
		// splash.
		MainActivity main = Screens.start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).get();
		assertEquals("MYFAVORITES", Screens.shownChild(main));
		assertEquals(file.getPath(), Screens.started(PageRender.class.getName()).getStringExtra("Path"));
		assertNull("no splash", Screens.started(SplashActivity.class.getName()));

		main = Screens.start(new Intent(Intent.ACTION_VIEW, Uri.parse("cnki://open?instanceid=journals:HJKX201501001&op=open"))).get();
		assertEquals("MYFAVORITES", Screens.shownChild(main));
		Intent reader = Screens.started(PageRender.class.getName());
		// The reader gets a lower-case name joined by an underscore, built from the link's
		// instanceid, and it is flagged as online.
		assertEquals("journals_hjkx201501001", reader.getStringExtra("fn"));
		assertTrue(reader.getBooleanExtra("IsOnline", false));
	}

	@Test
	public void heartbeatTakesTheIntervalTheServerGives() {
		BaseActivity.applicationRun = false; // a new process: the first screen started sends the first beat
		AppRunner.startMain(true);
		AppRunner.idle(1000);
		// The interval from the server, 300000 ms, is kept both in the static field and in the
		// preferences.
		assertEquals(300000, MainActivity.mLocalInterval);
		assertEquals(300000, RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE)
				.getInt("mLocalInterval", 0));
	}

	@Test
	public void overrideFileInTheAppsFilesRepointsTheServers() throws Exception {
		// The addresses are static, so they are saved here and restored in finally to keep later
		// tests on the stub server.
		String sync = ServerAddr.URL_USER_TOKEN_CLOUD, update = ServerAddr.CAJVIEWER_ANDROID, ocr = ServerAddr.OCR_SEVER;
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "cajviewer.xml");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), ("<config><URL_USER_TOKEN_CLOUD>http://account.example/mdlmngr</URL_USER_TOKEN_CLOUD>"
				+ "<CAJVIEWER_ANDROID>http://portal.example/download/none.xml</CAJVIEWER_ANDROID>"
				+ "<OCR_SEVER>http://pictures.example/ocronline/gettext.ashx</OCR_SEVER></config>").getBytes(StandardCharsets.UTF_8));
		try {
			AppRunner.startMain(true);
			assertEquals("http://account.example/mdlmngr", ServerAddr.URL_USER_TOKEN_CLOUD);
			assertEquals("http://pictures.example/ocronline/gettext.ashx", ServerAddr.OCR_SEVER);
			assertEquals("http://portal.example/download/none.xml", ServerAddr.CAJVIEWER_ANDROID);
			// Because the update check now asks the other address, no update dialog appears.
			assertNull("the update check asked the other address", Screens.dialog("2.1.0"));
		} finally {
			ServerAddr.URL_USER_TOKEN_CLOUD = sync;
			ServerAddr.CAJVIEWER_ANDROID = update;
			ServerAddr.OCR_SEVER = ocr;
		}
	}
}
