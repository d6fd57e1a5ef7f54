/*
 * Shows and edits recording schedules for four channels plus an all-channels set, one tab each,
 * reading them from the RemoteSetting obtained through setStreamingRx. onCreateView loads the five
 * lists, builds one adapter per list and a TabHost whose listener points schedulerList,
 * schedulerAdapter and _channelSelect at the chosen tab. Tapping a row opens an edit dialog filled
 * by setDialogViewInfo. Its mode and date rows open single-choice pickers that write a label back
 * into the dialog. On OK, getSettingFromDialog turns the labels back into enums, the values are
 * copied into the row's item, and the tab's list is sent to RemoteSetting.
 */
package com.garroria.apns.uilib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import tw.com.fensavia.streaminglib.RecordSchedulerItem;
import tw.com.fensavia.streaminglib.RemoteSetting;
import tw.com.fensavia.streaminglib.RemoteSetting.RecordSchedulerDate;
import tw.com.fensavia.streaminglib.RemoteSetting.RecordSchedulerEnable;
import tw.com.fensavia.streaminglib.StreamingRx;

public class RemoteSettingRecordSchedulerFragmentList extends Fragment 
{
	/**
	 * Only used in onCreateView, and only when isTwoPages is false, so it must be set before the
	 * view is created in that case.
	 */
	private FragmentLevel _fragmentLevel;
	public void setFragmentLevel(FragmentLevel _level) 
	{
		_fragmentLevel = _level;
	}
	
	private StreamingRx _streamingRx;
	private RemoteSetting _remoteSetting;
	/**
	 * A null receiver leaves _remoteSetting at whatever it held before, so a later
	 * loadSchedulerList still uses the earlier settings object.
	 */
	public void setStreamingRx(StreamingRx _rx) 
	{
		_streamingRx = _rx;
		if(_streamingRx != null)
		{
			_remoteSetting = _streamingRx.getRemoteSettingObj();
		}
	}
	
	/**
	 * When false, onCreateView reports entry to _fragmentLevel; when true that call is skipped.
	 */
	private boolean isTwoPages = false;
	public void setTwoPages(boolean _isTowPages) 
	{
		isTwoPages = _isTowPages;
	}
   
   /**
    * The dialog currently open for editing a row, kept so onStop can cancel it.
    */
   private View baseView;
   private FragmentActivity _activity;
   private Dialog settingDialog;
   
   /**
    * Adapter of the tab on screen; it is one of the five below, swapped in by the tab listener and
    * re-set after an edit to redraw the rows.
    */
   private RemoteSettingRecordSchedulerAdapter schedulerAdapter;
   private RemoteSettingRecordSchedulerAdapter schedulerAdapter_0;
   private RemoteSettingRecordSchedulerAdapter schedulerAdapter_1;
   private RemoteSettingRecordSchedulerAdapter schedulerAdapter_2;
   private RemoteSettingRecordSchedulerAdapter schedulerAdapter_3;
   private RemoteSettingRecordSchedulerAdapter schedulerAdapter_all;
   
   private ListView schedulerListView;
   private TabHost tabHost;
   /**
    * Index of the current tab, 0 to 3 for a single channel and _allChannelId for the combined set.
    * It also serves as the channel number when saving, matching the numbers used in
    * loadSchedulerList.
    */
   private int _channelSelect = 0;
   /**
    * Set to 4 when the five tab labels are first added, since the all-channels label is last.
    */
   private int _allChannelId;
   
   /**
    * Tab labels in tab order; the tab listener finds a tab's index by searching this list for the
    * tab id.
    */
   private ArrayList<String> channelTabStrList = new ArrayList<String>();
   /**
    * Each channel list lives as long as the fragment instance, not the view, so edits made in an
    * earlier view stay in memory when the view is rebuilt.
    */
   private ArrayList<RecordSchedulerItem> ch_0_List = new ArrayList<RecordSchedulerItem>();
   private ArrayList<RecordSchedulerItem> ch_1_List = new ArrayList<RecordSchedulerItem>();
   private ArrayList<RecordSchedulerItem> ch_2_List = new ArrayList<RecordSchedulerItem>();
   private ArrayList<RecordSchedulerItem> ch_3_List = new ArrayList<RecordSchedulerItem>();
   private ArrayList<RecordSchedulerItem> ch_all_List = new ArrayList<RecordSchedulerItem>();
   
