/*
 * Simulated progress that ticks every 200 ms for about FIRST_READY_TIME seconds, moving
 * main.iCount through three speeds and sending each new value to main's handler as what=22 while
 * the first progress bar is shown. It exits as soon as main.stopProgress is set, and an interrupt
 * during sleep ends it through the catch.
 */
package com.galtenor.open;

import android.os.Message;
import android.view.View;

final class ProgressAnimationRunnable implements Runnable {
	final LBMain main;

	ProgressAnimationRunnable(LBMain main) {
		this.main = main;
	}

	@Override
	public final void run() {
		try {
			int j = 0;
			// Example with FIRST_READY_TIME 6: i runs 0 to 30 and timeLine is 10, so iCount climbs
			// 5 per tick to 50 at i=10, 3 per tick to 80 at i=20, then 2 per tick to 100 at i=30.
			for (int i = 0; i <= 1000 * main.FIRST_READY_TIME / 200; i++) {
				Thread.sleep(200L);
				if (main.stopProgress) {
					return;
				}
				float timeLine = 1000.0F * main.FIRST_READY_TIME
						/ 600.0F;
				// The phase is picked from the value set on the previous tick, so each threshold
				// is reached before the slower rate takes over.
				if (main.iCount < 50) {
					main.iCount = (int) (50.0F / timeLine * i);
				} else if (main.iCount < 80) {
					main.iCount = 50 + (int) ((i - timeLine) * (30.0F / timeLine));
				} else {
					main.iCount = 80 + (int) ((i - 2.0F * timeLine) * (20.0F / timeLine));
				}
				// A value is sent only when it differs from the last one sent and the bar is
				// really on screen, so the handler never receives the same number twice in a row.
				if ((j != main.iCount)
						&& (main.firstProgressBar != null)
						&& (main.firstProgressBar.getVisibility() == View.VISIBLE)
						&& (main.firstProgressBar.isShown())) {
					j = main.iCount;
					Message msg = main.handler.obtainMessage();
					msg.what = 22;
					msg.arg1 = main.iCount;
					main.handler.sendMessage(msg);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
