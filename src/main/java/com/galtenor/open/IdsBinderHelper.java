package com.galtenor.open;

import android.os.IBinder;

final class IdsBinderHelper {
	static BgNoopTask fromBinder(IBinder binder) {
		return binder instanceof BgNoopTask ? (BgNoopTask) binder : null;
	}
}
