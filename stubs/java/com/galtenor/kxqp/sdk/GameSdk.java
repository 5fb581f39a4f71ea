package com.galtenor.kxqp.sdk;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the maker's plugin runtime, a host program that is not served and not rebuilt
 * here. The app runs on the device, not inside the runtime, so isRunningOnVm is false; sdkInit
 * and doDexOpt only write what they are given to the log under the tag "GameSdk".
 */
public class GameSdk {
	private static GameSdk instance;

	public static synchronized GameSdk getInstance() {
		if (instance == null) {
			instance = new GameSdk();
		}
		return instance;
	}

	public static boolean isRunningOnVm(Context context) {
		return false;
	}

	public void sdkInit(Context context) {
		Log.i("GameSdk", "sdkInit");
	}

	public void doDexOpt(String jarPath, String outDir, String libDir) {
		Log.i("GameSdk", "doDexOpt " + jarPath + " to " + outDir);
	}
}
