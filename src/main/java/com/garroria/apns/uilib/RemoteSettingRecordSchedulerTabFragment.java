/*
 * Empty Fragment subclass with no views, state or overridden methods.
 */
package com.garroria.apns.uilib;

import android.support.v4.app.Fragment;

public class RemoteSettingRecordSchedulerTabFragment extends Fragment {
}
