/*
 * Filename filter that keeps only files whose names end in ".apk", matching the extension in any
 * letter case.
 */
package com.galtenor.open;

import java.io.File;
import java.io.FilenameFilter;

final class ApkFileFilter implements FilenameFilter {
	final LBMain main;

	ApkFileFilter(LBMain main) {
		this.main = main;
	}

	@Override
	public final boolean accept(File dir, String filename) {
		return filename.toLowerCase().endsWith(".apk");
	}
}
