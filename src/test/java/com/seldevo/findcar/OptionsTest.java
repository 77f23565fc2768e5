/*
 * Drives the options screen and the update flow against the server. Tapping the options icon opens
 * OptionsActivity, whose rows check the version, open registration and close the screen. Lowering
 * the installed version code makes the main screen offer an update; the update downloads in a
 * service and ends in an install intent. The last test swaps in a server that answers with a 22
 * MiB body and checks that the whole file arrives.
 */
package com.seldevo.findcar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.seldevo.findcar.activity.MainActivity;
import com.seldevo.findcar.activity.OptionsActivity;
import com.seldevo.findcar.activity.RegisterActivity;
import com.seldevo.findcar.service.UpdateVersionService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Jobs 6 and 7: the options screen and the version update. */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest extends WithServer {

	@Test
	public void checksTheVersionOpensRegisterAndGoesBack() throws Exception {
		Host host = new Host();
		host.open(new Intent(host.app, MainActivity.class)).findViewById(R.id.iv_main_options).performClick();
		assertTrue(host.runUntil(() -> host.top() instanceof OptionsActivity, 2000));
		Activity options = host.top();
		options.findViewById(R.id.ll_options_updatever).performClick();
		// With the installed version left as the manifest gives it, the version check ends in this
		// toast rather than an update dialog.
		assertTrue(host.runUntil(() -> "已是最新版本，无需更新。".equals(ShadowToast.getTextOfLatestToast()), 5000));
		options.findViewById(R.id.ll_options_register).performClick();
		assertTrue(host.runUntil(() -> host.top() instanceof RegisterActivity, 2000));
		options.findViewById(R.id.iv_options_back).performClick();
		// RegisterActivity opened on top without finishing options, so the back arrow still
		// reaches it, and finishing is the check.
		assertTrue(options.isFinishing());
	}

	@Test
	public void anOlderInstalledVersionOffersTheUpdateWhichDownloadsAndStartsTheInstaller() throws Exception {
		Host host = new Host();
		// A versionCode of 0 makes any positive version the server reports newer, so the main
		// screen shows the 软件更新 dialog on its own.
		shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName()).versionCode = 0;
		host.open(new Intent(host.app, MainActivity.class));
		assertTrue(host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("软件更新", shadowOf(dialog).getTitle().toString());
		// Accepting starts the update service; its foreground notification carries the progress
		// while it downloads.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue("progress notification", host.runUntil(() -> !host.services.isEmpty()
				&& shadowOf(host.services.get(0)).getLastForegroundNotification() != null, 5000));
		assertTrue(host.runUntil(() -> !host.otherApps.isEmpty(), 10000));
		// The download lands as findCar.apk on external storage. The install intent views that
		// file with the package-archive type, and its bytes must equal the served FindCar.apk.
		File apk = new File(Environment.getExternalStorageDirectory(), "findCar.apk");
		Intent install = host.otherApps.get(0);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Uri.fromFile(apk), install.getData());
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/www/FindCar.apk")), Files.readAllBytes(apk.toPath()));
	}

	@Test
	public void aDownloadOfMoreThan21MegabytesStillStartsTheInstaller() throws Exception {
		// 22 << 20 is 22 × 1,048,576 = 23,068,672 bytes, just over the 21 MiB the test name names.
		serverAnswers(200, new byte[22 << 20]);
		Host host = new Host();
		// Starting the service by its action alone is an implicit intent that skips the dialog;
		// TargetSdkContextImpl lets such intents through for this app's target SDK.
		host.app.startService(new Intent(UpdateVersionService.ACTION_NOTIFICATIONSERVICE));
		assertTrue(host.runUntil(() -> !host.otherApps.isEmpty(), 20000));
		// The saved file must hold every byte served, so a download cut short or capped fails
		// here.
		assertEquals(22 << 20, new File(Environment.getExternalStorageDirectory(), "findCar.apk").length());
	}
}
