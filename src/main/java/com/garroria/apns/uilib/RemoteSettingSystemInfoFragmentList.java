/*
 * Shows a device's system information as four titled lists (firmware versions, network connection,
 * system ID and security code) stacked inside one linear layout. Callers must give it a
 * StreamingRx, a Handler and a FragmentLevel, and may set two-page mode, before the view is
 * created. onCreateView reads the remote settings, sends GetDeviceSystemInfo through the handler
 * and, in single-page mode, calls enterFragment. onCreateView fills the row lists with
 * placeholders and with the connection and security values. setSystemInfo later writes the
 * firmware numbers and device ID into those same rows and reattaches the adapters. Each list is
 * sized to its full content by setListViewHeightBasedOnChildren, so every row shows without the
 * list scrolling itself.
 */
package com.garroria.apns.uilib;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import tw.com.fensavia.streaminglib.MessageType;
import tw.com.fensavia.streaminglib.RemoteSetting;
import tw.com.fensavia.streaminglib.StreamingRx;

public class RemoteSettingSystemInfoFragmentList extends Fragment{
	/**
	 * Holds the last bundle passed to setSystemInfo; it is only read inside that method.
	 */
	private Bundle _systemInfo;
	private StreamingRx _streamingRx;
	/**
	 * Source of the connection mode, addresses and security code. It stays null until
	 * setStreamingRx receives a non-null receiver, yet onCreateView dereferences it.
	 */
	private RemoteSetting _remoteSetting;
	private FragmentLevel _fragmentLevel;
	private FragmentActivity _activity;
	private Handler handler;
	
	private View baseView;
	private View systemInfoTitleView;
	private View firmwareVersionView;
	private View connectionView;
	private View systemIdView;
	private View securityView;
	
	private LinearLayout llayout;
	private TextView systemInfoTitle;
	private TextView firmwareVersionTitle;
	private TextView connectionTitle;
	private TextView systemIdTitle;
	private TextView securityTitle;
	
	private ListView firmwareVersionList;
	private ListView connectionList;
	private ListView systemIdList;
	private ListView securityList;
	
	private SimpleAdapter firmwareVersionAdapter;
	private SimpleAdapter connectionAdapter;
	private SimpleAdapter systemIdAdapter;
	private SimpleAdapter securityAdapter;
	
	/**
	 * When true, onCreateView inflates the full layout and skips enterFragment.
	 */
	private boolean isTwoPages = false;
	
	/**
	 * Keys every row map uses; the adapters bind Item to text1 and SubItem to text2 of the
	 * two-line list row.
	 */
	private final static String listItem = "Item";
	private final static String listSubItem = "SubItem";
	/**
	 * The row lists belong to the fragment, not the view, so they survive view re-creation; the
	 * isEmpty checks in onCreateView keep them from being filled twice.
	 */
	private ArrayList<HashMap<String, String>> firmwareVersionItems = new ArrayList<HashMap<String, String> >();
	private ArrayList<HashMap<String, String>> connectionItems = new ArrayList<HashMap<String, String> >();
	private ArrayList<HashMap<String, String>> systemIdItems = new ArrayList<HashMap<String, String> >();
	private ArrayList<HashMap<String, String>> securityItems = new ArrayList<HashMap<String, String> >();
	
	/**
	 * Caches the receiver's RemoteSetting at once, so this must be called before onCreateView;
	 * passing null keeps any RemoteSetting set earlier.
	 */
	public void setStreamingRx(StreamingRx streamingRx){
		_streamingRx = streamingRx;
		if(_streamingRx != null){
			_remoteSetting = _streamingRx.getRemoteSettingObj();
		}
	}
	
	public void setFragmentLevel(FragmentLevel fragmentLevel){
		_fragmentLevel = fragmentLevel;
	}
	
	public void setHandler(Handler handler){
		this.handler = handler;
	}
	
	public void setTwoPages(boolean isTwoPages){
		this.isTwoPages = isTwoPages;
	}
	
