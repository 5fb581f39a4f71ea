/*
 * Startup worker that prepares game "20000" and picks what to launch while holding the
 * GameUtil.extractSync lock. It reads the extracted resource path and component name from
 * preferences and parses the matching local config. When resources sit under "/data" and external
 * storage has room, it copies the plugin file there and points savePath at the copy. It then
 * initializes the SDK and calls main.checkHome when no config was found, or main.startGame with
 * the plugin path.
 */
package com.galtenor.open;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;

final class StartupThread extends Thread {
	final LBMain main;

	final VersionManager client;

	StartupThread(LBMain main, VersionManager client) {
		this.main = main;
		this.client = client;
	}

	@Override
	public final void run() {
		// The lock keeps this work from overlapping with any other code that synchronizes on
		// extractSync.
		synchronized (GameUtil.extractSync) {
			try {
				client.conveyGame("20000");
				// MODE_MULTI_PROCESS is used only from Honeycomb on; older releases fall back to
				// MODE_PRIVATE.
				SharedPreferences prefs = main.getSharedPreferences(
						"excl_lb_extractInfo",
						Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE
								: Context.MODE_MULTI_PROCESS);
				String resPath = prefs.getString("resExtracted", null);
				String launchName = prefs.getString("components", null);
				PluginInfo detail = null;
				GameUtil myUtil = GameUtil.getIntance();
				// Both values must be present, otherwise detail stays null and the main activity
				// path is taken below; the config file is resPath + "3rd/config/" + launchName.
				if (resPath != null && launchName != null) {
					String absLocalConfig = resPath + "3rd/config/"
							+ launchName;
					detail = VersionManager.parseLocalConfig(absLocalConfig);
				}

				// sdFree stays 0 without external storage, and that alone disables the copy below.
				long sdFree = 0L;
				if (myUtil.hasExternalStorage()) {
					sdFree = GameUtil.getFreeSpace(Environment
							.getExternalStorageDirectory().toString());
				}

				if (resPath != null && resPath.startsWith("/data") && sdFree > 0L
						&& detail != null && detail.savePath != null) {
					File f = new File(detail.savePath);
					Log.d("KXQP", "detail.savePath=" + detail.savePath
							+ " exists=" + (f.exists()) + " f.len="
							+ f.length() + " sdFree=" + sdFree);
					// The copy needs more free space than the file length plus 1024 bytes; e.g. a
					// 10,000-byte file needs sdFree above 11,024.
					if (f.exists() && (f.length() + 1024L < sdFree)) {
						String pkgName = main.getPackageName();
						StringBuffer buffer = new StringBuffer(Environment
								.getExternalStorageDirectory().toString());
						// The target directory is "<external>/.<package>/game_res/", and the file
						// keeps its own name under "3rd/jar/".
						buffer.append(File.separator).append(".")
								.append(pkgName).append(File.separator)
								.append("game_res/");
						resPath = buffer.toString();
						try {
							// The name is whatever follows the last '/'; with no '/', lastIndexOf
							// gives -1 and the whole path is used.
							String filename = detail.savePath
									.substring(detail.savePath
											.lastIndexOf('/') + 1);
							File target = new File(resPath + "3rd/jar/" + filename);
							target.getParentFile().mkdirs();
							myUtil.copyFile(f, target);
							// savePath is repointed only after a successful copy; if the copy
							// throws, the internal path is kept and the launch still goes ahead.
							detail.savePath = target.getPath();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

				SdkInitializer.initialize();
				if (detail == null) {
					Log.d("KXQP", "start mainActivity");
					main.checkHome();
				} else {
					Log.d("KXQP", "start third party Game");
					main.startGame(detail.savePath);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
