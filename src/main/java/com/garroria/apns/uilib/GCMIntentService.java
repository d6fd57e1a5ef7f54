/*
 * Turns each incoming GCM message into a user notification and keeps a running history of the
 * messages. onMessage reads the intent extras and looks up the device alias in the local DBHelper
 * database. From these it builds one notification text (msg), a title suffix (RxStr) and up to
 * three detail lines (msgList). When detail lines exist, a PushInfo is appended to the static
 * pushInfoList, which lives as long as the process does. The whole list then rides in the
 * notification's intent to MainActivity. The registration and error callbacks only log.
 */
package com.garroria.apns.uilib;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import java.util.ArrayList;

import tw.com.fensavia.rxdblib.DBContactModel;
import tw.com.fensavia.rxdblib.DBHelper;

public class GCMIntentService extends GCMBaseIntentService {
    @SuppressWarnings("hiding")
    private static final String TAG = "GCMIntentService";
    /**
     * Handed to the base class in the constructor below.
     */
    public static final String SENDER_ID = "9541233549";
    private static DBHelper settingDB;
    /**
     * Static, so entries pile up across messages and service instances; it is emptied only when
     * the CLEAN_PUSH preference is set at the start of a message.
     */
    private static ArrayList<PushInfo> pushInfoList = new ArrayList<PushInfo>();
    /**
     * Reassigned from the default shared preferences on every onMessage call before it is read.
     */
    SharedPreferences prefs;
    public GCMIntentService() {
        super(SENDER_ID);
        Log.d(TAG, "GCMIntentService");
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        Log.i(TAG, "onRegistered: regId=" + registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Log.i(TAG, "onUnregistered: regId=" + registrationId);
    }

    /**
     * Runs once per received message; every exit path ends in a notify call, even when msg stays
     * null.
     */
    @Override
    protected void onMessage(Context context, Intent message) {
        Log.i(TAG, "Received message");
        ArrayList<String> msgList = new ArrayList<String>();
        String msg = message.getStringExtra("message");
        // Initial the string to empty string
        String ChannelsStr = "";
        boolean firstChannel = true;
        DBContactModel RxDev = null;
        PushInfo pushInfo = new PushInfo();
        String RxStr = "";
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        /**
         * Clear the stored push entries when requested
         */
        boolean cleanPush = prefs.getBoolean("CLEAN_PUSH", false);
        // The flag is written back to false so a single request empties the list once; clearing
        // before this message's entry is added keeps the new entry.
        if (cleanPush) {
            pushInfoList.clear();
            prefs.edit().putBoolean("CLEAN_PUSH", false).commit();
        }
        String Delete = message.getStringExtra("DELETE");
        String RXID = message.getStringExtra("RXID");
        // Spaces are stripped so that " AB 12" and "AB12" give the same alias lookup and the same
        // display text.
        if (RXID != null) RXID = RXID.replace(" ", "");
        String Date = message.getStringExtra("DATE");
        String Time = message.getStringExtra("TIME");
        String Channel = message.getStringExtra("CHANNEL");
        String TURNED = message.getStringExtra("TURNED");

        // Get the Channels have detected active or detect active lost.
        if (Channel != null) {
            // Integer.decode takes decimal, "0x" hex or leading-zero octal, so "0x5" and "5" both
            // give the bitmask 5; a malformed value throws NumberFormatException.
            int Channels = Integer.decode(Channel);
            Log.d(TAG, "Channels:" + Channels + " Channel:" + Channel);

        	/*
        	* Strip the detail Channels have detected active or detect active
        	* lost to Channels string.
        	*/
            String StringTrigger = message.getStringExtra("TRIGGER");
            // TRIGGER must be present whenever CHANNEL is, with one comma-separated value for each
            // channel position up to the highest set bit.
            StringTrigger = StringTrigger.replaceAll(" ", "");
            String[] trigger = StringTrigger.split(",");
            for (int i = 0; i < trigger.length; i++) {
                Log.d(TAG, "trigger[" + i + "]:" + trigger[i]);
            }
            // Only the low four bits count. For mask 5 with TRIGGER "a,b,c", bits 0 and 2 give
            // "CH_1(trigger:a), CH_3(trigger:c)"; the trigger is picked by bit position, not by
            // how many channels have been listed so far.
            for (int i = 0; i < 4 ; i++) {
                if ((Channels & (1 << i)) != 0) {
                    if (!firstChannel) ChannelsStr = ChannelsStr.concat(", ");
                    ChannelsStr = ChannelsStr.concat("CH_" + (i + 1)+ "(trigger:" + trigger[i] + ")");
                    firstChannel = false;
                }
            }
        }

        /*
         * To lookup the alias from local DB, with the spaces of RXID removed.
         */
        if (RXID != null) {
            // A fresh helper is made for each message; a null row from getById means there is no
            // alias, and the ID alone is shown.
            settingDB = new DBHelper(context);
            RxDev = settingDB.getById(RXID.replaceAll(" ", ""));
        }

        // The text is built here only when the sender gave no ready "message" text and a DATE is
        // present. CHANNEL takes priority over DELETE, which takes priority over TURNED.
        if ((msg == null) && (Date != null)) {
            if (Channel != null) { // Channel has active detect
                msg = String.format("%s %s " + ChannelsStr, Date, Time);
                // Without RXID the text is set but msgList stays empty, so the message is notified
                // and not stored.
                if (RXID != null) {
                    // Using Alias to display the device id if there is alias
                    if (RxDev != null) {
                        // With an alias the device is shown as "alias"(RXID); without one, as
                        // "RXID". The same string is used for the title suffix and the second
                        // detail line.
                        RxStr = new StringBuilder().append("\"").append(RxDev.getName()).append("\"").
                            append("(").append(RXID).append(")").toString();
                        msgList.add(Date+" "+Time);
                        msgList.add(new StringBuilder().append("\"").append(RxDev.getName()).append("\"").
                            append("(").append(RXID).append(")").toString());
                        msgList.add(ChannelsStr);
                    } else {
                        RxStr = new StringBuilder().append("\"").append(RXID).append("\"").toString();
                        msgList.add(Date+" "+Time);
                        msgList.add(new StringBuilder().append("\"").append(RXID).append("\"").toString());
                        msgList.add(ChannelsStr);
                    }
                }
            } else if (Delete != null) {
                Log.d(TAG, "Delete: " + Delete);
                // Only the exact value "delete" with an RXID acts. Any other value leaves msg
                // null, and the notification has no text.
                if (Delete.equals("delete") && (RXID != null)) {
                    // Using Alias to display the device id if there is alias
                    if (RxDev != null) {
                        msg = String.format("%s %s " + getString(R.string.msg_push_remove_from_device), Date, Time);
                        RxStr = new StringBuilder().append("\"").append(RxDev.getName()).append("\"").
                            append("("). append(RXID).append(")").toString();
                        // clean RX push setting
                        RxDev.setPushSetting(0);
                        settingDB.update(RxDev);
                        msgList.add(Date+" "+Time);
                        msgList.add(new StringBuilder().append("\"").append(RxDev.getName()).append("\"").
                            append("("). append(RXID).append(")").toString());
                        msgList.add(getString(R.string.msg_push_remove_from_device));
                    } else {
                        msg = String.format("%s %s " + getString(R.string.msg_push_remove_from_device), Date, Time);
                        RxStr = new StringBuilder().append("\"").append(RXID).append("\"").toString();
                        msgList.add(Date+" "+Time);
                        msgList.add(new StringBuilder().append("\"").append(RXID).append("\"").toString());
                        msgList.add(getString(R.string.msg_push_remove_from_device));
                    }
                }
            } else if (TURNED != null) {
                // Only "turnOff" and "turnOn" are recognised; each yields the matching resource
                // string after the date and time.
                if (TURNED.equals("turnOff")) {
                    if (RXID != null) {
                        // Using Alias to display the device id if there is alias
                        if (RxDev != null) {
                            msg = String.format("%s %s " + getString(R.string.msg_push_turn_off_on_device), Date, Time);
                            RxStr = new StringBuilder().append("\"").append(RxDev.getName()).append("\"").
                                append("("). append(RXID).append(")").toString();
                            msgList.add(Date+" "+Time);
                            msgList.add(new StringBuilder().append("\"").append(RxDev.getName()).append("\"").
                                append("("). append(RXID).append(")").toString());
                            msgList.add(getString(R.string.msg_push_turn_off_on_device));
                        } else {
                            msg = String.format("%s %s " + getString(R.string.msg_push_turn_off_on_device), Date, Time);
                            RxStr = new StringBuilder().append("\"").append(RXID).append("\"").toString();
                            msgList.add(Date+" "+Time);
                            msgList.add(new StringBuilder().append("\"").append(RXID).append("\"").toString());
                            msgList.add(getString(R.string.msg_push_turn_off_on_device));
                        }
                    }
                } else if (TURNED.equals("turnOn")) {
                    if (RXID != null) {
                        // Using Alias to display the device id if there is alias
                        if (RxDev != null) {
                            msg = String.format("%s %s " + getString(R.string.msg_push_turn_on_on_device), Date, Time);
                            RxStr = new StringBuilder().append("\"").append(RxDev.getName()).append("\"").
                                append("("). append(RXID).append(")").toString();
                            msgList.add(Date+" "+Time);
                            msgList.add(new StringBuilder().append("\"").append(RxDev.getName()).append("\"").
                                append("("). append(RXID).append(")").toString());
                            msgList.add(getString(R.string.msg_push_turn_on_on_device));
                        } else {
                            msg = String.format("%s %s " + getString(R.string.msg_push_turn_on_on_device), Date, Time);
                            RxStr = new StringBuilder().append("\"").append(RXID).append("\"").toString();
                            msgList.add(Date+" "+Time);
                            msgList.add(new StringBuilder().append("\"").append(RXID).append("\"").toString());
                            msgList.add(getString(R.string.msg_push_turn_on_on_device));
                        }
                    }
                }
            }
        }
        // Copies the first three entries by position: time, device, detail. A ready message text
        // has none, so it is notified but not kept.
        if (!msgList.isEmpty()) {
            pushInfo.setTime(msgList.get(0));
            pushInfo.setId(msgList.get(1));
            pushInfo.setInfo(msgList.get(2));
            // Appended at the end, so the list runs from oldest to newest.
            pushInfoList.add(pushInfo);
        }

        // notifies user
        boolean SoundEnable = true;
        // getIdentifier returns 0 when the app defines no PushSound bool resource, and the default
        // of true then applies.
        if (context.getResources().getIdentifier("PushSound", "bool", context.getPackageName()) != 0) {
            SoundEnable = context.getResources().getBoolean(context.getResources().getIdentifier("PushSound", "bool", context.getPackageName()));
        }
        boolean CustomPushSound = false;
        // The presence of a raw resource named "push" switches from the system default sound to
        // that file.
        if (context.getResources().getIdentifier("push", "raw", context.getPackageName()) != 0) {
            CustomPushSound = true;
        }
        // A fixed ID means each new message replaces the previous notification rather than adding
        // another.
        final int PUSH_NOTIFICATION_ID = 17;
        // From API 16 on, the compat builder with an inbox layout is used; older devices get the
        // plain Notification constructor and setLatestEventInfo.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Log.d(TAG, "SDK >= 16 " + Build.VERSION.SDK_INT);
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            String title = context.getString(R.string.app_name);
            Intent notificationIntent = new Intent(context, MainActivity.class);
            // SINGLE_TOP with CLEAR_TOP brings an existing MainActivity to the front instead of
            // stacking a new instance.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Bundle bundle = new Bundle();
            // The whole accumulated list is attached, not just this message's entry.
            bundle.putParcelableArrayList("pushInfoList", pushInfoList);
            notificationIntent.putExtra("GCM", bundle);
            // With request code 0 and FLAG_UPDATE_CURRENT, the same PendingIntent is reused and
            // its extras are replaced with the latest list.
            PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder notification = new NotificationCompat.Builder(
                    context).setSmallIcon(R.drawable.push_icon).setContentTitle(title + " " + RxStr).setContentText(msg);
            notification.setContentIntent(intent);

            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            inboxStyle.setBigContentTitle(title);
            String[] msgArray = new String[msgList.size()];
            msgArray = msgList.toArray(msgArray);
            inboxStyle.addLine("Detail:");
            for (int i = 0; i < msgArray.length; i++) {
                inboxStyle.addLine(msgArray[i]);
            }
            notification.setStyle(inboxStyle);
            // The count includes the "Detail:" header, so three detail lines give 4, and a message
            // with no details gives 1.
            notification.setNumber(msgArray.length + 1);

            // Sound needs all three: the user's PUSH_SOUND preference (default true), the
            // PushSound resource and, for the custom file, the raw resource.
            if(prefs.getBoolean("PUSH_SOUND", true)) {
                if(SoundEnable) {
                    if(CustomPushSound) {
                        notification.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + context.getResources().getIdentifier("push", "raw", context.getPackageName())));
                    } else {
                        notification.setDefaults(Notification.DEFAULT_SOUND);
                    }
                }
            }

