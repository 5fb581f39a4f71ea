/*
 * Runs the launcher screen. onCreate animates the first progress bar, registers for the APK
 * download broadcasts, binds BGService, starts its domain and game-version checks, and then starts
 * StartupThread, on which checkHome runs. checkHome either shows a no-network dialog, shows an
 * update dialog, or posts message 21 so the main-thread handler opens the game. An accepted update
 * is fetched through the apkverchk intent; its progress and result come back as broadcasts and
 * handler messages. The game is always started through openGame, which stops the animation and
 * finishes this activity.
 */
package com.galtenor.open;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.alrivex.fmz.baidu.UnityPlayerActivity;

import java.io.File;
import java.util.Iterator;
import java.util.List;

/**
 * The launcher: shows the first screen, checks the network and the APK update, then starts the
 * game.
 */
public class LBMain extends Activity implements Parcelable {
	/**
	 * Parcelable support carries no state: writeToParcel writes nothing and the Parcel constructor
	 * reads nothing.
	 */
	public static final Parcelable.Creator<LBMain> CREATOR = new LBMainCreator();
	/**
	 * Static so that BGServiceConnection can set it; it is null until the service connects and
	 * again after it disconnects.
	 */
	static BGServiceBinder serviceBinder;

	// seconds that the first screen's progress takes
	final int FIRST_READY_TIME = 3;
	/**
	 * Volatile because it is set on the main thread by openGame and onDestroy and may be polled
	 * from another thread.
	 */
	volatile boolean stopProgress = false;
	int iCount = 0;
	ProgressBar firstProgressBar;
	/**
	 * Takes the apk entry's force flag in checkHome; when true, a download error (message 3) keeps
	 * the launcher on screen instead of opening the game.
	 */
	boolean isNeedUpdate = false;
	ProgressDialog downloadProgress;
	ProgressDialog downloadDialog;
	VersionManager vm;
	private DownloadReceiver receiver;
	private BGServiceConnection connection;

