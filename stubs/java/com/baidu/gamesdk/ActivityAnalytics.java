package com.baidu.gamesdk;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the game SDK's analytics (see BDGameSDK): nothing is sent; each lifecycle call is
 * written to the log under the tag "BDGameSDK".
 */
public class ActivityAnalytics {
	public ActivityAnalytics(Activity activity) {
	}

	public void onResume() {
		Log.i("BDGameSDK", "ActivityAnalytics.onResume");
	}

	public void onPause() {
		Log.i("BDGameSDK", "ActivityAnalytics.onPause");
	}
}