            Notification push_notification = notification.build();
            // Set after build so that tapping the notification dismisses it.
            push_notification.flags |= Notification.FLAG_AUTO_CANCEL;
            mNotificationManager.notify(PUSH_NOTIFICATION_ID, push_notification);
        } else {
            Log.d(TAG, "SDK < 16 " + Build.VERSION.SDK_INT);
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // msg serves as the ticker text here and again as the body in setLatestEventInfo
            // below.
            Notification notification = new Notification(R.drawable.push_icon, msg, System.currentTimeMillis());
            String title = context.getString(R.string.app_name);
            Intent notificationIntent = new Intent(context, MainActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList("pushInfoList", pushInfoList);
            notificationIntent.putExtra("GCM", bundle);
            PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notification.setLatestEventInfo(context, title + " " + RxStr, msg, intent);
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            if(prefs.getBoolean("PUSH_SOUND", true)) {
                if(SoundEnable) {
                    if(CustomPushSound) {
                        notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + context.getResources().getIdentifier("push", "raw", context.getPackageName()));
                    } else {
                        notification.defaults |= Notification.DEFAULT_SOUND;
                    }
                }
            }

            mNotificationManager.notify(PUSH_NOTIFICATION_ID, notification);
        }
    }

    @Override
    protected void onError(Context context, String errorId) {
        Log.e(TAG, "onError: errorId=" + errorId);
    }
}
