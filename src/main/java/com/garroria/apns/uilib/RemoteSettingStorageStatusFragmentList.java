/*
 * Shows three rows read once from the RemoteSetting: the main storage, the USB status and the SD
 * card status, each editable through a single-choice dialog. Every choice is written both into the
 * row's subtitle map and straight into the RemoteSetting. The displayed subtitle strings also
 * serve as the current state that later clicks compare against. Choosing a main storage moves the
 * other storage's On status across and turns the other Off. Turning on a storage that was Off
 * makes it the main one and switches the other Off. setStreamingRx must be called before the view
 * is built, since onCreateView reads the settings object.
 */
package com.garroria.apns.uilib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import tw.com.fensavia.streaminglib.RemoteSetting;
import tw.com.fensavia.streaminglib.StreamingRx;

public class RemoteSettingStorageStatusFragmentList extends Fragment{
	private RemoteSetting _remoteSetting;
	private FragmentActivity _activity;
	private StreamingRx _streamingRx;
	private FragmentLevel _fragmentLevel;
	private View baseView;
	private boolean isTwoPages = false;
	private ListView storageList;
	private SimpleAdapter storageAdapter;
	/**
	 * Row data for the SimpleAdapter: row 0 is the main storage, row 1 USB, row 2 SD card; each
	 * map holds a title under listItem and the current value under listSubItem.
	 */
	private ArrayList<HashMap<String, String>> storageItemlist = new ArrayList<HashMap<String, String>>();
	/**
	 * The Str and Obj lists are pairs, so the dialog's which picks the label and the enum value at
	 * the same index; main-storage index i also matches row i + 1.
	 */
	private ArrayList<String> storageMainListStr = new ArrayList<String>();
	private ArrayList<String> storageStatusListStr = new ArrayList<String>();
	private ArrayList<RemoteSetting.MainStorage> storageMainObjList = new ArrayList<RemoteSetting.MainStorage>();
	private ArrayList<RemoteSetting.StorageStatus> storageStatusObjList = new ArrayList<RemoteSetting.StorageStatus>();
	/**
	 * Map keys that the SimpleAdapter binds to text1 and text2 of each row.
	 */
	private static final String listItem = "Item";
	private static final String listSubItem = "SubItem";
	// positions of the storage rows in storageItemlist
	private static final int STORAGE_INDEX_USB = 1;
	private static final int STORAGE_INDEX_SDCARD = 2;

	public void setFragmentLevel(FragmentLevel level) {
		_fragmentLevel = level;
	}

	public void setStreamingRx(StreamingRx _rx) {
		_streamingRx = _rx;
		if (_streamingRx != null)
			_remoteSetting = _streamingRx.getRemoteSettingObj();
	}

