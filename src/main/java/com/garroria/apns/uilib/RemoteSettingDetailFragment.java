/*
 * Declares an empty support-library Fragment subclass with no members of its own.
 */
package com.garroria.apns.uilib;

import android.support.v4.app.Fragment;

public class RemoteSettingDetailFragment extends Fragment {

}