	/**
	 * Precondition: onCreateView must already have run, because rows 0 to 4 of
	 * firmwareVersionItems and row 0 of systemIdItems are created there. The bundle must also hold
	 * Camera_Version with at least four ints, and Device_DID.
	 */
	public void setSystemInfo(Bundle systemInfo){
		_systemInfo = systemInfo;
		
		// Row 0 is the device version and rows 1 to 4 are channels 0 to 3, the order in which
		// onCreateView added them.
		HashMap<String, String> item = firmwareVersionItems.get(0);
		int val = _systemInfo.getInt("Device_Version");
		item.put(listSubItem, String.format("%d", val));
		
		int[] camearaVersion = _systemInfo.getIntArray("Camera_Version");
		
		// Camera entry i lands in row i + 1; for example, Camera_Version {7, 7, 8, 9} shows 7 for
		// Ch0, 7 for Ch1, 8 for Ch2 and 9 for Ch3.
		for(int i = 0; i < 4; i++){
			item = firmwareVersionItems.get(i + 1);
			val = camearaVersion[i];
			item.put(listSubItem, String.format("%d", val));
		}
		// Setting the same adapter again makes the list rebuild its rows from the maps just edited
		// in place.
		firmwareVersionList.setAdapter(firmwareVersionAdapter);
			
		char[] tempSystemID = _systemInfo.getCharArray("Device_DID");
		item = systemIdItems.get(0);
		// Replaces the placeholder string that onCreateView put in the system ID row.
		item.put(listSubItem, String.copyValueOf(tempSystemID));
		systemIdList.setAdapter(systemIdAdapter);
	}
	
