/*
 * Manages downloadable plugin jars for the host app. It asks remote endpoints for a spare domain,
 * SDK update info, a user id and the list of plugins to fetch, parses each XML reply with a pull
 * parser, and records the results in SharedPreferences. On disk, each plugin is described by an
 * XML .cfg file under game_res/3rd/ (config, downloading, ready/config) on external storage or
 * under /data/data/<pkg>; parseLocalConfig reads these files and writeConfigFile writes them.
 * conveyGame and conveyAll move finished plugins from the ready area into the live area,
 * dex-optimise them and delete copies on the other storage root, with a marker file that
 * isConveying reports. setContext must be called before any method that touches context.
 */
package com.galtenor.open;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.galtenor.kxqp.sdk.GameSdk;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Process-wide singleton; every instance method reads the Context stored by setContext, so calls
 * made before it would dereference a null context.
 */
public final class VersionManager {
	private final String tag = "VersionManager";
	
	/**
	 * Created lazily by getInstance and never replaced afterwards.
	 */
	private static VersionManager single = null;
	private Context context = null;
	/**
	 * Cached user id, filled by getUid from preferences or from the server; null means not known
	 * yet.
	 */
	private String uid = null;
	/**
	 * Monitor for getUid, so that only one thread at a time checks, loads or requests the uid, and
	 * concurrent first callers wait for a single request.
	 */
	private Object uidLock = new Object();
	
	/**
	 * Synchronized so that two threads racing on the first call cannot each create an instance.
	 */
	public static synchronized VersionManager getInstance() {
		if (single == null) {
			single = new VersionManager();
		}
		return single;
	}
	
	private VersionManager() {
	}
	
	/**
	 * Always replaces this manager's context, but hands it to GameUtil only when GameUtil has
	 * none, so a context set there earlier is kept.
	 */
	public final void setContext(Context c) {
		context = c;
		GameUtil util = GameUtil.getIntance();
		if (util.getContext() == null) {
			util.setContext(c);
		}
	}
	
