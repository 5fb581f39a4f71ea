/*
 * Starts the game SDK with the context that GameUtil holds, so GameUtil's context must be set
 * first.
 */
package com.galtenor.open;

import com.galtenor.kxqp.sdk.GameSdk;

final class SdkInitializer {
	static void initialize() {
		GameSdk.getInstance().sdkInit(GameUtil.getIntance().getContext());
	}
}
