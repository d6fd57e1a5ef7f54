/*
 * Edits a remote device's network settings: DHCP or static mode, IP address, netmask, gateway, DNS
 * server and a security code. The caller must call setStreamingRx with a non-null receiver before
 * the view is built, and setFragmentLevel when not in two-page mode. onCreateView fills the form
 * from the shared RemoteSetting object. isNetModify compares the form with that object, and after
 * the user confirms, doSetNet writes only the differing values back into it.
 */
package com.garroria.apns.uilib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import tw.com.fensavia.streaminglib.RemoteSetting;
import tw.com.fensavia.streaminglib.StreamingRx;

public class RemoteSettingNetworkFragment extends Fragment {

	private View baseView;
	private FragmentActivity _activity;
	private boolean isTwoPages = false;

	private RemoteSetting _remoteSetting;
	private StreamingRx _streamingRx;
	private boolean nsetworkSettingModifiable = false;

	private RemoteSettingMenuFragment menuFragment = null;
	private FragmentLevel _fragmentLevel;
	
	private boolean _isModify = false;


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

	public void setMenuFragment(RemoteSettingMenuFragment menu) {
		menuFragment = menu;
	}

	public RemoteSettingNetworkFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		_activity = (FragmentActivity) activity;
	}

	TextView subTitle;
	LinearLayout staticLL;
	LinearLayout ipAddressLL;
	LinearLayout netMaskLL;
	LinearLayout gateWayLL;
	LinearLayout dnsServerLL;
	RadioGroup radiogroup;
	RadioButton radioDhcp, radioStatic;
	Button buttonUpdate;
	EditText securityCodeText;
	IPAddressEditText ipAddressText, netMaskText, gateWayText, dnsServerText;
	View separatedView, separatedRadioView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		baseView = inflater.inflate(R.layout.remote_setting_netowrk, container,
				false);

		// The four address fields are created in code rather than inflated. They need _activity,
		// which onAttach sets, and they are placed into the layout's placeholder LinearLayouts
		// further down.
		ipAddressText = new IPAddressEditText(_activity);
		netMaskText = new IPAddressEditText(_activity);
		gateWayText = new IPAddressEditText(_activity);
		dnsServerText = new IPAddressEditText(_activity);
	
		// This dereferences _remoteSetting, so a null receiver, or a missing setStreamingRx call,
		// fails here when the view is built.
		ipAddressText.setText(_remoteSetting.getIpAddress());
		netMaskText.setText(_remoteSetting.getNetMask());
		gateWayText.setText(_remoteSetting.getDefaultGw());
		dnsServerText.setText(_remoteSetting.getDnsServer());
		
		staticLL = (LinearLayout) baseView.findViewById(R.id.remoteSettingNetworkStaticIP_LL);
		ipAddressLL = (LinearLayout)baseView.findViewById(R.id.remoteSettingNetworkStaticIP_IP_LL);
		netMaskLL = (LinearLayout)baseView.findViewById(R.id.remoteSettingNetworkStatic_Mask_LL);
		gateWayLL = (LinearLayout)baseView.findViewById(R.id.remoteSettingNetworkStatic_Gateway_LL);
		dnsServerLL = (LinearLayout)baseView.findViewById(R.id.remoteSettingNetwork_DNS_LL);
		subTitle = (TextView)baseView.findViewById(R.id.remoteSettingNetSubTitle);
		separatedView = baseView.findViewById(R.id.remoteSettingNet_Title_Separated_1);
		separatedRadioView = baseView.findViewById(R.id.remoteSettingNet_RadioGroup_Separated_1);

		ipAddressLL.addView(ipAddressText);
		netMaskLL.addView(netMaskText);
		gateWayLL.addView(gateWayText);
		dnsServerLL.addView(dnsServerText);

		radiogroup = (RadioGroup) baseView.findViewById(R.id.remoteSettingNetRadioGroup);
		radioDhcp = (RadioButton) baseView.findViewById(R.id.remoteSettingNetRadioDhcp);
		radioStatic = (RadioButton) baseView.findViewById(R.id.remoteSettingNetRadioStatic);

		securityCodeText = (EditText) baseView.findViewById(R.id.remoteSettingNetwork_SecurotyCode_EditText);
		// Only ASCII letters and digits can be typed, and the next line caps the code at 12
		// characters.
		securityCodeText.setKeyListener(DigitsKeyListener.getInstance("1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"));
		securityCodeText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});
		securityCodeText.setText(_remoteSetting.getSecurityCode());
		
		// The initial check is made before the change listener is registered below, so loading the
		// stored mode does not run the listener. The static block and the separators are shown or
		// hidden to match that mode.
		radiogroup.clearCheck();
		if (_remoteSetting.netIsStaticIp()) {
			staticLL.setVisibility(View.VISIBLE);
			radioStatic.setChecked(true);
			subTitle.setText(_activity.getString(R.string.remote_setting_system_info_connection_mode_static));
			separatedView.setVisibility(View.VISIBLE);
			separatedRadioView.setVisibility(View.VISIBLE);
		} else {
			staticLL.setVisibility(View.GONE);
			radioDhcp.setChecked(true);
			subTitle.setText(_activity.getString(R.string.remote_setting_system_info_connection_mode_dhcp));
			separatedView.setVisibility(View.GONE);
			separatedRadioView.setVisibility(View.GONE);
		}

		radiogroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The listener only changes what is visible. The mode that gets saved is read
				// again from the group's checked id in isNetModify and doSetNet.
				if (checkedId == R.id.remoteSettingNetRadioDhcp) {
					staticLL.setVisibility(View.GONE);
					if(_remoteSetting.netIsStaticIp()){
						_isModify = true;
					}
					separatedView.setVisibility(View.GONE);
					separatedRadioView.setVisibility(View.GONE);
				} else if (checkedId == R.id.remoteSettingNetRadioStatic) {
					staticLL.setVisibility(View.VISIBLE);
					if(!_remoteSetting.netIsStaticIp()){
						_isModify = true;
					}
					separatedView.setVisibility(View.VISIBLE);
					separatedRadioView.setVisibility(View.VISIBLE);
				}
			}
		});
		

		// While this flag is false the DHCP/static choice is hidden. The checked mode then stays
		// as it was loaded, and only the address fields and the security code can differ.
		if(!nsetworkSettingModifiable){
			radiogroup.setVisibility(View.GONE);
		}              

		buttonUpdate = (Button) baseView.findViewById(R.id.Net_Button_Update);
		buttonUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button does nothing when nothing differs. Otherwise OK applies the edits
				// through doSetNet, and Cancel closes the dialog without changing anything.
				if(isNetModify()) {
					Dialog dialog = genDialog(_activity.getString(R.string.dialog_confirm_title), _activity.getString(R.string.remote_setting_network_msg), android.R.drawable.ic_dialog_alert, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							doSetNet();
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					dialog.show();
				}
			}
		});

		// In single-page mode there is no Update button. Edits are offered for saving in onStop
		// instead, when the page is left.
		if(!isTwoPages) {
			buttonUpdate.setVisibility(View.GONE);
		}

		if(!isTwoPages) {
			// Single-page mode reports entering this level. The two-page layout skips this call,
			// so there _fragmentLevel may be left unset.
			_fragmentLevel.enterFragment();		
		}

		return baseView;

	}

	@Override
	public void onStop() {
		// Single-page mode: leaving the page with unsaved edits asks whether to apply them. A stop
		// of the whole activity (background or finish) leaves the page in place and asks nothing.
		// super.onStop runs whether or not the dialog is shown.
		if(!isTwoPages && isRemoving() && isNetModify()) {
			Dialog dialog = genDialog(_activity.getString(R.string.dialog_confirm_title), _activity.getString(R.string.remote_setting_network_msg), android.R.drawable.ic_dialog_alert, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					doSetNet();					
				}
			}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			dialog.show();
		}
		super.onStop();
	}

	/**
	 * Builds a dialog that back or an outside tap cannot dismiss, so the user must pick a button.
	 * Each button is added only when its listener is non-null; both call sites pass two listeners.
	 */
	private Dialog genDialog(String title, String msg, int title_icon, DialogInterface.OnClickListener positiveEvent, DialogInterface.OnClickListener negativeEvent) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(_activity).setIcon(title_icon).setTitle(title).setMessage(msg);
		if(positiveEvent != null)
			dialog.setPositiveButton(_activity.getString(R.string.button_ok), positiveEvent);
		if(negativeEvent != null)
			dialog.setNegativeButton(_activity.getString(R.string.button_cancel), negativeEvent);
		dialog.setCancelable(false);
		return dialog.create();
	}

	/**
	 * Returns true at the first difference, checking the mode first and then each text field. For
	 * example, if static was loaded and DHCP is now checked, it returns true before any field is
	 * compared. The static fields are compared even when DHCP is checked, so an edit in the hidden
	 * block still counts. If no radio button is checked, the id matches neither branch and only
	 * the fields decide.
	 */
	private boolean isNetModify() {
		int checkId = radiogroup.getCheckedRadioButtonId();
		if(checkId == R.id.remoteSettingNetRadioDhcp) {
			if(_remoteSetting.netIsStaticIp()) {
				return true;
			}
		} else if(checkId == R.id.remoteSettingNetRadioStatic) {
			if(!_remoteSetting.netIsStaticIp()) {
				return true;
			}
		}
		if(!_remoteSetting.getIpAddress().equals(ipAddressText.getText().toString())) {
			return true;
		}
		if(!_remoteSetting.getNetMask().equals(netMaskText.getText().toString())) {
			return true;
		}
		if(!_remoteSetting.getDefaultGw().equals(gateWayText.getText().toString())) {
			return true;
		}
		if(!_remoteSetting.getDnsServer().equals(dnsServerText.getText().toString())) {
			return true;
		}
		if(!_remoteSetting.getSecurityCode().equals(securityCodeText.getText().toString())) {
			return true;
		}
		return false;
	}

	/**
	 * Mirrors isNetModify: the mode and each field are written only when they differ from
	 * RemoteSetting. With no radio button checked, the mode is left as it was. The static address
	 * values are written even when DHCP is chosen.
	 */
	private void doSetNet() {
		int checkId = radiogroup.getCheckedRadioButtonId();
		
		if(checkId == R.id.remoteSettingNetRadioDhcp) {
			if(_remoteSetting.netIsStaticIp()) {
				_remoteSetting.setNetIsStaticIp(false);
			}
		} else if(checkId == R.id.remoteSettingNetRadioStatic) {
			if(!_remoteSetting.netIsStaticIp()) {
				_remoteSetting.setNetIsStaticIp(true);
			}
		}
		if(!_remoteSetting.getIpAddress().equals(ipAddressText.getText().toString())) {
			_remoteSetting.setIpAddress(ipAddressText.getText().toString());
		}
		if(!_remoteSetting.getNetMask().equals(netMaskText.getText().toString())) {
			_remoteSetting.setNetMask(netMaskText.getText().toString());
		}
		if(!_remoteSetting.getDefaultGw().equals(gateWayText.getText().toString())) {
			_remoteSetting.setDefaultGw(gateWayText.getText().toString());
		}
		if(!_remoteSetting.getDnsServer().equals(dnsServerText.getText().toString())) {
			_remoteSetting.setDnsServer(dnsServerText.getText().toString());
		}
		if(!_remoteSetting.getSecurityCode().equals(securityCodeText.getText().toString())) {
			_remoteSetting.setSecurityCode(securityCodeText.getText().toString());
		}
	}
}
