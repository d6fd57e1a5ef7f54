/*
 * Builds the Display settings screen, where each on/off control mirrors one flag of the
 * RemoteSetting taken from a StreamingRx. The setters must run before the view is created:
 * setStreamingRx supplies the RemoteSetting read in onCreateView, and setFragmentLevel is needed
 * unless the fragment is in two-page mode. onCreateView inflates the layout and, for each flag,
 * creates a Switch (or a ToggleButton on older platforms), seeds it from the stored value,
 * attaches a listener and places it at the right edge of its row. Each listener writes a change
 * back only when it differs from the stored flag.
 */
package com.garroria.apns.uilib;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.ToggleButton;

import tw.com.fensavia.streaminglib.RemoteSetting;
import tw.com.fensavia.streaminglib.StreamingRx;

public class RemoteSettingDisplayFragment extends Fragment
{
    private View baseView = null;
    private FragmentLevel _fragmentLevel = null;
    private FragmentActivity _activity = null;
    private StreamingRx _streamingRx = null;
    /**
     * Set only when setStreamingRx receives a non-null StreamingRx. onCreateView and the listeners
     * read it without a null check, so it must be supplied before the view is built.
     */
    private RemoteSetting _remoteSetting = null;
    private boolean isTwoPages = false;

    /**
     * Only one control of each Switch/ToggleButton pair is created, depending on the platform
     * level. The matching Button field below refers to whichever one exists, so the layout code
     * can treat both kinds alike.
     */
    private Switch displayRSSISwitch = null;
    private ToggleButton displayRSSIToggle = null;
    private Switch displayDateSwitch = null;
    private ToggleButton displayDateToggle = null;
    private Switch displayRecordDateSwitch = null;
    private ToggleButton displayRecordDateToggle = null;

    private Button displayRSSIButton = null;
    private Button displayDateButton = null;
    private Button displayRecordDateButton = null;

    /**
     * Row containers from the inflated layout that receive the created controls.
     * displayDateSeparated is the divider that is hidden together with the date row.
     */
    private RelativeLayout displayRSSILayout = null;
    private RelativeLayout displayDateLayout = null;
    private RelativeLayout displayRecordDateLayout = null;
    private View displayDateSeparated = null;



    public void setFragmentLevel(FragmentLevel level)
    {
        _fragmentLevel = level;
    }

    public void setStreamingRx(StreamingRx _rx)
    {
        _streamingRx = _rx;
        // A null StreamingRx leaves any previously fetched _remoteSetting in place.
        if (_streamingRx != null)
        {
            _remoteSetting = _streamingRx.getRemoteSettingObj();
        }
    }

    public void setTwoPages(boolean twoPages)
    {
        isTwoPages = twoPages;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // The cast requires the host to be a FragmentActivity. The stored activity is the Context
        // for the controls built in onCreateView, which the lifecycle runs after onAttach.
        _activity = (FragmentActivity)activity;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        /* layout inflate */
        baseView = inflater.inflate(R.layout.remote_setting_display, container, false);

        /* settings 'Display' content - RSSI, Date and Time 'Display RSSI', 'Display Date', 'Display Date on recording' */
        displayRSSILayout       = (RelativeLayout)baseView.findViewById(R.id.Display_RSSI_RelativeLayout)       ;
        displayDateLayout       = (RelativeLayout)baseView.findViewById(R.id.Display_Date_RelativeLayout)       ;
        displayRecordDateLayout = (RelativeLayout)baseView.findViewById(R.id.Display_Record_Date_RelativeLayout);
        displayDateSeparated    =                         baseView.findViewById(R.id.Display_Date_Separated)    ;

        /* Display RSSI */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            displayRSSISwitch = new Switch(_activity);
            displayRSSIButton = displayRSSISwitch;

            // Seeds the control from the stored flag before its listener is attached, so this
            // initial setChecked does not trigger a write back to the RemoteSetting.
            if (_remoteSetting.getRSSI())
            {
                displayRSSISwitch.setChecked(true);
            }
            else
            {
                displayRSSISwitch.setChecked(false);
            }

            displayRSSISwitch.setOnCheckedChangeListener(displayRSSIChangeListener);
        }
        else /* Switch is not available before API 14 */
        {
            // ToggleButton and Switch are both CompoundButtons, so the same checked state and the
            // same listener serve either one.
            displayRSSIToggle = new ToggleButton(_activity);
            displayRSSIButton = displayRSSIToggle;
            if (_remoteSetting.getRSSI())
            {
                displayRSSIToggle.setChecked(true);
            }
            else
            {
                displayRSSIToggle.setChecked(false);
            }

            displayRSSIToggle.setOnCheckedChangeListener(displayRSSIChangeListener);
        }
        // Must come after the control is created, because the helper adds that control as a child
        // of the row.
        setButtonOnRelativeLayout(displayRSSIButton, displayRSSILayout);

