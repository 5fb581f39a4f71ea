package com.baidu.gamesdk;

/**
 * Stand-in for the game SDK's exit callback (see BDGameSDK).
 */
public interface OnGameExitListener {
	void onGameExit();
}
