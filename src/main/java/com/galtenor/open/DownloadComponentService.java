/*
 * Downloads game components and reports on them. handleIntent reads a request from an Intent; when
 * it carries a game id, the request is recorded in the static downloadMap and a DownloadTask
 * thread is started. A request with no game id starts a DownloadCheckThread instead. downloadFile
 * streams the file with HTTP range resume, broadcasting progress and sending milestones through
 * sendStatistics. A partial wake lock and alarm 5 start when downloadMap gets its first entry.
 * startNextPendingDownload later launches the next eligible pendingMap entry, or cancels alarm 5
 * when none remains. The maps and downloadCanceled are static, shared by every instance and
 * thread, and guarded by synchronizing on the maps.
 */
package com.galtenor.open;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StatFs;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class DownloadComponentService extends ServiceBase {
	TaskCallback callback;

	private final int periodMillis = 300000; // 5min
	Context context;
	/**
	 * Volatile so that a cancel set in handleIntent is seen by running download threads, which
	 * check it after each buffer write. While it is set, handleIntent ignores every request, and
	 * only resetDownloadCanceled clears it.
	 */
	static volatile boolean downloadCanceled = false;
	/**
	 * Maps game id to the PluginInfo of a download in progress. Its monitor also serializes the
	 * byte-count broadcasts and publishError, and an id present here makes handleIntent return
	 * early and startNextPendingDownload drop the pending entry.
	 */
	static final Map downloadMap = new HashMap();
	/**
	 * Maps game id to the PluginInfo of a download waiting to start; startNextPendingDownload
	 * prunes it and removes the entry it launches.
	 */
	static final Map pendingMap = new HashMap();
	/**
	 * Game ids for which a repeated non-check request on a running download republishes progress
	 * 99.
	 */
	static final HashSet errorGameIds = new HashSet();
	int failCount = 0;
	/**
	 * One partial wake lock shared by all instances, acquired when downloadMap goes from empty to
	 * one entry and released through releaseWakeLock.
	 */
	static PowerManager.WakeLock wakeLock = null;

	public DownloadComponentService(TaskCallback callbackInterface,
			Context context) {
		super(context);
		this.context = context;
		callback = callbackInterface;
	}

	static {
		// Runs once when the class loads; upgradeByPatch is implemented in this library, and the
		// class fails to load if the library cannot be found.
		System.loadLibrary("applypatch");
	}

	/**
	 * Field initializers run after super(context) but before the constructor body, so this handler
	 * is built before context and callback are assigned.
	 */
	Handler handler = new DownloadHandler(this);

	/**
	 * downloadFile uses action 1 when a fresh download starts and action 3 with a percentage
	 * milestone.
	 */
	final void reportDownloadResult(int action, int result, String md5,
			boolean auto) {
		sendStatistics(action, result, md5, auto, null);
	}

	/**
	 * The JSON payload is Base64-encoded, URL-encoded and put in the query string as data, so the
	 * POST has no body. The call blocks the calling thread until the response arrives, and any
	 * failure is logged and swallowed, so statistics never abort a download.
	 */
	private void sendStatistics(int action, int result, String md5,
			boolean auto, Map map) {
		try {
			VersionManager vm = VersionManager.getInstance();

			// A non-empty spare domain replaces the default host but keeps the same script path.
			String sparedomain = GameUtil.getSpareDomain(context);
			String urlstr = "https://statistics.example/sdkstatistics.php";
			if (sparedomain != null && sparedomain.length() > 0) {
				urlstr = "https://" + sparedomain + "/sdkstatistics.php";
			}

			StringBuilder url = new StringBuilder(urlstr)
					.append("?action=" + action);

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("chid", GameUtil.getIntance().getApkMainCh());
			jsonObject.put("md5", md5);
			String userid = vm.getUid();
			if (userid != null) {
				jsonObject.put("uid", userid);
			}
			// Action 2 sends auto, the version as gver, and pkg and cpmeta when a map is given;
			// action 3 sends the milestone. Any other action sends only chid, md5 and uid.
			if (action == 2) {
				jsonObject.put("auto", auto);
				jsonObject.put("gver", result);
				if (map != null) {
					jsonObject.put("pkg", map.get("pkg"));
					jsonObject.put("cpmeta", map.get("cpmeta"));
				}
			}
			if (action == 3) {
				jsonObject.put("progress", result);
			}

			// Base64.DEFAULT inserts line breaks, which URLEncoder then escapes along with the
			// other reserved characters.
			String data = Base64.encodeToString(jsonObject.toString()
					.getBytes(), Base64.DEFAULT);
			url.append("&data=" + URLEncoder.encode(data, "UTF-8"));
			HttpPost httpPost = new HttpPost(url.toString());
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(httpPost);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String strResult = EntityUtils.toString(httpResponse
						.getEntity());
				Log.d("DownloadComponentService",
						"notifyDlResult result:" + strResult
								+ ", response = " + httpResponse);
			} else {
				Log.d("DownloadComponentService",
						"notifyDlResult error getStatusCode:"
								+ httpResponse.getStatusLine().getStatusCode());
			}
			httpClient.getConnectionManager().shutdown();
		} catch (Exception e) {
			Log.d("DownloadComponentService", "notifyDlResult HttpPost Exception:");
			e.printStackTrace();
		}
	}

	/**
	 * Sends action 2 with the installed version in place of a result code.
	 */
	static void reportDownloadSuccess(DownloadComponentService service,
			int version, String md5, boolean auto, Map map) {
		service.sendStatistics(2, version, md5, auto, map);
	}

	static void postProgress(DownloadComponentService service, String gameId,
			int progress, String version, String level, String pkg) {
		service.publishProgress(gameId, progress, version, level, pkg);
	}

	/**
	 * Runs on the calling thread and resumes from the length of an existing file. Checked
	 * exceptions pass through rethrow unchanged, so callers receive the original IOException types
	 * even though none is declared.
	 */
	static void downloadFile(DownloadComponentService service, String urlPath,
			String filePath, String gameId, String version, String level,
			boolean auto, String gameLib, String md5) {
		try {
			byte[] buffer = new byte[1024];
			int downloaded = 0;
			File file = new File(filePath);
			URL url = new URL(urlPath);
			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
			connection.setConnectTimeout(60000);
			connection.setReadTimeout(60000);
			connection.setRequestProperty("Accept-Encoding", "identity");
			// An existing file is treated as a partial download, and its length becomes the resume
			// offset.
			if (file.exists()) {
				// resume a partial download
				downloaded = (int) file.length();
				connection.setRequestProperty("Range", "bytes=" + downloaded
						+ "-");
				// Without a 206 answer, a second plain request is used only for its
				// Content-Length. If the local file already has that many bytes, progress 95 is
				// published; otherwise the file is deleted and an error is broadcast. In both
				// cases nothing is read.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
					connection.disconnect();
					HttpURLConnection fullConnection = (HttpURLConnection) url
							.openConnection();
					fullConnection.setRequestProperty("Accept-Encoding",
							"identity");
					if (downloaded == fullConnection.getContentLength()) {
						service.publishProgress(gameId, 95, version, level,
								gameLib);
					} else {
						file.delete();
						int identifier = service.baseContext.getResources()
								.getIdentifier("lebian_Download_Error",
										"string",
										service.baseContext.getPackageName());
						service.publishError(gameId, service.baseContext
								.getResources().getString(identifier));
					}
					fullConnection.disconnect();
					return;
				}
			} else {
				file.getParentFile().mkdirs();
			}
			// A 206 Content-Length counts only the remaining bytes, so adding the offset gives the
			// full size; for example, 400 bytes on disk plus 600 remaining gives total 1000.
			int total = connection.getContentLength() + downloaded;
			try (BufferedInputStream in = new BufferedInputStream(
					connection.getInputStream());
					RandomAccessFile randomAccessFile = new RandomAccessFile(file,
							"rw")) {
				// Writing starts at the offset, so bytes already on disk are kept.
				randomAccessFile.seek(downloaded);
				// Only a fresh download sets startDownload and sends action 1; publishProgress
				// removes the flag again at 100. From Honeycomb on, MODE_MULTI_PROCESS lets other
				// processes read the flag.
				if (downloaded == 0) {
					service.getSharedPreferences("excl_lb_gameInfo",
							Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE
									: Context.MODE_MULTI_PROCESS).edit()
							.putBoolean("startDownload", true).commit();
					service.reportDownloadResult(1, 0, md5, auto);
				}
				int lastProgress = 0;
				int length;
				while ((length = in.read(buffer)) != -1) {
					downloaded += length;
					randomAccessFile.write(buffer, 0, length);
					// The check comes after the write, so the file keeps every byte read and a
					// later request resumes from there. Breaking out of the loop returns normally,
					// with no error sent.
					if (downloadCanceled) {
						Log.d("DownloadComponentService",
								"downloadFile canceled gameId " + gameId);
						break;
					}
					// the download covers the first 90% of the progress
					int progress = (int) ((float) downloaded / total * 100.0F * 0.9F);
					if (progress != lastProgress) {
						// Thresholds are tested from 80 down, so only the highest one crossed is
						// sent. A jump from 15 to 45 reports 40, and 20 is never sent.
						if (lastProgress < 80 && progress >= 80) {
							service.reportDownloadResult(3, 80, md5, auto);
						} else if (lastProgress < 60 && progress >= 60) {
							service.reportDownloadResult(3, 60, md5, auto);
						} else if (lastProgress < 40 && progress >= 40) {
							service.reportDownloadResult(3, 40, md5, auto);
						} else if (lastProgress < 20 && progress >= 20) {
							service.reportDownloadResult(3, 20, md5, auto);
						}
						// Sent only when the integer percentage changes, so there are at most
						// about 91 of these per download.
						service.publishProgress(gameId, progress, version, level,
								gameLib);
					}
					// Unlike progress, the byte count is broadcast after every 1024-byte buffer.
					// Holding the downloadMap monitor keeps it from interleaving with
					// publishError.
					synchronized (downloadMap) {
						Intent intent = new Intent(
								service.baseContext.getPackageName()
										+ ".action.downloadcomponent.downloaded");
						intent.putExtra("gameid", gameId);
						intent.putExtra("downloaded", downloaded);
						service.sendBroadcast(intent);
					}
					lastProgress = progress;
				}
			} finally {
				// Runs after try-with-resources has closed the stream and file, even when reading
				// throws.
				connection.disconnect();
			}
		} catch (Throwable t) {
			throw DownloadComponentService.<RuntimeException> rethrow(t);
		}
	}

	/**
	 * setPackage limits the broadcast to this app. Progress 100 also clears the startDownload flag
	 * set by downloadFile.
	 */
	void publishProgress(String gameId, int progress, String version,
			String level, String pkg) {
		Log.d("DownloadComponentService", "publishProgress progress:" + progress
				+ " gameId:" + gameId + " version:" + version + " level:"
				+ level + " pkg:" + pkg);
		Intent intent = new Intent(
				"com.galtenor.open.action.downloadcomponent.progress");
		intent.setPackage(baseContext.getPackageName());
		intent.putExtra("gameid", gameId);// 游戏id
		intent.putExtra("progress", progress);// 0~100
		intent.putExtra("version", version);
		intent.putExtra("level", level);
		intent.putExtra("pkg", pkg);
		sendBroadcast(intent);
		if (progress == 100) {
			SharedPreferences sp = getSharedPreferences("excl_lb_gameInfo",
					Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE
							: Context.MODE_MULTI_PROCESS);
			sp.edit().remove("startDownload").commit();
		}
	}

	/**
	 * Copies the config at oldFile to newFile, with savePath stripped of its last extension, so
	 * /x/3rd/a.jar becomes /x/3rd/a. While the game runs, the path moves into /3rd/ready/. Any
	 * existing newFile is deleted first, and oldFile is deleted only when newFile exists
	 * afterwards.
	 */
	static void updateCfgFile(String oldFile, String newFile) {
		try {
			VersionManager vm = VersionManager.getInstance();

			File file = new File(newFile);
			if (!file.exists()) {
				file.getParentFile().mkdirs();
			} else {
				file.delete();
			}
			PluginInfo pluginInfo = VersionManager.parseLocalConfig(oldFile);
			// A savePath with no dot makes substring throw; the catch below logs it and oldFile
			// stays in place.
			String path = pluginInfo.savePath.substring(0,
					pluginInfo.savePath.lastIndexOf('.'));
			if (vm.isGameRunning(pluginInfo.gameId)) {
				path = path.replace("/3rd/", "/3rd/ready/");
			}
			pluginInfo.savePath = path;
			Log.d("DownloadComponentService", "updateCfgFile dstFile = "
					+ newFile + ",savePath = " + pluginInfo.savePath);
			VersionManager.writeConfigFile(newFile, pluginInfo, false);

			if (file.exists()) {
				File delfile = new File(oldFile);
				delfile.delete();
			}
		} catch (Exception e) {
			Log.e("DownloadComponentService", "writeToFile Exception");
			e.printStackTrace();
		}

	}

	final void publishError(String gameId, String error) {
		// Holding the downloadMap monitor keeps this broadcast from interleaving with the
		// byte-count broadcasts sent by downloadFile.
		synchronized (downloadMap) {
			Log.d("DownloadComponentService", "publishError gameId:" + gameId
					+ ", error=" + error);
			Intent intent = new Intent(baseContext.getPackageName()
					+ "com.galtenor.open.downloadcomponent.error");
			intent.putExtra("gameid", gameId);
			intent.putExtra("error", error);
			sendBroadcast(intent);
		}
	}

	/**
	 * Tests the bit of value 4: flag 6 gives true and flag 3 gives false. When it is set,
	 * handleIntent clears wifiOnly and startNextPendingDownload keeps the entry on a mobile
	 * network.
	 */
	static boolean hasFlag(int flag) {
		return (flag & 4) != 0;
	}

	/**
	 * The reference is cleared only when the lock was held, so a lock that is not held stays
	 * referenced.
	 */
	static void releaseWakeLock() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	public native boolean upgradeByPatch(String oldfile, String newfile,
			String pathfile, String oldmd5, String newmd5, int ignoreForce);

	/**
	 * Id 5 repeats every 20 s, id 6 every 8 h, and any other id every 10 min. Cancelling the
	 * matching PendingIntent first replaces an earlier schedule for the same id. The delivered
	 * intent carries alarmcheck and alarmid but no game id.
	 */
	final void startAlarm(int id) {
		Log.d("DownloadComponentService", "startAlarm " + id);
		long interval = 10 * 60 * 1000;
		if (id == 5) {
			interval = 20 * 1000;
		} else if (id == 6) {
			interval = 8 * 3600 * 1000;
		}
		Intent intent = new Intent("com.galtenor.open.action.gameverchk");
		intent.setPackage(baseContext.getPackageName());
		intent.putExtra("alarmcheck", true);
		intent.putExtra("alarmid", id);
		PendingIntent pendingIntent = PendingIntent.getService(context, id,
				intent, 0);
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
				System.currentTimeMillis() + interval, interval, pendingIntent);
	}

	/**
	 * Returns false, the flag's new value.
	 */
	static boolean resetDownloadCanceled() {
		downloadCanceled = false;
		return false;
	}

	/**
	 * Under the pendingMap lock, entries that cannot start now are removed: those without bit 4 on
	 * a mobile network, those whose directory has less free space than their size, and those
	 * already downloading. The first survivor in HashMap iteration order is started by a service
	 * intent and removed; if none survives, alarm 5 is cancelled.
	 */
	static void startNextPendingDownload(DownloadComponentService service) {
		Log.d("DownloadComponentService", "pendingMap.size="
				+ pendingMap.size());
		synchronized (pendingMap) {
			boolean mobile = service.isMobileNetwork();
			PluginInfo next = null;
			Iterator iterator = pendingMap.entrySet().iterator();
			while (iterator.hasNext()) {
				PluginInfo value = (PluginInfo) ((Map.Entry) iterator.next())
						.getValue();
				if (mobile && !hasFlag(value.flag)) {
					iterator.remove();
					continue;
				}
				File parentFile = new File(value.savePath).getParentFile();
				// The directory is created before its free space is measured, so the measurement
				// works on first use.
				parentFile.mkdirs();
				if (GameUtil.getFreeSpace(parentFile) < value.size) {
					Log.d("DownloadComponentService", "left="
							+ GameUtil.getFreeSpace(parentFile)
							+ ", value.size=" + value.size);
					iterator.remove();
					continue;
				}
				// Locks are taken as pendingMap, then downloadMap; taking them in the reverse
				// order elsewhere could deadlock.
				synchronized (downloadMap) {
					if (downloadMap.containsKey(value.gameId)) {
						iterator.remove();
						continue;
					}
				}
				// the first eligible entry is started
				if (next == null) {
					next = value;
				}
			}
			if (next != null) {
				// Everything from jar/ on is replaced: savePath /s/.p/jar/a.jar with gameLib a
				// gives /s/.p/downloading/a.cfg. A savePath without jar/ makes substring throw.
				String cfgPath = next.savePath.substring(0,
						next.savePath.indexOf("jar/"))
						+ "downloading/" + next.gameLib + ".cfg";
				// An existing cfg is kept, so a resumed download keeps its earlier record.
				if (!new File(cfgPath).exists()) {
					VersionManager.writeConfigFile(cfgPath, next);
				}
				Intent intent = new Intent(
						"com.galtenor.open.action.gameverchk");
				intent.setPackage(service.baseContext.getPackageName());
				intent.putExtra("gameid", next.gameId);
				intent.putExtra("version", next.version);
				intent.putExtra("level", next.level);
				intent.putExtra("forceUpdate", next.gfup);
				intent.putExtra("gamename", next.gameName);
				intent.putExtra("gamelib", next.gameLib);
				intent.putExtra("urlpath", next.url);
				intent.putExtra("savePath", next.savePath);
				intent.putExtra("patch", next.patch);
				intent.putExtra("omd5", next.omd5);
				intent.putExtra("nmd5", next.nmd5);
				intent.putExtra("dmd5", next.dmd5);
				intent.putExtra("autodl", next.adl);
				intent.putExtra("flag", next.flag);
				Log.d("DownloadComponentService", "start an autodownload "
						+ next.gameId + ", dmd5=" + next.dmd5);
				service.baseContext.startService(intent);
				pendingMap.remove(next.gameId);
			} else {
				Log.d("DownloadComponentService", "cancelAlarm 5");
				// This matches the PendingIntent from startAlarm(5): same action, package and
				// request code 5. Intent matching ignores extras, so the differing extras do not
				// matter.
				Intent intent = new Intent(
						"com.galtenor.open.action.gameverchk");
				intent.setPackage(service.baseContext.getPackageName());
				intent.putExtra("alarmcheck", true);
				PendingIntent pendingIntent = PendingIntent.getService(
						service.context, 5, intent, 0);
				((AlarmManager) service.context
						.getSystemService(Context.ALARM_SERVICE))
						.cancel(pendingIntent);
			}
		}
	}

	/**
	 * Returns false when nothing is connected or the lookup throws, so having no connection counts
	 * as not mobile.
	 */
	final boolean isMobileNetwork() {
		try {
			NetworkInfo active = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))
					.getActiveNetworkInfo();
			if (active != null && active.isConnected()) {
				return active.getType() == ConnectivityManager.TYPE_MOBILE;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	// 1 = wifi, 2 = mobile
	static int networkType = 1;
	private static String cachedPath = null;

	/**
	 * Removes every downloadstatus element from userinfo.cfg by writing the remaining text to a
	 * .tmp file and renaming it over the original. A missing file means there is nothing to clear.
	 */
	void clearDownloadStatus() {
		String filePath = getStorageDir() + "game_res/userinfo.cfg";
		File file = new File(filePath);
		Log.d("DownloadComponentService", "clearDownloadStatus");
		if (!file.exists()) {
			return;
		}

		try {
			String tempfilePath = filePath.replace(".cfg", ".tmp");
			File tempFile = new File(tempfilePath);
			StringBuilder data = new StringBuilder();
			if (tempFile.exists()) {
				tempFile.delete();
				tempFile.createNewFile();
			} else {
				tempFile.createNewFile();
			}

			InputStream in = null;
			OutputStream out = null;
			try {
				in = new FileInputStream(file);
				byte[] readbuff = new byte[1024];
				int length = 0;
				while ((length = in.read(readbuff)) > 0) {
					data.append(new String(readbuff, 0, length, "UTF-8"));
				}

			} finally {
				in.close();
			}
			// The search restarts at index1 because the later text has shifted left. Deleting up
			// to index2 + 2 also drops the character after '>', normally the newline
			// saveDownloadStatus writes. If no '>' follows, delete throws and the file is left
			// unchanged.
			int index1 = data.indexOf("<info downloadstatus=");
			while (index1 >= 0) {
				int index2 = data.indexOf(">", index1 + 1);
				data.delete(index1, index2 + 2);
				index1 = data.indexOf("<info downloadstatus=", index1);
			}
			try {
				out = new FileOutputStream(tempFile);
				RandomAccessFile randomAccessFile = new RandomAccessFile(
						tempFile, "rw");
				randomAccessFile.write(data.toString().getBytes());
				randomAccessFile.close();
			} finally {
				out.close();
			}
			// The original is replaced only after the full content has been written to the
			// temporary file.
			tempFile.renameTo(file);
		} catch (Exception e) {
			// the status file is best effort
		}
	}

	static void startCheckListAlarm(DownloadComponentService service) {
		service.startAlarm(6);
	}

	static long getNextTimeOpen(DownloadComponentService service) {
		return service.getSharedPreferences("excl_lb_soUpdate",
				Context.MODE_PRIVATE).getLong("NextTimeOpen", -1L);
	}

	/**
	 * Prefers a hidden /.<package>/ folder on mounted external storage. If external storage has
	 * under 10 MiB free and the data partition has over 20 MiB free, it uses /data/data/<package>/
	 * instead; otherwise it stays external.
	 */
	private String getStorageDir() {
		String storageDir;
		String pkgName = baseContext.getPackageName();

		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			storageDir = Environment.getExternalStorageDirectory().toString()
					+ "/." + pkgName + "/";
			File fileDir = Environment.getExternalStorageDirectory();
			StatFs statfs = new StatFs(fileDir.getPath());
			long blockSize = statfs.getBlockSize();
			long blocks = statfs.getAvailableBlocks();
			// The product is computed in long, so large volumes do not overflow.
			long availableSize = blocks * blockSize;
			if (availableSize < 10 * 1024 * 1024) {
				fileDir = Environment.getDataDirectory();
				statfs = new StatFs(fileDir.getPath());
				blockSize = statfs.getBlockSize();
				blocks = statfs.getAvailableBlocks();
				availableSize = blocks * blockSize;
				if (availableSize > 20 * 1024 * 1024) {
					storageDir = "/data/data/" + pkgName + "/";
				}
			}
		} else {
			storageDir = "/data/data/" + pkgName + "/";
		}
		return storageDir;
	}

	static int resetFailCount(DownloadComponentService service) {
		service.failCount = 0;
		return 0;
	}

	/**
	 * The element is inserted before the last </userinfo>, or appended when that tag is missing or
	 * at position 0. A missing file gets only the element. If game_res does not exist,
	 * createNewFile throws and nothing is saved.
	 */
	final void saveDownloadStatus(int status) {
		String filePath = getStorageDir() + "game_res/userinfo.cfg";
		File file = new File(filePath);
		Log.d("DownloadComponentService", "saveDownloadStatus status = "
				+ status);
		try {
			String tempfilePath = filePath.replace(".cfg", ".tmp");
			File tempFile = new File(tempfilePath);
			StringBuilder data = new StringBuilder();
			if (tempFile.exists()) {
				tempFile.delete();
				tempFile.createNewFile();
			} else {
				tempFile.createNewFile();
			}
			if (!file.exists()) {
				data.append("<info downloadstatus=\"" + status + "\"/>\n");
			} else {
				InputStream in = null;
				try {
					in = new FileInputStream(file);
					byte[] readbuff = new byte[1024];
					int length = 0;
					while ((length = in.read(readbuff)) > 0) {
						data.append(new String(readbuff, 0, length, "UTF-8"));
					}

				} finally {
					in.close();
				}

				String dataStr = data.toString();
				int index = dataStr.lastIndexOf("</userinfo>");
				if (index > 0)
					data.insert(index, "<info downloadstatus=\"" + status
							+ "\"/>\n");
				else
					data.append("<info downloadstatus=\"" + status + "\"/>\n");
			}

			OutputStream out = null;
			try {
				out = new FileOutputStream(tempFile);
				RandomAccessFile randomAccessFile = new RandomAccessFile(
						tempFile, "rw");
				randomAccessFile.write(data.toString().getBytes());
				randomAccessFile.close();
			} finally {
				out.close();
			}
			tempFile.renameTo(file);
		} catch (Exception e) {
			// the status file is best effort
		}
	}

	/**
	 * Parses the request on the caller's thread; the network and file work happens only on the
	 * threads it starts.
	 */
	public final void handleIntent(Intent intent) {
		String urlPath = intent.getStringExtra("urlpath");
		String savePath = intent.getStringExtra("savePath");
		String gameId = intent.getStringExtra("gameid");
		String gameLib = intent.getStringExtra("gamelib");
		String gameName = intent.getStringExtra("gamename");
		boolean patch = intent.getBooleanExtra("patch", false);
		String oldMd5 = intent.getStringExtra("omd5");
		String nMd5 = intent.getStringExtra("nmd5");
		String destMd5 = intent.getStringExtra("dmd5");
		String version = intent.getStringExtra("version");
		String level = intent.getStringExtra("level");
		String forceUpdate = intent.getStringExtra("forceUpdate");
		int flag = intent.getIntExtra("flag", 0);
		boolean autoDownload = intent.getBooleanExtra("autodl", false);
		boolean check = intent.getBooleanExtra("check", false);

		boolean wifiOnly = !hasFlag(flag);
		// Cancel is sticky: once it is true, no later intent can clear it.
		if (!downloadCanceled)
			downloadCanceled = intent.getBooleanExtra("canceldownloading",
					false);
		boolean checkPeriod = intent.getBooleanExtra("checkPeriod", false);
		boolean alarmcheck = intent.getBooleanExtra("alarmcheck", false);
		int alarmid = intent.getIntExtra("alarmid", 0);

		if (!downloadCanceled) {
			GameUtil instance = GameUtil.getIntance();
			VersionManager vm = VersionManager.getInstance();

			Log.d("DownloadComponentService", "gameId:" + gameId + " check:"
					+ check + " gameLib:" + gameLib + " url:" + urlPath
					+ "  savePath:" + savePath + " dmd5:" + destMd5
					+ " autodl:" + autoDownload + " alarmId:" + alarmid);

			if (gameId != null) {
				synchronized (downloadMap) {
					// A repeated manual request switches the running entry to manual and takes its
					// flag; an automatic request changes nothing. In both cases no second thread
					// starts.
					if (downloadMap.containsKey(gameId)) {
						Log.d("DownloadComponentService", "already in map "
								+ gameId);
						if (!autoDownload) {
							PluginInfo info = (PluginInfo) downloadMap
									.get(gameId);
							info.adl = autoDownload;
							info.flag = flag;
						}
						if (!check) {
							// The lock on errorGameIds is nested inside the downloadMap lock.
							synchronized (errorGameIds) {
								if (errorGameIds.contains(gameId)) {
									publishProgress(gameId, 99, version,
											level, gameLib);
								}
							}
						}
						return;
					}
					// For the first entry, any leftover wake lock is replaced before a new one is
					// acquired, and the 20-second alarm 5 starts.
					if (downloadMap.size() == 0) {
						PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
						if (wakeLock != null) {
							wakeLock.release();
							wakeLock = null;
						}
						wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
								"DownloadComponentService");
						wakeLock.acquire();
						startAlarm(5);
					}
					PluginInfo info = new PluginInfo(gameId, gameLib, gameName,
							urlPath, savePath, null, 0L, version, level,
							"1", forceUpdate, patch, oldMd5, nMd5, destMd5,
							autoDownload, flag);
					downloadMap.put(gameId, info);
					Log.d("DownloadComponentService", "put into downloadMap "
							+ gameId);
				}

				ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo active = manager.getActiveNetworkInfo();
				// The type is recorded for every new download.
				if (active != null && active.isConnected()) {
					if (active.getType() == ConnectivityManager.TYPE_WIFI) {
						networkType = 1;
					} else if (active.getType() == ConnectivityManager.TYPE_MOBILE) {
						networkType = 2;
					}
				}
				// Stale status elements are removed before the download thread can write a new
				// one.
				clearDownloadStatus();
				Thread thread = new Thread(new DownloadTask(
						DownloadComponentService.this, savePath, gameLib,
						wifiOnly, urlPath, gameId, version, level, autoDownload,
						patch, nMd5, destMd5, instance, oldMd5, vm));
				thread.start();
			} else {
				Thread thread = new DownloadCheckThread(
						DownloadComponentService.this, vm, alarmcheck, alarmid,
						check, checkPeriod);
				thread.start();
			}
		}
	}

	/**
	 * Built during field initialization, before context and callback are set, like handler.
	 */
	final Runnable checkRunnable = new CheckRunnable(
			DownloadComponentService.this);

	// lets checked exceptions pass through without being declared
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(
			Throwable thrown) throws T {
		throw (T) thrown;
	}
}
