/*
 * Runs on its own thread and first queries the download list. It puts every component marked adl
 * into the shared static pendingMap, keyed by gameId, and then starts the next pending download.
 * The thread is counted as a task from start to finish, so the service doesn't go idle in the
 * middle of a check. Failures are only printed.
 */
package com.galtenor.open;

import android.util.Log;

import java.util.Iterator;
import java.util.List;

/**
 * Checks the component list and starts the automatic downloads it offers, one at a time.
 */
final class DownloadCheckThread extends Thread {
	final DownloadComponentService service;
	final VersionManager vm;
	final boolean alarmcheck;
	final int alarmid;
	final boolean check;
	final boolean checkPeriod;

	DownloadCheckThread(DownloadComponentService service, VersionManager vm,
			boolean alarmcheck, int alarmid, boolean check, boolean checkPeriod) {
		this.service = service;
		this.vm = vm;
		this.alarmcheck = alarmcheck;
		this.alarmid = alarmid;
		this.check = check;
		this.checkPeriod = checkPeriod;
	}

	@Override
	public final void run() {
		service.callback.addTask(this);
		try {
			// alarm 5 only moves the pending downloads on
			if (!alarmcheck || alarmid != 5) {
				// Called on this worker thread because the query may block; the result is assumed
				// non-null, since size is read at once.
				List list = vm.queryDownloadList(1);
				Log.d("DownloadComponentService", "download list size=" + list.size());
				// The map is static and shared, so it is locked while filling it; a gameId already
				// present is replaced by the newer entry.
				synchronized (DownloadComponentService.pendingMap) {
					Iterator iterator = list.iterator();
					while (iterator.hasNext()) {
						PluginInfo info = (PluginInfo) iterator.next();
						if (info.adl) {
							DownloadComponentService.pendingMap.put(info.gameId, info);
						}
					}
				}
				// Only a periodic check re-arms the alarm, so a one-off check doesn't schedule
				// further ones.
				if (checkPeriod) {
					DownloadComponentService.startCheckListAlarm(service);
				}
			}
			// Also runs for alarm 5, which skips the query, and even when the list added nothing.
			DownloadComponentService.startNextPendingDownload(service);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Released in finally, so a failing query still lets the service become idle.
			service.callback.removeTask(this);
		}
	}
}
