/*
 * Lists the push devices registered on a remote device and lets the user untick the ones to
 * remove. updatePushList turns the entries of a RemotePushSetting into items that all start
 * checked. Row clicks flip an item and add its entry to, or remove it from, that setting's delete
 * list. The Update button rebuilds the delete list from the check states and posts it to the
 * handler set by setHandler.
 */
package com.garroria.apns.uilib;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Map;

import tw.com.fensavia.streaminglib.MessageType;
import tw.com.fensavia.streaminglib.RemotePushSetting;
import tw.com.fensavia.streaminglib.RemoteSetting;
import tw.com.fensavia.streaminglib.StreamingRx;

public class RemoteSettingPushListFragment extends Fragment {
	private View baseView;
	private FragmentActivity _activity;
	private boolean isTwoPages = false;

	private RemoteSetting _remoteSetting;
	private StreamingRx _streamingRx;
	private FragmentLevel _fragmentLevel;

	private Handler handler;

	private RemotePushSetting remotePushSetting;

	public void setFragmentLevel(FragmentLevel level) {
		_fragmentLevel = level;
	}

	public void setStreamingRx(StreamingRx _rx) {
		this._streamingRx = _rx;
		if(_streamingRx != null) {
			this._remoteSetting = this._streamingRx.getRemoteSettingObj();
		}
	}
	
	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void setTwoPages(boolean twoPages) {
		this.isTwoPages = twoPages;
	}

	private ArrayList<RemoteSettingPushListItem> pushList = new ArrayList<RemoteSettingPushListItem>();

	// List View
	private ListView pushListView;
	private RemoteSettingPushListAdapter pushListAdapter;
	private Button updateButton;

	public RemoteSettingPushListFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		_activity = (FragmentActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		baseView = inflater.inflate(R.layout.remote_setting_push_list, container, false);

		pushListView = (ListView) baseView.findViewById(R.id.Push_List_LlistView);
		updateButton = (Button) baseView.findViewById(R.id.Push_List_Update_Button);

		pushListAdapter = new RemoteSettingPushListAdapter(_activity.getBaseContext(), pushList, _activity);

		pushListView.setAdapter(pushListAdapter);
		pushListView.setOnItemClickListener(pushListItemListener);
		updateButton.setOnClickListener(updateListener);

		if(!isTwoPages) {
			_fragmentLevel.enterFragment();		
		}

		return baseView;
	}

	/**
	 * Refills the same list object the adapter holds, so the adapter sees the new items without
	 * being rebuilt. If the view does not exist yet, only the list is filled and the adapter picks
	 * it up when it is created. Setting the adapter again makes the ListView redraw every row.
	 */
	public void updatePushList(RemotePushSetting pushSetting) {
		ArrayList<Map.Entry<Integer,String>> list = pushSetting.getPushList();
		pushList.clear();
		remotePushSetting = pushSetting;
		for(int i = 0; i < list.size(); i++) {
			RemoteSettingPushListItem pushListItem = new RemoteSettingPushListItem(list.get(i));
			pushList.add(pushListItem);
		}

		if(pushListView != null && pushListAdapter != null) {
			pushListView.setAdapter(pushListAdapter);
		}
	}


	AdapterView.OnItemClickListener pushListItemListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The adapter's id is the row position, so it indexes pushList directly. Rows only
			// exist after updatePushList, which also sets remotePushSetting, so remotePushSetting
			// is non-null here.
			int index = (int) id;

			RemoteSettingPushListItem listItem = pushList.get(index);

			Log.d("Push List", "click " + index + " " + listItem.getName());

			// Unchecking queues the entry for deletion, and checking it again takes it back off
			// the queue.
			if(listItem.getChecked()) {
				listItem.setChecked(false);
				remotePushSetting.PutDelPushEntry(listItem.getEntry());
			} else {
				listItem.setChecked(true);
				remotePushSetting.removeDelPushEntry(listItem.getEntry());
			}

			// Setting the adapter again redraws the rows so each checkbox shows the item's new
			// state.
			pushListView.setAdapter(pushListAdapter);
		}
	};

	View.OnClickListener updateListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The delete list is rebuilt from the current check states, so earlier clicks do not
			// matter. Walking backwards adds entries in reverse order: with rows 0 and 2
			// unchecked, entry 2 goes in before entry 0. Before the first list arrives there is
			// nothing to remove.
			if(remotePushSetting == null) {
				return;
			}
			remotePushSetting.ClearDelPush();
			for(int i = pushList.size() - 1; i >= 0 ; i--) {
				if(!pushList.get(i).getChecked()) {
					remotePushSetting.PutDelPushEntry(pushList.get(i).getEntry());
				}
			}
			// The message's what is the RemovePushSettingDeviceList ordinal and its obj is the
			// delete list. A handler must have been set before the button is pressed.
			handler.obtainMessage(MessageType.RemovePushSettingDeviceList.ordinal(), remotePushSetting.getDelPushList()).sendToTarget();
		}
	};
}
