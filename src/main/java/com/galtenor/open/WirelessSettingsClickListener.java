/*
 * Button handler that opens the system wireless settings screen and then reloads the local config.
 */
package com.galtenor.open;

import android.content.DialogInterface;
import android.content.Intent;

final class WirelessSettingsClickListener implements
		DialogInterface.OnClickListener {

	final LBMain main;

	WirelessSettingsClickListener(LBMain main) {
		this.main = main;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		Intent intent = new Intent("android.settings.WIRELESS_SETTINGS");
		// FLAG_ACTIVITY_NEW_TASK opens settings in its own task; refreshLocalConfig then runs at
		// once, without waiting for the user to return.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		main.startActivity(intent);
		main.refreshLocalConfig();
	}
}