   /**
    * modeStrMap and modeEnumMap form a two-way mapping between enum and on-screen label. The
    * dialog holds only the label text, and the enum is recovered from that text, so each label
    * must be distinct.
    */
   private HashMap<RecordSchedulerEnable, String> modeStrMap = new HashMap<RecordSchedulerEnable, String>();
   private HashMap<RecordSchedulerDate, String> dateStrMap = new HashMap<RecordSchedulerDate, String>();
   private HashMap<String, RecordSchedulerEnable> modeEnumMap = new HashMap<String, RecordSchedulerEnable>();
   private HashMap<String, RecordSchedulerDate> dateEnumMap = new HashMap<String, RecordSchedulerDate>();
   /**
    * Picker entries in display order; an item index from the picker is an index into this list.
    */
   private ArrayList<String> modeStrStrList = new ArrayList<String>();
   private ArrayList<String> dateStrStrList = new ArrayList<String>();
   /**
    * Same object as the current tab's ch_*_List, so changing an item through it also changes what
    * that tab's adapter shows.
    */
   ArrayList<RecordSchedulerItem> schedulerList;
   
   OnItemClickListener schedulerItemListener = new OnItemClickListener()
   {
	   @Override
	   public void onItemClick(AdapterView<?> parent, View view, int position, final long id) 
	   {
		   settingDialog = genDialog(
					_activity.getString(R.string.remote_setting_record_schedule),
					_activity.getLayoutInflater().inflate(R.layout.remote_setting_record_scheduler_setting, null), 
					new DialogInterface.OnClickListener() 
					{
			            public void onClick(DialogInterface dialog, int which) 
			            {
			            	// Builds a fresh item from the dialog widgets; its fields are copied
			            	// into the existing list object instead of replacing it, so the
			            	// adapter and the list still share the same element.
			            	RecordSchedulerItem editedItem = getSettingFromDialog(settingDialog);
			            	RecordSchedulerItem settingItem = schedulerList.get((int)id);
			            	settingItem.setRecordEnableMode(editedItem.recordEnableMode());
			            	settingItem.setRecordDateIndex(editedItem.recordDateIndex());
			            	settingItem.setStartTime(editedItem.recordStartHour(), editedItem.recordStartMinute());
			            	settingItem.setEndTime(editedItem.recordEndHour(), editedItem.recordEndMinute());
			            	// Setting the same adapter again makes the list view redraw its rows
			            	// with the edited values.
			            	schedulerListView.setAdapter(schedulerAdapter);
			            	// The combined set is saved with its own call; any other tab sends its
			            	// list under channel number _channelSelect, so a row edited on tab 2
			            	// is saved with setRecordSchedulerM3ByChannel(2, ch_2_List).
			            	if (_channelSelect == _allChannelId)
			            	{
			            		_remoteSetting.setRecordSchedulerM3AllChannels(ch_all_List);
			            	}
			            	else
			            	{
			            		_remoteSetting.setRecordSchedulerM3ByChannel(_channelSelect, schedulerList);
			            	}       	
			            }
			        }, 
			        new DialogInterface.OnClickListener() {
				        // Nothing to do on cancel: the button closes the dialog, and the row keeps
				        // its old values.
				        public void onClick(DialogInterface dialog, int which) {
				                
				        }
			        });
			// Shown first because the dialog's content views are not installed until it is shown,
			// so the lookups in setDialogViewInfo would find nothing before this.
			settingDialog.show();	   
			setDialogViewInfo(settingDialog, (RecordSchedulerItem)schedulerAdapter.getItem((int)id));
	   }
   };
	   
    View.OnClickListener modeListener = new View.OnClickListener()
    {
		@Override
		public void onClick(View v)
		{
			// v is the clicked mode row, so the label and title must be children of that row for
			// these lookups to succeed.
			final TextView info = (TextView)v.findViewById(R.id.SchedulerSettingModeInfo);
			final TextView title = (TextView)v.findViewById(R.id.SchedulerSettingModeTitle);
			
			OnClickListener ListClick = new OnClickListener()
	        {
	            public void onClick(DialogInterface dialog,int item)
	            {
	            	// Writes the chosen label into the edit dialog and closes only the picker. The
	            	// edit dialog is read on OK, so nothing is saved until then.
	            	if (!info.getText().equals(modeStrStrList.get(item)))
	            		info.setText(modeStrStrList.get(item));
	            	dialog.cancel();
	            }
	        };
	             
	      showListDialog(String.valueOf(title.getText()), modeStrStrList.toArray(new String[modeStrStrList.size()]), String.valueOf(info.getText()), ListClick);  
			
		}
    };
    
