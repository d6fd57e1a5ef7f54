// Stand-in for the Google GCM client library's GCMBroadcastReceiver (com.google.android.gcm), which
// is not served: passes every GCM intent it receives on to the app's intent service.
package com.google.android.gcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        intent.setClassName(context, getGCMIntentServiceClassName(context));
        // The service is started directly, without the wake lock the GCM library takes before
        // handing the intent on.
        context.startService(intent);
        // Only an ordered broadcast has a result to set.
        if (isOrderedBroadcast()) {
            setResult(Activity.RESULT_OK, null, null);
        }
    }

    protected String getGCMIntentServiceClassName(Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }
}
