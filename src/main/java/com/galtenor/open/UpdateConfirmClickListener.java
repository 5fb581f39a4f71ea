/*
 * Confirm-button handler for the update prompt: it closes the dialog, starts the download with the
 * stored url, md5, type and version, then writes sdkUpdate=false to the "excl_lb_prompt"
 * preferences.
 */
package com.galtenor.open;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

final class UpdateConfirmClickListener implements
		DialogInterface.OnClickListener {
	final LBMain main;
	final String url;
	final String md5;
	final String type;
	final String version;

	UpdateConfirmClickListener(LBMain main, String url, String md5,
			String type, String version) {
		this.main = main;
		this.url = url;
		this.md5 = md5;
		this.type = type;
		this.version = version;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		main.downLoadNewApk(url, md5, type, version);
		SharedPreferences.Editor editor = main.getSharedPreferences(
				"excl_lb_prompt", Context.MODE_PRIVATE).edit();
		// This overwrites whatever the prompt checkbox stored through UpdatePromptCheckListener;
		// commit writes it synchronously.
		editor.putBoolean("sdkUpdate", false);
		editor.commit();
	}
}
