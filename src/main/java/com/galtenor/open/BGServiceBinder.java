/*
 * Holds the service so that a client in the same process that receives this binder can call the
 * service directly.
 */
package com.galtenor.open;

import android.os.Binder;

/**
 * The binder that BGService hands to the launcher that binds it.
 */
final class BGServiceBinder extends Binder {
	final BGService service;

	BGServiceBinder(BGService service) {
		this.service = service;
	}
}
