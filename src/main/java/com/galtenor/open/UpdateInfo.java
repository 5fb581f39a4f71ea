/*
 * An immutable record of one offered update. LBMain picks the entry whose type is apk, parses
 * version as an integer, and uses force to decide whether the prompt may be skipped and whether
 * the game opens after an error.
 */
package com.galtenor.open;

/**
 * One update that chksdkupdate.php offers.
 */
final class UpdateInfo {
	final String type;
	final boolean force;
	final String url;
	final String version;
	final String size;
	final String md5;

	UpdateInfo(String type, boolean force, String url, String version,
			String size, String md5) {
		this.type = type;
		this.force = force;
		this.url = url;
		this.version = version;
		this.size = size;
		this.md5 = md5;
	}
}