    View.OnClickListener dateListener = new View.OnClickListener()
    {
		@Override
		public void onClick(View v)
		{
			// Same pattern as modeListener, using the date row's children and the date label list.
			final TextView info = (TextView)v.findViewById(R.id.SchedulerSettingDateInfo);
			final TextView title = (TextView)v.findViewById(R.id.SchedulerSettingDateTitle);
			
			OnClickListener ListClick = new OnClickListener()
	        {
	            public void onClick(DialogInterface dialog,int item)
	            {
	            	if (!info.getText().equals(dateStrStrList.get(item)))
	            		info.setText(dateStrStrList.get(item));
	            	dialog.cancel();
	            }
	        };
	      
	      showListDialog(String.valueOf(title.getText()), dateStrStrList.toArray(new String[dateStrStrList.size()]), String.valueOf(info.getText()), ListClick);  
		}
    };
   
   @Override
   public void onAttach(Activity activity) 
   {
      super.onAttach(activity);
      // Throws ClassCastException if the host is not a FragmentActivity.
      _activity = (FragmentActivity)activity;
   }
   
   @Override
   public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) 
   {
	    baseView = inflater.inflate(R.layout.remote_setting_record_scheduler, container, false);
	    
	    // Must run before the adapters are built below, since each adapter is given one of these
	    // lists.
	    loadSchedulerList();
	    
        // The label list survives view rebuilds, so this guard keeps it at exactly five entries.
        if (channelTabStrList.isEmpty())
        {
        	channelTabStrList.add(_activity.getString(R.string.remote_setting_channel_0));
        	channelTabStrList.add(_activity.getString(R.string.remote_setting_channel_1));
        	channelTabStrList.add(_activity.getString(R.string.remote_setting_channel_2));
        	channelTabStrList.add(_activity.getString(R.string.remote_setting_channel_3));
        	channelTabStrList.add(_activity.getString(R.string.remote_setting_record_schedule_all_channel));
        	_allChannelId = channelTabStrList.size()-1;
        } 	
        
		schedulerListView = (ListView)baseView.findViewById(R.id.RecordSchedulerListView);
		
		// Adapters are rebuilt with each view but wrap the same lists, so earlier edits show up in
		// the new view.
		schedulerAdapter_0 = new RemoteSettingRecordSchedulerAdapter(_activity.getBaseContext(), ch_0_List, _activity);
		schedulerAdapter_1 = new RemoteSettingRecordSchedulerAdapter(_activity.getBaseContext(), ch_1_List, _activity);
		schedulerAdapter_2 = new RemoteSettingRecordSchedulerAdapter(_activity.getBaseContext(), ch_2_List, _activity);
		schedulerAdapter_3 = new RemoteSettingRecordSchedulerAdapter(_activity.getBaseContext(), ch_3_List, _activity);
		schedulerAdapter_all = new RemoteSettingRecordSchedulerAdapter(_activity.getBaseContext(), ch_all_List, _activity);
		
	    tabHost = (TabHost)baseView.findViewById(R.id.tabhost);
        // setup() is needed before tabs can be added to a TabHost that is found in a layout. All
        // five tabs share one content frame, and only the adapter changes between them.
        tabHost.setup();
        tabHost.addTab(tabHost.newTabSpec(_activity.getString(R.string.remote_setting_channel_0)).setIndicator(_activity.getString(R.string.remote_setting_channel_0), null).setContent(R.id.infoFrame));
        tabHost.addTab(tabHost.newTabSpec(_activity.getString(R.string.remote_setting_channel_1)).setIndicator(_activity.getString(R.string.remote_setting_channel_1), null).setContent(R.id.infoFrame));
        tabHost.addTab(tabHost.newTabSpec(_activity.getString(R.string.remote_setting_channel_2)).setIndicator(_activity.getString(R.string.remote_setting_channel_2), null).setContent(R.id.infoFrame));
        tabHost.addTab(tabHost.newTabSpec(_activity.getString(R.string.remote_setting_channel_3)).setIndicator(_activity.getString(R.string.remote_setting_channel_3), null).setContent(R.id.infoFrame));
        tabHost.addTab(tabHost.newTabSpec(_activity.getString(R.string.remote_setting_record_schedule_all_channel)).setIndicator(_activity.getString(R.string.remote_setting_record_schedule_all_channel), null).setContent(R.id.infoFrame));
        // Attached after the tabs are added, so selecting tab 0 while adding them does not trigger
        // it.
        tabHost.setOnTabChangedListener(new OnTabChangeListener() 
		{
			@Override
			public void onTabChanged(String tabId) 
			{
				int i;
				// The tab ids are the same strings as the labels, so a match is found at the tab's
				// index. If nothing matches, i ends at 5: the default case keeps the previous list
				// and adapter, but _channelSelect still becomes 5.
				for(i=0; i<channelTabStrList.size(); i++)
				{
					if(channelTabStrList.get(i).endsWith(tabId))
					{
						break;
					}
				}
				
				switch(i)
				{
					case 0:
						schedulerList = ch_0_List;
						schedulerAdapter = schedulerAdapter_0;
						break;
					case 1:
						schedulerList = ch_1_List;
						schedulerAdapter = schedulerAdapter_1;
						break;
					case 2:
						schedulerList = ch_2_List;
						schedulerAdapter = schedulerAdapter_2;
						break;
					case 3:
						schedulerList = ch_3_List;
						schedulerAdapter = schedulerAdapter_3;
						break;
					case 4:
						schedulerList = ch_all_List;
						schedulerAdapter = schedulerAdapter_all;
						break;
					default:
						break;
				}
				
				schedulerListView.setAdapter(schedulerAdapter);
				// Re-attached on every tab change. It is only set here, so rows do nothing until
				// the listener has run at least once.
				schedulerListView.setOnItemClickListener(schedulerItemListener);
				
				_channelSelect = i;
			}
		});
        // Switch away and back so the tab change listener fires for the current tab
        if(_channelSelect == _allChannelId)
	    {
	    	int selectedTab = _channelSelect;
	    	// From the last tab it steps down one, because stepping up would leave the tab range.
	    	// With _channelSelect 4 the tabs go 3 then 4; with the first value of 0 they go 1 then
	    	// 0.
	    	tabHost.setCurrentTab(_channelSelect-1);
	    	tabHost.setCurrentTab(selectedTab);
	    }
		else
		{
	    	int selectedTab = _channelSelect;
	    	tabHost.setCurrentTab(_channelSelect+1);
	    	tabHost.setCurrentTab(selectedTab);
	    }
        
        // These maps are refilled on every view creation. Putting the same keys again only
        // overwrites, so no duplicates build up.
        modeStrMap.put(RecordSchedulerEnable.Clear, _activity.getString(R.string.remote_setting_record_schedule_mode_clear));
        modeStrMap.put(RecordSchedulerEnable.Continuous_Recording, _activity.getString(R.string.remote_setting_record_schedule_mode_cotinue));
        modeStrMap.put(RecordSchedulerEnable.Motion_Detection_Recording, _activity.getString(R.string.remote_setting_record_schedule_mode_motion_detect));
        
        modeEnumMap.put(_activity.getString(R.string.remote_setting_record_schedule_mode_clear), RecordSchedulerEnable.Clear);
        modeEnumMap.put(_activity.getString(R.string.remote_setting_record_schedule_mode_cotinue), RecordSchedulerEnable.Continuous_Recording);
        modeEnumMap.put(_activity.getString(R.string.remote_setting_record_schedule_mode_motion_detect), RecordSchedulerEnable.Motion_Detection_Recording);
        
        // The picker lists are appended to, so they are filled only while empty to avoid repeating
        // entries on a rebuilt view.
        if (modeStrStrList.isEmpty())
        {        
            modeStrStrList.add(_activity.getString(R.string.remote_setting_record_schedule_mode_clear));
            modeStrStrList.add(_activity.getString(R.string.remote_setting_record_schedule_mode_cotinue));
            modeStrStrList.add(_activity.getString(R.string.remote_setting_record_schedule_mode_motion_detect));
        }
        // Every RecordSchedulerDate value that can appear in an item needs a label here, or the
        // dialog shows no date text for it.
        dateStrMap.put(RecordSchedulerDate.Mon_Fri, _activity.getString(R.string.remote_setting_record_schedule_date_mon_fri));
        dateStrMap.put(RecordSchedulerDate.Mon_Sat, _activity.getString(R.string.remote_setting_record_schedule_date_mon_sat));
        dateStrMap.put(RecordSchedulerDate.Sat_Sun, _activity.getString(R.string.remote_setting_record_schedule_date_sat_sun));
        dateStrMap.put(RecordSchedulerDate.Sun, _activity.getString(R.string.remote_setting_record_schedule_date_sun));
        dateStrMap.put(RecordSchedulerDate.Mun, _activity.getString(R.string.remote_setting_record_schedule_date_mon));
        dateStrMap.put(RecordSchedulerDate.Tue, _activity.getString(R.string.remote_setting_record_schedule_date_tue));
        dateStrMap.put(RecordSchedulerDate.Wed, _activity.getString(R.string.remote_setting_record_schedule_date_wed));
        dateStrMap.put(RecordSchedulerDate.Thr, _activity.getString(R.string.remote_setting_record_schedule_date_thr));
        dateStrMap.put(RecordSchedulerDate.Fri, _activity.getString(R.string.remote_setting_record_schedule_date_fri));
        dateStrMap.put(RecordSchedulerDate.Sat, _activity.getString(R.string.remote_setting_record_schedule_date_sat));
        dateStrMap.put(RecordSchedulerDate.Everyday, _activity.getString(R.string.remote_setting_record_schedule_date_everyday));
        
        // The reverse lookup uses the same label strings as dateStrMap, so a label picked from
        // dateStrStrList maps back to its enum.
        dateEnumMap.put(_activity.getString(R.string.remote_setting_record_schedule_date_mon_fri), RecordSchedulerDate.Mon_Fri);
        dateEnumMap.put(_activity.getString(R.string.remote_setting_record_schedule_date_mon_sat), RecordSchedulerDate.Mon_Sat);
        dateEnumMap.put(_activity.getString(R.string.remote_setting_record_schedule_date_sat_sun), RecordSchedulerDate.Sat_Sun);
        dateEnumMap.put(_activity.getString(R.string.remote_setting_record_schedule_date_sun), RecordSchedulerDate.Sun);
        dateEnumMap.put(_activity.getString(R.string.remote_setting_record_schedule_date_mon), RecordSchedulerDate.Mun);
        dateEnumMap.put(_activity.getString(R.string.remote_setting_record_schedule_date_tue), RecordSchedulerDate.Tue);
        dateEnumMap.put(_activity.getString(R.string.remote_setting_record_schedule_date_wed), RecordSchedulerDate.Wed);
        dateEnumMap.put(_activity.getString(R.string.remote_setting_record_schedule_date_thr), RecordSchedulerDate.Thr);
        dateEnumMap.put(_activity.getString(R.string.remote_setting_record_schedule_date_fri), RecordSchedulerDate.Fri);
        dateEnumMap.put(_activity.getString(R.string.remote_setting_record_schedule_date_sat), RecordSchedulerDate.Sat);
        dateEnumMap.put(_activity.getString(R.string.remote_setting_record_schedule_date_everyday), RecordSchedulerDate.Everyday);
        
        if (dateStrStrList.isEmpty())
        {
            dateStrStrList.add(_activity.getString(R.string.remote_setting_record_schedule_date_mon_fri));
            dateStrStrList.add(_activity.getString(R.string.remote_setting_record_schedule_date_mon_sat));
            dateStrStrList.add(_activity.getString(R.string.remote_setting_record_schedule_date_sat_sun));
            dateStrStrList.add(_activity.getString(R.string.remote_setting_record_schedule_date_sun));
            dateStrStrList.add(_activity.getString(R.string.remote_setting_record_schedule_date_mon));
            dateStrStrList.add(_activity.getString(R.string.remote_setting_record_schedule_date_tue));
            dateStrStrList.add(_activity.getString(R.string.remote_setting_record_schedule_date_wed));
            dateStrStrList.add(_activity.getString(R.string.remote_setting_record_schedule_date_thr));
            dateStrStrList.add(_activity.getString(R.string.remote_setting_record_schedule_date_fri));
            dateStrStrList.add(_activity.getString(R.string.remote_setting_record_schedule_date_sat));
            dateStrStrList.add(_activity.getString(R.string.remote_setting_record_schedule_date_everyday));
        }
       // Single-page mode reports entry into a deeper screen level; in two-page mode this fragment
       // is one of two panes and does not.
       if(!isTwoPages)
       {
    	   _fragmentLevel.enterFragment();
       }

       return baseView;
   }
   
   @Override
   public void onStop() 
   {
	   super.onStop();
	   // Cancels the edit dialog when the fragment stops. The last dialog opened stays referenced,
	   // and a null means none was ever opened.
	   closeDialog(settingDialog);
   }
   
   private void closeDialog(Dialog _dialog)
   {
	   if(_dialog != null)
	   {
		   _dialog.cancel();
	   }
   }
   
   /**
    * A null handler leaves its button out. Not cancelable means back and outside taps are ignored,
    * so only the buttons close it.
    */
   private Dialog genDialog(String _title, View _target, OnClickListener positiveEvent, OnClickListener negativeEvent)
   {
	   	Builder dialog = new AlertDialog.Builder(_activity).setTitle(_title);  
		
	    if(positiveEvent != null)
	        dialog.setPositiveButton(_activity.getString(R.string.button_ok), positiveEvent);
	    if(negativeEvent != null)
	        dialog.setNegativeButton(_activity.getString(R.string.button_cancel), negativeEvent);
	    dialog.setView(_target);
	    dialog.setCancelable(false);
	    
	    return dialog.create();
   }
   
   /**
    * Must be called on a dialog that is already showing, with the scheduler setting layout as its
    * view, so the lookups find the widgets.
    */
   private void setDialogViewInfo(Dialog dialog, RecordSchedulerItem schedulerItem)
   {
	   LinearLayout modeLayout = (LinearLayout) dialog.findViewById(R.id.SchedulerSettingModeLayout);
	   LinearLayout dateLayout = (LinearLayout) dialog.findViewById(R.id.SchedulerSettingDateLayout);
	   TextView mode = (TextView)dialog.findViewById(R.id.SchedulerSettingModeInfo);
	   TextView date = (TextView)dialog.findViewById(R.id.SchedulerSettingDateInfo);
	   TimePicker start = (TimePicker)dialog.findViewById(R.id.SchedulerSettingStartTimePicker);
	   TimePicker end = (TimePicker)dialog.findViewById(R.id.SchedulerSettingEndTimePicker);

	   // Each picker follows the device's 12/24-hour preference when displayed, while the values
	   // set below are always hour and minute.
	   start.setIs24HourView(android.text.format.DateFormat.is24HourFormat(_activity));
	   end.setIs24HourView(android.text.format.DateFormat.is24HourFormat(_activity));
	   
	   // Shows labels, not enums. A mode or date with no entry in the maps gets a null label, and
	   // getSettingFromDialog would then find no enum for that text.
	   mode.setText(modeStrMap.get(schedulerItem.recordEnableMode()));
	   date.setText(dateStrMap.get(schedulerItem.recordDateIndex()));
	   start.setCurrentHour(schedulerItem.recordStartHour());
	   start.setCurrentMinute(schedulerItem.recordStartMinute());
	   end.setCurrentHour(schedulerItem.recordEndHour());
	   end.setCurrentMinute(schedulerItem.recordEndMinute());
	   
	   // Clicking a row's layout opens the picker, which finds the label inside that same layout.
	   modeLayout.setOnClickListener(modeListener);
	   dateLayout.setOnClickListener(dateListener);
   }
   
   private RecordSchedulerItem getSettingFromDialog(Dialog settingDialog)
   {
	   RecordSchedulerItem item = new RecordSchedulerItem();
	   TextView mode = (TextView)settingDialog.findViewById(R.id.SchedulerSettingModeInfo);
	   TextView date = (TextView)settingDialog.findViewById(R.id.SchedulerSettingDateInfo);
	   TimePicker start = (TimePicker)settingDialog.findViewById(R.id.SchedulerSettingStartTimePicker);
	   TimePicker end = (TimePicker)settingDialog.findViewById(R.id.SchedulerSettingEndTimePicker);
	   
	   // The displayed label text is mapped back to its enum, so only text that came from the maps
	   // or picker lists resolves.
	   item.setRecordEnableMode(modeEnumMap.get(mode.getText()));
	   item.setRecordDateIndex(dateEnumMap.get(date.getText()));
	   item.setStartTime(start.getCurrentHour(), start.getCurrentMinute());
	   item.setEndTime(end.getCurrentHour(), end.getCurrentMinute());
	   
	   return item;
   }
   
   /**
    * Opens a single-choice picker with checkedStr preselected. ListClick decides what a choice
    * does and must close the picker itself.
    */
   private void showListDialog(String _title, String[] listStr, String checkedStr, OnClickListener ListClick)
   {
       Builder listDialog = new AlertDialog.Builder(_activity);
       int checkedItem = 0;
       ArrayList<String> list = new ArrayList<String>(Arrays.asList(listStr));

       // An empty handler is enough, since the button closes the picker and the caller's view is
       // left untouched.
       OnClickListener cancelClick = new OnClickListener()
       {
           public void onClick(DialogInterface dialog,int item)
           {
           }
       };	

       // Linear search for the preselected entry. With the date list, a current label equal to the
       // third entry gives checkedItem 2; if nothing matches, the index ends at the list length.
       for (checkedItem = 0; checkedItem < list.size(); checkedItem++)
        	if (list.get(checkedItem).equals(checkedStr))
        		break;

       listDialog.setTitle(_title);  
       listDialog.setNegativeButton(_activity.getString(R.string.button_cancel), cancelClick);  
       listDialog.setSingleChoiceItems(listStr, checkedItem, ListClick);

       listDialog.show();   
   }
   
   private void loadSchedulerList()
   {
	   // setStreamingRx must have been called with a non-null receiver before the view is created,
	   // or _remoteSetting is null here. The lists outlive the view and an edit hands them to
	   // _remoteSetting, so each is filled only while it is empty.
	   if (ch_0_List.isEmpty()) ch_0_List.addAll(_remoteSetting.getRecordSchedulerM3ByChannel(0));
	   if (ch_1_List.isEmpty()) ch_1_List.addAll(_remoteSetting.getRecordSchedulerM3ByChannel(1));
	   if (ch_2_List.isEmpty()) ch_2_List.addAll(_remoteSetting.getRecordSchedulerM3ByChannel(2));
	   if (ch_3_List.isEmpty()) ch_3_List.addAll(_remoteSetting.getRecordSchedulerM3ByChannel(3));
	   if (ch_all_List.isEmpty()) ch_all_List.addAll(_remoteSetting.getRecordSchedulerM3AllChannels());
   }
   
   	/**
   	 * Fills each of the five lists with six identical entries, i running from 0 through 5, each
   	 * Clear, Everyday, and starting and ending at 0:00.
   	 */
   	private void createTestList()
   	{
	    for(int i=0; i<=5; i++)
	    {
	        RecordSchedulerItem testItem0 = new RecordSchedulerItem();
	        testItem0.setRecordEnableMode(RecordSchedulerEnable.Clear);
	        testItem0.setRecordDateIndex(RecordSchedulerDate.Everyday);
	        testItem0.setStartTime(0, 0);
	        testItem0.setEndTime(0, 0);
	        ch_0_List.add(testItem0);
	        
	        RecordSchedulerItem testItem1 = new RecordSchedulerItem();
	        testItem1.setRecordEnableMode(RecordSchedulerEnable.Clear);
	        testItem1.setRecordDateIndex(RecordSchedulerDate.Everyday);
	        testItem1.setStartTime(0, 0);
	        testItem1.setEndTime(0, 0);
	        ch_1_List.add(testItem1);
	        
	        RecordSchedulerItem testItem2 = new RecordSchedulerItem();
	        testItem2.setRecordEnableMode(RecordSchedulerEnable.Clear);
	        testItem2.setRecordDateIndex(RecordSchedulerDate.Everyday);
	        testItem2.setStartTime(0, 0);
	        testItem2.setEndTime(0, 0);
	        ch_2_List.add(testItem2);
	        
	        RecordSchedulerItem testItem3 = new RecordSchedulerItem();
	        testItem3.setRecordEnableMode(RecordSchedulerEnable.Clear);
	        testItem3.setRecordDateIndex(RecordSchedulerDate.Everyday);
	        testItem3.setStartTime(0, 0);
	        testItem3.setEndTime(0, 0);
	        ch_3_List.add(testItem3);
	        
	        RecordSchedulerItem testItem4 = new RecordSchedulerItem();
	        testItem4.setRecordEnableMode(RecordSchedulerEnable.Clear);
	        testItem4.setRecordDateIndex(RecordSchedulerDate.Everyday);
	        testItem4.setStartTime(0, 0);
	        testItem4.setEndTime(0, 0);	        
	        ch_all_List.add(testItem4);
	        
	    }
   	}
}
