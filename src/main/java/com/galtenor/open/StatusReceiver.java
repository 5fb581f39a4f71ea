/*
 * On each broadcast it receives, checks the current network and resumes the pending component
 * downloads only when one is connected.
 */
package com.galtenor.open;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;

/**
 * Starts the pending component downloads when a connection comes back.
 */
final class StatusReceiver extends BroadcastReceiver {
	final BGService service;

	StatusReceiver(BGService service) {
		this.service = service;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		// The intent's contents are not read; the current network state decides, so a broadcast
		// about a disconnect does nothing.
		NetworkInfo active = service.connectivityManager.getActiveNetworkInfo();
		if (active != null && active.isConnected()) {
			DownloadComponentService.startNextPendingDownload(service.downloadService);
		}
	}
}
