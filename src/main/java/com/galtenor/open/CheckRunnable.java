/*
 * Polls on the component service's handler whether the game recorded in runningGameId still runs
 * in the foreground. While it does, a priority-1 task keeps the service busy and the check reposts
 * itself five minutes later. Once the game no longer runs, it kills the third processes and
 * conveys all staged components.
 */
package com.galtenor.open;

import android.content.Context;
import android.util.Log;

/**
 * Moves the components staged while the game ran into place, once it no longer runs.
 */
final class CheckRunnable implements Runnable {
	final DownloadComponentService service;

	CheckRunnable(DownloadComponentService service) {
		this.service = service;
	}

	@Override
	public final void run() {
		// Each pass first drops the priority-1 task the last pass added, so a chain of reposts
		// adds one back only when the game is still in front.
		service.callback.removeTaskWithPriority(service, 1);
		String running = service.getSharedPreferences("excl_lb_gameInfo",
				Context.MODE_MULTI_PROCESS).getString("runningGameId", null);
		Log.d("DownloadComponentService", "CheckRunnable runningGameId=" + running);
		VersionManager vm = VersionManager.getInstance();
		if (running != null && vm.isPackageForeground(service.baseContext.getPackageName())) {
			DownloadComponentService.resetFailCount(service);
			service.callback.addTaskWithPriority(service, 1);
			// 300000 ms is five minutes; the same runnable is posted again, so the chain ends only
			// through the else branch.
			service.handler.postDelayed(this, 300000L);
		} else {
			GameUtil.getIntance().killThirdProcesses();
			vm.conveyAll();
		}
	}
}
