/*
 * Lets the user pick a date and time, preset from currentCalendar and bounded by the min and max
 * calendars, and sends the choice on when Update is pressed. The values go to the handler as a
 * SetDeviceDateTime message and to menuFragment as a formatted string. setCurrentDate, setMinDate,
 * setMaxDate, setHandler and setMenuFragment must all be called before the view is created or
 * clicked, because their values are used without null checks.
 */
package com.garroria.apns.uilib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;

import tw.com.fensavia.streaminglib.MessageType;
import tw.com.fensavia.streaminglib.RemoteSetting;
import tw.com.fensavia.streaminglib.StreamingRx;

public class RemoteSettingDateTimeFragment extends Fragment {

	private View baseView;
	private StreamingRx _streamingRx;
	private RemoteSetting _remoteSetting;
	Button dateTimeUpdate;

	DatePicker dateInfo;
	TimePicker timeInfo;
	Calendar currentCalendar;
	Calendar maxCalendar;
	Calendar minCalendar;
	private boolean isTwoPages = false;
	private RemoteSettingMenuFragment menuFragment = null;

	private FragmentActivity _activity;
	private FragmentLevel _fragmentLevel;
	private Handler handler;

	public RemoteSettingDateTimeFragment() {
	}

	public void setFragmentLevel(FragmentLevel level) {
		_fragmentLevel = level;
	}

	public void setStreamingRx(StreamingRx _rx) {
		_streamingRx = _rx;
		if (_streamingRx != null)
			_remoteSetting = _streamingRx.getRemoteSettingObj();
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void setTwoPages(boolean twoPages) {
		isTwoPages = twoPages;
	}

	public void setMenuFragment(RemoteSettingMenuFragment menu) {
		menuFragment = menu;
	}

	public void setCurrentDate(Calendar c) {
		currentCalendar = c;
	}

	public void setMaxDate(Calendar c) {
		maxCalendar = c;
	}

	public void setMinDate(Calendar c) {
		minCalendar = c;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		_activity = (FragmentActivity) activity;
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		baseView = inflater.inflate(R.layout.remote_setting_date_time,
				container, false);

		dateTimeUpdate = (Button) baseView.findViewById(R.id.Date_Time_Update);
		dateInfo = (DatePicker) baseView
				.findViewById(R.id.Date_Time_datePicker);
		timeInfo = (TimePicker) baseView
				.findViewById(R.id.Date_Time_timePicker);

		dateInfo.setCalendarViewShown(false);
		timeInfo.setIs24HourView(android.text.format.DateFormat
				.is24HourFormat(_activity));
		
		// Calendar months are zero-based like DatePicker's, so they pass through unchanged here.
		dateInfo.updateDate(currentCalendar.get(Calendar.YEAR),
				currentCalendar.get(Calendar.MONTH),
				currentCalendar.get(Calendar.DAY_OF_MONTH));
		timeInfo.setCurrentHour(currentCalendar.get(Calendar.HOUR_OF_DAY));
		timeInfo.setCurrentMinute(currentCalendar.get(Calendar.MINUTE));

		dateTimeUpdate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle dateTimeBundle = new Bundle();
				// Month is shifted to 1 to 12 (picker index 2 sends 3), hour and minute fit in a
				// byte, and the year goes as a short.
				dateTimeBundle.putShort("year", (short) dateInfo.getYear());
				dateTimeBundle.putByte("month", (byte) (dateInfo.getMonth()+1));
				dateTimeBundle.putByte("day",
						(byte) dateInfo.getDayOfMonth());
				dateTimeBundle.putByte("hour",
						(byte) timeInfo.getCurrentHour().intValue());
				dateTimeBundle.putByte("minute",
						(byte) timeInfo.getCurrentMinute().intValue());

				// The message's what is the enum ordinal, so the receiving handler must switch on
				// the same ordinal values.
				Message msg = handler
						.obtainMessage(MessageType.SetDeviceDateTime.ordinal());
				msg.setData(dateTimeBundle);
				msg.sendToTarget();

				// Zero-padded display form, e.g. hour 9 and minute 5 give 09:05, with the month
				// shifted to 1 to 12 as in the bundle.
				String newDateTime = String.format("%04d/%02d/%02d %02d:%02d",
						dateInfo.getYear(), dateInfo.getMonth()+1, dateInfo.getDayOfMonth(),
						timeInfo.getCurrentHour(), timeInfo.getCurrentMinute());

				menuFragment.updateDatTimeSubInfo(newDateTime);
			}
		});
		
		// setMinDate and setMaxDate exist only from API 11, so older devices get no bounds and the
		// two calendars go unread there.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			dateInfo.setMaxDate(maxCalendar.getTimeInMillis());
			dateInfo.setMinDate(minCalendar.getTimeInMillis());
		}

		// Single-page mode requires setFragmentLevel to have been called first.
		if (!isTwoPages)
			_fragmentLevel.enterFragment();

		return baseView;
	}

}
