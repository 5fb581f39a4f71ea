/*
 * Keeps LBMain's static serviceBinder in step with the binding: it is set when the service
 * connects and cleared when it disconnects.
 */
package com.galtenor.open;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

final class BGServiceConnection implements ServiceConnection {

	final LBMain main;

	BGServiceConnection(LBMain main) {
		this.main = main;
	}

	@Override
	public final void onServiceConnected(ComponentName className,
			IBinder service) {
		// fromBinder yields null for a foreign binder, so serviceBinder can be null even while the
		// service is connected.
		LBMain.serviceBinder = BGServiceBinderHelper.fromBinder(service);
		Log.d("KXQP", "onServiceConnected: serviceBinder = " + LBMain.serviceBinder);
	}

	@Override
	public final void onServiceDisconnected(ComponentName className) {
		Log.d("KXQP", "onServiceDisconnected: serviceBinder = " + LBMain.serviceBinder);
		// Cleared after logging, so the log line still shows the binder that was lost.
		LBMain.serviceBinder = null;
	}

}
