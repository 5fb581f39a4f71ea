/*
 * Downloads one plugin jar or binary patch for a game, verifies it, installs it and records the
 * result in shared preferences. A DownloadComponentService and its static maps, flags and helpers
 * create and drive the task, and VersionManager and GameUtil supply paths, digests and package
 * checks. The run method retries the download, checks the MD5, and in patch mode finds a base file
 * and builds the new jar with upgradeByPatch. It then dex-optimizes or stages the jar, renames it
 * into place and moves its cfg from downloading to config. Errors go to service.publishError; the
 * finally block always frees the shared download bookkeeping.
 */
package com.galtenor.open;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.galtenor.kxqp.sdk.GameSdk;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A Runnable built with every parameter of one download, so a worker thread can run it apart from
 * the service; all the state it changes outside its own fields lives in the service or in static
 * members of DownloadComponentService.
 */
final class DownloadTask implements Runnable {
    final DownloadComponentService service;
    /**
     * Path of the downloaded file; it must contain "jar/", because the cfg path is cut at that
     * point, and in the non-patch case its last extension is stripped to give the installed jar
     * path.
     */
    final String filePath;
    final String libName;
    final boolean wifiOnly;
    final String downloadUrl;
    final String gameId;
    final String version;
    final String level;
    final boolean autoDownload;
    /**
     * When true the download is a diff applied to a base jar, newMd5 must match the rebuilt jar,
     * and oldMd5 must match the base it is applied to.
     */
    final boolean isPatch;
    final String newMd5;
    /**
     * Compared with the digest of the downloaded file itself in both modes, and skipped when
     * either digest is null.
     */
    final String expectedMd5;
    final GameUtil gameUtil;
    final String oldMd5;
    final VersionManager vm;

    /**
     * Only stores the arguments; nothing is checked or touched until run executes.
     */
    DownloadTask(DownloadComponentService service, String filePath, String libName,
                 boolean wifiOnly, String downloadUrl, String gameId,
                 String version, String level, boolean autoDownload,
                 boolean isPatch, String newMd5, String expectedMd5,
                 GameUtil gameUtil, String oldMd5, VersionManager vm) {
        this.service = service;
        this.filePath = filePath;
        this.libName = libName;
        this.wifiOnly = wifiOnly;
        this.downloadUrl = downloadUrl;
        this.gameId = gameId;
        this.version = version;
        this.level = level;
        this.autoDownload = autoDownload;
        this.isPatch = isPatch;
        this.newMd5 = newMd5;
        this.expectedMd5 = expectedMd5;
        this.gameUtil = gameUtil;
        this.oldMd5 = oldMd5;
        this.vm = vm;
    }

