/*
 * Maps an integer back to a constant by declaration order; any index outside the range, including
 * negatives, gives Error.
 */
package com.garroria.apns.uilib;

public enum ConnectionMode {	
	Error,
	None,
	TCP,
	UDP,
	Server,
	Relay;
	
	private static final ConnectionMode[] values = ConnectionMode.values();
	
	public static ConnectionMode get(int ordinal) {
		ConnectionMode mode;
		try{
			mode = values[ordinal];
		}catch(ArrayIndexOutOfBoundsException e){
			mode = Error;
		}
		return mode;
	}
}
