package com.baidu.gamesdk;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the game SDK's floating ad page (see BDGameSDK): no ad is shown; each lifecycle
 * call is written to the log under the tag "BDGameSDK".
 */
public class ActivityAdPage {
	public interface Listener {
		void onClose();
	}

	public ActivityAdPage(Activity activity, Listener listener) {
	}

	public void onResume() {
		Log.i("BDGameSDK", "ActivityAdPage.onResume");
	}

	public void onPause() {
		Log.i("BDGameSDK", "ActivityAdPage.onPause");
	}

	public void onStop() {
		Log.i("BDGameSDK", "ActivityAdPage.onStop");
	}

	public void onDestroy() {
		Log.i("BDGameSDK", "ActivityAdPage.onDestroy");
	}
}
