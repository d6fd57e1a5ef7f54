/*
 * Builds a scrolling remote-settings menu with titled sections: camera channels, recording,
 * system, storage, system info and, when enabled, push notifications. Each section is a ListView
 * sized to show every row, and tapping a row opens a detail fragment or a dialog. When the
 * inflated layout contains the remote_setting_detail frame, detail fragments replace that frame
 * without a back-stack entry; otherwise they replace null_layput and are added to the back stack.
 * The System rows are maps in SystemMenuItems, which the public update methods and dialog
 * callbacks rewrite in place before reattaching the adapter. Device values arrive through the
 * RemoteSetting object taken from the StreamingRx and through messages on the injected Handler,
 * and some opened detail fragments are kept so later data can be forwarded to them.
 */
package com.garroria.apns.uilib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import tw.com.fensavia.streaminglib.MessageType;
import tw.com.fensavia.streaminglib.RemotePushSetting;
import tw.com.fensavia.streaminglib.RemoteSetting;
import tw.com.fensavia.streaminglib.StreamingConstants;
import tw.com.fensavia.streaminglib.StreamingRx;

/**
 * setStreamingRx, setFragmentLevel and setHandler must be called before the view is created,
 * because onCreateView reads _remoteSetting for the System sub-texts, sends messages on handler
 * and calls _fragmentLevel. A missing one gives a NullPointerException there.
 * setSupportRemotePushSetting also has to come first, because the push section is only added
 * during onCreateView.
 */
@SuppressLint("NewApi") public class RemoteSettingMenuFragment extends Fragment implements View.OnClickListener {

	private ArrayAdapter<String> CameraAdapter;
    /**
     * Row texts for each section live in fields rather than in the views, so they survive a view
     * re-creation; onCreateView fills each list only while it is empty.
     */
    private ArrayList<String> CameraMenuItems = new ArrayList<String>();
    private ListView CameraMenuList;
    private ArrayAdapter<String> RecordAdapter;
    private ArrayList<String> RecordMenuItems = new ArrayList<String>();
    private ListView RecordMenuList;
    private SimpleAdapter SystemAdapter;
    /**
     * Each System row is a map holding a listItem title and a listSubItem value. onCreateView
     * fixes the row order: 0 date and time, 1 language, 2 display, 3 idle display, 4 power saving,
     * and 5 network when netwrokSettingEnable is true. The update methods index this list by those
     * positions.
     */
    private ArrayList<HashMap<String,String>> SystemMenuItems = new ArrayList<HashMap<String,String>>();
    private ListView SystemMenuList;
    private ArrayAdapter<String> StorageAdapter;
    private ArrayList<String> StorageMenuItems = new ArrayList<String>();
    private ListView StorageMenuList;
    private ArrayAdapter<String> SystemInfoAdapter;
    private ArrayList<String> SystemInfoMenuItems = new ArrayList<String>();
    private ListView SystemInfoMenuList;
    
    private ArrayAdapter<String> PushSettingAdapter;
    private ArrayList<String> PushSettingMenuItems = new ArrayList<String>();
    private ListView PushSettingMenuList;
    
    private FragmentLevel _fragmentLevel;
    private TextView CameraTitle;
    private TextView RecordTitle;
    private TextView SystemTitle;
    private TextView StorageTitle;
    private TextView SystemInfoTitle;
    private TextView PushSettingTitle;
    
    /**
     * Keys of each SystemMenuItems map; SystemAdapter binds listItem to text1 and listSubItem to
     * text2 of simple_list_item_2.
     */
    private static final String listItem = "Item";
    private static final String listSubItem = "SubItem";
    private LinearLayout llayout;
    private FragmentActivity _activity;
    
    private View CameraView;
    private View RecordView;
    private View SystemView;
    private View StorageView;
    private View SystemInfoView;
    private View PushSettingView;
    
    /**
     * Set by onCreateView when the layout has the detail frame. It selects the two-pane path in
     * changeToDetail, changeToChannelDetail, the System row handlers and onResume.
     */
    private boolean isTwoPages = false;
    private StreamingRx _streamingRx;
    private RemoteSetting _remoteSetting;
    /**
     * Handed unchanged to the motion-area fragment.
     */
    private Map<Integer, Camera> cameras;
    RemoteSettingCameraFragment _cameraFragment;
    RemoteSettingStorageFormatFragmentList _storageFormatFragment;
    RemoteSettingSystemInfoFragmentList _systemInfoFragment;
    /**
     * Equal to this after onCreateView; passed to detail fragments through setMenuFragment.
     */
    RemoteSettingMenuFragment _menuFragment;
    RemoteSettingPushListFragment _pushListFragment;
    RemoteSettingPushSettingFragment _pushSettingFragment;
    private Handler handler;
    /**
     * The three ListStr lists and the three ObjList lists are parallel: entry i of a text list is
     * the display name of entry i of the matching object list. The choice dialogs rely on this to
     * map a tapped position back to a setting value. The maps go the other way, from a setting
     * value to its display name, and are used to show the current value.
     */
    private ArrayList<String> languageListStr = new ArrayList<String>();
	private ArrayList<String> idleDisplayListStr = new ArrayList<String>();
	private ArrayList<String> powerSavingListStr = new ArrayList<String>();
	private Map<RemoteSetting.Language, String> languageMap = new HashMap<RemoteSetting.Language, String>();
	private Map<RemoteSetting.IdleDisplay, String> idleDisplayMap = new HashMap<RemoteSetting.IdleDisplay, String>();
	private Map<RemoteSetting.PowerSaving, String> powerSavingMap = new HashMap<RemoteSetting.PowerSaving, String>();
	private ArrayList<RemoteSetting.Language> languageObjList = new ArrayList<RemoteSetting.Language>();
	private ArrayList<RemoteSetting.IdleDisplay> idleDisplayObjList = new ArrayList<RemoteSetting.IdleDisplay>();
	private ArrayList<RemoteSetting.PowerSaving> powerSavingObjList = new ArrayList<RemoteSetting.PowerSaving>();
	/**
	 * Device clock given to setDeviceDateTime, read with the StreamingConstants DateTime_* keys:
	 * the year as a short, the other fields as bytes. While it is null, the date row shows the
	 * phone's own current time.
	 */
	private Bundle deviceDateTime = null;
	/**
	 * Set only when the two-pane language fragment is opened, so updateLangList can push a new
	 * list into it.
	 */
	RemoteSettingLanguageFragment _languageFragment = null;
	/**
	 * Bounds given to the date pickers, parsed with the same "yyyy/MM/dd HH:mm" pattern the
	 * pickers' code uses.
	 */
	private final String dateTimeMin = "2010/01/01 00:00";
	private final String dateTimeMax = "2038/12/31 23:59";
	private boolean showLanguageResetDefult = false;
	/**
	 * When true, a network row is appended as the sixth System row.
	 */
	private boolean netwrokSettingEnable = true;
	private boolean supportRemotePushSetting = false;
	/**
	 * Last push list received; it is replayed into a push list fragment opened later.
	 */
	RemotePushSetting _remotePushtList = null;
	
	/**
	 * The RemoteSetting object is fetched once here; passing null keeps whatever _remoteSetting
	 * was stored before.
	 */
	public void setStreamingRx(StreamingRx _rx){
		_streamingRx = _rx;
		if(_streamingRx != null)
			_remoteSetting = _streamingRx.getRemoteSettingObj();
    }

	public void setFragmentLevel(FragmentLevel level){
		_fragmentLevel = level;    
	}
	
	public void setCameras(Map<Integer, Camera> cameraMap){
		cameras = cameraMap;   
	}
	
