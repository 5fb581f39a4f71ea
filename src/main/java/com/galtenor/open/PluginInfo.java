/*
 * A plain mutable holder that is filled with all seventeen fields at once. DownloadCheckThread
 * keys these entries by gameId in pendingMap. It queues only entries whose adl is true; the others
 * are left out of the automatic downloads.
 */
package com.galtenor.open;

/**
 * One game component as the update server lists it and as its .cfg file records it.
 */
final class PluginInfo {
	String gameId;
	String gameLib;
	String gameName;
	String url;
	String savePath;
	String configPath;
	long size;
	String version;
	String level;
	String metaVersion;
	String gfup;
	boolean patch;
	String omd5;
	String nmd5;
	String dmd5;
	boolean adl;
	int flag;

	PluginInfo(String gameId, String gameLib, String gameName, String url,
			String savePath, String configPath, long size, String version,
			String level, String metaVersion, String gfup, boolean patch,
			String omd5, String nmd5, String dmd5, boolean adl, int flag) {
		this.gameId = gameId;
		this.gameLib = gameLib;
		this.gameName = gameName;
		this.url = url;
		this.savePath = savePath;
		this.configPath = configPath;
		this.size = size;
		this.version = version;
		this.level = level;
		this.metaVersion = metaVersion;
		this.gfup = gfup;
		this.patch = patch;
		this.omd5 = omd5;
		this.nmd5 = nmd5;
		this.dmd5 = dmd5;
		this.adl = adl;
		this.flag = flag;
	}
}
