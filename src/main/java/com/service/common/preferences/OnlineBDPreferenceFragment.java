/*
 * Loads the online backup XML before building OnlineBDPreference, which looks its preferences up
 * at once, and hands it to the base class.
 */
package com.service.common.preferences;

import com.service.meetingschedule.R;

import android.annotation.TargetApi;
import android.os.Bundle;


@TargetApi(11)
public class OnlineBDPreferenceFragment extends PreferenceFragmentBase {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_layout_online_bd);
        setPreferenceBase(new OnlineBDPreference(this));
    }
}
