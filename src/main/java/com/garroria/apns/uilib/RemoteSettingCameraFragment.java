/*
 * Builds the settings screen for one camera channel: pairing, whether the channel is active,
 * resolution and quality, all read from and written to the RemoteSetting object that a StreamingRx
 * supplies. The host must call setChammel, setFragmentLevel, setStreamingRx and setHandler before
 * the view is created, because onCreateView reads _channel, _streamingRx and _fragmentLevel
 * straight away. Tapping the pairing row sends a PairingChannel message through the handler. The
 * outcome comes back through pairingCountDown, then pairingSuccess or pairingFail, which drive a
 * progress dialog with a countdown timer. Resolution and quality are picked from single-choice
 * list dialogs, written to _remoteSetting and echoed into the row's info text.
 */
package com.garroria.apns.uilib;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Arrays;

import tw.com.fensavia.streaminglib.MessageType;
import tw.com.fensavia.streaminglib.RemoteSetting;
import tw.com.fensavia.streaminglib.StreamingRx;

public class RemoteSettingCameraFragment extends Fragment{
	/**
	 * Set in onAttach and used for strings, resources and dialogs; it is null until the fragment
	 * is attached, so pairingCountDown and onCreateView need attachment first.
	 */
	private FragmentActivity _activity;
	private StreamingRx _streamingRx;
	private FragmentLevel _fragmentLevel;
	/**
	 * Taken from _streamingRx in setStreamingRx; the click handlers write through this reference,
	 * while onCreateView reads values via _streamingRx.getRemoteSettingObj().
	 */
	private RemoteSetting  _remoteSetting;
	/**
	 * Receives the pairing request built in the pairing row's OK handler.
	 */
	private android.os.Handler handler;
	/**
	 * Zero-based channel index; the title shows it plus one, so channel 0 appears as camera 1.
	 */
	private int _channel;
	private  View baseView;
	private TextView cameraId,cameraResolutionInfo,cameraQualityInfo;
	
	private LinearLayout cameraPairingLayout,cameraResolutionLayout,cameraQualityLayout;
	private RelativeLayout cameraActiveLayout;

	private Button cameraActivityButton;
	
	/**
	 * With isTwoPages false, onCreateView calls enterFragment on the level object;
	 * qualityOnlyHighLow is not changed anywhere here and decides whether middle-quality entries
	 * are added.
	 */
	private boolean isTwoPages=false,qualityOnlyHighLow=true;
	/**
	 * for the compatible;
	 * content view = toggle button
	 * call action = on change listener
	 * 
	 */
	private Switch cameraActivitySwitch;
	/**
	 * Only one of the Switch or ToggleButton is created, depending on the platform level;
	 * cameraActivityButton points at whichever it is.
	 */
	private ToggleButton cameraActivityToggle;
	
	
	
	private ArrayList<String> cameraActivityListStr=new ArrayList<String>();
	private ArrayList<Integer> cameraActivityListInt=new ArrayList<Integer>();
	
	/**
	 * The three resolution lists are kept index-aligned, so the which index a list dialog reports
	 * picks the label from the Str list and the setting value from the Map list.
	 */
	private ArrayList<String> cameraResolutionListStr=new ArrayList<String>();
	private ArrayList<Integer> cameraResolutionListInt=new ArrayList<Integer>();
	private ArrayList<RemoteSetting.CameraResolution> cameraResolutionListMap=new ArrayList<RemoteSetting.CameraResolution>();
	
	private ArrayList<String> cameraQualityListStr=new ArrayList<String>();
	private ArrayList<Integer> cameraQualityListInt=new ArrayList<Integer>();
	private ArrayList<RemoteSetting.CameraQuality> cameraQualityListMap=new ArrayList<RemoteSetting.CameraQuality>();
	/**
	 * The pairing info view's text as inflated from the layout, captured before it is overwritten
	 * and reused as the prefix in front of the hex channel id.
	 */
	private String IDTitle;
	private AlertDialog countDownDialog=null;
	private CountDownTimer countDownTimer=null;
	private CustomProgressDialog _pairingProgress=null;
	/**
	 * Seconds left on the pairing progress bar, starting at the timeout and lowered by one on each
	 * timer tick.
	 */
	private short pairingCcountDown;
	/**
	 * Highlight background shown on a row while its dialog is open; it is loaded at the end of
	 * onCreateView, before any row can be tapped.
	 */
	private Drawable selectDrawable;
	

