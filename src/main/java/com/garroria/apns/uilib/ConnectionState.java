/*
 * Converts an integer to a state by declaration order, with Error for any index out of range.
 */
package com.garroria.apns.uilib;

public enum ConnectionState {	
	Error,
	Connected,
	Disconnected;
	
	private static final ConnectionState[] values = ConnectionState.values();
	
	public static ConnectionState get(int ordinal) {
		ConnectionState state;
		try{
			state = values[ordinal];
		}catch(ArrayIndexOutOfBoundsException e){
			state = Error;
		}
		return state;
	}
}