	/** Called when a fragment is first attached to its activity.
	 * 
	 * @param activity
	 */
	@Override
	public void onAttach(Activity activity) {
	    // The activity is kept as a FragmentActivity and later used for string lookups and as the
	    // adapter context; attaching to any other Activity type fails this cast.
	    super.onAttach(activity);
	    _activity = (FragmentActivity)activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Two-page mode uses the full layout; both layouts must contain
		// remote_setting_menu_linearlayout.
		if(isTwoPages){
			baseView = inflater.inflate(R.layout.remote_setting_menu_scroll_full, container, false);
		}else{
			baseView = inflater.inflate(R.layout.remote_setting_menu_scroll, container, false);
		}
		
		// The section views are inflated with no parent and are added to llayout at the end of
		// this method, in the order title, firmware, connection, system ID, security.
		systemInfoTitleView = inflater.inflate(R.layout.remote_setting_menu_title, null);
		firmwareVersionView = inflater.inflate(R.layout.remote_setting_system_info_item, null);
		connectionView = inflater.inflate(R.layout.remote_setting_system_info_item, null);
		systemIdView = inflater.inflate(R.layout.remote_setting_system_info_item, null);
		securityView = inflater.inflate(R.layout.remote_setting_system_info_item, null);

		llayout = (LinearLayout)baseView.findViewById(R.id.remote_setting_menu_linearlayout);
		
		systemInfoTitle = (TextView)systemInfoTitleView.findViewById(R.id.remote_setting_menu_title);
		firmwareVersionTitle = (TextView)firmwareVersionView.findViewById(R.id.remote_setting_system_info_title);
		connectionTitle = (TextView)connectionView.findViewById(R.id.remote_setting_system_info_title);
		systemIdTitle = (TextView)systemIdView.findViewById(R.id.remote_setting_system_info_title);
		securityTitle = (TextView)securityView.findViewById(R.id.remote_setting_system_info_title);
		
		systemInfoTitle.setText(R.string.remote_setting_system_info);
		firmwareVersionTitle.setText(R.string.remote_setting_system_info_firmware_version);
		connectionTitle.setText(R.string.remote_setting_system_info_connection);
		systemIdTitle.setText(R.string.remote_setting_system_info_system_id);
		securityTitle.setText(R.string.remote_setting_system_info_security);
		
		firmwareVersionList = (ListView)firmwareVersionView.findViewById(R.id.remote_setting_system_info_ListView);
		connectionList = (ListView)connectionView.findViewById(R.id.remote_setting_system_info_ListView);
		systemIdList = (ListView)systemIdView.findViewById(R.id.remote_setting_system_info_ListView);
		securityList = (ListView)securityView.findViewById(R.id.remote_setting_system_info_ListView);
		
		// Five rows with zero placeholders: the device first, then channels 0 to 3, matching the
		// indices setSystemInfo writes to.
		if(firmwareVersionItems.isEmpty()){
			HashMap<String, String> itemDevice = new HashMap<String, String>();
			itemDevice.put(listItem, _activity.getString(R.string.remote_setting_system_info_firmware_version_device));
			itemDevice.put(listSubItem, String.valueOf(0));
			firmwareVersionItems.add(itemDevice);
			
			HashMap<String, String> itemCh0 = new HashMap<String, String>();
			itemCh0.put(listItem, _activity.getString(R.string.remote_setting_system_info_firmware_version_ch_0));
			itemCh0.put(listSubItem, String.valueOf(0));
			firmwareVersionItems.add(itemCh0);
			
			HashMap<String, String> itemCh1 = new HashMap<String, String>();
			itemCh1.put(listItem, _activity.getString(R.string.remote_setting_system_info_firmware_version_ch_1));
			itemCh1.put(listSubItem, String.valueOf(0));
			firmwareVersionItems.add(itemCh1);
			
			HashMap<String, String> itemCh2 = new HashMap<String, String>();
			itemCh2.put(listItem, _activity.getString(R.string.remote_setting_system_info_firmware_version_ch_2));
			itemCh2.put(listSubItem, String.valueOf(0));
			firmwareVersionItems.add(itemCh2);
			
			HashMap<String, String> itemCh3 = new HashMap<String, String>();
			itemCh3.put(listItem, _activity.getString(R.string.remote_setting_system_info_firmware_version_ch_3));
			itemCh3.put(listSubItem, String.valueOf(0));
			firmwareVersionItems.add(itemCh3);
		}
		
		// The first row shows only the mode, with empty sub-text. Static IP adds four rows (IP,
		// netmask, gateway, DNS server); DHCP leaves a single row.
		if(connectionItems.isEmpty()){
			HashMap<String, String> item = new HashMap<String, String>();
			if(_remoteSetting.netIsStaticIp()){
				item.put(listItem, _activity.getString(R.string.remote_setting_system_info_connection_mode_static));
			}else{
				item.put(listItem, _activity.getString(R.string.remote_setting_system_info_connection_mode_dhcp));
			}
			item.put(listSubItem, "");
			connectionItems.add(item);
			
			// The mode is recognised by comparing the row label with the static string, so this
			// check and the one above must keep using the same resource.
			if(item.get(listItem).equals(_activity.getString(R.string.remote_setting_system_info_connection_mode_static))){
				item = new HashMap<String, String>();
				item.put(listItem, _activity.getString(R.string.remote_setting_system_info_connection_mode_static_ip));
				item.put(listSubItem, _remoteSetting.getIpAddress());
				connectionItems.add(item);
			
				item = new HashMap<String, String>();
				item.put(listItem, _activity.getString(R.string.remote_setting_system_info_connection_mode_static_netmask));
				item.put(listSubItem, _remoteSetting.getNetMask());
				connectionItems.add(item);
				
				item = new HashMap<String, String>();
				item.put(listItem, _activity.getString(R.string.remote_setting_system_info_connection_mode_static_gateway));
				item.put(listSubItem, _remoteSetting.getDefaultGw());
				connectionItems.add(item);
				
				item = new HashMap<String, String>();
				item.put(listItem, _activity.getString(R.string.remote_setting_system_info_connection_mode_static_dns_server));
				item.put(listSubItem, _remoteSetting.getDnsServer());
				connectionItems.add(item);
			}
		}
		
		if(systemIdItems.isEmpty()){
			HashMap<String, String> itemSystemId = new HashMap<String, String>();
			itemSystemId.put(listItem, _activity.getString(R.string.remote_setting_system_info_system_id));
			// The system ID row shows this placeholder until setSystemInfo copies in Device_DID.
			itemSystemId.put(listSubItem, _activity.getString(R.string.remote_setting_system_info_system_id_did));
			systemIdItems.add(itemSystemId);
		}
		
			
		if(securityItems.isEmpty()){
			HashMap<String, String> item = new HashMap<String, String>();
			item.put(listItem, _activity.getString(R.string.remote_setting_system_info_security_code));
			// The security code is read once, when the list is first built; views created later
			// reuse this row.
			item.put(listSubItem, _remoteSetting.getSecurityCode());
			securityItems.add(item);
		}
		
		// New adapters are made for each view, but they wrap the same lists, so edits to the maps
		// show once an adapter is reattached.
		firmwareVersionAdapter = new SimpleAdapter(
				_activity, firmwareVersionItems, android.R.layout.simple_list_item_2, 
				new String[]{listItem, listSubItem}, new int[]{android.R.id.text1, android.R.id.text2});
		
		connectionAdapter = new SimpleAdapter(
				_activity, connectionItems, android.R.layout.simple_list_item_2, 
				new String[]{listItem, listSubItem}, new int[]{android.R.id.text1, android.R.id.text2});
		
		systemIdAdapter = new SimpleAdapter(
				_activity, systemIdItems, android.R.layout.simple_list_item_2, 
				new String[]{listItem, listSubItem}, new int[]{android.R.id.text1, android.R.id.text2});
		
		securityAdapter = new SimpleAdapter(
				_activity, securityItems, android.R.layout.simple_list_item_2, 
				new String[]{listItem, listSubItem}, new int[]{android.R.id.text1, android.R.id.text2});
		
		firmwareVersionList.setAdapter(firmwareVersionAdapter);
		connectionList.setAdapter(connectionAdapter);
		systemIdList.setAdapter(systemIdAdapter);
		securityList.setAdapter(securityAdapter);
		
		// Must run after setAdapter, because the helper returns without resizing when the list has
		// no adapter.
		setListViewHeightBasedOnChildren(firmwareVersionList);
		setListViewHeightBasedOnChildren(connectionList);
		setListViewHeightBasedOnChildren(systemIdList);
		setListViewHeightBasedOnChildren(securityList);

		llayout.addView(systemInfoTitleView);
		llayout.addView(firmwareVersionView);
		llayout.addView(connectionView);
		llayout.addView(systemIdView);
		llayout.addView(securityView);
		
		// Sent every time the view is created, re-creation included, with the ordinal of
		// GetDeviceSystemInfo as the message code.
		handler.sendEmptyMessage(MessageType.GetDeviceSystemInfo.ordinal());
		// Only single-page mode registers the step with FragmentLevel.
		if(!isTwoPages){
			_fragmentLevel.enterFragment();
		}
		return baseView;
	}
	
