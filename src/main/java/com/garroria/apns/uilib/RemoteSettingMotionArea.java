/*
 * Shows the stored camera image of one of four channels under a three-by-three grid of checkboxes,
 * where the user marks which grid cells count as motion areas. onCreateView reads each channel's
 * boolean[row][column] grid from the RemoteSetting and wires the tabs. It then forces a tab change
 * so the listener loads and scales the chosen channel's image and copies that channel's grid into
 * the checkboxes. Any checkbox click copies all nine boxes back into the grid and sends it through
 * setChannelMotionArea. setStreamingRx, setCameras and, unless two pages are used,
 * setFragmentLevel must be called before the view is created, after onAttach has supplied the
 * activity.
 */
package com.garroria.apns.uilib;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TabHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import tw.com.fensavia.streaminglib.RemoteSetting;
import tw.com.fensavia.streaminglib.StreamingRx;

public class RemoteSettingMotionArea extends Fragment {
    
    private View baseView ;
    private FragmentActivity _activity;
    private StreamingRx _streamingRx;
    /**
     * Index of the channel whose tab is shown and the index into motionChecked and cameras; it
     * outlives view re-creation, so the same tab is selected again.
     */
    private int _channelSelect = 0;
    private RemoteSetting _remoteSetting;
    /**
     * Keyed by channel index 0 to 3; the tab listener takes the selected channel's stored image
     * from it.
     */
    private Map<Integer, Camera> cameras;
    private FragmentLevel _fragmentLevel;
    private boolean isTwoPages = false;
    
    private TabHost tabHost;
    private ArrayList<String> channelTabStrList = new ArrayList<String>();
    /**
     * One grid per channel in channel order, indexed [row][column]; the click listener writes into
     * these arrays and then hands the whole array to the RemoteSetting.
     */
    private ArrayList<boolean[][]> motionChecked = new ArrayList<boolean[][]>();
    
    /**
     * Scaled bitmap now shown in channelImg; each tab change replaces it and recycles the replaced
     * one.
     */
    private Bitmap tempBitmap = null;
    /**
     * Blank 960x720 placeholder shown when a camera has no stored image; tab changes reuse it and
     * never recycle it, only onDestroy does.
     */
    private Bitmap noImg = Bitmap.createBitmap(960, 720, Bitmap.Config.ARGB_8888);
    
    private ImageView channelImg;
    private Map<Integer, CheckBox> motionCheckedBoxRow1 = new HashMap<Integer, CheckBox>();
    private Map<Integer, CheckBox> motionCheckedBoxRow2 = new HashMap<Integer, CheckBox>();
    private Map<Integer, CheckBox> motionCheckedBoxRow3 = new HashMap<Integer, CheckBox>();
    /**
     * Row index 0 to 2 (top, center, bottom) to a map of column index 0 to 2 (left, center,
     * right), matching the [row][column] layout of the grids.
     */
    private Map<Integer, Map<Integer, CheckBox>> motionCheckedBox = new HashMap<Integer, Map<Integer, CheckBox>>();
    
    public void setFragmentLevel(FragmentLevel fl){
        _fragmentLevel = fl;
    }
    
    public void setStreamingRx(StreamingRx rx){
        _streamingRx = rx;
        if(_streamingRx != null){
            _remoteSetting = _streamingRx.getRemoteSettingObj();
        }
    }
    
    /**
     * true if there are two pages, one is list another is detail
     * false if only one page
     * */
    public void setTwoPages(boolean twoPages){
        isTwoPages = twoPages;
    }
    
