/*
 * Button handler that closes the dialog and then reloads the local config through
 * main.refreshLocalConfig.
 */
package com.galtenor.open;

import android.content.DialogInterface;

final class DismissExitClickListener implements DialogInterface.OnClickListener {
	final LBMain main;

	DismissExitClickListener(LBMain main) {
		this.main = main;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		main.refreshLocalConfig();
	}
}
