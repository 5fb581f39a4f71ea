/*
 * Robolectric tests that drive the background service and VersionManager, then check which server
 * calls they made and when the service stops itself. They check the calls through the lines the
 * local update server logs: host plus URI for each call, and "report action=N " plus the decoded
 * JSON for a statistics report. AppHost.setUp runs before each test. The service tests move the
 * main looper clock forward by set amounts so that delayed messages fire. await is given a label
 * and a condition that other threads make true.
 */
package com.galtenor.open;

import static com.galtenor.open.AppHost.await;
import static com.galtenor.open.AppHost.prefs;
import static com.galtenor.open.AppHost.requests;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
	private Context app;

	@Before
	public void setUp() throws Exception {
		AppHost.setUp();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void domainCheckStoresTheSpareDomainThatLaterQueriesUse() throws Exception {
		// The dmchk action is what must start the domain lookup; the test holds until a non-empty
		// spareDomainOpen is stored in the excl_lb_domain preferences.
		AppHost.startService(new Intent("com.galtenor.open.action.dmchk"));
		await("spare domain", () -> !prefs("excl_lb_domain").getString("spareDomainOpen", "").isEmpty());
		// Exactly one getdomain.php call is allowed: the lookup must not repeat.
		assertEquals(1, requests("domain.example/getdomain.php").size());

		// Passing null is enough here; the call must go to the stored spare domain, not to
		// domain.example. The server's dlist names spare.example, so the line expected is
		// spare.example/chksdkupdate.php.
		VersionManager.getInstance().queryUpdateInfo(null);
		String spare = prefs("excl_lb_domain").getString("spareDomainOpen", "");
		assertEquals(1, requests(spare + "/chksdkupdate.php").size());
	}

	@Test
	public void uidIsAskedOnceThenKept() throws Exception {
		VersionManager.getInstance().setContext(app);
		// The server hands out 1001, 1002 and so on from a counter that lives for the whole JVM. A
		// second request would therefore show in the count and most likely give a different uid.
		String uid = VersionManager.getInstance().getUid();
		assertEquals(uid, VersionManager.getInstance().getUid());
		assertEquals(1, requests("api.example/gensdkuser.php").size());
		// a new process reads it back from the preferences
		AppHost.setStatic(VersionManager.class, "single", null);
		VersionManager.getInstance().setContext(app);
		assertEquals(uid, VersionManager.getInstance().getUid());
		// Still one gensdkuser.php request after the restart: the uid must come back from storage,
		// not from the server.
		assertEquals(1, requests("gensdkuser.php").size());
	}

	@Test
	public void statisticsGoToTheStatisticsServer() throws Exception {
		BGService service = AppHost.startService(new Intent());
		// The first argument must appear as action=1 in the query, and "abc" as the md5 field of
		// the report. The server Base64-decodes the report's data parameter and logs it after
		// "report action=1 ".
		service.downloadService.reportDownloadResult(1, 0, "abc", true);
		assertEquals(1, requests("statistics.example/sdkstatistics.php?action=1").size());
		assertTrue(requests("report action=1 ").get(0).contains("\"md5\":\"abc\""));
	}

	@Test
	public void idleServiceArmsTheListCheckThenStops() throws Exception {
		BGService service = AppHost.startService(new Intent());
		// A bare intent queues no work, so the service must start out not busy.
		assertFalse(BGService.isBusy());
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// The alarm is expected within six seconds of looper time, and the stop within six more.
		// The alarm must come first and must be the only one scheduled.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		await("list check alarm", () -> alarms.getScheduledAlarms().size() == 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		await("stop", () -> shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void busyWorkKeepsTheServiceUntilItsLastTaskEnds() throws Exception {
		BGService service = AppHost.startService(new Intent());
		Object download = new Object();
		service.addTask(download);
		// The second priority-7 add of the same object must not count twice. Below, one removeTask
		// and one removeTaskWithPriority are expected to leave the service idle.
		service.addTaskWithPriority(download, 7);
		service.addTaskWithPriority(download, 7);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
		// The delayed idle check must have run at least once while tasks remain, and it must not
		// have stopped the service.
		await("idle check", () -> AppHost.logs("BGService").contains("handleMessage what=3, delayed=1"));
		assertFalse(shadowOf(service).isStoppedBySelf());

		service.removeTask(download);
		service.removeTaskWithPriority(download, 7);
		assertFalse(BGService.isBusy());
		// With no tasks left, the next twelve seconds must end in stopSelf.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
		await("stop", () -> shadowOf(service).isStoppedBySelf());
	}
}