	/*********************************************************
	 Const Variable
	 *********************************************************/
	private static final int REMOTE_SETTING_CAMERA_ACTIVITY = 100;
	private static final int REMOTE_SETTING_CAMERA_ACTIVITY_ENABLE = 101;
	private static final int REMOTE_SETTING_CAMERA_ACTIVITY_DISABLE = 102;
	private static final int REMOTE_SETTING_CAMERA_RESOLUTION = 200;
	private static final int REMOTE_SETTING_CAMERA_RESOLUTION_VGA = 201;
	private static final int REMOTE_SETTING_CAMERA_RESOLUTION_CIF = 202;
	private static final int REMOTE_SETTING_CAMERA_QUALITY = 300;
	private static final int REMOTE_SETTING_CAMERA_QUALITY_HIGH = 301;
	private static final int REMOTE_SETTING_CAMERA_QUALITY_MIDDLE = 302;
	private static final int REMOTE_SETTING_CAMERA_QUALITY_LOW = 303;
	
	public void setChammel(int channel){
		_channel=channel;
	}
	public void setFragmentLevel(FragmentLevel level){
		_fragmentLevel=level;
	}
	/**
	 * A null argument leaves _remoteSetting as it was; onCreateView dereferences _streamingRx, so
	 * a non-null value must be set before the view is built.
	 */
	public void setStreamingRx(StreamingRx _rx){
		_streamingRx=_rx;
		if(_streamingRx!=null){
			_remoteSetting = _streamingRx.getRemoteSettingObj();
		}
	}
	public void setHandler(android.os.Handler handler){
		this.handler=handler;
	}
	public void setTwoPages(boolean isTwoPages){
		this.isTwoPages=isTwoPages;
	}
	/**
	 * Shows a non-cancelable horizontal progress dialog whose maximum and starting value are the
	 * timeout in seconds, then counts it down once per second; for a timeout of 10 the bar reads
	 * 10, then 9, 8 and so on.
	 */
	public void pairingCountDown(short timeout){
		Log.d("Camera", "pairing "+_channel+" timeout "+timeout);
		
		_pairingProgress=new CustomProgressDialog(_activity, 8, 8);
		_pairingProgress.setTitle(_activity.getString(R.string.remote_setting_camera_pairing));
		_pairingProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		_pairingProgress.setProgress(timeout);
		_pairingProgress.setMax(timeout);
		_pairingProgress.setCancelable(false);
		_pairingProgress.show();
		pairingCcountDown=timeout;
		// The short timeout is promoted to int before multiplying, so even the largest short
		// (32767) gives 32767000 ms without overflow.
		countDownTimer = new CountDownTimer(timeout*1000, 1000) {
			@Override
			public void onFinish() {
				if(countDownDialog!=null){
					countDownDialog.setMessage("0");
					countDownDialog.cancel();
					countDownDialog=null;
				}
				if(_pairingProgress!=null){
					_pairingProgress.setProgress(0);
				}
			}
			@Override
			public void onTick(long millisUntilFinished) {
				if(countDownDialog!=null){
					countDownDialog.setMessage(""+millisUntilFinished/1000);
				}
				if(_pairingProgress!=null){
					pairingCcountDown--;
					_pairingProgress.setProgress(pairingCcountDown);
				}
			}
		};
		countDownTimer.start();
	}
	/**
	 * Stops the timer so no further ticks touch the dialogs, closes them and clears the
	 * references; the view must exist because cameraId is written, and an Id of 255 shows as the
	 * title followed by ff.
	 */
	public void pairingSuccess(int Id){
		if(countDownTimer!=null){
			countDownTimer.cancel();
		}
		if(countDownDialog!=null){
			countDownDialog.cancel();
		}
		countDownDialog=null;
		countDownTimer=null;
		
		if(_pairingProgress!=null){
			_pairingProgress.cancel();
		}
		_pairingProgress=null;
		
		cameraId.setText(IDTitle+" "+Integer.toHexString(Id));
	}
	/**
	 * Same cleanup as pairingSuccess, but the displayed channel id is left unchanged.
	 */
	public void pairingFail(){
		if(countDownTimer!=null){
			countDownTimer.cancel();
		}
		if(countDownDialog!=null){
			countDownDialog.cancel();
		}
		countDownDialog=null;
		countDownTimer=null;
		
		if(_pairingProgress!=null){
			_pairingProgress.cancel();
		}
		_pairingProgress=null;
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast requires the host activity to be a FragmentActivity.
		_activity=(FragmentActivity)activity;
	}
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		baseView = inflater.inflate(R.layout.remote_setting_camera, container,false);
		
