/*
 * Accepts files whose names end in .cfg in any letter case, so both a.cfg and A.CFG pass.
 */
package com.galtenor.open;

import java.io.File;
import java.io.FilenameFilter;

final class LocalConfigFilter implements FilenameFilter {
	final VersionManager vm;

	LocalConfigFilter(VersionManager vm) {
		this.vm = vm;
	}

	@Override
	public final boolean accept(File dir, String filename) {
		return filename.toLowerCase().endsWith(".cfg");
	}
}
