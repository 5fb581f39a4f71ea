/*
 * A single Robolectric test that plays the Android system in a polling loop. Each pass runs the
 * main looper and hands queued startService intents to one BGService. It then builds the activity
 * last started and prints any new dialog or toast. The loop ends after 60 seconds, or sooner once
 * three conditions hold: a non-launcher activity is running, at least three start commands have
 * gone out, and the service is not busy.
 */
package com.galtenor.open;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs the app as Android would, with Robolectric as the host. It puts one game
 * component on the update server replacement, builds the launcher LBMain, creates the services
 * that the app starts and hands them their intents, follows the activities that it starts, and
 * prints what the app shows (dialogs, toasts) and logs. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		File server = AppHost.setUp();
		// The name must match the server's gid-gver-glib.jar pattern, here gid 20000, version 1
		// and lib "game", or picksdkgame.php will not list it.
		try (ZipOutputStream jar = new ZipOutputStream(new FileOutputStream(new File(server, "20000-1-game.jar")))) {
			jar.putNextEntry(new ZipEntry("assets/level1.txt"));
			jar.write("level one".getBytes());
		}
		Application app = RuntimeEnvironment.getApplication();
		Activity current = Robolectric.buildActivity(LBMain.class).setup().get();
		BGService service = null;
		AlertDialog dialog = null;
		Toast toast = null;
		// Start ids count from 1, as Android gives them, so each onStartCommand gets a new one.
		int startId = 0;
		boolean gameStarted = false;
		long end = System.currentTimeMillis() + 60000;
		// startId > 2 means at least three intents with an action have reached the service.
		while (System.currentTimeMillis() < end && !(gameStarted && startId > 2 && !BGService.isBusy())) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				if (intent.getAction() == null) {
					continue; // the launcher's bind
				}
				if (service == null) {
					// The service is built and created once, on the first intent with an action.
					// Every later intent goes to that same instance, as with one running service.
					service = Robolectric.buildService(BGService.class, intent).create().get();
				}
				service.onStartCommand(intent, 0, ++startId);
			}
			// One started activity is taken per pass; any others wait for later passes.
			if ((intent = shadowOf(current).getNextStartedActivity()) != null) {
				System.out.println("== app starts " + intent);
				// An intent with no component is printed but not launched, and current stays as it
				// was.
				if (intent.getComponent() != null) {
					current = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
							.asSubclass(Activity.class), intent).setup().get();
					// Going back to LBMain sets gameStarted false again.
					gameStarted = !(current instanceof LBMain);
				}
			}
			// Dialogs are compared by identity, so each new one is printed once; toasts work the
			// same way.
			if (ShadowAlertDialog.getLatestAlertDialog() != dialog) {
				dialog = ShadowAlertDialog.getLatestAlertDialog();
				System.out.println("== app shows " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
			}
			if (ShadowToast.getLatestToast() != toast) {
				toast = ShadowToast.getLatestToast();
				System.out.println("== app toasts " + ShadowToast.getTextOfLatestToast());
			}
			// The pause lets work on other threads move on between passes while the 60-second
			// limit runs down.
			Thread.sleep(100);
		}
		// This is printed however the loop ended, so a timeout shows only in what is running here.
		System.out.println("== running: " + current.getClass().getName() + ", game component in place: "
				+ VersionManager.getInstance().isExtracted());
	}
}
