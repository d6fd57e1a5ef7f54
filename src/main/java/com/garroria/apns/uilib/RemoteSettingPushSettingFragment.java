/*
 * Builds a settings screen that edits push-notification options on the RemoteSetting obtained from
 * a StreamingRx: a daily time window set with two TimePickers, and a minimum interval chosen from
 * a fixed list. setStreamingRx must be called and onAttach must have run before onCreateView,
 * which reads _remoteSetting and _activity without null checks. setFragmentLevel is also needed
 * unless setTwoPages(true) was called. Each edit is written straight into the RemoteSetting. The
 * fragment keeps its own copies of the hour, minute and interval bytes so each listener can pass a
 * complete set of values. An enable switch is built and wired, but the row that holds it is
 * hidden.
 */
package com.garroria.apns.uilib;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Arrays;

import tw.com.fensavia.streaminglib.RemoteSetting;
import tw.com.fensavia.streaminglib.StreamingRx;

public class RemoteSettingPushSettingFragment extends Fragment {

	/**
	 * Last known interval in minutes; a dialog pick is compared against it so that only a real
	 * change is written back.
	 */
	private byte pushInterval;
	/**
	 * Together with the three fields below, this mirrors both pickers. Each picker listener
	 * updates only its own pair but sends all four, so every pair must be loaded from the
	 * RemoteSetting before any listener can fire.
	 */
	private byte startHour;
	private byte startMinute;
	private byte endHour;
	private byte endMinute;
    TimePicker startTimeInfo ;
    TimePicker endTimeInfo ;


	private View baseView ;
	private Switch pushSettingEnableSwitch;
	private ToggleButton pushSettingEnableToggle;
	/**
	 * Common reference to whichever of the Switch or the ToggleButton was created, so the layout
	 * code can add it without knowing which one.
	 */
	private Button pushSettingEnableButton;
	

	private LinearLayout pushSettingIntervalLayout;
	private TextView pushSettingIntervalInfo;
	private RelativeLayout pushSettingEnableLayout;
	
	/**
	 * Pressed and focused highlight shown on the interval row while its dialog is open. It is
	 * assigned after the row's click listener is set, but the listener reads it only when the row
	 * is clicked.
	 */
	private Drawable selectDrawable;
	
	private RemoteSetting _remoteSetting;
	private FragmentLevel _fragmentLevel;

	private Handler handler;

	private FragmentActivity _activity;
	private StreamingRx _streamingRx;
	/**
	 * When true, onCreateView skips _fragmentLevel.enterFragment(), so no FragmentLevel is
	 * required.
	 */
	private boolean    isTwoPages = false;
	/**
	 * Interval choices in minutes, as strings. The dialog's item index maps straight back into
	 * this list.
	 */
	private ArrayList<String> pushIntervalListStr = new ArrayList<String>();
	
	public void setFragmentLevel(FragmentLevel level){
		_fragmentLevel = level;
	}
	
	/**
	 * A null argument leaves any RemoteSetting cached earlier in place.
	 */
	public void setStreamingRx(StreamingRx _rx){
		_streamingRx = _rx;
		if (_streamingRx != null) {
			_remoteSetting = _streamingRx.getRemoteSettingObj();
		}
	}
	
	public void setHandler(Handler handler){
		this.handler = handler;
	}
	
	public void setTwoPages(boolean value){
		isTwoPages = value;
	}
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity is not a FragmentActivity.
        _activity = (FragmentActivity) activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		baseView = inflater.inflate(R.layout.remote_setting_push_setting,
				container, false);
		
		pushSettingIntervalInfo = (TextView)baseView.findViewById(R.id.Push_Setting_Interval_Info);
		pushSettingIntervalLayout = (LinearLayout)baseView.findViewById(R.id.Push_Setting_Interval_Layout);
		pushSettingEnableLayout = (RelativeLayout)baseView.findViewById(R.id.Push_Setting_Enable_RelativeLayout);
	