    /**
     * Registered with the service callback on entry and removed in finally, so each run is
     * bracketed by addTask and removeTask whatever path it exits by.
     */
    @Override
    public final void run() {
        try {
            service.callback.addTask(this);

            // The companion cfg sits beside the jar directory, for example
            // ".../game_res/3rd/jar/foo.jar.x" with libName "foo" gives
            // ".../game_res/3rd/downloading/foo.cfg"; if filePath lacks "jar/", substring throws
            // and the outer catch reports the generic download error.
            String cfgPath = filePath.substring(0,
                    filePath.indexOf("jar/"))
                    + "downloading/" + libName + ".cfg";

            // Allows at most five attempts: attempt counts failures, and each caught exception
            // advances it and loops again, so after the fifth failure the attempt check is false
            // and nextAttempt is 6.
            Exception lastException = null;
            int attempt = 0;
            while (true) {
                int nextAttempt = attempt + 1;
                if (attempt < 5) {
                    try {
                        Log.e("DownloadComponentService",
                                "try download " + libName + " ("
                                        + nextAttempt + ")");
                        // A Wi-Fi-only task on a mobile network is not downloaded at all; forcing
                        // nextAttempt to 6 sends it straight into the give-up branch below without
                        // another retry.
                        if (wifiOnly
                                && service.isMobileNetwork()) {
                            nextAttempt = 6;
                        } else {
                            // When this returns without throwing, nextAttempt is at most 5, so the
                            // check below breaks out of the loop and the file is treated as
                            // downloaded.
                            DownloadComponentService.downloadFile(service, downloadUrl, filePath,
                                    gameId, version,
                                    level, autoDownload,
                                    libName,
                                    isPatch ? newMd5
                                            : expectedMd5);
                        }
                    } catch (Exception downloadException) {
                        downloadException.printStackTrace();
                        lastException = downloadException;
                        attempt = nextAttempt;
                        continue;
                    }
                }

                // Reached either after five failures or through the Wi-Fi-only gate; the exception
                // thrown here is caught by the outer handler, which publishes the generic download
                // error.
                if (nextAttempt > 5) {
                    // Only the Wi-Fi-only gate with no earlier failure arrives here without an
                    // exception, and only in that case is the network-type status saved before a
                    // bare Exception is thrown.
                    if (lastException == null) {
                        lastException = new Exception();
                        service.saveDownloadStatus(DownloadComponentService.networkType);
                    }
                    throw lastException;
                }
                break;
            }

            // A cancel raised during the download ends the task here: the game leaves downloadMap,
            // and the wake lock is released once no download remains; finally repeats the map
            // removal on the way out.
            if (DownloadComponentService.downloadCanceled) {
                synchronized (DownloadComponentService.downloadMap) {
                    DownloadComponentService.downloadMap.remove(gameId);
                    int mapSize = DownloadComponentService.downloadMap.size();
                    if (mapSize == 0) {
                        DownloadComponentService.releaseWakeLock();
                    }
                }
                Log.d("DownloadComponentService", "mCancelled  "
                        + gameId);
                // Clears the static cancel flag so the next task does not see the cancel meant for
                // this one.
                DownloadComponentService.resetDownloadCanceled();
                return;
            }

            String packageName = service.baseContext.getPackageName();
            // Starts as the downloaded path and is replaced by the rebuilt jar path only when a
            // patch is applied, so the dexopt and rename steps below work in both modes.
            String newFilePath = filePath;

            // Progress 95 marks that the download is done and verification has begun; 99 and 100
            // are reported later.
            service.publishProgress(gameId, 95, version, level, libName);

            String computedMd5 = GameUtil.getIntance().computeFileMd5(filePath);

            // A mismatch removes both the file and its cfg, so the next attempt begins from
            // nothing instead of resuming a bad file.
            if (expectedMd5 != null && computedMd5 != null
                    && !expectedMd5.equals(computedMd5)) {
                Log.d("DownloadComponentService",
                        "downloaded file md5 mismatch: real="
                                + computedMd5 + " expected="
                                + expectedMd5);

                File downloadedFile = new File(filePath);
                downloadedFile.delete();
                File cfgFile = new File(cfgPath);
                cfgFile.delete();

                // The message is looked up by resource name at run time in the host package's
                // resources.
                int md5MismatchResId = service.baseContext.getResources().getIdentifier("lebian_MD5_mismatch", "string", packageName);
                service.publishError(gameId, service.baseContext.getResources().getString(md5MismatchResId));
                return;
            }

            if (isPatch) {
                // Candidate locations of an existing copy of the jar, internal storage first, then
                // the hidden package directory on external storage when GameUtil reports it
                // present.
                List<String> searchDirs = new ArrayList<String>();
                searchDirs.add("/data/data/"
                        + service.baseContext.getPackageName()
                        + "/game_res/3rd/jar/");

                if (gameUtil.hasExternalStorage()) {
                    searchDirs.add(Environment
                            .getExternalStorageDirectory()
                            .toString()
                            + "/."
                            + service.baseContext.getPackageName()
                            + "/game_res/3rd/jar/");
                }

                // Only candidates whose jar is missing loop back; the first one that exists ends
                // in a return, a break, or the fallback to the installed package below.
                Iterator<String> iterator = searchDirs.iterator();
                while (true) {
                    String patchedFilePath;
                    if (iterator.hasNext()) {
                        patchedFilePath = iterator.next() + libName + ".jar";
                        if (!new File(patchedFilePath).exists()) {
                            continue;
                        }
                        String md5 = gameUtil
                                .computeFileMd5(patchedFilePath);
                        Log.d("DownloadComponentService",
                                "apk=" + patchedFilePath
                                        + ", apkMd5=" + md5
                                        + ", omd5=" + oldMd5
                                        + ", nmd5=" + newMd5);
                        // A copy whose digest equals oldMd5 skips this block and keeps
                        // patchedFilePath, so it becomes the base for the patch.
                        if (md5 == null
                                || !md5.equals(oldMd5)) {
                            // A copy that already has newMd5 means the update is in place: the
                            // diff and cfg are removed, the preferences are updated as after a
                            // normal install, and the task ends at 100 percent.
                            if (md5 != null
                                    && md5.equals(newMd5)) {
                                Log.d("DownloadComponentService",
                                        "already downloaded");
                                File oldFile = new File(
                                        filePath);
                                oldFile.delete();
                                File oldCfg = new File(
                                        cfgPath);
                                oldCfg.delete();
                                PackageInfo packageInfoLocal = gameUtil
                                        .getPackageInfo(patchedFilePath);
                                SharedPreferences prefsLocal;
                                SharedPreferences.Editor prefsEditorLocal;
                                if (packageInfoLocal != null
                                        && packageInfoLocal.versionName != null) {
                                    // MODE_MULTI_PROCESS is used from Honeycomb on so other
                                    // processes reading these preferences see the new values;
                                    // older releases fall back to MODE_PRIVATE.
                                    prefsLocal = service
                                            .getSharedPreferences(
                                                    "excl_lb_gameInfo",
                                                    Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE
                                                            : Context.MODE_MULTI_PROCESS);
                                    prefsEditorLocal = prefsLocal
                                            .edit();
                                    prefsEditorLocal
                                            .putString(
                                                    "newvername",
                                                    packageInfoLocal.versionName);
                                    prefsEditorLocal
                                            .commit();
                                }
                                // Removing version and level from excl_lb_updateInfo marks the
                                // pending update as handled, the same as the success path near the
                                // end.
                                prefsLocal = service
                                        .getSharedPreferences(
                                                "excl_lb_updateInfo",
                                                Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE
                                                        : Context.MODE_MULTI_PROCESS);
                                prefsEditorLocal = prefsLocal
                                        .edit();
                                prefsEditorLocal
                                        .remove("version");
                                prefsEditorLocal
                                        .remove("level");
                                prefsEditorLocal.commit();
                                // Extraction info is written only while the game is not running,
                                // and below only when no gid is stored or it already equals this
                                // gameId.
                                if (!vm.isGameRunning(gameId)) {
                                    prefsLocal = service
                                            .getSharedPreferences(
                                                    "excl_lb_extractInfo",
                                                    Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE
                                                            : Context.MODE_MULTI_PROCESS);
                                    Log.d("DownloadComponentService",
                                            "already gameId="
                                                    + gameId
                                                    + ", gid="
                                                    + prefsLocal
                                                    .getString(
                                                            "gid",
                                                            null)
                                                    + ", gameLib="
                                                    + libName
                                                    + ", targetPath="
                                                    + newFilePath);
                                    String gid = prefsLocal
                                            .getString(
                                                    "gid",
                                                    null);
                                    if (gid == null
                                            || gameId
                                            .equals(gid)) {
                                        prefsEditorLocal = prefsLocal
                                                .edit();
                                        prefsEditorLocal
                                                .putString(
                                                        "components",
                                                        libName
                                                                + ".cfg");
                                        // Here newFilePath still equals filePath, so the stored
                                        // prefix is everything in the downloaded path before
                                        // "3rd/".
                                        prefsEditorLocal
                                                .putString(
                                                        "resExtracted",
                                                        newFilePath
                                                                .substring(
                                                                        0,
                                                                        newFilePath
                                                                                .indexOf("3rd/")));
                                        prefsEditorLocal
                                                .putString(
                                                        "gid",
                                                        gameId);
                                        prefsEditorLocal
                                                .commit();
                                    }
                                }
                                service.publishProgress(
                                        gameId,
                                        100,
                                        version,
                                        level,
                                        libName);
                                return;
                            }
                            // A copy that matches neither digest is not used; clearing the path
                            // makes the code try the installed package instead of the next
                            // candidate.
                            patchedFilePath = null;
                        }
                    } else {
                        patchedFilePath = null;
                    }

                    // fall back to the installed package as the patch base
                    String origFilePath;
                    // With no usable copy, the package file the app was installed from serves as
                    // the base, but only if its MD5 equals oldMd5.
                    if (patchedFilePath == null) {
                        origFilePath = service.baseContext.getApplicationContext()
                                .getPackageResourcePath();
                        String md5 = gameUtil.computeFileMd5(origFilePath);
                        Log.d("DownloadComponentService",
                                "inapk=" + origFilePath
                                        + ", apkMd5=" + md5
                                        + ", omd5=" + oldMd5
                                        + ", nmd5="
                                        + newMd5);
                        if (md5 == null
                                || !md5.equals(oldMd5)) {
                            origFilePath = patchedFilePath;
                        }
                    } else {
                        origFilePath = patchedFilePath;
                    }
                    // Without a base matching oldMd5 the patch cannot be applied, so the diff and
                    // cfg are deleted and an error is published.
                    if (origFilePath == null) {
                        Log.d("DownloadComponentService",
                                "orig file for patch "
                                        + filePath
                                        + " missing or md5 mismatch");
                        int originalFileMd5ResId = service.baseContext.getResources()
                                .getIdentifier("lebian_MD5_of_original_file_mismatch", "string", packageName);
                        service.publishError(gameId, service.baseContext.getResources().getString(originalFileMd5ResId));

                        File oldFile = new File(filePath);
                        oldFile.delete();
                        File oldCfg = new File(cfgPath);
                        oldCfg.delete();
                        return;
                    }
                    // Asks VersionManager for a directory with room for the base size plus the
                    // diff size, for example 40 MB plus 5 MB asks for 45 MB; null means no
                    // location has that much space.
                    String targetDir = vm
                            .getSavePath(new File(origFilePath)
                                    .length()
                                    + new File(
                                    filePath)
                                    .length());
                    Log.d("DownloadComponentService",
                            "targetDir="
                                    + targetDir);
                    if (targetDir == null) {
                        Log.d("DownloadComponentService",
                                "space not enough for generating new apk file");
                        int spaceNotEnoughResId = service.baseContext.getResources()
                                .getIdentifier("lebian_space_not_enough_for_generating_new_apk_file", "string", packageName);
                        service.publishError(gameId, service.baseContext.getResources().getString(spaceNotEnoughResId));
                        return;
                    }
                    service.publishProgress(gameId,
                            99, version,
                            level, libName);
                    Log.d("DownloadComponentService",
                            "applying patch gameId="
                                    + gameId);
                    // The gameId stays in errorGameIds while the patch is being applied; the
                    // finally block removes it for every patch task.
                    synchronized (DownloadComponentService.errorGameIds) {
                        if (!DownloadComponentService.errorGameIds
                                .contains(gameId)) {
                            DownloadComponentService.errorGameIds
                                    .add(gameId);
                        }
                    }
                    // The rebuilt jar gets a "_new" suffix, for example targetDir +
                    // "game_res/3rd/jar/foo_new.jar", and is renamed to foo.jar only after its
                    // digest is verified.
                    newFilePath = targetDir
                            + "game_res/3rd/jar/"
                            + libName + "_new.jar";
                    File newFile = new File(newFilePath);
                    newFile.getParentFile().mkdirs();
                    // Any earlier output is deleted first so upgradeByPatch writes a fresh file,
                    // and a leftover file cannot pass the digest check below.
                    newFile.delete();
                    if (!service
                            .upgradeByPatch(
                                    origFilePath,
                                    newFilePath,
                                    filePath,
                                    oldMd5,
                                    newMd5,
                                    0)) {
                        Log.d("DownloadComponentService",
                                "apply patch failed");
                        int newFileResId = service.baseContext
                                .getResources()
                                .getIdentifier(
                                        "lebian_apply_patch_failed",
                                        "string",
                                        packageName);
                        service.publishError(
                                gameId,
                                service.baseContext
                                        .getResources()
                                        .getString(
                                                newFileResId));
                        return;
                    }
                    String patchedFileMd5 = gameUtil.computeFileMd5(newFilePath);
                    // Only a rebuilt jar whose digest equals newMd5 leaves the loop; every other
                    // outcome deletes the rebuilt jar, the diff and the cfg, and returns with an
                    // error.
                    if (patchedFileMd5 != null && patchedFileMd5.equals(newMd5)) {
                        break;
                    }
                    Log.d("DownloadComponentService",
                            "new file md5 mismatch");
                    newFile.delete();
                    File patchedFile = new File(filePath);
                    patchedFile.delete();
                    File cfgFile = new File(cfgPath);
                    cfgFile.delete();
                    int newFileResId = service.baseContext
                            .getResources()
                            .getIdentifier("lebian_new_file_md5_mismatch",
                                    "string",
                                    packageName);
                    service.publishError(
                            gameId,
                            service.baseContext
                                    .getResources()
                                    .getString(
                                            newFileResId));
                    return;
                }
            }

            // While the game is not running the new jar is dex-optimized into gameplugins/libName
            // and the excl_lb_crash preferences are cleared; for a plain download newFilePath is
            // still the downloaded file.
            if (!vm.isGameRunning(gameId)) {
                Log.d("DownloadComponentService",
                        "dexopting...");
                String pluginDir = "/data/data/"
                        + service.baseContext.getPackageName()
                        + "/gameplugins/"
                        + libName;
                String libDir = pluginDir + "/lib";
                new File(libDir).mkdirs();
                GameSdk.getInstance().doDexOpt(newFilePath, pluginDir, libDir);
                SharedPreferences prefsCrash = service.getSharedPreferences(
                        "excl_lb_crash",
                        Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE
                                : Context.MODE_MULTI_PROCESS);
                SharedPreferences.Editor prefsEditorCrash = prefsCrash.edit();
                prefsEditorCrash.clear();
                prefsEditorCrash.commit();
            } else {
                // game is running: schedule a later background check
                if (!vm.isPackageForeground(service.baseContext.getPackageName())) {
                    // failCount goes up only when the host package is not in the foreground, and
                    // is logged as the background-check count.
                    service.failCount = service.failCount + 1;
                }
                Log.d("DownloadComponentService", "bgCheck=" + service.failCount);
                // Removing any pending check before posting keeps a single checkRunnable queued,
                // due 300000 ms (five minutes) later.
                service.handler.removeCallbacks(service.checkRunnable);
                service.callback.addTaskWithPriority(service, 1);
                service.handler.postDelayed(service.checkRunnable, 300000L);
            }

            // The default final cfg location swaps the downloading directory for config; patch
            // mode recomputes it from the new jar path.
            String updatedCfgPath = cfgPath.replace("/downloading/", "/config/");
            String targetPath;
            if (isPatch) {
                new File(filePath).delete();
                // Drops the "_new" suffix: ".../3rd/jar/foo_new.jar" becomes
                // ".../3rd/jar/foo.jar", and the cfg path becomes ".../3rd/config/foo.cfg".
                targetPath = newFilePath.substring(0, newFilePath.lastIndexOf("_")) + ".jar";
                updatedCfgPath = newFilePath.substring(0, newFilePath.lastIndexOf("_")) + ".cfg";
                updatedCfgPath = updatedCfgPath.replace("/jar/", "/config/");
                // With the game running, the live files are left alone and the new ones go under
                // 3rd/ready/, for example ".../3rd/ready/jar/foo.jar"; the parent directories are
                // created first so the renames can succeed.
                if (vm.isGameRunning(gameId)) {
                    // stage files under 3rd/ready/ while the game runs
                    targetPath = targetPath.replace("/3rd/", "/3rd/ready/");
                    updatedCfgPath = updatedCfgPath.replace("/3rd/", "/3rd/ready/");
                    new File(targetPath).getParentFile().mkdirs();
                    new File(updatedCfgPath).getParentFile().mkdirs();
                } else {
                    // With the game stopped, the helper processes are killed before the jar is
                    // replaced, and the optimized dex made from the "_new" jar is renamed to match
                    // the final jar name.
                    gameUtil.killThirdProcesses();
                    String dexPath;
                    String renamedDexPath;
                    String pluginDir = "/data/data/"
                            + service.baseContext
                            .getPackageName()
                            + "/gameplugins/"
                            + libName;
                    // Takes "/foo_new.jar" from the path, so dexPath is pluginDir +
                    // "/foo_new.jar.dex" (".odex" before Ice Cream Sandwich) and the renamed path
                    // is pluginDir + "/foo.dex".
                    String newJarName = newFilePath.substring(newFilePath
                            .lastIndexOf("/"), newFilePath
                            .lastIndexOf(".jar") + 4);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        dexPath = pluginDir + newJarName + ".odex";
                        String targetName = targetPath.substring(targetPath
                                .lastIndexOf("/"), targetPath
                                .lastIndexOf(".jar"));
                        renamedDexPath = pluginDir + targetName + ".odex";
                    } else {
                        dexPath = pluginDir + newJarName + ".dex";
                        String targetName = targetPath.substring(targetPath
                                .lastIndexOf("/"), targetPath
                                .lastIndexOf(".jar"));
                        renamedDexPath = pluginDir + targetName + ".dex";
                    }
                    File dexFile = new File(dexPath);
                    if (dexFile.exists() && targetPath.endsWith(".jar")) {
                        dexFile.renameTo(new File(renamedDexPath));
                    }
                }
                // renameTo's result is ignored; success is judged by whether the target exists
                // afterwards.
                new File(newFilePath).renameTo(new File(targetPath));
                Log.d("DownloadComponentService", "rename from " + newFilePath + " to " + targetPath);
                if (!new File(targetPath).exists()) {
                    Log.d("DownloadComponentService", "rename from " + targetPath + " to " + targetPath + "failed");
                    int renameFailedResId = service.baseContext.getResources().getIdentifier("lebian_rename_file_failed", "string", packageName);
                    service.publishError(gameId, service.baseContext.getResources().getString(renameFailedResId));
                    return;
                }
            } else {
                // A plain download is installed by stripping its last extension, for example
                // "foo.jar.x" becomes "foo.jar", and it needs a ".jar" in the result for the dex
                // renaming below.
                targetPath = filePath.substring(0,
                        filePath.lastIndexOf("."));
                if (vm.isGameRunning(gameId)) {
                    targetPath = targetPath.replace("/3rd/", "/3rd/ready/");
                    updatedCfgPath = updatedCfgPath.replace("/3rd/", "/3rd/ready/");
                    new File(targetPath).getParentFile().mkdirs();
                    new File(updatedCfgPath).getParentFile().mkdirs();
                } else {
                    gameUtil.killThirdProcesses();
                    String dexPath;
                    String renamedDexPath;
                    String pluginDir = "/data/data/" + service.baseContext.getPackageName() + "/gameplugins/" + libName;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        // For target ".../foo.jar" the dex made from it, pluginDir +
                        // "/foo.jar.dex" (or ".odex"), is renamed to pluginDir + "/foo.dex".
                        dexPath = pluginDir + targetPath.substring(targetPath.lastIndexOf("/")) + ".odex";
                        renamedDexPath = pluginDir + targetPath.substring(targetPath.lastIndexOf("/"), targetPath.lastIndexOf(".jar")) + ".odex";
                    } else {
                        dexPath = pluginDir + targetPath.substring(targetPath.lastIndexOf("/")) + ".dex";
                        renamedDexPath = pluginDir + targetPath.substring(targetPath.lastIndexOf("/"), targetPath.lastIndexOf(".jar")) + ".dex";
                    }
                    File dexFile = new File(dexPath);
                    if (dexFile.exists() && targetPath.endsWith(".jar")) {
                        dexFile.renameTo(new File(renamedDexPath));
                    }
                }
                Log.d("DownloadComponentService", "rename jar from " + filePath + " to " + targetPath);

                // The downloaded file is moved into place, and as in the patch branch only the
                // target's existence decides success.
                new File(filePath).renameTo(new File(targetPath));
                if (!new File(targetPath).exists()) {
                    Log.d("DownloadComponentService", "rename from " + filePath + " to " + targetPath + " failed");
                    int renameFailedResId = service.baseContext.getResources().getIdentifier("lebian_rename_file_failed", "string", packageName);
                    service.publishError(gameId, service.baseContext.getResources().getString(renameFailedResId));
                    return;
                }
            }
            // Compares the first path segment of the target, such as "/data" or "/storage", with
            // the diff path; when the rebuilt jar went to other storage, the cfg's savePath is
            // rewritten to the target directory plus the diff file name before the cfg is moved.
            if (isPatch && !filePath.startsWith(targetPath.substring(0, targetPath.indexOf('/', 1)))) {
                Log.d("DownloadComponentService", "target changed");
                PluginInfo info = VersionManager.parseLocalConfig(cfgPath);
                info.savePath = targetPath.substring(0, targetPath.lastIndexOf('/')) + filePath.substring(filePath.lastIndexOf('/'));
                VersionManager.writeConfigFile(cfgPath, info, true);
            }
            // Moves or updates the cfg from the downloading path to its final config, or ready,
            // path.
            DownloadComponentService.updateCfgFile(cfgPath, updatedCfgPath);
            Log.d("DownloadComponentService",
                    "targetPath=" + targetPath);
            // Recorded only while the game is stopped, and only if no other game's gid is stored;
            // resExtracted is the target path before "3rd/", for example
            // "/data/data/pkg/game_res/".
            if (!vm.isGameRunning(gameId)) {
                SharedPreferences prefs = service
                        .getSharedPreferences(
                                "excl_lb_extractInfo",
                                Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE
                                        : Context.MODE_MULTI_PROCESS);
                Log.d("DownloadComponentService",
                        "gameId="
                                + gameId
                                + ", gid="
                                + prefs.getString(
                                "gid",
                                null)
                                + ", gameLib="
                                + libName
                                + ", targetPath="
                                + targetPath);
                String gid = prefs.getString(
                        "gid", null);
                if (gid == null
                        || gameId.equals(gid)) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("components",
                            libName + ".cfg");
                    editor.putString(
                            "resExtracted",
                            targetPath
                                    .substring(
                                            0,
                                            targetPath
                                                    .indexOf("3rd/")));
                    editor.putString("gid",
                            gameId);
                    editor.commit();
                }
            }
            // Removes the copy of this library on the other storage: a target under "/data/"
            // clears the external hidden directory, and any other target clears internal storage.
            if (!vm.isGameRunning(gameId)) {
                String devBasePath = Environment.getExternalStorageDirectory().toString() + "/."
                        + service.baseContext.getPackageName();
                String newDirPath = "/data/data/"
                        + service.baseContext.getPackageName();

                // clean up the copy on the other storage location
                String oldVersionDir;
                if (targetPath.startsWith("/data/")) {
                    oldVersionDir = devBasePath + "/game_res/3rd/";
                } else {
                    oldVersionDir = newDirPath + "/game_res/3rd/";
                }
                VersionManager.removeOldVersion(
                        oldVersionDir, libName);
            }
            // The installed jar's versionName, when GameUtil can read one, is stored as newvername
            // for other code reading excl_lb_gameInfo.
            PackageInfo targetInfo = gameUtil.getPackageInfo(targetPath);
            if (targetInfo != null && targetInfo.versionName != null) {
                SharedPreferences gameInfoPrefs = service
                        .getSharedPreferences(
                                "excl_lb_gameInfo",
                                Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE
                                        : Context.MODE_MULTI_PROCESS);
                SharedPreferences.Editor gameInfoEditor = gameInfoPrefs.edit();
                gameInfoEditor
                        .putString(
                                "newvername",
                                targetInfo.versionName);
                gameInfoEditor.commit();
            }
            // Clearing version and level ends the pending-update record before the final progress
            // is published.
            SharedPreferences prefs = service
                    .getSharedPreferences(
                            "excl_lb_updateInfo",
                            Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE
                                    : Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("version");
            editor.remove("level");
            editor.commit();
            service.publishProgress(gameId, 100, version, level, libName);

            // Success is reported with the installed jar's version code, the digest the download
            // was checked against in its mode, and a map holding the library name and client
            // channel id.
            int verCode = gameUtil
                    .getVerCodeFromApk(targetPath);
            Map statistics = new HashMap();
            statistics.put("pkg", libName);
            statistics.put("cpmeta", gameUtil.getClientChId());
            DownloadComponentService.reportDownloadSuccess(service, verCode,
                    isPatch ? newMd5 : expectedMd5,
                    autoDownload, statistics);
        } catch (Exception e) {
            // Any exception, including the one the retry loop throws after its attempts run out,
            // ends up here as the generic download error message.
            int downloadErrorResId = service.baseContext.getResources()
                    .getIdentifier("lebian_Download_Error",
                            "string",
                            service.baseContext.getPackageName());
            service.publishError(
                    gameId,
                    service.baseContext.getResources()
                            .getString(
                                    downloadErrorResId));
            e.printStackTrace();
        } finally {
            // Only a patch task can have added its gameId to errorGameIds, so only a patch task
            // removes it.
            if (isPatch) {
                synchronized (DownloadComponentService.errorGameIds) {
                    if (DownloadComponentService.errorGameIds
                            .contains(gameId)) {
                        DownloadComponentService.errorGameIds
                                .remove(gameId);
                    }
                }
            }
            // Always runs, so the game leaves downloadMap and the wake lock is released when the
            // last active download finishes, on success, error or early return.
            synchronized (DownloadComponentService.downloadMap) {
                DownloadComponentService.downloadMap.remove(gameId);
                if (DownloadComponentService.downloadMap
                        .size() == 0) {
                    DownloadComponentService.releaseWakeLock();
                }
            }
            // Clears the saved download status and unregisters the task from the callback, pairing
            // with addTask at the start of run.
            service.clearDownloadStatus();
            service.callback.removeTask(this);
        }
    }
}
