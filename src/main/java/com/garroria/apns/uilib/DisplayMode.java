/*
 * Converts an integer to a display mode by declaration order; out-of-range indexes give Error.
 */
package com.garroria.apns.uilib;

public enum DisplayMode {	
	Error,
	None,
	Live,
	Playback;
	
	private static final DisplayMode[] values = DisplayMode.values();
	
	public static DisplayMode get(int ordinal) {
		DisplayMode mode;
		try{
			mode = values[ordinal];
		}catch(ArrayIndexOutOfBoundsException e){
			mode = Error;
		}
		return mode;
	}
}
