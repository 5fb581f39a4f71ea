/*
 * Calls GameUtil's public methods against the Robolectric app, with its context set the way the
 * launcher sets it. Covered are version and channel values, the saved channel's fallbacks, zip
 * extraction and MD5, APK parameters, encoded device data, process helpers and HTTP fetches.
 * AppHost.setUp clears the singleton, so getIntance hands each test a new instance.
 */
package com.galtenor.open;

import static com.galtenor.open.AppHost.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** GameUtil's public calls, with the context that the launcher gives it. */
@RunWith(RobolectricTestRunner.class)
public class GameUtilTest {
	private Application app;
	private GameUtil util;
	private File server;

	@Before
	public void setUp() throws Exception {
		server = AppHost.setUp();
		app = RuntimeEnvironment.getApplication();
		util = GameUtil.getIntance();
		// Methods that read preferences or resources need this context first.
		util.setContext(app);
	}

	@Test
	public void versionAndChannelInfo() {
		assertEquals("1", GameUtil.getVersionCode(app));
		assertEquals("1.0", GameUtil.getVersionName(app));
		assertEquals(59142, util.getApkMainCh());
		assertEquals(1, util.getApkSubCh());
		assertEquals(1, util.getOTAVersion());
		assertEquals(1, util.getCompVersion(app));
		assertEquals(1, util.getCurrentCompVersion());
		assertEquals("1", util.getCurrentMainVersion());
		assertEquals("1", util.getPlatformType());
		assertEquals(3, util.getShellVersion());
		assertEquals("3", util.getCurrentShellVersion());
		// The shell version calls leave the value in the excl_lb_shell preferences as well.
		assertEquals("3", prefs("excl_lb_shell").getString("currentShellVersion", null));
		assertEquals("2001", util.getClientChId());
		assertEquals("1001", util.getPkId());
		assertEquals("1", util.getRunningVersionCode());
	}

	@Test
	public void savedChannelIdComesFromPreferencesThenTheFileThenTheInfo() throws Exception {
		// With neither a preference nor a file present, the id comes from the app's info and is
		// also written to the savedch file.
		assertEquals("591421", util.getSavedChId());
		File saved = new File(AppHost.gameRes() + "savedch");
		assertEquals("591421", Files.readString(saved.toPath()));
		// A stored preference takes precedence over the file.
		prefs("excl_lb_extractInfo").edit().putString("savedch", "777").commit();
		assertEquals("777", util.getSavedChId());
		prefs("excl_lb_extractInfo").edit().remove("savedch").commit();
		// Once the preference is gone, the file is read again, and the trailing newline is
		// trimmed: "888\n" gives "888".
		Files.writeString(saved.toPath(), "888\n");
		assertEquals("888", util.getSavedChId());
	}

	@Test
	public void archivesAndMd5() throws Exception {
		File zip = new File(server, "game.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// Three entries: a name that climbs out of the target with "..", an ordinary file, and
			// a folder entry with no data.
			for (String name : Arrays.asList("../escaped.txt", "assets/frame.png", "lib/")) {
				out.putNextEntry(new ZipEntry(name));
				if (!name.endsWith("/")) {
					out.write("abc".getBytes());
				}
			}
		}
		File target = new File(server, "out");
		// Extraction reports 0 and creates the folder entry as a folder. The climbing entry is not
		// written beside the target.
		assertEquals(0, util.unZipFile(zip, target.getPath()));
		assertTrue(new File(target, "assets/frame.png").exists());
		assertTrue(new File(target, "lib").isDirectory());
		assertFalse(new File(server, "escaped.txt").exists());

		// The entry is found under the name frame.png although it is stored as assets/frame.png.
		assertTrue(util.extractFrame(zip.getPath(), server + "/frames/", "frame.png"));
		// This is the lowercase hex MD5 of the three bytes written. A missing file gives null.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", util.computeFileMd5(server + "/frames/frame.png"));
		assertNull(util.computeFileMd5(server + "/none"));
		util.copyFile(new File(server, "frames/frame.png"), new File(server, "copy.png"));
		assertEquals("abc", Files.readString(new File(server, "copy.png").toPath()));
	}

