package com.ngds.pad;

import android.content.Context;
import android.os.Handler;

/**
 * Stand-in for the gamepad library's service binder, in front of a device that isn't here. It
 * keeps the listener that the game sets, so that a test can deliver pad events to it as the
 * device would.
 */
public class PadServiceBinder {
	private static PadServiceBinder instance;
	private ControllerListener listener;

	public static synchronized PadServiceBinder getInstance(Context context) {
		if (instance == null) {
			instance = new PadServiceBinder();
		}
		return instance;
	}

	public void setListener(ControllerListener listener, Handler handler) {
		this.listener = listener;
	}

	public void removeListener() {
		listener = null;
	}

	public ControllerListener getListener() {
		return listener;
	}
}
