/*
 * Session lifecycle events, each mapped to the integer code sent to trackers.
 */
package com.belnovio.android.session;

public enum SessionEvent {
	Open(0),
	WillPlay(10),
	BeginParse(11),
	EndParse(12),
	BeginPlay(13),
	EndPlay(14),
	Close(999);
	
	private int _value;
	private SessionEvent(int value) {
		_value = value;
	}
	
	public int getValue() {
		return _value;
	}
}