	@Test
	public void paramReportsAPendingUpdateOnce() throws Exception {
		// The APK has version code 3 and name 3.0, while the preferences record an update from 2.0
		// to 3.0.
		File apk = AppHost.apk(server, "game.apk", 3, "3.0");
		prefs("excl_lb_gameInfo").edit().putString("newvername", "3.0").putString("oldvername", "2.0").commit();
		Bundle first = util.getParam(apk.getPath());
		// The first call reports the update. The second no longer has the updated key, and its
		// oldvername has become 3.0, so the report is consumed once.
		assertTrue(first.getBoolean("updated"));
		assertEquals("2.0", first.getString("oldvername"));
		Bundle second = util.getParam(apk.getPath());
		assertFalse(second.containsKey("updated"));
		assertEquals("3.0", second.getString("oldvername"));
		assertEquals(3, util.getVerCodeFromApk(apk.getPath()));

		// With no extracted component there is no package. Once the APK is placed as game.jar and
		// marked, its version code and manifest package are read.
		assertNull(util.getThirdPkgName());
		AppHost.placeGame("3rd/", Files.readAllBytes(apk.toPath()));
		AppHost.markExtracted();
		assertEquals("3", util.getRunningVersionCode());
		assertEquals("com.alrivex.fmz.baidu", util.getThirdPkgName());
	}

	@Test
	public void deviceAndSurveyData() throws Exception {
		// The survey data is Base64 of UTF-8 JSON, then URL-encoded, so it is decoded in reverse
		// order.
		JSONObject survey = new JSONObject(new String(Base64.decode(
				URLDecoder.decode(util.getSurveyData(), "UTF-8"), Base64.DEFAULT), StandardCharsets.UTF_8));
		assertEquals("35", survey.getString("sdkver"));
		assertEquals(util.getModel(), survey.getString("model"));
		JSONObject data = new JSONObject(new String(Base64.decode(
				URLDecoder.decode(util.getSDKDataParam(), "UTF-8"), Base64.DEFAULT), StandardCharsets.UTF_8));
		assertEquals(app.getPackageName(), data.getString("pkgname"));
		assertTrue(data.getString("screen").matches("\\d+x\\d+"));
		// Memory is formatted as a whole number of KB or MB, or as GB with two decimals.
		assertTrue(util.getTotalMemory().matches("\\d+(KB|MB|\\.\\d\\dGB)"));

		// The user id is 0 until a uid exists. getUid asks gensdkuser.php once, after which the id
		// parses as that uid.
		assertEquals(0, util.getUserId());
		VersionManager.getInstance().setContext(app);
		String uid = VersionManager.getInstance().getUid();
		assertEquals(1, AppHost.requests("gensdkuser.php").size());
		assertEquals(Integer.parseInt(uid), util.getUserId());
	}

	@Test
	public void processCalls() throws Exception {
		assertEquals(app.getPackageName(), util.getCurProcessName(app));
		// Robolectric runs everything in one process, so the remote pid is the test's own pid.
		assertEquals(android.os.Process.myPid(), util.remoteRunningPid());
		// With no tasks set, the app is not in front. A task whose top activity is in the package
		// puts it in front.
		assertFalse(GameUtil.isForwardground(app));
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app.getPackageName(), "Game");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
		assertTrue(GameUtil.isForwardground(app));

		prefs("excl_lb_gameInfo").edit().putString("runningGameId", "20000").commit();
		// Killing the game's processes clears the running mark and sets selfKill.
		util.killThirdProcesses();
		assertNull(prefs("excl_lb_gameInfo").getString("runningGameId", null));
		assertTrue(prefs("excl_lb_gameInfo").getBoolean("selfKill", false));
	}

	@Test
	public void oldOnCreateRunsUnlessANewVersionTakesOver() throws Exception {
		String pkg = app.getPackageName();
		// The main process runs the old onCreate, the two named subprocesses do not, and once a
		// component is extracted the main process does not either.
		assertTrue(util.execOldOnCreate(app, pkg));
		assertFalse(util.execOldOnCreate(app, pkg + ":platform.gameplugin"));
		assertFalse(util.execOldOnCreate(app, pkg + ":download"));

		AppHost.placeGame("3rd/", new byte[1]);
		AppHost.markExtracted();
		assertFalse(util.execOldOnCreate(app, pkg));
	}

	@Test
	public void httpResponseIsTheBodyOfAnOkAnswerOnly() throws Exception {
		Files.writeString(new File(server, "notice.txt").toPath(), "hello");
		assertEquals("hello", GameUtil.getHttpResponse(new URI("https://api.example/notice.txt")));
		// A missing file gets no OK answer, so the result is null instead of an error body.
		assertNull(GameUtil.getHttpResponse(new URI("https://api.example/missing.txt")));
	}
}
