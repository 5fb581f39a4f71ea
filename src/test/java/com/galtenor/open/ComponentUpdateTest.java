/*
 * Drives the component update path through a live BGService. A list-check intent starts a check
 * thread, which starts one download and queues the rest. Each download intent runs a task that
 * fetches, checks the MD5, may apply a patch, and then places the result under game_res/3rd or
 * stages it. Tests know a step has ended when the BGService log records the removal of that
 * worker. They then inspect the files, preferences, broadcasts and server requests it left. setUp
 * gives every test a fresh host and service, and tearDown ends that service.
 */
package com.galtenor.open;

import static com.galtenor.open.AppHost.await;
import static com.galtenor.open.AppHost.logs;
import static com.galtenor.open.AppHost.prefs;
import static com.galtenor.open.AppHost.requests;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Component list check, download, patch and convey, run through BGService. */
@RunWith(RobolectricTestRunner.class)
public class ComponentUpdateTest {
	private Application app;
	private File server;
	/**
	 * The game_res path on external storage, ending with a slash.
	 */
	private String root;
	private BGService service;

	@Before
	public void setUp() throws Exception {
		server = AppHost.setUp();
		app = RuntimeEnvironment.getApplication();
		root = AppHost.gameRes();
		// An empty intent only brings the service up. Tests then call onStartCommand on it
		// directly with their own intents.
		service = AppHost.startService(new Intent());
	}

	@After
	public void tearDown() {
		// Ends the service built in setUp; the next test builds a new one.
		service.onDestroy();
	}

	private static byte[] bytes(int seed, int size) {
		byte[] data = new byte[size];
		// A fixed seed yields the same bytes on every run. Different seeds give different content,
		// so tests can tell files apart.
		new Random(seed).nextBytes(data);
		return data;
	}

	private File serve(String name, byte[] content) throws Exception {
		// The file name is what the app requests. For example, "20000-2-game.jar" is game 20000,
		// version 2, lib game.
		return Files.write(new File(server, name).toPath(), content).toFile();
	}

	private int count(String tag, String start) {
		int found = 0;
		for (String message : logs(tag)) {
			found += message.startsWith(start) ? 1 : 0;
		}
		return found;
	}

	/** The list check as an alarm or the launcher starts it; gives the download that it starts. */
	private Intent checkList() throws Exception {
		// Earlier checks in the same test have already logged removals, so the count is taken
		// first and the wait is for it to grow.
		int before = count("BGService", "remove o=com.galtenor.open.DownloadCheckThread");
		service.onStartCommand(new Intent("com.galtenor.open.action.gameverchk"), 0, 2);
		await("list check", () -> count("BGService", "remove o=com.galtenor.open.DownloadCheckThread") > before);
		// The download the check chose is the next service intent the app started. It is null when
		// the check started nothing.
		return shadowOf(app).getNextStartedService();
	}

	private void download(Intent intent) throws Exception {
		int before = count("BGService", "remove o=com.galtenor.open.DownloadTask");
		service.onStartCommand(intent, 0, 3);
		await("download", () -> count("BGService", "remove o=com.galtenor.open.DownloadTask") > before);
	}

	private Intent patchIntent(String file, String omd5, String nmd5) throws Exception {
		// A stale .dload would be resumed rather than refetched, so it is deleted before each
		// patch run.
		new File(root + "3rd/jar/game.jar.dload").delete();
		return new Intent("com.galtenor.open.action.gameverchk").putExtra("gameid", "20000")
				.putExtra("gamelib", "game").putExtra("version", "2").putExtra("level", "1")
				.putExtra("urlpath", "https://api.example/" + file).putExtra("savePath", root + "3rd/jar/game.jar.dload")
				.putExtra("patch", true).putExtra("omd5", omd5).putExtra("nmd5", nmd5)
				.putExtra("dmd5", GameUtil.getIntance().computeFileMd5(server + "/" + file));
	}

