/*
 * Callbacks for pad key, pressure, stick and connection-state events.
 */
package com.ngds.pad;

/**
 * Stand-in for the gamepad library's listener (see PadServiceBinder).
 */
public interface ControllerListener {
	void onKeyDown(int keycode, PadKeyEvent event);

	void onKeyUp(int keycode, PadKeyEvent event);

	void onKeyPressure(int keycode, float pressure, PadKeyEvent event);

	void onLeftStick(float x, float y, PadMotionEvent event);

	void onRightStick(float x, float y, PadMotionEvent event);

	void onStateEvent(PadStateEvent event);
}
