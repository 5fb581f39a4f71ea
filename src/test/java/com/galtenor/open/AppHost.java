/*
 * Sets up the Robolectric host for each test. It resets the static state the app keeps between
 * tests, so each test sees the app as a new process would. It fakes mounted external storage and a
 * connected network, and starts the update server on a fresh temp folder. The other helpers place
 * game components with their cfg under game_res, mark them extracted in preferences, build real
 * APKs with aapt, and read back log lines and the requests the server recorded. setUp must run
 * first in each @Before, because every other helper relies on the application and server state it
 * prepares.
 */
package com.galtenor.open;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import updateserver.UpdateServer;

/**
 * Does the host's part for the tests and the start example: a device with external storage and
 * Wi-Fi, the app's singletons as a new process has them, and the update server replacement.
 */
public final class AppHost {
	/** Sets up a fresh device and gives the update server's (empty) folder. */
	public static File setUp() throws Exception {
		// The gameRes paths live on external storage, so the storage must report as mounted for
		// the app to use them.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Wi-Fi is the default for every test. Tests that need mobile data or no network change it
		// later with setNetwork.
		setNetwork(ConnectivityManager.TYPE_WIFI);
		// Static fields outlive a single test in the same runner. Each singleton, counter and
		// shared map is reset here; without this, a test would inherit the previous test's
		// instance, busy count or queued downloads.
		GameUtil.instance = null;
		// The field is private, so it is reached through reflection with setStatic.
		setStatic(VersionManager.class, "single", null);
		setStatic(BGService.class, "busyCount", 0);
		((Set) getStatic(BGService.class, "busyKeys")).clear();
		DownloadComponentService.downloadMap.clear();
		DownloadComponentService.pendingMap.clear();
		DownloadComponentService.errorGameIds.clear();
		DownloadComponentService.downloadCanceled = false;
		// Each test gets a new, empty folder. The tests write into it the files the app should
		// receive from the server.
		File dir = Files.createTempDirectory("updates").toFile();
		UpdateServer.start(dir);
		return dir;
	}

	/** A connected network of the given type, or none for null. */
	public static void setNetwork(Integer type) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// ShadowNetworkInfo gets state CONNECTED, the given type, subtype 0 and available true.
		// Null removes the active network altogether, so the app sees no connection.
		shadowOf(cm).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Runs the main looper until the condition holds. */
	public static void await(String what, BooleanSupplier condition) throws InterruptedException {
		// The limit is 30 seconds of wall-clock time, not looper time, because background threads
		// run on their own.
		long deadline = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < deadline) {
			// idle runs every main-looper task that is due now. The loop alternates this with 20
			// ms sleeps so that results posted by worker threads get handled before the condition
			// is checked again.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		// fail throws an AssertionError after the deadline, so the calling test stops here.
		fail("timed out waiting for " + what);
	}

