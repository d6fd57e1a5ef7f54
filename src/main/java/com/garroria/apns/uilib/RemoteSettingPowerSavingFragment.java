/*
 * Shows the power-saving options as a single-choice list and applies the chosen one. The caller
 * supplies the display labels (setListStr), a PowerSaving list in the same order (setObjList), the
 * current label (setChecked), the receiver and the menu fragment. All of these must be set before
 * the view is built or a row is tapped. Picking a different row updates the menu fragment and
 * remembered label, and sets the matching PowerSaving on the shared RemoteSetting.
 */
package com.garroria.apns.uilib;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import tw.com.fensavia.streaminglib.RemoteSetting;
import tw.com.fensavia.streaminglib.StreamingRx;

public class RemoteSettingPowerSavingFragment extends Fragment {
    
    private View baseView;
	private FragmentActivity _activity;
	private boolean isTwoPages = false;
	private RemoteSetting _remoteSetting;
	private StreamingRx _streamingRx;
	private FragmentLevel _fragmentLevel;
	
    private RemoteSettingMenuFragment menuFragment = null;
	
	private TextView powerSavingTitle;
	private ListView powerSavingList;
	private ArrayAdapter<String> powerSavingAdapter;
	private ArrayList<String>  powerSavingListStr = new ArrayList<String>(); 
	private Map<RemoteSetting.PowerSaving, String> powerSavingMap = new HashMap<RemoteSetting.PowerSaving, String>();
	private ArrayList<RemoteSetting.PowerSaving> powerSavingObjList = new ArrayList<RemoteSetting.PowerSaving>();
	
	private String checkStr;
	
	public void setFragmentLevel(FragmentLevel level) {
		_fragmentLevel = level;
	}
	
	public void setStreamingRx(StreamingRx _rx) {
		this._streamingRx = _rx;
		if(_streamingRx != null) {
	        this._remoteSetting = this._streamingRx.getRemoteSettingObj();
		}
    }
	
	public void setTwoPages(boolean twoPages) {
		this.isTwoPages = twoPages;
    }
	
	public void setListStr(ArrayList<String> listStr) {
		this.powerSavingListStr = listStr;
    }
	
	public void setMap(Map<RemoteSetting.PowerSaving, String> map) {
		this.powerSavingMap = map;
    }
	
	public void setObjList(ArrayList<RemoteSetting.PowerSaving> objList) { 
		this.powerSavingObjList = objList;
	}
	
	public void setMenuFragment(RemoteSettingMenuFragment menu) {
		menuFragment = menu;
	}
	
	public void setChecked(String checked) {
		checkStr = checked;
	}
	
	public RemoteSettingPowerSavingFragment() {
    }
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		_activity = (FragmentActivity) activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		baseView = inflater.inflate(R.layout.remote_setting_detail, container, false);
	
		powerSavingTitle = (TextView)baseView.findViewById(R.id.remote_setting_detail_title);
		powerSavingTitle.setText(R.string.remote_setting_power_saving);
		
		powerSavingList = (ListView)baseView.findViewById(R.id.remote_setting_detail_listview);
		powerSavingList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		powerSavingAdapter = new ArrayAdapter<String>(_activity, android.R.layout.simple_list_item_single_choice, powerSavingListStr);
		powerSavingList.setAdapter(powerSavingAdapter);
		// The row to pre-check is found by matching the remembered label against the labels, so
		// the label must equal one of them exactly.
		powerSavingList.setItemChecked(powerSavingListStr.indexOf(checkStr), true);
		powerSavingList.setItemsCanFocus(true);
		powerSavingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					
				// ArrayAdapter uses the position as the item id, so index is the tapped row. The
				// labels and objects are matched by that position: tapping row 2 shows label 2 and
				// applies powerSavingObjList.get(2). The object list must therefore be at least as
				// long as the label list.
				int index = (int)id;
				String item = powerSavingListStr.get(index);
				
				// Tapping the row that is already selected changes nothing.
				if(!item.equals(checkStr)) {
					menuFragment.updatePowerSavingInfo(item);
					checkStr = item;
					_remoteSetting.setPowerSaving(powerSavingObjList.get(index));
				}
			}
		});
	
		if(!isTwoPages) {
			_fragmentLevel.enterFragment();		
		}
	
		return baseView;
	}

}
