package com.ngds.pad;

/**
 * Stand-in for the gamepad library's stick event (see PadServiceBinder).
 */
public class PadMotionEvent {
}