		TextView title=(TextView)baseView.findViewById(R.id.Camera_Title);
		title.setText(_activity.getString(R.string.remote_setting_camera_setting)+" "+(_channel+1));
		
		/* for pairing*/
		countDownDialog=null;
		countDownTimer=null;
		
		cameraId=(TextView)baseView.findViewById(R.id.Camera_Parining_Info);
		cameraResolutionInfo=(TextView)baseView.findViewById(R.id.Camera_Resolution_Info);
		cameraQualityInfo=(TextView)baseView.findViewById(R.id.Camera_Quality_Info);
		

		// Must run before the id text is overwritten below, otherwise the prefix would include an
		// old id.
		IDTitle=cameraId.getText().toString();
		
		/*copy the lit which need to show in the screen to a list*/
		// The lists outlive the view, so a view built again starts them afresh.
		cameraResolutionListStr.clear();
		cameraResolutionListInt.clear();
		cameraResolutionListMap.clear();
		cameraQualityListStr.clear();
		cameraQualityListInt.clear();
		cameraQualityListMap.clear();
		cameraResolutionListStr.add(_activity.getString(R.string.remote_setting_camera_resolution_VGA));
		cameraResolutionListStr.add(_activity.getString(R.string.remote_setting_camera_resolution_CIF));
		cameraResolutionListInt.add(REMOTE_SETTING_CAMERA_RESOLUTION_VGA);
		cameraResolutionListInt.add(REMOTE_SETTING_CAMERA_RESOLUTION_CIF);
		
		cameraResolutionListMap.add(RemoteSetting.CameraResolution.VGA);
		cameraResolutionListMap.add(RemoteSetting.CameraResolution.CIF);
		
		cameraQualityListStr.add(_activity.getString(R.string.remote_setting_camera_quality_high));
		if(!qualityOnlyHighLow){
			cameraQualityListStr.add(_activity.getString(R.string.remote_setting_camera_quality_middle));
		}
		cameraQualityListStr.add(_activity.getString(R.string.remote_setting_camera_quality_low));
		cameraQualityListInt.add(REMOTE_SETTING_CAMERA_QUALITY_HIGH);
		if(!qualityOnlyHighLow){
			cameraQualityListInt.add(REMOTE_SETTING_CAMERA_QUALITY_MIDDLE);
		}
		cameraQualityListInt.add(REMOTE_SETTING_CAMERA_QUALITY_LOW);
		cameraQualityListMap.add(RemoteSetting.CameraQuality.HIGH);
		cameraQualityListMap.add(RemoteSetting.CameraQuality.MIDDLE);
		if(!qualityOnlyHighLow){
			cameraQualityListMap.add(RemoteSetting.CameraQuality.LOW);
		}
		
		/*update the information automatically for the UI screen */
		cameraId.setText(IDTitle+" "+Integer.toHexString(_streamingRx.getRemoteSettingObj().getChannelId(_channel)));
		
