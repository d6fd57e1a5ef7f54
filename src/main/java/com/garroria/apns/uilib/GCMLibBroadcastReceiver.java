package com.garroria.apns.uilib;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

/**
 * Broadcast receiver that overrides the default behavior so that the
 * GCMIntentService of this package is used.
 */
public class GCMLibBroadcastReceiver extends GCMBroadcastReceiver {
    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        // This must equal the full class name of GCMIntentService. Moving or renaming that class
        // requires changing this string.
        return "com.garroria.apns.uilib.GCMIntentService";
    }
}
