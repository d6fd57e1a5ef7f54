/*
 * Holds what a motion sensitivity page works with: the StreamingRx and its RemoteSetting, the
 * FragmentLevel and the two-page flag, each set through its setter, plus the activity cached in
 * onAttach. onCreateView inflates no layout of its own and returns whatever the base Fragment
 * supplies.
 */
package com.garroria.apns.uilib;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tw.com.fensavia.streaminglib.RemoteSetting;
import tw.com.fensavia.streaminglib.StreamingRx;

public class RemoteSettingMotionSensitivityFragment extends Fragment {
    
    private FragmentActivity _activity;
    private View baseView;
    private FragmentLevel _fragmentLevel;
    private StreamingRx _streamingRx;
    private RemoteSetting _remoteSetting;
    private boolean isTwoPages = false;
    
    public void setFragmentLevel(FragmentLevel fl){
        _fragmentLevel = fl;
    }
    
    /**
     * A null receiver leaves any earlier RemoteSetting in place.
     */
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
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        _activity = (FragmentActivity)activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