	/**
	 * Opens the named preferences file the app itself reads. MODE_MULTI_PROCESS matches how the
	 * app opens it.
	 */
	public static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_MULTI_PROCESS);
	}

	/** The app's game_res folder on external storage. */
	public static String gameRes() {
		// Builds the external storage directory, then "/." plus the package name, then
		// "/game_res/". The trailing slash lets callers append "3rd/" directly.
		return Environment.getExternalStorageDirectory() + "/." + RuntimeEnvironment.getApplication().getPackageName()
				+ "/game_res/";
	}

	/** A game component as a finished download leaves it: game_res/{folder}jar/game.jar and its cfg. */
	public static File placeGame(String folder, byte[] content) throws Exception {
		// The folder is relative to gameRes. For example, "3rd/" gives game_res/3rd/jar/game.jar
		// at version "1".
		return placeGame(gameRes() + folder, "1", content);
	}

	/** A game component of the given version in {dir}jar/game.jar, with its cfg. */
	public static File placeGame(String dir, String version, byte[] content) throws Exception {
		// dir is joined by plain string concatenation, so it must end with a slash.
		File jar = new File(dir + "jar/game.jar");
		jar.getParentFile().mkdirs();
		Files.write(jar.toPath(), content);
		// The cfg at {dir}config/game.cfg describes game id "20000" with lib "game", the jar path
		// as its savePath, the content length as its size, and the given version.
		VersionManager.writeConfigFile(dir + "config/game.cfg", new PluginInfo("20000", "game", "game",
				null, jar.getPath(), null, content.length, version, "1", "1", "1", false, "", "", "", false, 0));
		return jar;
	}

	/** Records the component placed in 3rd/ as the game to start. */
	public static void markExtracted() {
		markExtracted(gameRes());
	}

	public static void markExtracted(String root) {
		// Stores the root as resExtracted, "game.cfg" as the component and "20000" as the gid.
		// commit writes synchronously, so the app's next read already sees these values.
		prefs("excl_lb_extractInfo").edit().putString("resExtracted", root).putString("components", "game.cfg")
				.putString("gid", "20000").commit();
	}

	/** The app's game_res folder on internal storage: a real folder of the host, removed after the test. */
	public static String internalGameRes() {
		return "/data/data/" + RuntimeEnvironment.getApplication().getPackageName() + "/game_res/";
	}

	public static void removeInternalGameRes() throws Exception {
		File root = new File(internalGameRes());
		if (root.exists()) {
			try (Stream<Path> paths = Files.walk(root.toPath())) {
				// Paths are deleted in reverse order so files and subfolders go before their
				// parents, because File.delete does not remove a folder that still has contents.
				paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
	}

	public static BGService startService(Intent intent) {
		// Runs onCreate and then onStartCommand with flags 0 and startId 1, and returns the live
		// service. The caller must call onDestroy on it.
		return Robolectric.buildService(BGService.class, intent).create().startCommand(0, 1).get();
	}

	/** An APK made by Debian's aapt, as a build would make it. */
	public static File apk(File dir, String name, int versionCode, String versionName) throws Exception {
		// The manifest gets its own temp folder so that both the file and the folder can be
		// removed afterwards.
		File manifest = new File(Files.createTempDirectory("apk").toFile(), "AndroidManifest.xml");
		// The manifest is minimal, carrying only the package, versionCode and versionName. Tests
		// read that package back as the game's package name.
		Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
				+ " package=\"com.alrivex.fmz.baidu\" android:versionCode=\"" + versionCode
				+ "\" android:versionName=\"" + versionName + "\"/>");
		File apk = new File(dir, name);
		// Runs aapt from the PATH and links against framework-res at a fixed path. inheritIO sends
		// its output to the test log.
		Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
				"/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
		if (aapt.waitFor() != 0) {
			fail("aapt failed");
		}
		// The manifest is removed first, because the folder can only be deleted once it is empty.
		manifest.delete();
		manifest.getParentFile().delete();
		return apk;
	}

	public static List<String> logs(String tag) {
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			// Keeps only the message text, in the order ShadowLog recorded it.
			messages.add(item.msg);
		}
		return messages;
	}

	public static List<String> requests(String part) {
		List<String> found = new ArrayList<>();
		// The loop holds the list's own monitor for its whole run, so a writer that locks the same
		// list waits until the copy is done.
		synchronized (UpdateServer.requests) {
			for (String request : UpdateServer.requests) {
				// Matches by plain substring. For example, "bytes=20000-" picks out ranged
				// requests and "picksdkgame.php" picks out list checks.
				if (request.contains(part)) {
					found.add(request);
				}
			}
		}
		return found;
	}

	static Object getStatic(Class<?> type, String name) throws Exception {
		// getDeclaredField finds only fields declared on the type itself, not inherited ones. The
		// null receiver works because the field is static.
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	static void setStatic(Class<?> type, String name, Object value) throws Exception {
		// Same lookup as getStatic. set throws if the value does not fit the field's type, for
		// example a boxed 0 for an int field is fine but a String is not.
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
