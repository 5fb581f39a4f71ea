package com.ngds.pad;

/**
 * Stand-in for the gamepad library's connection state event (see PadServiceBinder).
 */
public class PadStateEvent {
	private final int state;

	public PadStateEvent(int state) {
		this.state = state;
	}

	public int getState() {
		return state;
	}
}
