/*
 * Hosts the Unity player in a full-screen NativeActivity and connects it to the BDGameSDK login,
 * payment, account-switch and exit flows, as well as push, sharing, ads, analytics and a gamepad.
 * onCreate builds the UnityPlayer view first and then sets up the SDK helpers. The lifecycle
 * overrides later forward pause, resume, stop and destroy to those same objects, so they depend on
 * onCreate having run. Public methods such as DoLogin and DoPay start SDK flows, and their
 * callbacks report back through UnitySendMessage strings or toasts. The static userId links the
 * login callback and the account-switch listener, while mX and mY keep the keyed pad direction
 * between key down and key up.
 */
package com.alrivex.fmz.baidu;

import android.app.NativeActivity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.sharesdk.unity3d.ShareSDKUtils;

import com.baidu.gamesdk.ActivityAdPage;
import com.baidu.gamesdk.ActivityAnalytics;
import com.baidu.gamesdk.BDGameSDK;
import com.baidu.gamesdk.BDGameSDKSetting;
import com.baidu.gamesdk.IResponse;
import com.baidu.gamesdk.OnGameExitListener;
import com.baidu.platformsdk.PayOrderInfo;
import com.ngds.pad.ControllerListener;
import com.ngds.pad.PadKeyEvent;
import com.ngds.pad.PadMotionEvent;
import com.ngds.pad.PadServiceBinder;
import com.ngds.pad.PadStateEvent;
import com.unity3d.player.UnityPlayer;

import java.util.UUID;

public class UnityPlayerNativeActivity extends NativeActivity implements ControllerListener {
	/**
	 * Created in onCreate and used by almost every override, so the lifecycle and input methods
	 * expect it to be non-null.
	 */
	protected UnityPlayer mUnityPlayer;

	private ActivityAnalytics mActivityAnalytics; // 百度SDK用户调查分析
	private ActivityAdPage mActivityAdPage; // 悬浮广告

	/**
	 * Static, so one value is shared by all instances. It starts empty, is set to the SDK login
	 * uid on login or account switch, and is compared against later logins to detect a changed
	 * account.
	 */
	private static String userId = "";
	/**
	 * Holds the current keyed direction. Each axis is -1, 0 or 1, is set on pad key down and reset
	 * on key up, and is sent together with the other as "x,y".
	 */
	float mX = 0.0f;
	float mY = 0.0f;

	// Setup activity layout
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Has to come before setContentView, because the window rejects feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		// NativeActivity normally claims the window surface for native code; passing null releases
		// it so the UnityPlayer view set below can draw into it.
		getWindow().takeSurface(null);
		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
		getWindow().setFormat(PixelFormat.RGB_565);

		mUnityPlayer = new UnityPlayer(this);
		// Hides the status bar unless the player settings store hide_status_bar as false; a
		// missing value counts as true.
		if (mUnityPlayer.getSettings().getBoolean("hide_status_bar", true))
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(mUnityPlayer);
		mUnityPlayer.requestFocus();

		// Runs after setContentView, so the player already exists when the fixed SDK type is sent
		// to Unity.
		InitSDKType();

		// Must run before any lifecycle callback, because onPause, onResume, onStop and onDestroy
		// all call into the ad page and analytics objects created here.
		init();
		initBDGameSDK();

		// 配置公告
		BDGameSDK.getAnnouncementInfo(this);

		setSuspendWindowChangeAccountListener();
		setSessionInvalidListener();

		// SHARESDK 启动
		ShareSDKUtils.prepare();

		// JPUSH debug 模式
		JPushInterface.setDebugMode(false);

