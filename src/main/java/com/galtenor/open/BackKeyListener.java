/*
 * Dialog key listener that reloads the local config through main.refreshLocalConfig when Back is
 * pressed, but only when it was built as cancelable.
 */
package com.galtenor.open;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class BackKeyListener implements DialogInterface.OnKeyListener {
	final LBMain main;
	final boolean cancelable;

	BackKeyListener(LBMain main, boolean cancelable) {
		this.main = main;
		this.cancelable = cancelable;
	}

	@Override
	public final boolean onKey(DialogInterface dialog, int keyCode,
			KeyEvent event) {
		// Checking ACTION_DOWN means one press triggers a single refresh instead of one for the
		// down event and one for the up event.
		if (keyCode == KeyEvent.KEYCODE_BACK && cancelable && event.getAction() == KeyEvent.ACTION_DOWN) {
			main.refreshLocalConfig();
		}
		// Returning false leaves the key unconsumed, so the dialog still handles Back in its usual
		// way.
		return false;
	}
}
