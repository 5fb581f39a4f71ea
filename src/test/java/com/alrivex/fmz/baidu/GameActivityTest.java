/*
 * Drives UnityPlayerActivity under Robolectric and checks its behavior through the per-tag message
 * lists that AppHost.logs returns. setUp clears the static user id and sets BDGameSDK to answer
 * logins with -21 and payments with -31. Each test therefore starts logged out with failing
 * answers unless it sets others. The helpers parse Unity log lines of the form UnitySendMessage
 * object.method argument.
 */
package com.alrivex.fmz.baidu;

import static com.galtenor.open.AppHost.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.baidu.gamesdk.BDGameSDK;
import com.baidu.gamesdk.BDGameSDKSetting;
import com.ngds.pad.ControllerListener;
import com.ngds.pad.PadServiceBinder;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
	private ActivityController<UnityPlayerActivity> controller;
	private UnityPlayerActivity activity;

	@Before
	public void setUp() throws Exception {
		// userId is a private static field, so it is reset by reflection; otherwise a login from
		// an earlier test would carry into the next.
		Field userId = UnityPlayerNativeActivity.class.getDeclaredField("userId");
		userId.setAccessible(true);
		userId.set(null, "");
		BDGameSDK.setLoginAnswer(-21, null, null);
		BDGameSDK.setPayAnswer(-31);
		BDGameSDK.floatViewShown = false;
		// setup runs create, start and resume, so the activity is live and registered as the pad
		// listener before each test.
		controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
		activity = controller.get();
	}

	/**
	 * Returns the argument of the first matching message, or null if none was sent. Because the
	 * prefix ends in a space, a message without an argument is told apart from an unsent one.
	 */
	private static String sent(String object, String method) {
		for (String message : logs("Unity")) {
			if (message.startsWith("UnitySendMessage " + object + "." + method + " ")) {
				return message.substring(("UnitySendMessage " + object + "." + method + " ").length());
			}
		}
		return null;
	}

	@Test
	public void startsFullScreenWithUnityAndTheSdksAndPassesTheLifecycleOn() {
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof UnityPlayer);
		// The full-screen flag is tested by masking the window's flags instead of comparing them
		// whole.
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals("2", sent("SDK Mgr", "InitSDKType"));
		assertEquals(BDGameSDKSetting.Orientation.LANDSCAPE, BDGameSDK.setting.getOrientation());
		assertTrue(logs("JPush").contains("init"));
		assertTrue(logs("ShareSDK").contains("prepare"));
		assertSame(activity, PadServiceBinder.getInstance(activity).getListener());

		// Pausing must drop the pad listener, so gamepad input stops reaching a paused game.
		controller.pause();
		assertNull(PadServiceBinder.getInstance(activity).getListener());
		activity.onWindowFocusChanged(true);
		Configuration portrait = new Configuration(activity.getResources().getConfiguration());
		portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
		// Portrait reaches Unity as configurationChanged 1, which is the value of
		// Configuration.ORIENTATION_PORTRAIT.
		activity.onConfigurationChanged(portrait);
		controller.stop().destroy();
		// containsAll ignores order and extra entries, so these lists only prove that each
		// lifecycle step was passed on to Unity, BDGameSDK and JPush.
		assertTrue(logs("Unity").containsAll(java.util.Arrays.asList("resume", "pause",
				"windowFocusChanged true", "configurationChanged 1", "quit")));
		assertTrue(logs("BDGameSDK").containsAll(java.util.Arrays.asList("ActivityAdPage.onPause",
				"ActivityAnalytics.onPause", "ActivityAdPage.onStop", "ActivityAdPage.onDestroy", "destroy")));
		assertTrue(logs("JPush").contains("onPause"));
	}

	@Test
	public void orientationFollowsTheStoredValue() {
		// A stored ORIENTATION of 1 gives portrait, while 7 gives landscape, as does the absent
		// value in the first test; BDGameSDK.setting is static and read after each new activity is
		// built.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("ORIENTATION", 1).commit();
		Robolectric.buildActivity(UnityPlayerActivity.class).setup();
		assertEquals(BDGameSDKSetting.Orientation.PORTRAIT, BDGameSDK.setting.getOrientation());

		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("ORIENTATION", 7).commit();
		Robolectric.buildActivity(UnityPlayerActivity.class).setup();
		assertEquals(BDGameSDKSetting.Orientation.LANDSCAPE, BDGameSDK.setting.getOrientation());
	}

	@Test
	public void loginSendsTheUserToUnity() {
		// With a successful answer, the login must send Unity a JSON string. It carries the user
		// id, channel baidu, a display name built from the id, the token and IsChange N. The login
		// must also close the wait and show the floating view.
		BDGameSDK.setLoginAnswer(0, "u42", "tok");
		activity.DoLogin();
		assertEquals("{'UserId':'u42','ChannelCode':'baidu','ChannelUserName':'玩家u42','Token':'tok','IsChange':'N'}",
				sent("Main Camera", "OnLoginCallback"));
		assertEquals("", sent("Main Camera", "CloseWait"));
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertTrue(BDGameSDK.floatViewShown);
	}

	@Test
	public void failedLoginsOnlyCloseTheWait() {
		// Answers -20, -21 and -5 each give exactly one toast, with -21 and -5 sharing one text.
		// None of them may send a login callback or show the floating view.
		int[] codes = { -20, -21, -5 };
		String[] toasts = { "取消登录", "登录失败", "登录失败" };
		for (int i = 0; i < codes.length; i++) {
			BDGameSDK.setLoginAnswer(codes[i], null, null);
			activity.DoLogin();
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
		}
		assertEquals(3, ShadowToast.shownToastCount());
		// sent returns only the first CloseWait, so this checks that the failures closed the wait,
		// not how often.
		assertEquals("", sent("Main Camera", "CloseWait"));
		assertNull(sent("Main Camera", "OnLoginCallback"));
		assertFalse(BDGameSDK.floatViewShown);
	}

	@Test
	public void payOrdersTheAmountInCents() {
		// 6 is a whole amount that must become 600 cents with ratio 1, and the second argument
		// must come back as the order's ext info. The toast checked next comes from setUp's pay
		// answer -31.
		activity.DoPay(6, "s1");
		assertEquals(600, BDGameSDK.lastOrder.getTotalPriceCent());
		assertEquals(1, BDGameSDK.lastOrder.getRatio());
		assertEquals("s1", BDGameSDK.lastOrder.getExtInfo());
		String serial = BDGameSDK.lastOrder.getCooperatorOrderSerial();
		assertEquals("支付失败pay", ShadowToast.getTextOfLatestToast());

		// Answers 0, -30 and -32 each produce their own toast text, checked after every call.
		int[] codes = { 0, -30, -32 };
		String[] toasts = { "支付成功:pay", "支付取消", "" };
		for (int i = 0; i < codes.length; i++) {
			BDGameSDK.setPayAnswer(codes[i]);
			activity.DoPay(6, "s1");
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
		}
		// Each call must make a fresh cooperator serial, so the last order's serial differs from
		// the first.
		assertNotEquals(serial, BDGameSDK.lastOrder.getCooperatorOrderSerial());
	}

	@Test
	public void accountSwitchTellsUnityWhetherTheUserChanged() {
		// Switching to u1, then u2, then u2 again expects IsChange N, Y, N: the first login after
		// setUp is not a change, and only a user different from the last one counts.
		String[] users = { "u1", "u2", "u2" };
		String[] changes = { "N", "Y", "N" };
		for (int i = 0; i < users.length; i++) {
			BDGameSDK.setLoginAnswer(0, users[i], "t");
			BDGameSDK.changeAccountListener.onResponse(0, "", null);
			// The callback is read as the newest Unity line, so it must be the last thing each
			// switch sends.
			String callback = logs("Unity").get(logs("Unity").size() - 1);
			assertTrue(callback, callback.endsWith("'UserId':'" + users[i] + "','ChannelCode':'baidu','ChannelUserName':'玩家"
					+ users[i] + "','Token':'t','IsChange':'" + changes[i] + "'}"));
		}
		// ResetLogin must be absent after the three successful switches and appear once the switch
		// answers -21.
		assertNull(sent("Main Camera", "ResetLogin"));
		BDGameSDK.changeAccountListener.onResponse(-21, "", null);
		assertEquals("", sent("Main Camera", "ResetLogin"));
	}

	@Test
	public void expiredSessionResetsTheLogin() {
		// A session-invalid answer of -1 must leave the login alone, while 0 must send ResetLogin.
		BDGameSDK.sessionInvalidListener.onResponse(-1, "", null);
		assertNull(sent("Main Camera", "ResetLogin"));
		BDGameSDK.sessionInvalidListener.onResponse(0, "", null);
		assertEquals("", sent("Main Camera", "ResetLogin"));
	}

	@Test
	public void exitFinishesAfterTheSdkAndLogoutSignsOut() throws Exception {
		BDGameSDK.setLoginAnswer(0, "u1", "t");
		activity.DoLogin();
		// DoExit isn't public, so it is reached by reflection.
		Method doExit = UnityPlayerNativeActivity.class.getDeclaredMethod("DoExit");
		doExit.setAccessible(true);
		doExit.invoke(activity);
		// The exit finishes asynchronously, so the main looper is idled until the activity
		// finishes or five seconds pass; the assertions then fail instead of hanging.
		long deadline = System.currentTimeMillis() + 5000;
		while (!activity.isFinishing() && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(logs("BDGameSDK").contains("gameExit"));
		assertTrue(activity.isFinishing());
		assertFalse(BDGameSDK.floatViewShown);

		// Logout must clear the SDK's login uid.
		activity.DoLogout();
		assertNull(BDGameSDK.getLoginUid());
	}

	@Test
	public void channelInfoComesFromTheManifest() {
		// Id 1001 and code baidu are read from the manifest meta-data. Once metaData is removed,
		// getMainKey must return "" instead of throwing.
		assertEquals(1001, activity.GetChannelID());
		assertEquals("baidu", activity.GetChannelCode());
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
				.applicationInfo.metaData = null;
		assertEquals("", UnityPlayerNativeActivity.getMainKey(activity, "WX_ONEKEY_CHANNEL_CODE"));
	}

	@Test
	public void gamepadDrivesTheStickBinderWhileResumed() {
		ControllerListener pad = PadServiceBinder.getInstance(activity).getListener();
		// Pressing 19 gives direction 0,1, adding 22 gives 1,1, and releasing 19 leaves 1,0, so
		// held keys combine into one direction.
		pad.onKeyDown(19, null);
		assertEquals("0.0,1.0", lastStick());
		pad.onKeyDown(22, null);
		assertEquals("1.0,1.0", lastStick());
		pad.onKeyUp(19, null);
		assertEquals("1.0,0.0", lastStick());
		pad.onKeyDown(96, null);
		pad.onKeyDown(97, null);
		pad.onKeyUp(97, null);
		pad.onKeyUp(96, null);
		pad.onKeyUp(99, null);
		pad.onKeyUp(100, null);
		// Entries 3 to 7 of the binder calls, after the three SetDirection calls, must be exactly
		// these five in order. Six button events must therefore produce five calls.
		assertEquals(java.util.Arrays.asList("OnPressAttack", "OnReleaseAttack", "OnClickSkill1", "OnClickSkill0",
				"OnClickSkill2"), binderCalls().subList(3, 8));
		// Both sticks pass their values on unchanged through the same SetDirection call.
		pad.onLeftStick(0.5f, -0.5f, null);
		assertEquals("0.5,-0.5", lastStick());
		pad.onRightStick(-1f, 0f, null);
		assertEquals("-1.0,0.0", lastStick());

		// After pause the listener is gone, so further pad events no longer reach this activity.
		controller.pause();
		assertNull(PadServiceBinder.getInstance(activity).getListener());
	}

	/**
	 * Collects the method name of every StickBinder message in log order, cutting off the argument
	 * at the first space.
	 */
	private static java.util.List<String> binderCalls() {
		java.util.List<String> calls = new java.util.ArrayList<>();
		for (String message : logs("Unity")) {
			if (message.startsWith("UnitySendMessage StickBinder.")) {
				calls.add(message.substring("UnitySendMessage StickBinder.".length()).split(" ")[0]);
			}
		}
		return calls;
	}

	/**
	 * Looks only at the newest Unity line, so it returns null whenever the last call was anything
	 * other than SetDirection.
	 */
	private static String lastStick() {
		java.util.List<String> unity = logs("Unity");
		String last = unity.get(unity.size() - 1);
		return last.startsWith("UnitySendMessage StickBinder.SetDirection ")
				? last.substring("UnitySendMessage StickBinder.SetDirection ".length()) : null;
	}

	@Test
	public void keysTouchesAndMotionsGoToUnity() {
		// Down and up events plus a multi-character event built from the string make three key
		// injections. One touch, sent through both onTouchEvent and onGenericMotionEvent, makes
		// two motion injections.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		activity.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), "ab", 0, 0));
		MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 2, 0);
		activity.onTouchEvent(touch);
		activity.onGenericMotionEvent(touch);
		int keys = 0;
		int motions = 0;
		for (String message : logs("Unity")) {
			keys += message.startsWith("injectEvent KeyEvent") ? 1 : 0;
			motions += message.startsWith("injectEvent MotionEvent") ? 1 : 0;
		}
		assertEquals(3, keys);
		assertEquals(2, motions);
	}
}