        /* Display Record Date*/
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            displayRecordDateSwitch = new Switch(_activity);
            displayRecordDateButton = displayRecordDateSwitch;
            if (_remoteSetting.getRecordDateTime())
            {
                displayRecordDateSwitch.setChecked(true);
            }
            else
            {
                displayRecordDateSwitch.setChecked(false);
            }

            displayRecordDateSwitch.setOnCheckedChangeListener(displayRecordDateChangeListener);
        }
        else /* Switch is not available before API 14 */
        {
            displayRecordDateToggle = new ToggleButton(_activity);
            displayRecordDateButton = displayRecordDateToggle;
            if (_remoteSetting.getRecordDateTime())
            {
                displayRecordDateToggle.setChecked(true);
            }
            else
            {
                displayRecordDateToggle.setChecked(false);
            }

            displayRecordDateToggle.setOnCheckedChangeListener(displayRecordDateChangeListener);
        }
        setButtonOnRelativeLayout(displayRecordDateButton, displayRecordDateLayout);

        /* Display Date */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            displayDateSwitch = new Switch(_activity);
            displayDateButton = displayDateSwitch;
            if(_remoteSetting.getDisplayDateTime())
            {
                displayDateSwitch.setChecked(true);
            }
            else
            {
                displayDateSwitch.setChecked(false);
            }

            displayDateSwitch.setOnCheckedChangeListener(displayDateChangeListener);
        }
        else /* Switch is not available before API 14 */
        {
            displayDateToggle = new ToggleButton(_activity);
            displayDateButton = displayDateToggle;
            if (_remoteSetting.getDisplayDateTime())
            {
                displayDateToggle.setChecked(true);
            }
            else
            {
                displayDateToggle.setChecked(false);
            }

            displayDateToggle.setOnCheckedChangeListener(displayDateChangeListener);
        }
        setButtonOnRelativeLayout(displayDateButton, displayDateLayout);

        // currently only support RSSI, Record Date display
        displayDateLayout.setVisibility(View.GONE);
        displayDateSeparated.setVisibility(View.GONE);

        // In single-page mode the fragment reports itself to the FragmentLevel, which therefore
        // must have been set. In two-page mode that call is skipped.
        if (!isTwoPages)
        {
        	_fragmentLevel.enterFragment();
        }
        
        return baseView;
    }    
    
    /**
     * Adds the control at wrap-content size, pinned to the right edge of the given row. Any
     * existing children of the row stay where they are.
     */
    private void setButtonOnRelativeLayout(Button button, RelativeLayout layout)
    {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        layout.addView(button, params);
    }

    /**
     * Example: toggling on while getRSSI() is false calls setRSSI(true). Toggling on while it is
     * already true makes no call, so a repeated change to the same state does not write again.
     */
    private CompoundButton.OnCheckedChangeListener displayRSSIChangeListener = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            if (isChecked)
            {
                if (!_remoteSetting.getRSSI())
                {
                    _remoteSetting.setRSSI(isChecked);
                }
            }
            else
            {
                if (_remoteSetting.getRSSI())
                {
                    _remoteSetting.setRSSI(isChecked);
                }
            }
        }
    };

    /**
     * Same compare-then-write pattern as the RSSI listener, applied to the display date flag.
     */
    private CompoundButton.OnCheckedChangeListener displayDateChangeListener = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            if (isChecked)
            {
                if (!_remoteSetting.getDisplayDateTime())
                {
                    _remoteSetting.setDisplayDateTime(isChecked);
                }
            }
            else
            {
                if (_remoteSetting.getDisplayDateTime())
                {
                    _remoteSetting.setDisplayDateTime(isChecked);
                }
            }
        }
    };

    /**
     * Same pattern for the record date flag: setRecordDateTime is called only when isChecked
     * differs from getRecordDateTime().
     */
    private CompoundButton.OnCheckedChangeListener displayRecordDateChangeListener = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            if (isChecked)
            {
                if (!_remoteSetting.getRecordDateTime())
                {
                    _remoteSetting.setRecordDateTime(isChecked);
                }
            }
            else
            {
                if (_remoteSetting.getRecordDateTime())
                {
                    _remoteSetting.setRecordDateTime(isChecked);
                }
            }
        }
    };
}
