/*
 * Adapts a list of RecordSchedulerItem entries into ListView rows, one per item, each showing the
 * recording mode, the day set, and the start and end times. getView reuses recycled rows through a
 * ViewHolder kept in each row's tag, then fills that holder from the item at the given position.
 * The holder turns enum values into localized strings and formats times according to the device's
 * 24-hour setting. The list is held by reference, so later changes to it appear once the adapter
 * is told its data changed.
 */
package com.garroria.apns.uilib;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import tw.com.fensavia.streaminglib.RecordSchedulerItem;
import tw.com.fensavia.streaminglib.RemoteSetting;

public class RemoteSettingRecordSchedulerAdapter extends BaseAdapter {
	
	private LayoutInflater myInflater;
	/**
	 * The caller's list itself, not a copy.
	 */
	private ArrayList<RecordSchedulerItem> _recordList;
	private Activity _activity;
	
	private boolean isTwoPages = false;

	public RemoteSettingRecordSchedulerAdapter(Context context,
			ArrayList<RecordSchedulerItem> recordList, Activity activity) {
		myInflater = LayoutInflater.from(context);
		_recordList = recordList;
		_activity = activity;
	}
	
	public void setTwoPages(boolean value){
		isTwoPages = value;
	}

	@Override
	public int getCount() {
		return _recordList.size();
	}