		startTimeInfo = (TimePicker)baseView.findViewById(R.id.Push_Setting_Time_Period_Start);
		endTimeInfo = (TimePicker)baseView.findViewById(R.id.Push_Setting_Time_Period_End);

		
		// Switch exists only from API 14, so older devices get a ToggleButton. Either widget
		// starts from the current enable flag and shares one listener.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			pushSettingEnableSwitch = new Switch(_activity);
			pushSettingEnableButton = pushSettingEnableSwitch;
			pushSettingEnableSwitch.setChecked(_remoteSetting.getEnablePushNotification());
			pushSettingEnableSwitch.setOnClickListener(pushSettingEnableclickListener);
		}else{
			pushSettingEnableToggle = new ToggleButton(_activity);
			pushSettingEnableButton = pushSettingEnableToggle;
			pushSettingEnableToggle.setChecked(_remoteSetting.getEnablePushNotification());
			pushSettingEnableToggle.setOnClickListener(pushSettingEnableclickListener);	
		}		

		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Places the control at the right edge of its row.
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		
		pushSettingEnableLayout.addView(pushSettingEnableButton, params);

		pushSettingEnableLayout.setVisibility(View.GONE); // disable the push setting enable/disable switch
		// Parsing Push Setting
		startHour = _remoteSetting.getPushTimePeriodStartHour();
		startMinute = _remoteSetting.getPushTimePeriodStartMinute();
		endHour = _remoteSetting.getPushTimePeriodEndHour();
		endMinute = _remoteSetting.getPushTimePeriodEndMinute();
		
		// Both pickers follow the device's 12/24-hour setting.
		startTimeInfo.setIs24HourView(DateFormat.is24HourFormat(_activity));
		endTimeInfo.setIs24HourView(DateFormat.is24HourFormat(_activity));
		
		// The listeners are attached only after these initial values are set, so loading the
		// stored times does not go through the listeners and write back.
		startTimeInfo.setCurrentHour((int)startHour);
		startTimeInfo.setCurrentMinute((int)startMinute);
		endTimeInfo.setCurrentHour((int)endHour);
		endTimeInfo.setCurrentMinute((int)endMinute);
        startTimeInfo.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
            	// The narrowing casts hold because hours 0–23 and minutes 0–59 fit in a byte.
            	startHour = (byte)hourOfDay;
            	startMinute = (byte)minute;
        		_remoteSetting.setPushTimePeriod(startHour,startMinute,endHour,endMinute);
            }
        });
        
        endTimeInfo.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
            	endHour = (byte)hourOfDay;
            	endMinute = (byte)minute;
        		_remoteSetting.setPushTimePeriod(startHour,startMinute,endHour,endMinute);
            }
        });
       
        // The summary shows the number followed by the unit string; for example, a stored 5
        // becomes "5 " plus that string.
        pushInterval = _remoteSetting.getMinPushInterval();
        pushSettingIntervalInfo.setText(pushInterval + " " + _activity.getString(R.string.remote_setting_push_notification_setting_interval_minute));

		// The list outlives the view, so a view built again starts it afresh.
		pushIntervalListStr.clear();
		// The dialog's item order follows this order: index 0 is "1" and index 4 is "20".
		pushIntervalListStr.add("1");
		pushIntervalListStr.add("2");
		pushIntervalListStr.add("5");
		pushIntervalListStr.add("10");
		pushIntervalListStr.add("20");
		
		pushSettingIntervalLayout.setOnClickListener(new View.OnClickListener() {		
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			public void onClick(View v) {
				final View layoutView = v;
				
				// Before API 16, only setBackgroundDrawable is available; setBackground is used
				// from API 16 on.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					layoutView.setBackgroundDrawable(selectDrawable);
				} else {
					layoutView.setBackground(selectDrawable);
				}
				
				DialogInterface.OnClickListener ListClick = new DialogInterface.OnClickListener() {	
					public void onClick(DialogInterface dialog, int which) {
						// which is an index into pushIntervalListStr; for example, which = 2 gives
						// "5". If the interval is already 5, nothing is written, but the row
						// highlight is still cleared and the dialog closed.
						if(Integer.parseInt(pushIntervalListStr.get(which)) != pushInterval) {
							pushInterval = (byte) Integer.parseInt(pushIntervalListStr.get(which));
							Log.d("Remote Pust Setting", "pushInterval:" + pushInterval);
							_remoteSetting.setMinPushInterval(pushInterval);
							pushSettingIntervalInfo.setText(pushInterval + " " + _activity.getString(R.string.remote_setting_push_notification_setting_interval_minute));
						}
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
							layoutView.setBackgroundDrawable(null);
						} else {
							layoutView.setBackground(null);
						}
						// Tapping a single-choice item does not close the dialog by itself, so it
						// is cancelled here.
						dialog.cancel();
					}
				};

				// The title is the current summary text. The current interval as a string marks
				// the preselected item; for example, "10" preselects index 3.
				showListDialog((String)pushSettingIntervalInfo.getText(), pushIntervalListStr.toArray(new String[pushIntervalListStr.size()]), 
						String.valueOf(pushInterval), ListClick, layoutView);
			}
		});

		selectDrawable = _activity.getResources().getDrawable(
				R.drawable.list_item_pressed);
		// Fixes the drawable in its pressed-and-focused state so it looks selected while set as a
		// plain background.
		selectDrawable.setState(new int[] { android.R.attr.state_pressed,
				android.R.attr.state_focused });
		
		// Only the single-page layout registers entry into a new fragment level.
		if(!isTwoPages){
			_fragmentLevel.enterFragment();
		}
		
		return baseView;
	}
	
	/**
	 * Copies the checked state of whichever widget was created into RemoteSetting. It branches on
	 * the same SDK test used at creation, so it reads the field that is not null.
	 */
	private View.OnClickListener pushSettingEnableclickListener = new View.OnClickListener() {
		@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		public void onClick(View v) {
			Log.d("Remote Setting Push setting", "OnClickListener");

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
				if(pushSettingEnableSwitch.isChecked()){
					_remoteSetting.setEnalbePushNotification(true);
				}else{
					_remoteSetting.setEnalbePushNotification(false);
				}
			}else{
				if(pushSettingEnableToggle.isChecked()){
					_remoteSetting.setEnalbePushNotification(true);
				}else{
					_remoteSetting.setEnalbePushNotification(false);
				}		
			}
						
		}
	};
	
	/**
	 * Shows a single-choice list with checkedStr preselected. A pick goes to listener, and the
	 * Cancel button only clears the highlight on v.
	 */
	private void showListDialog(String title, String[] listStr, String checkedStr, 
			DialogInterface.OnClickListener listener, View v) {
		final View layoutView = v;
		AlertDialog.Builder listDialog = new AlertDialog.Builder(_activity);
				
		ArrayList<String> list = new ArrayList<String>(Arrays.asList(listStr));
		DialogInterface.OnClickListener cancelClick = new 
				DialogInterface.OnClickListener() {
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			public void onClick(DialogInterface dialog, int which)
			{
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					layoutView.setBackgroundDrawable(null);
				} else {
					layoutView.setBackground(null);
				}
			}
		};
				
		// Linear search for checkedStr. If no entry matches, i ends equal to list.size().
		int i;
		for(i = 0; i < list.size(); i++) {
			if(list.get(i).equals(checkedStr)) {
				break;
			}
		}
				
		listDialog.setTitle(title);
		listDialog.setNegativeButton(_activity.getString(R.string.button_cancel), cancelClick);
		listDialog.setSingleChoiceItems(listStr, i, listener);
		listDialog.show();
	}
}
