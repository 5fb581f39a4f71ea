/*
 * Button handler that only calls main.refreshLocalConfig; unlike the Dismiss listeners it does not
 * call dismiss itself.
 */
package com.galtenor.open;

import android.content.DialogInterface;

final class RefreshClickListener implements DialogInterface.OnClickListener {

	final LBMain main;

	RefreshClickListener(LBMain main) {
		this.main = main;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		main.refreshLocalConfig();
	}

}
