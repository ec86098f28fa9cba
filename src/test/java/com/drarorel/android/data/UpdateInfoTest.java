/*
 * Exercises the update checks against the update description served locally. The installed version
 * code is set through Robolectric's package info, and launches go through Screens.
 * completeDownload stands in for the system download service: it fetches the file named in the
 * queued request and marks it successful, after which the app is expected to start the package
 * installer and finish. The tests cover the daily offer on launch, the manual check after an
 * interrupted download, the quiet daily check when up to date, the forced update below the
 * server's minimum, and version-name comparison.
 */
package com.drarorel.android.data;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.drarorel.android.cajviewercloud.AppRunner;
import com.drarorel.android.cajviewercloud.MainActivity;
import com.drarorel.android.cajviewercloud.MyFavorites;
import com.drarorel.android.cajviewercloud.R;
import com.drarorel.android.cajviewercloud.Screens;
import com.drarorel.android.cajviewercloud.SetupActivity;

/** The daily, manual and forced update checks against the local server's update description. */
@RunWith(RobolectricTestRunner.class)
public class UpdateInfoTest {
	/**
	 * These dialog texts are used to find the new-version offer and the forced-update dialog.
	 */
	private static final String NEW_VERSION = "发现新版本：2.1.0", FORCED = "当前版本已停止使用";

	/** The installed app's version code (the manifest's is 200). */
	private static void installed(int versionCode) {
		Application app = RuntimeEnvironment.getApplication();
		// Edits the package info Robolectric gives the app, setting both the int and the long
		// version code so either read sees the same value.
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		info.versionCode = versionCode;
		info.setLongVersionCode(versionCode);
	}