	/**
	 * Requests a spare domain with the main and sub channel ids and blocks on the network. On HTTP
	 * 200 with an empty body it clears spareDomainOpen; otherwise it stores the dmname attribute
	 * of each dlist element, so with several elements the last one is kept. Any other status or an
	 * exception leaves the stored value as it was; exceptions are logged and swallowed.
	 */
	public final void querySpareDomain(HttpParams httpParams) {
		Log.d(tag, "querySpareDomain entered");
		GameUtil util = GameUtil.getIntance();
		StringBuilder sb = new StringBuilder("https://domain.example/getdomain.php");
		sb.append("?chid=" + util.getApkMainCh());
		sb.append("&subchid=" + util.getApkSubCh());
		try {
			HttpGet httpGet = new HttpGet(sb.toString());
			Log.d(tag, "querySpareDomain getURL:" + sb.toString());
			HttpClient httpClient = null;
			// Null params give the client its default settings; a caller that needs timeouts or
			// other connection settings passes them here.
			if (httpParams == null) {
				httpClient = new DefaultHttpClient();
			} else {
				httpClient = new DefaultHttpClient(httpParams);
			}
			HttpResponse httpResponse = httpClient.execute(httpGet);
			Log.d(tag, "getStatusCode=" + httpResponse.getStatusLine().getStatusCode());
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String strResult = EntityUtils.toString(httpResponse.getEntity());
				Log.d(tag, "querySpareDomain result:"+ strResult + ", response = " + httpResponse);
				String data = "";
				
				if (strResult != null) {
					data = strResult;
				}
				// An empty 200 reply is taken to mean no spare domain, so the stored one is
				// blanked rather than left in place.
				if (data == null || data.length() == 0) {
					SharedPreferences prefs = context.getSharedPreferences("excl_lb_domain", Context.MODE_PRIVATE);
					prefs.edit().putString("spareDomainOpen", "").commit();
					return;
				}
				ByteArrayInputStream input = null;
				if (data != null && !data.trim().equals("")) {
					input = new ByteArrayInputStream(data.getBytes());
				} 
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(input, "UTF-8");  
				String query = null;
				// MODE_MULTI_PROCESS exists only from Honeycomb on and makes other processes
				// reload the file; older releases fall back to MODE_PRIVATE.
				SharedPreferences prefs = context.getSharedPreferences("excl_lb_domain",
						Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
				for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
					
					switch (eventType) {
						case XmlPullParser.START_TAG:
							if (parser.getName().equalsIgnoreCase("dlist")) {						
								query = parser.getAttributeValue("", "dmname");
								Log.d(tag, "querySpareDomain domain:" + query);		
								// Committed per element, so the value is on disk before parsing
								// finishes even if a later element fails to parse.
								prefs.edit().putString("spareDomainOpen", query).commit();
							} 
							break;
						case XmlPullParser.END_TAG:
							break;
						default:
							break;
					}
				}	
				input.close();
			} else {
				Log.d(tag, "querySpareDomain error getStatusCode:" + httpResponse.getStatusLine().getStatusCode());			
			}
			// Releases the client's connections; this line is reached only when nothing above has
			// thrown.
			httpClient.getConnectionManager().shutdown();
		} catch (Exception e) {
			Log.d(tag, "querySpareDomain e=" + e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends the SDK, component and main versions plus channel, platform, package and device
	 * details, and returns every complete info entry as an UpdateInfo. The last entry with tp
	 * "apk" is also persisted as a record in updateInfoOpen, and when its vcode differs from
	 * lastSdkVersion, that version is stored and sdkUpdate is reset to false. When no apk entry
	 * arrives, including after a failed request, updateInfoOpen is cleared. The list is empty on
	 * any failure.
	 */
	public final List queryUpdateInfo(HttpParams httpParams) {
		Log.d(tag, "queryUpdateInfo entered");
		List updateInfoList = new ArrayList();
		UpdateInfo updateInfo = null;
		GameUtil util = GameUtil.getIntance();
		// A non-empty spare domain replaces the default host while the path and query stay the
		// same.
		final String spareDomain = GameUtil.getSpareDomain(context);
		StringBuilder sb = null;
		if (spareDomain != null && spareDomain.length() > 0) {
			sb = new StringBuilder("https://" + spareDomain + "/chksdkupdate.php");
		} else {
			sb = new StringBuilder("https://api.example/chksdkupdate.php");
		}
		sb.append("?sdkver=" + util.getOTAVersion());
		// getCompVersionString may rewrite the stored component version as a side effect before
		// its value goes into the query.
		sb.append("&compver=" + getCompVersionString());
		sb.append("&mainver=" + util.getCurrentMainVersion());
		sb.append("&chid=" + util.getApkMainCh());
		sb.append("&type=" + util.getPlatformType(context));
		sb.append("&pkg=" + context.getPackageName());	
		sb.append("&api=" + Build.VERSION.SDK_INT);
		sb.append("&release=" + Build.VERSION.RELEASE);
		try {
			// URLEncoder turns spaces into '+', which is rewritten as %20, so a value such as
			// "Pixel 3" becomes "Pixel%203" in the query.
			sb.append("&abi=" + URLEncoder.encode(Build.CPU_ABI, "UTF-8").replaceAll("\\+", "%20"));	
			sb.append("&abi2=" + URLEncoder.encode(Build.CPU_ABI2, "UTF-8").replaceAll("\\+", "%20"));
			// getSystemProperty returns "" for a missing property, so these encode calls always
			// receive a non-null string.
			sb.append("&abilist=" + URLEncoder.encode(getSystemProperty("ro.product.cpu.abilist"), "UTF-8").replaceAll("\\+", "%20"));
			sb.append("&abilist32=" + URLEncoder.encode(getSystemProperty("ro.product.cpu.abilist32"), "UTF-8").replaceAll("\\+", "%20"));
			sb.append("&abilist64=" + URLEncoder.encode(getSystemProperty("ro.product.cpu.abilist64"), "UTF-8").replaceAll("\\+", "%20"));
			sb.append("&brand=" + URLEncoder.encode(Build.BRAND, "UTF-8").replaceAll("\\+", "%20"));	
			sb.append("&manufacturer=" + URLEncoder.encode(Build.MANUFACTURER, "UTF-8").replaceAll("\\+", "%20"));
			sb.append("&model=" + URLEncoder.encode(Build.MODEL, "UTF-8").replaceAll("\\+", "%20"));	
			sb.append("&product=" + URLEncoder.encode(Build.PRODUCT, "UTF-8").replaceAll("\\+", "%20"));	
			sb.append("&cpmeta=" + URLEncoder.encode(util.getClientChId(), "UTF-8").replaceAll("\\+", "%20"));
			HttpGet httpGet = new HttpGet(sb.toString());
			Log.d(tag, "queryUpdateInfo getURL:" + sb.toString());
			HttpClient httpClient = null;
			if (httpParams == null) {
				httpClient = new DefaultHttpClient();
			} else {
				httpClient = new DefaultHttpClient(httpParams);
			}
			HttpResponse httpResponse = httpClient.execute(httpGet);
			Log.d(tag, "getStatusCode=" + httpResponse.getStatusLine().getStatusCode());
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String strResult = EntityUtils.toString(httpResponse.getEntity());
				Log.d(tag, "queryUpdateInfo result:"+ strResult + ", response = " + httpResponse);
				String data = "";
				
				if (strResult != null) {
					data = strResult;
				}
				// An empty 200 reply clears the stored apk record and returns the empty list,
				// skipping the bookkeeping after the try block.
				if (data == null || data.length() == 0) {
					SharedPreferences prefs = context.getSharedPreferences("excl_lb_updateInfo", Context.MODE_PRIVATE);
					prefs.edit().putString("updateInfoOpen", "").commit();
					return updateInfoList;
				}
				ByteArrayInputStream input = null;
				if (data != null && !data.trim().equals("")) {
					input = new ByteArrayInputStream(data.getBytes());
				} 
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(input, "UTF-8");  
				UpdateInfo updateInfoTp = null;
				
				for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
					switch (eventType) {
						case XmlPullParser.START_TAG:
							if (parser.getName().equalsIgnoreCase("info")) {
								String type = parser.getAttributeValue(null, "tp");	
								String flagS = parser.getAttributeValue(null, "flag");
								String urlS = parser.getAttributeValue(null, "source");
								String version = parser.getAttributeValue(null, "vcode");
								String size = parser.getAttributeValue(null, "vsize");
								String md5 = parser.getAttributeValue(null, "vmd5");
								
								// An entry missing any one of the six attributes is skipped
								// entirely and appears neither in the list nor in preferences.
								if (type != null && flagS != null && urlS != null && version != null
										&& size != null && md5 != null) {
									Log.d(tag, "queryUpdateInfo flag=" + flagS + ", source=" + urlS + ", vcode=" + version + ", vsize="
											+ size + ", vmd5=" + md5 + ", type=" + type);
									// force is true only for a flag of exactly "1"; any other
									// value, such as "0" or "true", gives false.
									updateInfoTp = new UpdateInfo(type, flagS.equals("1"), urlS, version, size, md5);	
									// Every complete entry goes into the returned list whatever
									// its type, but only apk entries become the candidate, and a
									// later one replaces an earlier one.
									if (updateInfoTp.type.equals("apk")) {
										updateInfo = updateInfoTp;
									}
									
									updateInfoList.add(updateInfoTp);
								}
							}
						
							break;
						case XmlPullParser.END_TAG:
							break;
						default:
							break;
					}
				}	
				input.close();
			} else {
				Log.d(tag, "queryUpdateInfo error getStatusCode:" + httpResponse.getStatusLine().getStatusCode());			
			}
			httpClient.getConnectionManager().shutdown();
		} catch (Exception e) {
			Log.d(tag, "queryUpdateInfo e=" + e);
			e.printStackTrace();
		}
		
		// Runs even when the request failed, in which case updateInfo is still null and the else
		// branch blanks the stored record.
		if (updateInfo != null) {
			// updateInfo is only ever assigned entries of type apk, so this check holds whenever
			// updateInfo is set.
			if (updateInfo.type.equals("apk")) {
				// Example record: tp "apk", flag "1", vcode "12" gives
				// "type=apk;force=true;url=...;version=12;size=...;md5=...;".
				StringBuilder temp = new StringBuilder("type=");
				temp.append(updateInfo.type).append(";force=").append(updateInfo.force)
					.append(";url=").append(updateInfo.url)
					.append(";version=").append(updateInfo.version)
					.append(";size=").append(updateInfo.size)
					.append(";md5=").append(updateInfo.md5)
					.append(";");
				SharedPreferences prefs = context.getSharedPreferences("excl_lb_updateInfo",
						Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
				prefs.edit().putString("updateInfoOpen", temp.toString()).commit();
			}
			SharedPreferences prefsPrompt = context.getSharedPreferences("excl_lb_prompt",
					Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
			String lastVersion = prefsPrompt.getString("lastSdkVersion", "");
			Log.d(tag, "queryUpdateInfo lastVersion:" + lastVersion);
			// sdkUpdate is reset only when the advertised version changes, so a flag set for the
			// current version survives repeated queries.
			if (!lastVersion.equals(updateInfo.version)) {
				if (updateInfo.type.equals("apk")) {
					Log.d(tag, "queryUpdateInfo lastVersion:" + lastVersion + " updateInfo.version:" + updateInfo.version);
					SharedPreferences prefs = context.getSharedPreferences("excl_lb_prompt",
							Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
					prefs.edit().putString("lastSdkVersion", updateInfo.version).commit();
					prefs.edit().putBoolean("sdkUpdate", false).commit();
				} 
			}
		} else {
			SharedPreferences prefs = context.getSharedPreferences("excl_lb_updateInfo",
					Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
			prefs.edit().putString("updateInfoOpen", "").commit();
		}
		return updateInfoList;		
	}
	
	/**
	 * Asks for the primary download list with default client settings; see parseDownloadList for
	 * how entries are chosen and recorded.
	 */
	public final List queryDownloadList(int operator) {	
		return parseDownloadList(operator, false, null);
	}

	/**
	 * Reads a system property through reflection on the hidden
	 * android.os.SystemProperties.get(name, default) method. A missing class or method, a failed
	 * invocation or a null result all yield "".
	 */
	private static String getSystemProperty(String propName) {
        String line = "";
        try {
			Class<?> clazz = Class.forName("android.os.SystemProperties");
			Method getMethod = clazz.getDeclaredMethod("get", new Class[]{String.class, String.class});
			getMethod.setAccessible(true);
			line = (String)getMethod.invoke(null, new Object[]{propName, ""});
			if (line != null) {
				return line;
			}
		} catch (Exception e) {
		}
        return "";
	}
	
	/**
	 * Returns true only when the name contains neither slash nor backslash and equals its own File
	 * name, so a glib value cannot name a path in another directory. Example: "abc" passes,
	 * "x/abc" fails. A null name counts as plain.
	 */
	private static boolean isPlainFileName(String name) {
		if (name == null) {
			return true;
		}
		return name.indexOf('/') < 0 && name.indexOf('\\') < 0
				&& new File(name).getName().equals(name);
	}
	
	/**
	 * Returns the component version string. It reads the first line of game_res/compVersion under
	 * the root chosen by getSavePath(0), and when that file is missing, empty or lower than
	 * GameUtil's value, it writes GameUtil's value there and returns it. Example: file holds "3",
	 * GameUtil reports 5, so "5" is written and returned. Non-numeric file content makes parseInt
	 * throw, and the text read from the file is returned unchanged.
	 */
	private String getCompVersionString() {
		String compVersion = "";
		try {
			final String versionFile = getSavePath(0) + "game_res/compVersion";
			File file = new File(versionFile);
			if (file.exists()) {
				InputStreamReader isr = new InputStreamReader(new FileInputStream(file), "UTF-8");
				BufferedReader br = new BufferedReader(isr);
				compVersion = br.readLine();
				isr.close();
			}
			int compNum = GameUtil.getIntance().getCompVersion(context);
			if (compVersion == null || compVersion.length() <= 0 || Integer.parseInt(compVersion) < compNum) {
				// 版本低于apk中的则更新
				compVersion = String.valueOf(GameUtil.getIntance().getCompVersion(context));
				if (compVersion != null && compVersion.trim().length() > 0) {
					final String versionSavePath = getSavePath(0) + "game_res/compVersion";
					File versionSaveFile = new File(versionSavePath);
					try {
						if (versionSaveFile.exists()) {
							versionSaveFile.delete();
						}
						// The file may be the first thing under game_res, so its parent
						// directories are created before writing.
						versionSaveFile.getParentFile().mkdirs();
						OutputStream os = new FileOutputStream(versionSaveFile);
						os.write(compVersion.getBytes());
						os.flush();
						os.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return compVersion;
	}
	
	/**
	 * Requests the plugin list and turns each accepted glist element into a PluginInfo with local
	 * save and config paths. When isExtra is false, the query also carries tp and md5: tp 2 with
	 * the md5 of the recorded extracted jar if that jar exists, otherwise tp 1 with the md5 of the
	 * app's own APK. Patch entries whose omd5 does not match that md5 are dropped, and the request
	 * is repeated with isExtra true; entries from that reply for the dropped gameIds are appended.
	 * A summary of each kept entry is written to gameInfo, or to gameInfoIgnore for the extra
	 * pass, and that key is blanked when nothing is kept.
	 */
	private List parseDownloadList(int operator, boolean isExtra, HttpParams httpParams) {
		
		Log.d(tag, "queryDlList entered");
		List downloadList = new ArrayList();
		
		HashSet mismatchGameIds = null;
		
		GameUtil util = GameUtil.getIntance();
		PluginInfo gDetail = null;	

		SharedPreferences prefs = context.getSharedPreferences("excl_lb_updateInfo",
				Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
		// One editor is shared by all gameInfo writes in this call and committed at each point
		// where the summary changes.
		Editor editor = prefs.edit();
		try {
			final String spareDomain = GameUtil.getSpareDomain(util.getContext());
			StringBuilder sb = null;
			if (spareDomain != null && spareDomain.length() > 0) {
				sb = new StringBuilder("https://" + spareDomain + "/picksdkgame.php");
			} else {
				sb = new StringBuilder("https://api.example/picksdkgame.php");
			}
			sb.append("?chid=" + util.getApkMainCh());			
			sb.append("&cpmeta=" + URLEncoder.encode(util.getClientChId(), "UTF-8"));
			sb.append("&imei=").append(util.getIMEI(util.getContext()));
			sb.append("&imsi=").append(util.getIMSI(util.getContext()));
			sb.append("&vercode=" + util.getRunningVersionCode());

			String uid = getUid();
			if (uid != null) {
				sb.append("&uid=" + uid);
			}
			
			SharedPreferences prefsExtract = context.getSharedPreferences("excl_lb_extractInfo",
					Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
			// Id of the plugin last recorded as extracted; version and level are written to
			// preferences only for this game, or for any game when none is recorded.
			String gid = prefsExtract.getString("gid", null);
			
			int type = 1;
			final String pkg = context.getPackageName();
			final String inter = "/data/data/" + pkg + "/";
			String exter = null;
			if (util.hasExternalStorage()) {
				exter = Environment.getExternalStorageDirectory().toString()
						+ "/." + pkg + "/";			
			} 
			
			SharedPreferences pfs = null;
			String resExtracted = null;
			String components = null;
			pfs = context.getSharedPreferences("excl_lb_extractInfo",
					Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
			resExtracted = pfs.getString("resExtracted", null);
			components = pfs.getString("components", "");
			String md5 = null;
			// Example: resExtracted "/data/data/p/game_res/" and components "abc.cfg" give
			// "/data/data/p/game_res/3rd/config/abc.cfg".
			if (resExtracted != null) {
				String localPath = resExtracted + "3rd/config/" + components;
				gDetail = parseLocalConfig(localPath);
				if (gDetail != null
						&& gDetail.savePath != null 
						&& new File(gDetail.savePath).exists()) {
					md5 = util.computeFileMd5(gDetail.savePath);
					type = 2;
				}
			} 
			
			// Without a recorded extracted jar that still exists, the APK itself is hashed and
			// type stays 1.
			if (md5 == null) {
				md5 = util.computeFileMd5(context.getApplicationContext().getPackageResourcePath());
			}
			
			if (!isExtra) {				
				sb.append("&tp=" + type);
				sb.append("&md5=" + md5);
			}
			
			
			Log.d(tag, "queryDlList getURL = " + sb.toString());

			HttpGet httpGet = new HttpGet(sb.toString());				
			HttpClient httpClient = null;
			if (httpParams == null) {
				httpClient = new DefaultHttpClient();
			} else {
				httpClient = new DefaultHttpClient(httpParams);
			}
			HttpResponse httpResponse = httpClient.execute(httpGet);
			Log.d(tag, "getStatusCode=" + httpResponse.getStatusLine().getStatusCode());
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String strResult = EntityUtils.toString(httpResponse.getEntity());
				Log.d(tag, "queryDlList result:"+ strResult + ", response = " + httpResponse);
				String data = "";
				if (strResult != null) {
					data = strResult;
				}
				// An empty 200 reply blanks whichever key this pass owns and returns the empty
				// list, skipping the mismatch pass.
				if (data == null || data.length() == 0) {					
					if (isExtra) {
						editor.putString("gameInfoIgnore", "");
					} else {
						editor.putString("gameInfo", "");
					}
					editor.commit();
					return downloadList;
				}
				ByteArrayInputStream input = null;
				if (data != null && !data.trim().equals("")) {
					input = new ByteArrayInputStream(data.getBytes());
				} 
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(input, "UTF-8");  
				int m = parser.getEventType();
					
				PluginInfo gameDetail = null;
				// Computed once before parsing. getPartialDownloads also deletes unusable or
				// superseded download configs as it scans.
				Map partialDownloads = getPartialDownloads();
				String upFlag = null;
				while (m != XmlPullParser.END_DOCUMENT) 
				{
					switch (m) 	
					{
						case XmlPullParser.END_DOCUMENT:
							break;
						case XmlPullParser.START_DOCUMENT:					
							break;
						case XmlPullParser.START_TAG:
							String tagName = parser.getName();
							// upflag comes from the listpack element and gates every following
							// glist: entries are built only while it is "0", so listpack has to
							// come before the glist elements.
							if (tagName.equalsIgnoreCase("listpack")) {
								upFlag =  parser.getAttributeValue(null, "upflag");
							} else if (upFlag.equals("0") && tagName.equalsIgnoreCase("glist")) {
								String sid = parser.getAttributeValue(null, "sid");
								String gameId = parser.getAttributeValue(null, "gid");
								String gameLib = parser.getAttributeValue(null, "glib");
								String gameName = parser.getAttributeValue(null, "gname");
								String gamePath = parser.getAttributeValue(null, "gpath");
								String gameSize = parser.getAttributeValue(null, "gsize");
								String gameVer = parser.getAttributeValue(null, "gver");
								String patchS = parser.getAttributeValue(null, "patch");
								String omd5 = parser.getAttributeValue(null, "omd5");
								String nmd5 = parser.getAttributeValue(null, "nmd5");
								String dmd5 = parser.getAttributeValue(null, "dmd5");
								String flagS = parser.getAttributeValue(null, "flag");
								// glib becomes part of file names under the save root, so an entry
								// whose glib is not a plain name is skipped; break leaves only the
								// switch, and parsing goes on with the next event.
								if (!isPlainFileName(gameLib)) {
									Log.d(tag, "queryDlList invalid glib=" + gameLib);
									break;
								}
								int flag = 0;
								if (flagS != null) {
									// flag is optional and defaults to 0, while glvl, gfup and
									// mver default to "1" below.
									flag = Integer.parseInt(flagS);
								}
								String level = parser.getAttributeValue(null, "glvl");
								if (level == null) {
									level = "1";
								}	
								String gfup =  parser.getAttributeValue(null, "gfup");	
								Log.d(tag, "forceUpdate=" + gfup);
								if (gfup == null) {
									gfup = "1";
								}													
								String mver = parser.getAttributeValue(null, "mver");
								if (mver == null) {
									mver = "1";
								}
								
								// gsize is required; a non-numeric or missing value throws, which
								// ends the whole parse through the outer catch.
								long size = Long.parseLong(gameSize);
								
								String savePath = null;
								String configPath = null;
								PluginInfo partial = (PluginInfo)partialDownloads.get(gameId);		
								if (partial != null) {
									Log.d(tag, "savePath=" + savePath + ", partial.savePath=" + partial.savePath);
								}
								
								// A partial download for this gameId is resumed only when its data
								// file still exists and its dmd5 equals the new one; a different
								// dmd5 makes its cfg and data stale, so both are deleted. Resuming
								// also needs size < free + already downloaded. Example: size 50
								// MB, 20 MB downloaded, 40 MB free gives 50 < 60, so its root (the
								// path before "game_res/") is reused.
								if (partial != null) {									
									if (new File(partial.savePath).exists()) {
										if (!partial.dmd5.equals(dmd5)) {
											new File(partial.configPath).delete();
											new File(partial.savePath).delete();
										} else {
											File partialSavePath = new File(partial.savePath);
											long left = util.getFreeSpace(partialSavePath.getParentFile());
											long downloaded = partialSavePath.length();
											if (size < (left + downloaded)) {
												Log.d(tag, "left=" + left + ", downloaded=" + 
														downloaded + ", size=" + size);
												int end = partial.savePath.indexOf("game_res/");
												savePath = partial.savePath.substring(0, end);
											}
										}
									}
								} 
								// Otherwise a fresh root is chosen that has room for the whole
								// size; null means neither storage has enough.
								if (savePath == null) {
									savePath = getSavePath(size);
								}
								
								// Example: root "/sdcard/.p/" and glib "abc" give config
								// ".../game_res/3rd/downloading/abc.cfg" and data
								// ".../game_res/3rd/jar/abc.jar.dload". Having found space, it
								// also clears the recorded space error.
								if (savePath != null) {
									configPath = savePath + "game_res/3rd/downloading/" 
										+ gameLib + ".cfg";
									String src = gameLib + ".jar" + ".dload";
									String target = savePath + "game_res/3rd/jar/" + src;
									
									savePath = target;
									SharedPreferences p = context.getSharedPreferences("excl_lb_downloadError",
											Context.MODE_PRIVATE);
									p.edit().putInt("spaceError", 0).commit();
									p = context.getSharedPreferences("excl_lb_downloadError",
											Context.MODE_PRIVATE);
									p.edit().putLong("size", 0).commit();
									p = context.getSharedPreferences("excl_lb_downloadError",
											Context.MODE_PRIVATE);
									p.edit().putString("forceUpdate", "").commit();									
								} else {
									Log.d(tag, "queryDlList space not enough");
									SharedPreferences p = context.getSharedPreferences("excl_lb_downloadError",
											Context.MODE_PRIVATE);
									p.edit().putInt("spaceError", 1).commit();
									p = context.getSharedPreferences("excl_lb_downloadError",
											Context.MODE_PRIVATE);
									p.edit().putLong("size", size).commit();									
									p = context.getSharedPreferences("excl_lb_downloadError",
											Context.MODE_PRIVATE);
									p.edit().putString("forceUpdate", gfup).commit();									
								}

								SharedPreferences p = context.getSharedPreferences("excl_lb_prompt",
										Context.MODE_PRIVATE);
								String lastGameVersion = p.getString("lastGameVersion", "");
								// A new gver resets the prompt flags and removes startDownload, so
								// state kept for the previous version does not carry over to this
								// one.
								if (!lastGameVersion.equals(gameVer)) {								
									p = context.getSharedPreferences("excl_lb_prompt",
											Context.MODE_PRIVATE);
									p.edit().putString("lastGameVersion", gameVer).commit();									
									p = context.getSharedPreferences("excl_lb_prompt",
											Context.MODE_PRIVATE);
									p.edit().putBoolean("spaceError", false).commit();									
									p = context.getSharedPreferences("excl_lb_prompt",
											Context.MODE_PRIVATE);
									p.edit().putBoolean("gameUpdate", false).commit();	
									
									p = context.getSharedPreferences("excl_lb_gameInfo",
											Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
									p.edit().remove("startDownload").commit();												
								}
								
								Log.d(tag, "queryDlList START_TAG gameId=" + gameId + ", savePath = " + savePath + 
										", dmd5=" + dmd5);
								// gsize and patch are parsed as int here; a patch value of 1 marks
								// the entry as a patch.
								gameDetail = new PluginInfo(gameId, gameLib,
										gameName, gamePath, savePath, configPath,
										Integer.parseInt(gameSize), gameVer, level, mver,
										gfup, Integer.parseInt(patchS) == 1,
										omd5, nmd5,	dmd5, true, flag);
										String locmd5 = null;

								if (gameDetail.patch && md5 != null) {
									// 版本升级，要判断apk或jar与服务端给的版本是否一致
									locmd5 = md5;
									// omd5 is the md5 that the local base must have for the patch
									// to apply; the base is the extracted jar for tp 2 or the APK
									// for tp 1. On a mismatch the entry is dropped and its gameId
									// is kept for the second pass.
									if (!gameDetail.omd5.equals(locmd5)) {
										Log.d(tag, "md5 mismatch, local md5=" + locmd5 + " expected omd5=" + omd5);
										if (mismatchGameIds == null) {
											mismatchGameIds = new HashSet();
									    }
									    mismatchGameIds.add(gameDetail.gameId);
										gameDetail = null;
									}
								}
								
								if (gameDetail != null) {
									Editor editExtract = pfs.edit();
									// Type 1 means no usable extracted jar is recorded, so every
									// local config is checked for a jar whose md5 already equals
									// the target, nmd5 for a patch and dmd5 otherwise. A match is
									// recorded as the extracted plugin and the entry is dropped.
									// Each non-matching jar examined before a match is deleted
									// with its cfg, and the extraction record is cleared.
									if (type == 1) {
										Map configs = getLocalConfigs();
										Set entries = configs.entrySet();
										Iterator it = entries.iterator();
										String md5Valid = null;
										while (it.hasNext()) {
											Map.Entry<String, PluginInfo> entry = (Map.Entry)it.next();
											PluginInfo value = entry.getValue();
		
											if (value != null && value.savePath != null)
											{
												if (!new File(value.savePath).exists()) {
													continue;
												}	
												md5Valid = util.computeFileMd5(value.savePath);
												if (md5Valid != null 
														&& md5Valid.equals(gameDetail.patch ? nmd5 : dmd5)) {
													Log.d(tag, "queryDlList new version already exists");
													gameDetail = null;

													// Example: "/r/game_res/3rd/jar/abc.jar" gives
													// resExtracted "/r/game_res/" and components
													// "abc.cfg".
													int end = value.savePath.indexOf("3rd/");
													resExtracted = value.savePath.substring(0, end);
													components = value.gameLib + ".cfg";	
										
													editExtract.putString("resExtracted", resExtracted);
													editExtract.putString("components", components);
													editExtract.putString("gid", value.gameId);
													editExtract.commit();

													break;
												} else {
													Log.d(tag, "queryDlList remove old version");
													new File(value.savePath).delete();
													new File(value.configPath).delete();
													
													editExtract.remove("resExtracted");
													editExtract.remove("components");		
													editExtract.remove("gid");										
													editExtract.commit();
												}
											}
										}
									} else {
										/*
										 * 判断内置版本是否是最新的版本
										 */
										String md5Apk = util.computeFileMd5(context.getApplicationContext().getPackageResourcePath());
										// Type 2 means an extracted jar exists. When the APK
										// itself already has the target md5, the extracted jar and
										// its cfg are deleted, the record is cleared and no
										// download is needed.
										if (md5Apk != null
												&& md5Apk.equals(gameDetail.patch ? nmd5 : dmd5)) {
											Log.d(tag, "queryDlList inapk is new version");	
											try {
												if (resExtracted != null) {
													new File(resExtracted + "3rd/config/" + components).delete();
													if (gDetail != null && gDetail.savePath != null) {
														new File(gDetail.savePath).delete();
													}
												}
											} catch (Exception e) {
												e.printStackTrace();
											}
											editExtract.remove("resExtracted");
											editExtract.remove("components");
											editExtract.remove("gid");
											editExtract.commit();
											gameDetail = null;
										}
									}
								} 

								// Each kept entry overwrites the same key, so with several glist
								// elements only the last summary stays in preferences, while the
								// returned list holds them all.
								if (gameDetail != null) {
									downloadList.add(gameDetail);
									StringBuilder sbGame = new StringBuilder();
									sbGame.append("gid=" + (gameId != null ? gameId : ""));
									sbGame.append(";" + "gname=" + (gameName != null ? gameName : ""));
									sbGame.append(";" + "gpath=" + (gamePath != null ? gamePath : ""));
									sbGame.append(";" + "gsize=" + (gameSize != null ? gameSize : ""));
									sbGame.append(";" + "gver=" + (gameVer != null ? gameVer : ""));
									sbGame.append(";" + "patch=" + (patchS != null ? patchS : ""));
									sbGame.append(";" + "omd5=" + (omd5 != null ? omd5 : ""));
									sbGame.append(";" + "nmd5=" + (nmd5 != null ? nmd5 : ""));
									sbGame.append(";" + "dmd5=" + (dmd5 != null ? dmd5 : ""));
									sbGame.append(";" + "flag=" + flag);
									sbGame.append(";" + "glvl=" + (level != null ? level : ""));
									sbGame.append(";" + "gfup=" + (gfup != null ? gfup : ""));
									sbGame.append(";" + "savepath=" + (savePath != null ? savePath : ""));
									sbGame.append(";" + "cfgpath=" + (configPath != null ? configPath : ""));
									if (isExtra) {
										editor.putString("gameInfoIgnore", sbGame.toString());
									} else {
										editor.putString("gameInfo", sbGame.toString());
									}
									
									editor.commit();									
									
									if (gid == null || gameId.equals(gid)) {	
										SharedPreferences pref = context.getSharedPreferences("excl_lb_updateInfo",
												Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
										Editor edit = pref.edit();
										// gver and glvl must be numeric here; otherwise the outer
										// catch ends the parse.
										edit.putInt("version", Integer.parseInt(gameVer));
										edit.putInt("level", Integer.parseInt(level));
										edit.commit();
									}
								}
							}
							break;
						case XmlPullParser.END_TAG:
							break;
					}					
					m = parser.next();
				}
				input.close();

                // The extra pass issues a new request without tp and md5, and only entries from it
                // whose gameId was dropped above are added to this list.
                if (mismatchGameIds != null) {
                    List sublist = parseDownloadList(operator, true, httpParams);
                    Iterator it = sublist.iterator();
                    while(it.hasNext()) {
                        PluginInfo g = (PluginInfo)it.next();
                        if (mismatchGameIds.contains(g.gameId)) {
							Log.d(tag, "previously mismatched " + g.gameId);
							downloadList.add(g);
						}
                    }
                }				
			} else {
				Log.d(tag, "queryDlList error getStatusCode:" + httpResponse.getStatusLine().getStatusCode());			
			}
			httpClient.getConnectionManager().shutdown();
		}
		catch(Exception e) {
			Log.d(tag, "queryDlList e=" + e);
			e.printStackTrace();
		} 
		
		// Also reached after a failed request or an exception, so the key never keeps a summary
		// from an earlier call when this one found nothing.
		if (downloadList.size() == 0) {
			if (isExtra) {
				editor.putString("gameInfoIgnore", "");
			} else {
				editor.putString("gameInfo", "");
			}
			editor.commit();
		}
		return downloadList;
	}
	
	/**
	 * Unlike getSavePath, this ignores free space: it returns the hidden external directory
	 * whenever external storage is available, and the internal data directory otherwise.
	 */
	public final String getSaveRoot() {
		String savePath = null;
		GameUtil util = GameUtil.getIntance();
		final String pkg = context.getPackageName();

		if (util.hasExternalStorage()) {
			savePath = Environment.getExternalStorageDirectory().toString()
					+ "/." + pkg + "/";			
		}
		
		if (savePath != null) {
			return savePath;
		} 
		
		return "/data/data/" + pkg + "/";
	}

	/**
	 * External storage is chosen when its free space strictly exceeds sizeNeeded; internal storage
	 * must leave 20 MB beyond the need. Example: need 30 MB, 25 MB free externally and 60 MB
	 * internally; external fails, 60 > 50, so the internal directory is returned. Null means
	 * neither fits.
	 */
	public final String getSavePath(long sizeNeeded) {
		String savePath = null;
		GameUtil util = GameUtil.getIntance();
		final String pkg = context.getPackageName();

		if (util.hasExternalStorage()) {
			long left = util.getFreeSpace(Environment.getExternalStorageDirectory());
			if (left > sizeNeeded) {
				savePath = Environment.getExternalStorageDirectory().toString()
						+ "/." + pkg + "/";	
			}
		} 
		
		if (savePath != null) {
			return savePath;
		} 
		long left = util.getFreeSpace("/data/data/");
		// keep 20 MB free on internal storage
		if (left > (sizeNeeded + 20971520L)) {
			return "/data/data/" + pkg + "/";
		} 
		return null;
	}
	
	/**
	 * Writes the full form, including url, patch and adl.
	 */
	public static void writeConfigFile(String savePath, PluginInfo detail) {
		writeConfigFile(savePath, detail, true);
	}
	
	/**
	 * Recreates the cfg file and writes one ginfo element describing detail. When detail has no
	 * save path (null, empty or the text "null"), one is derived from the cfg location and the
	 * url. Example: cfg "/r/game_res/3rd/downloading/abc.cfg" and url ending "/abc.jar" give
	 * "/r/game_res/3rd/jar/abc.jar.dload". With full false, url, patch and adl are left out and
	 * nmd5 is written as both omd5 and nmd5. Errors are logged and swallowed.
	 */
	public static void writeConfigFile(String savePath, PluginInfo detail, boolean full) {
		try {
			File cfg = new File(savePath);
			if (!cfg.exists()) {
				cfg.getParentFile().mkdirs();
				cfg.createNewFile();	
			} else {
				cfg.delete();
				cfg.createNewFile();
			}
			String realSavePath = detail.savePath;
			if (detail.savePath == null || detail.savePath.length() == 0 || detail.savePath.equals("null")) {
				// Two lastIndexOf steps strip the file name and then its directory, giving the
				// 3rd/ level from which jar/ is reached.
				String path = savePath.substring(0, savePath.lastIndexOf("/"));
				String baseDir = path.substring(0, path.lastIndexOf("/"));
				if (detail.url != null && detail.url.length() > 0) {
					String src = detail.url;
					int slash = detail.url.lastIndexOf("/");
					src = src.substring(slash + 1);
					realSavePath = baseDir + "/jar/" + src + ".dload";
				}
			}
			Log.d("VersionManager", "generateCfgFile srcFile = " + savePath + "," +
					"savePath = " + realSavePath + ", gDetail.savePath = " + detail.savePath +
					", gDetail.url = " + detail.url + ", full=" + full);
            // The file was just created empty, so the bytes written below are its whole content
            // and no old tail remains.
            RandomAccessFile file = new RandomAccessFile(cfg, "rw");
			StringBuilder config = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
			config.append("<game>\n");
			config.append("<ginfo id=\"" + detail.gameId + "\" ");
			config.append("version=\"" + detail.version + "\" ");
			config.append("level=\"" + detail.level + "\" ");
			config.append("metaversion=\"" + detail.metaVersion + "\" ");
			config.append("gfup=\"" + detail.gfup + "\" ");
			// Only name and url are HTML-escaped; the other attribute values are written as they
			// are.
			config.append("name=\"" + TextUtils.htmlEncode(String.valueOf(detail.gameName)) + "\" ");
			config.append("abbr=\"" + detail.gameLib + "\" ");
			config.append("savepath=\"" + realSavePath + "\" ");
			config.append("flag=\"" + detail.flag + "\" ");
			config.append("size=\"" + detail.size + "\" ");
			config.append("dmd5=\"" + detail.dmd5 + "\" ");
			if (full) {
    	        config.append("url=\"" + TextUtils.htmlEncode(String.valueOf(detail.url)) + "\" ");
	            config.append("omd5=\"" + detail.omd5 + "\" ");
			    config.append("nmd5=\"" + detail.nmd5 + "\" ");
			    config.append("patch=\"" + (detail.patch ? "1" : "0") + "\" ");
			    config.append("adl=\"" + (detail.adl ? "1" : "0") + "\" ");
			} else {
			    // Written for a plugin that is already installed, where the stored file is the new
			    // version, so its base md5 becomes nmd5.
			    config.append("omd5=\"" + detail.nmd5 + "\" ");
			    config.append("nmd5=\"" + detail.nmd5 + "\" ");			    			
			}
			
			config.append(" />\n</game>\n");
   		    file.write(config.toString().getBytes());
			file.close();
		} catch(Exception e) {
	        Log.e("VersionManager", "writeToFile Exception");
			e.printStackTrace();
		}		
	}
	
	/**
	 * checkdir is a game_res/3rd/ directory. Nothing is deleted unless config/<lib>.cfg exists;
	 * then the cfg, jar/<lib>.jar, downloading/<lib>.cfg and jar/<lib>.jar.dload are removed.
	 * Example: lib "abc" removes config/abc.cfg, jar/abc.jar, downloading/abc.cfg and
	 * jar/abc.jar.dload.
	 */
	public static void removeOldVersion(String checkdir, String gameLib) {
		if (checkdir != null) {
			Log.d("VersionManager", "removeOldVersion checkdir=" + checkdir + " gameLib=" + gameLib);
			File file = new File(checkdir + "config/"
						+ gameLib + ".cfg");
			if (file.exists()) {
				file.delete();
				new File(checkdir + "jar/"
							+ gameLib + ".jar").delete();
				new File(checkdir + "downloading/"
							+ gameLib + ".cfg").delete();
				new File(checkdir + "jar/"
							+ gameLib + ".jar"
							+ ".dload").delete();
			}
		}
	}
	
	
	
	/**
	 * Parses a cfg file into a PluginInfo whose configPath is localPath; when there are several
	 * ginfo elements, the last one is returned. A missing or empty file gives null, and a parse
	 * error gives whatever was built before it. Defaults: size and flag 0; level, metaversion and
	 * gfup "1"; patch and adl true only for "1".
	 */
	public static PluginInfo parseLocalConfig(String localPath) {
		StringBuilder sb = new StringBuilder();		
		PluginInfo gDetail = null;
		
		File localFile = new File(localPath);
		Log.d("VersionManager", "parseLocalConfig:" + localPath + " exists=" + localFile.exists());
		if(localFile.exists()) {
            byte[] filecontent = new byte[1024];
            try {
				FileInputStream inStream = new FileInputStream(localFile);      
				int readLenth;      
				// decoded once, so that no character is split between two reads
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				while ((readLenth = inStream.read(filecontent)) > 0) {      					     					
					bytes.write(filecontent, 0, readLenth);
				}   
				inStream.close(); 				
				sb.append(bytes.toString("UTF-8"));
            } catch (Exception e) {     
				e.printStackTrace();
            }
		}
		
		ByteArrayInputStream input = null;
		String data = null;
		data = sb.toString();
		// Also covers a file that could not be read, since the exception above leaves the builder
		// empty.
		if (data ==  null || data.length() == 0) {
			return gDetail;
		}
		try {	
			if (data != null && !data.trim().equals("")) {
				input = new ByteArrayInputStream(data.getBytes());
			} 
		} catch (Exception e) {
			Log.d("VersionManager", "parseLocalConfig e" + e);
			e.printStackTrace();
			return gDetail;
		}
        XmlPullParser parser = Xml.newPullParser();
		try {
            parser.setInput(input, "UTF-8");  

			int m = parser.getEventType();
			while (m != XmlPullParser.END_DOCUMENT) {
                switch (m) {	
                    case XmlPullParser.START_TAG:
                    if (parser.getName().equalsIgnoreCase("ginfo")) {
						String gameId = parser.getAttributeValue(null, "id");
						String gameVer = parser.getAttributeValue(null, "version");
						String gameName = parser.getAttributeValue(null, "name");
						String gameLib = parser.getAttributeValue(null, "abbr");
						String savePath = parser.getAttributeValue(null, "savepath");
						String url = parser.getAttributeValue(null, "url");
						String patch = parser.getAttributeValue(null, "patch");
						String omd5 = parser.getAttributeValue(null, "omd5");
						String nmd5 = parser.getAttributeValue(null, "nmd5");
						String dmd5 = parser.getAttributeValue(null, "dmd5");
						long size = 0;
						String sizeTp = parser.getAttributeValue(null, "size");
						if (sizeTp != null) {
							size = Long.parseLong(sizeTp);
						}
						int flag = 0;
						String flagS = parser.getAttributeValue(null, "flag");
						if (flagS != null) {
						    flag = Integer.parseInt(flagS);
						}						
						String level = parser.getAttributeValue(null, "level");	
						if (level == null) {
						    level = "1";
						}		
						String mver = parser.getAttributeValue(null, "metaversion");
						if (mver == null) {
							mver = "1";
						}
						String gfup = parser.getAttributeValue(null, "gfup");
						if (gfup == null) {
							gfup = "1";
						}						
						boolean patchB = (patch != null && patch.equals("1"));
						String adl = parser.getAttributeValue(null, "adl");
						boolean adlB = (adl != null) && adl.equals("1");
						// When savepath is absent or gone, a jar beside the cfg is tried instead.
						// Example: "/r/game_res/3rd/config/abc.cfg" becomes
						// "/r/game_res/3rd/jar/abc.jar", used only if that file exists.
						if (savePath == null || !new File(savePath).exists()) {
							String temp = localPath.replace("/config/", "/jar/");
							String tempSavePath = temp.substring(0, temp.lastIndexOf('.'));
							tempSavePath += ".jar";
							if (new File(tempSavePath).exists()) {
								savePath = tempSavePath;
							}							
						}
                        Log.d("VersionManager", "gameId=" + gameId + " version=" + gameVer + " level="
                                                 + level + " gameLib=" + gameLib);
						gDetail = new PluginInfo(gameId, gameLib,
										gameName, url, savePath, localPath, size, gameVer,
										level, mver, gfup, patchB, omd5, nmd5, dmd5, adlB, flag);
                    }	
                    break;	
                case XmlPullParser.END_TAG:
                    break;
				}        
				m = parser.next();
			}
			input.close();
		} catch (XmlPullParserException e) {
			e.printStackTrace();	
		} catch (Exception e) {
			e.printStackTrace();
		}
		
        return gDetail;	   
    }
	
	/**
	 * Scans the internal config and ready/config directories, then the external ones when storage
	 * is available, and returns gameId to PluginInfo for the newest installed copy, compared by
	 * version and then level. A cfg whose jar cannot be found is deleted. Older duplicates lose
	 * their jar, and sometimes their cfg, unless the game is marked running. Version and level
	 * must be numeric, or parseInt throws out of this method.
	 */
	public final Map getLocalConfigs() {
		GameUtil util = GameUtil.getIntance();
		final String pkg = context.getPackageName();
		final String inter = "/data/data/" + pkg + "/";
		final String cfgDirInter = inter + "game_res/3rd/config/";
		final String cfgDirInterReady = inter + "game_res/3rd/ready/config/";
		
		final List checkList = new ArrayList();
		checkList.add(cfgDirInter);
		checkList.add(cfgDirInterReady);
		if (util.hasExternalStorage()) {
			String exter = Environment.getExternalStorageDirectory().toString() + "/." + pkg + "/";
			final String cfgDirExter = exter + "game_res/3rd/config/";
			final String cfgDirExterReady = exter + "game_res/3rd/ready/config/";
			checkList.add(cfgDirExter);
			checkList.add(cfgDirExterReady); 
		}
		
		Map local = new HashMap();
		
		PluginInfo gDetail = null;
		for (int i = 0; i < checkList.size(); i++) {
			String checkdir = (String)checkList.get(i);
			File file = new File(checkdir);
			if (file.exists()) {
				Log.d("VersionManager", "file exists " + checkdir);
				// Which names are listed depends on LocalConfigFilter.
				File[] files = file.listFiles(new LocalConfigFilter(this));
				
				for (int j = 0; j < files.length; j++) {
					
					String localPath = files[j].getPath();
					gDetail = parseLocalConfig(localPath );
					if (gDetail != null) {
						if (gDetail != null
								&& gDetail.savePath != null
								&& new File(gDetail.savePath).exists()) {
							if (!local.containsKey(gDetail.gameId)) {
								local.put(gDetail.gameId, gDetail);					
							} else {
								PluginInfo detailPrev = (PluginInfo)local.get(gDetail.gameId);
								// The copy seen first wins only when it is strictly newer; the one
								// found now is removed from disk, or kept on disk while it runs,
								// and is never entered in the map.
								if (Integer.parseInt(gDetail.version) < Integer.parseInt(detailPrev.version)
										|| (gDetail.version.equals(detailPrev.version)
										&& (Integer.parseInt(gDetail.level) < Integer.parseInt(detailPrev.level)))) {
									// the one found first is newer: it stays, and this older one goes
									if (!isGameRunning(gDetail.gameId)) {
										new File(gDetail.configPath).delete();
										new File(gDetail.savePath).delete();
									}
									continue;
								}
								// When the kept copy is not running, its jar is deleted. Its cfg
								// is deleted only if it is strictly older, so on equal version and
								// level the cfg stays behind without its jar. The newer copy
								// replaces it in the map even when the older one runs.
								if (!isGameRunning(detailPrev.gameId)) {
									if (Integer.parseInt(detailPrev.version) < Integer.parseInt(gDetail.version)
													|| (detailPrev.version.equals(gDetail.version) 
													&& (Integer.parseInt(detailPrev.level) < Integer.parseInt(gDetail.level)))) {
										new File(detailPrev.configPath).delete();
									} 
									new File(detailPrev.savePath).delete();
								} 
								local.put(gDetail.gameId, gDetail);
							}
						} else {
							Log.d("VersionManager", "savePath for " + files[j].getPath() + " not found, expected=" + gDetail.savePath);
							// The cfg points at no existing jar, not even the sibling one, so it
							// is removed from disk.
							files[j].delete();
						}
					}
				}
			}
		}
		return local;
	}
	
	/**
	 * Maps gameId to the in-progress download described by each cfg in the downloading
	 * directories, external first. A cfg whose data file is missing is deleted. For two downloads
	 * of one game, the later one replaces the earlier when its version or level is higher, or on
	 * an equal version when the earlier one's data lies under /data; the replaced cfg and data are
	 * deleted. A null level counts as 1.
	 */
	private Map getPartialDownloads() {
		Map localDownloading = new HashMap();
		final String pkg = context.getPackageName();
		
		List pathCheck = new ArrayList();
		
		GameUtil util = GameUtil.getIntance();
		if (util.hasExternalStorage()) {		
			String exter = Environment.getExternalStorageDirectory().toString() + "/." + pkg + "/";
			pathCheck.add(exter + "game_res/3rd/downloading/");
		}
		final String inter = "/data/data/" + pkg + "/";
		String interReady = inter + "game_res/3rd/downloading/";
		pathCheck.add(interReady);
		
		Iterator it = pathCheck.iterator();
		while (it.hasNext()) {
			String path = (String)it.next();
			File file = new File(path);
			if (file.exists()) {
				Log.d(tag, "getPartialDownload file exists " + path);
				File[] files = file.listFiles(new LocalConfigFilter(this));
				PluginInfo gDetail = null;	
				for (int j = 0; j < files.length; j++) {					
			            String localPath = files[j].getPath();
					gDetail = parseLocalConfig(localPath);
					if (gDetail == null 
						|| gDetail.savePath == null 
						|| !new File(gDetail.savePath).exists()) {
						files[j].delete();
						continue;
					}
					gDetail.configPath = files[j].getPath();
					if (!localDownloading.containsKey(gDetail.gameId)) {
						localDownloading.put(gDetail.gameId, gDetail);					
					} else {
						PluginInfo prev = (PluginInfo)localDownloading.get(gDetail.gameId);
						int verPrev = Integer.parseInt(prev.version);
						int verCur = Integer.parseInt(gDetail.version);
						int levelPrev = prev.level == null ? 1 : Integer.parseInt(prev.level);
						int levelCur = gDetail.level == null ? 1 : Integer.parseInt(gDetail.level);
						if (verPrev < verCur
								|| (verPrev == verCur
								&& (levelPrev < levelCur
								|| prev.savePath.startsWith("/data")))) {
							new File(prev.configPath).delete();
							new File(prev.savePath).delete();
							localDownloading.put(gDetail.gameId, gDetail);
						}
					}
				}
			}
		}
		return localDownloading;
	}
		
	/**
	 * Creates the empty marker file that isConveying checks; conveyGame and conveyAll create it
	 * before moving files and clear it when they finish.
	 */
	private void createConveyingMarker() {
		final String markerPath = Environment.getExternalStorageDirectory().getPath() + "/."
									+ context.getPackageName() + "/game_res/conveying";
		File markerFile = new File(markerPath);
		try {
				
			if (!markerFile.exists()) {
				markerFile.getParentFile().mkdirs();
				markerFile.createNewFile();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void clearConveyingMarker() {
		final String markerPath = Environment.getExternalStorageDirectory().getPath() + "/."
									+ context.getPackageName() + "/game_res/conveying";
		File markerFile = new File(markerPath);
		try {
			if (markerFile.exists()) {
				markerFile.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Moves one ready plugin for gameId into the live area and returns its updated PluginInfo, or
	 * null when no ready cfg matches, the jar is missing, the game runs or the move fails. Ready
	 * directories are searched internal first. It is synchronized on this instance, like
	 * conveyAll, so the two never move files at the same time. The marker is cleared on every
	 * exit.
	 */
	public final synchronized PluginInfo conveyGame(String gameId) {
		try {
			createConveyingMarker();	
			
			GameUtil util = GameUtil.getIntance();
			final String pkg = context.getPackageName();
			
			List checkdirs = new ArrayList();
			final String inter = "/data/data/" + pkg + "/";
			final String interReady = inter + "game_res/3rd/ready/";	
			checkdirs.add(interReady);
			
			if (GameUtil.getIntance().hasExternalStorage()) {
				final String exter = Environment.getExternalStorageDirectory().getPath() + "/." + pkg + "/";
				final String exterReady = exter + "game_res/3rd/ready/";	
				checkdirs.add(exterReady);
			}
						
			Iterator itda = checkdirs.iterator();
			while (itda.hasNext()) {
				String checkdirReady = (String)itda.next();
				File fileConfig = new File(checkdirReady + "config/");		
				if (fileConfig.exists()) {
					Log.d(tag, "searching dir " + checkdirReady);			
					PluginInfo gDetail = null;
					File[] cfgFiles = fileConfig.listFiles(new LocalConfigFilter(this));					
					for (int j = 0; j < cfgFiles.length; j++) {
						String localPath = cfgFiles[j].getPath();
						gDetail = parseLocalConfig(localPath);
						if (gDetail != null 
								&& gDetail.savePath != null
								&& gDetail.gameId.equals(gameId)
								&& new File(gDetail.savePath).exists() 
								&& !isGameRunning(gameId)) {
							// Killed before the jar is moved, presumably so no other process holds
							// the file being moved.
							util.killThirdProcesses();
	
							String sdcard = null;
							long partDataSpace = 0;
							long partExterSpace = 0;
							if (util.hasExternalStorage()) {
								sdcard = Environment.getExternalStorageDirectory().toString();
								partExterSpace = util.getFreeSpace(sdcard);	
							}
							partDataSpace = util.getFreeSpace("/data/");
							// The space needed counts both the cfg and the jar being moved.
							long needSize = cfgFiles[j].length() + (new File(gDetail.savePath)).length();
							Log.d(tag, "required=" + needSize + ", dataFree=" + partDataSpace + ", sdFree=" + partExterSpace);
							// Example: "/sdcard/.p/game_res/3rd/ready/jar/abc.jar" becomes
							// "/sdcard/.p/game_res/3rd/jar/abc.jar"; only the part from
							// "/game_res/" on is kept, under the chosen root.
							String newCfgPath = cfgFiles[j].getPath().replace("/3rd/ready/", "/3rd/");
							String newSrcPath = gDetail.savePath.replace("/3rd/ready/", "/3rd/");	
							String targetCfgPath = null;
							String targetSrcPath = null;
							// External storage is chosen when it has room for both files, or when
							// the jar already lives there; otherwise the plugin goes to internal
							// storage.
							if (partExterSpace > needSize 
									|| (sdcard != null && gDetail.savePath.startsWith(sdcard))) {
								targetCfgPath = Environment.getExternalStorageDirectory().toString()
									+ "/." + pkg
									+ newCfgPath.substring(newCfgPath.indexOf("/game_res/"));
								targetSrcPath = Environment.getExternalStorageDirectory().toString()
									+ "/." + pkg
									+ newSrcPath.substring(newSrcPath.indexOf("/game_res/"));
													
							} else {
								targetCfgPath = "/data/data/" + pkg
									+ newCfgPath.substring(newCfgPath.indexOf("/game_res/"));
								targetSrcPath = "/data/data/" + pkg
									+ newSrcPath.substring(newSrcPath.indexOf("/game_res/"));							
							}							
							
							Log.d(tag, "conveying gameId " + gameId + " cfg=" + cfgFiles[j].getPath()
								+ " to " + targetCfgPath);
	
							(new File(targetCfgPath)).getParentFile().mkdirs();
							(new File(targetSrcPath)).getParentFile().mkdirs();
							File src = new File(gDetail.savePath);
							// delete just in case
							File target = new File(targetSrcPath);
							// Any file already at the target is removed so the move lands on a
							// clear path.
							target.delete();
							// now begin convey
							Log.d(tag, "detail.savePath=" + gDetail.savePath + ", exist=" + new File(gDetail.savePath).exists());
							// The first five characters tell the roots apart, for example "/data"
							// against "/stor". Different roots are taken to be different
							// filesystems, where renameTo cannot move a file, so the jar is copied
							// and the source deleted; on one root a rename is enough, and a failed
							// rename ends with null.
							if (!gDetail.savePath.substring(0,5).equals(targetSrcPath.substring(0,5))) {								
								util.copyFile(src, target);
								src.delete();
							} else {
								src.renameTo(target);
								if (!target.exists()) {
									clearConveyingMarker();
									return null;
								}
							}
							gDetail.savePath = targetSrcPath;
							// The cfg now describes an installed plugin, so the short form is
							// written at the target.
							writeConfigFile(targetCfgPath, gDetail, false);
		
							cfgFiles[j].delete();		
							// When either target file is missing, the loop simply goes on to the
							// next cfg.
							if (new File(targetCfgPath).exists()
									&& new File(targetSrcPath).exists()) {	
										
								SharedPreferences pfs1 = null;
								pfs1 = context.getSharedPreferences("excl_lb_extractInfo",
										Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
					
								String gid = pfs1.getString("gid", null);
					
								// The extraction record is written only when no plugin is recorded
								// yet or when it already names this game.
								if (gid == null || gDetail.gameId.equals(gid)) {
									Editor edit = pfs1.edit();
									edit.putString("components", gDetail.gameLib + ".cfg");
									// Example: "/r/game_res/3rd/jar/abc.jar" gives "/r/game_res/".
									final String part = gDetail.savePath.substring(0, gDetail.savePath.indexOf("3rd/"));
									edit.putString("resExtracted", part);
									edit.putString("gid", gDetail.gameId);
									edit.commit();
								}								
								
								Log.d(tag, "dexopting after convey...");
								final String parentPath = "/data/data/"
										+ context.getPackageName() + "/gameplugins/" + gDetail.gameLib;
								final String tempPath = parentPath + "/lib";
								(new File(tempPath)).mkdirs();

								GameSdk.getInstance().doDexOpt(gDetail.savePath, parentPath, tempPath);

								String checkdir = null;
								
								// Old files are cleared from the opposite root: a plugin now under
								// /data clears the external 3rd/ tree when external storage
								// exists, and one on external storage clears the internal tree.
								if (gDetail.savePath.startsWith("/data")) {
									if (util.hasExternalStorage()) {
										checkdir = Environment.getExternalStorageDirectory().getPath()
												+ "/." + pkg + "/game_res/3rd/";
									}
								} else {
									checkdir = "/data/data/"
										+ pkg + "/game_res/3rd/";
								}
								if (checkdir != null) {
									removeOldVersion(checkdir, gDetail.gameLib);
								}
								clearConveyingMarker();
								return gDetail;
							}
						}
					}
				}
			}
		} catch(Exception e) {
			clearConveyingMarker();
			e.printStackTrace();
		}
		clearConveyingMarker();
		return null;
	}

	/**
	 * True only when gameId is non-null and equals runningGameId in excl_lb_gameInfo; null gameId
	 * gives false.
	 */
	public final boolean isGameRunning(String gameId) {
		SharedPreferences sp = context.getSharedPreferences("excl_lb_gameInfo",
								Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
		String currentGameId = sp.getString("runningGameId", null);
		boolean gameRunning = gameId != null && gameId.equals(currentGameId);
		Log.d("VersionManager", "gameRunning gameId " + gameId + "=" + gameRunning + " currentGameId=" + currentGameId);
		return  gameRunning;
	}
	
	/**
	 * Conveys every eligible ready plugin, like conveyGame, but it always renames within the same
	 * root and makes no copy or space choice. A cfg whose rename leaves no file at the new path is
	 * skipped. It does not return the moved plugins; callers see the result through the cfg files
	 * and the extraction record.
	 */
	public final synchronized void conveyAll() {
		createConveyingMarker();

		final String pkg = context.getPackageName();
		GameUtil util = GameUtil.getIntance();
			
		List checkdirs = new ArrayList();
		final String inter = "/data/data/" + pkg + "/";
		final String interReady = inter + "game_res/3rd/ready/";	
		checkdirs.add(interReady);
		
		if (util.hasExternalStorage()) {
			final String exter = Environment.getExternalStorageDirectory().getPath() + "/." + pkg + "/";
			final String exterReady = exter + "game_res/3rd/ready/";	
			checkdirs.add(exterReady);
		}
		
		Iterator iterator = checkdirs.iterator();
		while (iterator.hasNext()) {
			String checkdirReady = (String)iterator.next();
			File fileConfig = new File(checkdirReady + "config/");		
			if (fileConfig.exists()) {
				Log.d(tag, "searching dir " + checkdirReady);			
				PluginInfo gDetail = null;
				File[] cfgFiles = fileConfig.listFiles(new LocalConfigFilter(this));					
				for (int j = 0; j < cfgFiles.length; j++) {
					String localPath = cfgFiles[j].getPath();
					gDetail = parseLocalConfig(localPath);
					
					if (gDetail != null 
							&& gDetail.savePath != null 
							&& new File(gDetail.savePath).exists()
							&& !isGameRunning(gDetail.gameId)) {
						
						util.killThirdProcesses();						
						
						// The ready segment is dropped in place, so the jar stays on the storage
						// root it was on.
						String newCfgPath = cfgFiles[j].getPath().replace("/3rd/ready/", "/3rd/");
						String newSrcPath = gDetail.savePath.replace("/3rd/ready/", "/3rd/");
						(new File(gDetail.savePath)).renameTo(new File(newSrcPath));	
						if (!new File(newSrcPath).exists()) {
							clearConveyingMarker();
							continue;
						}
						gDetail.savePath = newSrcPath;
						writeConfigFile(newCfgPath, gDetail, false);
						cfgFiles[j].delete();
						SharedPreferences pfs1 = null;
						pfs1 = context.getSharedPreferences("excl_lb_extractInfo",
								Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
					
						String gid = pfs1.getString("gid", null);					
						if (gid == null || gDetail.gameId.equals(gid)) {
							Editor edit = pfs1.edit();
							edit.putString("components", gDetail.gameLib + ".cfg");
							final String part = gDetail.savePath.substring(0, gDetail.savePath.indexOf("3rd/"));
							edit.putString("resExtracted", part);
							edit.putString("gid", gDetail.gameId);
							edit.commit();
						}						
						
						Log.d(tag, "dexopting after convey...");
						final String parentPath = "/data/data/"
								+ context.getPackageName() + "/gameplugins/" + gDetail.gameLib;
						final String tempPath = parentPath + "/lib";
						(new File(tempPath)).mkdirs();

						GameSdk.getInstance().doDexOpt(gDetail.savePath, parentPath, tempPath);
									
						String checkdir = null;
						
						if (gDetail.savePath.startsWith("/data")) {
							if (util.hasExternalStorage()) {
						        checkdir = Environment.getExternalStorageDirectory().getPath()
										+ "/." + pkg + "/game_res/3rd/";
								
							} 		
						} else {
							checkdir = "/data/data/"
								+ pkg + "/game_res/3rd/";
						}
						if (checkdir != null) {
							removeOldVersion(checkdir, gDetail.gameLib);
						}
					} 
				}
			}
		}
		clearConveyingMarker();
	}

	/**
	 * Reads the top activity of the first task that getRunningTasks(1) returns and compares its
	 * package with pkgName.
	 */
	public final boolean isPackageForeground(String pkgName) {
		String foreground = null;
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		List rlt = am.getRunningTasks(1);
		ActivityManager.RunningTaskInfo info = (ActivityManager.RunningTaskInfo)(rlt.get(0));
		foreground = info.topActivity.getPackageName();
		Log.d(tag, "runPackageName=" + foreground);
		return (foreground.length() > 0 && foreground.equals(pkgName));		
	}
	
	/**
	 * True while the marker exists, which is during a convey or after one that ended before
	 * clearing it, for example when the process was killed.
	 */
	public final boolean isConveying() {
		boolean exists = false;
		final String markerPath = Environment.getExternalStorageDirectory().getPath() + "/."
									+ context.getPackageName() + "/game_res/conveying";
		File markerFile = new File(markerPath);
		try {
			exists = markerFile.exists();
		} catch (Exception e) {
			e.printStackTrace();			
		}
		return exists;
	}
	
	/**
	 * True when both extraction keys are set, the recorded cfg parses, and the jar it names
	 * exists.
	 */
	public final boolean isExtracted() {
		boolean extracted = false;
		PluginInfo gDetail = null;
		SharedPreferences pfs = null;
		String resExtracted = null;
		String components = null;
		pfs = context.getSharedPreferences("excl_lb_extractInfo",
				Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
		resExtracted = pfs.getString("resExtracted", null);
		components = pfs.getString("components", null);
		
		if (resExtracted != null && components != null) {
			String localPath = resExtracted + "3rd/config/" + components;
			gDetail = parseLocalConfig(localPath);
		}		
		if (gDetail != null
				&& gDetail.savePath != null 
				&& new File(gDetail.savePath).exists()) {
			extracted = true;
		}
		return extracted;
	}
	
	/**
	 * Returns the uid from the field cache, then from preferences, and otherwise requests one from
	 * the server, keeping the uid of the last info element in the reply. A uid that is empty or
	 * "0" is discarded and null is returned, so the next call asks again; a valid one is stored in
	 * preferences and cached.
	 */
	public final String getUid() {
		synchronized(uidLock) {
			if (uid != null) {
				return uid;
			}
			SharedPreferences prefs = context.getSharedPreferences("excl_lb_userInfo",
					Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
			uid = prefs.getString("uid", null);		
			if (uid != null) {
				return uid;
			}
			try {	
				GameUtil util = GameUtil.getIntance();
				final String spareDomain = GameUtil.getSpareDomain(util.getContext());
				StringBuilder sb = null;
				if (spareDomain != null && spareDomain.length() > 0) {
					sb = new StringBuilder("https://" + spareDomain + "/gensdkuser.php");
				} else {
					sb = new StringBuilder("https://api.example/gensdkuser.php");
				}
				sb.append("?chid=" + util.getApkMainCh());
				sb.append("&cpmeta=" + URLEncoder.encode(util.getClientChId(), "UTF-8"));
				sb.append("&vercode=" + util.getRunningVersionCode());						
				sb.append("&md5=" + util.computeFileMd5(context.getApplicationContext().getPackageResourcePath()));
				sb.append("&type=" + util.getPlatformType(context));
				sb.append("&data=" + util.getSDKDataParam());
				HttpGet httpGet = new HttpGet(sb.toString());
				Log.d("VersionManager", "getuser URL:" + sb.toString());
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse httpResponse = httpClient.execute(httpGet);
				
				Log.d("VersionManager", "genUser=" + httpResponse.getStatusLine().getStatusCode());
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String strResult = EntityUtils.toString(httpResponse.getEntity());
					
					String data = "";
				
					if (strResult != null) {
						data = strResult;
					}
					if (data == null || data.length() == 0) {					
						return uid;
					}
					XmlPullParser parser = Xml.newPullParser();
					// This reply is parsed from a StringReader, so no encoding is given, unlike
					// the byte streams used elsewhere.
					parser.setInput(new StringReader(data));
					int m = parser.getEventType();
					while (m != XmlPullParser.END_DOCUMENT) {
		        	    switch(m) {
							case XmlPullParser.START_TAG:
								if (parser.getName().equalsIgnoreCase("info")) {
									uid = parser.getAttributeValue(null, "uid");
									Log.d("VersionManager", "uid=" + uid);
								}
								break;
							case XmlPullParser.END_DOCUMENT:
								break;
	       					case XmlPullParser.START_DOCUMENT:
								break;
		        		}		        
						m = parser.next();
					}
				}
				httpClient.getConnectionManager().shutdown();
				// Also reached after a non-200 status, where uid is still null from the preference
				// lookup.
				if (uid == null || uid.length() <= 0 || uid.equals("0")) {
					uid = null;
					return uid;
				}
				Editor edit = prefs.edit();
				edit.putString("uid", uid);
				edit.commit();
			} catch(Exception e) {
				e.printStackTrace();
			}
			return uid;
		}
	}
}
