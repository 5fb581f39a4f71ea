/*
 * Handles BGService's APK download requests. check streams the URL into the app's download
 * directory, naming the file after the URL's last path segment. It broadcasts progress whenever
 * the whole percentage changes, then a finished intent with the path, name, url, md5, type and
 * version. On failure it sends an error intent with a resource string instead. The service's
 * checking flag drops requests while one runs, and a task stays counted until the finally block.
 */
package com.galtenor.open;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the new APK that an apkverchk intent names and tells the launcher how it went.
 */
final class UpdateChecker {
	final BGService service;
	final Context context;

	UpdateChecker(BGService service, Context context) {
		this.service = service;
		this.context = context;
	}

	static File getDownloadDir(Context context) {
		// The root dir is joined by plain string concatenation, so getAppRootDir must return a
		// path that ends in a separator.
		return new File(GameUtil.getAppRootDir(context) + "download");
	}

	final void check(Intent intent) {
		// A request that arrives while one runs is dropped, not queued.
		if (service.checking) {
			return;
		}
		service.checking = true;
		service.addTask(this);
		String url = intent.getStringExtra("url");
		File dir = getDownloadDir(context);
		String filename = url.substring(url.lastIndexOf('/') + 1);
		try {
			dir.mkdirs();
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(60000);
			connection.setReadTimeout(60000);
			// getContentLength gives -1 when the server sends no length; progress then stays 0 for
			// the whole download.
			long total = connection.getContentLength();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(new File(dir, filename));
			byte[] buffer = new byte[8192];
			long downloaded = 0;
			int lastProgress = -1;
			int length;
			while ((length = in.read(buffer)) != -1) {
				out.write(buffer, 0, length);
				downloaded += length;
				// Example: 4194304 of 8388608 bytes gives 50. Multiplying before dividing keeps
				// whole percents, and long keeps downloaded * 100 from overflowing on large files.
				int progress = total > 0 ? (int) (downloaded * 100 / total) : 0;
				// Sending only on a change limits the broadcasts to at most 101, instead of one
				// per 8 KB read.
				if (progress != lastProgress) {
					lastProgress = progress;
					send(new Intent("com.galtenor.open.download.progress").putExtra("progress", progress));
				}
			}
			out.close();
			in.close();
			connection.disconnect();
			Intent finished = new Intent("com.galtenor.open.download.finished");
			finished.putExtra("filepath", dir.getPath());
			finished.putExtra("filename", filename);
			finished.putExtra("urlpath", url);
			finished.putExtra("md5", intent.getStringExtra("md5"));
			finished.putExtra("type", intent.getStringExtra("type"));
			finished.putExtra("version", intent.getStringExtra("version"));
			send(finished);
		} catch (Exception e) {
			Log.d("BGService", "apk download failed: " + e);
			// Any failure sends the same resource string, whatever the cause; a missing resource
			// would make getString throw inside this catch.
			int id = context.getResources().getIdentifier("lebian_Download_Error", "string",
					context.getPackageName());
			send(new Intent("com.galtenor.open.download.error").putExtra("error",
					context.getResources().getString(id)));
		} finally {
			// Reset in finally, so a failed download doesn't block later requests.
			service.checking = false;
			service.removeTask(this);
		}
	}

	private void send(Intent intent) {
		// setPackage limits delivery to this app's receivers, such as LBMain's DownloadReceiver.
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}
}