		// JPUSH 初始化，注册
		JPushInterface.init(this);
	}

	/**
	 * 初始化百度SDK用户调查分析
	 */
	private void init() {
		mActivityAnalytics = new ActivityAnalytics(this);

		mActivityAdPage = new ActivityAdPage(this, new ActivityAdPage.Listener() {

			@Override
			public void onClose() {
			}
		});
	}

	/**
	 * 监听 Session（登陆密钥） 是否过期，一旦过期，游戏需要提示用户重新登陆
	 */
	private void setSessionInvalidListener() {
		BDGameSDK.setSessionInvalidListener(new IResponse<Void>() {
			@Override
			public void onResponse(int resultCode, String resultDesc, Void extraData) {
				
				// Only result code 0 asks Unity's Main Camera to reset login; every other code is
				// ignored.
				if (resultCode == 0) {
					UnityPlayer.UnitySendMessage("Main Camera", "ResetLogin", "");
				}
			}
		});
	}

	/**
	 * 百度SDK初始化
	 */
	private void initBDGameSDK() {
		// 配置SDK初始化的横竖屏方向，以及APP_ID等参数
		// 初始化SDK
		BDGameSDKSetting mBDGameSDKSetting = new BDGameSDKSetting();
		mBDGameSDKSetting.setAppID(0);// APPID
		mBDGameSDKSetting.setAppKey("YOUR_APP_KEY");
		mBDGameSDKSetting.setDomain(BDGameSDKSetting.Domain.RELEASE);
		// 获取SDK初始化方向
		mBDGameSDKSetting.setOrientation(Utils.getOrientation(this));
		// The init callback ignores its result, so Unity is not told whether initialization
		// succeeded.
		BDGameSDK.init(this, mBDGameSDKSetting, new IResponse<Void>() {
			@Override
			public void onResponse(int resultCode, String resultDesc, Void extraData) {
			}
		});
	}

	private String getAppInfo() {
		// Falls back to "1" if the package lookup throws; otherwise, for example, versionName 2.3
		// yields "Version 2.3".
		String appInfo = "1";
		try {
			String pkName = this.getPackageName();
			String versionName = this.getPackageManager().getPackageInfo(pkName, 0).versionName;
			appInfo = String.format("Version %s", versionName);
		} catch (Exception e) {
		}
		return appInfo;
	}

	/**
	 * 登录
	 */
	public void DoLogin() {
		// Every outcome sends CloseWait to Main Camera and shows a toast. Only code 0 also shows
		// the floating view and sends the account JSON.
		BDGameSDK.login(new IResponse<Void>() {
			@Override
			public void onResponse(int resultCode, String resultDesc, Void extraData) {
				Log.d("login", "this resultCode is " + resultCode);
				String strResponse = "";
				switch (resultCode) {
				case 0:
					strResponse = "登录成功";
					BDGameSDK.showFloatView(UnityPlayerNativeActivity.this);
					// Comes from the WX_ONEKEY_CHANNEL_CODE manifest meta-data, or is empty if
					// that cannot be read.
					String channelCode = GetChannelCode();
					// Kept in the static field so the account-switch listener can compare later
					// logins against it.
					userId = BDGameSDK.getLoginUid();
					String channelUserName = "玩家" + userId;
					String token = BDGameSDK.getLoginAccessToken();
					// Builds a single-quoted JSON-like string by concatenation, with IsChange
					// always N on a direct login. For example, uid 123, code C1 and token t give
					// {'UserId':'123','ChannelCode':'C1','ChannelUserName':'<prefix>123','Token':'t','IsChange':'N'}.
					String jsonstr = "{'UserId':'" + userId + "','ChannelCode':'"
							+ channelCode + "','ChannelUserName':'"
							+ channelUserName + "','Token':'" + token + "','IsChange':'N'}";
					UnityPlayer.UnitySendMessage("Main Camera", "OnLoginCallback", jsonstr);
					UnityPlayer.UnitySendMessage("Main Camera", "CloseWait", "");
					break;
				case -20:
					UnityPlayer.UnitySendMessage("Main Camera", "CloseWait", "");
					strResponse = "取消登录";
					break;
				case -21:
					UnityPlayer.UnitySendMessage("Main Camera", "CloseWait", "");
					strResponse = "登录失败";
					break;
				default:
					UnityPlayer.UnitySendMessage("Main Camera", "CloseWait", "");
					strResponse = "登录失败";
					break;
				}
				// Shown on every path; the default branch gives codes other than 0, -20 and -21
				// the same failure text as -21.
				Toast.makeText(getApplicationContext(), strResponse,
						Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * 支付
	 */
	public void DoPay(final int fMoney, String serverId) {
		// buildOrderInfo passes this value on unchanged to setTotalPriceCent, so 6 becomes 600
		// cents.
		int iMoney = fMoney * 100; // 金额乘以100

		PayOrderInfo payOrderInfo = buildOrderInfo(iMoney, serverId);
		if (payOrderInfo != null) {

			// This callback only shows a toast; nothing is sent to Unity.
			BDGameSDK.pay(payOrderInfo, null, new IResponse<PayOrderInfo>() {

				@Override
				public void onResponse(int resultCode, String resultDesc,
						PayOrderInfo extraData) {
					String resultStr = "";
					// Code -32 and any code not listed here leave resultStr empty, and the toast
					// is shown anyway.
					switch (resultCode) {
					case 0:
						resultStr = "支付成功:" + resultDesc;
						break;

					case -31:
						resultStr = "支付失败" + resultDesc;
						break;

					case -30:
						resultStr = "支付取消";
						break;
					case -32:
						resultStr = "";
						break;

					}
					Toast.makeText(getApplicationContext(), resultStr,
							Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	/**
	 * 百度SDK支付，所需要的数据信息
	 * 
	 * @param iMoney
	 *            钻石价格
	 * @param iServerId
	 *            服务器ID
	 */
	private PayOrderInfo buildOrderInfo(int iMoney, String iServerId) {
		// A new random UUID on each call gives every order its own cooperator serial, so a retried
		// purchase becomes a separate order.
		String cpOrderId = UUID.randomUUID().toString();
		String goodsName = "钻石";
		// Always the decimal form of an int (600 gives "600"), so parseLong below can read it.
		String totalAmount = "" + iMoney;
		// 游戏可以根据游戏的情况设置兑换比例
		int ratio = 1;
		// Carries the server id along as the order's extra info.
		String extInfo = iServerId;
		if (TextUtils.isEmpty(totalAmount))
			totalAmount = "0";
		PayOrderInfo payOrderInfo = new PayOrderInfo();
		payOrderInfo.setCooperatorOrderSerial(cpOrderId);
		payOrderInfo.setProductName(goodsName);
		long p = Long.parseLong(totalAmount);
		payOrderInfo.setTotalPriceCent(p);// 以 分 为单位
		payOrderInfo.setRatio(ratio); // 游戏兑换比例
		payOrderInfo.setExtInfo(extInfo);
		return payOrderInfo;
	}

	/**
	 * 监听悬浮框的用户切换
	 */
	private void setSuspendWindowChangeAccountListener() {

		BDGameSDK.setSuspendWindowChangeAccountListener(new IResponse<Void>() {
			/**
			 * 监听账户切换
			 */
			@Override
			public void onResponse(int resultCode, String resultDesc, Void extraData) {
				// Only codes 0 and -21 are handled; every other result is ignored.
				switch (resultCode) {
				// 切换成功
				case 0:
					String isChange = "N";
					// IsChange becomes Y only when a uid was already stored and the new login uid
					// differs from it, so a switch with nothing stored reports N.
					if (!userId.equals(BDGameSDK.getLoginUid()) && userId != "") {
						isChange = "Y";

					}
					String channelCode = GetChannelCode();
					// Replaces the stored uid, so the next switch is compared against this
					// account.
					userId = BDGameSDK.getLoginUid();
					String channelUserName = "玩家" + userId;
					String token = BDGameSDK.getLoginAccessToken();
					String jsonstr = "{'UserId':'" + userId + "','ChannelCode':'"
							+ channelCode + "','ChannelUserName':'"
							+ channelUserName + "','Token':'" + token + "','IsChange':'"
							+ isChange + "'}";
					UnityPlayer.UnitySendMessage("Main Camera", "OnLoginCallback",
							jsonstr);
					break;
				// 用户处于未登录状态，即退出账号
				case -21:
					// Sends the same ResetLogin message that an expired session triggers.
					UnityPlayer.UnitySendMessage("Main Camera", "ResetLogin", "");
					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * 退出游戏
	 */
	private void DoExit() {
		// Posts from a worker thread to exitHandler. exitHandler was created with the activity, so
		// gameExit runs on that thread.
		new Thread() {
			@Override
			public void run() {
				exitHandler.sendEmptyMessage(0);
			}
		}.start();
	}

	/**
	 * Acts only on what == 0; messages with any other code are ignored.
	 */
	private Handler exitHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				likai();
			}
		}
	};

	private void likai() {
		// finish is called only from the SDK's onGameExit callback, so the activity stays open
		// unless that callback fires.
		BDGameSDK.gameExit(UnityPlayerNativeActivity.this,
				new OnGameExitListener() {
					@Override
					public void onGameExit() {
						UnityPlayerNativeActivity.this.finish();
					}
				});
	}

	@Override
	public void finish() {
		super.finish();
		// Runs after the base finish on every finish call, including the one from the exit flow.
		BDGameSDK.closeFloatView(this);
	}

	/**
	 * 登出
	 */
	public void DoLogout() {
		BDGameSDK.logout();
	}

	// Quit Unity
	@Override
	protected void onDestroy() {
		// Stops the Unity player before the base teardown; the ad page and SDK are released after
		// it.
		mUnityPlayer.quit();
		super.onDestroy();
		mActivityAdPage.onDestroy();

		BDGameSDK.destroy();
	}

	// Pause Unity
	@Override
	protected void onPause() {
		super.onPause();
		mActivityAdPage.onPause();
		mActivityAnalytics.onPause();
		mUnityPlayer.pause();
		JPushInterface.onPause(getApplicationContext());
		// The pad listener is removed here and set again in onResume, so the listener is
		// registered only between resume and pause.
		PadServiceBinder.getInstance(this).removeListener();
	}

	// Resume Unity
	@Override
	protected void onResume() {
		super.onResume();
		mActivityAdPage.onResume();
		mActivityAnalytics.onResume();
		mUnityPlayer.resume();
		JPushInterface.onResume(getApplicationContext());
		// The new Handler is bound to the thread running onResume, which is the main thread.
		PadServiceBinder.getInstance(this).setListener(this, new Handler());
	}

	@Override
	protected void onStop() {
		super.onStop();
		mActivityAdPage.onStop();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mUnityPlayer.configurationChanged(newConfig);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		mUnityPlayer.windowFocusChanged(hasFocus);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// ACTION_MULTIPLE events go straight to Unity. All others take normal dispatch, which
		// reaches the onKeyDown and onKeyUp overrides below.
		if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
			return mUnityPlayer.injectEvent(event);
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Every key up and key down goes to Unity and returns its result, which replaces the
		// activity's default key handling, such as Back.
		return mUnityPlayer.injectEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return mUnityPlayer.injectEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touch and generic motion events are also handed to Unity unchanged.
		return mUnityPlayer.injectEvent(event);
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		return mUnityPlayer.injectEvent(event);
	}

	void InitSDKType() {
		String strSDKType = "2";
		UnityPlayer.UnitySendMessage("SDK Mgr", "InitSDKType", strSDKType);
	}

	/**
	 * Reads application meta-data from the manifest and returns "" if the package lookup fails or
	 * there is no meta-data bundle. It uses toString because numeric meta-data values come back as
	 * Integer rather than String.
	 */
	public static String getMainKey(Context ctx, String key) {
		String packageName = ctx.getPackageName();
		PackageManager packageManager = ctx.getPackageManager();

		ApplicationInfo applicationInfo;
		String val = "";
		try {
			applicationInfo = packageManager.getApplicationInfo(packageName,
					PackageManager.GET_META_DATA);
			Bundle bd = applicationInfo.metaData;
			if (bd != null) {
				Object keyO = bd.get(key);
				val = keyO.toString();
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return val;
	}

	public int GetChannelID() {
		// parseInt throws NumberFormatException if the meta-data value is not a decimal integer,
		// including the empty fallback from getMainKey.
		int channelID = Integer.parseInt(UnityPlayerNativeActivity.getMainKey(
				this, "WX_ONEKEY_CHANNEL_ID"));
		return channelID;
	}

	public String GetChannelCode() {
		String channelCode = UnityPlayerNativeActivity.getMainKey(this,
				"WX_ONEKEY_CHANNEL_CODE");
		return channelCode;
	}

	/**
	 * Key down sets one axis and sends the combined direction; for example, pressing 22 and then
	 * 19 sends "1.0,1.0". Key 97 sends OnPressAttack without changing the direction.
	 */
	@Override
	public void onKeyDown(int keycode, PadKeyEvent padkeyevent) {
		boolean bSet = false;
		switch (keycode) {
		case 19:
			bSet = true;
			mY = 1.0f;
			break;
		case 20:
			bSet = true;
			mY = -1.0f;
			break;
		case 21:
			bSet = true;
			mX = -1.0f;
			break;
		case 22:
			bSet = true;
			mX = 1.0f;
			break;

		case 97:
			UnityPlayer.UnitySendMessage("StickBinder", "OnPressAttack", "");
			break;

		default:
			break;
		}
		// Only the four direction keys set bSet, so other keys never resend the direction.
		if (bSet)
			UnityPlayer.UnitySendMessage("StickBinder", "SetDirection", mX + "," + mY);
	}

	/**
	 * Key up clears the axis the key controls even if the opposite key on that axis is still held;
	 * for example, from 1.0,1.0, releasing 19 sends "1.0,0.0". Keys 96, 99 and 100 fire skills on
	 * release, and 97 ends the attack started in onKeyDown.
	 */
	@Override
	public void onKeyUp(int keycode, PadKeyEvent padkeyevent) {
		boolean bSet = false;
		switch (keycode) {
		case 19:
			bSet = true;
			mY = 0f;
			break;
		case 20:
			bSet = true;
			mY = 0f;
			break;
		case 21:
			bSet = true;
			mX = 0f;
			break;
		case 22:
			bSet = true;
			mX = 0f;
			break;

		case 96:
			UnityPlayer.UnitySendMessage("StickBinder", "OnClickSkill1", "");
			break;

		case 97:
			UnityPlayer.UnitySendMessage("StickBinder", "OnReleaseAttack", "");
			break;

		case 99:
			UnityPlayer.UnitySendMessage("StickBinder", "OnClickSkill0", "");
			break;
		case 100:
			UnityPlayer.UnitySendMessage("StickBinder", "OnClickSkill2", "");
			break;

		default:
			break;
		}

		if (bSet)
			UnityPlayer.UnitySendMessage("StickBinder", "SetDirection", mX + "," + mY);
	}

	@Override
	public void onKeyPressure(int keycode, float pressure,
			PadKeyEvent padkeyevent) {
		switch (keycode) {
		case 96:
			break;
		case 97:
			break;
		case 99:
			break;
		case 100:
			break;
		default:
			break;
		}
	}

	@Override
	public void onLeftStick(float x, float y, PadMotionEvent padmotionevent) {
		// Stick values go straight to SetDirection without updating mX and mY, so the next
		// direction key resends the stored axes.
		UnityPlayer.UnitySendMessage("StickBinder", "SetDirection", x + "," + y);
	}

	@Override
	public void onRightStick(float x, float y, PadMotionEvent padmotionevent) {
		// Uses the same SetDirection target as the left stick, so whichever stick moved last sets
		// the direction.
		UnityPlayer.UnitySendMessage("StickBinder", "SetDirection", x + "," + y);
	}

	@Override
	public void onStateEvent(PadStateEvent padstateevent) {
		padstateevent.getState();
		padstateevent.getState();
	}
}
