/*
 * Tracks how deep in nested fragments the UI is; leaving never drops below zero, and depth one or
 * more counts as inside.
 */
package com.garroria.apns.uilib;

public class FragmentLevel {
	private int level;
	
	public FragmentLevel(){
		this.level = 0;
	}
	
	public int level(){
		return level;
	}
	
	public boolean inFragment(){
		return level > 0;
	}
	
	public void enterFragment(){
		++level;
	}
	
	public void leaveFragment(){
		if(level > 0) --level;
	}
	
	public void clearFragment(){
		level = 0;
	}
}
