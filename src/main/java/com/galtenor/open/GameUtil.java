/*
 * Utility routines for an Android game shell: channel and version lookups, device details, stored
 * preferences, archive and file copying, and process control. Version and channel values come from
 * the static infoMaps cache, which getAllInfos fills from InfoMapLoader on first use or whenever a
 * caller asks for a reload. The lazily created singleton from getIntance holds a context; instance
 * methods that read mContext need setContext first, and setContext also passes the context to the
 * VersionManager singleton. Persistent values live in several SharedPreferences files, opened
 * multi-process on Honeycomb and later. A few values are mirrored to files on external storage so
 * they can be read back when the preferences are empty.
 */
package com.galtenor.open;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.galtenor.kxqp.sdk.GameSdk;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances come only from getIntance because the constructor is private; the static helpers work
 * without an instance or a stored context.
 */
public class GameUtil {
    public static final boolean DEBUG = false;
    private static final String TAG = "GameUtil";
    /**
     * Fallback main channel id used by both getApkMainCh variants when the lookup gives "0",
     * including when no info map could be loaded; it parses to the int 59142.
     */
    private static final String MAIN_CHID = "59142";
    /**
     * Singleton slot filled by the first getIntance call; it stays null until then.
     */
    public static GameUtil instance = null;
    /**
     * Context for instance methods; null until setContext, and methods such as getUserId,
     * getPackageInfo(String) and the kill routines call it without a null check.
     */
    private Context mContext = null;
    /**
     * Target for sendMessage; messages are dropped while this is null.
     */
    private Handler handler = null;
    private String logid = null;
    /**
     * Last value read by getPkId from the lbpkid asset; returned again if a later read fails.
     */
    private String pkid = null;
    /**
     * Width and height are only stored and returned through their setters; nothing here measures
     * the display.
     */
    private int screenWidth;
    private int screenHeight;

    /**
     * Cache for getThirdPkgName; it stays null until a lookup succeeds, so failed lookups are
     * tried again on the next call.
     */
    private String thirdPkg = null;
    /**
     * Public monitor for callers that coordinate extraction; the extracting accessors below do not
     * lock it themselves.
     */
    public static final Object extractSync = new Object();
    private boolean extracting = false;

    private boolean firstStart = false;

    /**
     * Folder name under .platformcache where getCurrentShellVersion looks for shell/shell.jar.
     */
    public static final String PLATFORM_DIR = "tmp";

    /**
     * Bound when the singleton is built; setContext forwards each new context to it.
     */
    private VersionManager vm = VersionManager.getInstance();

    private GameUtil() { }

    /**
     * Returns the drawable's own bitmap when it is a BitmapDrawable; otherwise it draws the
     * drawable into a new ARGB_8888 bitmap at its intrinsic size. A null drawable gives null.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = null;
        if (drawable != null) {
            if (drawable instanceof BitmapDrawable) {
                bitmap = ((BitmapDrawable) drawable).getBitmap();
            } else {
                int w = drawable.getIntrinsicWidth();
                int h = drawable.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, as a plain color drawable does,
                // and createBitmap rejects negative sizes, so null is returned instead.
                if (w < 0 || h < 0) {
                    return null;
                }
                bitmap =
                        Bitmap.createBitmap(
                                w, h,
                                Bitmap.Config.ARGB_8888
                        );
                Canvas canvas = new Canvas(bitmap);
                // Bounds must be set before draw or the drawable paints into whatever bounds it
                // already has; here they cover the whole new canvas.
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
            }
        }
        return bitmap;
    }

    /**
     * Raw map shared by the static and instance getters; values are cast to String when read. It
     * is null until getAllInfos runs, and stays null if the loader returns null.
     */
    private static Map infoMaps = null;

    /**
     * With reload false the cached map is reused; reload true replaces it, so the refreshed map
     * then also serves every later non-reloading getter.
     */
    public static void getAllInfos(Context context, boolean reload) {
        if (infoMaps == null || reload) {
            infoMaps = InfoMapLoader.load(context);
        }
    }

    /**
     * Returns "0" only when no map was loaded; a loaded map with no vercode key returns null.
     */
    public static String getVersionCode(Context context) {
        getAllInfos(context, false);
        return infoMaps != null ? (String) infoMaps.get("vercode") : "0";
    }

    public static String getVersionName(Context context) {
        getAllInfos(context, false);
        return infoMaps != null ? (String) infoMaps.get("vername") : "";
    }

    /**
     * Example: apkmainch "0", or no map at all, becomes "59142" and returns 59142, while "120"
     * returns 120.
     */
    public static int getApkMainCh(Context context) {
        getAllInfos(context, false);
        String strchid = "0";
        if (infoMaps != null) {
            strchid = (String) infoMaps.get("apkmainch");
        }
        if (strchid.equals("0")) {
            strchid = GameUtil.MAIN_CHID;
        }
        return Integer.parseInt(strchid);
    }

    /**
     * No fallback channel here: with no map the result is 0, otherwise the stored string is parsed
     * unchanged.
     */
    public static int getApkSubCh(Context context) {
        getAllInfos(context, false);
        String strchid = "0";
        if (infoMaps != null) {
            strchid = (String) infoMaps.get("apksubch");
        }
        return Integer.parseInt(strchid);
    }

    /**
     * Reads otaver from the cached map without forcing a reload; 0 when no map was loaded.
     */
    public static int getOTAVersion(Context context) {
        getAllInfos(context, false);
        String ver = "0";
        if (infoMaps != null) {
            ver = (String) infoMaps.get("otaver");
        }
        return Integer.parseInt(ver);
    }

