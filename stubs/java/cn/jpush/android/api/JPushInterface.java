package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the JPush push library, which no registry serves: no push service is reached; each
 * call is written to the log under the tag "JPush".
 */
public class JPushInterface {
	public static void setDebugMode(boolean debug) {
		Log.i("JPush", "setDebugMode " + debug);
	}

	public static void init(Context context) {
		Log.i("JPush", "init");
	}

	public static void onResume(Context context) {
		Log.i("JPush", "onResume");
	}

	public static void onPause(Context context) {
		Log.i("JPush", "onPause");
	}
}
