/*
 * Shows three detection settings of a remote device (motion record time, motion detect, video
 * loss) as a two-line list and lets the user change each one through a single-choice dialog.
 * Before the view is created, setStreamingRx must supply a non-null receiver so the RemoteSetting
 * object exists, and onAttach must have stored the activity. onCreateView builds the rows from the
 * current settings and fills the parallel label and enum lists. A tap on row N opens
 * showListDialog with that row's labels. A new choice updates the row text through
 * updateListSubItem and writes the matching enum back to RemoteSetting.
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

public class RemoteSettingDetectionFragmentList extends Fragment {

    /**
     * Stored in onAttach; every string lookup and the dialog builder depend on it, so nothing here
     * may run before attach.
     */
    private FragmentActivity _activity;
    /**
     * Only used when isTwoPages is false, so it must be set in that case before onCreateView.
     */
    private FragmentLevel _fragmentLevel;
    private View baseView;
    private StreamingRx _streamingRx;
    /**
     * Both the source of the initial row text and the target of every setter called from the
     * dialogs.
     */
    private RemoteSetting _remoteSetting;
    private SimpleAdapter detectionAdapter;
    private ListView detectionList;
    private boolean isTwoPages = false;
    /**
     * Row order is fixed: 0 motion record, 1 motion detect, 2 video loss. The click switch relies
     * on these positions.
     */
    private ArrayList<HashMap<String, String>> detectionItemlist = new  ArrayList<HashMap<String, String>>();
    /**
     * Each label list is parallel to the enum list of the same setting below: the label at index i
     * belongs to the enum at index i, and the dialog's "which" indexes both.
     */
    private ArrayList<String> motionRecordListStr = new ArrayList<String>();
    private ArrayList<String> motionDetectListStr = new ArrayList<String>();
    private ArrayList<String> videoLossListStr = new ArrayList<String>();

    private ArrayList<RemoteSetting.MotionRecordTime> motionRecordListMap = new ArrayList<RemoteSetting.MotionRecordTime>();
    private ArrayList<RemoteSetting.MotionDetect> motionDetectListMap = new ArrayList<RemoteSetting.MotionDetect>();
    private ArrayList<RemoteSetting.VideoLoss> videoLossListMap = new ArrayList<RemoteSetting.VideoLoss>();

    /**
     * Map keys shared by the row maps and the SimpleAdapter "from" array; changing one without the
     * other leaves rows blank.
     */
    private static final String listItem = "Item";
    private static final String listSubItem = "SubItem";

    public void setFragmentLevel(FragmentLevel level) {
        this._fragmentLevel = level;
    }

    public void setStreamingRx(StreamingRx _rx) {
        this._streamingRx = _rx;
        // With a null receiver _remoteSetting keeps its previous value, which is null on a fresh
        // fragment, and onCreateView would then fail on its first getter.
        if(_streamingRx != null)
            _remoteSetting = _streamingRx.getRemoteSettingObj();
    }

    public void setTwoPages(boolean isTwoPages) {
        this.isTwoPages = isTwoPages;
    }

    /**
     * The activity is cast to FragmentActivity here, so hosting this fragment in any other
     * Activity type throws ClassCastException.
     */
    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);

        this._activity = (FragmentActivity)activity;
    }

    /**
     * Can run more than once on the same instance. The isEmpty guards keep the field lists from
     * growing to six or nine entries on each re-creation.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        baseView = inflater.inflate(R.layout.remote_setting_detail, container, false);

        HashMap<String, String> item;
        TextView title = (TextView)baseView.findViewById(R.id.remote_setting_detail_title);
        title.setText(_activity.getString(R.string.remote_setting_detection));

        // Rows are built from RemoteSetting only on the first view creation. Later creations reuse
        // the existing rows, including labels changed through the dialogs.
        if(detectionItemlist.isEmpty()) {
            item = new HashMap<String, String>();
            item.put(listItem, _activity.getString(R.string.remote_setting_detection_motion_record));
            // There is no default branch. A value outside the three cases leaves SubItem unset, so
            // showListDialog later receives null and no dialog entry is checked.
            switch (_remoteSetting.getMotionRecordTime()) {
                case Time_30_sec:
                    item.put(listSubItem, _activity.getString(R.string.remote_setting_detection_motion_record_time_30s));
                    break;
                case Time_60_sec:
                    item.put(listSubItem, _activity.getString(R.string.remote_setting_detection_motion_record_time_60s));
                    break;
                case Time_120_sec:
                    item.put(listSubItem, _activity.getString(R.string.remote_setting_detection_motion_record_time_120s));
                    break;
            }
            detectionItemlist.add(item);

            item = new HashMap<String, String>();
            item.put(listItem, _activity.getString(R.string.remote_setting_detection_motion_detect));
            switch (_remoteSetting.getMotionDetect()) {
                case OFF:
                    item.put(listSubItem, _activity.getString(R.string.remote_setting_detection_motion_detect_off));
                    break;
                case Time_5_sec:
                    item.put(listSubItem, _activity.getString(R.string.remote_setting_detection_motion_detect_time_slow));
                    break;
                case Time_10_sec:
                    item.put(listSubItem, _activity.getString(R.string.remote_setting_detection_motion_detect_time_long));
                    break;
            }
            detectionItemlist.add(item);

            item = new HashMap<String, String>();
            item.put(listItem, _activity.getString(R.string.remote_setting_detection_video_loss));
            switch (_remoteSetting.getVideoLoss()) {
                case OFF:
                    item.put(listSubItem, _activity.getString(R.string.remote_setting_detection_video_loss_off));
                    break;
                case Time_5_sec:
                    item.put(listSubItem, _activity.getString(R.string.remote_setting_detection_video_loss_time_slow));
                    break;
                case Time_10_sec:
                    item.put(listSubItem, _activity.getString(R.string.remote_setting_detection_video_loss_time_long));
                    break;
            }
            detectionItemlist.add(item);
        }
        // Label order here must match both the enum order below and the case order in the switch
        // above.
        if (motionRecordListStr.isEmpty()) {
            motionRecordListStr.add(_activity.getString(R.string.remote_setting_detection_motion_record_time_30s));
            motionRecordListStr.add(_activity.getString(R.string.remote_setting_detection_motion_record_time_60s));
            motionRecordListStr.add(_activity.getString(R.string.remote_setting_detection_motion_record_time_120s));
        }
        if (motionDetectListStr.isEmpty()) {
            motionDetectListStr.add(_activity.getString(R.string.remote_setting_detection_motion_detect_off));
            motionDetectListStr.add(_activity.getString(R.string.remote_setting_detection_motion_detect_time_slow));
            motionDetectListStr.add(_activity.getString(R.string.remote_setting_detection_motion_detect_time_long));
        }
        if (videoLossListStr.isEmpty()) {
            videoLossListStr.add(_activity.getString(R.string.remote_setting_detection_video_loss_off));
            videoLossListStr.add(_activity.getString(R.string.remote_setting_detection_video_loss_time_slow));
            videoLossListStr.add(_activity.getString(R.string.remote_setting_detection_video_loss_time_long));
        }
        // Enum order must mirror motionRecordListStr: index 0 30 s, 1 60 s, 2 120 s.
        if (motionRecordListMap.isEmpty()) {
            motionRecordListMap.add(RemoteSetting.MotionRecordTime.Time_30_sec);
            motionRecordListMap.add(RemoteSetting.MotionRecordTime.Time_60_sec);
            motionRecordListMap.add(RemoteSetting.MotionRecordTime.Time_120_sec);
        }
        if (motionDetectListMap.isEmpty()) {
            motionDetectListMap.add(RemoteSetting.MotionDetect.OFF);
            motionDetectListMap.add(RemoteSetting.MotionDetect.Time_5_sec);
            motionDetectListMap.add(RemoteSetting.MotionDetect.Time_10_sec);
        }
        if (videoLossListMap.isEmpty()) {
            videoLossListMap.add(RemoteSetting.VideoLoss.OFF);
            videoLossListMap.add(RemoteSetting.VideoLoss.Time_5_sec);
            videoLossListMap.add(RemoteSetting.VideoLoss.Time_10_sec);
        }

        // The adapter reads detectionItemlist directly, so edits to those maps show once the list
        // rebinds.
        detectionAdapter = new SimpleAdapter(
                _activity,
                detectionItemlist,
                android.R.layout.simple_list_item_2, // simple_list_item_2 represents 2 lines list view to show in a single listview
                new String[] { listItem, listSubItem },
                new int[] { android.R.id.text1, android.R.id.text2 }
        );

        detectionList = (ListView) baseView.findViewById(R.id.remote_setting_detail_listview) ;
        detectionList.setAdapter(detectionAdapter);

        detectionList.setTextFilterEnabled(true);

        // SimpleAdapter reports an item's id as its position, so switching on id selects the row
        // by position.
        detectionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                switch((int)id) {
                    case 0: {
                        // The index is copied into a final local so the dialog listener can reach
                        // the row it was opened for.
                        final int index = (int)id;
                        final DialogInterface.OnClickListener ListClick = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The chosen label is compared with the row's current text so that
                                // picking the already-selected entry writes nothing. Example: row
                                // 1 shows the "off" label, the user picks which=2; the labels
                                // differ, so the row gets the "long" label and setMotionDetect
                                // receives Time_10_sec.
                                if (!motionRecordListStr.get(which).equals(detectionItemlist.get(index).get(listSubItem))) {
                                    updateListSubItem(index, motionRecordListStr.get(which));
                                    _remoteSetting.setMotionRecordTime(motionRecordListMap.get(which));
                                }
                                // A single-choice tap does not close the dialog by itself, so it
                                // is cancelled here after every pick, changed or not.
                                dialog.cancel();
                            }
                        };
                        showListDialog(detectionItemlist.get(index).get(listItem), motionRecordListStr.toArray(new String[motionRecordListStr.size()]),
                                detectionItemlist.get(index).get(listSubItem), ListClick);
                        }
                        break;
                    case 1: {
                        final int index = (int)id;
                        final DialogInterface.OnClickListener ListClick = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Same pattern as row 0, using the motion detect label and enum
                                // lists.
                                if (!motionDetectListStr.get(which).equals(detectionItemlist.get(index).get(listSubItem))) {
                                    updateListSubItem(index, motionDetectListStr.get(which));
                                    _remoteSetting.setMotionDetect(motionDetectListMap.get(which));
                                }
                                dialog.cancel();
                            }
                        };
                        showListDialog(detectionItemlist.get(index).get(listItem), motionDetectListStr.toArray(new String[motionDetectListStr.size()]),
                                detectionItemlist.get(index).get(listSubItem), ListClick);
                        }
                        break;
                    case 2: {
                        final int index = (int)id;
                        final DialogInterface.OnClickListener ListClick = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Same pattern as row 0, using the video loss label and enum
                                // lists.
                                if (!videoLossListStr.get(which).equals(detectionItemlist.get(index).get(listSubItem))) {
                                    updateListSubItem(index, videoLossListStr.get(which));
                                    _remoteSetting.setVideoLoss(videoLossListMap.get(which));
                                }
                                dialog.cancel();
                            }
                        };
                        showListDialog(detectionItemlist.get(index).get(listItem), videoLossListStr.toArray(new String[videoLossListStr.size()]),
                                detectionItemlist.get(index).get(listSubItem), ListClick);
                        }
                        break;
                }
            }
        });

        // In single-page mode, opening this view is reported to the fragment level. In two-page
        // mode nothing is reported.
        if(!isTwoPages)
            _fragmentLevel.enterFragment();

        return baseView;
    }

    /**
     * Shows labels as single-choice items and pre-checks the one equal to checkedStr. The caller's
     * listener decides what a pick does.
     */
    private void showListDialog(String title, String[] ListStr, String checkedStr, DialogInterface.OnClickListener ListClick) {
        AlertDialog.Builder listDialog = new AlertDialog.Builder(_activity);
        int checkedItem;

        // A list copy is made only to search for the label that matches checkedStr.
        ArrayList<String> strList = new ArrayList<String>(Arrays.asList(ListStr));
        // Left empty because a negative button already dismisses the dialog; nothing is written to
        // the settings on cancel.
        DialogInterface.OnClickListener cancelClick = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        };

        // When nothing matches, checkedItem ends past the list so no entry is checked
        for (checkedItem = 0 ; checkedItem < strList.size() ; checkedItem++ ) {
            // String equality is exact, so a row label that differs from the dialog labels in any
            // character leaves nothing checked.
            if(strList.get(checkedItem).equals(checkedStr)) {
                break;
            }
        }
        listDialog.setTitle(title);
        listDialog.setNegativeButton(_activity.getString(R.string.button_cancel), cancelClick);
        // ListClick receives the tapped index as "which", and that index is used directly against
        // the parallel label and enum lists.
        listDialog.setSingleChoiceItems(ListStr, checkedItem, ListClick);
        listDialog.show();
    }

    /**
     * Changes only the displayed text of the row. The caller writes the matching setting to
     * RemoteSetting separately.
     */
    private void updateListSubItem(int index, String item) {
        detectionItemlist.get(index).put(listSubItem, item);
        // Setting the same adapter again makes the ListView rebind its rows, so the changed map
        // entry appears on screen.
        detectionList.setAdapter(detectionAdapter);
    }

}