		// Values not listed in the switch fall to default and leave the layout's own text in
		// place.
		switch(_streamingRx.getRemoteSettingObj().getChannelResolution(_channel)){
			case VGA:
				cameraResolutionInfo.setText(_activity.getString(R.string.remote_setting_camera_resolution_VGA));
				break;
			case CIF:
				cameraResolutionInfo.setText(_activity.getString(R.string.remote_setting_camera_resolution_CIF));
				break;
			default:
				break;
		}
		
		switch(_streamingRx.getRemoteSettingObj().getChannelQuality(_channel)){
			case HIGH:
				cameraQualityInfo.setText(_activity.getString(R.string.remote_setting_camera_quality_high));
				break;
			case MIDDLE:
				cameraQualityInfo.setText(_activity.getString(R.string.remote_setting_camera_quality_low));
				break;
			case LOW:
				cameraQualityInfo.setText(_activity.getString(R.string.remote_setting_camera_quality_low));
				break;
			default:
				break;
		}
		cameraPairingLayout=(LinearLayout)baseView.findViewById(R.id.Camera_Pairing_Layout);
		cameraActiveLayout = (RelativeLayout)baseView.findViewById(R.id.Camera_Activity_RelativeLayout);
		cameraResolutionLayout=(LinearLayout)baseView.findViewById(R.id.Camera_Resolution_Layout);
		cameraQualityLayout=(LinearLayout)baseView.findViewById(R.id.Camera_Quality_Layout);
		// Highlights the row and asks for confirmation; both buttons clear the highlight, and
		// because genDialog builds a non-cancelable dialog, one of them must be pressed to close
		// it.
		cameraPairingLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			public void onClick(View v) {
				final View layoutView=v;
				if(Build.VERSION.SDK_INT< Build.VERSION_CODES.JELLY_BEAN){
					layoutView.setBackgroundDrawable(selectDrawable);
				}else{
					layoutView.setBackground(selectDrawable);
				}
				Dialog dialog=genDialog(_activity.getString(R.string.dialog_confirm_title), _activity.getString(R.string.remote_setting_camera_pairing_ask),
						  android.R.drawable.ic_dialog_alert, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if(Build.VERSION.SDK_INT< Build.VERSION_CODES.JELLY_BEAN){
									layoutView.setBackgroundDrawable(null);
								}else{
									layoutView.setBackground(null);
								}
								
								//set to UI
								handler.obtainMessage(MessageType.PairingChannel.ordinal(),_channel,0).sendToTarget();
								
							}
						}, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if(Build.VERSION.SDK_INT< Build.VERSION_CODES.JELLY_BEAN){
									layoutView.setBackgroundDrawable(null);
								}else{
									layoutView.setBackground(null);
								}
												
							}
						});
				dialog.show();
			}
		});
		// Opens a single-choice list of resolutions with the current one checked; the choice
		// handler writes it and closes the dialog.
		cameraResolutionLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			public void onClick(View v) {
				final View layoutView=v;
				if(Build.VERSION.SDK_INT< Build.VERSION_CODES.JELLY_BEAN){
					layoutView.setBackgroundDrawable(selectDrawable);
				}else{
					layoutView.setBackground(selectDrawable);
				}
				
				DialogInterface.OnClickListener ListClick=new DialogInterface.OnClickListener() {		
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The chosen label is compared with the shown text, so picking the option
						// already shown writes nothing to the remote setting.
						if(!cameraResolutionInfo.getText().equals(cameraResolutionListStr.get(which))){
							/*set to action*/
							_remoteSetting.setChannelResolution(_channel, cameraResolutionListMap.get(which));
							/*set to the UI layout*/
							updateListSubItem(cameraResolutionInfo,cameraResolutionListStr.get(which));
						}
						if(Build.VERSION.SDK_INT< Build.VERSION_CODES.JELLY_BEAN){
							layoutView.setBackgroundDrawable(null);
						}else{
							layoutView.setBackground(null);
					    }
						dialog.cancel();
					}
				};
				/* dialog*/
				showListDialog((String)cameraResolutionInfo.getText(),
	    				cameraResolutionListStr.toArray(new String[cameraResolutionListStr.size()]),(String)cameraResolutionInfo.getText(),ListClick,
	    				layoutView);
			}
		});
		cameraQualityLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)		
			public void onClick(View v) {
				final View layoutView=v;
				if(Build.VERSION.SDK_INT< Build.VERSION_CODES.JELLY_BEAN){
					layoutView.setBackgroundDrawable(selectDrawable);
				}else{
					layoutView.setBackground(selectDrawable);
				}
				DialogInterface.OnClickListener ListClick=new DialogInterface.OnClickListener() {		
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(!cameraQualityInfo.getText().equals(cameraQualityListStr.get(which))){
							/*set to action*/
							_remoteSetting.setChannelQuality(_channel, cameraQualityListMap.get(which));
							/*set to the UI layout*/
							updateListSubItem(cameraQualityInfo,cameraQualityListStr.get(which));
						}
						if(Build.VERSION.SDK_INT< Build.VERSION_CODES.JELLY_BEAN){
							layoutView.setBackgroundDrawable(null);
						}else{
							layoutView.setBackground(null);
					    }
						dialog.cancel();
					}
				};
				/* dialog*/
				showListDialog((String)cameraQualityInfo.getText(),
	    				cameraQualityListStr.toArray(new String[cameraQualityListStr.size()]),(String)cameraQualityInfo.getText(),ListClick,
	    				layoutView);
			}
		});
		
		// Switch is used from Ice Cream Sandwich on, ToggleButton before it; both get the same two
		// listeners and are added to the row aligned to its right edge.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			cameraActivitySwitch=new Switch(_activity);
			cameraActivityButton=cameraActivitySwitch;
			// The checked state is set before the listeners are attached, so showing the stored
			// state does not write it back through setChanelActive.
			if(_streamingRx.getRemoteSettingObj().getChannelActive(_channel)){
				cameraActivitySwitch.setChecked(true);
			}else{
				cameraActivitySwitch.setChecked(false);
			}
			cameraActivitySwitch.setOnCheckedChangeListener(cameraActivityChangeListener);
			cameraActivitySwitch.setOnClickListener(cameraActivityclickListener);
		}else{
			cameraActivityToggle=new ToggleButton(_activity);
			cameraActivityButton=cameraActivityToggle;
			if(_streamingRx.getRemoteSettingObj().getChannelActive(_channel)){
				cameraActivityToggle.setChecked(true);
			}else{
				cameraActivityToggle.setChecked(false);
			}
			cameraActivityToggle.setOnCheckedChangeListener(cameraActivityChangeListener);
			cameraActivityToggle.setOnClickListener(cameraActivityclickListener);
		}
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);  
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
		cameraActiveLayout.addView(cameraActivityButton,params);
		
		selectDrawable=_activity.getResources().getDrawable(R.drawable.list_item_pressed);
		// Setting the pressed and focused states makes the drawable draw its pressed look while
		// used as a plain background.
		selectDrawable.setState(new int[]{android.R.attr.state_pressed, android.R.attr.state_focused});
		
		// In single-page mode the level object is told a fragment was entered each time the view
		// is built.
		if(!isTwoPages)
			_fragmentLevel.enterFragment();
		return baseView;
	}
	/**
	 * Adds OK and Cancel buttons only for non-null listeners and makes the dialog non-cancelable,
	 * so the back key cannot close it.
	 */
	private Dialog genDialog(String title,String msg,int title_icon,DialogInterface.OnClickListener positiveEvent,DialogInterface.OnClickListener negativeEvent){
		android.app.AlertDialog.Builder dialog=new android.app.AlertDialog.Builder(_activity)
											   .setIcon(title_icon)
											   .setTitle(title)
											   .setMessage(msg);
		if (positiveEvent != null) {
			dialog.setPositiveButton(_activity.getString(R.string.button_ok), positiveEvent);
		}
		if (negativeEvent != null) {
			dialog.setNegativeButton(_activity.getString(R.string.button_cancel), negativeEvent);
		}
		dialog.setCancelable(false);
		return dialog.create();
		
	}
	/**
	 * Builds a single-choice list dialog from listStr; picking an item calls the given listener,
	 * and the Cancel button only clears the highlight on the row view v.
	 */
	private void showListDialog(String title,String listStr[],String checkedStr,DialogInterface.OnClickListener listener,final View v){
		final View layoutView=v;
		int checkedItem;
		
		AlertDialog listDialog =null;
        AlertDialog.Builder builder =new  AlertDialog.Builder(_activity);
        final ArrayList<String> list=new ArrayList<String>(Arrays.asList(listStr));
        DialogInterface.OnClickListener cancelClick=new DialogInterface.OnClickListener() {
            
            @Override
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            public void onClick(DialogInterface dialog, int which) {
            	if(Build.VERSION.SDK_INT< Build.VERSION_CODES.JELLY_BEAN){
            		layoutView.setBackgroundDrawable(null);
            	}else{
            		layoutView.setBackground(null);
           	   }
            }
        };
        //find the position which is checked; list size when none matches
        for(checkedItem=0;checkedItem<list.size();checkedItem++){
        	if(list.get(checkedItem).equals(checkedStr)){
        		break;
        	}
        }
        builder.setTitle(title);
        builder.setNegativeButton(_activity.getString(R.string.button_cancel), cancelClick);
        // The checked index is the position of checkedStr, or the list size when it is not in the
        // list.
        builder.setSingleChoiceItems(listStr,checkedItem,listener);
        listDialog = builder.create();
        listDialog.show();
		
	}
	private void updateListSubItem(TextView setItem,String info){
		setItem.setText(info);
	}
	
	/**
	 * Writes the active flag for the channel on every checked change, including the programmatic
	 * setChecked(false) done by the click listener.
	 */
	private CompoundButton.OnCheckedChangeListener cameraActivityChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
			Log.d("Remote Setting Camera", "OnCheckedChangeListener");
			if(isChecked){
				Log.d("Camera", "set Checked");
				_remoteSetting.setChanelActive(_channel,true);
			}else{
				Log.d("Camera", "set Un Checked");
				_remoteSetting.setChanelActive(_channel,false);
			}
	}};
	/**
	 * Runs when the user taps the widget; turning the channel on while its id is 0 shows an alert
	 * and switches the widget back off, otherwise the new state is written.
	 */
	private View.OnClickListener cameraActivityclickListener =new View.OnClickListener() {
		@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		@Override
		public void onClick(View v) {
			Log.d("Remote Setting Camera", "OnClickListener");
			// Picks the same widget that onCreateView created for this platform level, since only
			// that one is non-null.
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH){
				if(cameraActivitySwitch.isChecked()){
					if(_remoteSetting.getChannelId(_channel)==0){
						AlertDialog alertDialog = new AlertDialog.Builder(_activity).create();
						alertDialog.setTitle(_activity.getString(R.string.remote_setting_camera_activity));
						alertDialog.setMessage(_activity.getString(R.string.remote_setting_camera_activity_enable_without_id));
				        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
				        alertDialog.show();
				        cameraActivitySwitch.setChecked(false);
				        return ;
					}else{
						_remoteSetting.setChanelActive(_channel,true);					   
					}
				}else{
					_remoteSetting.setChanelActive(_channel,false);
				}
			}else{
				if(cameraActivityToggle.isChecked()){
					if(_remoteSetting.getChannelId(_channel)==0){
						AlertDialog alertDialog = new AlertDialog.Builder(_activity).create();
						alertDialog.setTitle(_activity.getString(R.string.remote_setting_camera_activity));
						alertDialog.setMessage(_activity.getString(R.string.remote_setting_camera_activity_enable_without_id));
				        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
				        alertDialog.show();
				        cameraActivityToggle.setChecked(false);
				        return ;
					}else{
						_remoteSetting.setChanelActive(_channel,true);					   
					}
				}else{
					_remoteSetting.setChanelActive(_channel,false);
				}
			}
	}};
	
}
