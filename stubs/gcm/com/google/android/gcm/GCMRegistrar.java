// Stand-in for the Google GCM client library's GCMRegistrar (com.google.android.gcm), which is not
// served. There is no GCM service to ask, so the registration id is made on the phone, kept in
// SharedPreferences and delivered, like GCM would, as a REGISTRATION broadcast to the app's receiver.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";
    private static final String PROPERTY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    /**
     * Checks nothing in this stub, while the GCM library throws UnsupportedOperationException when
     * the device cannot use GCM.
     */
    public static void checkDevice(Context context) {
    }

    /**
     * Accepts any manifest in this stub, while the GCM library throws IllegalStateException when
     * required permissions or the receiver are missing.
     */
    public static void checkManifest(Context context) {
    }

    public static String getRegistrationId(Context context) {
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    public static void register(Context context, String... senderIds) {
        String registrationId = getRegistrationId(context);
        if (registrationId.length() == 0) {
            registrationId = UUID.randomUUID().toString().replace("-", "");
            getPreferences(context).edit().putString(PROPERTY_REG_ID, registrationId).commit();
        }
        Intent intent = registrationIntent(context);
        intent.putExtra(EXTRA_REGISTRATION_ID, registrationId);
        context.sendOrderedBroadcast(intent, null);
    }

    public static void unregister(Context context) {
        String registrationId = getRegistrationId(context);
        getPreferences(context).edit().remove(PROPERTY_REG_ID).remove(PROPERTY_ON_SERVER).commit();
        Intent intent = registrationIntent(context);
        intent.putExtra(EXTRA_UNREGISTERED, registrationId);
        context.sendOrderedBroadcast(intent, null);
    }

    public static boolean isRegisteredOnServer(Context context) {
        return getPreferences(context).getBoolean(PROPERTY_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        getPreferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
    }

    // GCM addresses its broadcasts to the app's package, with the package as category.
    private static Intent registrationIntent(Context context) {
        Intent intent = new Intent(ACTION_REGISTRATION);
        intent.addCategory(context.getPackageName());
        intent.setPackage(context.getPackageName());
        return intent;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
