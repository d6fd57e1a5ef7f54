/*
 * Shows the idle display options as a single-choice list and stores the chosen option in the
 * RemoteSetting. Before the view is created, the caller supplies the labels, the matching
 * IdleDisplay values in the same order, the currently selected label and the menu fragment. A tap
 * on a different row updates the menu's summary, records the new label and sends the matching
 * IdleDisplay to the RemoteSetting.
 */
package com.garroria.apns.uilib;

import android.app.Activity;
import android.os.Bundle;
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
import java.util.HashMap;
import java.util.Map;

import tw.com.fensavia.streaminglib.RemoteSetting;
import tw.com.fensavia.streaminglib.StreamingRx;

public class RemoteSettingIdleDisplayFragment extends Fragment
{
    private FragmentLevel _fragmentLevel = null;
    private View baseView = null;
    private FragmentActivity _activity = null;
    private StreamingRx _streamingRx = null;
    private RemoteSetting _remoteSetting = null;
    private boolean isTwoPages = false;
    private TextView idleDisplayTitle =  null;
    private ListView idleDisplayList = null;
    private ArrayAdapter<String> idleDisplayAdapter = null;

    /**
     * The label list and idleDisplayObjList are parallel: the label at position i names the
     * IdleDisplay at position i. onItemClick relies on this, so both lists must have the same
     * length and order.
     */
    private ArrayList<String> idleDisplayListStr = new ArrayList<String>();
    private Map<RemoteSetting.IdleDisplay, String> idleDisplayMap = new HashMap<RemoteSetting.IdleDisplay, String>();
    private ArrayList<RemoteSetting.IdleDisplay> idleDisplayObjList = new ArrayList<RemoteSetting.IdleDisplay>();
    private RemoteSettingMenuFragment menuFragment = null;
    /**
     * Label of the selected option. Tapped labels are compared with it, so selecting the current
     * option again is ignored.
     */
    private String checkStr = null;

    public void setFragmentLevel(FragmentLevel level)
    {
        _fragmentLevel = level;
    }

    public void setStreamingRx(StreamingRx _rx)
    {
        _streamingRx = _rx;
        if (_streamingRx != null)
        {
            _remoteSetting = _streamingRx.getRemoteSettingObj();
        }
    }

    public void setTwoPages(boolean twoPages)
    {
        isTwoPages = twoPages;
    }

    public void setListStr(ArrayList<String> listStr)
    {
        idleDisplayListStr = listStr;
    }

    public void setMap(Map<RemoteSetting.IdleDisplay, String> map)
    {
        idleDisplayMap = map;
    }

    public void setObjList(ArrayList<RemoteSetting.IdleDisplay> objList)
    {
        idleDisplayObjList = objList;
    }

    public void setMenuFragment(RemoteSettingMenuFragment menu)
    {
        menuFragment = menu;
    }

    public void setChecked(String checked)
    {
        checkStr = checked;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        _activity = (FragmentActivity)activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        /* layout inflate */
        baseView = inflater.inflate(R.layout.remote_setting_detail, container, false);

        idleDisplayTitle = (TextView) baseView.findViewById(R.id.remote_setting_detail_title);
        idleDisplayTitle.setText(R.string.remote_setting_idle_display);

        idleDisplayList = (ListView)baseView.findViewById(R.id.remote_setting_detail_listview);
        idleDisplayList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        idleDisplayAdapter = new ArrayAdapter<String>(_activity, android.R.layout.simple_list_item_single_choice,this.idleDisplayListStr);
        idleDisplayList.setAdapter(idleDisplayAdapter);
        // Marks the row whose label equals checkStr. The lookup is by label text, so if two labels
        // are equal, the first one is checked.
        idleDisplayList.setItemChecked(idleDisplayListStr.indexOf(checkStr), true);
        idleDisplayList.setItemsCanFocus(true);

        idleDisplayList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,long id)
            {
                // ArrayAdapter reports each item's position as its id, so the id works as an index
                // into both parallel lists.
                int index = (int)id;
                String item = idleDisplayListStr.get(index);
                if (!(item.equals(checkStr)))
                {
                    // The menu summary and checkStr are updated before the setting is sent. A tap
                    // on the already selected label skips all three steps.
                    menuFragment.updateIdleDisplayInfo(item);
                    checkStr = item;
                    _remoteSetting.setIdleDisplay(idleDisplayObjList.get(index));
                }
            }
        });

        if (!isTwoPages)
        {
        	_fragmentLevel.enterFragment();
        }
        
        return baseView;
    }
}
