/*
 * Closes the dialog, then queues what=21 on main's handler with a 50 ms delay, so the handler acts
 * on it in a later turn of its loop rather than inside this click.
 */
package com.galtenor.open;

import android.content.DialogInterface;
import android.os.Message;

final class DismissDelayedMessageClickListener implements
		DialogInterface.OnClickListener {
	final LBMain main;

	DismissDelayedMessageClickListener(LBMain main) {
		this.main = main;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		Message msg = main.handler.obtainMessage();
		msg.what = 21;
		main.handler.sendMessageDelayed(msg, 50L);
	}
}
