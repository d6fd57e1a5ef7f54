/*
 * Lists one row per channel with a numbered camera title and the channel's current motion
 * sensitivity label, and lets the user change that sensitivity. Tapping a row opens a
 * single-choice dialog of four labels with the current one preselected. Picking a different label
 * updates the row and sends the matching RemoteSetting.MotionSensitivity through
 * setChannelMotionSensitivity. Labels and enum values sit in two parallel lists, so label position
 * k stands for enum value k. setChannels, setStreamingRx and, unless two pages are used,
 * setFragmentLevel must be called before the view is created.
 */
package com.garroria.apns.uilib;

import android.app.Activity;
import android.app.AlertDialog;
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
import java.util.Arrays;
import java.util.HashMap;

import tw.com.fensavia.streaminglib.RemoteSetting;
import tw.com.fensavia.streaminglib.StreamingRx;

public class RemoteSettingMotionSensitivityFragmentList extends Fragment {
    
    private View baseView ;
    /**
     * Map keys that bind each row's title and subtitle to text1 and text2 of the two-line list
     * item layout.
     */
    private final static String listItem = "Item";
    private final static String listSubItem = "SubItem";
    private FragmentActivity _activity;
    private ListView motionSensitivityList;
    /**
     * One map per channel row, in channel order; its subtitle is also what the dialog compares
     * against to find the current choice.
     */
    private ArrayList<HashMap<String, String>> motionSensitivityItemlist = new ArrayList<HashMap<String, String>>();
    private SimpleAdapter motionSensitivityAdapter;
    /**
     * Parallel to motionSensitivityListStr: the enum at position k is sent when label k is chosen.
     */
    private ArrayList<RemoteSetting.MotionSensitivity> motionSensitivityMap = new ArrayList<RemoteSetting.MotionSensitivity>();
    private ArrayList<String> motionSensitivityListStr = new ArrayList<String>();
    private StreamingRx _streamingRx;
    private RemoteSetting _remoteSetting;
    private FragmentLevel _fragmentLevel;
    private boolean isTwoPages = false;
    /**
     * Number of rows built; row i is read from and written to channel i.
     */
    private int _channels;
    
    public void setChannels(int channels){
        _channels = channels;
    }
    
    public void setStreamingRx(StreamingRx rx){
        _streamingRx = rx;
        if(_streamingRx != null){
            _remoteSetting = _streamingRx.getRemoteSettingObj();
        }
    }
    
    public void setFragmentLevel(FragmentLevel fl){
        _fragmentLevel = fl;
    }
    
