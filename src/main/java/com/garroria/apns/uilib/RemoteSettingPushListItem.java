/*
 * Pairs one push list entry, whose key is an index and whose value is a display name, with a
 * checked flag that starts true. getName returns null when there is no entry.
 */
package com.garroria.apns.uilib;

import java.util.Map;

public class RemoteSettingPushListItem {
	private boolean checked = true;
	private Map.Entry<Integer, String> listEntry;
	
	public RemoteSettingPushListItem(Map.Entry<Integer, String> entry) {
		listEntry = entry; 
	}
	
	public void setChecked(boolean check) {
		checked = check;
	}

	public boolean getChecked() {
		return checked;
	}

	public Map.Entry<Integer, String> getEntry() {
		return listEntry;
	}
	
	public String getName() {
		return (listEntry != null)?listEntry.getValue():null;
	}
	
	public int getIndex() {
		return listEntry.getKey();
	}
	
}
