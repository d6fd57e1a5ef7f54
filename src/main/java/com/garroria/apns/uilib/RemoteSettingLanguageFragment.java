/*
 * Shows the device language choices as a single-choice list and stores the chosen language in the
 * RemoteSetting. Before the view is created, callers supply the labels, the matching Language
 * values in the same order, the selected label and the menu fragment; updateLanguageList can
 * replace these afterwards. A tap on a different row either applies the choice at once or, when
 * showLanguageResetDefult is set, first asks for confirmation in a non-cancelable dialog. Applying
 * a choice updates the menu summary, checkStr and the RemoteSetting, in that order.
 */
package com.garroria.apns.uilib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

import tw.com.fensavia.streaminglib.RemoteSetting;
import tw.com.fensavia.streaminglib.StreamingRx;

public class RemoteSettingLanguageFragment extends Fragment
{
    private FragmentLevel _fragmentLevel = null;
    private View baseView = null;
    private FragmentActivity _activity = null;
    private StreamingRx _streamingRx = null;
    private RemoteSetting _remoteSetting = null;
    private boolean isTwoPages = false;
    private TextView langugaeTitle =  null;
    private ListView languageList = null;
    private ArrayAdapter<String> languageAdapter = null;

    /**
     * These start as null, so setListStr must be called before onCreateView, which builds the
     * adapter on this list and calls indexOf on it.
     */
    private ArrayList<String> languageListStr = null;
    private Map<RemoteSetting.Language, String> languageMap = null;
    private ArrayList<RemoteSetting.Language> languageObjList = null;
    private RemoteSettingMenuFragment menuFragment = null;
    private String checkStr = null;
    /**
     * When true, a language change goes through a confirmation dialog instead of being applied
     * directly.
     */
    private boolean showLanguageResetDefult = false;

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
        languageListStr = listStr;
    }

    public void setMap(Map<RemoteSetting.Language, String> map)
    {
        languageMap = map;
    }

    public void setObjList(ArrayList<RemoteSetting.Language> objList)
    {
        languageObjList = objList;
    }

    public void setMenuFragment(RemoteSettingMenuFragment menu)
    {
        menuFragment = menu;
    }

    public void setChecked(String checked)
    {
        checkStr = checked;
    }

    /**
     * Needs onCreateView to have run first, since it sets a new adapter on the existing
     * languageList. A fresh adapter is built so the new label list is shown, and the row matching
     * checked is marked again.
     */
    public void updateLanguageList(ArrayList<String> listStr, Map<RemoteSetting.Language, String> map, ArrayList<RemoteSetting.Language> objList, String checked)
    {
        languageListStr = listStr;
        languageMap = map;
        languageObjList = objList;

        checkStr = checked;

        languageAdapter = new ArrayAdapter<String>(_activity, android.R.layout.simple_list_item_single_choice, languageListStr);
        languageList.setAdapter(languageAdapter);
        languageList.setItemChecked(languageListStr.indexOf(checkStr), true);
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

        langugaeTitle = (TextView) baseView.findViewById(R.id.remote_setting_detail_title);
        langugaeTitle.setText(R.string.remote_setting_device_language);

        languageList = (ListView) baseView.findViewById(R.id.remote_setting_detail_listview);
        languageList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        languageAdapter = new ArrayAdapter<String>(_activity, android.R.layout.simple_list_item_single_choice, this.languageListStr);
        languageList.setAdapter(languageAdapter);
        languageList.setItemChecked(languageListStr.indexOf(checkStr), true);

        languageList.setItemsCanFocus(true);
        languageList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
            {
                // ArrayAdapter uses the position as the item id, so id indexes both
                // languageListStr and languageObjList. The values are final so the dialog
                // listeners can capture them.
                final int index = (int)id;
                final String item = languageListStr.get(index);

                // Debug trace of the tapped label, the current selection, and the map's label for
                // the tapped Language.
                Log.d("Remote Setting Language", "item " + item + " checkStr " + checkStr + " lang " + languageMap.get(languageObjList.get(index)) + " " + languageObjList.get(index));

                if (!(item.equals(checkStr)))
                {
                    // By this point the single-choice ListView has already moved its check mark to
                    // the tapped row, so the cancel path has to move it back.
                    if (showLanguageResetDefult)
                    {
                        Dialog dialog = genDialog(_activity.getString(R.string.remote_setting_device_language), _activity.getString(R.string.remote_setting_resotre_to_default_msg),
                                android.R.drawable.ic_dialog_alert,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // Confirming applies the choice exactly as the direct path
                                        // below does.
                                        menuFragment.updateLanguageInfo(item);
                                        checkStr = item;
                                        _remoteSetting.setLanguage(languageObjList.get(index));
                                    }

                                },
                                new DialogInterface.OnClickListener()
                                {
                                    // Cancelling leaves checkStr unchanged and checks its row
                                    // again, undoing the mark that the tap placed on the new row.
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // restore checked item
                                        languageList.setItemChecked(languageListStr.indexOf(checkStr), true);
                                    }
                                });
                        dialog.show();
                    }
                    else
                    {
                        menuFragment.updateLanguageInfo(item);
                        checkStr = item;
                        _remoteSetting.setLanguage(languageObjList.get(index));
                    }
                }
            }
        });

        if (!isTwoPages)
        {
        	_fragmentLevel.enterFragment();
        }
        
        return baseView;
    }

    /**
     * Builds an alert with an icon, title and message. Each button is added only when its listener
     * is non-null. setCancelable(false) stops back presses and outside touches from dismissing it,
     * so the user has to choose a button.
     */
    private Dialog genDialog(String title, String msg, int title_icon, DialogInterface.OnClickListener positiveEvent, DialogInterface.OnClickListener negativeEvent)
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(_activity)
                .setIcon(title_icon)
                .setTitle(title)
                .setMessage(msg);
        /* set positive button*/
        if (positiveEvent != null)
        {
            dialog.setPositiveButton(_activity.getString(R.string.button_ok), positiveEvent);
        }

        /* set negative button */
        if (negativeEvent != null)
        {
            dialog.setNegativeButton(_activity.getString(R.string.button_cancel), negativeEvent);
        }

        dialog.setCancelable(false);
        return dialog.create();
    }

    /* Define OSD Language for INTERFACE */
    public interface Language_ID
    {
        /**
         * Fixed integer IDs for the on-screen languages, numbered in sequence from 0 for English
         * to 13 for Portuguese.
         */
        final static int LANG_ENGLISH = 0 , 
                         LANG_FRENCH = 1, 
                         LANG_SPANISH = 2,
                         LANG_GERMAN = 3,
                         LANG_SIMP_CHINESE = 4,
                         LANG_TRAD_CHINESE = 5,
                         LANG_JAPANESE = 6,
                         LANG_DUTCH = 7,
                         LANG_DANISH = 8,
                         LANG_ITALIAN = 9,
                         LANG_POLISH = 10, 
                         LANG_RUSSIAN = 11,
                         LANG_SWEDISH = 12,
                         LANG_PORTUGUESE = 13;
    }
}