	/** Plays the system's download service: fetches the update's download and reports it done. */
	private static File completeDownload() throws Exception {
		AppRunner.idle(1000);
		// The request is looked up by the id stored in UserData.mUpdateInfo, so the app must have
		// queued it first; the wait above gives it time to do so.
		DownloadManager.Request request = shadowOf(MyFavorites.msDownloadManager).getRequest(UserData.mUpdateInfo.mDownloadId);
		ShadowDownloadManager.ShadowRequest r = shadowOf(request);
		assertEquals("http://portal.example/download/cajviewer_2.1.0.apk", r.getUri().toString());
		File apk = new File(UserData.getRootDir(), "cajviewer_2.1.0.apk");
		assertEquals(Uri.fromFile(apk), r.getDestination());
		// Robolectric's download manager fetches nothing itself, so the file is copied from the
		// request's URL into its destination here.
		try (InputStream in = new URL(r.getUri().toString()).openStream()) {
			Files.copy(in, apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// Marking the request successful lets the app react. The wait then gives it time to start
		// the installer.
		r.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		AppRunner.idle(2500);
		return apk;
	}

	private static void assertInstallerFor(File apk) {
		// The install intent must be a view of the downloaded file with the APK MIME type.
		Intent install = Screens.started(Intent.ACTION_VIEW);
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk.getPath(), install.getData().getPath());
	}

	private static void dismissAll() {
		// Dismisses every dialog from the finished launch, so none is still showing when the app
		// starts again.
		for (Dialog d : ShadowDialog.getShownDialogs())
			d.dismiss();
	}

	@Test
	public void dailyCheckOffersTheNewVersionWhichInstallsAndStaysInstallableFromSettings() throws Exception {
		ActivityController<MainActivity> c = Screens.start(null);
		assertNull(Screens.dialog(FORCED));
		Dialog offer = Screens.dialog(NEW_VERSION);
		assertTrue(Screens.texts(offer.getWindow().getDecorView()).contains("新增期刊二维码下载"));
		((AlertDialog) offer).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		File apk = completeDownload();
		assertInstallerFor(apk);
		// Starting the installer also finishes the main activity.
		assertTrue(c.get().isFinishing());
		c.pause().stop();
		dismissAll();

		// On a new launch, settings keep offering to install the version already downloaded.
		MainActivity main = Screens.start(null).get();
		SetupActivity setup = Screens.openSetup(main);
		TextView install = setup.findViewById(R.id.tv_install_update);
		assertEquals(View.VISIBLE, install.getVisibility());
		assertEquals("安装新版本：2.1.0", install.getText().toString());
		install.performClick();
		AppRunner.idle(300);
		assertInstallerFor(apk);
		assertTrue(main.isFinishing());
	}

	@Test
	public void manualCheckInSettingsOffersTheNewVersionAgainAfterTheAppClosedDuringADownload() throws Exception {
		ActivityController<MainActivity> c = Screens.start(null);
		((AlertDialog) Screens.dialog(NEW_VERSION)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRunner.idle(300);
		// The activity is destroyed while the download is unfinished.
		c.pause().stop().destroy();
		dismissAll();

		SetupActivity setup = Screens.openSetup(Screens.start(null).get());
		// The daily check has already run, so this launch shows no offer. With no finished
		// download, settings hide the install entry.
		assertNull("checked today already", Screens.dialog(NEW_VERSION));
		assertEquals(View.GONE, setup.findViewById(R.id.install_update_view).getVisibility());
		setup.findViewById(R.id.tv_check_update).performClick();
		// The manual check shows a progress dialog until its answer arrives, then the offer.
		assertNotNull(Screens.dialog("正在检查更新…"));
		AppRunner.idle(1000);
		assertNull(Screens.dialog("正在检查更新…"));
		((AlertDialog) Screens.dialog(NEW_VERSION)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertInstallerFor(completeDownload());
	}

	@Test
	public void dailyCheckIsSilentWhenUpToDateWhileTheManualOneSaysSo() {
		// 210 is above the manifest's 200, so neither check finds a newer version, and only the
		// manual one says so.
		installed(210);
		SetupActivity setup = Screens.openSetup(Screens.start(null).get());
		assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
		setup.findViewById(R.id.tv_check_update).performClick();
		AppRunner.idle(1000);
		assertNotNull(Screens.dialog("已是最新版本"));
		assertNull(Screens.dialog(NEW_VERSION));
	}

	@Test
	public void forcedUpdateBelowTheServersMinimumDownloadsAndInstallsOrQuits() throws Exception {
		// 100 is below the server's minimum, so launch shows the forced dialog at once.
		installed(100);
		MainActivity main = AppRunner.startMain(true);
		Dialog forced = Screens.dialog(FORCED);
		forced.findViewById(R.id.download_button).performClick();
		// Starting the forced download shows the progress bar inside that dialog, which closes
		// once the installer starts.
		assertEquals(View.VISIBLE, forced.findViewById(R.id.progressBar1).getVisibility());
		File apk = completeDownload();
		AppRunner.idle(1000);
		assertInstallerFor(apk);
		assertFalse(forced.isShowing());
		assertTrue(main.isFinishing());

		main = AppRunner.startMain(true);
		// Cancelling the forced dialog instead finishes the main activity.
		Screens.dialog(FORCED).findViewById(R.id.cancel_button).performClick();
		AppRunner.idle(300);
		assertTrue(main.isFinishing());
	}

	@Test
	public void versionNamesCompareByTheirThreeNumbers() {
		UpdateInfo info = new UpdateInfo();
		// Parts are compared as numbers, not text: 2.0.10 is above 2.0.9, and 10.0.0 is above
		// 9.9.9.
		assertEquals(1, info.versionCompare("2.1.0", "2.0.9"));
		assertEquals(1, info.versionCompare("2.0.10", "2.0.9"));
		assertEquals(-1, info.versionCompare("1.9.9", "2.0.0"));
		assertEquals(1, info.versionCompare("10.0.0", "9.9.9"));
		assertEquals(1, info.versionCompare("2.0.0", "2.0"));
		assertEquals(0, info.versionCompare("2.1.0", "2.1.0"));
		// A null version ranks below a named one.
		assertEquals(1, info.versionCompare("2.1.0", null));
		assertEquals(-1, info.versionCompare(null, "2.1.0"));
		assertEquals(-1, info.versionCompare("2.1", "2.0.0"));
	}
}
