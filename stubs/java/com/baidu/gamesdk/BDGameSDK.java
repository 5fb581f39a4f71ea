package com.baidu.gamesdk;

import android.app.Activity;
import android.util.Log;

import com.baidu.platformsdk.PayOrderInfo;

/**
 * Stand-in for the Baidu game SDK (sign-in, pay, float window, announcements): a sign-in and
 * billing service, not rebuilt here. It keeps what the game hands it (setting, listeners, the last
 * order) where a test can read it and answer through the listeners as the SDK would.
 * Login answers the result and user it has been set to; by default nobody is signed in (-21).
 * Pay answers unpaid (-31); only a test's own call to setPayAnswer changes that.
 * gameExit confirms the exit.
 */
public class BDGameSDK {
	public static BDGameSDKSetting setting;
	public static IResponse<Void> changeAccountListener;
	public static IResponse<Void> sessionInvalidListener;
	public static PayOrderInfo lastOrder;
	public static boolean floatViewShown;
	private static int loginResult = -21;
	private static String loginUid;
	private static String loginToken;
	private static int payResult = -31;

	public static void setLoginAnswer(int result, String uid, String token) {
		loginResult = result;
		loginUid = uid;
		loginToken = token;
	}

	public static void setPayAnswer(int result) {
		payResult = result;
	}

	public static void init(Activity activity, BDGameSDKSetting sdkSetting, IResponse<Void> listener) {
		setting = sdkSetting;
		Log.i("BDGameSDK", "init orientation=" + sdkSetting.getOrientation());
		listener.onResponse(0, "init", null);
	}

	public static void getAnnouncementInfo(Activity activity) {
		Log.i("BDGameSDK", "getAnnouncementInfo");
	}

	public static void setSuspendWindowChangeAccountListener(IResponse<Void> listener) {
		changeAccountListener = listener;
	}

	public static void setSessionInvalidListener(IResponse<Void> listener) {
		sessionInvalidListener = listener;
	}

	public static void login(IResponse<Void> listener) {
		Log.i("BDGameSDK", "login answers " + loginResult);
		listener.onResponse(loginResult, "login", null);
	}

	public static String getLoginUid() {
		return loginUid;
	}

	public static String getLoginAccessToken() {
		return loginToken;
	}

	/**
	 * Only sets the flag, so no floating window appears, unlike the SDK, which draws its float
	 * view over the activity.
	 */
	public static void showFloatView(Activity activity) {
		floatViewShown = true;
	}

	public static void closeFloatView(Activity activity) {
		floatViewShown = false;
	}

	public static void pay(PayOrderInfo order, String notifyUrl, IResponse<PayOrderInfo> listener) {
		lastOrder = order;
		Log.i("BDGameSDK", "pay " + order.getTotalPriceCent() + " cents answers " + payResult);
		listener.onResponse(payResult, "pay", order);
	}

	public static void gameExit(Activity activity, OnGameExitListener listener) {
		Log.i("BDGameSDK", "gameExit");
		listener.onGameExit();
	}

	public static void logout() {
		setLoginAnswer(-21, null, null);
	}

	public static void destroy() {
		Log.i("BDGameSDK", "destroy");
	}
}