	/**
	 * Main-thread message codes: 3 hides the dialogs, toasts the text in msg.obj and opens the
	 * game unless the update is forced; 11 and 22 set the download and first-screen progress from
	 * arg1; 21 opens the game.
	 */
	final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 3:
				hideDownloadDialogs();
				Toast.makeText(LBMain.this, (String) msg.obj, Toast.LENGTH_LONG).show();
				if (!isNeedUpdate) {
					sendEmptyMessage(21);
				}
				break;
			case 11:
				if (downloadDialog != null) {
					downloadDialog.setProgress(msg.arg1);
				}
				break;
			case 21:
				openGame(new Intent(LBMain.this, UnityPlayerActivity.class));
				break;
			case 22:
				if (firstProgressBar != null) {
					firstProgressBar.setProgress(msg.arg1);
				}
				break;
			}
		}
	};

	public LBMain() {
	}

	LBMain(Parcel in) {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String pkg = getPackageName();
		// Layout and ids are found by name at run time, so the resources must keep these names;
		// getIdentifier returns 0 for a missing one.
		setContentView(getResources().getIdentifier("lebian_main", "layout", pkg));
		firstProgressBar = (ProgressBar) findViewById(getResources().getIdentifier(
				"lebian_first_progress", "id", pkg));
		new Thread(new ProgressAnimationRunnable(this)).start();

		GameUtil util = GameUtil.getIntance();
		// The singletons get the application context, which outlives this activity; GameUtil also
		// receives the handler that accepts the codes above.
		util.setContext(getApplicationContext());
		util.setHandler(handler);
		vm = VersionManager.getInstance();
		vm.setContext(getApplicationContext());

		// Receives the finished, error and progress broadcasts that UpdateChecker sends; onDestroy
		// must unregister it, as it does the binding.
		receiver = new DownloadReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.galtenor.open.download.finished");
		filter.addAction("com.galtenor.open.download.error");
		filter.addAction("com.galtenor.open.download.progress");
		registerReceiver(receiver, filter);
		connection = new BGServiceConnection(this);
		// BIND_AUTO_CREATE creates the service if needed; serviceBinder is filled later, when
		// BGServiceConnection is called back.
		bindService(new Intent(this, BGService.class), connection, Context.BIND_AUTO_CREATE);
		// setPackage turns these action intents into explicit ones aimed at this app's own
		// service.
		startService(new Intent("com.galtenor.open.action.dmchk").setPackage(pkg));
		startService(new Intent("com.galtenor.open.action.gameverchk").setPackage(pkg));

		new StartupThread(this, vm).start();
	}

	@Override
	protected void onDestroy() {
		// Also stops the animation when the activity is destroyed without openGame.
		stopProgress = true;
		unregisterReceiver(receiver);
		unbindService(connection);
		super.onDestroy();
	}

	/**
	 * Resolves a string by name; a missing name yields id 0, and getString then throws
	 * Resources.NotFoundException.
	 */
	private String text(String name) {
		return getResources().getString(getResources().getIdentifier(name, "string", getPackageName()));
	}

	/**
	 * finish removes the launcher, so going back from the game doesn't return to it.
	 */
	private void openGame(Intent intent) {
		stopProgress = true;
		startActivity(intent);
		finish();
	}

	/**
	 * Starts a fresh StartupThread, so the network and update checks run again from the start.
	 */
	void refreshLocalConfig() {
		new StartupThread(this, vm).start();
	}

	// runs on StartupThread
	void checkHome() {
		if (!GameUtil.getIntance().isNetworkConnected(this)) {
			// Dialogs must be built on the UI thread, while this method runs on a worker.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new AlertDialog.Builder(LBMain.this)
							.setTitle(text("lebian_network_title"))
							.setMessage(text("lebian_network_message"))
							.setPositiveButton(text("lebian_button_settings"),
									new WirelessSettingsClickListener(LBMain.this))
							.setNeutralButton(text("lebian_button_retry"), new RefreshClickListener(LBMain.this))
							.setNegativeButton(text("lebian_button_continue"),
									new DelayedMessageClickListener(LBMain.this))
							.setCancelable(false).show();
				}
			});
			return;
		}
		// When the list holds several apk entries, the last one wins.
		UpdateInfo apk = null;
		List list = vm.queryUpdateInfo(null);
		Iterator iterator = list.iterator();
		while (iterator.hasNext()) {
			UpdateInfo info = (UpdateInfo) iterator.next();
			if (info.type.equals("apk")) {
				apk = info;
			}
		}
		// Stays 0 if the package lookup fails, which makes any listed apk version count as newer.
		int installed = 0;
		try {
			installed = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.d("KXQP", "checkHome installed=" + installed + ", apk=" + (apk == null ? null : apk.version));
		// version must be a decimal integer string, or parseInt throws NumberFormatException.
		// Example: a version of 12 with 11 installed shows the dialog; 11 with 11 installed falls
		// through to message 21.
		if (apk != null && Integer.parseInt(apk.version) > installed) {
			isNeedUpdate = apk.force;
			// A true sdkUpdate flag suppresses only an unforced update; a forced one always
			// prompts.
			boolean noPrompt = getSharedPreferences("excl_lb_prompt", Context.MODE_PRIVATE)
					.getBoolean("sdkUpdate", false);
			if (apk.force || !noPrompt) {
				final UpdateInfo update = apk;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showUpdateDialog(update);
					}
				});
				// No message 21 here: what follows depends on the dialog's buttons.
				return;
			}
		}
		handler.sendEmptyMessage(21);
	}

	/**
	 * Builds the prompt. The dialog is cancelable only when the update is forced. A forced update
	 * adds retry and cancel buttons. An unforced one adds a no-prompt checkbox and a cancel that
	 * goes through DismissDelayedMessageClickListener.
	 */
	private void showUpdateDialog(UpdateInfo update) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(text("lebian_update_title"))
				.setMessage(String.format(text("lebian_update_message"), update.version))
				.setPositiveButton(text("lebian_button_ok"), new UpdateConfirmClickListener(this,
						update.url, update.md5, update.type, update.version))
				.setOnKeyListener(new BackKeyListener(this, update.force))
				.setCancelable(update.force);
		if (update.force) {
			builder.setNeutralButton(text("lebian_button_retry"), new DismissRefreshClickListener(this));
			builder.setNegativeButton(text("lebian_button_cancel"), new DismissExitClickListener(this));
		} else {
			CheckBox noPrompt = new CheckBox(this);
			noPrompt.setText(text("lebian_update_no_prompt"));
			noPrompt.setOnCheckedChangeListener(new UpdatePromptCheckListener(this));
			builder.setView(noPrompt);
			builder.setNegativeButton(text("lebian_button_cancel"), new DismissDelayedMessageClickListener(this));
		}
		showOnlyBackCancels(builder);
	}

	/**
	 * Copies the extracted game's gid into runningGameId in the multi-process gameInfo
	 * preferences, where CheckRunnable reads it to tell that the game is running. It then opens
	 * the game with GameUtil's parameters for savePath.
	 */
	void startGame(String savePath) {
		String gameId = getSharedPreferences("excl_lb_extractInfo", Context.MODE_MULTI_PROCESS)
				.getString("gid", null);
		// commit writes synchronously, so the value is stored before the game activity starts; a
		// missing gid stores null.
		getSharedPreferences("excl_lb_gameInfo", Context.MODE_MULTI_PROCESS).edit()
				.putString("runningGameId", gameId).commit();
		Intent intent = new Intent(this, UnityPlayerActivity.class);
		intent.putExtras(GameUtil.getIntance().getParam(savePath));
		openGame(intent);
	}

	/**
	 * Clears the APKs that ApkFileFilter matches in the download dir. It then has BGService fetch
	 * the new one through apkverchk and shows a 0 to 100 progress dialog that message 11 updates.
	 */
	void downLoadNewApk(String url, String md5, String type, String version) {
		File[] apks = UpdateChecker.getDownloadDir(this).listFiles(new ApkFileFilter(this));
		// listFiles returns null when the directory doesn't exist yet, so nothing is deleted then.
		if (apks != null) {
			for (int i = 0; i < apks.length; i++) {
				apks[i].delete();
			}
		}
		Intent intent = new Intent("com.galtenor.open.action.apkverchk").setPackage(getPackageName());
		intent.putExtra("url", url);
		intent.putExtra("md5", md5);
		intent.putExtra("type", type);
		intent.putExtra("version", version);
		startService(intent);

		downloadDialog = new ProgressDialog(this);
		downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		downloadDialog.setTitle(text("lebian_downloading"));
		downloadDialog.setMessage(text("lebian_please_wait"));
		downloadDialog.setMax(100);
		// Not cancelable, so it goes away only through hideDownloadDialogs.
		downloadDialog.setCancelable(false);
		downloadDialog.show();
	}

	void hideDownloadDialogs() {
		if (downloadProgress != null && downloadProgress.isShowing()) {
			downloadProgress.hide();
		}
		if (downloadDialog != null && downloadDialog.isShowing()) {
			downloadDialog.hide();
		}
	}

	/**
	 * type and version don't affect the result; the digests are compared ignoring case, and a null
	 * digest from computeFileMd5 fails the check.
	 */
	boolean checkApkIsOk(String type, String file, String md5, String version) {
		String real = GameUtil.getIntance().computeFileMd5(file);
		Log.d("KXQP", "checkApkIsOk file=" + file + ", md5=" + real + ", expected=" + md5);
		return real != null && real.equalsIgnoreCase(md5);
	}

	void showInstallDialog(String type, String version, String url, int mode, boolean force, String md5) {
		// Rebuilds the name UpdateChecker saved under, the URL's last path segment. Example:
		// a/b/c.apk gives download/c.apk.
		final File apk = new File(UpdateChecker.getDownloadDir(this), url.substring(url.lastIndexOf('/') + 1));
		showOnlyBackCancels(new AlertDialog.Builder(this)
				.setTitle(text("lebian_install_title"))
				.setMessage(String.format(text("lebian_install_message"), version))
				.setPositiveButton(text("lebian_button_ok"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
				})
				.setNegativeButton(text("lebian_button_cancel"), force
						? new DismissRefreshExitClickListener(this)
						: new DismissDelayedMessageClickListener(this))
				.setOnKeyListener(new BackKeyListener(this, force))
				.setCancelable(force));
	}

	// back, when the dialog allows it, starts over through BackKeyListener; a touch outside does nothing
	private void showOnlyBackCancels(AlertDialog.Builder builder) {
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
}
