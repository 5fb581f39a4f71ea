/*
 * Reads one int from the app's default shared preferences, so callers need only a context, a key
 * and a fallback.
 */
package com.alrivex.fmz.baidu;

import android.content.Context;
import android.preference.PreferenceManager;

public class PreferenceHelper {

	/**
	 * Reads an int from the app's default preferences, or defValue when it is absent.
	 */
	public static int getIntValue(Context context, String key, int defValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defValue);
	}
}
