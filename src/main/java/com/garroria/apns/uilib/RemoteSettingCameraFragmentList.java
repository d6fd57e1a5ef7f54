/*
 * Shows the settings list for one camera channel: four two-line rows for pairing, activity,
 * resolution and quality, each with its current choice as the subtitle. onCreateView fills the row
 * maps and the choice lists, binds them through a SimpleAdapter and installs a click handler. Row
 * 0 opens a confirmation dialog, and rows 1 to 3 open a pick list whose choice updateListSubItem
 * writes into that row's subtitle. Choices change only the shown list. The setters must run before
 * the view is created, since the title reads the channel and single-page mode calls the fragment
 * level.
 */
package com.garroria.apns.uilib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import java.util.HashMap;

import tw.com.fensavia.streaminglib.RemoteSetting;
import tw.com.fensavia.streaminglib.StreamingRx;

public class RemoteSettingCameraFragmentList extends Fragment implements
		DialogInterface.OnClickListener {
	private View baseView;
	private StreamingRx _streamingRx;
	private RemoteSetting _remoteSetting;
	private int _channel;
	private boolean isTwoPages = false;
	private FragmentLevel _fragmentLevel;
	private FragmentActivity _activity;
	private ListView cameraList;
	private SimpleAdapter cameraAdapter;
	/**
	 * One map per row, holding the title under listItem and the subtitle under listSubItem; row
	 * position is what the click handler switches on.
	 */
	private ArrayList<HashMap<String, String>> cameraItemlist = new ArrayList<HashMap<String, String>>();
	private static final String listItem = "Item";
	private static final String listSubItem = "SubItem";
	/**
	 * Option codes are grouped by hundreds: each setting has a base and its choices are base plus
	 * 1, 2 or 3, so resolution CIF is 200 + 2 = 202.
	 */
	private static final int REMOTE_SETTING_CAMERA_ACTIVITY = 100;
	private static final int REMOTE_SETTING_CAMERA_ACTIVITY_ENABLE = REMOTE_SETTING_CAMERA_ACTIVITY + 1;
	private static final int REMOTE_SETTING_CAMERA_ACTIVITY_DISABLE = REMOTE_SETTING_CAMERA_ACTIVITY + 2;
	private static final int REMOTE_SETTING_CAMERA_RESOLUTION = 200;
	private static final int REMOTE_SETTING_CAMERA_RESOLUTION_VGA = REMOTE_SETTING_CAMERA_RESOLUTION + 1;
	private static final int REMOTE_SETTING_CAMERA_RESOLUTION_CIF = REMOTE_SETTING_CAMERA_RESOLUTION + 2;
	private static final int REMOTE_SETTING_CAMERA_QUALITY = 300;
	private static final int REMOTE_SETTING_CAMERA_QUALITY_HIGH = REMOTE_SETTING_CAMERA_QUALITY + 1;
	private static final int REMOTE_SETTING_CAMERA_QUALITY_MIDDLE = REMOTE_SETTING_CAMERA_QUALITY + 2;
	private static final int REMOTE_SETTING_CAMERA_QUALITY_LOW = REMOTE_SETTING_CAMERA_QUALITY + 3;

	/**
	 * Each Str list pairs by position with its Int list, e.g. cameraQualityListStr index 1 is the
	 * middle label and cameraQualityListInt index 1 is 302.
	 */
	private ArrayList<String> cameraActivityListStr =  new ArrayList<String>();
	private ArrayList<Integer> cameraActivityListInt =  new ArrayList<Integer>();
	private ArrayList<String> cameraResolutionListStr =  new ArrayList<String>();
	private ArrayList<Integer> cameraResolutionListInt =  new ArrayList<Integer>();
	private ArrayList<String> cameraQualityListStr =  new ArrayList<String>();
	private ArrayList<Integer> cameraQualityListInt =  new ArrayList<Integer>();
	
	
	public RemoteSettingCameraFragmentList() {
		
	}

	public void setChammel(int channel)
	{
		_channel = channel;
	}
	
	public void setFragmentLevel(FragmentLevel level)
	{
		_fragmentLevel = level;
	}

	/**
	 * A null argument leaves the previously fetched _remoteSetting in place.
	 */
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
		// Stored as FragmentActivity; the cast throws if the host activity is not one.
		_activity = (FragmentActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		baseView = inflater.inflate(R.layout.remote_setting_detail, container, false);
		
		
		// The lists outlive the view, so a view built again starts them afresh.
		cameraItemlist.clear();
		// Subtitles start at fixed defaults (activity disabled, VGA, high quality), not at values
		// read from the device.
		HashMap<String, String> item = new HashMap<String, String>();
		item.put(listItem, _activity.getString(R.string.remote_setting_camera_pairing));
		item.put(listSubItem, "");
		cameraItemlist.add(item);
		item = new HashMap<String, String>();
		item.put(listItem, _activity.getString(R.string.remote_setting_camera_activity));
		item.put(listSubItem, _activity.getString(R.string.remote_setting_camera_activity_disable));
		cameraItemlist.add(item);
		item = new HashMap<String, String>();
		item.put(listItem, _activity.getString(R.string.remote_setting_camera_resolution));
		item.put(listSubItem, _activity.getString(R.string.remote_setting_camera_resolution_VGA));	
		cameraItemlist.add(item);
		item = new HashMap<String, String>();		
		item.put(listItem, _activity.getString(R.string.remote_setting_camera_quality));	
		item.put(listSubItem, _activity.getString(R.string.remote_setting_camera_quality_high));	
		cameraItemlist.add(item);		
		
		// The built-in two-line row shows listItem in text1 and listSubItem in text2.
		cameraAdapter = new SimpleAdapter(_activity, cameraItemlist, android.R.layout.simple_list_item_2,
                new String [] {listItem, listSubItem}, new int[] {android.R.id.text1,android.R.id.text2});
		cameraList = (ListView)baseView.findViewById(R.id.remote_setting_detail_listview);
		cameraList.setAdapter(cameraAdapter);
		cameraList.setTextFilterEnabled(true);
		
		TextView title = (TextView)baseView.findViewById(R.id.remote_setting_detail_title);
		// The channel is zero-based, so channel 0 gets the number 1 in its title.
		title.setText( _activity.getString(R.string.remote_setting_camera_setting)
				+ " "+ (_channel+1));			
		
		// Cleared before filling for the same reason as cameraItemlist; without this, a rebuilt
		// view would show each option twice in the dialogs.
		cameraActivityListStr.clear();
		cameraActivityListInt.clear();
		cameraActivityListStr.add(_activity.getString(R.string.remote_setting_camera_activity_enable));
		cameraActivityListStr.add(_activity.getString(R.string.remote_setting_camera_activity_disable));
		cameraActivityListInt.add(REMOTE_SETTING_CAMERA_ACTIVITY_ENABLE);
		cameraActivityListInt.add(REMOTE_SETTING_CAMERA_ACTIVITY_DISABLE);
		
		
		cameraResolutionListStr.clear();
		cameraResolutionListInt.clear();
		cameraResolutionListStr.add(_activity.getString(R.string.remote_setting_camera_resolution_VGA));	
		cameraResolutionListStr.add(_activity.getString(R.string.remote_setting_camera_resolution_CIF));
		cameraResolutionListInt.add(REMOTE_SETTING_CAMERA_RESOLUTION_VGA);
		cameraResolutionListInt.add(REMOTE_SETTING_CAMERA_RESOLUTION_CIF);
		
		
		cameraQualityListStr.clear();
		cameraQualityListInt.clear();
		cameraQualityListStr.add(_activity.getString(R.string.remote_setting_camera_quality_high));
		cameraQualityListStr.add(_activity.getString(R.string.remote_setting_camera_quality_middle));
		cameraQualityListStr.add(_activity.getString(R.string.remote_setting_camera_quality_low));
		cameraQualityListInt.add(REMOTE_SETTING_CAMERA_QUALITY_HIGH);
		cameraQualityListInt.add(REMOTE_SETTING_CAMERA_QUALITY_MIDDLE);
		cameraQualityListInt.add(REMOTE_SETTING_CAMERA_QUALITY_LOW);

			
		cameraList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// SimpleAdapter reports each row's position as its id, so index 0 to 3 follows the
				// order in which the rows were added above.
				int index = (int) id;
				switch (index) {
				case 0:
				{
					// Both button listeners have empty bodies, so either button only closes the
					// dialog and nothing is sent.
					Dialog dialog = genDialog(_activity.getString(R.string.dialog_confirm_title),
		        			_activity.getString(R.string.remote_setting_camera_pairing_ask),
		        			android.R.drawable.ic_dialog_alert, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
								}
							}, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
								}
							});
		        	dialog.show();										
				}
				break;
				case 1:
				{			
					// which is the tapped position in the pick list built from
					// cameraActivityListStr, so it indexes that list directly; an unchanged choice
					// skips the adapter refresh.
					DialogInterface.OnClickListener ListClick = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							if (!cameraItemlist.get(index).get(listSubItem).equals(cameraActivityListStr.get(which)))
							{
								updateListSubItem(index,cameraActivityListStr.get(which));
							}					
						}						
					};
					
					showListDialog(cameraItemlist.get(index).get(listItem), cameraActivityListStr.toArray(new String[cameraActivityListStr.size()]), 
							ListClick);	
				}
				break;
				case 2:
				{
					// Same pattern as row 1, over the two resolution labels.
					DialogInterface.OnClickListener ListClick = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							if (!cameraItemlist.get(index).get(listSubItem).equals(cameraResolutionListStr.get(which)))
							{
								updateListSubItem(index,cameraResolutionListStr.get(which));
							}						
						}						
					};
					
					showListDialog(cameraItemlist.get(index).get(listItem), cameraResolutionListStr.toArray(new String[cameraResolutionListStr.size()]), 
							ListClick);	
				}
				break;
				case 3:
				{
					// Same pattern again, over the three quality labels.
					DialogInterface.OnClickListener ListClick = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							if (!cameraItemlist.get(index).get(listSubItem).equals(cameraQualityListStr.get(which)))
							{
								updateListSubItem(index,cameraQualityListStr.get(which));
							}						
						}						
					};
					
					showListDialog(cameraItemlist.get(index).get(listItem), cameraQualityListStr.toArray(new String[cameraQualityListStr.size()]), 
							ListClick);
				}
				break;

				default:
					break;
				}
			}
			
		});
		
		
		// In single-page mode _fragmentLevel must have been set beforehand, or this dereferences
		// null.
		if(!isTwoPages)
			_fragmentLevel.enterFragment();

		return baseView;
	}
	
	/**
	 * A null listener leaves its button out. The dialog cannot be cancelled by back or outside
	 * taps, so passing two nulls leaves no way to close it.
	 */
	private Dialog genDialog(String title, String msg, int title_icon, DialogInterface.OnClickListener positiveEvent, DialogInterface.OnClickListener negativeEvent) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(_activity)
				   .setIcon(title_icon)
				   .setTitle(title)
				   .setMessage(msg);
		
		if(positiveEvent != null)
			dialog.setPositiveButton(_activity.getString(R.string.button_ok), positiveEvent);
		if(negativeEvent != null)
			dialog.setNegativeButton(_activity.getString(R.string.button_cancel), negativeEvent);
			
					   			
		dialog.setCancelable(false);
	
		return dialog.create();
	}
	
	/**
	 * Tapping a list item calls listener and closes the dialog; Cancel only closes it.
	 */
	private void showListDialog(String title, String listStr[], DialogInterface.OnClickListener listener)
	{
    	AlertDialog.Builder listDialog = new AlertDialog.Builder(_activity);
    	
    	DialogInterface.OnClickListener cancelClick = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{					
			}						
		};    	
    	listDialog.setTitle(title);
    	listDialog.setItems(listStr, listener);
    	listDialog.setNegativeButton( _activity.getString(R.string.button_cancel), cancelClick);
    	listDialog.show();    		
	}

	 /**
	  * Required by the implemented interface; the dialogs in this class pass their own listeners
	  * instead.
	  */
	 @Override
	 public void onClick(DialogInterface dialog, int which) 
	 {

	 }
	
	/**
	 * The map is changed in place, and setting the same adapter again makes the ListView rebuild
	 * its rows so the new subtitle shows.
	 */
	private void updateListSubItem(int index , String subItem)
	{
		cameraItemlist.get(index).put(listSubItem, subItem);
		cameraList.setAdapter(cameraAdapter);		
	}	
}
