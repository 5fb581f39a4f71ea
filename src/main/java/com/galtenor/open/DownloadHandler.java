/*
 * Ties the component service's handler to the main looper, so runnables posted to it, such as
 * CheckRunnable, run on the main thread.
 */
package com.galtenor.open;

import android.os.Handler;
import android.os.Looper;

/**
 * The component service's handler on the main looper.
 */
final class DownloadHandler extends Handler {
	DownloadHandler(DownloadComponentService service) {
		super(Looper.getMainLooper());
	}
}
