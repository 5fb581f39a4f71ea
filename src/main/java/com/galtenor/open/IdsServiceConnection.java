package com.galtenor.open;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

final class IdsServiceConnection implements ServiceConnection {

	final LBMain main;

	IdsServiceConnection(LBMain main) {
		this.main = main;
	}

	@Override
	public final void onServiceConnected(ComponentName className,
			IBinder service) {
		LBMain.ids = IdsBinderHelper.fromBinder(service);
		Log.d("KXQP", "onServiceConnected: ids = " + LBMain.ids);
	}

	@Override
	public final void onServiceDisconnected(ComponentName className) {
		Log.d("KXQP", "onServiceDisconnected: ids = " + LBMain.ids);
		LBMain.ids = null;
	}

}