	public void setTwoPages(boolean twoPages) {
		isTwoPages = twoPages;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		_activity = (FragmentActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		baseView = inflater.inflate(R.layout.remote_setting_detail, container, false);

		TextView title = (TextView)baseView.findViewById(R.id.remote_setting_detail_title);
		title.setText(_activity.getString(R.string.remote_setting_storage_status));
		// Rows are read from the settings only while the list is empty, so a rebuilt view shows
		// the values edited in this fragment instead of re-reading them.
		if (storageItemlist.isEmpty()){
			HashMap<String, String> item = new HashMap<String, String>();
			item.put(listItem, _activity.getString(R.string.remote_setting_storage_main));
			switch (_remoteSetting.getMainStorage()){
				case USB_Device:
					item.put(listSubItem, _activity.getString(R.string.remote_setting_storage_USB));
					break;
				case SD_Card:
					item.put(listSubItem, _activity.getString(R.string.remote_setting_storage_SD));
					break;
			}
			storageItemlist.add(item);
			item = new HashMap<String, String>();
			item.put(listItem, _activity.getString(R.string.remote_setting_storage_USB));
			switch (_remoteSetting.getUSBStorageStatus()){
				case Disable:
					item.put(listSubItem, _activity.getString(R.string.remote_setting_storage_status_Off));
					break;
				case Enable_Without_Cycle:
					item.put(listSubItem, _activity.getString(R.string.remote_setting_storage_status_On_without_cycle));
					break;
				case Enable_With_Cycle:
					item.put(listSubItem, _activity.getString(R.string.remote_setting_storage_status_On_with_cycle));
					break;
			}
			storageItemlist.add(item);
			item = new HashMap<String, String>();
			item.put(listItem, _activity.getString(R.string.remote_setting_storage_SD));
			switch (_remoteSetting.getSDCardStorageStatus()){
				case Disable:
					item.put(listSubItem, _activity.getString(R.string.remote_setting_storage_status_Off));
					break;
				case Enable_Without_Cycle:
					item.put(listSubItem, _activity.getString(R.string.remote_setting_storage_status_On_without_cycle));
					break;
				case Enable_With_Cycle:
					item.put(listSubItem, _activity.getString(R.string.remote_setting_storage_status_On_with_cycle));
					break;
			}
			storageItemlist.add(item);
		}
		storageAdapter = new SimpleAdapter(_activity, storageItemlist, android.R.layout.simple_list_item_2, new String[]{listItem, listSubItem}, new int[]{android.R.id.text1, android.R.id.text2});
		storageList = (ListView)baseView.findViewById(R.id.remote_setting_detail_listview);
		storageList.setAdapter(storageAdapter);
		storageList.setTextFilterEnabled(true);
		if (storageMainListStr.isEmpty()) {
			storageMainListStr.add(_activity.getString(R.string.remote_setting_storage_USB));
			storageMainListStr.add(_activity.getString(R.string.remote_setting_storage_SD));
		}
		if (storageMainObjList.isEmpty()) {
			storageMainObjList.add(RemoteSetting.MainStorage.USB_Device);
			storageMainObjList.add(RemoteSetting.MainStorage.SD_Card);
		}
		if (storageStatusListStr.isEmpty()) {
			// Only the two On values are offered; a storage reaches Off when the other storage
			// takes over.
			storageStatusListStr.add(_activity.getString(R.string.remote_setting_storage_status_On_without_cycle));
			storageStatusListStr.add(_activity.getString(R.string.remote_setting_storage_status_On_with_cycle));
		}
		if (storageStatusObjList.isEmpty()) {
			storageStatusObjList.add(RemoteSetting.StorageStatus.Enable_Without_Cycle);
			storageStatusObjList.add(RemoteSetting.StorageStatus.Enable_With_Cycle);
		}
		storageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// SimpleAdapter returns the position as the id, so index is the row number 0–2.
				final int index = (int)id;
				if (index == 0){	//for main storage list
					DialogInterface.OnClickListener ListClick = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The comparison uses localized labels, so picking the current main
							// storage only closes the dialog.
							if (!storageItemlist.get(index).get(listSubItem).equals(storageMainListStr.get(which))){	//only if list item is different
								int storageStatusIndex = 0;
								updateListSubItem(index, storageMainListStr.get(which));	//update main storage item
								_remoteSetting.setMainStorage(storageMainObjList.get(which));	//update main storage setting
								// which 0 is USB and 1 is SD card, following storageMainListStr.
								// The newly chosen storage takes over the status the other one
								// had (Off when it had none of the On ones), and the other is set
								// to Off.
								switch (which) {	//only one storage status use On, set "Off" to other storage
									case 0:	//set USB_Device
										// Example: main is SD, the SD row shows On with cycle and
										// USB shows Off; picking USB finds index 1, so SD's row
										// and setting go Off and USB becomes Enable_With_Cycle.
										// Had SD shown Off, indexOf would return -1 and USB would
										// be set to Disable.
										storageStatusIndex = storageStatusListStr.indexOf(storageItemlist.get(STORAGE_INDEX_SDCARD).get(listSubItem));
										updateListSubItem(STORAGE_INDEX_SDCARD, _activity.getString(R.string.remote_setting_storage_status_Off));	//update SD Card item
										_remoteSetting.setSDCardStorageStatus(RemoteSetting.StorageStatus.Disable);
										_remoteSetting.setUSBStorageStatus(storageStatusIndex < 0 ? RemoteSetting.StorageStatus.Disable : storageStatusObjList.get(storageStatusIndex));	//USB takes over the former SD Card status
										break;
									case 1:	//set SD_Card
										storageStatusIndex = storageStatusListStr.indexOf(storageItemlist.get(STORAGE_INDEX_USB).get(listSubItem));
										updateListSubItem(STORAGE_INDEX_USB, _activity.getString(R.string.remote_setting_storage_status_Off));	//update USB item
										_remoteSetting.setUSBStorageStatus(RemoteSetting.StorageStatus.Disable);
										_remoteSetting.setSDCardStorageStatus(storageStatusIndex < 0 ? RemoteSetting.StorageStatus.Disable : storageStatusObjList.get(storageStatusIndex));	//SD Card takes over the former USB status
										break;
									default:
										break;
								}
								// which + 1 maps the main-storage choice to its row, 0 to row 1
								// and 1 to row 2. storageStatusIndex was read before the other row
								// was overwritten with Off, so it still holds that row's old
								// status.
								updateListSubItem(which + 1, storageStatusIndex < 0 ? _activity.getString(R.string.remote_setting_storage_status_Off) : storageStatusListStr.get(storageStatusIndex));//update usb or sd card storage item
							}
							// A single-choice tap fires this listener at once, so cancelling here
							// closes the dialog without an OK button.
							dialog.cancel();
						}
					};
					showListDialog(storageItemlist.get(index).get(listItem), storageMainListStr.toArray(new String[storageMainListStr.size()]), storageItemlist.get(index).get(listSubItem), ListClick);
				}else {
					DialogInterface.OnClickListener ListClick = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (!storageItemlist.get(index).get(listSubItem).equals(storageStatusListStr.get(which))) {	//only if list item is different
								// index - 1 maps row 1 to USB and row 2 to SD in the main lists.
								// Example: tapping the SD row that shows Off and picking On
								// without cycle (which 0) makes SD the main storage, turns USB
								// Off, then sets SD to Enable_Without_Cycle below. Switching
								// between the two On values leaves the main storage alone.
								if (storageItemlist.get(index).get(listSubItem).equals(_activity.getString(R.string.remote_setting_storage_status_Off))) {	//old status is Off
									updateListSubItem(0, storageMainListStr.get(index - 1));	//update main storage item
									_remoteSetting.setMainStorage(storageMainObjList.get(index - 1));	//update main storage setting
									switch (index) {
										case 1:	//set USB_Device & Enable_xxxxxx
											updateListSubItem(STORAGE_INDEX_SDCARD, _activity.getString(R.string.remote_setting_storage_status_Off));	//stop SD_Card
											_remoteSetting.setSDCardStorageStatus(RemoteSetting.StorageStatus.Disable);
											break;
										case 2:	//set SD_Card & Enable_xxxxxx
											updateListSubItem(STORAGE_INDEX_USB, _activity.getString(R.string.remote_setting_storage_status_Off));	//stop USB
											_remoteSetting.setUSBStorageStatus(RemoteSetting.StorageStatus.Disable);
											break;
									}
								}
								updateListSubItem(index, storageStatusListStr.get(which));	//update selected storage item
								switch (index) {
									case STORAGE_INDEX_USB:
										_remoteSetting.setUSBStorageStatus(storageStatusObjList.get(which));
										break;
									case STORAGE_INDEX_SDCARD:
										_remoteSetting.setSDCardStorageStatus(storageStatusObjList.get(which));
										break;
								}
							}
							dialog.cancel();
						}
					};
					showListDialog(storageItemlist.get(index).get(listItem), storageStatusListStr.toArray(new String[storageStatusListStr.size()]), storageItemlist.get(index).get(listSubItem), ListClick);
				}
			}
		});
		if (!isTwoPages)
			_fragmentLevel.enterFragment();
		return baseView;
	}

	/**
	 * strlist must be a String[] for the cast used to copy it, which holds for the toArray results
	 * the callers pass.
	 */
	private void showListDialog(String title, CharSequence[] strlist, String selected, DialogInterface.OnClickListener listener){
		AlertDialog.Builder listDialog = new AlertDialog.Builder(_activity);
		ArrayList<String> list = new ArrayList<String>(Arrays.asList((String[])strlist));
		DialogInterface.OnClickListener cancelClick = new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	//NOP
		    }
		};
		// A linear search for selected. When it is absent, as with an Off row checked against the
		// two On options, the loop ends with checkedItem equal to list.size(), one past the last
		// entry.
		int checkedItem = 0;
		for (checkedItem = 0; checkedItem < list.size(); checkedItem++) {
			String item = list.get(checkedItem);
			if (item.equals(selected))
				break;
		}
		listDialog.setTitle(title);
		// Cancel only dismisses; settings change solely through the item listener.
		listDialog.setNegativeButton(_activity.getString(R.string.button_cancel), cancelClick);
		listDialog.setSingleChoiceItems(strlist, checkedItem, listener);
		listDialog.show();
	}
	
	/**
	 * Changes the shared row map in place, then sets the same adapter again so the ListView
	 * rebuilds its rows with the new text; index must be 0, 1 or 2.
	 */
	private void updateListSubItem(int index, String subItem){
		storageItemlist.get(index).put(listSubItem, subItem);
		storageList.setAdapter(storageAdapter);							
	}
}
