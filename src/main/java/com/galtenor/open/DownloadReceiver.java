/*
 * Broadcast receiver that reacts to three download actions: finished, error and progress. A
 * finished download is checked by main.checkApkIsOk and, for type "apk", offered for install; a
 * failed check clears the stored download info, deletes the file and shows a retry dialog whose
 * buttons hand off to RetryDownloadClickListener and CancelUpdateClickListener. Errors go to
 * GameUtil as message code 3, and progress values reach main's handler as code 11.
 */
package com.galtenor.open;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Message;
import android.util.Log;

import java.io.File;

final class DownloadReceiver extends BroadcastReceiver {

	final LBMain main;

	DownloadReceiver(LBMain main) {
		this.main = main;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals("com.galtenor.open.download.finished")) {
			// Download dialogs are hidden before anything else, so they close even when the game
			// check below returns early.
			main.hideDownloadDialogs();
			// While the game with id "20000" is running, the finished download is left alone: no
			// check, no install prompt and no retry dialog.
			if (main.vm.isGameRunning("20000")) {
				return;
			}
			String folder = intent.getStringExtra("filepath");
			String filename = intent.getStringExtra("filename");
			// The full path joins folder and file name with the platform separator, e.g.
			// "/sdcard/dl" and "a.apk" give "/sdcard/dl/a.apk".
			String fileName = folder + File.separator + filename;
			String urlPath = intent.getStringExtra("urlpath");
			String md5 = intent.getStringExtra("md5");
			String type = intent.getStringExtra("type");
			String version = intent.getStringExtra("version");
			boolean flag = main.checkApkIsOk(type, fileName, md5, version);
			if (flag) {
				Log.d("KXQP", "fileName=" + fileName + ",isNeedUpdate="
						+ main.isNeedUpdate + ", type = " + type);
				// Files of any other type that pass the check get only the log line; no dialog is
				// shown for them.
				if (type.equals("apk")) {
					main.showInstallDialog(type, version, urlPath, 0,
							main.isNeedUpdate, md5);
				}
			} else {
				// On a failed check, every entry in the "excl_lb_kxqp" preferences is cleared and
				// the file is deleted, so neither stored info nor the bad file remains.
				SharedPreferences infoSp = main.getSharedPreferences(
						"excl_lb_kxqp", Context.MODE_MULTI_PROCESS);
				infoSp.edit().clear().commit();
				File file = new File(fileName);
				file.delete();
				String pckName = main.getPackageName();
				String downloadFailed = "lebian_ds_error_dload_failed";
				String doYouWantToRetry = "lebian_do_you_want_to_retry";
				// Dialog texts are looked up by resource name at run time with getIdentifier
				// against this package, so string resources with these names must exist.
				AlertDialog.Builder adBuilder = new AlertDialog.Builder(
						main);
				adBuilder.setTitle(main.getResources().getString(
						main.getResources().getIdentifier(downloadFailed,
								"string", pckName)));
				adBuilder.setMessage(main.getResources().getString(
						main.getResources().getIdentifier(doYouWantToRetry,
								"string", pckName)));
				String okTitle = "lebian_button_ok";
				// The retry button carries the same url, md5, type and version, so a retry repeats
				// exactly the same request.
				adBuilder.setPositiveButton(
						main.getResources().getString(
								main.getResources().getIdentifier(okTitle,
										"string", pckName)),
						new RetryDownloadClickListener(this, urlPath, md5,
								type, version));
				String cancelTitle = "lebian_button_cancel";
				adBuilder.setNegativeButton(main.getResources().getString(
						main.getResources().getIdentifier(cancelTitle,
								"string", pckName)), new CancelUpdateClickListener(
						this));
				AlertDialog dialog = adBuilder.create();
				dialog.show();
			}
		} else if (action.equals("com.galtenor.open.download.error")) {
			// The error text travels as the message object with what=3; the local config is
			// reloaded only when an update was required.
			String errors = intent.getStringExtra("error");
			Message errorMsg = new Message();
			errorMsg.what = 3;
			errorMsg.obj = errors;
			GameUtil.getIntance().sendMessage(errorMsg);
			if (main.isNeedUpdate) {
				main.refreshLocalConfig();
			}
		} else if (action.equals("com.galtenor.open.download.progress")) {
			// Progress defaults to 0 when the extra is missing and is passed to main's handler as
			// arg1 of a what=11 message.
			int progress = intent.getIntExtra("progress", 0);
			Log.d("KXQP", "DownloadCompleteReceiver progress=" + progress);
			Message msg = main.handler.obtainMessage();
			msg.what = 11;
			msg.arg1 = progress;
			main.handler.sendMessage(msg);
		}
	}
}
