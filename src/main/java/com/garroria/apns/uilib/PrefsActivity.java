/*
 * Shows the preference screen from R.xml.prefs and keeps the summaries of two text fields current.
 * The "remoteID" field shows its value; the "remotePassword" field shows one asterisk per
 * character. Summaries are filled in onResume. The change listener is registered there and removed
 * in onPause, so live updates happen only while the screen is visible.
 */
package com.garroria.apns.uilib;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

public class PrefsActivity extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    private final String TAG = "PrefsActivity";
    private EditTextPreference editTextPreferenceID;
    private EditTextPreference editTextPreferencePassword;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.prefs);
        // Both lookups depend on the keys in R.xml.prefs; a missing key gives null, and the
        // summary calls below would fail.
        editTextPreferenceID = (EditTextPreference) getPreferenceScreen().findPreference(
                "remoteID");
        editTextPreferencePassword = (EditTextPreference) getPreferenceScreen().findPreference(
                "remotePassword");
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);

        editTextPreferenceID
        .setSummary(prefs.getString("remoteID", ""));
        // The regex "." matches any character except line breaks, so "abc1" shows as "****".
        editTextPreferencePassword.setSummary(prefs.getString(
                "remotePassword", "").replaceAll(".", "*"));

        // Registered after the initial summaries are set, so later edits are picked up through
        // onSharedPreferenceChanged.
        PreferenceManager.getDefaultSharedPreferences(this)
			.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        PreferenceManager.getDefaultSharedPreferences(this)
			.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(
            SharedPreferences sharedPreferences, String key) {
        Log.d(TAG, "onSharedPreferenceChanged");

        // Keys other than these two are ignored; each summary is rebuilt from the stored value,
        // the same way as in onResume.
        if (key.equals("remoteID")) {
            editTextPreferenceID.setSummary(sharedPreferences.getString(
                    key, ""));
        }
        if (key.equals("remotePassword")) {
            editTextPreferencePassword.setSummary(sharedPreferences
                    .getString(key, "").replaceAll(".",
                            "*"));
        }
    }
}
