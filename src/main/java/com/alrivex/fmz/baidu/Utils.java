/*
 * Turns a stored orientation preference into the SDK's orientation enum, which the activity uses
 * during initialization.
 */
package com.alrivex.fmz.baidu;

import android.content.Context;

import com.baidu.gamesdk.BDGameSDKSetting;

public class Utils {

	/**
	 * 获取主界面方向
	 */
	public static BDGameSDKSetting.Orientation getOrientation(Context mContext) {
		int orientation = PreferenceHelper.getIntValue(mContext,
				"ORIENTATION", 0);
		BDGameSDKSetting.Orientation mOrientation = BDGameSDKSetting.Orientation.LANDSCAPE;
		// 0 and any unrecognized value give LANDSCAPE, and only 1 gives PORTRAIT; a stored 5, for
		// example, stays LANDSCAPE.
		switch (orientation) {
		case 0:
			mOrientation = BDGameSDKSetting.Orientation.LANDSCAPE;
			break;

		case 1:
			mOrientation = BDGameSDKSetting.Orientation.PORTRAIT;
			break;
		}
		return mOrientation;
	}
}