    public void setCameras(Map<Integer, Camera> cameras){
        this.cameras = cameras;
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        _activity = (FragmentActivity)activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        baseView = inflater.inflate(R.layout.remote_setting_motion_area_channel, container, false);
        
        channelImg = (ImageView)baseView.findViewById(R.id.MotionAreaImageView);
        motionCheckedBoxRow1.put(0, (CheckBox)baseView.findViewById(R.id.checkTopLeft));
        motionCheckedBoxRow1.put(1, (CheckBox)baseView.findViewById(R.id.checkTopCenter));
        motionCheckedBoxRow1.put(2, (CheckBox)baseView.findViewById(R.id.checkTopRight));
        motionCheckedBoxRow2.put(0, (CheckBox)baseView.findViewById(R.id.checkCenterLeft));
        motionCheckedBoxRow2.put(1, (CheckBox)baseView.findViewById(R.id.checkCenterCenter));
        motionCheckedBoxRow2.put(2, (CheckBox)baseView.findViewById(R.id.checkCenterRight));
        motionCheckedBoxRow3.put(0, (CheckBox)baseView.findViewById(R.id.checkBottomLeft));
        motionCheckedBoxRow3.put(1, (CheckBox)baseView.findViewById(R.id.checkBottomCenter));
        motionCheckedBoxRow3.put(2, (CheckBox)baseView.findViewById(R.id.checkBottomRight));
        motionCheckedBox.put(0, motionCheckedBoxRow1);
        motionCheckedBox.put(1, motionCheckedBoxRow2);
        motionCheckedBox.put(2, motionCheckedBoxRow3);
        
        for(int i=0 ; i<3 ; i++){
            for(int j=0 ; j<3 ; j++){
                // Boxes are numbered row by row from 1 to 9, so row 1, column 2 (center row,
                // right) gets 1*3+2+1 = 6.
                motionCheckedBox.get(i).get(j).setText(_activity.getString(R.string.remote_setting_motion_area_context) + (i*3+j+1));
                motionCheckedBox.get(i).get(j).setOnClickListener(clickListener);
            }
        }
        
        // Loaded in channel order so list position equals channel index, and before any tab is
        // selected, because setCheckBox reads these grids.
        for(int i=0 ; i<4 ; i++){
            motionChecked.add(_streamingRx.getRemoteSettingObj().getChannelMotionArea(i));
        }
        
        tabHost = (TabHost)baseView.findViewById(R.id.tabhost);
        tabHost.setup();
        
        tabHost.addTab(tabHost.newTabSpec(_activity.getString(R.string.remote_setting_channel_0)).setIndicator(_activity.getString(R.string.remote_setting_channel_0), null).setContent(R.id.infoFrame));
        tabHost.addTab(tabHost.newTabSpec(_activity.getString(R.string.remote_setting_channel_1)).setIndicator(_activity.getString(R.string.remote_setting_channel_1), null).setContent(R.id.infoFrame));
        tabHost.addTab(tabHost.newTabSpec(_activity.getString(R.string.remote_setting_channel_2)).setIndicator(_activity.getString(R.string.remote_setting_channel_2), null).setContent(R.id.infoFrame));
        tabHost.addTab(tabHost.newTabSpec(_activity.getString(R.string.remote_setting_channel_3)).setIndicator(_activity.getString(R.string.remote_setting_channel_3), null).setContent(R.id.infoFrame));
        
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // Tab ids are the channel label strings, so their position in channelTabStrList is
                // the channel index.
                int index = channelTabStrList.indexOf(tabId);
                int displayHeight,displayLongerSide;
                _channelSelect = index;
                
                Bitmap previousBitmap = tempBitmap;
                
                DisplayMetrics metrics = new DisplayMetrics();
                _activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                
                // displayLongerSide ends up as the larger display dimension, whatever the orientation.
                displayHeight = metrics.heightPixels;
                displayLongerSide = metrics.widthPixels;
                
                if(displayHeight > displayLongerSide){
                    displayLongerSide = displayHeight;
                }
                
                if(cameras.get(_channelSelect).getStoreImg() != null){
                    
                    int imageLongerSide = cameras.get(_channelSelect).getStoreImg().getHeight(); 
                    
                    if(cameras.get(_channelSelect).getStoreImg().getWidth() > imageLongerSide)
                        imageLongerSide = cameras.get(_channelSelect).getStoreImg().getWidth();
                    // The image's longer side is scaled to the display's longer side, but never
                    // below 1.5. Example: a longer side of 1920 and a 640x480 image give 1920/640
                    // = 3.0; a 1920x1080 image gives 1.0, raised to 1.5; a zero-size image keeps
                    // 1.5 and avoids dividing by zero.
                    float scale = 1.5f;
                    if (imageLongerSide != 0){
                        scale = (float)displayLongerSide/imageLongerSide;     
                        if(scale < 1.5f){
                            scale = 1.5f;
                        }
                    }
                    
                    tempBitmap = big(cameras.get(_channelSelect).getStoreImg(), scale);
                }
                else{
                    tempBitmap = noImg;
                }
                
                // The new bitmap is set before the old one is recycled, so the ImageView never
                // holds a recycled bitmap.
                channelImg.setImageBitmap(tempBitmap);
                setCheckBox();
                
                // The placeholder is shared across tab changes, so it is left out of recycling
                // here.
                if(previousBitmap != null && previousBitmap != noImg){
                    previousBitmap.recycle();
                }
            }
        });
        
        // tab ids are mapped back to channel indices through this list
        if(channelTabStrList.isEmpty()){
            channelTabStrList.add(_activity.getString(R.string.remote_setting_channel_0));
            channelTabStrList.add(_activity.getString(R.string.remote_setting_channel_1));
            channelTabStrList.add(_activity.getString(R.string.remote_setting_channel_2));
            channelTabStrList.add(_activity.getString(R.string.remote_setting_channel_3));
        }
        
        // switch to a neighbouring tab and back so the tab change listener runs for the selected channel
        if(_channelSelect == 3){
            int tempChannel = _channelSelect;
            tabHost.setCurrentTab(_channelSelect-1);
            tabHost.setCurrentTab(tempChannel);
        }
        else{
            int tempChannel = _channelSelect;
            tabHost.setCurrentTab(_channelSelect+1);
            tabHost.setCurrentTab(tempChannel);
        }
        
        // Only in single-page mode does the fragment report itself to the FragmentLevel as
        // entered.
        if(!isTwoPages){
            _fragmentLevel.enterFragment();
        }
        return baseView;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // Frees the pixel memory of the shown bitmap and of the placeholder; neither can be drawn
        // afterwards.
        if(tempBitmap != null){
            tempBitmap.recycle();
        }
        
        noImg.recycle();
    }
    
    /**
     * Copies the selected channel's stored grid into the nine checkboxes; runs after every tab
     * change.
     */
    private void setCheckBox(){
        for(int i=0 ; i<3 ; i++){
            for(int j=0 ; j<3 ; j++){
                motionCheckedBox.get(i).get(j).setChecked(motionChecked.get(_channelSelect)[i][j]);
            }
        }
    }
    
    /**
     * Shared by all nine boxes: each click rebuilds the selected channel's whole grid from the
     * boxes' states instead of flipping just the clicked cell, then sends the grid to the
     * RemoteSetting.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            for(int i=0 ; i<3 ; i++){
                for(int j=0 ; j<3 ; j++){
                    if(motionCheckedBox.get(i).get(j).isChecked()){
                        motionChecked.get(_channelSelect)[i][j] = true;
                    }
                    else{
                        motionChecked.get(_channelSelect)[i][j] = false;
                    }
                }
            }
            _remoteSetting.setChannelMotionArea(_channelSelect, motionChecked.get(_channelSelect));
        }
    };
    
    /**
     * Returns a bitmap scaled by the same factor on both axes, with filtering to smooth enlarged
     * pixels; scale 1.5 turns 640x480 into 960x720.
     */
    private static Bitmap big(Bitmap bitmap, float scale) {
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale); 
        Bitmap resizeBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                bitmap.getHeight(), matrix, true);
        return resizeBmp;
    }
}
