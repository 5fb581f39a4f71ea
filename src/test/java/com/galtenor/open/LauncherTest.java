/*
 * Starts LBMain through Robolectric's activity lifecycle and follows what a user would see: the
 * services it starts, the offline and update dialogs, the APK download and install path, and
 * finally the start of UnityPlayerActivity. With game-2.apk in the server folder the launch shows
 * an Update prompt. Adding a file named force makes that prompt impossible to skip. Dialogs appear
 * only after background work, so tests wait for them through ShadowAlertDialog's latest dialog.
 */
package com.galtenor.open;

import static com.galtenor.open.AppHost.await;
import static com.galtenor.open.AppHost.requests;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.CheckBox;

import com.alrivex.fmz.baidu.UnityPlayerActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/** The launcher LBMain as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	private Application app;
	private File server;

	@Before
	public void setUp() throws Exception {
		server = AppHost.setUp();
		app = RuntimeEnvironment.getApplication();
	}

	private LBMain launch() {
		// setup drives the activity through create, start and resume.
		return Robolectric.buildActivity(LBMain.class).setup().get();
	}

	private AlertDialog nextDialog(AlertDialog previous) throws Exception {
		// Waits for a showing dialog that is not the one passed in. null matches the first dialog
		// of the launch.
		await("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != previous
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String title(AlertDialog dialog) {
		return shadowOf(dialog).getTitle().toString();
	}

	private void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling 100 ms lets the click handler and any short delays it posts run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private void assertGameStarted(LBMain main) throws Exception {
		// The launcher finishes once it has handed off to the game, so its next started activity
		// is the game.
		await("game", main::isFinishing);
		Intent game = shadowOf(main).getNextStartedActivity();
		assertEquals(UnityPlayerActivity.class.getName(), game.getComponent().getClassName());
	}

	private Intent startedService(String action) {
		Intent intent;
		// Started services are consumed while searching, so any skipped before the match are gone
		// afterwards.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (action.equals(intent.getAction())) {
				return intent;
			}
		}
		return null;
	}

	@Test
	public void launchChecksForUpdatesThenStartsTheGame() throws Exception {
		LBMain main = launch();
		assertNotNull(main.firstProgressBar);
		// Three services start in order: the one naming BGService, then dmchk, then gameverchk.
		assertEquals(BGService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals("com.galtenor.open.action.dmchk", shadowOf(app).getNextStartedService().getAction());
		assertEquals("com.galtenor.open.action.gameverchk", shadowOf(app).getNextStartedService().getAction());
		Set<String> actions = new HashSet<>();
		for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
			if (wrapper.getBroadcastReceiver() instanceof DownloadReceiver) {
				wrapper.getIntentFilter().actionsIterator().forEachRemaining(actions::add);
			}
		}
		// DownloadReceiver is registered for three distinct actions.
		assertEquals(3, actions.size());
		assertGameStarted(main);
		// Exactly one update check was requested, and the first-screen progress is stopped.
		assertEquals(1, requests("api.example/chksdkupdate.php").size());
		assertTrue(main.stopProgress);
	}

	@Test
	public void offlinePromptOffersSettingsRetryOrGoingOn() throws Exception {
		AppHost.setNetwork(null);
		LBMain main = launch();
		AlertDialog offline = nextDialog(null);
		assertEquals("No network", title(offline));
		// The progress bar keeps moving behind the prompt.
		await("first screen progress", () -> main.firstProgressBar.getProgress() > 0);

		// The neutral button retries, which brings up the same prompt again.
		click(offline, DialogInterface.BUTTON_NEUTRAL);
		AlertDialog retried = nextDialog(offline);
		click(retried, DialogInterface.BUTTON_POSITIVE);
		// The positive button opens the wireless settings, after which the prompt returns.
		assertEquals("android.settings.WIRELESS_SETTINGS", shadowOf(main).getNextStartedActivity().getAction());
		AlertDialog again = nextDialog(retried);
		// The negative button goes on to the game without any update check.
		click(again, DialogInterface.BUTTON_NEGATIVE);
		assertGameStarted(main);
		assertTrue(requests("chksdkupdate.php").isEmpty());
	}

	@Test
	public void optionalUpdateCanBeDeclinedForThisVersion() throws Exception {
		AppHost.apk(server, "game-2.apk", 2, "2.0");
		LBMain main = launch();
		AlertDialog prompt = nextDialog(null);
		assertEquals("Update", title(prompt));
		assertFalse(main.isNeedUpdate);
		((CheckBox) shadowOf(prompt).getView()).setChecked(true);
		click(prompt, DialogInterface.BUTTON_NEGATIVE);
		assertGameStarted(main);

		LBMain next = launch();
		assertGameStarted(next);
		// The second launch starts the game without a new dialog: the latest dialog is still the
		// first prompt.
		assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void forcedUpdateCannotBeSkipped() throws Exception {
		AppHost.apk(server, "game-2.apk", 2, "2.0");
		new File(server, "force").createNewFile();
		LBMain main = launch();
		AlertDialog prompt = nextDialog(null);
		assertTrue(main.isNeedUpdate);
		// A forced prompt has no checkbox view.
		assertNull(shadowOf(prompt).getView());
		// Declining shows the prompt again, the back key does the same, and the launcher never
		// finishes.
		click(prompt, DialogInterface.BUTTON_NEGATIVE);
		AlertDialog again = nextDialog(prompt);
		assertEquals("Update", title(again));
		again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("Update", title(nextDialog(again)));
		assertFalse(main.isFinishing());
	}

	@Test
	public void confirmedUpdateIsDownloadedCheckedAndInstalled() throws Exception {
		File apk = AppHost.apk(server, "game-2.apk", 2, "2.0");
		File downloads = UpdateChecker.getDownloadDir(app);
		downloads.mkdirs();
		File stale = new File(downloads, "game-1.apk");
		// The stale APK in the download folder is removed once the update is confirmed.
		stale.createNewFile();
		LBMain main = launch();
		click(nextDialog(null), DialogInterface.BUTTON_POSITIVE);
		assertFalse(stale.exists());
		assertTrue(main.downloadDialog.isShowing());

		// The apkverchk intent the launcher started is run in a live service.
		BGService service = AppHost.startService(startedService("com.galtenor.open.action.apkverchk"));
		AlertDialog install = nextDialog(main.downloadDialog);
		assertEquals("Install", title(install));
		// At 100 percent the progress dialog closes and the install prompt appears.
		assertEquals(100, main.downloadDialog.getProgress());
		assertFalse(main.downloadDialog.isShowing());
		click(install, DialogInterface.BUTTON_POSITIVE);
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", view.getType());
		// Installing opens a package-archive view whose file has the same MD5 as the served APK.
		assertEquals(GameUtil.getIntance().computeFileMd5(apk.getPath()),
				GameUtil.getIntance().computeFileMd5(view.getData().getPath()));
		service.onDestroy();
	}

	@Test
	public void damagedOrFailedDownloadOffersARetry() throws Exception {
		AppHost.apk(server, "game-2.apk", 2, "2.0");
		// Offline, the launch shows its network prompt, which the next line takes.
		AppHost.setNetwork(null);
		LBMain main = launch();
		nextDialog(null);
		main.isNeedUpdate = true;
		// The md5 given is not the file's, so the finished download counts as damaged.
		BGService service = AppHost.startService(new Intent("com.galtenor.open.action.apkverchk")
				.putExtra("url", "https://api.example/game-2.apk").putExtra("md5", "0123").putExtra("type", "apk")
				.putExtra("version", "2"));
		AlertDialog retry = nextDialog(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Download failed", title(retry));
		// The damaged file is removed, and retrying starts the same URL again.
		assertFalse(new File(UpdateChecker.getDownloadDir(app), "game-2.apk").exists());
		shadowOf(app).clearStartedServices();
		click(retry, DialogInterface.BUTTON_POSITIVE);
		assertEquals("https://api.example/game-2.apk", startedService("com.galtenor.open.action.apkverchk")
				.getStringExtra("url"));
		assertTrue(main.downloadProgress.isShowing());

		service.onStartCommand(new Intent("com.galtenor.open.action.apkverchk")
				.putExtra("url", "https://api.example/missing.apk"), 0, 2);
		// A missing file ends in an error toast. Both dialogs close, and the launcher stays open
		// because isNeedUpdate is true.
		await("error toast", () -> "Download error".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(main.downloadProgress.isShowing());
		assertFalse(main.downloadDialog.isShowing());
		assertFalse(main.isFinishing());

		// With isNeedUpdate false, the same failure lets the launch go on to the game.
		main.isNeedUpdate = false;
		main.downLoadNewApk("https://api.example/missing.apk", "0123", "apk", "2");
		service.onStartCommand(startedService("com.galtenor.open.action.apkverchk"), 0, 3);
		assertGameStarted(main);
		assertFalse(main.downloadDialog.isShowing());
		service.onDestroy();
	}

	@Test
	public void downloadedGameStartsWithItsParameters() throws Exception {
		// The APK is placed as the extracted game.jar, so the launch reads version name 3.0 from
		// it.
		AppHost.placeGame("3rd/", Files.readAllBytes(AppHost.apk(server, "game.apk", 3, "3.0").toPath()));
		AppHost.markExtracted();

		LBMain main = launch();
		await("game", main::isFinishing);
		Intent game = shadowOf(main).getNextStartedActivity();
		assertEquals(UnityPlayerActivity.class.getName(), game.getComponent().getClassName());
		assertEquals("3.0", game.getStringExtra("newvername"));
		// Starting the game records its id as running and makes no update check.
		assertEquals("20000", AppHost.prefs("excl_lb_gameInfo").getString("runningGameId", null));
		assertTrue(requests("chksdkupdate.php").isEmpty());
	}

	@Test
	public void gameOnInternalStorageStartsFromItsCopyOnExternalStorage() throws Exception {
		byte[] apk = Files.readAllBytes(AppHost.apk(server, "game.apk", 3, "3.0").toPath());
		// The component and its extract mark point at internal storage.
		AppHost.placeGame(AppHost.internalGameRes() + "3rd/", "1", apk);
		AppHost.markExtracted(AppHost.internalGameRes());
		try {
			LBMain main = launch();
			await("game", main::isFinishing);
			assertEquals("3.0", shadowOf(main).getNextStartedActivity().getStringExtra("newvername"));
			// The launch copies the jar to external game_res before starting it.
			assertArrayEquals(apk, Files.readAllBytes(new File(AppHost.gameRes() + "3rd/jar/game.jar").toPath()));
		} finally {
			// The folder is a real one on the host, so it is removed even when an assertion fails.
			AppHost.removeInternalGameRes();
		}
	}

	@Test
	public void launchConveysAStagedGameIntoPlace() throws Exception {
		String root = AppHost.gameRes();
		// Only the staged copy in 3rd/ready exists before the launch.
		File staged = AppHost.placeGame("3rd/ready/", new byte[] { 1, 2, 3 });

		LBMain main = launch();
		await("game", main::isFinishing);
		// The launch moves the jar into 3rd/jar, points the cfg at it and deletes the staged copy.
		assertTrue(new File(root + "3rd/jar/game.jar").exists());
		assertFalse(staged.exists());
		assertEquals(root + "3rd/jar/game.jar", VersionManager.parseLocalConfig(root + "3rd/config/game.cfg").savePath);
		assertEquals("20000", AppHost.prefs("excl_lb_gameInfo").getString("runningGameId", null));
	}
}
