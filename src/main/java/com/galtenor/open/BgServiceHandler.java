/*
 * Runs BGService's work on its looper, picking the job by the message's what code. The jobs are a
 * component download, the APK download, a domain check thread, re-arming the list-check alarm, or
 * stopping the service when it is idle. After the job, every message releases one task from the
 * service's count. The count lets the service know when it is idle.
 */
package com.galtenor.open;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

/**
 * Runs BGService's messages on its own thread.
 */
final class BgServiceHandler extends Handler {
	final BGService service;

	BgServiceHandler(BGService service, Looper looper) {
		super(looper);
		this.service = service;
	}

	@Override
	public final void handleMessage(Message msg) {
		Log.d("BGService", "handleMessage what=" + msg.what + ", delayed=" + msg.arg2);
		switch (msg.what) {
		case 1:
			service.downloadService.handleIntent((Intent) msg.obj);
			break;
		case 2:
			service.updateChecker.check((Intent) msg.obj);
			break;
		case 5:
			new DomainCheckThread(service).start();
			break;
		case 4:
			// brings the stopped service back for the periodic list check
			DownloadComponentService.startCheckListAlarm(service.downloadService);
			break;
		// Stops only when isBusy reports no work, so a pending download or check keeps the service
		// running.
		case 3:
			if (!BGService.isBusy()) {
				Log.d("BGService", "idle, stopSelf");
				service.stopSelf();
			}
			break;
		}
		// arg2 equal to 1 marks a message whose task was counted with priority under its what
		// code, so it is released under the same code; all others release a plain task.
		if (msg.arg2 == 1) {
			service.removeTaskWithPriority(service, msg.what);
		} else {
			service.removeTask(service);
		}
	}
}
