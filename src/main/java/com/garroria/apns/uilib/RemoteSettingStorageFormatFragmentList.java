/*
 * Lists the two storage targets, USB first and SD card second, and asks for confirmation when one
 * is tapped. On OK it posts an empty message to the supplied handler, with the ordinal of the
 * matching format MessageType as its what. The host sets the handler, fragment level, two-page
 * flag and streaming object before the view is built, because onCreateView and the click handler
 * read them. Format progress comes back through the schedule methods, which open one progress
 * dialog lazily and then move its bar; setFormatFinish closes it so the next schedule call opens a
 * new one.
 */
package com.garroria.apns.uilib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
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

import tw.com.fensavia.streaminglib.MessageType;
import tw.com.fensavia.streaminglib.RemoteSetting;
import tw.com.fensavia.streaminglib.StreamingRx;

public class RemoteSettingStorageFormatFragmentList extends Fragment{
	private RemoteSetting _remoteSetting;
	private FragmentActivity _activity;
	private StreamingRx _streamingRx;
	private FragmentLevel _fragmentLevel;
	private Handler handler;
	private View baseView;
	private boolean isTwoPages = false;
	private ListView storageList;
	private ArrayAdapter<String> storageAdapter;
	private ArrayList<String> storageItems = new ArrayList<String>();
	/**
	 * The one progress dialog shared by every schedule call; null means none is showing.
	 */
	private CustomProgressDialog _formatProgress = null;

	public void setFragmentLevel(FragmentLevel level) {
		_fragmentLevel = level;
	}

	public void setStreamingRx(StreamingRx _rx) {
		_streamingRx = _rx;
		if (_streamingRx != null)
			_remoteSetting = _streamingRx.getRemoteSettingObj();
	}

	public void setHandler(Handler handler){
		this.handler = handler;
	}
	
	public void setTwoPages(boolean twoPages) {
		isTwoPages = twoPages;
	}
	
	/**
	 * The USB label at index 0 becomes the title suffix, so onCreateView must already have filled
	 * storageItems; before that, get(0) throws IndexOutOfBoundsException.
	 */
	public void setFormatUSBSchedule(int schedule){
		setFormatSchedule(storageItems.get(0), schedule);
	}
	
	/**
	 * Index 1 is the SD card label, with the same requirement that the view was built first.
	 */
	public void setFormatSDCardSchedule(int schedule){
		setFormatSchedule(storageItems.get(1), schedule);
	}
	
	/**
	 * Opens the same dialog, but with nothing appended to its title.
	 */
	public void setFormatSchedule(int schedule){
		setFormatSchedule("", schedule);
	}
	
	/**
	 * Only the first call after a finish builds and shows the dialog, and its title is fixed at
	 * that point; later calls with another storage name only move the bar. Schedule is read
	 * against a max of 100, so 45 shows 45%, and it is set again below once the max is in place.
	 */
	private void setFormatSchedule(String storage, int schedule){
		if (_formatProgress == null){
			_formatProgress = new CustomProgressDialog(_activity, 8, 8);
			_formatProgress.setTitle(getString(R.string.remote_setting_storage_format_progress_title) + storage);
			_formatProgress.setMessage(_activity.getString(R.string.remote_setting_storage_format_progress_context));
			_formatProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			_formatProgress.setProgress(schedule);
			_formatProgress.setMax(100);
			_formatProgress.setCancelable(false);
			_formatProgress.show();
		}
		_formatProgress.setProgress(schedule);
	}
	
	/**
	 * Nulling the field lets the next schedule call create a fresh dialog; with no dialog open
	 * this does nothing.
	 */
	public void setFormatFinish(){
		if (_formatProgress != null){
			_formatProgress.cancel();
			_formatProgress = null;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept for string lookups, the adapter and the dialogs; the cast requires the host to be a
		// FragmentActivity.
		_activity = (FragmentActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		baseView = inflater.inflate(R.layout.remote_setting_detail, container, false);

		TextView title = (TextView)baseView.findViewById(R.id.remote_setting_detail_title);
		title.setText(_activity.getString(R.string.remote_setting_storage_format));
		storageList = (ListView)baseView.findViewById(R.id.remote_setting_detail_listview);
		// Filled only once, so a rebuilt view keeps the 0 = USB, 1 = SD order that the schedule
		// methods and the click switch depend on.
		if (storageItems.isEmpty()){
			storageItems.add(_activity.getString(R.string.remote_setting_storage_USB));
			storageItems.add(_activity.getString(R.string.remote_setting_storage_SD));
		}
		storageAdapter = new ArrayAdapter<String>(_activity, android.R.layout.simple_list_item_1, storageItems);
		storageList.setAdapter(storageAdapter);
		storageList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// For an ArrayAdapter the row id equals its position, so index is 0 for USB and 1
				// for SD.
				final int index = (int)id;
				Dialog dialog = genDialog(_activity.getString(R.string.dialog_confirm_title), 
										 _activity.getString(R.string.remote_setting_storage_format_ask) + " " + storageItems.get(index), 
										 android.R.drawable.ic_dialog_alert, 
										 new DialogInterface.OnClickListener() {
									        public void onClick(DialogInterface dialog, int which) {
									        	// Runs only on OK, and the handler must have been
									        	// set by then; any index other than 0 or 1 sends
									        	// nothing.
									        	switch (index){
													case 0:
														handler.sendEmptyMessage(MessageType.FormatStorageUSB.ordinal());
														break;
													case 1:
														handler.sendEmptyMessage(MessageType.FormatStorageSDCard.ordinal());
														break;
												}
									        }
									    },
									    new DialogInterface.OnClickListener() {
									        public void onClick(DialogInterface dialog, int which) {
									        	//NOP
									        }
									    }
				);
				dialog.show();
			}
		});
		// In single-page mode the level tracker records that this fragment was entered; in
		// two-page mode it is left alone.
		if (!isTwoPages)
			_fragmentLevel.enterFragment();
		return baseView;
	}

	/**
	 * A button is added only when its listener is non-null; because the dialog can't be cancelled,
	 * back or an outside touch won't close it, so one of the buttons must be pressed.
	 */
	private Dialog genDialog(String title, String msg, int title_icon, DialogInterface.OnClickListener positiveEvent, DialogInterface.OnClickListener negativeEvent){
		AlertDialog.Builder dialog = new AlertDialog.Builder(_activity)
		    .setIcon(title_icon)
		    .setTitle(title)
		    .setMessage(msg);
		if (positiveEvent != null)
			dialog.setPositiveButton(_activity.getString(R.string.button_ok), positiveEvent);
		if (negativeEvent != null)
			dialog.setNegativeButton(_activity.getString(R.string.button_cancel), negativeEvent);
		dialog.setCancelable(false);
		return dialog.create();
	}
}
