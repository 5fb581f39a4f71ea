/*
 * Loads the lbinfo asset with Properties, so key=value lines and comments follow the Properties
 * format. It returns the entries as a Map, or null when the asset can't be opened or parsed.
 */
package com.galtenor.open;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

/**
 * Reads the version and channel info shipped in the asset lbinfo, one key=value a line.
 */
final class InfoMapLoader {
	/**
	 * Callers must handle null, which stands for a missing or unreadable asset.
	 */
	static Map load(Context context) {
		Properties infos = new Properties();
		try {
			InputStream in = context.getAssets().open("lbinfo");
			infos.load(in);
			in.close();
		} catch (Exception e) {
			Log.d("GameUtil", "InfoMapLoader e:" + e);
			return null;
		}
		return infos;
	}
}
