/*
 * Keeps a copy of a push list, ordered as given, plus a separate ordered set of entries marked for
 * deletion; both are keyed by the Integer key, so marking the same key twice keeps one entry with
 * the latest value.
 */
package tw.com.fensavia.streaminglib;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class RemotePushSetting {
	private LinkedHashMap<Integer, String> _pushList;
	private LinkedHashMap<Integer, String> _delPushList;

	public RemotePushSetting(LinkedHashMap<Integer, String> pushList) {
		_pushList = new LinkedHashMap<Integer, String>();
		_delPushList = new LinkedHashMap<Integer, String>();
		_pushList.putAll(pushList);
	}
	
	/**
	 * Returns a new list each call, but its elements are the map's own entry objects.
	 */
	public ArrayList<Map.Entry<Integer, String>> getPushList(){
		ArrayList<Map.Entry<Integer, String>> pushArrayList = new ArrayList<Map.Entry<Integer, String>>();
		for (Map.Entry<Integer, String> entry : _pushList.entrySet()) {
			pushArrayList.add(entry);
		}
		return pushArrayList;
	}

	/*
	 * DelPushList
	 */
	public void PutDelPushEntry(Map.Entry<Integer, String> entry) {
		_delPushList.put(entry.getKey(), entry.getValue());
	}

	public void removeDelPushEntry(Map.Entry<Integer, String> entry) {
		_delPushList.remove(entry.getKey());
	}

	public void ClearDelPush() {
		_delPushList.clear();
	}

	public ArrayList<Map.Entry<Integer, String>> getDelPushList() {
		ArrayList<Map.Entry<Integer, String>> delPushArrayList = new ArrayList<Map.Entry<Integer, String>>();
		for (Map.Entry<Integer, String> entry : _delPushList.entrySet()) {
			delPushArrayList.add(entry);
		}
		return delPushArrayList;
	}
	
}
