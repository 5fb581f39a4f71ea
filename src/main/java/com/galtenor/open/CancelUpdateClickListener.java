/*
 * Negative-button handler for the failed-download dialog: it closes the dialog and, only when
 * main.isNeedUpdate is set, reloads the local config.
 */
package com.galtenor.open;

import android.content.DialogInterface;

final class CancelUpdateClickListener implements
		DialogInterface.OnClickListener {
	final DownloadReceiver receiver;

	CancelUpdateClickListener(DownloadReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		if (receiver.main.isNeedUpdate) {
			receiver.main.refreshLocalConfig();
		}
	}

}