	public void setHandler(Handler handler){
		this.handler = handler;   
	}
	
	/**
	 * Read only in onCreateView, so a change made after the view exists takes effect on the next
	 * view.
	 */
	public void setSupportRemotePushSetting(boolean support){
		this.supportRemotePushSetting = support;
	}
	
	/**
	 * Stores the device clock and, if the System rows already exist, rewrites row 0. Before the
	 * first view the rows are empty, and onCreateView reads the stored bundle instead. The bundle
	 * values are joined into "yyyy/MM/dd HH:mm", parsed back into a Date, and shown in the user's
	 * date format followed by " HH:mm". For example, hour 9 and minute 5 give the suffix " 09:05".
	 * A parse failure only prints the stack trace and leaves the previous text.
	 */
	public void setDeviceDateTime(Bundle deviceDateTime){
		this.deviceDateTime = deviceDateTime;
		if(!SystemMenuItems.isEmpty()){
			HashMap<String,String> item = SystemMenuItems.get(0);
			SimpleDateFormat formatter = new SimpleDateFormat ("yyyy/MM/dd HH:mm"); 
			try {
				Date settingDate = formatter.parse(String.format("%04d/%02d/%02d %02d:%02d", this.deviceDateTime.getShort(StreamingConstants.DateTime_Year), this.deviceDateTime.getByte(StreamingConstants.DateTime_Month), this.deviceDateTime.getByte(StreamingConstants.DateTime_Day), this.deviceDateTime.getByte(StreamingConstants.DateTime_Hour), this.deviceDateTime.getByte(StreamingConstants.DateTime_Minute)));
				// The time is appended separately because getDateFormat formats only the date
				// part.
				String timeString = String.format(" %02d:%02d", this.deviceDateTime.getByte(StreamingConstants.DateTime_Hour), this.deviceDateTime.getByte(StreamingConstants.DateTime_Minute));
				DateFormat outFormat = android.text.format.DateFormat.getDateFormat(_activity);
				item.put(listSubItem, outFormat.format(settingDate) + timeString);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// Reattaching the adapter makes the ListView re-read the changed map.
			SystemMenuList.setAdapter(SystemAdapter);	
		}
	}
	
	/**
	 * Reaches only a system-info fragment opened from this view; before one is opened, the bundle
	 * is dropped.
	 */
	public void setSystemInfo(Bundle systemInfo){
		if(_systemInfoFragment != null)
			_systemInfoFragment.setSystemInfo(systemInfo);
	}
	
	/**
	 * Returns null until a channel detail has been opened since the view was created.
	 */
	public RemoteSettingCameraFragment getCameraFragment(){
		return _cameraFragment;
	}
	
	public RemoteSettingStorageFormatFragmentList getFormatFragment(){
		return _storageFormatFragment;
	}
	
	/**
	 * The index 0 here, and 1, 3 and 4 below, assume the row order built in onCreateView. Called
	 * before those rows exist, get throws IndexOutOfBoundsException.
	 */
	public void updateDatTimeSubInfo(String newDateTime){
		updateListSubItem(SystemMenuList, SystemAdapter, SystemMenuItems.get(0), newDateTime);
	}
	
	public void updateLanguageInfo(String language){
		updateListSubItem(SystemMenuList, SystemAdapter, SystemMenuItems.get(1), language);
	}
	
	public void updateIdleDisplayInfo(String idleDisplayInfo){
		updateListSubItem(SystemMenuList, SystemAdapter, SystemMenuItems.get(3), idleDisplayInfo);
	}
	
	public void updatePowerSavingInfo(String powerSavingInfo){
		updateListSubItem(SystemMenuList, SystemAdapter, SystemMenuItems.get(4), powerSavingInfo);
	}
	
	/**
	 * Rebuilds the language choices from device codes 0 to 13. Each code adds its name and value
	 * at the same position in languageListStr and languageObjList, plus an entry in languageMap;
	 * unknown codes are skipped. For input {0, 6} the lists become English then Japanese, so
	 * dialog position 1 selects Japanese. An empty array leaves all three collections empty. Needs
	 * _activity and _remoteSetting to be set.
	 */
	public void updateLangList(short[] langList){
		Log.d("remote setting menu", "updateLangList length " + langList.length);
		
		for(int i = 0; i < langList.length; i++){
			Log.d("remote setting menu", "List " + langList[i]);
		}
		
		// Clearing all three first keeps the parallel lists aligned. A duplicated code adds the
		// same language twice to the lists but only once to the map.
		languageListStr.clear();
		languageMap.clear();
		languageObjList.clear();
		for(int i = 0; i < langList.length; i++){
			switch(langList[i]){
				case 0:
					languageListStr.add(_activity.getString(R.string.remote_setting_device_language_english));
					languageMap.put(RemoteSetting.Language.English, _activity.getString(R.string.remote_setting_device_language_english));
					languageObjList.add(RemoteSetting.Language.English);
					break;
				case 1:
					languageListStr.add(_activity.getString(R.string.remote_setting_device_language_french));
					languageMap.put(RemoteSetting.Language.French, _activity.getString(R.string.remote_setting_device_language_french));
					languageObjList.add(RemoteSetting.Language.French);
					break;
				case 2:
					languageListStr.add(_activity.getString(R.string.remote_setting_device_language_spanish));
					languageMap.put(RemoteSetting.Language.Spnish, _activity.getString(R.string.remote_setting_device_language_spanish));
					languageObjList.add(RemoteSetting.Language.Spnish);
					break;
				case 3:
					languageListStr.add(_activity.getString(R.string.remote_setting_device_language_german));
					languageMap.put(RemoteSetting.Language.German, _activity.getString(R.string.remote_setting_device_language_german));
					languageObjList.add(RemoteSetting.Language.German);
					break;
				case 4:
					languageListStr.add(_activity.getString(R.string.remote_setting_device_language_simp_ch));
					languageMap.put(RemoteSetting.Language.Simp_Ch, _activity.getString(R.string.remote_setting_device_language_simp_ch));
					languageObjList.add(RemoteSetting.Language.Simp_Ch);
					break;
				case 5:
					languageListStr.add(_activity.getString(R.string.remote_setting_device_language_trad_ch));
					languageMap.put(RemoteSetting.Language.Trad_Ch, _activity.getString(R.string.remote_setting_device_language_trad_ch));
					languageObjList.add(RemoteSetting.Language.Trad_Ch);
					break;
				case 6:
					languageListStr.add(_activity.getString(R.string.remote_setting_device_language_japanese));
					languageMap.put(RemoteSetting.Language.Japanese, _activity.getString(R.string.remote_setting_device_language_japanese));
					languageObjList.add(RemoteSetting.Language.Japanese);
					break;
				case 7:
					languageListStr.add(_activity.getString(R.string.remote_setting_device_language_dutch));
					languageMap.put(RemoteSetting.Language.Dutch, _activity.getString(R.string.remote_setting_device_language_dutch));
					languageObjList.add(RemoteSetting.Language.Dutch);
					break;
				case 8:
					languageListStr.add(_activity.getString(R.string.remote_setting_device_language_danish));
					languageMap.put(RemoteSetting.Language.Danish, _activity.getString(R.string.remote_setting_device_language_danish));
					languageObjList.add(RemoteSetting.Language.Danish);
					break;
				case 9:
					languageListStr.add(_activity.getString(R.string.remote_setting_device_language_italian));
					languageMap.put(RemoteSetting.Language.Italian, _activity.getString(R.string.remote_setting_device_language_italian));
					languageObjList.add(RemoteSetting.Language.Italian);
					break;
				case 10:
					languageListStr.add(_activity.getString(R.string.remote_setting_device_language_polish));
					languageMap.put(RemoteSetting.Language.Polish, _activity.getString(R.string.remote_setting_device_language_polish));
					languageObjList.add(RemoteSetting.Language.Polish);
					break;
				case 11:
					languageListStr.add(_activity.getString(R.string.remote_setting_device_language_russian));
					languageMap.put(RemoteSetting.Language.Russian, _activity.getString(R.string.remote_setting_device_language_russian));
					languageObjList.add(RemoteSetting.Language.Russian);
					break;
				case 12:
					languageListStr.add(_activity.getString(R.string.remote_setting_device_language_swedish));
					languageMap.put(RemoteSetting.Language.Swedish, _activity.getString(R.string.remote_setting_device_language_swedish));
					languageObjList.add(RemoteSetting.Language.Swedish);
					break;
				case 13:
					languageListStr.add(_activity.getString(R.string.remote_setting_device_language_portuguese));
					languageMap.put(RemoteSetting.Language.Portuguese, _activity.getString(R.string.remote_setting_device_language_portuguese));
					languageObjList.add(RemoteSetting.Language.Portuguese);
					break;
			}	
		}
		_remoteSetting.updateLanguageList(languageObjList);
		// languageSubItem stays null until onCreateView has built row 1. If the current language
		// is not among the received codes, the map lookup gives null and SimpleAdapter shows the
		// sub-text as empty.
		if(languageSubItem != null){
			Log.d("remote setting menu", "update language sub : " + languageMap.get(_remoteSetting.getLanguage()) + " (" +_remoteSetting.getLanguage() + "}");
			updateListSubItem(SystemMenuList, SystemAdapter, languageSubItem, languageMap.get(_remoteSetting.getLanguage()));
		}
		// Refreshes an open two-pane language fragment with the new lists and the current
		// language's name.
		if(isTwoPages && _languageFragment != null)
			_languageFragment.updateLanguageList(languageListStr, languageMap, languageObjList, languageMap.get(_remoteSetting.getLanguage()));
	}
	
	/**
	 * Refers to the same map object as SystemMenuItems row 1, so writing through it changes that
	 * row.
	 */
	private HashMap<String,String> languageSubItem = null;
	
	/**
	 * The list is cached even when no list fragment is open, so tapping the push list row can hand
	 * it over later.
	 */
	public void updatePushList(RemotePushSetting remotePushtList){
		if(_pushListFragment != null){
			_pushListFragment.updatePushList(remotePushtList);
		}
		_remotePushtList = remotePushtList;
	}
	
	/**
	 * Only delegates; all setup happens in onCreateView.
	 */
	@Override 
    public void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState); 
    } 
 
     /**
      * The activity is kept as a FragmentActivity for strings, dialogs and the support fragment
      * manager; a host of another type fails here with ClassCastException.
      */
     @Override 
    public void onAttach(Activity activity) { 
        super.onAttach(activity); 
        _activity = (FragmentActivity) activity;
    }
	
	/**
	 * Builds every section each time the view is created. The field lists persist, so a second
	 * call reuses their rows, while the views, adapters, listeners and detail-fragment references
	 * are made fresh.
	 */
	@Override 
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
		View view = inflater.inflate(R.layout.remote_setting_menu_scroll, container, false); 
		// Only a layout variant that contains remote_setting_detail returns a frame here, and its
		// presence switches the whole menu to two-pane mode.
		FrameLayout detail = (FrameLayout)view.findViewById(R.id.remote_setting_detail);
		if(detail != null){
			Log.d("remote setting","detail !!");
			isTwoPages = true;
			detail.setBackgroundColor(0x80323232);
		}
		// References from an earlier view are dropped, so the forwarding methods do nothing until
		// a fragment is opened again.
		_cameraFragment = null;
		_storageFormatFragment = null;
		_systemInfoFragment = null;
		_menuFragment = this;
		_languageFragment = null;
		
		// Each section is its own copy of one item layout; inflated with a null root, these views
		// are attached only later through llayout.addView.
		CameraView = inflater.inflate(R.layout.remote_setting_menu_item, null);
		RecordView = inflater.inflate(R.layout.remote_setting_menu_item, null);
		SystemView = inflater.inflate(R.layout.remote_setting_menu_item, null);
		StorageView = inflater.inflate(R.layout.remote_setting_menu_item, null);
		SystemInfoView = inflater.inflate(R.layout.remote_setting_menu_item, null);
		PushSettingView = inflater.inflate(R.layout.remote_setting_menu_item, null);
		
		llayout = (LinearLayout)view.findViewById(R.id.remote_setting_menu_linearlayout);
		CameraTitle = (TextView)CameraView.findViewById(R.id.remote_setting_menu_title);
		RecordTitle = (TextView)RecordView.findViewById(R.id.remote_setting_menu_title);
		SystemTitle = (TextView)SystemView.findViewById(R.id.remote_setting_menu_title);
		StorageTitle = (TextView)StorageView.findViewById(R.id.remote_setting_menu_title);
		SystemInfoTitle = (TextView)SystemInfoView.findViewById(R.id.remote_setting_menu_title);
		PushSettingTitle = (TextView)PushSettingView.findViewById(R.id.remote_setting_menu_title);
		
		CameraTitle.setText(R.string.remote_setting_camera_setting);
		RecordTitle.setText(R.string.remote_setting_record_setting);
		SystemTitle.setText(R.string.remote_setting_system_setting);
		StorageTitle.setText(R.string.remote_setting_storage_setting);
		SystemInfoTitle.setText(R.string.remote_setting_system_info);
		PushSettingTitle.setText(R.string.remote_setting_push_notification);
		
		CameraMenuList = (ListView)CameraView.findViewById(R.id.remote_setting_menuListView);
		RecordMenuList = (ListView)RecordView.findViewById(R.id.remote_setting_menuListView);
		SystemMenuList = (ListView)SystemView.findViewById(R.id.remote_setting_menuListView);
		StorageMenuList = (ListView)StorageView.findViewById(R.id.remote_setting_menuListView);
		SystemInfoMenuList = (ListView)SystemInfoView.findViewById(R.id.remote_setting_menuListView);
		PushSettingMenuList = (ListView)PushSettingView.findViewById(R.id.remote_setting_menuListView);
		
		// Fallback names for seven languages, used to show the current language on row 1 until
		// updateLangList supplies the device's list.
		if(languageMap.isEmpty()){
			languageMap.put(RemoteSetting.Language.English, _activity.getString(R.string.remote_setting_device_language_english));
			languageMap.put(RemoteSetting.Language.French, _activity.getString(R.string.remote_setting_device_language_french));
			languageMap.put(RemoteSetting.Language.Spnish, _activity.getString(R.string.remote_setting_device_language_spanish));
			languageMap.put(RemoteSetting.Language.German, _activity.getString(R.string.remote_setting_device_language_german));
			languageMap.put(RemoteSetting.Language.Simp_Ch, _activity.getString(R.string.remote_setting_device_language_simp_ch));
			languageMap.put(RemoteSetting.Language.Trad_Ch, _activity.getString(R.string.remote_setting_device_language_trad_ch));
			languageMap.put(RemoteSetting.Language.Japanese, _activity.getString(R.string.remote_setting_device_language_japanese));
		}
		if(idleDisplayMap.isEmpty()){
			idleDisplayMap.put(RemoteSetting.IdleDisplay.Display_QUAD, _activity.getString(R.string.remote_setting_idle_display_QUAD));
			idleDisplayMap.put(RemoteSetting.IdleDisplay.Display_Smart_QUAD, _activity.getString(R.string.remote_setting_idle_display_smart_QUAD));
			idleDisplayMap.put(RemoteSetting.IdleDisplay.Time_10_Sec_Intervals, _activity.getString(R.string.remote_setting_idle_display_10sec_intervals));
			idleDisplayMap.put(RemoteSetting.IdleDisplay.Time_5_Sec_Intervals, _activity.getString(R.string.remote_setting_idle_display_5sec_intervals));
		}
		if(powerSavingMap.isEmpty()){
			powerSavingMap.put(RemoteSetting.PowerSaving.Screen_Off_Acter_5_Minutes, _activity.getString(R.string.remote_setting_power_saving_screen_off_5_min));
			powerSavingMap.put(RemoteSetting.PowerSaving.Screen_Off_Acter_10_Minutes, _activity.getString(R.string.remote_setting_power_saving_screen_off_10_min));
			powerSavingMap.put(RemoteSetting.PowerSaving.Screen_Always_On, _activity.getString(R.string.remote_setting_power_saving_screen_always_on));
		}
		// The click listener matches these rows by text and maps channel_0 to channel_3 onto
		// channels 0 to 3.
		if(CameraMenuItems.isEmpty()){
			CameraMenuItems.add(_activity.getString(R.string.remote_setting_channel_0));
			CameraMenuItems.add(_activity.getString(R.string.remote_setting_channel_1));
			CameraMenuItems.add(_activity.getString(R.string.remote_setting_channel_2));
			CameraMenuItems.add(_activity.getString(R.string.remote_setting_channel_3));
		}
		if(RecordMenuItems.isEmpty()){
			RecordMenuItems.add(_activity.getString(R.string.remote_setting_record_schedule));
			RecordMenuItems.add(_activity.getString(R.string.remote_setting_motion_sensitifity));
			RecordMenuItems.add(_activity.getString(R.string.remote_setting_motion_area));
			RecordMenuItems.add(_activity.getString(R.string.remote_setting_detection));
		}
		
		if(languageObjList.isEmpty()){
			languageObjList.add(RemoteSetting.Language.English);
			languageObjList.add(RemoteSetting.Language.French);
			languageObjList.add(RemoteSetting.Language.Spnish);
			languageObjList.add(RemoteSetting.Language.German);
			languageObjList.add(RemoteSetting.Language.Simp_Ch);
			languageObjList.add(RemoteSetting.Language.Trad_Ch);
			languageObjList.add(RemoteSetting.Language.Japanese);
		}
		
		if(idleDisplayObjList.isEmpty()){
			idleDisplayObjList.add(RemoteSetting.IdleDisplay.Display_QUAD);
			idleDisplayObjList.add(RemoteSetting.IdleDisplay.Display_Smart_QUAD);
			idleDisplayObjList.add(RemoteSetting.IdleDisplay.Time_10_Sec_Intervals);
			idleDisplayObjList.add(RemoteSetting.IdleDisplay.Time_5_Sec_Intervals);
		}
		
		if(powerSavingObjList.isEmpty()){
			powerSavingObjList.add(RemoteSetting.PowerSaving.Screen_Off_Acter_5_Minutes);
			powerSavingObjList.add(RemoteSetting.PowerSaving.Screen_Off_Acter_10_Minutes);
			powerSavingObjList.add(RemoteSetting.PowerSaving.Screen_Always_On);
		}
		
		// Built only once per fragment instance, and later views reuse these maps. The row order
		// below is what the index-based update methods depend on.
		if(SystemMenuItems.isEmpty()){
			HashMap<String,String> item = new HashMap<String,String>();
			item.put(listItem, _activity.getString(R.string.remote_setting_date_time));
			if(deviceDateTime == null){
				Date curDate = new Date(System.currentTimeMillis());
				DateFormat outFormat = android.text.format.DateFormat.getDateFormat(_activity);
				// Date.getHours and getMinutes give the phone's local time, appended as " HH:mm"
				// after the formatted date.
				String timeString = String.format(" %02d:%02d", curDate.getHours(), curDate.getMinutes());
				item.put(listSubItem, outFormat.format(curDate) + timeString);
			}else{
				SimpleDateFormat formatter = new SimpleDateFormat ("yyyy/MM/dd HH:mm"); 
				try {
					Date settingDate = formatter.parse(String.format("%04d/%02d/%02d %02d:%02d", deviceDateTime.getShort(StreamingConstants.DateTime_Year), deviceDateTime.getByte(StreamingConstants.DateTime_Month), deviceDateTime.getByte(StreamingConstants.DateTime_Day), deviceDateTime.getByte(StreamingConstants.DateTime_Hour), deviceDateTime.getByte(StreamingConstants.DateTime_Minute)));
					String timeString = String.format(" %02d:%02d", deviceDateTime.getByte(StreamingConstants.DateTime_Hour), deviceDateTime.getByte(StreamingConstants.DateTime_Minute));
					DateFormat outFormat = android.text.format.DateFormat.getDateFormat(_activity);
					item.put(listSubItem, outFormat.format(settingDate) + timeString);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			// If the parse failed, this row is added without a sub-text.
			SystemMenuItems.add(item);
			
			item = new HashMap<String,String>();
			item.put(listItem, _activity.getString(R.string.remote_setting_device_language));
			// A null from the map lookup, for example a language missing from languageMap, shows
			// as empty text.
			item.put(listSubItem, languageMap.get(_remoteSetting.getLanguage()));
			SystemMenuItems.add(item);
			languageSubItem = item;
			
			item = new HashMap<String,String>();
			item.put(listItem, _activity.getString(R.string.remote_setting_display));
			// Display has no inline value; tapping it opens its own fragment.
			item.put(listSubItem, "");
			SystemMenuItems.add(item);
			
			item = new HashMap<String,String>();
			item.put(listItem, _activity.getString(R.string.remote_setting_idle_display));
			item.put(listSubItem, idleDisplayMap.get(_remoteSetting.getIdleDisplay()));
			SystemMenuItems.add(item);
			
			item = new HashMap<String,String>();
			item.put(listItem, _activity.getString(R.string.remote_setting_power_saving));
			item.put(listSubItem, powerSavingMap.get(_remoteSetting.getPowerSaving()));
			SystemMenuItems.add(item);
					
			// The sub-text shows static or DHCP mode, read from the current RemoteSetting.
			if(netwrokSettingEnable){
				item = new HashMap<String,String>();
				item.put(listItem, _activity.getString(R.string.remote_setting_network_title));
				if(_remoteSetting.netIsStaticIp()){
					item.put(listSubItem, _activity.getString(R.string.remote_setting_system_info_connection_mode_static));
				}else{
					item.put(listSubItem, _activity.getString(R.string.remote_setting_system_info_connection_mode_dhcp));
				}
				SystemMenuItems.add(item);
			}
		}
		if(StorageMenuItems.isEmpty()){
			StorageMenuItems.add(_activity.getString(R.string.remote_setting_storage_status));
			StorageMenuItems.add(_activity.getString(R.string.remote_setting_storage_format));
		}

		if(SystemInfoMenuItems.isEmpty()){
			SystemInfoMenuItems.add(_activity.getString(R.string.remote_setting_system_info));
		}
		
		if(PushSettingMenuItems.isEmpty()){
			PushSettingMenuItems.add(_activity.getString(R.string.remote_setting_push_notification_setting));
			PushSettingMenuItems.add(_activity.getString(R.string.remote_setting_push_notification_list));		}
		
		// The adapters wrap the field lists directly, so later changes to those lists show once
		// the adapter is reattached.
		CameraAdapter = new ArrayAdapter<String>(_activity, android.R.layout.simple_list_item_1, CameraMenuItems);
		RecordAdapter = new ArrayAdapter<String>(_activity, android.R.layout.simple_list_item_1, RecordMenuItems);
		SystemAdapter = new SimpleAdapter(_activity, SystemMenuItems, android.R.layout.simple_list_item_2,
                new String[] {listItem, listSubItem },
                new int[] {android.R.id.text1, android.R.id.text2 });
		StorageAdapter = new ArrayAdapter<String>(_activity, android.R.layout.simple_list_item_1, StorageMenuItems);
		SystemInfoAdapter = new ArrayAdapter<String>(_activity, android.R.layout.simple_list_item_1, SystemInfoMenuItems);
		PushSettingAdapter = new ArrayAdapter<String>(_activity, android.R.layout.simple_list_item_1, PushSettingMenuItems);
			
		CameraMenuList.setAdapter(CameraAdapter);
		RecordMenuList.setAdapter(RecordAdapter);
		SystemMenuList.setAdapter(SystemAdapter);
		StorageMenuList.setAdapter(StorageAdapter);
		SystemInfoMenuList.setAdapter(SystemInfoAdapter);
		PushSettingMenuList.setAdapter(PushSettingAdapter);
		
		// Must run after setAdapter, since the height is measured from the adapter's rows. It
		// fixes each list's height to fit all of its rows inside the scrolling layout.
		setListViewHeightBasedOnChildren(CameraMenuList);
		setListViewHeightBasedOnChildren(RecordMenuList);
		setListViewHeightBasedOnChildren(SystemMenuList);
		setListViewHeightBasedOnChildren(StorageMenuList);
		setListViewHeightBasedOnChildren(SystemInfoMenuList);
		setListViewHeightBasedOnChildren(PushSettingMenuList);
		
		// Rows are matched by their displayed text rather than by position.
		CameraMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
        	@Override
        	public void onItemClick(AdapterView<?> parent, View itemView, int position, long id){
        		// The cast relies on simple_list_item_1 rows, whose root view is a TextView.
        		TextView row = (TextView)itemView;
        		if(row.getText().equals(_activity.getString(R.string.remote_setting_channel_0))){
        			changeToChannelDetail(0);
        		}else if(row.getText().equals(_activity.getString(R.string.remote_setting_channel_1))){
        			changeToChannelDetail(1);
        		}else if(row.getText().equals(_activity.getString(R.string.remote_setting_channel_2))){
        			changeToChannelDetail(2);
        		}else if(row.getText().equals(_activity.getString(R.string.remote_setting_channel_3))){
        			changeToChannelDetail(3);
        		}
        	}
        });
		
		RecordMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
        	@Override
        	public void onItemClick(AdapterView<?> parent, View itemView, int position, long id){
        		TextView row = (TextView)itemView;
        		if(row.getText().equals(_activity.getString(R.string.remote_setting_record_schedule))){
        			RemoteSettingRecordSchedulerFragmentList recordSchedulerFragment = new RemoteSettingRecordSchedulerFragmentList();
        			recordSchedulerFragment.setStreamingRx(_streamingRx);
        			recordSchedulerFragment.setFragmentLevel(_fragmentLevel);
        			recordSchedulerFragment.setTwoPages(isTwoPages);
        			changeToDetail(recordSchedulerFragment);
        		}else if(row.getText().equals(_activity.getString(R.string.remote_setting_motion_sensitifity))){
        			RemoteSettingMotionSensitivityFragmentList motionSensitivityFragment = new RemoteSettingMotionSensitivityFragmentList();
        			motionSensitivityFragment.setStreamingRx(_streamingRx);
        			motionSensitivityFragment.setFragmentLevel(_fragmentLevel);
        			// The channel count is fixed at four, matching the four camera rows.
        			motionSensitivityFragment.setChannels(4);
        			motionSensitivityFragment.setTwoPages(isTwoPages);
        			changeToDetail(motionSensitivityFragment);
        		}else if(row.getText().equals(_activity.getString(R.string.remote_setting_motion_area))){
        			RemoteSettingMotionArea motionAreaFragment = new RemoteSettingMotionArea();
        			motionAreaFragment.setStreamingRx(_streamingRx);
        			motionAreaFragment.setFragmentLevel(_fragmentLevel);
        			motionAreaFragment.setCameras(cameras);
        			motionAreaFragment.setTwoPages(isTwoPages);
        			changeToDetail(motionAreaFragment);
        		}else if(row.getText().equals(_activity.getString(R.string.remote_setting_detection))){
        			RemoteSettingDetectionFragmentList detectionFragment = new RemoteSettingDetectionFragmentList();
        			detectionFragment.setStreamingRx(_streamingRx);
        			detectionFragment.setFragmentLevel(_fragmentLevel);
        			detectionFragment.setTwoPages(isTwoPages);
                    
        			changeToDetail(detectionFragment);
        		}
        	}
        });
		
		// For SimpleAdapter the item id equals the row position, so index addresses
		// SystemMenuItems directly, and the row is identified by its title text.
		SystemMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
        	@Override
        	public void onItemClick(AdapterView<?> parent, View itemView, final int position, long id){
        		final int index = (int)id;
        		String item = SystemMenuItems.get(index).get(listItem);
        		if(item.equals(_activity.getString(R.string.remote_setting_date_time))){
        			// In two-pane mode, a date-time fragment opens in the detail frame, seeded
        			// with the row's current value and the fixed bounds. In single-pane mode, a
        			// picker dialog is shown instead.
        			if(isTwoPages){
        				RemoteSettingDateTimeFragment dateTimeFragment = new RemoteSettingDateTimeFragment();
        				dateTimeFragment.setStreamingRx(_streamingRx);
        				dateTimeFragment.setFragmentLevel(_fragmentLevel);
        				dateTimeFragment.setTwoPages(isTwoPages);
        				dateTimeFragment.setHandler(handler);
        				dateTimeFragment.setMenuFragment(_menuFragment);

        				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");    
        				Calendar c = Calendar.getInstance();
        				Calendar maxc = Calendar.getInstance();
        				Calendar minc = Calendar.getInstance();
        				try {
        					DateFormat inFormat = android.text.format.DateFormat.getDateFormat(_activity);
        					// java.text.DateFormat.parse(String) reads the date from the start of
        					// the string and does not consume the appended time, so the hour and
        					// minute are read from its last five characters. A text
        					// that does not start with a date in the current locale format ends in
        					// the catch, and the fragment opens without current, max or min dates
        					// set.
        					String subItem = SystemMenuItems.get(index).get(listSubItem);
        					c.setTime(inFormat.parse(subItem));
        					c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(subItem.substring(subItem.length() - 5, subItem.length() - 3)));
        					c.set(Calendar.MINUTE, Integer.parseInt(subItem.substring(subItem.length() - 2)));
        					dateTimeFragment.setCurrentDate(c);
        					maxc.setTime(sdf.parse(dateTimeMax));
        					dateTimeFragment.setMaxDate(maxc);
        					minc.setTime(sdf.parse(dateTimeMin));
        					dateTimeFragment.setMinDate(minc);
        				} catch (ParseException e) {
        					e.printStackTrace();
        				}
        				// The fragment is opened even when parsing failed.
        				changeToDetail(dateTimeFragment);
        			}else{
        				
        				final Dialog dateTimeDialog = new Dialog(_activity);
        				dateTimeDialog.setTitle(R.string.remote_setting_date_time);
        				dateTimeDialog.setContentView(R.layout.remote_setting_date_time);
        				Button dateTimeOk = (Button) dateTimeDialog.findViewById(R.id.Date_Time_Set);  
        				Button dateTimeCancel = (Button) dateTimeDialog.findViewById(R.id.Date_Time_Cancel);   
        				final DatePicker dateInfo = (DatePicker) dateTimeDialog.findViewById(R.id.Date_Time_datePicker);
        				dateInfo.setCalendarViewShown(false);
        				final TimePicker timeInfo = (TimePicker) dateTimeDialog.findViewById(R.id.Date_Time_timePicker);
        				// The time picker follows the phone's 12-hour or 24-hour setting.
        				timeInfo.setIs24HourView(android.text.format.DateFormat.is24HourFormat(_activity));
        				
        				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");    
        				Calendar c = Calendar.getInstance();
        				try {
        					DateFormat inFormat = android.text.format.DateFormat.getDateFormat(_activity);
        					// The date is parsed from the start; the hour and minute are the
        					// text's last five characters.
        					String subItem = SystemMenuItems.get(index).get(listSubItem);
        					c.setTime(inFormat.parse(subItem));
        					dateInfo.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
        			            c.get(Calendar.DAY_OF_MONTH));
        					timeInfo.setCurrentHour(Integer.parseInt(subItem.substring(subItem.length() - 5, subItem.length() - 3)));
        					timeInfo.setCurrentMinute(Integer.parseInt(subItem.substring(subItem.length() - 2)));
        					// setMaxDate and setMinDate exist from API level 11, hence the guard.
        					// The same Calendar is reused for both bounds after the pickers have
        					// been seeded.
        					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
        						c.setTime(sdf.parse(dateTimeMax));
        						dateInfo.setMaxDate(c.getTimeInMillis());
        						c.setTime(sdf.parse(dateTimeMin));
        						dateInfo.setMinDate(c.getTimeInMillis());
        					}
        				} catch (ParseException e) {
        					e.printStackTrace();
        				}

        				dateTimeCancel.setOnClickListener(new View.OnClickListener() {  
        					public void onClick(View v) {  
        						dateTimeDialog.cancel();  
        					}
        				});
        				
        				// OK sends the picked value to the handler as a SetDeviceDateTime message
        				// and then rewrites the row. DatePicker months run from 0 to 11, so one is
        				// added: month index 0 is sent as 1. The bundle uses the same DateTime_*
        				// keys and short/byte types that setDeviceDateTime reads.
        				dateTimeOk.setOnClickListener(new View.OnClickListener() {  
        					public void onClick(View v) {  
        						Log.d("Menu", "Date and Time " + dateInfo.getYear() + "/" + (dateInfo.getMonth() + 1) + "/" +dateInfo.getDayOfMonth() + " " + timeInfo.getCurrentHour() + ":" + timeInfo.getCurrentMinute());
        						Bundle dateTimeBundle = new Bundle();
        						dateTimeBundle.putShort(StreamingConstants.DateTime_Year, (short)dateInfo.getYear());
        						dateTimeBundle.putByte(StreamingConstants.DateTime_Month, (byte)(dateInfo.getMonth()+1));
        						dateTimeBundle.putByte(StreamingConstants.DateTime_Day, (byte)dateInfo.getDayOfMonth());
        						dateTimeBundle.putByte(StreamingConstants.DateTime_Hour, (byte)timeInfo.getCurrentHour().intValue());
        						dateTimeBundle.putByte(StreamingConstants.DateTime_Minute, (byte)timeInfo.getCurrentMinute().intValue());
        						
        						Message msg = handler.obtainMessage(MessageType.SetDeviceDateTime.ordinal());
        						msg.setData(dateTimeBundle);
        						msg.sendToTarget();
        						
        						// The row is written in the "yyyy/MM/dd HH:mm" pattern, not in the
        						// user date format used when the row was built.
        						String newDateTime = String.format("%04d/%02d/%02d %02d:%02d", dateInfo.getYear(), dateInfo.getMonth()+1, dateInfo.getDayOfMonth(), timeInfo.getCurrentHour(), timeInfo.getCurrentMinute());
        						updateListSubItem(SystemMenuList, SystemAdapter, SystemMenuItems.get(index), newDateTime);
        						
        						dateTimeDialog.cancel();      
        					}
        				});
        				
        				dateTimeDialog.show();    
        			}
        		}else if(item.equals(_activity.getString(R.string.remote_setting_device_language))){
        			// Kept in _languageFragment so updateLangList can refresh it; it receives the
        			// live list and map objects, not copies made here.
        			if(isTwoPages){	
        				_languageFragment = new RemoteSettingLanguageFragment();
        				_languageFragment.setStreamingRx(_streamingRx);
        				_languageFragment.setFragmentLevel(_fragmentLevel);
        				_languageFragment.setTwoPages(isTwoPages);  				
        				_languageFragment.setMenuFragment(_menuFragment);
        				_languageFragment.setListStr(languageListStr);
        				_languageFragment.setMap(languageMap);
        				_languageFragment.setObjList(languageObjList);
        				
        				_languageFragment.setChecked(SystemMenuItems.get(index).get(listSubItem));
        				changeToDetail(_languageFragment);
        			}else{       	
        				// With showLanguageResetDefult set, a non-cancelable warning appears
        				// first, and only OK opens the list; Cancel leaves everything unchanged.
        				if(showLanguageResetDefult){
        					Dialog dialog = genDialog(_activity.getString(R.string.remote_setting_device_language),
        							_activity.getString(R.string.remote_setting_resotre_to_default_msg), 
        							android.R.drawable.ic_dialog_alert,
        							new DialogInterface.OnClickListener() {
        								public void onClick(DialogInterface dialog, int whichButton) {
        									showLanguageList(index);
        								}
        							},
        							new DialogInterface.OnClickListener() {
        								public void onClick(DialogInterface dialog, int whichButton) {
        								}
        							}
        							);
        					dialog.show();
        				}else{
        					showLanguageList(index);
        				}
        			}
        		}else if(item.equals(_activity.getString(R.string.remote_setting_display))){
        			RemoteSettingDisplayFragment displayFragment = new RemoteSettingDisplayFragment();
        			displayFragment.setStreamingRx(_streamingRx);
        			displayFragment.setFragmentLevel(_fragmentLevel);
        			displayFragment.setTwoPages(isTwoPages);
                    
        			changeToDetail(displayFragment);
        		}else if(item.equals(_activity.getString(R.string.remote_setting_idle_display))){
        			// Idle display and power saving follow the same pattern. In two-pane mode a
        			// fragment gets the parallel lists and the current text; otherwise a
        			// single-choice dialog is shown.
        			if(isTwoPages){
        				RemoteSettingIdleDisplayFragment idleDisplayFragment = new RemoteSettingIdleDisplayFragment();
        				idleDisplayFragment.setStreamingRx(_streamingRx);
        				idleDisplayFragment.setFragmentLevel(_fragmentLevel);
        				idleDisplayFragment.setTwoPages(isTwoPages);  				
        				idleDisplayFragment.setMenuFragment(_menuFragment);
        				idleDisplayFragment.setListStr(idleDisplayListStr);
        				idleDisplayFragment.setMap(idleDisplayMap);
        				idleDisplayFragment.setObjList(idleDisplayObjList);
        				
        				idleDisplayFragment.setChecked(SystemMenuItems.get(index).get(listSubItem));
        				changeToDetail(idleDisplayFragment);
        			}else{
        				DialogInterface.OnClickListener ListClick = new DialogInterface.OnClickListener() {
            				public void onClick(DialogInterface dialog, int which) {
            					// Only a different choice updates the row and RemoteSetting.
            					// Tapping the current entry just closes the dialog, which a
            					// single-choice tap does not do on its own.
            					if(!SystemMenuItems.get(index).get(listSubItem).equals(idleDisplayListStr.get(which))){
            						updateListSubItem(SystemMenuList, SystemAdapter, SystemMenuItems.get(index), idleDisplayListStr.get(which));
            						_remoteSetting.setIdleDisplay(idleDisplayObjList.get(which));
            					}
            					dialog.cancel(); 
            				}
            			};
        				showListDialog(SystemMenuItems.get(index).get(listItem), idleDisplayListStr.toArray(new String[idleDisplayListStr.size()]), SystemMenuItems.get(index).get(listSubItem), ListClick);
        			}
        		}else if(item.equals(_activity.getString(R.string.remote_setting_power_saving))){
        			if(isTwoPages){
        				RemoteSettingPowerSavingFragment powerSavingFragment = new RemoteSettingPowerSavingFragment();
        				powerSavingFragment.setStreamingRx(_streamingRx);
        				powerSavingFragment.setFragmentLevel(_fragmentLevel);
        				powerSavingFragment.setTwoPages(isTwoPages);  				
        				powerSavingFragment.setMenuFragment(_menuFragment);
        				powerSavingFragment.setListStr(powerSavingListStr);
        				powerSavingFragment.setMap(powerSavingMap);
        				powerSavingFragment.setObjList(powerSavingObjList);
        				
        				powerSavingFragment.setChecked(SystemMenuItems.get(index).get(listSubItem));
        				changeToDetail(powerSavingFragment);
        			}else{
        				DialogInterface.OnClickListener ListClick = new DialogInterface.OnClickListener() {
            				public void onClick(DialogInterface dialog, int which) {
            					if(!SystemMenuItems.get(index).get(listSubItem).equals(powerSavingListStr.get(which))){
            						updateListSubItem(SystemMenuList, SystemAdapter, SystemMenuItems.get(index), powerSavingListStr.get(which));
            						_remoteSetting.setPowerSaving(powerSavingObjList.get(which));
            					}
            					dialog.cancel(); 
            				}
            			};
        				showListDialog(SystemMenuItems.get(index).get(listItem), powerSavingListStr.toArray(new String[powerSavingListStr.size()]), SystemMenuItems.get(index).get(listSubItem), ListClick);
        			}
        		}else if(item.equals(_activity.getString(R.string.remote_setting_network_title))){
        			// Like the date-time and choice fragments, the network fragment receives this
        			// menu fragment through setMenuFragment.
        			RemoteSettingNetworkFragment networkFragment = new RemoteSettingNetworkFragment();
        			networkFragment.setStreamingRx(_streamingRx);
        			networkFragment.setFragmentLevel(_fragmentLevel);
        			networkFragment.setTwoPages(isTwoPages);
        			
        			networkFragment.setMenuFragment(_menuFragment);
        			changeToDetail(networkFragment);
        		}
        	}
        });
		
		StorageMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
        	@Override
        	public void onItemClick(AdapterView<?> parent, View itemView, int position, long id){
        		TextView row = (TextView)itemView;
        		if(row.getText().equals(_activity.getString(R.string.remote_setting_storage_status))){
        			RemoteSettingStorageStatusFragmentList storageStatusFragment = new RemoteSettingStorageStatusFragmentList();
        			storageStatusFragment.setStreamingRx(_streamingRx);
        			storageStatusFragment.setFragmentLevel(_fragmentLevel);
        			storageStatusFragment.setTwoPages(isTwoPages);
        			
        			changeToDetail(storageStatusFragment);
        		}else if(row.getText().equals(_activity.getString(R.string.remote_setting_storage_format))){
        			// Stored in a field so getFormatFragment returns the format fragment opened
        			// last.
        			_storageFormatFragment = new RemoteSettingStorageFormatFragmentList();
        			_storageFormatFragment.setStreamingRx(_streamingRx);
        			_storageFormatFragment.setFragmentLevel(_fragmentLevel);
        			_storageFormatFragment.setHandler(handler);
        			_storageFormatFragment.setTwoPages(isTwoPages);
        			
        			changeToDetail(_storageFormatFragment);
        		}
        	}
        });
		
		SystemInfoMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
        	@Override
        	public void onItemClick(AdapterView<?> parent, View itemView, int position, long id){
        		TextView row = (TextView)itemView;
        		if(row.getText().equals(_activity.getString(R.string.remote_setting_system_info))){
        			// Stored so setSystemInfo can forward later bundles to it.
        			_systemInfoFragment = new RemoteSettingSystemInfoFragmentList();
        			_systemInfoFragment.setStreamingRx(_streamingRx);
        			_systemInfoFragment.setFragmentLevel(_fragmentLevel);
        			_systemInfoFragment.setHandler(handler);
        			_systemInfoFragment.setTwoPages(isTwoPages);
        			
        			changeToDetail(_systemInfoFragment);
        		}
        	}
        });
		
		PushSettingMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
        	@Override
        	public void onItemClick(AdapterView<?> parent, View itemView, int position, long id){
        		// ArrayAdapter ids are positions too, so index selects the tapped push row.
        		final int index = (int)id;
        		String item = PushSettingMenuItems.get(index);
        		if(item.equals(_activity.getString(R.string.remote_setting_push_notification_setting))){
        			_pushSettingFragment = new RemoteSettingPushSettingFragment();
        			_pushSettingFragment.setStreamingRx(_streamingRx);
        			_pushSettingFragment.setFragmentLevel(_fragmentLevel);
        			_pushSettingFragment.setHandler(handler);
        			_pushSettingFragment.setTwoPages(isTwoPages);
        			
        			changeToDetail(_pushSettingFragment);
        			Log.d("", _activity.getString(R.string.remote_setting_push_notification_setting));
        		}else if(item.equals(_activity.getString(R.string.remote_setting_push_notification_list))){
        			_pushListFragment = new RemoteSettingPushListFragment();      			
        			_pushListFragment.setStreamingRx(_streamingRx);
        			_pushListFragment.setFragmentLevel(_fragmentLevel);
        			_pushListFragment.setHandler(handler);
        			_pushListFragment.setTwoPages(isTwoPages);
        			
        			// The cached push list, if any, is passed right after commit, which only
        			// schedules the transaction.
        			changeToDetail(_pushListFragment);
        			if(_remotePushtList != null)
        				_pushListFragment.updatePushList(_remotePushtList);
        			Log.d("", _activity.getString(R.string.remote_setting_push_notification_list));
        		}
        	}
        });
		
        // Sections appear in this order; the push section is appended last, and only when
        // supported.
        llayout.addView(CameraView);
        llayout.addView(RecordView);
        llayout.addView(SystemView);
        llayout.addView(StorageView);
        llayout.addView(SystemInfoView);
        // Requests the device language list through the handler; the request is sent on every view
        // creation.
        handler.sendEmptyMessage(MessageType.GetLanguageListForRemoteSetting.ordinal());
		if(supportRemotePushSetting){
			llayout.addView(PushSettingView);
		    handler.sendEmptyMessage(MessageType.GetPushSettingDeviceList.ordinal());
		}
       // Default display names matching the seven-entry fallback in languageObjList, used only if
       // no list was loaded earlier.
       if(languageListStr.isEmpty()){
	        languageListStr.add(_activity.getString(R.string.remote_setting_device_language_english));
			languageListStr.add(_activity.getString(R.string.remote_setting_device_language_french));
			languageListStr.add(_activity.getString(R.string.remote_setting_device_language_spanish));
			languageListStr.add(_activity.getString(R.string.remote_setting_device_language_german));
			languageListStr.add(_activity.getString(R.string.remote_setting_device_language_simp_ch));
			languageListStr.add(_activity.getString(R.string.remote_setting_device_language_trad_ch));
			languageListStr.add(_activity.getString(R.string.remote_setting_device_language_japanese));
       }
	   	
	   	if(idleDisplayListStr.isEmpty()){
	   		idleDisplayListStr.add(_activity.getString(R.string.remote_setting_idle_display_QUAD));
	   		idleDisplayListStr.add(_activity.getString(R.string.remote_setting_idle_display_smart_QUAD));
	   		idleDisplayListStr.add(_activity.getString(R.string.remote_setting_idle_display_10sec_intervals));
	   		idleDisplayListStr.add(_activity.getString(R.string.remote_setting_idle_display_5sec_intervals));
	   	}
	   	
	   	if(powerSavingListStr.isEmpty()){
	   		powerSavingListStr.add(_activity.getString(R.string.remote_setting_power_saving_screen_off_5_min));
	   		powerSavingListStr.add(_activity.getString(R.string.remote_setting_power_saving_screen_off_10_min));
	   		powerSavingListStr.add(_activity.getString(R.string.remote_setting_power_saving_screen_always_on));
	   	}
	   	
	   	// Enters the fragment level only if not already inside, so re-creating the view does not
	   	// enter twice.
	   	if(!_fragmentLevel.inFragment())
            _fragmentLevel.enterFragment();
        
        return view; 
    } 
	/**
	 * Required by View.OnClickListener but does nothing; row taps go through the per-list item
	 * listeners.
	 */
	@Override
	public void onClick(View v){
	}
	
	/**
	 * In two-pane mode the detail frame shows camera channel 0 on each resume, replacing whatever
	 * detail was open.
	 */
	@Override 
	 public void onResume() { 
		 super.onResume(); 
		 if(isTwoPages)
			changeToChannelDetail(0);
	 }
	
	/**
	 * Shows the language choices with the row's current text checked. A null sub-text, meaning the
	 * current language is unknown to languageMap, accepts any choice. Otherwise only a different
	 * name updates the row and calls setLanguage with the value at the same position.
	 */
	private void showLanguageList(final int index){
		DialogInterface.OnClickListener ListClick = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if(SystemMenuItems.get(index).get(listSubItem) == null){
					updateListSubItem(SystemMenuList, SystemAdapter, SystemMenuItems.get(index), languageListStr.get(which));
					_remoteSetting.setLanguage(languageObjList.get(which));
				}else if(!SystemMenuItems.get(index).get(listSubItem).equals(languageListStr.get(which))){
					updateListSubItem(SystemMenuList, SystemAdapter, SystemMenuItems.get(index), languageListStr.get(which));
					_remoteSetting.setLanguage(languageObjList.get(which));
				}
				dialog.cancel(); 
			}
		};
		showListDialog(SystemMenuItems.get(index).get(listItem), languageListStr.toArray(new String[languageListStr.size()]), SystemMenuItems.get(index).get(listSubItem), ListClick);
	}
	
	/**
	 * Sets the list's height to the sum of its measured rows plus dividers, so all rows show at
	 * once. For example, three rows of 48 px with 2 px dividers give 3 × 48 + 2 × 2 = 148 px.
	 * Returns without a change when no adapter is attached.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView){
        ListAdapter listAdapter = listView.getAdapter();
        if(listAdapter == null){
            return;
        }

        int totalHeight = 0;
        View item = null;
        // The width spec uses the list's current width, which is 0 before the list has been laid
        // out; UNSPECIFIED lets each row take its natural size.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // The previous row view is passed back as the convert view, so the adapter may reuse
            // one view for every measurement.
            item = listAdapter.getView(i, item, listView);
            if(i == 0){
                // Only the first row view gets explicit layout params; a reused view keeps them.
                item.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            item.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += item.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // n rows have n − 1 dividers between them.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
 
        listView.setLayoutParams(params);
        listView.requestLayout();
	}
	
	/**
	 * Opens the camera settings for one channel and keeps the fragment in _cameraFragment for
	 * getCameraFragment; placement follows the same two-pane and single-pane rules as
	 * changeToDetail.
	 */
	private void changeToChannelDetail(int channel){
		_cameraFragment = new RemoteSettingCameraFragment();
		_cameraFragment.setStreamingRx(_streamingRx);
		_cameraFragment.setChammel(channel);
		_cameraFragment.setFragmentLevel(_fragmentLevel);
		_cameraFragment.setHandler(handler);
		if(isTwoPages){
			_cameraFragment.setTwoPages(isTwoPages);
			FragmentTransaction transaction = _activity.getSupportFragmentManager().beginTransaction();
        
			transaction.replace(R.id.remote_setting_detail, _cameraFragment);
        
			transaction.commit();
		}else{
			FragmentTransaction transaction = _activity.getSupportFragmentManager().beginTransaction();
	        transaction.replace(R.id.null_layput, _cameraFragment);
	        transaction.addToBackStack(null);
	        transaction.commit();
		}
	}
	
	/**
	 * In two-pane mode, the detail frame is replaced without a back-stack entry, so each new
	 * detail simply takes the place of the last. In single-pane mode, null_layput is replaced and
	 * a back-stack entry is added, so Back pops the detail.
	 */
	private void changeToDetail(Fragment fragment){
		if(isTwoPages){
			FragmentTransaction transaction = _activity.getSupportFragmentManager().beginTransaction();
	        transaction.replace(R.id.remote_setting_detail, fragment);
	        transaction.commit();
	    }else{
	        FragmentTransaction transaction = _activity.getSupportFragmentManager().beginTransaction();
	        transaction.replace(R.id.null_layput, fragment);
	        transaction.addToBackStack(null);
	        transaction.commit();
	    }
	}
	
	/**
	 * Shows a single-choice dialog with a Cancel button, and checkedStr picks the pre-checked
	 * entry by text. Choosing an entry calls listener, which has to dismiss the dialog itself.
	 */
	private void showListDialog(String title, String[] listStr, String checkedStr, DialogInterface.OnClickListener listener){
		AlertDialog.Builder listDialog = new AlertDialog.Builder(_activity);
		ArrayList<String> list = new ArrayList<String>(Arrays.asList(listStr));
		DialogInterface.OnClickListener cancelClick = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		};
		// Linear search. If no entry equals checkedStr, including when it is null, checkedItem
		// ends at list.size(), one past the last index.
		int checkedItem = 0;
		for(; checkedItem < list.size(); checkedItem++)
			if(list.get(checkedItem).equals(checkedStr))
				break;
			
		listDialog.setTitle(title);
		listDialog.setNegativeButton(_activity.getString(R.string.button_cancel),cancelClick);
		listDialog.setSingleChoiceItems(listStr, checkedItem, listener);
		listDialog.show();
	}
	
	/**
	 * The map is changed in place, and the adapter is reattached so the ListView rebuilds its rows
	 * from the data.
	 */
	private void updateListSubItem(ListView list, SimpleAdapter adapter, HashMap<String,String> item, String subItem){
		item.put(listSubItem, subItem);
		list.setAdapter(adapter);
	}
	
	/**
	 * Builds an alert with only the buttons whose listeners are non-null. It cannot be dismissed
	 * by Back or an outside tap, so a dialog built with both listeners null can only be closed
	 * from code.
	 */
	private Dialog genDialog(String title, String msg, int title_icon, DialogInterface.OnClickListener positiveEvent, DialogInterface.OnClickListener negativeEvent){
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
}
