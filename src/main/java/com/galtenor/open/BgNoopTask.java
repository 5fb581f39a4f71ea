package com.galtenor.open;

import android.os.Binder;

/**
 * The binder that BGService hands to the launcher that binds it.
 */
final class BgNoopTask extends Binder {
	final BGService service;

	BgNoopTask(BGService service) {
		this.service = service;
	}
}