	@Override
	public Object getItem(int position) {
		return _recordList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// indexOf returns the first equal element, so equal items share the lower id; for example,
		// equal items at positions 1 and 3 both get id 1.
		return _recordList.indexOf(getItem(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		// A new row is inflated only when no recycled view is passed in. It is then tagged with
		// its holder so later reuse skips the findViewById lookups.
		if (convertView == null) {
			/* view and viewholder init */
		    convertView = myInflater.inflate(
		    		R.layout.remote_setting_record_scheduler_item, null);
			holder = new ViewHolder(_activity,
					(TextView) convertView.findViewById(R.id.RecordSchedulerItemMode),
					(TextView) convertView.findViewById(R.id.RecordSchedulerItemDateIndex),
					(TextView) convertView.findViewById(R.id.StartHour),
					(TextView) convertView.findViewById(R.id.StartMinute),
					(TextView) convertView.findViewById(R.id.EndHour),
					(TextView) convertView.findViewById(R.id.EndtMinute),
					(TextView) convertView.findViewById(R.id.StartFormat),
					(TextView) convertView.findViewById(R.id.EndFormat)
				);
		
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Every field is rewritten on each call, because a recycled row still shows the values of
		// the item it last displayed.
		holder.setMode(_recordList.get(position).recordEnableMode());
		holder.setDateIndex(_recordList.get(position).recordDateIndex());
		holder.setStartTime(_recordList.get(position).recordStartHour(),
				_recordList.get(position).recordStartMinute());
		holder.setEndTime(_recordList.get(position).recordEndHour(),
				_recordList.get(position).recordEndMinute());

		return convertView;
	}

	/**
	 * Caches the eight TextViews of one row. The activity is kept for string lookups and the
	 * 24-hour check.
	 */
	private class ViewHolder {
		TextView txtMode;
		TextView txtDate;
		TextView txtStartHour;
		TextView txtStartMinute;
		TextView txtEndHour;
		TextView txtEndMinute;
		TextView txtStartFormat;
		TextView txtEndFormat;

		private Activity _activity;

		public ViewHolder(Activity activity, TextView mode, TextView date,
				TextView startHour, TextView startMinute, TextView endHour,
				TextView endMinute, TextView startFormat, TextView endFormat) {
			txtMode = mode;
			txtDate = date;
			txtStartHour = startHour;
			txtStartMinute = startMinute;
			txtEndHour = endHour;
			txtEndMinute = endMinute;
			txtStartFormat = startFormat;
			txtEndFormat = endFormat;
			_activity = activity;
		}

		/**
		 * Only the three listed modes set text; any other value leaves the row's previous text in
		 * place. A null mode throws NullPointerException at the switch.
		 */
		public void setMode(RemoteSetting.RecordSchedulerEnable mode) {
			switch (mode) {
			case Clear: {
				txtMode.setText(_activity
						.getString(R.string.remote_setting_record_schedule_mode_clear));
			}
				break;
			case Continuous_Recording: {
				txtMode.setText(_activity
						.getString(R.string.remote_setting_record_schedule_mode_cotinue));
			}
				break;
			case Motion_Detection_Recording: {
				txtMode.setText(_activity
						.getString(R.string.remote_setting_record_schedule_mode_motion_detect));
			}
				break;
			default:
				break;
			}
		}

		/**
		 * Maps each listed day set to its label string; unlisted values leave the previous text,
		 * and null throws at the switch.
		 */
		public void setDateIndex(RemoteSetting.RecordSchedulerDate date) {
			switch (date) {
			case Mon_Fri:
				txtDate.setText(_activity
						.getString(R.string.remote_setting_record_schedule_date_mon_fri));
				break;
			case Mon_Sat:
				txtDate.setText(_activity
						.getString(R.string.remote_setting_record_schedule_date_mon_sat));
				break;
			case Sat_Sun:
				txtDate.setText(_activity
						.getString(R.string.remote_setting_record_schedule_date_sat_sun));
				break;
			case Sun:
				txtDate.setText(_activity
						.getString(R.string.remote_setting_record_schedule_date_sun));
				break;
			// Mun uses the remote_setting_record_schedule_date_mon string.
			case Mun:
				txtDate.setText(_activity
						.getString(R.string.remote_setting_record_schedule_date_mon));
				break;
			case Tue:
				txtDate.setText(_activity
						.getString(R.string.remote_setting_record_schedule_date_tue));
				break;
			case Wed:
				txtDate.setText(_activity
						.getString(R.string.remote_setting_record_schedule_date_wed));
				break;
			case Thr:
				txtDate.setText(_activity
						.getString(R.string.remote_setting_record_schedule_date_thr));
				break;
			case Fri:
				txtDate.setText(_activity
						.getString(R.string.remote_setting_record_schedule_date_fri));
				break;
			case Sat:
				txtDate.setText(_activity
						.getString(R.string.remote_setting_record_schedule_date_sat));
				break;
			case Everyday:
				txtDate.setText(_activity
						.getString(R.string.remote_setting_record_schedule_date_everyday));
				break;
			default:
				break;
			}
		}

		/**
		 * Follows the device 24-hour setting. In 12-hour mode, hours from 12 on drop by 12 with a PM
		 * label, e.g. 15 shows as 3 PM and 9 as 9 AM; 12 shows as 12 PM and 0 as 12 AM. Minutes are
		 * shown without padding, e.g. 5 rather than 05.
		 */
		public void setStartTime(int hour, int minute) {
			if (DateFormat.is24HourFormat(_activity)){
				// The AM/PM label is blanked so a recycled row does not keep one from 12-hour
				// formatting.
				txtStartFormat.setText("");
				txtStartHour.setText(String.valueOf(hour));
			} else if ( hour >= 12){
				txtStartFormat
						.setText(_activity
								.getString(R.string.remote_setting_record_schedule_time_pm));
				// For example, 23 shows as 11 with the PM label.
				txtStartHour.setText(String.valueOf(hour == 12 ? 12 : hour-12));
			} else {
				txtStartFormat.setText(
						_activity.getString(R.string.remote_setting_record_schedule_time_am));
				txtStartHour.setText(String.valueOf(hour == 0 ? 12 : hour));
			}

			txtStartMinute.setText(String.valueOf(minute));
		}

		/**
		 * Same rules as setStartTime, applied to the end fields; for example, 0:30 in 12-hour mode
		 * shows 12, 30 and the AM label.
		 */
		public void setEndTime(int hour, int minute) {
			if (DateFormat.is24HourFormat(_activity)){
				txtEndFormat.setText("");
				txtEndHour.setText(String.valueOf(hour));
			} else if ( hour >= 12){
				txtEndFormat
						.setText(_activity
								.getString(R.string.remote_setting_record_schedule_time_pm));
				txtEndHour.setText(String.valueOf(hour == 12 ? 12 : hour-12));
			} else {
				txtEndFormat.setText(
						_activity.getString(R.string.remote_setting_record_schedule_time_am));
				txtEndHour.setText(String.valueOf(hour == 0 ? 12 : hour));
			}

			txtEndMinute.setText(String.valueOf(minute));
		}
	}
}
