/*
 * Checkbox listener that stores the current checked state as the sdkUpdate flag in the private
 * "excl_lb_prompt" preferences on every change, writing it synchronously with commit.
 */
package com.galtenor.open;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CompoundButton;

final class UpdatePromptCheckListener implements
		CompoundButton.OnCheckedChangeListener {
	final LBMain main;

	UpdatePromptCheckListener(LBMain main) {
		this.main = main;
	}

	@Override
	public final void onCheckedChanged(CompoundButton buttonView,
			boolean isChecked) {
		SharedPreferences.Editor editor = main.getSharedPreferences(
				"excl_lb_prompt", Context.MODE_PRIVATE).edit();
		editor.putBoolean("sdkUpdate", isChecked);
		editor.commit();
	}
}
