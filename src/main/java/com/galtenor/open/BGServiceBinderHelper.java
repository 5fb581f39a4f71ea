/*
 * Turns an IBinder into the service's own binder type, returning null for any other kind of
 * binder.
 */
package com.galtenor.open;

import android.os.IBinder;

final class BGServiceBinderHelper {
	static BGServiceBinder fromBinder(IBinder binder) {
		return binder instanceof BGServiceBinder ? (BGServiceBinder) binder : null;
	}
}