	private List<String> errors() {
		List<String> errors = new ArrayList<>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (intent.getAction().endsWith("downloadcomponent.error")) {
				errors.add(intent.getStringExtra("error"));
			}
		}
		return errors;
	}

	private String text(String name) {
		// Resolves a string resource by name, so error texts are compared with whatever the
		// resources hold.
		return app.getString(app.getResources().getIdentifier(name, "string", app.getPackageName()));
	}

	@Test
	public void listCheckQueuesTheAutomaticDownloadsAndStartsOneAtATime() throws Exception {
		serve("20000-2-game.jar", bytes(1, 3000));
		serve("30000-2-extra.jar", bytes(2, 3000));
		// Two components are offered but only one is started: the check returns one intent and
		// nothing else follows.
		Intent first = checkList();
		assertEquals("com.galtenor.open.action.gameverchk", first.getAction());
		assertNull(shadowOf(app).getNextStartedService());
		// The second component waits in pendingMap. The check also stores the update info and the
		// downloading cfg of the one it started.
		assertEquals(1, DownloadComponentService.pendingMap.size());
		assertTrue(prefs("excl_lb_updateInfo").getString("gameInfo", "").startsWith("gid="));
		assertEquals(2, prefs("excl_lb_updateInfo").getInt("version", 0));
		assertEquals(1, prefs("excl_lb_updateInfo").getInt("level", 0));
		assertTrue(new File(root + "3rd/downloading/" + first.getStringExtra("gamelib") + ".cfg").exists());

		download(first);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// After the download, an alarm repeating every 20000 ms is scheduled.
		assertEquals(20000, alarms.getNextScheduledAlarm().getIntervalMs());

		// alarm 5 only moves the queue on
		service.onStartCommand(new Intent("com.galtenor.open.action.gameverchk").putExtra("alarmcheck", true)
				.putExtra("alarmid", 5), 0, 4);
		// Alarm id 5 moves the next pending component out of the queue.
		await("next download", () -> DownloadComponentService.pendingMap.isEmpty());
		// It does not recheck the list: picksdkgame.php was still requested only once.
		assertEquals(1, requests("picksdkgame.php").size());
		Intent second = shadowOf(app).getNextStartedService();
		// Which of the two components runs first is not fixed, so the ids are compared after
		// sorting.
		assertEquals(Arrays.asList("20000", "30000"), sorted(first.getStringExtra("gameid"), second.getStringExtra("gameid")));
	}

	private static List<String> sorted(String... values) {
		List<String> list = new ArrayList<>(Arrays.asList(values));
		Collections.sort(list);
		return list;
	}

	@Test
	public void listCheckKeepsTheNewerOfTwoLocalCopies() throws Exception {
		byte[] newer = bytes(11, 3000);
		serve("20000-2-game.jar", newer);
		// The copy in 3rd is version 2, the same bytes the server offers. The staged copy in ready
		// is version 1.
		AppHost.placeGame(root + "3rd/", "2", newer);
		File older = AppHost.placeGame(root + "3rd/ready/", "1", bytes(12, 3000));
		// The check starts no download. It keeps the version-2 bytes in place, deletes the older
		// staged jar, and marks root as extracted.
		assertNull(checkList());
		assertArrayEquals(newer, Files.readAllBytes(new File(root + "3rd/jar/game.jar").toPath()));
		assertFalse(older.exists());
		assertEquals(root, prefs("excl_lb_extractInfo").getString("resExtracted", null));
	}

	@Test
	public void pendingDownloadsThatCannotRunAreDropped() {
		DownloadComponentService components = service.downloadService;
		// Mobile data is active while all four entries are queued.
		AppHost.setNetwork(ConnectivityManager.TYPE_MOBILE);
		String jar = root + "3rd/jar/";
		// Entry 1 differs from entry 4 only in its last argument, 0 instead of 4.
		DownloadComponentService.pendingMap.put("1", new PluginInfo("1", "wifionly", "a", "u", jar + "a.jar.dload",
				null, 1, "1", "1", "1", "1", false, "", "", "", true, 0));
		// Entry 2 differs from entry 4 only in its size, Long.MAX_VALUE.
		DownloadComponentService.pendingMap.put("2", new PluginInfo("2", "huge", "b", "u", jar + "b.jar.dload",
				null, Long.MAX_VALUE, "1", "1", "1", "1", false, "", "", "", true, 4));
		DownloadComponentService.pendingMap.put("3", new PluginInfo("3", "busy", "c", "u", jar + "c.jar.dload",
				null, 1, "1", "1", "1", "1", false, "", "", "", true, 4));
		DownloadComponentService.pendingMap.put("4", new PluginInfo("4", "mobile", "d", "u", jar + "d.jar.dload",
				null, 1, "1", "1", "1", "1", false, "", "", "", true, 4));
		// Entry 3 is also in downloadMap, so it counts as already running.
		DownloadComponentService.downloadMap.put("3", DownloadComponentService.pendingMap.get("3"));

		// A single call starts entry 4 and empties the whole queue. Entries that can't run are
		// dropped rather than kept for later.
		DownloadComponentService.startNextPendingDownload(components);
		assertEquals("4", shadowOf(app).getNextStartedService().getStringExtra("gameid"));
		assertTrue(DownloadComponentService.pendingMap.isEmpty());
		DownloadComponentService.startNextPendingDownload(components);
		// With the queue empty, a second call starts nothing.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void reconnectingStartsThePendingDownloads() {
		DownloadComponentService.pendingMap.put("20000", new PluginInfo("20000", "game", "game", "u",
				root + "3rd/jar/game.jar.dload", null, 1, "1", "1", "1", "1", false, "", "", "", true, 0));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Idling delivers the connectivity broadcast to its receiver, which starts the queued
		// download.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("20000", shadowOf(app).getNextStartedService().getStringExtra("gameid"));
	}

	@Test
	public void downloadPlacesTheComponentAndReportsIt() throws Exception {
		// 60000 bytes, large enough that the task reports progress along the way.
		byte[] jar = bytes(3, 60000);
		serve("20000-2-game.jar", jar);
		download(checkList());
		assertArrayEquals(jar, Files.readAllBytes(new File(root + "3rd/jar/game.jar").toPath()));
		assertFalse(new File(root + "3rd/jar/game.jar.dload").exists());
		assertFalse(new File(root + "3rd/downloading/game.cfg").exists());
		// The final cfg points at the placed jar, no longer at the .dload file.
		assertEquals(root + "3rd/jar/game.jar", VersionManager.parseLocalConfig(root + "3rd/config/game.cfg").savePath);
		assertEquals(root, prefs("excl_lb_extractInfo").getString("resExtracted", null));
		assertEquals("20000", prefs("excl_lb_extractInfo").getString("gid", null));
		assertTrue(VersionManager.getInstance().isExtracted());
		assertTrue(errors().isEmpty());
		boolean done = false;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			// Passes if any broadcast carried progress 100.
			done |= intent.getIntExtra("progress", 0) == 100;
		}
		assertTrue(done);
		// Exactly one report with action=1 and one carrying progress 80 were sent, and the
		// action=2 report names pkg game.
		assertTrue(requests("report action=1 ").size() == 1 && requests("\"progress\":80").size() == 1);
		assertTrue(requests("report action=2 ").get(0).contains("\"pkg\":\"game\""));
	}

	@Test
	public void partialDownloadResumes() throws Exception {
		byte[] jar = bytes(4, 50000);
		serve("20000-2-game.jar", jar);
		Intent next = checkList();
		// The first 20000 bytes are written into the .dload file after the check but before the
		// download, as a broken-off transfer would leave them.
		Files.write(new File(root + "3rd/jar/game.jar.dload").toPath(), Arrays.copyOf(jar, 20000));
		download(next);
		// The task asks only for the rest, from byte 20000, and joins it into the full file.
		assertEquals(1, requests("20000-2-game.jar bytes=20000-").size());
		assertArrayEquals(jar, Files.readAllBytes(new File(root + "3rd/jar/game.jar").toPath()));
	}

	@Test
	public void md5MismatchRemovesTheDownload() throws Exception {
		serve("20000-2-game.jar", bytes(5, 5000));
		Intent next = checkList();
		// dmd5 is replaced with a value that is not the MD5 of the served file.
		download(next.putExtra("dmd5", "00000000000000000000000000000000"));
		// The failure shows up as one error broadcast. The partial file, the downloading cfg and
		// any placed jar are all removed.
		assertEquals(Arrays.asList(text("lebian_MD5_mismatch")), errors());
		assertFalse(new File(root + "3rd/jar/game.jar.dload").exists());
		assertFalse(new File(root + "3rd/downloading/game.cfg").exists());
		assertFalse(new File(root + "3rd/jar/game.jar").exists());
	}

	@Test
	public void patchUpgradesTheExtractedComponent() throws Exception {
		byte[] old = bytes(6, 40000);
		byte[] newer = old.clone();
		// newer equals old except for 500 bytes at offset 1000.
		System.arraycopy(bytes(7, 500), 0, newer, 1000, 500);
		serve("20000-1-game.jar", old);
		serve("20000-2-game.jar", newer);
		// The old version is placed in 3rd and marked extracted, so the check offers a patch
		// against it.
		AppHost.placeGame("3rd/", old);
		AppHost.markExtracted();
		Intent next = checkList();
		assertTrue(next.getBooleanExtra("patch", false));
		download(next);
		assertTrue(errors().isEmpty());
		// Only the patch named after game id, old version and new version was fetched, and
		// applying it gives newer.
		assertEquals(1, requests("20000-1-game.jar-2.patch").size());
		assertArrayEquals(newer, Files.readAllBytes(new File(root + "3rd/jar/game.jar").toPath()));
	}

	@Test
	public void patchFallsBackToTheInstalledApk() throws Exception {
		// No component is extracted here. The served version 1 equals the installed APK's bytes,
		// and newer flips the lowest bit of byte 100.
		byte[] installed = Files.readAllBytes(new File(app.getPackageResourcePath()).toPath());
		byte[] newer = installed.clone();
		newer[100] ^= 1;
		serve("20000-1-game.jar", installed);
		serve("20000-2-game.jar", newer);
		download(checkList());
		assertTrue(errors().isEmpty());
		assertArrayEquals(newer, Files.readAllBytes(new File(root + "3rd/jar/game.jar").toPath()));
	}

	@Test
	public void patchFailuresSendTheirOwnErrors() throws Exception {
		GameUtil util = GameUtil.getIntance();
		String apk = app.getPackageResourcePath();
		String apkMd5 = util.computeFileMd5(apk);
		serve("bad.patch", bytes(8, 300));
		File good = serve("new.jar", bytes(9, 2000));
		// bsdiff from the PATH builds a valid patch that turns the installed APK into good.
		Process bsdiff = new ProcessBuilder("bsdiff", apk, good.getPath(), server + "/good.patch").start();
		assertEquals(0, bsdiff.waitFor());

		// Three runs, each breaking one thing: an omd5 that is not the APK's, a patch of random
		// bytes, and an nmd5 that is not the result's.
		download(patchIntent("good.patch", "11111111111111111111111111111111", util.computeFileMd5(good.getPath())));
		download(patchIntent("bad.patch", apkMd5, util.computeFileMd5(good.getPath())));
		download(patchIntent("good.patch", apkMd5, "22222222222222222222222222222222"));
		// Each failure sends its own message, in run order, and none of the runs leaves a jar in
		// place.
		assertEquals(Arrays.asList(text("lebian_MD5_of_original_file_mismatch"), text("lebian_apply_patch_failed"),
				text("lebian_new_file_md5_mismatch")), errors());
		assertFalse(new File(root + "3rd/jar/game.jar").exists());
	}

	@Test
	public void componentFinishedWhileTheGameRunsIsStagedThenConveyed() throws Exception {
		byte[] jar = bytes(10, 8000);
		serve("20000-2-game.jar", jar);
		// A runningGameId together with a top activity in the app's package makes the game count
		// as played in the foreground.
		prefs("excl_lb_gameInfo").edit().putString("runningGameId", "20000").commit();
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app.getPackageName(), "Game");
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(Arrays.asList(task));
		download(checkList());
		// The finished component is staged in 3rd/ready instead of being placed. No gid is
		// recorded, and the service stays busy.
		assertTrue(new File(root + "3rd/ready/jar/game.jar").exists());
		assertTrue(new File(root + "3rd/ready/config/game.cfg").exists());
		assertFalse(new File(root + "3rd/jar/game.jar").exists());
		assertNull(prefs("excl_lb_extractInfo").getString("gid", null));
		assertTrue(BGService.isBusy());

		// five minutes later the game is still played in the foreground: it waits again
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		assertTrue(new File(root + "3rd/ready/jar/game.jar").exists());
		assertEquals("20000", prefs("excl_lb_gameInfo").getString("runningGameId", null));
		// the game was left for another app: the mark is cleared and the staged files conveyed
		task.topActivity = new ComponentName("com.example.home", "Home");
		shadowOf(am).setTasks(Arrays.asList(task));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		assertNull(prefs("excl_lb_gameInfo").getString("runningGameId", null));
		assertArrayEquals(jar, Files.readAllBytes(new File(root + "3rd/jar/game.jar").toPath()));
		assertTrue(new File(root + "3rd/config/game.cfg").exists());
		assertFalse(new File(root + "3rd/ready/jar/game.jar").exists());
		assertEquals("20000", prefs("excl_lb_extractInfo").getString("gid", null));
		assertFalse(BGService.isBusy());
	}
}
