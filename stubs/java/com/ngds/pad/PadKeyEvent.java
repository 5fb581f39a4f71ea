package com.ngds.pad;

/**
 * Stand-in for the gamepad library's key event (see PadServiceBinder).
 */
public class PadKeyEvent {
}