	/**
	 * Measures every row through the adapter and sets the list height to the sum of the row
	 * heights plus the dividers between them. For example, three rows of 48 px with 2 px dividers
	 * give 48*3 + 2*2 = 148 px. Each row view is passed back as convertView, so the adapter can
	 * reuse one view for all rows.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) { 
       ListAdapter listAdapter = listView.getAdapter(); 
       if (listAdapter == null) { 
            return; 
       } 
      
       int totalHeight = 0; 
       View listItem = null;
       
       // Uses the list's current width as a hint; in UNSPECIFIED mode the rows are measured with
       // no width or height limit.
       final int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
       
       for (int i = 0; i < listAdapter.getCount(); i++) { 
            listItem = listAdapter.getView(i, listItem, listView);
            
            // Only the first row receives layout params; later passes get the same view back
            // through convertView and keep them.
            if(i == 0){
	            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(widthSpec, ViewGroup.LayoutParams.WRAP_CONTENT);
	            listItem.setLayoutParams(params);
            }
            
            listItem.measure(widthSpec, View.MeasureSpec.UNSPECIFIED); 
            totalHeight += listItem.getMeasuredHeight(); 
       } 
      
       ViewGroup.LayoutParams params = listView.getLayoutParams(); 
       // Adds one divider fewer than the row count, because dividers sit only between rows.
       params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1)); 
       listView.setLayoutParams(params); 
       listView.requestLayout(); 
	}
}