    /**
     * Passes reload true, so each call reloads infoMaps before it reads compver.
     */
    public int getCompVersion(Context context) {
        getAllInfos(context, true);

        String ver = "0";
        if (infoMaps != null) {
            ver = (String) infoMaps.get("compver");
        }
        return Integer.parseInt(ver);
    }

    /**
     * Reads the int meta-data ShellVersion from this app's manifest. A missing key reads as 0, and
     * a missing meta-data bundle throws inside the try, which is logged and also leaves 0.
     */
    public static int getShellVersion(Context context) {
        int shellVersion = 0;
        try {
            shellVersion = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).metaData
                    .getInt("ShellVersion");
        } catch (Exception e) {
            Log.d(TAG, "getShellVersion e:" + e);
        }
        return shellVersion;
    }

    /**
     * Same lookup as the static variant, using mContext.
     */
    public int getShellVersion() {
        int shellVersion = 0;
        try {
            shellVersion = mContext.getPackageManager().getApplicationInfo(
                    mContext.getPackageName(), PackageManager.GET_META_DATA).metaData
                    .getInt("ShellVersion");
        } catch (Exception e) {
            Log.d(TAG, "getShellVersion e:" + e);
        }
        return shellVersion;
    }

    /**
     * Returns "" when spareDomainOpen was never stored, and null only when opening the preferences
     * throws.
     */
    public static String getSpareDomain(Context context) {
        String spareDomain = null;

        try {
            // MODE_MULTI_PROCESS exists only from Honeycomb. Older devices get MODE_PRIVATE. This
            // pattern repeats for every shared preferences file here.
            SharedPreferences sp =
                    context.getSharedPreferences("excl_lb_domain",
                            (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) ? Context.MODE_PRIVATE
                                    : Context.MODE_MULTI_PROCESS);

            spareDomain = sp.getString("spareDomainOpen", "");
        } catch (Exception e) {
            Log.d(TAG, "getSpareDomain e:" + e);
        }

        return spareDomain;
    }

    /**
     * Defaults to "1" when there is no map or no platform key; a key stored with a null value
     * still returns null.
     */
    public String getPlatformType(Context context) {
        getAllInfos(context, false);
        if (infoMaps != null && infoMaps.containsKey("platform")) {
            String thirdPlatform = (String) infoMaps.get("platform");
            return thirdPlatform;
        }
        return "1";
    }

    /**
     * mContext-based twin of getPlatformType(Context) with the same "1" default.
     */
    public String getPlatformType() {
        getAllInfos(mContext, false);
        if (infoMaps != null && infoMaps.containsKey("platform")) {
            String thirdPlatform = (String) infoMaps.get("platform");
            return thirdPlatform;
        }
        return "1";
    }

    /**
     * Instance twin of the static getOTAVersion.
     */
    public int getOTAVersion() {
        getAllInfos(mContext, false);
        String strchid = "0";
        if (infoMaps != null) {
            strchid = (String) infoMaps.get("otaver");
        }
        return Integer.parseInt(strchid);
    }

    /**
     * Instance twin of the static getApkMainCh, with the same 59142 fallback.
     */
    public int getApkMainCh() {
        getAllInfos(mContext, false);
        String strchid = "0";
        if (infoMaps != null) {
            strchid = (String) infoMaps.get("apkmainch");
        }
        if (strchid.equals("0")) {
            strchid = GameUtil.MAIN_CHID;
        }
        return Integer.parseInt(strchid);
    }

    // sub channel's id
    public int getApkSubCh() {
        getAllInfos(mContext, false);
        String strchid = "0";
        if (infoMaps != null) {
            strchid = (String) infoMaps.get("apksubch");
        }
        return Integer.parseInt(strchid);
    }

    /**
     * Parses an APK file that need not be installed, asking for its activity list too; returns
     * null when parsing fails or throws.
     */
    public static PackageInfo getPackageInfo(Context context, String apkpath) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = null;
        try {
            info = pm.getPackageArchiveInfo(apkpath, PackageManager.GET_ACTIVITIES);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    public PackageInfo getPackageInfo(String apkpath) {
        PackageManager pm = mContext.getPackageManager();
        PackageInfo info = null;
        try {
            info = pm.getPackageArchiveInfo(apkpath, PackageManager.GET_ACTIVITIES);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Loads the icon of an archive file rather than an installed app; null when the archive cannot
     * be parsed.
     */
    public static Drawable getAppIcon(Context context, String apkpath) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = getPackageInfo(context, apkpath);
        if (info == null) {
            return null;
        }
        ApplicationInfo appInfo = info.applicationInfo;

        // getApplicationIcon loads resources from the source paths in ApplicationInfo, so both are
        // pointed at the archive file itself; before Froyo they are left as parsed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            appInfo.sourceDir = apkpath;
            appInfo.publicSourceDir = apkpath;
        }
        return pm.getApplicationIcon(appInfo);
    }

    /**
     * Prefers a hidden folder on mounted external storage, e.g. package a.b gives
     * <external>/.a.b/; otherwise the app's private data path. Both results end with a slash.
     */
    public static String getAppRootDir(Context context) {
        final String pkgName = context.getPackageName();

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return Environment.getExternalStorageDirectory().toString() + "/." + pkgName + "/";
        } else {
            return "/data/data/" + pkgName + "/";
        }
    }

    /**
     * On Froyo and older, free space is available blocks times block size, e.g. 1000 blocks of
     * 4096 bytes gives 4096000 bytes; newer versions ask File.getFreeSpace.
     */
    @SuppressWarnings("deprecation")
    public static long getFreeSpace(File path) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            return availableBlocks * blockSize;
        } else {
            // A path that is not a directory, including one that does not exist yet, is replaced
            // by its parent before the query.
            if (!path.isDirectory()) {
                path = path.getParentFile();
            }
            return path.getFreeSpace();
        }
    }

    /**
     * String-path twin of getFreeSpace(File) with the same two branches.
     */
    @SuppressWarnings("deprecation")
    public static long getFreeSpace(String dir) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            StatFs stat = new StatFs(dir);
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            return availableBlocks * blockSize;
        } else {
            File path = new File(dir);
            if (!path.isDirectory()) {
                path = path.getParentFile();
            }
            return path.getFreeSpace();
        }
    }

    /**
     * Plain GET with a 60 s connect timeout and a 30 s read timeout. Returns the body decoded as
     * UTF-8 only for status 200; any other status, or any exception, gives null.
     */
    public static String getHttpResponse(URI url) {
        String responseResult = null;
        DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
        try {
            HttpGet httpGet = new HttpGet();
            httpGet.setURI(url);
            HttpConnectionParams.setConnectionTimeout(defaultHttpClient.getParams(), 60000);
            HttpConnectionParams.setSoTimeout(defaultHttpClient.getParams(), 30000);
            HttpResponse response = defaultHttpClient.execute(httpGet);
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == HttpStatus.SC_OK) {
                responseResult = EntityUtils.toString(response.getEntity(), "utf-8");
            }

        } catch (Exception e) {
        } finally {
            // Runs on every path and releases the client's connections whether or not the request
            // succeeded.
            defaultHttpClient.getConnectionManager().shutdown();
        }
        return responseResult;
    }

    /**
     * Creates the singleton on the first call and returns that same object afterwards; it has no
     * context until setContext is called.
     */
    public static GameUtil getIntance() {
        if (instance == null) {
            instance = new GameUtil();
        }
        return instance;
    }

    /**
     * False for a null context or when there is no active network.
     */
    public boolean isNetworkConnected(Context context) {
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isConnected();
            }
        }
        return false;
    }

    /**
     * True only when the active network is connected and of the mobile type; Wi-Fi, no network, or
     * an exception give false.
     */
    public boolean dataConnection() {
        try {
            ConnectivityManager cm = (ConnectivityManager) mContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netinfo = cm.getActiveNetworkInfo();
            if (netinfo != null && netinfo.isConnected()) {
                return netinfo.getType() == ConnectivityManager.TYPE_MOBILE;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Also hands the context to the VersionManager singleton so both work with the same one.
     */
    public void setContext(Context mContext) {
        this.mContext = mContext;
        vm.setContext(mContext);
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Does nothing until setHandler has supplied a handler.
     */
    public void sendMessage(Message msg) {
        if (handler != null) {
            handler.sendMessage(msg);
        }
    }

    /**
     * uid is stored as a string and parsed here; an absent value gives 0.
     */
    public int getUserId() {
        SharedPreferences sp = mContext.getSharedPreferences("excl_lb_userInfo",
                Context.MODE_MULTI_PROCESS);
        return Integer.parseInt(sp.getString("uid", "0"));
    }

    public boolean hasExternalStorage() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Writes every archive entry under dir and returns 0; I/O errors are thrown to the caller
     * rather than caught.
     */
    public int unZipFile(File zipFilePath, String dir) throws IOException {
        // resolveEntryFile joins dir and the entry name by plain concatenation, so dir needs a
        // trailing separator: "out" plus "a.txt" would otherwise become "outa.txt".
        if (!dir.endsWith(File.separator)) {
            dir = dir + File.separator;
        }

        try (ZipFile zipFile = new ZipFile(zipFilePath)) { // 打开文件
            Enumeration<?> entryEnum = zipFile.entries();
            ZipEntry zipEntry;
            int readedBufferSize;
            // 一次读取1024个字节
            byte[] buffer = new byte[1024];

            while (entryEnum.hasMoreElements()) {
                zipEntry = (ZipEntry) (entryEnum.nextElement());
                // Entries whose resolved path leaves dir, such as ../x, come back null and are
                // skipped with a log line.
                File entryFile = resolveEntryFile(dir, zipEntry.getName());
                if (entryFile == null) {
                    Log.d("upZipFile", "skip entry outside of target dir: " + zipEntry.getName());
                    continue;
                }
                if (zipEntry.isDirectory()) {
                    // 如果是一个目录，在目标目录中创建它
                    entryFile.mkdir();
                } else {
                    Log.d("upZipFile", "ze.getName() = " + zipEntry.getName());

                    // 如果是一个文件，将它从压缩包中解出来

                    entryFile.getParentFile()
                            .mkdirs();

                    // Both streams close after each entry, while the 1024-byte buffer is reused
                    // across entries.
                    try (OutputStream outputStream = new BufferedOutputStream(
                            new FileOutputStream(entryFile));
                            InputStream inputStream = new BufferedInputStream(
                                    zipFile.getInputStream(zipEntry))) {
                        // 读出这个文件
                        while ((readedBufferSize = inputStream.read(buffer, 0, 1024)) != -1) {
                            outputStream.write(buffer, 0, readedBufferSize);
                        }

                        outputStream.flush();
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Returns the file for name under dir, or null when its canonical path lies outside dir.
     * Example: dir /a/b/ with name ../c resolves to /a/c, which neither equals /a/b nor starts
     * with /a/b/, so it is rejected.
     */
    private static File resolveEntryFile(String dir, String name) throws IOException {
        String basePath = new File(dir).getCanonicalPath();
        File target = new File(dir + name);
        String targetPath = target.getCanonicalPath();
        // The separator is appended before the prefix test so that a sibling such as /a/bc is not
        // counted as inside /a/b.
        if (targetPath.equals(basePath)
                || targetPath.startsWith(basePath.endsWith(File.separator)
                        ? basePath : basePath + File.separator)) {
            return target;
        }
        return null;
    }

    /**
     * Returns the stored shell version unless it is missing or the cached shell.jar file is
     * absent; in that case it falls back to the manifest ShellVersion, stores that value and
     * returns it.
     */
    public String getCurrentShellVersion(Context context) {
        SharedPreferences sp =
                context.getSharedPreferences("excl_lb_shell",
                        (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        String shellCurrentVersion = sp.getString("currentShellVersion",
                null);

        // The jar path is built from mContext, not from the context argument, so setContext must
        // already have run.
        File shellFile = new File("/data/data/" + mContext.getPackageName()
                + "/.platformcache/" + PLATFORM_DIR + "/shell/shell.jar");

        if ((shellCurrentVersion == null) || !shellFile.exists()) {
            shellCurrentVersion = String.valueOf(getShellVersion(context));
            saveShellVersionToFile(shellCurrentVersion, context);
        }

        return shellCurrentVersion;
    }


    /**
     * Same logic as the variant above, using mContext throughout.
     */
    public String getCurrentShellVersion() {
        SharedPreferences sp =
                mContext.getSharedPreferences("excl_lb_shell",
                        (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        String shellCurrentVersion = sp.getString("currentShellVersion",
                null);

        File shellFile = new File("/data/data/" + mContext.getPackageName()
                + "/.platformcache/" + PLATFORM_DIR + "/shell/shell.jar");

        if ((shellCurrentVersion == null) || !shellFile.exists()) {
            shellCurrentVersion = String.valueOf(getShellVersion());
            saveShellVersionToFile(shellCurrentVersion);
        }

        return shellCurrentVersion;
    }

    /**
     * Ignores null and blank input. The untrimmed string is what gets stored, so " 12 " keeps its
     * spaces. commit writes synchronously.
     */
    public void saveShellVersionToFile(String version, Context context) {
        if (version == null) {
            return;
        }
        String v = version.trim();
        if (v.length() > 0) {
            context.getSharedPreferences("excl_lb_shell",
                    (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) ? Context.MODE_PRIVATE
                            : Context.MODE_MULTI_PROCESS)
                    .edit().putString("currentShellVersion", version).commit();
        }
    }

    /**
     * mContext-based twin of the method above.
     */
    public void saveShellVersionToFile(String version) {
        if (version == null) {
            return;
        }
        String v = version.trim();
        if (v.length() > 0) {
            mContext.getSharedPreferences("excl_lb_shell",
                    (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) ? Context.MODE_PRIVATE
                            : Context.MODE_MULTI_PROCESS)
                    .edit().putString("currentShellVersion", version).commit();
        }
    }

    /**
     * Reloads infoMaps before it reads currcompver, as getCompVersion does.
     */
    public int getCurrentCompVersion() {
        getAllInfos(mContext, true);
        String currentcompver = "0";

        if (infoMaps != null) {
            currentcompver = (String) infoMaps.get("currcompver");
        }

        return Integer.parseInt(currentcompver);
    }

    /**
     * Also reloads the map and returns the raw string; the result is "0" only when no map exists.
     */
    public String getCurrentMainVersion() {
        getAllInfos(mContext, true);
        String currentmainver = "0";

        if (infoMaps != null) {
            currentmainver = (String) infoMaps.get("currmainver");
        }

        return currentmainver;
    }

    /**
     * Builds the channel string by joining the main and sub ids as decimal text, e.g. 59142 and 3
     * give "591423". It stores this in preferences and, when external storage is mounted, in
     * game_res/savedch.
     */
    public void saveChId() {
        int chid1 = getApkMainCh();
        int chid2 = getApkSubCh();
        String strchid = String.valueOf(chid1) + String.valueOf(chid2);

        mContext.getSharedPreferences("excl_lb_extractInfo",
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS)
                .edit().putString("savedch", strchid).commit();

        if (hasExternalStorage()) {
            try {
                final String pkg = mContext.getPackageName();
                File chFile = new File(Environment.getExternalStorageDirectory().toString() + "/."
                        + pkg + "/game_res/savedch");
                // Creates the hidden folder chain before the file is written; errors in this block
                // are printed and do not affect the preference copy already committed.
                chFile.getParentFile().mkdirs();

                if (chFile.exists()) {
                    chFile.delete();
                }

                try (FileWriter writer = new FileWriter(chFile)) {
                    writer.write(strchid, 0, strchid.length());
                    writer.flush();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Looks for the channel string in order: preferences, then the first line of the external
     * savedch file, then a fresh value from the channel getters, which is saved too. If an
     * exception interrupts the lookup, whatever was found so far, possibly null, is returned.
     */
    public String getSavedChId() {
        String ch = null;

        try {
            SharedPreferences preferencesRead = mContext.getSharedPreferences("excl_lb_extractInfo",
                    (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
            ch = preferencesRead.getString("savedch", null);

            // The external copy lets the value be read back when the preferences hold none, as
            // long as storage is mounted.
            if ((ch == null) && hasExternalStorage()) {
                String pkg = mContext.getPackageName();
                File chFile = new File(Environment.getExternalStorageDirectory().toString() + "/."
                        + pkg + "/game_res/savedch");

                if (chFile.exists()) {
                    InputStreamReader inputStreamReader = new InputStreamReader(new FileInputStream(
                            chFile));
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    ch = bufferedReader.readLine();
                    bufferedReader.close();
                }
            }

            // Also reached when the external file exists but is empty, since readLine then returns
            // null.
            if (ch == null) {
                int chid1 = getApkMainCh();
                int chid2 = getApkSubCh();
                ch = String.valueOf(chid1) + String.valueOf(chid2);
                saveChId();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ch;
    }

    /**
     * Example: stored newvername "2.1" and an archive whose version is "2.1" gives updated true,
     * newvername "2.1" and the previous oldvername. If the archive cannot be parsed, only
     * oldvername is set and the preferences are left unchanged.
     */
    public Bundle getParam(String archivePath) {
        Bundle b = new Bundle();

        SharedPreferences sp = mContext.getSharedPreferences("excl_lb_gameInfo",
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        String newVerName = sp.getString("newvername", null);
        String oldVerName = sp.getString("oldvername", null);

        PackageInfo pInfo = getPackageInfo(archivePath);
        // oldvername was read before the writes below, so the bundle carries the previous value.
        b.putString("oldvername", oldVerName);

        if ((pInfo != null) && (pInfo.versionName != null)) {
            b.putString("newvername", pInfo.versionName);

            if (pInfo.versionName.equals(newVerName)) {
                b.putBoolean("updated", true);
            }

            // Records the archive's version as the new old version and clears newvername, so a
            // second call with the same archive no longer reports updated.
            sp.edit().putString("oldvername", pInfo.versionName).commit();
            sp.edit().remove("newvername").commit();
        }

        return b;
    }

    /**
     * Copies one archive entry, chosen by key, to dest + key; returns true when the archive could
     * be read and false on any exception.
     */
    public boolean extractFrame(String src, String dest, String key) {
        try (ZipFile zFile = new ZipFile(src)) {
            String name = null;
            ZipEntry entry = null;
            Enumeration<? extends ZipEntry> entries = zFile.entries();
            int readedBufferSize = 0;
            byte[] buffer = new byte[1024];

            // Creates the destination folder before any entry is written.
            new File(dest).mkdirs();

            while (entries.hasMoreElements()) {
                entry = entries.nextElement();
                name = entry.getName();

                // Takes the first entry whose name contains key anywhere, e.g. key lib.so matches
                // armeabi/lib.so; the loop stops at that entry even when it is a directory and
                // nothing is written.
                if (name.indexOf(key, 0) != -1) {
                    if (!entry.isDirectory()) {
                        // The output path is plain concatenation, so dest needs a trailing
                        // separator and the entry's own folders are dropped.
                        try (OutputStream outputStream = new BufferedOutputStream(
                                new FileOutputStream(dest + key));
                                InputStream inputStream = new BufferedInputStream(
                                        zFile.getInputStream(entry))) {
                            while ((readedBufferSize = inputStream.read(buffer, 0, 1024)) != -1) {
                                outputStream.write(buffer, 0, readedBufferSize);
                            }

                            outputStream.flush();
                        }
                    }

                    break;
                }
            }

            // Reached even when no entry matched.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns "" when the lookup throws, for example without the phone-state permission; the
     * telephony call itself may also return null.
     */
    public String getIMEI(Context context) {
        String IMEI = "";

        try {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            IMEI = tm.getDeviceId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return IMEI;
    }

    /**
     * Same pattern as getIMEI for the subscriber id.
     */
    public String getIMSI(Context context) {
        String IMSI = "";

        try {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            IMSI = tm.getSubscriberId();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return IMSI;
    }

    /**
     * Same pattern as getIMEI for the line-1 number.
     */
    public String getPhoneNum(Context context) {
        String phonenum = "";

        try {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            phonenum = tm.getLine1Number();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return phonenum;
    }

    /**
     * Brand and model joined by a single space.
     */
    public String getModel() {
        String model = "";

        try {
            model = Build.BRAND + " " + Build.MODEL;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return model;
    }

    public String getAndroidVersion() {
        String androidversion = "";

        try {
            androidversion = Build.VERSION.RELEASE;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return androidversion;
    }

    public String getSDKVersion() {
        String sdkversion = "";

        try {
            sdkversion = Integer.toString(android.os.Build.VERSION.SDK_INT);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sdkversion;
    }

    /**
     * Type and subtype names joined with no separator, e.g. MOBILE and LTE give MOBILELTE; "" when
     * there is no active network.
     */
    public String getNetType(Context context) {
        String nettype = "";
        try {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netinfo = cm.getActiveNetworkInfo();
            if (netinfo != null) {
                nettype = netinfo.getTypeName() + netinfo.getSubtypeName();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return nettype;
    }

    /**
     * Returns the pixel size as width x height, e.g. 1080x1920, not a density value.
     */
    public String getScreenDensity(Context context) {
        String density = "";
        try {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            density = String.valueOf(dm.widthPixels) + "x" + String.valueOf(dm.heightPixels);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return density;
    }

    /**
     * Returns the first signing certificate as a hex string cut to 128 characters, or "" on
     * failure.
     */
    public String getSignature(Context context) {
        String signature = "";

        try {
            signature = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES).signatures[0].toCharsString();

            if (signature != null && signature.length() > 128) {
                signature = signature.substring(0, 128);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return signature;
    }

    public String getSurveyData() {
        String strData = "";

        // The while loop runs at most once and only serves as a breakable block; with a null
        // mContext it is skipped and "" is returned.
        while (mContext != null) {
            String sdkversion = getSDKVersion();
            String androidVersion = getAndroidVersion();
            String model = getModel();
            String imei = getIMEI(mContext);
            String imsi = getIMSI(mContext);

            // Each field is added only when it is non-null and non-empty, so the JSON holds only
            // what could be read.
            JSONObject obj = new JSONObject();

            try {
                if ((sdkversion != null) && (sdkversion.length() > 0)) {
                    obj.put("sdkver", sdkversion);
                }

                if ((androidVersion != null) && (androidVersion.length() > 0)) {
                    obj.put("andver", androidVersion);
                }

                if ((model != null) && (model.length() > 0)) {
                    obj.put("model", model);
                }

                if ((imei != null) && (imei.length() > 0)) {
                    obj.put("imei", imei);
                }

                if ((imsi != null) && (imsi.length() > 0)) {
                    obj.put("imsi", imsi);
                }

                // Base64.DEFAULT adds padding and line breaks. URL-encoding then keeps
                // "+", "/", "=" and newlines intact as a query value.
                strData = android.util.Base64.encodeToString(obj.toString().getBytes(), android.util.Base64.DEFAULT);
                strData = URLEncoder.encode(strData, "UTF-8");
            } catch (JSONException e) {
                e.printStackTrace();
                break;
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }

            break;
        }

        return strData;
    }

    /**
     * Same encoding as getSurveyData with more fields: screen size, network type, total memory,
     * package name and the version code of this app's own APK.
     */
    public String getSDKDataParam() {
        String strData = "";

        while (mContext != null) {
            String sdkversion = getSDKVersion();
            String androidVersion = getAndroidVersion();
            String model = getModel();
            String imei = getIMEI(mContext);
            String imsi = getIMSI(mContext);
            String density = getScreenDensity(mContext);
            String nettype = getNetType(mContext);
            String totalmem = getTotalMemory();
            Log.d(TAG, "getSDKDataParam totalmem:" + totalmem);
            String pkgname = mContext.getPackageName();
            // gver is the decimal form of an int, so it is never empty and is always included; an
            // unreadable APK gives "0".
            String gver = String.valueOf(getVerCodeFromApk(mContext.getApplicationContext()
                    .getPackageResourcePath()));

            JSONObject obj = new JSONObject();

            try {
                if ((sdkversion != null) && (sdkversion.length() > 0)) {
                    obj.put("sdkver", sdkversion);
                }

                if ((androidVersion != null) && (androidVersion.length() > 0)) {
                    obj.put("andver", androidVersion);
                }

                if ((model != null) && (model.length() > 0)) {
                    obj.put("model", model);
                }

                if ((density != null) && (density.length() > 0)) {
                    obj.put("screen", density);
                }

                if ((nettype != null) && (nettype.length() > 0)) {
                    obj.put("nettype", nettype);
                }

                if ((imei != null) && (imei.length() > 0)) {
                    obj.put("imei", imei);
                }

                if ((imsi != null) && (imsi.length() > 0)) {
                    obj.put("imsi", imsi);
                }

                if ((totalmem != null) && (totalmem.length() > 0)) {
                    obj.put("meminfo", totalmem);
                }

                if ((pkgname != null) && (pkgname.length() > 0)) {
                    obj.put("pkgname", pkgname);
                }

                if ((gver != null) && (gver.length() > 0)) {
                    obj.put("gver", gver);
                }

                // If Base64 or URL encoding throws, the catch breaks out and the method returns
                // whatever strData held by then.
                strData = android.util.Base64.encodeToString(obj.toString().getBytes(), android.util.Base64.DEFAULT);
                strData = URLEncoder.encode(strData, "UTF-8");
            } catch (JSONException e) {
                e.printStackTrace();
                break;
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }

            break;
        }

        return strData;
    }

    /**
     * Reads the second field of the first line of /proc/meminfo as a size in kB. Any failure
     * leaves 0, which is returned as "0KB".
     */
    public String getTotalMemory() {
        long totalMemorySize = 0;

        try {
            FileReader fr = new FileReader("/proc/meminfo");
            BufferedReader bufferedReader = new BufferedReader(fr, 8192);
            totalMemorySize = Long.valueOf((bufferedReader.readLine().split("\\s+"))[1])
                    .longValue();

            bufferedReader.close();
        } catch (Exception e) {
        }

        // The suffix grows with each 1024 step. Example: 500000 gives 500000/1024 = 488, so
        // "488MB"; 2048000 gives 2048000/1024/1024 = 1.95, so "1.95GB".
        if (totalMemorySize < 1024) {
            return String.valueOf(totalMemorySize) + "KB";
        } else if (totalMemorySize < (1024 * 1024)) {
            return String.valueOf(totalMemorySize / 1024) + "MB";
        } else {
            return String.format(Locale.ENGLISH, "%.2fGB",
                    ((float) totalMemorySize) / 1024.0f / 1024.0f);
        }
    }

    /**
     * Clears runningGameId, sets selfKill, then kills every other process of this app and finally
     * the calling process.
     */
    public void killAllProcesses() {
        try {
            // Both preference edits are committed synchronously before any kill, because this
            // process ends at the last step.
            mContext.getSharedPreferences("excl_lb_gameInfo", (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) ? Context.MODE_PRIVATE
                    : Context.MODE_MULTI_PROCESS).edit()
                    .remove("runningGameId").commit();
            mContext.getSharedPreferences("excl_lb_gameInfo", (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) ? Context.MODE_PRIVATE
                    : Context.MODE_MULTI_PROCESS).edit()
                    .putBoolean("selfKill", true).commit();

            int uid = android.os.Process.myUid();
            int pid = android.os.Process.myPid();
            ActivityManager am = (ActivityManager) mContext
                    .getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> appList =
                    am.getRunningAppProcesses();
            Iterator<ActivityManager.RunningAppProcessInfo> iterator = appList.iterator();

            while (iterator.hasNext()) {
                ActivityManager.RunningAppProcessInfo appProcess = iterator.next();

                // The same uid picks out this app's processes. The caller is skipped here and
                // killed last, so the loop can finish first.
                if (appProcess.uid == uid && appProcess.pid != pid) {
                    Log.d(TAG, "all alive " + appProcess.processName + ", pid=" + appProcess.pid);
                    android.os.Process.killProcess(appProcess.pid);
                }
            }

            android.os.Process.killProcess(android.os.Process.myPid());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches by name only: plugin processes and the process named exactly as the package. If
     * called from that main process, it kills itself partway through the loop.
     */
    public void killGameProcesses(Context context) {
        try {
            ActivityManager am = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> appList =
                    am.getRunningAppProcesses();
            Iterator<ActivityManager.RunningAppProcessInfo> iterator = appList.iterator();

            while (iterator.hasNext()) {
                ActivityManager.RunningAppProcessInfo appProcess = iterator.next();
                Log.d(TAG, "alive " + appProcess.processName + ", pid=" + appProcess.pid);

                if (appProcess.processName.contains(":platform.gameplugin")
                        || appProcess.processName.equals(context.getPackageName())) {
                    android.os.Process.killProcess(appProcess.pid);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the same preference flags as killAllProcesses, but kills only this app's plugin
     * processes and its main-named process, never the caller.
     */
    public void killThirdProcesses() {
        try {
            mContext.getSharedPreferences("excl_lb_gameInfo", (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) ? Context.MODE_PRIVATE
                    : Context.MODE_MULTI_PROCESS).edit()
                    .remove("runningGameId").commit();
            mContext.getSharedPreferences("excl_lb_gameInfo", (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) ? Context.MODE_PRIVATE
                    : Context.MODE_MULTI_PROCESS).edit()
                    .putBoolean("selfKill", true).commit();

            int uid = android.os.Process.myUid();
            int pid = android.os.Process.myPid();
            ActivityManager am = (ActivityManager) mContext
                    .getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> appList =
                    am.getRunningAppProcesses();
            Iterator<ActivityManager.RunningAppProcessInfo> iterator = appList.iterator();

            while (iterator.hasNext()) {
                ActivityManager.RunningAppProcessInfo appProcess = iterator.next();

                if (appProcess.uid == uid) {
                    if (appProcess.pid != pid) {
                        Log.d(TAG, "alive " + appProcess.processName + ", pid=" + appProcess.pid);

                        if (appProcess.processName.contains(":platform.gameplugin")
                                || appProcess.processName.equals(mContext.getPackageName())) {
                            android.os.Process.killProcess(appProcess.pid);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false, meaning skip the old startup path, only when not on a VM and the process is
     * the main one with a new version extracted, or a plugin, :lebian or :download process.
     * Example: pName ending in :download off a VM gives false.
     */
    public boolean execOldOnCreate(Context context, String pName) {

        // The VersionManager needs this context before isExtracted can be asked.
        VersionManager.getInstance().setContext(context);
        boolean hasNew = VersionManager.getInstance().isExtracted();

        boolean exec = true;
        if (!GameSdk.isRunningOnVm(context) &&
                ((hasNew && pName.equals(context.getPackageName()))
                || pName.contains(":platform.gameplugin")
                || pName.endsWith(":lebian") || pName.endsWith(":download"))) {
            exec = false;
        }

        Log.d(TAG, "exec=" + exec + ", hasNewVersion=" + hasNew + ", pName="
                + pName + ", onvm=" + GameSdk.isRunningOnVm(context));
        return exec;
    }

    /**
     * Finds this process's name by pid; null when it is not in the running list.
     */
    public String getCurProcessName(Context context) {

        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager
                .getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                Log.d(TAG, "pid=" + pid + ", name=" + appProcess.processName);
                return appProcess.processName;
            }
        }
        return null;
    }

    /**
     * pid of the process named exactly as the package, or -1 when none is running.
     */
    public int remoteRunningPid() {
        int pid = -1;
        String remotePkg = mContext.getPackageName();
        ActivityManager mActivityManager = (ActivityManager) mContext
                .getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager
                .getRunningAppProcesses()) {
            if (appProcess.processName.equals(remotePkg)) {
                pid = appProcess.pid;
                break;
            }
        }
        return pid;
    }

    /**
     * Compares the top activity of the most recent task with this package; an empty task list
     * gives false.
     */
    public static boolean isForwardground(Context context) {
        boolean isInFore = false;
        ActivityManager mActivityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningTaskInfo> runningTasks = mActivityManager.getRunningTasks(1);

        if (!runningTasks.isEmpty()) {
            String topApp = runningTasks.get(0).topActivity.getPackageName();
            if (topApp.equals(context.getPackageName())) {
                Log.d(TAG, "is forwardground");
                isInFore = true;
            } else {
                Log.d(TAG, "is not forwardground");
            }
        } else {
            Log.d(TAG, "is not forwardground");
        }
        return isInFore;
    }

    /**
     * Returns the lowercase hex MD5 of the file, or null for an empty path, a missing file or a
     * read error.
     */
    public String computeFileMd5(String path) {
        String md5Hard = null;
        if (path == null || path.length() == 0) {
            return md5Hard;
        }

        File file = new File(path);
        if (!file.exists()) {
            return md5Hard;
        }
        final byte buffer[] = new byte[1024];
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            try (FileInputStream fis = new FileInputStream(file)) {
                int length = 0;
                while ((length = fis.read(buffer, 0, 1024)) != -1) {
                    digest.update(buffer, 0, length);
                }
            }
            byte[] bytes = digest.digest();
            StringBuffer strBf = new StringBuffer();
            for (int i = 0; i < bytes.length; i++) {
                // Adding 0x100 forces three hex digits and substring(1) keeps the last two, so
                // byte 0x0a gives "10a" and then "0a", keeping the leading zero.
                strBf.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16)
                        .substring(1));
            }
            md5Hard = strBf.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return md5Hard;
    }

    /**
     * Reads ClientChId from manifest meta-data. A failure, including a missing meta-data bundle,
     * keeps "0".
     */
    public String getClientChId() {
        String clientChId = "0";

        try {
            Bundle data = mContext.getPackageManager().getApplicationInfo(
                    mContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // -123456 is a sentinel telling an int value apart from a missing or non-int one.
            // Meta-data "100" is stored as an int and gives "100"; a text value falls back to
            // getString, and a missing key gives null.
            int value = data.getInt("ClientChId", -123456);

            if (value != -123456) {
                clientChId = String.valueOf(value);
            } else {
                clientChId = data.getString("ClientChId");
            }
        } catch (Exception e) {
            Log.d(TAG, "getClientChId e:" + e);
        }

        return clientChId;
    }

    /**
     * Copies in 8192-byte chunks, replacing any existing target; I/O errors are thrown to the
     * caller.
     */
    public void copyFile(File from, File to) throws IOException {
        Log.d(TAG, "copyFile " + from.getPath() + " to " + to.getPath());

        // Opening the target for writing truncates it, so copying a path onto itself would destroy
        // the source; identical paths are skipped. Only the path strings are compared.
        if (from.getPath().equals(to.getPath())) {
            return;
        }

        try (OutputStream os = new BufferedOutputStream(new FileOutputStream(to));
                InputStream is = new BufferedInputStream(new FileInputStream(from))) {
            int readBytes = 0;
            byte[] buffer = new byte[8192];

            while ((readBytes = is.read(buffer)) != -1) {
                os.write(buffer, 0, readBytes);
            }

            os.flush();
        }
    }

    /**
     * Plain flag accessors with no locking of their own.
     */
    public boolean isExtracting() {
        return extracting;
    }

    public void setExtracting(boolean extracting) {
        this.extracting = extracting;
    }

    /**
     * Prefers the version code of the plugin APK named in the extracted config; otherwise it falls
     * back to vercode from the info map.
     */
    public String getRunningVersionCode() {
        String ver = null;

        SharedPreferences extractInfo = mContext.getSharedPreferences("excl_lb_extractInfo",
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);

        String oldResExtracted = extractInfo.getString("resExtracted", null);
        String oldComponents = extractInfo.getString("components", "");

        if (oldResExtracted != null && oldComponents != null) {
            // Config path example: resExtracted /x/res/ and components c.cfg give
            // /x/res/3rd/config/c.cfg, so resExtracted must end with a separator.
            File file = new File(oldResExtracted + "3rd/config/" + oldComponents);

            if (file.exists()) {
                PluginInfo info =
                        VersionManager.parseLocalConfig(oldResExtracted + "3rd/config/" + oldComponents);

                if (info != null && info.savePath != null) {
                    file = new File(info.savePath);

                    // The APK listed as savePath must still exist; otherwise the fallback is used.
                    if (file.exists()) {
                        ver = String.valueOf(getVerCodeFromApk(info.savePath));
                    }
                }
            }
        }

        if (ver == null) {

            ver = getVersionCode(mContext);
        }

        return ver;
    }

    /**
     * Version code of an APK file, or 0 when it cannot be parsed, since a null result throws
     * inside the try.
     */
    public int getVerCodeFromApk(String path) {
        int ver = 0;

        try {
            PackageManager pm = mContext.getPackageManager();
            PackageInfo info = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
            ver = info.versionCode;
        } catch (Exception e) {
        }

        return ver;
    }

    /**
     * Package name of the APK listed as savePath in the extracted plugin config, cached after the
     * first success; null while no config or APK can be read.
     */
    public String getThirdPkgName() {
        if (thirdPkg == null) {
            try {
                SharedPreferences extractInfo =
                        mContext.getSharedPreferences("excl_lb_extractInfo",
                                (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);

                // The APK is the savePath of the config "3rd/config/<components>" under resExtracted.
                PluginInfo info = VersionManager.parseLocalConfig(extractInfo.getString("resExtracted", "")
                        + "3rd/config/" + extractInfo.getString("components", ""));
                String apk = info == null ? null : info.savePath;

                if (apk != null && apk.length() > 0) {
                    PackageInfo pi = getPackageInfo(apk);
                    // An unparseable APK makes getPackageInfo return null; the resulting exception
                    // is caught and the cache stays null.
                    thirdPkg = pi.applicationInfo.packageName;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return thirdPkg;
    }

    /**
     * Reads the first line of the lbpkid asset on every call. On failure or a null mContext, the
     * last value read, possibly null, is returned.
     */
    public String getPkId() {

        if (mContext != null) {
            try {
                InputStreamReader inputStreamReader = new InputStreamReader(
                        mContext.getResources().getAssets().open("lbpkid"));
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

                pkid = bufferedReader.readLine();
                bufferedReader.close();
            } catch (Exception e) {
                Log.d(TAG, "getPkId:" + e);
            }
        }

        return pkid;
    }

    public void setFirstStart(boolean first) {
        firstStart = first;
    }

    /**
     * Resets every receiver not under "com.galtenor" to its manifest-declared enabled state,
     * without killing the app.
     */
    public void enableReceivers(Context context) {
        PackageManager packageManager = context.getPackageManager();

        if (packageManager != null) {
            PackageInfo info = null;
            String pkg = context.getPackageName();

            try {
                info = packageManager.getPackageInfo(pkg, PackageManager.GET_RECEIVERS);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // receivers is null when the package declares none, and a failed lookup leaves info
            // null; either way nothing is changed.
            if (info != null && info.receivers != null) {
                for (ActivityInfo activityInfo : info.receivers) {
                    if (!activityInfo.name.startsWith("com.galtenor")) {
                        ComponentName cn = new ComponentName(pkg, activityInfo.name);

                        packageManager.setComponentEnabledSetting(cn,
                                PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                                PackageManager.DONT_KILL_APP);
                    }
                }
            }
        }
    }
}