    /**
     * true if there are two pages, one is list another is detail
     * false if only one page
     * */
    public void setTwoPages(boolean twoPages){
        isTwoPages = twoPages;
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        _activity = (FragmentActivity)activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        baseView = inflater.inflate(R.layout.remote_setting_detail, container, false);
        
        TextView title = (TextView)baseView.findViewById(R.id.remote_setting_detail_title);
        title.setText(_activity.getString(R.string.remote_setting_motion_sensitifity));
        
        // Rows are built only on the first view creation; later creations reuse them with their
        // last chosen labels instead of reading the RemoteSetting again.
        if(motionSensitivityItemlist.isEmpty()){
            for(int i=0 ; i<_channels ; i++){
                HashMap<String, String> item = new HashMap<String, String>();
                // Rows are numbered from 1 while channels start at 0, so channel 0 shows as number
                // 1.
                item.put(listItem, _activity.getString(R.string.remote_setting_camera_setting) + " " + (i+1));
                RemoteSetting.MotionSensitivity sensitivity = _streamingRx.getRemoteSettingObj().getChannelMotionSensitivity(i);
                
                // Uses the same label-to-value pairing as the parallel lists below, e.g.
                // PIR_ON_OR_MOTION_LOW shows the middle label at position 2; a value that matches
                // no case leaves the row with no subtitle.
                switch(sensitivity){
                case OFF :
                    item.put(listSubItem, _activity.getString(R.string.remote_setting_motion_sensitifity_PIR));
                    break;
                case PIR_ON :
                    item.put(listSubItem, _activity.getString(R.string.remote_setting_motion_sensitifity_PIR_motion_low));
                    break;
                case PIR_ON_OR_MOTION_LOW :
                    item.put(listSubItem, _activity.getString(R.string.remote_setting_motion_sensitifity_PIR_motion_middle));
                    break;
                case PIR_ON_OR_MOTION_HIGH :
                    item.put(listSubItem, _activity.getString(R.string.remote_setting_motion_sensitifity_PIR_motion_high));
                    break;
                default:
                    break;
                }
                
                motionSensitivityItemlist.add(item);
            }
        }
        
        motionSensitivityAdapter =  new SimpleAdapter(_activity, motionSensitivityItemlist,
                                           android.R.layout.simple_list_item_2,
                                           new String[] {listItem, listSubItem},
                                           new int[] { android.R.id.text1, android.R.id.text2 });
        motionSensitivityList = (ListView)baseView.findViewById(R.id.remote_setting_detail_listview);
        motionSensitivityList.setAdapter(motionSensitivityAdapter);
        motionSensitivityList.setTextFilterEnabled(true);
        
        if(motionSensitivityListStr.isEmpty()){
            motionSensitivityListStr.add(_activity.getString(R.string.remote_setting_motion_sensitifity_PIR));
            motionSensitivityListStr.add(_activity.getString(R.string.remote_setting_motion_sensitifity_PIR_motion_low));
            motionSensitivityListStr.add(_activity.getString(R.string.remote_setting_motion_sensitifity_PIR_motion_middle));
            motionSensitivityListStr.add(_activity.getString(R.string.remote_setting_motion_sensitifity_PIR_motion_high));
        }
        
        if(motionSensitivityMap.isEmpty()){
            motionSensitivityMap.add(RemoteSetting.MotionSensitivity.OFF);
            motionSensitivityMap.add(RemoteSetting.MotionSensitivity.PIR_ON);
            motionSensitivityMap.add(RemoteSetting.MotionSensitivity.PIR_ON_OR_MOTION_LOW);
            motionSensitivityMap.add(RemoteSetting.MotionSensitivity.PIR_ON_OR_MOTION_HIGH);
        }
        
        motionSensitivityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // SimpleAdapter reports each row's position as its id, so this is the tapped row's
                // channel index.
                final int index = (int) id;
                DialogInterface.OnClickListener ListClick = new DialogInterface.OnClickListener() { 
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Choosing the label already shown sends nothing; the dialog closes either
                        // way.
                        if(!motionSensitivityItemlist.get(index).get(listSubItem).equals(motionSensitivityListStr.get(which))){
                            updateListSubItem(index,motionSensitivityListStr.get(which));
                            _remoteSetting.setChannelMotionSensitivity(index, motionSensitivityMap.get(which));
                        }
                        dialog.cancel();
                    } 
                }; 
                
                showListDialog(motionSensitivityItemlist.get(index).get(listItem), motionSensitivityListStr.toArray( new String[motionSensitivityListStr.size()]), motionSensitivityItemlist.get(index).get(listSubItem), ListClick);
            }

        });
        
        
        if(!isTwoPages){
            _fragmentLevel.enterFragment();
        }
        return baseView;
    }
    
    /**
     * Walks listStr to find checkedStr and preselect it, e.g. the middle label is found at 2; with
     * no match checkedItem ends equal to the list size. Cancel's listener does nothing, so Cancel
     * only closes the dialog.
     */
    private void showListDialog(String title, String []listStr, String checkedStr, android.content.DialogInterface.OnClickListener listener){
        final AlertDialog.Builder listDialog =   
                new AlertDialog.Builder(_activity); 
        
        ArrayList<String> list = new ArrayList<String>(Arrays.asList(listStr));
        DialogInterface.OnClickListener cancelClick = new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        };
        
        int checkedItem = 0;
        while (checkedItem < list.size()) { 
            if (list.get(checkedItem).equals(checkedStr)) {
                break; 
            }
            checkedItem++; 
        } 
                 
        listDialog.setTitle(title); 
        
        listDialog.setNegativeButton(_activity.getString(R.string.button_cancel), cancelClick);
        
        listDialog.setSingleChoiceItems(listStr, checkedItem, listener); 
        
        listDialog.show(); 
        
    }
    
    /**
     * Stores the new label in the row's map and sets the adapter again, so the list redraws from
     * the changed data.
     */
    private void updateListSubItem(int index, String subItemStr){
        motionSensitivityItemlist.get(index).put(listSubItem, subItemStr);
        motionSensitivityList.setAdapter(motionSensitivityAdapter);
    }
}
