package cn.sharesdk.unity3d;

import android.util.Log;

/**
 * Stand-in for ShareSDK's Unity bridge, which no registry serves: nothing is shared; the call is
 * written to the log under the tag "ShareSDK".
 */
public class ShareSDKUtils {
	public static void prepare() {
		Log.i("ShareSDK", "prepare");
	}
}
