/*
 * Retry-button handler for the failed-download dialog that restarts the same download through
 * main.downLoadNewApk with the stored url, md5, type and version. When an update is required it
 * also shows a "downloading, please wait" progress dialog and stores it in main.downloadProgress.
 */
package com.galtenor.open;

import android.app.ProgressDialog;
import android.content.DialogInterface;

final class RetryDownloadClickListener implements
		DialogInterface.OnClickListener {
	final DownloadReceiver receiver;
	final String url;
	final String md5;
	final String type;
	final String version;

	RetryDownloadClickListener(DownloadReceiver receiver, String url,
			String md5, String type, String version) {
		this.receiver = receiver;
		this.url = url;
		this.md5 = md5;
		this.type = type;
		this.version = version;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		receiver.main.downLoadNewApk(url, md5, type, version);
		if (receiver.main.isNeedUpdate) {
			// A new progress dialog is created only if none exists or the earlier one is no longer
			// showing, so repeated retries never stack two dialogs.
			if (receiver.main.downloadProgress == null
					|| !receiver.main.downloadProgress.isShowing()) {
				// The two trailing false arguments make the dialog non-indeterminate and
				// non-cancelable, so the user cannot close it with Back.
				receiver.main.downloadProgress = ProgressDialog
						.show(receiver.main, receiver.main.getResources()
								.getString(
										receiver.main
												.getResources()
												.getIdentifier("lebian_downloading",
														"string",
														receiver.main.getPackageName())),
								receiver.main.getResources().getString(
										receiver.main
												.getResources()
												.getIdentifier("lebian_please_wait",
														"string",
														receiver.main.getPackageName())), false,
								false);
			}
		}
	}

}
