/*
 * Button handler that dismisses its dialog first and then asks main to reload the local config.
 */
package com.galtenor.open;

import android.content.DialogInterface;

final class DismissRefreshClickListener implements
		DialogInterface.OnClickListener {

	final LBMain main;

	DismissRefreshClickListener(LBMain main) {
		this.main = main;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		main.refreshLocalConfig();
	}

}
